/*
 * Declares the operations on a PKCS#7 signed envelope: replacing or detaching its content,
 * listing, importing, removing and verifying signers, embedding certificates and CRLs, and
 * producing the encoded form. Callers reach a signer either by index or through a
 * CCX509SignerInfo. The signing, verifying and embedding calls return a boolean and can also
 * report failure through checked CCX509 exceptions.
 */
package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

public interface SignedDocument {
	/**
	 * Set new content of PKCS#7 envelope
	 */
	void encapsulateContentData(byte[] data);
	/**
	 * Detach content data from PKCS#7 envelope.
	 */
	byte[] detachContentData();
	/**
	 * Enables loading of malformed signatures containing duplicate or unknown attributes
	 */
	void enable_relaxed_attribute_checking(boolean enable);
	
	/**
	 * The count with get_signer_info, or the iterator from get_signers, gives two ways to walk the
	 * signers.
	 */
	int get_signers_count();
	CCX509SignerInfo get_signer_info(int index);
	Iterator<CCX509SignerInfo> get_signers();
	byte[] get_content_data();
	String get_encap_content_type();
	void remove_signer(int index);
	/**
	 * The sign overloads differ in their data source (an InputStream, a MessageDigestFunction or
	 * none given) and in their options (a timestamp flag or SignatureCreateOptions). Only those
	 * taking a stream or a digest declare IOException.
	 */
	boolean sign(InputStream data, boolean with_timestamp)
			throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, IOException;
	boolean sign(InputStream data, SignatureCreateOptions options)
			throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException,
			CCX509TimeStampException, IOException;
	boolean sign(MessageDigestFunction digest, SignatureCreateOptions options)
			throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException,
			CCX509TimeStampException, IOException;
	boolean sign(boolean with_timestamp)
			throws CCX509Exception, CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509CertificateLoadException;
	boolean sign(SignatureCreateOptions options)
			throws CCX509Exception, CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException;
	/**
	 * A signer is chosen by index or by CCX509SignerInfo, and only the overloads that take an
	 * extra InputStream declare IOException.
	 */
	boolean verify_signature(int signer_index, InputStream indata)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception,
			IOException;
	boolean verify_signature(int signer_index)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception;
	boolean verify_signature(CCX509SignerInfo signer)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception;
	boolean verify_signature(CCX509SignerInfo signer, InputStream indata)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception,
			IOException;
	
	/**
	 * The two booleans select whether certificates and CRLs are embedded for the chosen signer.
	 */
	boolean embedCertificates(int signerIndex, boolean certs, boolean crls)
			throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509Exception,
			IllegalArgumentException;
	boolean embedCertificates(CCX509SignerInfo signer, boolean certs, boolean crls)
			throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509Exception,
			IllegalArgumentException;
	byte[] get_encoded();
	void close();
	Collection<? extends CCX509CertificateInfo> getEmbeddedCertificates();
	boolean importSignerInfo(CCX509SignerInfo signer);

}
