/*
 * Parses a time-stamp server reply, a DER sequence of a PKIStatusInfo followed by a CMS
 * ContentInfo, and exposes its status, the TSTInfo fields, the first signer and the first embedded
 * certificate. getInstance accepts an existing instance, an ASN1Sequence, an InputStream or a byte
 * array, and every parsing path ends in init, which fills all fields in one pass. For statuses
 * other than 0 and 1, init returns after storing the status and encoding, so signedData,
 * signerInfo, tstInfo and certificate stay null and only getStatus, getFailureInfo,
 * getPKIStatusInfo and getEncoded have data behind them. Format errors surface as
 * CCX509InvalidTimeStampFormatException from constructors and as IllegalArgumentException from
 * getInstance.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.cms.SignerInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.tsp.TSTInfo;

/** Відповідь сервера позначок часу.
 * 
 */

public class CCX509TimeStampResponse {
    /**
     * Set only when the SignedData carries a non-empty certificate set; otherwise null.
     */
    private CCX509Certificate certificate;
    private SignedData signedData;
    private SignerInfo      signerInfo;
    private TSTInfo	    tstInfo;
    private PKIStatusInfo   statusInfo;

    /**
     * DER encoding of the whole response, stored right after the size check, so it is kept even
     * for responses that carry no token.
     */
    byte[] encoded;

    // factory
    public static CCX509TimeStampResponse getInstance(Object obj) {
        // A null argument gives a null result rather than an exception.
        if (obj == null) {
            return null;
        }

        if (obj instanceof CCX509TimeStampResponse) {
		return (CCX509TimeStampResponse)obj;
	}

	if (obj instanceof ASN1Sequence) {
	    try {
		return new CCX509TimeStampResponse((ASN1Sequence)obj);
	    }
	    catch (CCX509InvalidTimeStampFormatException e) {
		throw new IllegalArgumentException(e);
	    }
	}

	if (obj instanceof InputStream) {
	    try {
		ASN1InputStream dis = new ASN1InputStream((InputStream)obj);
		ASN1Sequence seq;

		try {
		    DERObject derObj = dis.readObject();
		    seq = ASN1Sequence.getInstance(derObj);
		}
		finally {
		    // Closed in finally so the reader is released even when readObject throws.
		    dis.close();
		}

		// When nothing was read, this is raised as an IOException so it gets the same format-error
		// wrapping as read failures.
		if (seq == null) throw new IOException("EOF");
		return new CCX509TimeStampResponse(seq);
	    }
	    catch (IOException e) {
		throw new IllegalArgumentException("Неприпустимий формат позначки часу.", e);
	    }
	    catch (CCX509InvalidTimeStampFormatException e) {
		throw new IllegalArgumentException(e);
	    }
	}

	if (obj instanceof byte[]) {
	    try {
		ASN1InputStream dis = new ASN1InputStream((byte[])obj);
		ASN1Sequence seq;

		try {
		    DERObject derObj = dis.readObject();
		    seq = ASN1Sequence.getInstance(derObj);
		}
		finally {
		    // Closed in finally so the reader is released even when readObject throws.
		    dis.close();
		}

		if (seq == null) throw new IOException("EOF");
		return new CCX509TimeStampResponse(seq);
	    }
	    catch (IOException e) {
		throw new IllegalArgumentException("Неприпустимий формат позначки часу.", e);
	    }
	    catch (CCX509InvalidTimeStampFormatException e) {
		throw new IllegalArgumentException(e);
	    }
	}

	throw new IllegalArgumentException(
	    "CCX509TimeStampResponse: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName()
	);
    }

