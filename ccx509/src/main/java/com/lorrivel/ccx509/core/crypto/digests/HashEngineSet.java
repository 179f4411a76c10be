package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Клас, що обчислює набір контрольних сум повідомлення для переданого набору ідентифікаторів
 * алгоритмів.
 */
public class HashEngineSet {
	/**
	 * Holds one engine per identifier, in the collection's iteration order. Duplicate identifiers
	 * give separate engines.
	 */
	private final List<Hash> hashEngines;
	
	/**
	 * @param algIdList - список ідентифікаторів алгоритмів.
	 * 
	 * @throws NullPointerException - якщо задано значення null для параметра algIdList.
	 * @throws IllegalArgumentException - якщо параметра algIdList - порожня колекція.
	 */
	public HashEngineSet(Collection<AlgorithmIdentifier> algIdList) throws CCX509UnsupportedAlgorithmException {
		if (algIdList.isEmpty()) {
			throw new IllegalArgumentException("Пустий список алгоритмів хешування не дозволяється.");
		}
		
		ArrayList<Hash> hashEngines = new ArrayList<>();
		
		for (AlgorithmIdentifier algId : algIdList) {
			// Any unsupported identifier aborts construction with
			// CCX509UnsupportedAlgorithmException, so no partial set exists.
			Hash hash = DigestFactory.getInstance(algId);
			hashEngines.add(hash);
		}
		
		this.hashEngines = hashEngines;
	}
	
	public void reset() {
		for (Hash hash : hashEngines) {
			hash.reset();
		}
	}
	
	/**
	 * @param data - байтові дані.
	 */
	public void update(byte[] data) {
		for (Hash hash : hashEngines) {
			hash.update(data);
		}
	}

	public void update(byte[] data, int offset, int size) {
		for (Hash hash : hashEngines) {
			hash.update(data, offset, size);
		}
	}
	
	/**
	 * @return набір контрольних сум, для кожного алгоритму в порядку заданому представленною 
	 *         колекцією.
	 */
	public List<DigestInfo> doFinal() {
		// The list follows engine order. Each algorithm identifier comes from its engine, which
		// may be a reparsed object rather than the caller's instance.
		ArrayList<DigestInfo> digestValues = new ArrayList<>();
		
		for (Hash hash : hashEngines) {
			byte[] digestValue = hash.doFinal();

			AlgorithmIdentifier algId = hash.getAlgId();
		
			DigestInfo digestInfo = new DigestInfo(algId, digestValue);
			
			digestValues.add(digestInfo);
		}
		
		return digestValues;
	}
}
