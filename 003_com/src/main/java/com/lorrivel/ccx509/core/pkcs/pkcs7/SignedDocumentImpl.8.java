package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;

public class SignedDocumentImpl implements SignedDocument {

	private X509Manager x509Mgr;
	protected transient volatile boolean closed;
	
	/**
	 * Flags that let verifyWithResult run a full revocation check or skip the signature,
	 * signature-timestamp or data-timestamp checks.
	 */
	static enum VerifyWithResultOptions { COMPLETE_REV_CHECK, SKIP_SIGNATURE_VERIFICATION, SKIP_SIG_TIMESTAMP_VERIFICATION, SKIP_DATA_TIMESTAMP_VERIFICATION };
	
	/**
	 * Immutable holder for one verification outcome. isSigValid and getSigValid return the same
	 * flag.
	 */
	public static class SigVerificationResult {

		private final CertificationPath certPath;
		private final CertificateRevocationCheckResult revocationCheckResult;
		private final boolean sigValid;

		public SigVerificationResult(boolean sigValid, CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult) {
			this.sigValid = sigValid;
			this.certPath = certPath;
			this.revocationCheckResult = revocationCheckResult;
		}

		public CertificationPath getCertPath() {
			return certPath;
		}

		public CertificateRevocationCheckResult getRevocationCheckResult() {
			return revocationCheckResult;
		}

		public boolean isSigValid() {
			return sigValid;
		}

		public boolean getSigValid() {
			return this.sigValid;
		}
	}
	
