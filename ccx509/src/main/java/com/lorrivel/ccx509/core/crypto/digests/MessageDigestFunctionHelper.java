/*
 * Converts algorithm identifiers and digest values to and from DER. The encoders wrap identifiers
 * in a DER SET, and parseAlgIds reads such a SET back into a HashSet. parseDigestInfoList reads a
 * SEQUENCE of DigestInfo into a map keyed by algorithm identifier. Format errors from the ASN.1
 * layer are reported as CCX509InvalidFormatException.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class MessageDigestFunctionHelper {
	/**
	 * Encodes a SET holding just the single identifier.
	 */
	public static byte[] getEncodedAlgIds(AlgorithmIdentifier algId) {
		DERSet seq = new DERSet(algId);
		
		return seq.getDEREncoded();		
	}
	
	/**
	 * Формує набір ідентифікаторів алгоритмів та отримує його закодоване значення.
	 * 
	 * @param algIdList - список ідентифікаторів алгоритмів.
	 *
	 * @return DER-encoded набір ідентифікаторів алгоритмів.
	 */
	public static byte[] getEncodedAlgIds(Collection<AlgorithmIdentifier> algIdList) {
		ASN1EncodableVector algIdVector = new ASN1EncodableVector();
		
		for (AlgorithmIdentifier algId : algIdList) {
			algIdVector.add(algId);
		}
		
		// DER encoding of a SET sorts its elements by their encodings, so the output order need
		// not follow the order of algIdList.
		DERSet seq = new DERSet(algIdVector);
		
		return seq.getDEREncoded();		
	}
	
	/**
	 * @param algIds - перелік DER-закодованих ідентифікаторів криптографічних алгоритмів; зокрема контрольних сум.
	 * @return набір криптографічних алгоритмів, зокрема таких, що є контрольними сумами.
	 */
	public static Set<AlgorithmIdentifier> parseAlgIds(byte algIds[]) throws CCX509InvalidFormatException {
		// Only the first ASN.1 object is read, and any bytes after it are ignored; empty input
		// makes readObject return null.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(algIds)) {
			try (ASN1InputStream ais = new ASN1InputStream(bis)) {
				HashSet<AlgorithmIdentifier> algIdList = new HashSet<>();

				DERObject derObj = ais.readObject();
				
				if (null == derObj) {
					// This and the next exception are caught below and rethrown as
					// CCX509InvalidFormatException carrying only their message.
					throw new IllegalArgumentException("Помилка у форматі списка ідентифікаторів алгоритму: null");
				} else if (!(derObj instanceof ASN1Set)) {
					throw new IllegalArgumentException("Помилка у форматі списка ідентифікаторів алгоритму - непідтримуваний об'єкт: " + derObj.getClass().getName());
				}
				ASN1Set seq = (ASN1Set) derObj;

				@SuppressWarnings("unchecked")
				Enumeration<Object> en = seq.getObjects();
				while (en.hasMoreElements()) {
					Object obj = en.nextElement();
					
					AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(obj);
					// Identifiers equal to one already added are kept once, since the result is a
					// HashSet.
					algIdList.add(algId);
				}
				
				return algIdList;
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new CCX509InvalidFormatException("Помилка у форматі списка ідентифікаторів алгоритму: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * @param encodedDigestInfos - масив з DER-закодованими Дайджест-інформаціями.
	 * @return набір дайджестних сум, згрупованого по ідентифікаторам криптографічних алгоритмів.
	 * 
	 * @throws CCX509InvalidFormatException
	 */
	public static Map<AlgorithmIdentifier, DigestInfo> parseDigestInfoList(byte encodedDigestInfos[]) 
			throws CCX509InvalidFormatException {
		HashMap<AlgorithmIdentifier, DigestInfo> digestInfoList = new HashMap<>();
		
        try {
        	ByteArrayInputStream bis = new ByteArrayInputStream(encodedDigestInfos);
        	
			try (ASN1InputStream ais = new ASN1InputStream(bis)) {
				// Unlike parseAlgIds, the top-level object here must be a SEQUENCE rather than a
				// SET.
				DERObject derObj = ais.readObject();
				
				if (null == derObj) {
					throw new CCX509InvalidFormatException("Помилка у форматі повернутого значення геш-функції.");
				} else if (!(derObj instanceof ASN1Sequence)) {
					throw new CCX509InvalidFormatException("Помилка у форматі повернутого значення геш-функції: " + derObj.getClass().getName());
				}
				
				ASN1Sequence seq = (ASN1Sequence)derObj;
				
				for (@SuppressWarnings("unchecked") Enumeration<Object> en = seq.getObjects();
					 en.hasMoreElements();
					 ) {
					Object obj = en.nextElement();
					
					// DigestInfo.getInstance throws IllegalArgumentException on an element that is
					// not a DigestInfo, which the catch below turns into
					// CCX509InvalidFormatException with the cause kept.
					DigestInfo digestInfo = DigestInfo.getInstance(obj);
					
					// Of two entries with equal algorithm identifiers, the later one replaces the
					// earlier in the map.
					digestInfoList.put(digestInfo.getAlgorithmId(), digestInfo);
				}
				
        		return digestInfoList;				
			}
		} catch (IllegalArgumentException | IOException e) {
			throw new CCX509InvalidFormatException("Помилка у форматі повернутого значення геш-функції.", e);
		} 
	}
}