    /**
     * Reads element 0 as the status; for a granted status, element 1 must be a signedData
     * ContentInfo whose encapsulated content type is id-ct-TSTInfo. ClassCastException and
     * IllegalArgumentException thrown while reading the structure are caught at the end and
     * rethrown as format exceptions.
     */
    protected void init(ASN1Sequence seq) throws CCX509InvalidTimeStampFormatException {
	try {
	    if (seq.size() < 1)
		throw new CCX509InvalidTimeStampFormatException(
		     "Неприпустимий формат відповіді сервера позначок часу."
		);

	    encoded = seq.getDEREncoded();

	    statusInfo = PKIStatusInfo.getInstance(seq.getObjectAt(0));

	    // only "granted" and "grantedWithMods" responses carry a token
	    if (
		!statusInfo.getStatus().equals(BigInteger.ZERO) &&
		!statusInfo.getStatus().equals(BigInteger.ONE)
	    ) return;

	    // Checked only after the status, so an error response holding just the status element
	    // still parses.
	    if(seq.size() < 2) throw new CCX509InvalidTimeStampFormatException(
		"Неприпустимий формат позначки часу."
	    );

	    // Contents
	    ContentInfo content_info = ContentInfo.getInstance(seq.getObjectAt(1));
	    if (!content_info.getContentType().equals(PKCSObjectIdentifiers.signedData))
		throw new CCX509InvalidTimeStampFormatException(
		     "Неприпустимий формат позначки часу."
		);

	    signedData = SignedData.getInstance(content_info.getContent());

	    // encapsulated content info
			ContentInfo encap_content_info = signedData.getEncapContentInfo();
	    // Any other encapsulated content type is rejected, and the message includes the type
	    // found.
	    if (!encap_content_info.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo))
		throw new CCX509InvalidTimeStampFormatException(
		    "Неприпустимий формат позначки часу: " + encap_content_info.getContentType()
		);

	    DEREncodable encap_content = encap_content_info.getContent();
	    if (encap_content == null)
		throw new CCX509InvalidTimeStampFormatException(
		    "У позначці часу відсутня TSTInfo."
		);

	    tstInfo = TSTInfo.getInstance(encap_content);

	    // signer infos
			ASN1Set signerInfos = signedData.getSignerInfos();
	    if (signerInfos.size() < 1)
		throw new CCX509InvalidTimeStampFormatException(
		    "Позначка часу не була підписана цифровим підписом."
		);

	    // Only the first SignerInfo is kept; further signers are ignored.
	    signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));

			ASN1Set certificates = signedData.getCertificates();

	    // Only the first entry of the set is decoded; an absent or empty set leaves certificate
	    // null and is not an error.
	    if (certificates != null && certificates.size() > 0) {
		DEREncodable o = certificates.getObjectAt(0);
		try {
		    certificate = new CCX509Certificate(o.getDERObject().getDEREncoded());
		}
		catch (CertificateParsingException e) {
		    throw new CCX509InvalidTimeStampFormatException(
			"Неприпустий формат сертифіката сервера у позначці часу.",
			e
		    );
		}
	    }
	}
	catch (ClassCastException e) {
	    throw new CCX509InvalidTimeStampFormatException(
		"Неприпустимий формат позначки часу.",
		e
	    );
	}
	catch (IllegalArgumentException e) {
	    throw new CCX509InvalidTimeStampFormatException(
		"Неприпустимий формат позначки часу.",
		e
	    );
	}
    }

    // ctors
    CCX509TimeStampResponse(ASN1Sequence seq) throws CCX509InvalidTimeStampFormatException {
	init(seq);
    }

    /**
     * Reads the top-level object directly and casts it to DERSequence instead of going through
     * ASN1Sequence.getInstance as the factory does.
     */
    public CCX509TimeStampResponse(InputStream is) throws CCX509InvalidTimeStampFormatException {
	try {
	    ASN1InputStream dis = new ASN1InputStream(is);
	    DERSequence seq;

	    try {
		seq = (DERSequence)dis.readObject();
	    }
	    finally {
		dis.close();
	    }

	    if (seq == null)
		throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу.");

	    init(seq);
	}
	catch (IOException e) {
	    throw new CCX509InvalidTimeStampFormatException(
		"Неприпустимий формат позначки часу.",
		e
	    );
	}
    }

    /**
     * Like the other TSTInfo accessors, this needs a granted status, since tstInfo is null
     * otherwise.
     */
    protected MessageImprint getMessageImprint() {
	return tstInfo.getMessageImprint();
    }

    protected CCX509Certificate getCertificate() {
	return certificate;
    }

    SignerIdentifier getSID() {
	return signerInfo.getSID();
    }

    public BigInteger getNonce() {
		DERInteger nonce = tstInfo.getNonce();
	return nonce == null ? null : nonce.getValue();
    }

    public Date getSigningDate()
    {
	// A generation time that fails to parse yields null instead of an exception.
	try { return tstInfo.getGenTime().getDate(); }
	catch (ParseException e) { return null; }
    }

    /** Повертає SubjectKeyIdentifier (ідентифікатор) сертифіката із ключем підписування.
     */
    public byte[] getSubjectKeyID()
    {
	// A tagged SignerIdentifier carries the key identifier octets; the untagged issuer-and-serial
	// form returns null.
	if (signerInfo.getSID().isTagged()) {
	    ASN1OctetString ostr = (ASN1OctetString)signerInfo.getSID().getId();
	    return ostr.getOctets();
	}
	else return null;
    }

    /** Отримання закодованого повідомлення позначки часу. */
    public byte[] getEncoded()
    {
	return encoded;
    }

    /** Отримання статуса позначки часу. */
    public int getStatus()
    {
	return statusInfo.getStatus().intValue();
    }
    
    /** Отримання кодів помилок. */
    public int getFailureInfo()
    {
	DERBitString fail_info = statusInfo.getFailInfo();

	if (fail_info != null)
	    return fail_info.intValue();
	
	// Returns 0 both when failInfo is absent and when it has no bits set, so callers cannot tell
	// these apart.
	return 0;
    }

    public PKIStatusInfo getPKIStatusInfo()
    {
	return statusInfo;
    }

    /**
     *  Повертає значення хешу підписаних даних.
     */
    public byte[] getHash()
    {
	MessageImprint mi = tstInfo.getMessageImprint();
	return mi.getHashedMessage();
    }

    public byte[] getDataHashBytes() {
	MessageImprint mi = tstInfo.getMessageImprint();
	// Returns the same value as getHash.
	return mi.getHashedMessage();
    }

	SignedData get_signed_data() { return signedData; }
	SignerInfo get_signer_info() { return signerInfo; }
		
	/**
	 * The bytes are rebuilt from the parsed SignedData rather than cut out of the stored encoding.
	 */
	public byte[] getTimestampTokenBytes() {
    // wrap in CMS ContentInfo
    return getTimestampTokenContentInfo().getDEREncoded();
	}

	ContentInfo getTimestampTokenContentInfo() {
    // wrap in CMS ContentInfo
    ContentInfo ci = new ContentInfo(
        PKCSObjectIdentifiers.signedData, signedData);
    return ci;
	}
}
