/*
 * Holds the algorithm name strings used across the crypto code: digest names, signature names
 * built as digest + "with" + signature family, digest family names, and key and signature
 * algorithm names. The Kupyna digest names are not literals. They come from DSTU7564DigestLength
 * constants, so they are computed when the class initializes. The combined signature names are
 * derived from them.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

/**
 * This class contains commonly used constants for the supported algorithm names.
 */
public class AlgNames {
	
	// Digest Algorithms
	/**
	 * Алгоритм хеширования Кюпина 256-бит.
	 */
 	public static final String DIGEST_KUPYNA256 = 
 			DSTU7564DigestLength.KUPYNA256.getAlgName();
	/**
	 * Алгоритм хеширования Кюпина 384-бит.
	 */
 	public static final String DIGEST_KUPYNA384 = 
 			DSTU7564DigestLength.KUPYNA384.getAlgName();
	/**
	 * Алгоритм хеширования Кюпина 512-бит.
	 */
 	public static final String DIGEST_KUPYNA512 = 
 			DSTU7564DigestLength.KUPYNA512.getAlgName();
	/**
	 * Алгоритм хеширования Гост34311
	 */
	public static final String DIGEST_GOST34311 = "GOST34311";
	
	public static final String DSTU4145_FAMILY_SIGNAME = "DSTU4145";

	/**
	 * For example, DSTU4145_WITH_GOST34311 evaluates to "GOST34311withDSTU4145". The Kupyna forms
	 * depend on whatever getAlgName returns.
	 */
	public static final String DSTU4145_WITH_KUPYNA256 = DIGEST_KUPYNA256 + "with" + DSTU4145_FAMILY_SIGNAME;
	public static final String DSTU4145_WITH_KUPYNA384 = DIGEST_KUPYNA384 + "with" + DSTU4145_FAMILY_SIGNAME;
	public static final String DSTU4145_WITH_KUPYNA512 = DIGEST_KUPYNA512 + "with" + DSTU4145_FAMILY_SIGNAME;
	public static final String DSTU4145_WITH_GOST34311 = DIGEST_GOST34311 + "with" + DSTU4145_FAMILY_SIGNAME;
	
	/**
	 * SHA1 is spelled without a hyphen, unlike the SHA-2 names below. Code that compares against
	 * these strings must use them exactly as written.
	 */
	public static final String DIGEST_SHA1 = "SHA1";
	
    public static final String DIGEST_SHA224 = "SHA-224";

    public static final String DIGEST_SHA256 = "SHA-256";

    public static final String DIGEST_SHA384 = "SHA-384";

    public static final String DIGEST_SHA512 = "SHA-512";
    
	/**
	 * The GOST34311 and SHA1 family names are equal to their digest names, while the KUPYNA and
	 * SHA2 families group several digest lengths under one name.
	 */
	public static final String DIGEST_FAMILY_NAME_GOST34311 = "GOST34311";
	
	public static final String DIGEST_FAMILY_NAME_KUPYNA = "KUPYNA";
	
	public static final String DIGEST_FAMILY_NAME_SHA2 = "SHA2";
	
	public static final String DIGEST_FAMILY_NAME_SHA1 = "SHA1";	
    
    // Public Key Algorithms
	public static final String KEYALGNAME_EC = "EC";
	public static final String KEYALGNAME_RSA = "RSA";
	public static final String KEYALGNAME_DSTU4145 = "DSTU4145";
	public static final String KEYALGNAME_DSTU4145BE = "DSTU4145BE";

    // Signature Algorithms
	public static final String SIGCRYPTOALGNAME_ECDSA = "ECDSA";
    /**
     * The RSA signature name reuses the key algorithm string, so both are "RSA".
     */
    public static final String SIGCRYPTOALGNAME_RSA = KEYALGNAME_RSA;

}
