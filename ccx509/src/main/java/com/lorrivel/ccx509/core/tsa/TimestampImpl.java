/*
 * Wraps an RFC 3161 time-stamp token, a CMS signed document whose encapsulated content is a
 * TSTInfo. The getInstance factories accept bytes, a stream, a decoded sequence or an existing
 * instance. They unwrap a TimeStampResp when its status is granted and otherwise parse the
 * sequence as a bare token. The constructor checks the content type and that there is exactly one
 * signer, then decodes TSTInfo and caches its nonce and generation time. verifySignature checks
 * the signer's signature and the timestamping extended key usage of its certificate, and remembers
 * a success.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509InvalidTimeStampFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertificateParsingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.tsp.TSTInfo;
import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Extends ASN1Encodable so that DER encoding comes from toASN1Object, which hands it to the
 * wrapped signed document; toBytes relies on this through getDEREncoded.
 */
public class TimestampImpl extends ASN1Encodable implements CCX509Timestamp {
		
	/**
	 * The signed document holding the token; the constructor guarantees it has exactly one signer,
	 * so index 0 is always the signer.
	 */
	private SignedDocumentImpl sdoc;
	
	private TSTInfo tstInfo;
	
	private Date genDate;
	
	/**
	 * Becomes true only after a fully successful verification, after which verifySignature returns
	 * true at once, whatever options are passed.
	 */
	private boolean sigVerified = false;
	
	/**
	 * Stays null when the TSTInfo carries no nonce.
	 */
	private BigInteger nonce;
	
