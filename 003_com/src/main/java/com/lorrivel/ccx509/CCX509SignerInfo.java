/*
 * Declares what one signer of a signed document exposes: its signing time, signer certificate and
 * certificate path, and signature and content timestamps. It also covers verification, raising or
 * lowering the signature type, and adding or removing embedded CA and root certificates. Only
 * method signatures are given here, so all behaviour lives in implementing classes.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.util.Collection;
import java.util.Date;

public interface CCX509SignerInfo {
	Date get_signing_time() throws CCX509InvalidSignatureFormatException;
	CCX509CertificateInfo get_signing_certificate_info() throws CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException;
	CertPath getSignerCertPath() throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException;

	/**
	 * Signature timestamps come back as a wildcard collection, so callers can read the elements as
	 * CCX509Timestamp but cannot add to it. Content timestamps have both a single getter and a
	 * collection getter.
	 */
	Collection<? extends CCX509Timestamp> getSignatureTimestamps();
	CCX509Timestamp getContentTimestamp();
	Collection<CCX509Timestamp> getContentTimestamps();

	/**
	 * The three verify overloads differ in how the signed content is supplied: as a stream, as a
	 * MessageDigestFunction, or not at all. Only the last one leaves IOException out of its throws
	 * clause.
	 */
	boolean verify( SignatureVerifyOptions options, InputStream input ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509CertificateNotFoundException, CCX509Exception, IOException;
	boolean verify( SignatureVerifyOptions options, MessageDigestFunction mdf ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509CertificateNotFoundException, CCX509Exception, IOException;
	boolean verify( SignatureVerifyOptions options ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509Exception;

	CertificateIdentifierInfo getCertIdInfo();
	SignedDocumentSigType getSigType();
	/**
	 * These upgrade overloads mirror verify, adding a target type and creation quirks. The last
	 * overload instead bundles its settings in UpgradeSigToTypeOptions.
	 */
	boolean verifyAndUpgradeSigToType( SignatureVerifyOptions options, SignatureCreateOptions.Quirks quirks, InputStream input, SignedDocumentSigType type )
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509Exception, IOException, IllegalArgumentException;

	boolean verifyAndUpgradeSigToType( SignatureVerifyOptions options, SignatureCreateOptions.Quirks quirks, MessageDigestFunction mdf, SignedDocumentSigType type )
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509Exception, IOException, IllegalArgumentException;

	/**
	 * Unlike its siblings, this overload declares IllegalStateException and, taking no content
	 * argument, no IOException.
	 */
	boolean verifyAndUpgradeSigToType( SignatureVerifyOptions options, SignatureCreateOptions.Quirks quirks, SignedDocumentSigType type ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509Exception, CCX509CertificateNotFoundException, IllegalStateException, IllegalArgumentException;
	boolean verifyAndUpgradeSigToType( MessageDigestFunction mdf, SignedDocumentSigType type, UpgradeSigToTypeOptions options ) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509Exception, IOException, IllegalArgumentException;

	void downgradeSignature( SignedDocumentSigType type );
	/**
	 * Takes the same two flags, root and CA, as removeEmbeddedCertificates below.
	 */
	void embedCertificates( boolean includingRoot, boolean includingCA ) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException;
	boolean embedSignatureTimestamp() throws CCX509Exception;
	Collection<? extends CCX509Certificate> getEmbeddedCACertificates();
	boolean removeEmbeddedCertificates( boolean includingRoot, boolean includingCA );
}
