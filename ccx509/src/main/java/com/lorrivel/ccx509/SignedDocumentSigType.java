package com.lorrivel.ccx509;

/**
 * This enumerator describes types of signature services
 */
public enum SignedDocumentSigType implements Comparable<SignedDocumentSigType> {
	/**
	 * Plain signature
	 */
	CAdES_BES,
	/**
	 * Plus sig policy refs
	 */
	CAdES_EPES,
	/**
	 * Plus unsigned signature timestamp
	 */
	CAdES_T,
	/**
	 * Plus unsigned signature cert and crls refs
	 */
	CAdES_C,
	/**
	 * Plus unsigned signature certs, crls, and tsps where applicable
	 */
	CAdES_X_Long;
	
	/**
	 * 
	 * @return Has signature certificates references
	 */	
	public boolean hasCertRefs() {
		// All has* checks compare ordinals, so the declaration order above is part of the
		// contract. Inserting or reordering constants changes every result. For example, CAdES_T
		// has a signature timestamp and CAdES_EPES does not.
		if (ordinal() >= CAdES_C.ordinal()) return true;
		return false;
	}
	
	/**
	 * 
	 * @return embedded signer certificates
	 */
	public boolean hasCertValues() {
		if (ordinal() >= CAdES_X_Long.ordinal()) return true;
		return false;
	}
	
	/**
	 * 
	 * @return Has signature timestamp
	 */
	public boolean hasSigTimestamp() {
		if (ordinal() >= CAdES_T.ordinal()) return true;
		return false;
	}
	
	/**
	 * 
	 * @return Has signature revocation values references
	 */
	public boolean hasRevocationRefs() {
		// Revocation refs start at CAdES_C, as cert refs do.
		if (ordinal() >= CAdES_C.ordinal()) return true;
		return false;		
	}
	
	/**
	 * 
	 * @return Has revocation values
	 */
	public boolean hasRevocationValues() { 
		if (ordinal() >= CAdES_X_Long.ordinal()) return true;
		return false;		
	}
}