	/**
	 * TimeStampToken factory method
	 */
	public static TimestampImpl getInstance(X509Manager x509Mgr, Object obj) throws IllegalArgumentException {
		
		// A null input yields null rather than an exception.
		if(obj == null) {
			return null;
		}
		
		if(obj instanceof TimestampImpl) {
			return (TimestampImpl) obj;
		}
		
		if(obj instanceof ASN1Sequence) {
			return getInstance(x509Mgr, (ASN1Sequence) obj);
		}
		
		if(obj instanceof InputStream) {
			try {
				final ASN1InputStream ais = new ASN1InputStream((InputStream) obj);
				final DERObject dobj = ais.readObject();
				ais.close();
				// The decoded object goes back through this dispatcher: a sequence is handed to
				// the sequence overload, and any other DER object reaches the final throw.
				return getInstance(x509Mgr, dobj);
			} catch(IOException e) {
				throw new IllegalArgumentException("Помилка у форматі позначки часу: " + e.getLocalizedMessage(), e);
			}
		}
		
		if(obj instanceof byte[]) {
			ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) obj);
			return getInstance(x509Mgr, (InputStream) bis);
		}
		
		// Unsupported input types, like read errors above, surface as the unchecked
		// IllegalArgumentException.
		throw new IllegalArgumentException("TimestampImpl: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
	}
	
	/**
	 * Tells a TimeStampResp apart from a bare token: a response starts with a PKIStatusInfo
	 * sequence whose first element is an INTEGER, while a token's ContentInfo does not start with
	 * a sequence. For example, status 2 throws with code 2, and status 0 with only one element
	 * throws because a granted response must also carry the token.
	 */
	public static TimestampImpl getInstance(X509Manager x509Mgr, ASN1Sequence seq) {
    int objsize = seq.size();
    if(objsize > 0) {
      DEREncodable enc = seq.getObjectAt(0); //read first element of the sequence
      if(enc instanceof ASN1Sequence) {
        ASN1Sequence seqPkiStatus = (ASN1Sequence) enc;
        if(seqPkiStatus.size() > 0 && seqPkiStatus.getObjectAt(0) instanceof DERInteger) {
          PKIStatusInfo pkiStatus = PKIStatusInfo.getInstance(seqPkiStatus);
          final int statusCode = pkiStatus.getStatus().intValue();
          // 0 = granted, 1 = granted with modifications
          if(statusCode == 0 || statusCode == 1) {
            if(objsize == 2) { //timestampToken - DER encoded ASN1 structure
              // The token element is itself a sequence, so it is parsed as a bare token by the
              // code below.
              return getInstance(x509Mgr, seq.getObjectAt(1));
            } else {
              throw new IllegalArgumentException(String.format("Помилка у форматі позначки часу: неприпустима кількість об'єктів у TimeStampResp: %d.", objsize));
            }
          } else {
            throw new IllegalArgumentException(String.format("Відсутня позначка часу. Код помилки сервера %d", statusCode));
          }
        }
      }
    }
    // Reached for a bare token or an empty sequence; checked parse errors are turned into
    // IllegalArgumentException so the factory stays unchecked.
    try {
      return new TimestampImpl(x509Mgr, seq);
    } catch(CCX509Exception e) {
      throw new IllegalArgumentException("Помилка у форматі позначки часу: " + e.getLocalizedMessage(), e);
    }
	}

  public TimestampImpl(X509Manager x509Mgr, ASN1Sequence seq) throws CCX509InvalidTimeStampFormatException, CCX509InvalidSignatureFormatException {
    this(SignedDocumentImpl.open(x509Mgr, seq));
  }

	public TimestampImpl(SignedDocumentImpl tsToken) throws CCX509InvalidTimeStampFormatException {

    sdoc = tsToken;
		
		ASN1ObjectIdentifier encapContentType = sdoc.getEncapContentType();
		if(!encapContentType.equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
			throw new CCX509InvalidTimeStampFormatException("Дані не є позначкою часу: тип даних=" + encapContentType.getId());
		}
		
		final int signerCount = sdoc.get_signers_count();

		if(signerCount == 0) {
			throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу: відсутній цифровий підпис.");
		}
		
		if(signerCount > 1) {
			throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу: позначка часу повинна має містити тільки один цифровий підпис.");
		}
		
		byte[] tstInfoBytes = sdoc.get_content_data();
		if(null == tstInfoBytes) {
			throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу: відсутня інформація про позначку часу.");
		}
		
		// The raw content bytes are passed as an octet string, which TSTInfo.getInstance decodes;
		// malformed content shows up as IllegalArgumentException and is rethrown as a format
		// error.
		DEROctetString ostr = new DEROctetString(tstInfoBytes);
		try {
	    tstInfo = TSTInfo.getInstance(ostr);
      DERInteger derNonce = tstInfo.getNonce();
      if(null != derNonce) {
        nonce = derNonce.getValue();
      } else {
        nonce = null;
      }
		} catch(IllegalArgumentException e) {
			throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу: " + e.getLocalizedMessage(), e);
		}
		
		try {
			// The GeneralizedTime is converted once here; getTime, getTimestamp and toString all
			// reuse this Date.
			genDate = tstInfo.getGenTime().getDate();
		} catch(ParseException e) {
			throw new CCX509InvalidTimeStampFormatException("Неприпустимий формат позначки часу: помилка у форматі часу: " + e.getLocalizedMessage(), e);
		}
	}

  public SignedDocumentImpl getSignedDoc() {
    return this.sdoc;
  }
	
	public TSTInfo getTSTInfo() {
		return tstInfo;
	}
	
	public MessageImprint getMessageImprint() {
		return tstInfo.getMessageImprint();
	}
	
	public BigInteger getNonce() {
		return nonce;
	}

  @Override
	public CCX509SignerInfo getSignerInfo() {
		return sdoc.get_signer_info(0);
	}
	
  @Override
	public Timestamp getTimestamp() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
		try {
			final CertPath certPath = sdoc.get_signer_info(0).getSignerCertPath();
			return new Timestamp(genDate, certPath);
		} catch(CCX509InvalidSignatureFormatException e) {
			throw new CCX509InvalidTimeStampFormatException("Помилка у форматі цифрового підпису позначки часу.", e);
		}
	}
	
  /**
   * DateFormat instances are not thread-safe, so toString formats inside a block synchronized on
   * this shared instance.
   */
  private static final DateFormat dfShortMedium = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	/**
	 * A valid signature is not enough: the signing certificate must also list the time-stamping
	 * key purpose, otherwise CCX509CertificateNotValidException is thrown and nothing is cached.
	 */
	public boolean verifySignature(SignatureVerifyOptions options) throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {

		if(sigVerified) {
			return true;
		}
		
		final CCX509SignerInfo signerInfo = sdoc.get_signer_info(0);
		try {
			boolean sigValid = signerInfo.verify(options);
			if(sigValid) {
				final CCX509Certificate cert = (CCX509Certificate) signerInfo.get_signing_certificate_info();
				try {
					final List<String> extKeyUsage = cert.getExtendedKeyUsage();
					// Compares against the id-kp-timeStamping OID string, the form in which
					// getExtendedKeyUsage returns purposes.
					if(!extKeyUsage.contains(KeyPurposeId.id_kp_timeStamping.getId())) {
						throw new CCX509CertificateNotValidException(cert, "Сертифікат ключа, яким підписано позначку часу, не має повноважень підпису позначок часу.");
					}
				} catch(CertificateParsingException e) { // не очікувана помилка
					throw new CCX509CertificateNotValidException(cert, "Помилка у форматі розширеного призначення ключа у сертифікаті.", e);
				}
				
			}

			// A false result is not cached, so a later call verifies again.
			sigVerified = sigValid;
			
			return sigValid;
		} catch(CCX509InvalidSignatureFormatException e) {
			throw new CCX509InvalidTimeStampFormatException(e.getLocalizedMessage(), e);
		}
	}

  @Override
  public boolean verifySignature() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
    // Uses IGNORE for both the data and the signature timestamp options.
    final SignatureVerifyOptions options = SignatureVerifyOptions.getBuilder()
        .setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
        .setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
        .build();
    return verifySignature(options);
  }

  // ASN1Encodable override
  @Override
  public DERObject toASN1Object() {
		// Encodes only the token, even when the instance was built from a full TimeStampResp.
		return sdoc.toASN1Object();
	}

  @Override
  public Date getTime() {
    return genDate;
  }

  @Override
  public byte[] toBytes() {
    return getDEREncoded();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("час: ");
		synchronized(dfShortMedium) {
			sb.append(dfShortMedium.format(getTime()));
		}
    return sb.toString();
  }
	
}
