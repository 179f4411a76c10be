package com.lorrivel.ccx509.core.certs;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Имплементация ключа, для сравнения сертификатов и СОК
 */

public class IssuerAndSerial implements Comparable {
    /** издатель */
    private final X500Principal issuer;
    /** серийный номер */
    private final BigInteger serial;
    private final int hashCode;
    
    /**
     * Combines the two hashes; for example, issuer hash 2 and serial hash 5 give 31*2+5 = 67. It
     * is computed once, since both fields are final.
     */
    private static final int calcHashCode(X500Principal issuer, BigInteger serial){
    	return 31 * issuer.hashCode() + serial.hashCode();
    }
    
    /**
     * Создает ключ по сертификату
     * 
     * @param cert
     *            Сертификат
     */
    public IssuerAndSerial(CCX509Certificate cert) {
    	issuer = cert.getIssuerX500Principal();
       serial = cert.getSerialNumber();
       hashCode = calcHashCode(issuer, serial);
    }

    public IssuerAndSerial(X500Principal issuer, BigInteger serial){
	this.issuer = issuer;
	this.serial = serial;
	hashCode = calcHashCode(issuer, serial);
    }
    
    public IssuerAndSerial(X500Name issuer, BigInteger serial){
	this.issuer = new X500Principal(issuer.getDEREncoded());
	this.serial = serial;
	hashCode = calcHashCode(this.issuer, serial);
    }
    
    public IssuerAndSerial(X509Name issuer, BigInteger serial){
	this.issuer = new X500Principal(issuer.getDEREncoded());
	this.serial = serial;
	hashCode = calcHashCode(this.issuer, serial);
    }
    
    public IssuerAndSerial(IssuerAndSerialNumber issuerAndSerial){
	issuer = new X500Principal(issuerAndSerial.getName().getDEREncoded());
	// getPositiveValue reads the serial as unsigned, so the result is never negative.
	serial = issuerAndSerial.getSerialNumber().getPositiveValue();
	hashCode = calcHashCode(issuer, serial);
    }

    /**
     * Получить имя издателя
     * 
     * @return Имя издателя
     */
    public final X500Principal getIssuer() {
        return issuer;
    }

    /**
     * Получить серийный номер
     * @return Серийный номер
     */
    public final BigInteger getSerial() {
        return serial;
    }

    /**
     * Getting hash of current object
     * 
     * @return Hash of current object
     */
    public final int hashCode() {
        return hashCode;
    }

    /**
     * Implementation of comparing Issuer+Serial pair with another object
     */
    
    public int compareTo(Object obj) {
	if(this == obj)
	    return 0;
	// Throws ClassCastException for anything but IssuerAndSerial, and NullPointerException for
	// null.
	IssuerAndSerial right = (IssuerAndSerial)obj;
	// Different issuers are ordered by encoded length first, then by the first differing byte
	// taken as unsigned, so 0x80 sorts after 0x7F. The serial decides when the issuers are equal.
	if(!issuer.equals(right.getIssuer())){
	    byte[] leftBytes = getIssuer().getEncoded();
	    byte[] rightBytes = right.getIssuer().getEncoded();
	    if(leftBytes.length != rightBytes.length)
		return leftBytes.length - rightBytes.length;
	    for(int i = 0; i < leftBytes.length; ++i){
		if(leftBytes[i] != rightBytes[i])
		    return (leftBytes[i] & 0xFF) - (rightBytes[i] & 0xFF);
	    }
	}
	
	int result = serial.compareTo(right.getSerial());
	
	return result;
    }

    /**
     * Check, if this object is equal to obj
     * @return true, если объект равен this, иначе false
     */
    
    public boolean equals(Object obj) {
	if(obj == null || !(obj instanceof IssuerAndSerial))
	    return false;
	if(this == obj)
	    return true;
	IssuerAndSerial right = (IssuerAndSerial)obj;
	// Cached hashes are compared first as a cheap rejection, since equal keys always have equal
	// hashes.
	if(hashCode != right.hashCode)
	    return false;
	if(!issuer.equals(right.issuer))
	    return false;
	if(!serial.equals(right.serial))
	    return false;
	
	return true;
    }

    /**
     * Genning in string representation of the object. Main usage - debugging
     * @return текстовое отображение ключа
     */
    
    public String toString() {
	return issuer.toString() + " #" + serial.toString();
    }
}
