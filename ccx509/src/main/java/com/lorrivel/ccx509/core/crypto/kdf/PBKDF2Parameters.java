/*
 * Holds the PBKDF2 parameter set (salt, iteration count, optional key length and prf) and converts
 * it to and from its DER sequence. Values arrive either through the Java-value constructors or
 * through getInstance, which parses an ASN1Sequence. toASN1Object writes the fields back in the
 * same order and leaves out absent ones. The accessors unwrap the ASN.1 objects into plain Java
 * values.
 */
package com.lorrivel.ccx509.core.crypto.kdf;

import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PBKDF2Parameters 
	extends ASN1Encodable {
	
	
	
	/**
	 * Returns null for null input and the same object for an existing instance. Any type other
	 * than ASN1Sequence raises IllegalArgumentException, which PBKDF2Factory maps to its checked
	 * exception.
	 */
	public static PBKDF2Parameters getInstance (Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof PBKDF2Parameters)
			return (PBKDF2Parameters)obj;
		if (obj instanceof ASN1Sequence)
			return new PBKDF2Parameters((ASN1Sequence)obj);
		throw new IllegalArgumentException("PBKDF2Parameters: " 
						+ "непідтримуваний тип об'єкта у фабриці: " 
						+ obj.getClass().getName());
	}// getInstance()
	
	
	
	protected ASN1OctetString salt;
	
	protected DERInteger iterationCount;
	
	/**
	 * Null means the optional field is absent; getKeyLength reports that as 0 and toASN1Object
	 * omits it.
	 */
	protected DERInteger keyLength;
	
	protected AlgorithmIdentifier prf;
	
	
	
	
	/**
	 * A keyLength of 0 or less leaves the field null, so the two-argument form and an explicit 0
	 * encode identically.
	 */
	public PBKDF2Parameters (byte[] salt, int iterationCount, int keyLength, AlgorithmIdentifier prf) {
		this.salt = new DEROctetString(salt);
		this.iterationCount = new DERInteger(iterationCount);
		if (keyLength > 0)
			this.keyLength = new DERInteger(keyLength);
		else
			this.keyLength = null;
		this.prf = prf;
	}//PBKDF2Parameters()
	
	
	public PBKDF2Parameters (byte[] salt, int iterationCount, AlgorithmIdentifier prf) {
		this(salt, iterationCount, 0, prf);
	}//PBKDF2Parameters()
	
	
	
	/**
	 * The third element decides the layout. SEQUENCE{salt, 2048, prfAlgId} leaves keyLength null
	 * and parses prf from the third element, while SEQUENCE{salt, 2048, 32, prfAlgId} stores 32
	 * and parses prf from the fourth. Sizes below 3 are rejected because three elements are always
	 * read.
	 */
	public PBKDF2Parameters (ASN1Sequence seq) {
		if (seq.size() < 3)
			throw new IllegalArgumentException("Неприпустимий формат параметрів PBKDF2.");
		
		Enumeration en = seq.getObjects();
		Object o;
		
		o = en.nextElement();
		if (!(o instanceof ASN1OctetString))
			throw new IllegalArgumentException("PBKDF2Parameteres: " 
						+ "неприпустимий тип параметра salt.");
		salt = (ASN1OctetString)o;
		
		o = en.nextElement();
		if (!(o instanceof DERInteger))
			throw new IllegalArgumentException("PBKDF2Parameteres: " 
						+ "неприпустимий тип параметра iterationCount.");
		iterationCount = (DERInteger)o;
		if (iterationCount.getPositiveValue().intValue() < 1)
			throw new IllegalArgumentException("PBKDF2Parameteres: " 
						+ "значення параметра iterationCount не може бути " 
						+ "меншим 1.");
		
		// keyLength is optional; when present, prf must follow it
		o = en.nextElement();
		if (o instanceof DERInteger) {
			keyLength = (DERInteger)o;
			if (!en.hasMoreElements())
				throw new IllegalArgumentException("Неприпустимий формат параметрів PBKDF2: " 
								+ "відсутній параметр 'prf'.");
			o = en.nextElement();
		}// if
		try {
			prf = AlgorithmIdentifier.getInstance(o);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("PBKDF2Parameteres: " 
					+ "неприпустимий формат параметра 'prf'.", e);
		}
	}//PBKDF2Parameters()
	
	
	
	
	public byte[] getSalt() { return salt.getOctets(); }
	
	/**
	 * The getPositiveValue result is narrowed with intValue, so counts beyond int range do not
	 * come back intact.
	 */
	public int getIterationCount() { return iterationCount.getPositiveValue().intValue(); }
	
	public int getKeyLength() { 
		if (keyLength == null)
			return 0;
		return keyLength.getPositiveValue().intValue(); 
	}//getKeyLength()
	
	public AlgorithmIdentifier getPrf() { return prf; }
	
	
	
	



	/**
	 * Fields are added in the order the sequence constructor reads them, so an encoded instance
	 * parses back to the same values.
	 */
	@Override
	public DERObject toASN1Object () {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(salt);
		v.add(iterationCount);
		if (keyLength != null)
			v.add(keyLength);
		if (prf != null)
			v.add(prf);
		return new DERSequence(v);
	}//toASN1Object()


}//class PBKDF2Parameters