	//	****************************************************************************************************************
	//	** Вложенный класс, представляющий инфорцию о подписи
	//	****************************************************************************************************************
	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {
		
		protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
		protected X509AttributeSet authAttributes;
		protected X509AttributeSet unauthAttributes;
		
		protected int modificationCount;
		
		/**
		 * Never throws. A closed document gives a fixed text, a certificate lookup failure is
		 * replaced by a placeholder, and a signing-time failure prints "н/д".
		 */
		public String toString() {
			if(closed) return "<Документ було закрито>";
			StringBuffer sb = new StringBuffer();
			try {
				CCX509Certificate cert = getSignerCertPath().getUserCert();
				sb.append( X509CertHelper.getCertNamesSerialAndKeyIdText(cert) );
			}
			catch(Exception e) {
				DebugHelper.println("SignerInfo: "+e.getLocalizedMessage());
				DebugHelper.println(e);
				sb.append( "<Інформація про сертифікат не може бути отримана>" );
			}
			sb.append( '\n' );
			Date signing_time = null;
			try {
				signing_time = get_signing_time();
			}
			catch(Exception e) { }
			sb.append( "Час підпису:\t" );
			if(signing_time == null) sb.append( "н/д" );
			else sb.append( signing_time.toString() );
			return sb.toString();
		}
		
		
		
		//
		//	Методы
		//
		
		
		public Collection<? extends CCX509Timestamp> getSignatureTimestamps() {
			assertClosed();
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if(null == attr || attr.isEmpty()) return Collections.emptyList();
			ArrayList<TimestampImpl> timestampList = new ArrayList<TimestampImpl>();
			Collection<? extends DEREncodable> values = attr.getValues();
			for(DEREncodable o : values) { 
				try {
					TimestampImpl ts = TimestampImpl.getInstance(x509Mgr, o);
					timestampList.add(ts);
				}
				catch(IllegalArgumentException e) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("Error parsing signature timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return timestampList;
		}
		
		
		public Collection<CCX509Timestamp> getContentTimestamps() {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
			if(null == attr || attr.isEmpty()) return Collections.emptyList();
			ArrayList<CCX509Timestamp> tsList = new ArrayList<CCX509Timestamp>();
			Iterator<DEREncodable> it = attr.iterator();
			while(it.hasNext()) {
				DEREncodable o = it.next();
				try {
					CCX509Timestamp ts = TimestampImpl.getInstance(x509Mgr, o);
					tsList.add(ts);
				}
				catch(IllegalArgumentException e) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("Error parsing content timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return tsList;
		}
		
		
		/**
		 * Returns the first content timestamp that parses. Entries that fail to parse are skipped,
		 * and null is returned when none parse.
		 */
		public CCX509Timestamp getContentTimestamp() {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
			if(null == attr || attr.isEmpty()) return null;
			Iterator<DEREncodable> it = attr.iterator();
			while(it.hasNext()) {
				DEREncodable o = it.next();
				try {
					CCX509Timestamp ts = TimestampImpl.getInstance(x509Mgr, o);
					return ts;
				}
				catch(IllegalArgumentException e) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("Error parsing content timestamp.");
						DebugHelper.println(e);
					}
				}
			}
			return null;
		}
		
		
		public AlgorithmIdentifier getDigestAlgorithm() {
			return getSignerInfo().getDigestAlgorithm();
		}
		
		
		public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
			return getSignerInfo().getDigestEncryptionAlgorithm();
		}
				
		/**
		 * Reads the cached field directly without a rebuild, because a rebuild copies the
		 * encrypted digest and SID over unchanged.
		 */
		public ASN1OctetString getEncryptedDigest() {
			return signerInfo.getEncryptedDigest();
		}
		
		public SignerIdentifier getSID() {
			return signerInfo.getSID();
		}
		
		/**
		 * Rebuilds the wrapped structure only when modificationCount is above zero, then resets
		 * the count, so repeated calls reuse the cached object. Unsigned attributes are passed as
		 * null when empty so the optional field is left out of the encoding, while the signed
		 * attribute set is always written.
		 */
		public ply.bouncycastle.asn1.cms.SignerInfo getSignerInfo() {
			if(modificationCount > 0) {
				ASN1Set authAttrs = authAttributes.toASN1Set();
				ASN1Set unauthAttrs = null;
				if(!unauthAttributes.isEmpty()) {
					unauthAttrs = unauthAttributes.toASN1Set();
				}
				ply.bouncycastle.asn1.cms.SignerInfo signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo(
					this.signerInfo.getSID(),
					this.signerInfo.getDigestAlgorithm(),
					authAttrs,
					this.signerInfo.getDigestEncryptionAlgorithm(),
					this.signerInfo.getEncryptedDigest(),
					unauthAttrs);
				this.signerInfo = signerInfo;
				modificationCount = 0;
			}
			return signerInfo;
		}
		
		public DERObject toASN1Object() {
			return getSignerInfo().getDERObject();
		}

		/**
		 * Only the first attribute value is read. A malformed value throws instead of being
		 * skipped, unlike timestamp parsing, and a missing or empty attribute gives null.
		 */
		public CompleteRevocationRefs getCompleteRevocationRefs() throws CCX509InvalidSignatureFormatException{
			assertClosed();
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			if(null == attr || attr.isEmpty()) return null;
			DEREncodable obj = (DEREncodable) attr.getValues().iterator().next();
			if(null==obj) {
				return null;   				
			}
			try{
				CompleteRevocationRefs refs = CompleteRevocationRefs.getInstance(obj);
				return refs;
			}catch(IllegalArgumentException e){
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationRefs: "+e.getLocalizedMessage(),e);
			}			
		}

		/**
		 * Same rules as the revocation refs: the first value only, null when absent, and a format
		 * exception when malformed.
		 */
		public RevocationValues getCompleteRevocationValues() throws CCX509InvalidSignatureFormatException{
			assertClosed();
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
			if(null == attr || attr.isEmpty()) return null;
			DEREncodable obj = (DEREncodable) attr.getValues().iterator().next();
			if(null==obj) {
				return null;   				
			}
			try {
				RevocationValues revValues = RevocationValues.getInstance(obj);
				return revValues;
			}catch(IllegalArgumentException e){
				DebugHelper.println("Помилка у форматі атрибута id-aa-ets-revocationValues: "+e.getLocalizedMessage());
				throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationValues: "+e.getLocalizedMessage(),e);
			}			
		}

		
		/**
		 * The timestamp's signature is checked first. Then its message imprint must equal a hash
		 * of this signer's encrypted digest, computed with the imprint's own algorithm. Any
		 * mismatch or unsupported algorithm throws CCX509TimeStampException.
		 */
		public void verifySignatureTimestamp(TimestampImpl ts, SignatureVerifyOptions options) throws CCX509TimeStampException {
			assertClosed();
			byte[] encryptedDigest = getEncryptedDigest().getOctets();
			boolean sigValid = false;
			try {
				sigValid = ts.verifySignature(options);
			} catch (CCX509Exception e) {
				throw new CCX509TimeStampException("Неможливо перевірити цифровий підпис позначки часу: " + e.getLocalizedMessage(),e);
			}
			if(!sigValid) throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу цифрового підпису.");
			MessageImprint msgImprint = ts.getMessageImprint();
			byte[] tsContentHash = msgImprint.getHashedMessage();

			try {
				Digest digest = DigestFactory.getInstance(msgImprint.getHashAlgorithm());
				digest.update(encryptedDigest, 0, encryptedDigest.length);
				byte[] digestValue = new byte[digest.getDigestSize()];
				digest.doFinal(digestValue, 0);
				if(!Arrays.equals(digestValue, tsContentHash)) {
					throw new CCX509TimeStampException("Недійсна позначка часу цифрового підпису, тому що вона не відповідає даним.");
				}
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509TimeStampException("Непідтримуваний алгоритм гешування у позначці часу.",e);
			}
		}

		/**
		 * Returns the timestamp with the earliest time, or null when the list is empty. The
		 * comparison is strict, so on equal times the first one met is kept. Every element must be
		 * a TimestampImpl, otherwise the cast throws. Each one is verified unless the option is
		 * IGNORE or skipSigTimestampVerification is set, and the first failure aborts the whole
		 * call.
		 */
		public TimestampImpl verifyAllSignatureTimestamps(Collection<? extends CCX509Timestamp> tsList, SignatureVerifyOptions verifyOptions, boolean skipSigTimestampVerification) throws CCX509TimeStampException {
			assertClosed();
			TimestampImpl oldestTimestamp = null;
			Date oldestDate = null;
			
			ArrayList<CCX509Timestamp> sortedTsList = new ArrayList<CCX509Timestamp>(tsList);
			Collections.sort(sortedTsList, new Comparator<CCX509Timestamp>(){
				public int compare(CCX509Timestamp left, CCX509Timestamp right) {
					long timeLeft = left.getTime().getTime();
					long timeRight = right.getTime().getTime();
					return (int)(timeLeft - timeRight);
				}
			} );
			
			for(Iterator<? extends CCX509Timestamp> it = tsList.iterator(); it.hasNext();) {
				TimestampImpl ts = (TimestampImpl) it.next();
				// Check timestamp signatures
				if(verifyOptions.getSignatureTimestampOption() != SignatureVerifyOptions.TimestampOption.IGNORE && !skipSigTimestampVerification)
					verifySignatureTimestamp(ts, verifyOptions);
				Date date = ts.getTime();
				// Compute oldest signature timestamp
				if(oldestDate != null) {
					if(date.before(oldestDate)) {
						oldestDate = date;
						oldestTimestamp = ts;
					}
				} else {
					oldestDate = date;
					oldestTimestamp = ts;
				}
			}
			return oldestTimestamp;
		}
		
		/**
		 * Timestamps nested inside a timestamp are ignored, embedded certificates are used, and an
		 * untrusted signing time is accepted. Only the signer-only revocation limit and the
		 * skip-validity flag are taken from the signature's options.
		 */
		public SignatureVerifyOptions deriveTimestampVerifyOptions(
				SignatureVerifyOptions sigVerifyOptions) {
			SignatureVerifyOptions tsVerifyOptions = SignatureVerifyOptions.getBuilder()
				.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
				.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
				.setEmbeddedCertsUsage(IgnoreUseRequire.USE)
				.setLimitRevocationCheckToSignerOnly( sigVerifyOptions.getLimitRevocationCheckToSignerOnly() )
				.setSkipValidityCheck( sigVerifyOptions.getSkipCertValidityCheck() )
				.setUseUntrustedSigTime(true)
				.build();
			return tsVerifyOptions;
		}
		
		/**
		 * Wraps the detached data in a digest function and delegates to the overload that takes
		 * one.
		 */
		SigVerificationResult verifyWithResult(
				SignatureVerifyOptions options, InputStream detached_data, final Set<? extends VerifyWithResultOptions> verifyOptions)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509Exception, IOException
		{
			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl( detached_data );
			return verifyWithResult(options, digestFunction, verifyOptions);
		}
		
	}	// конец класса SignerInfo
}
