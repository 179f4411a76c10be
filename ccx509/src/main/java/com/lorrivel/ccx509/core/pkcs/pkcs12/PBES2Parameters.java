/*
 * Holds PBES2 parameters, a key derivation function and an encryption scheme, and converts them to
 * and from a two-element ASN.1 sequence. getInstance passes existing instances through and parses
 * sequences with the sequence constructor, while toASN1Object writes the same two fields back in
 * the same order.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PBES2Parameters extends ASN1Encodable {
	
	protected AlgorithmIdentifier kdf;
	protected AlgorithmIdentifier encryptionScheme;

	/**
	 * Функция-фриктория для класса.
	 * 
	 * @param	obj		Предварительно созданый экземпляр класса или структура ASN.1
	 * @return	Экземпляр класса, описанного данного файла.
	 */
	public static PBES2Parameters getInstance(Object obj) {
		// A null input gives null; any object other than this class or a sequence is rejected with
		// IllegalArgumentException.
		if(obj == null)
			return null;
		else if(obj instanceof PBES2Parameters)
			return (PBES2Parameters)obj;
		else if(obj instanceof ASN1Sequence)
			return new PBES2Parameters((ASN1Sequence) obj);
		throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
	}
	
	public PBES2Parameters(AlgorithmIdentifier kdf, AlgorithmIdentifier encryptionScheme) {
		this.kdf = kdf;
		this.encryptionScheme = encryptionScheme;
	}
	
	public PBES2Parameters(ASN1Sequence seq) {
		// The sequence must have exactly two elements: element 0 is read as the key derivation
		// function and element 1 as the encryption scheme.
		if(seq.size() != 2)
			throw new IllegalArgumentException("Структура парметров PBES2 должна содержать два элемента.");
		kdf = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
		encryptionScheme = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
	}
	
	public AlgorithmIdentifier getKeyDerivationFunc() {
		return kdf;
	}
	
	public AlgorithmIdentifier getEncryptionScheme() {
		return encryptionScheme;
	}
	
	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		// Keep this order so the sequence constructor can read the output back.
		v.add(kdf);
		v.add(encryptionScheme);
		return new DERSequence(v);
	}
}
