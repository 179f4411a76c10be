/*
 * Parses a DER-encoded X.509 certificate into an X509CertificateStructure and gives typed access
 * to the parts that DSTU code needs. The stream constructor is the single parsing path, and the
 * other constructors and getInstance all feed it. It decodes the required extensions, key usage
 * bits, validity dates and issuer and subject principals once, up front. The extended key usage
 * list, the signing and key-agreement public keys, the OCSP and TSA address arrays and the last
 * key that verified the signature are built on first use and cached in fields. Other getters read
 * the parsed structure directly each time they are called.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AccessDescription;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.AuthorityInformationAccess;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.X509CertificateStructure;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.jce.X509Principal;

public class DSTUCertificate extends ASN1Encodable 
{
	/**
	 * Root parsed structure; every other parsed field is taken from it during construction.
	 */
	X509CertificateStructure m_cert_structure;
	TBSCertificateStructure tbsCert;
	X509Extensions extensions;
	AuthorityKeyIdentifier authorityKeyId;
	SubjectKeyIdentifier subjectKeyId;
	BasicConstraints basicConstraints;
	DSTUDHPublicKey dhPubKey;
	DSTUPublicKey signPubKey;
	/**
	 * One flag per key usage bit, indexed by the constants below; null when the certificate has no
	 * keyUsage extension.
	 */
	boolean[] keyUsage;
	protected KeyUsage keyUsageObj;
	/**
	 * Set during construction from the extended key usage list; it is true when the
	 * tempCertificate purpose is present.
	 */
	boolean cert_is_temporary;
	Date notBefore;
	Date notAfter;
	BigInteger serial_number;
	/**
	 * Lazily filled caches of access URLs; a non-null array, even an empty one, means the lookup
	 * has already run.
	 */
	String ocsp_servers[];
	String tsa_servers[];

	/**
	 * Bit positions in the keyUsage BIT STRING, counted from the most significant bit of the first
	 * byte; they index keyUsage and are passed to checkKeyUsage.
	 */
	public static final int digitalSignature = 0;
	public static final int nonRepudiation = 1;
	public static final int keyEncipherment = 2;
	public static final int dataEncipherment = 3;
	public static final int keyAgreement = 4;
	public static final int keyCertSign = 5;
	public static final int cRLSign = 6;
	public static final int encipherOnly = 7;
	public static final int decipherOnly = 8;
	
	
	/**
	 * Factory that dispatches on the runtime type: null gives null, an existing instance is
	 * returned as is, and sequences, streams and byte arrays go to the matching constructor. A
	 * java.security Certificate is re-encoded to bytes first, and an encoding failure is rethrown
	 * as CertificateParsingException. Any other type raises IllegalArgumentException.
	 */
	public static DSTUCertificate getInstance(Object obj) throws CertificateParsingException
	{
		if(obj == null) {
			return null;
		}

		if(obj instanceof DSTUCertificate) {
			return (DSTUCertificate)obj;
		}

		if(obj instanceof ASN1Sequence) {
			return new DSTUCertificate((ASN1Sequence)obj);
		}
		
		if(obj instanceof InputStream) {
			return new DSTUCertificate((InputStream)obj);
		}

		if(obj instanceof byte[]) {
			return new DSTUCertificate((byte[])obj);
		}

		if(obj instanceof Certificate) {
			final Certificate cert = (Certificate)obj;
			try {
				final byte[] cert_bytes = cert.getEncoded();
				return new DSTUCertificate(cert_bytes);
			} catch(CertificateEncodingException e) {
				throw new CertificateParsingException(e);
			}
		}
		
		throw new IllegalArgumentException("\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u043e\u0431'\u0454\u043a\u0442 \u0443 \u0444\u0430\u0431\u0440\u0438\u0446\u0456 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456\u0432: "+obj.getClass().getName());
	}

	public DSTUCertificate(byte[] der_cert_bytes) throws CertificateParsingException
	{
		this(new ByteArrayInputStream(der_cert_bytes));
	}
	

	@Override
	public DERObject toASN1Object()
	{
		return m_cert_structure.toASN1Object();
	}

	/**
	 * Reads one ASN.1 object, which must be a SEQUENCE. Any failure, including a wrong type,
	 * missing extensions or a missing authority or subject key identifier, is wrapped in a single
	 * CertificateParsingException by the outer catch.
	 */
	public DSTUCertificate(InputStream in) throws CertificateParsingException
	{
		try {
			ASN1InputStream asn1_in = new ASN1InputStream(in);
			ASN1Sequence seq = (ASN1Sequence)asn1_in.readObject();
			// Closing the ASN1InputStream also closes the caller's stream, since ASN1InputStream
			// is a FilterInputStream.
			asn1_in.close();
			if(seq == null)
				throw new CertificateParsingException("\u041d\u0435\u043f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u0438\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430.");

			m_cert_structure = X509CertificateStructure.getInstance(seq);
			tbsCert = m_cert_structure.getTBSCertificate();
			// A certificate with no extensions block fails on the next line inside the try, so
			// every constructed instance has non-null extensions, which later getters depend on.
			extensions = tbsCert.getExtensions();
	
			X509Extension ext = extensions.getExtension(X509Extensions.AuthorityKeyIdentifier);
			if(ext == null)
				throw new CertificateParsingException("\u0423 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456 \u0432\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0456\u0434\u0435\u043d\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u043e\u0440 \u043a\u043b\u044e\u0447\u0430 \u0437\u0430\u0441\u0432\u0456\u0434\u0447\u0443\u0432\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0446\u0435\u043d\u0442\u0440\u0430.");
			authorityKeyId = AuthorityKeyIdentifier.getInstance(ext);
			
			ext = extensions.getExtension(X509Extensions.SubjectKeyIdentifier);
			if(ext == null)
				throw new CertificateParsingException("\u0423 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456 \u0432\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0456\u0434\u0435\u043d\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u043e\u0440 \u043a\u043b\u044e\u0447\u0430.");
			subjectKeyId = SubjectKeyIdentifier.getInstance(ext);
			
			ext = extensions.getExtension(X509Extension.basicConstraints);
			if(ext != null) {
				basicConstraints = BasicConstraints.getInstance(ext);
			}
			
			// Runs after tbsCert is set, because getExtendedKeyUsage reads it. A list holding only
			// anyExtendedKeyUsage also makes this true.
			cert_is_temporary = checkExtendedKeyUsage(DSTUObjectIdentifiers.tempCertificate.getId());
			
			notBefore = m_cert_structure.getStartDate().getDate();
			notAfter = m_cert_structure.getEndDate().getDate();
			serial_number = m_cert_structure.getSerialNumber().getPositiveValue();
			
	        try 
	        {
	            ext = tbsCert.getExtensions().getExtension(X509Extension.keyUsage);
		        DERBitString k;
	            if (ext != null)
	            {
	                // The extension value is an OCTET STRING that wraps the DER BIT STRING, so it
	                // is parsed a second time to reach the bits.
	                byte[] keyU = ext.getValue().getOctets();
	                k = DERBitString.getInstance(ASN1Object.fromByteArray(keyU));
					keyU = k.getBytes();
		            // Counts usable bits, not bytes; for example, one byte 0x86 with 1 pad bit
		            // gives 8 - 1 = 7 bits.
		            int nBytes = keyU.length * 8  - k.getPadBits();
		            // The length is at least 9, so every named constant up to decipherOnly can be
		            // indexed even when the encoding is shorter.
		            keyUsage = new boolean[Math.max(9, nBytes)];

		            for (int i = 0; i != nBytes; i++)
		            {
		                // Reads bit i with the most significant bit first. For 0x86 (1000 0110),
		                // bits 0, 5 and 6 are true: digitalSignature, keyCertSign and cRLSign.
		                keyUsage[i] = (keyU[i / 8] & (128 >>> (i % 8))) != 0;
	            	}
	            }
	            else
	            {
	                keyUsage = null;
	            }
	        }
	        catch (Exception e)
	        {
	            throw new CertificateParsingException("cannot construct KeyUsage: " + e, e);
	        }
	        
			// The principals are built from the DER names, so they are final and set only on
			// successful parsing.
			this.issuerX500Principal = new X500Principal(this.getIssuer().getDEREncoded());
			this.subjectX500Principal = new X500Principal(this.getSubject().getDEREncoded());
		} catch(Exception e) {
			throw new CertificateParsingException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0440\u043e\u0437\u0431\u043e\u0440\u0443 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430: "+e, e);
		}
		
		return;
	}
	
	/**
	 * Builds the KeyUsage object from the extension on first call and caches it. When the
	 * extension is absent the cache stays null, so every later call checks the extension again.
	 */
	public KeyUsage getKeyUsageObj() throws CertificateParsingException
	{
		if(this.keyUsageObj == null)
		{
			try {
				X509Extension ext = this.tbsCert.getExtensions().getExtension(X509Extension.keyUsage);
				if(ext != null)
				{
					// KeyUsage.getInstance may return a plain DERBitString, so it is wrapped in a
					// KeyUsage when needed.
					final DERBitString bitString = KeyUsage.getInstance(ext);
					if(bitString instanceof KeyUsage) {
						this.keyUsageObj = (KeyUsage)bitString;
					} else {
						this.keyUsageObj = new KeyUsage(KeyUsage.getInstance(bitString));
					}
				}
				else
				{
					this.keyUsageObj = null;
				}
			}
			catch (Exception e)
			{
				throw new CertificateParsingException("cannot construct KeyUsage: " + e, e);
			}
		}
		
		return this.keyUsageObj;
	}
	
	/**
	 * Re-encodes the sequence to DER and parses it again through the stream constructor, so all
	 * derived fields are filled the same way.
	 */
	public DSTUCertificate(final ASN1Sequence seqCertStruct) throws CertificateParsingException
	{
		this(new ByteArrayInputStream(seqCertStruct.getDEREncoded()));
	}
	
	public int getVersion(){
		return m_cert_structure.getVersion();
	}

	public X509Name getSubject(){
		return tbsCert.getSubject();
	}
	
	public X509Name getIssuer(){
		return tbsCert.getIssuer();
	}
	
	public SubjectPublicKeyInfo getSubjectPKI(){
		return tbsCert.getSubjectPublicKeyInfo();
	}
	
	public TBSCertificateStructure getTBSCert()
	{
		return this.tbsCert;
	}
	
	/**
	 * Looks for the DSTU key-agreement public key, which is carried in a private extension as a
	 * nested SubjectPublicKeyInfo. It returns null when the extension is absent or the inner bytes
	 * cannot be read. A value that is not a DERSequence throws ClassCastException rather than
	 * returning null.
	 */
	public SubjectPublicKeyInfo getSubjectDHPKI() 
	{
		try{
			X509Extension ext = extensions.getExtension(DSTUObjectIdentifiers.dstu_dh_ext_pubKey);
			if(ext == null)
				return null;

			ASN1OctetString nestedByPubKeyInfo = ext.getValue();
			ASN1InputStream aIn = new ASN1InputStream(nestedByPubKeyInfo.getOctets());
			DERSequence seq = (DERSequence)aIn.readObject();
			aIn.close();
			if(seq == null)
				throw new IOException("EOF");

			SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(seq);

			return pki;
		}catch(IOException e){}
		return null;
	}
	
	/**
	 * These identifiers come from the extensions that the constructor requires, so authorityKeyId
	 * and subjectKeyId are never null here.
	 */
	public byte[] getIssuerKeyID()
	{
		return authorityKeyId.getKeyIdentifier();
	}
	
	public byte[] getSubjectKeyID()
	{
		return subjectKeyId.getKeyIdentifier();
	}

	/**
	 * Without a basicConstraints extension the certificate is treated as not a CA.
	 */
	public boolean isCA() 
	{
		if(basicConstraints != null)
			return basicConstraints.isCA();
		else
			return false;
	}
	
	
	public BasicConstraints getBasicConstraints()
	{
		return basicConstraints;
	}
	
	

	public boolean canSignCerts() 
	{ 
		return checkKeyUsage(keyCertSign); 
	}

	public boolean canSign() 
	{ 
		return checkKeyUsage(digitalSignature); 
	}

	public boolean canNonRepudiation()
	{
		return checkKeyUsage(nonRepudiation);
	}
	
	public boolean canKeyAgreement() 
	{ 
		return checkKeyUsage(keyAgreement); 
	}

	public boolean canDataEncipherment() 
	{ 
		return checkKeyUsage(dataEncipherment); 
	}

	public boolean canCrlSign() {
		return checkKeyUsage(cRLSign);
	}
	
	public boolean[] getKeyUsage()
	{
		return keyUsage;
	}

	/**
	 * Returns false when the extension is absent or the bit lies past the decoded array, so an
	 * unset and a missing usage look the same.
	 */
	public boolean checkKeyUsage(int nBitNo)
	{
		if(keyUsage != null && keyUsage.length > nBitNo) {
			return keyUsage[nBitNo];
		}
		return false;
	}

	/**
	 * Decides self-signing only by comparing the authority and subject key identifiers byte for
	 * byte; it does not check the names or the signature.
	 */
	public boolean isSelfSigned()
	{
		return Arrays.equals(this.getIssuerKeyID(), this.getSubjectKeyID());
	}
	
	public ASN1ObjectIdentifier getSignatureAlgOid()
	{
		return this.m_cert_structure.getSignatureAlgorithm().getAlgorithm();
	}

	/**
	 * The extended key usage OIDs as objects; an empty list when the extension is absent.
	 */
	public List<? extends ASN1ObjectIdentifier> getExtendedKeyUsageOids() throws CertificateParsingException
	{
		final List<String> oids = this.getExtendedKeyUsage();
		if (oids == null)
			return Collections.emptyList();
		final List<ASN1ObjectIdentifier> list = new ArrayList<ASN1ObjectIdentifier>(oids.size());
		for (String oid : oids)
			list.add(new ASN1ObjectIdentifier(oid));
		return Collections.unmodifiableList(list);
	}

	List<String> extendedKeyUsage;
	/**
	 * Decodes the extended key usage SEQUENCE into dotted OID strings and caches the result as an
	 * unmodifiable list. It returns null when the extension is absent, and null is not cached, so
	 * such certificates are checked again on every call. Any element that is not an OID fails the
	 * whole parse.
	 */
	public List<String> getExtendedKeyUsage() throws CertificateParsingException
	{
		if(extendedKeyUsage != null) return this.extendedKeyUsage;
		
		X509Extensions extensions = tbsCert.getExtensions();
		X509Extension extKeyUsage = null;
		if(extensions != null){
			extKeyUsage = extensions.getExtension(X509Extension.extendedKeyUsage);
		}
		if(extKeyUsage != null){
			byte[] bytes =  extKeyUsage.getValue().getOctets();
			if(bytes != null){
				try 
				{
					ASN1InputStream dIn = new ASN1InputStream(bytes);
					ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
					dIn.close();
					if(seq == null)
						throw new IOException("EOF");

					List<String> list = new ArrayList<String>();
					for(int i = 0; i != seq.size(); i++)
					{ 
					    list.add(((DERObjectIdentifier)seq.getObjectAt(i)).getId());
					}
					extendedKeyUsage = Collections.unmodifiableList(list);
					return extendedKeyUsage;
				}catch (Exception e){
					throw new CertificateParsingException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0440\u043e\u0437\u0431\u043e\u0440\u0443 \u0440\u043e\u0437\u0448\u0438\u0440\u0435\u043d\u043d\u044f extended key usage.",e);
				}
			}
		}
		return null;
	}
	
	/**
	 * The purpose matches when it appears in the list, or when the list consists of
	 * anyExtendedKeyUsage alone. When anyExtendedKeyUsage appears next to other entries, only an
	 * exact match counts. A parse error gives false.
	 */
	public boolean checkExtendedKeyUsage(final String keyPurposeOid)
	{
		try {
			final List<String> extKeyUsages = this.getExtendedKeyUsage();
			if(extKeyUsages == null || extKeyUsages.isEmpty())
				return false;
			if(extKeyUsages.size() == 1 && extKeyUsages.contains(KeyPurposeId.anyExtendedKeyUsage.getId()))
				return true;
			return extKeyUsages.contains(keyPurposeOid);
		} catch(CertificateParsingException e) {}
		return false;
	}
	
	public boolean checkExtendedKeyUsage(final ASN1ObjectIdentifier oid)
	{
		final String oidStr = oid.getId();
		return this.checkExtendedKeyUsage(oidStr);
	}

	public boolean canOCSPSigning()
	{
		return this.checkExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning.getId());
	}
	
	public boolean canTimeStampSigning()
	{
		return this.checkExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping.getId());
	}
	

	/**
	 * Returns the DER encoding of the extension's OCTET STRING wrapper, not its inner value;
	 * fromExtensionValue undoes both layers.
	 */
	public byte[] getExtensionValue(final String oid){
		X509Extensions exts = m_cert_structure.getTBSCertificate().getExtensions();
		ASN1ObjectIdentifier asnOid = new ASN1ObjectIdentifier(oid);
		if(exts != null){
			X509Extension ext = exts.getExtension(asnOid);
			if(ext != null){
				try {
					return ext.getValue().getEncoded();
				}catch(Exception e){
					throw new IllegalStateException("error parsing "+e.toString());
				}
			}
		}
		return null;
	}
	
	/**
	 * Any failure while parsing the value is swallowed and reported as null, the same as an absent
	 * extension.
	 */
	public ASN1Encodable getExtensionParsedValue(final ASN1ObjectIdentifier oid)
	{
		X509Extensions exts = m_cert_structure.getTBSCertificate().getExtensions();
		if(exts == null) return null;
		
		X509Extension ext = exts.getExtension(oid);
		if(ext == null) return null;
		
		try {
			return ext.getParsedValue();
		}catch(Exception e){
			return null;
		}
	}
	
	public boolean isTemporary(){
		return cert_is_temporary;
	}
	
	/**
	 * Accepts only the two DSTU public key algorithm OIDs. It caches the key after the first
	 * successful call.
	 */
	public DSTUPublicKey getDSTUPublicKey()
	{
		if(this.signPubKey != null)
			return this.signPubKey;
		
		final SubjectPublicKeyInfo info = m_cert_structure.getSubjectPublicKeyInfo();
		final ASN1ObjectIdentifier algOid = info.getAlgorithmId().getAlgorithm();
		if(!algOid.equals(DSTUObjectIdentifiers.dstu4145_pb_dstu)
		&& !algOid.equals(DSTUObjectIdentifiers.dstu4145_pb_le)
		) {
			throw new IllegalArgumentException("\u041d\u0435\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0432\u0430\u043d\u0438\u0439 \u0456\u0434\u0435\u043d\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u043e\u0440 \u0430\u043b\u0433\u043e\u0440\u0438\u0442\u043c\u0443 \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430:"+algOid+".");
		}
		final DSTUPublicKey k = new DSTUECPublicKey(info);		
		final DSTUDomainParams params = k.getParams();
		// Fills in a default G28147Sblock when the parameters carry none. This changes the
		// parameters object of the key that is cached and returned.
		if(params.getSblock() == null)
			params.setSblock(new G28147Sblock());
		
		this.signPubKey = k;
		return k;
	}

	public BigInteger getSerial(){		
		return serial_number;
	}	
	
	public Date getNotAfter(){
		return notAfter;
	}

	public Date getNotBefore(){
		return notBefore;
	}

	/**
	 * Turns checkValidity's two exceptions into false.
	 */
	public boolean isValid(final Date date)
	{
		try {
			this.checkValidity(date);
			return true;
		} catch(CertificateNotYetValidException e) {
			return false;
		} catch(CertificateExpiredException e) {
			return false;
		}
	}
	
	/**
	 * Both bounds are inclusive, so a date equal to notAfter or notBefore passes. The expiry check
	 * runs first, so a date can only fail on one side. The message date is formatted in the
	 * default locale.
	 */
	public void checkValidity(final Date date)
	throws CertificateExpiredException, 
		CertificateNotYetValidException
	{
		if(date.getTime() > getNotAfter().getTime()) {
			final DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
			throw new CertificateExpiredException("\u0422\u0435\u0440\u043c\u0456\u043d \u0434\u0456\u0457 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0443 \u0437\u0430\u043a\u0456\u043d\u0447\u0438\u0432\u0441\u044f "+df.format(m_cert_structure.getEndDate().getDate()));
		}
		if(date.getTime() < getNotBefore().getTime()) {
			final DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
			throw new CertificateNotYetValidException("\u0421\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442 \u043d\u0435 \u0454 \u0434\u0456\u0439\u0441\u043d\u0438\u043c \u0434\u043e "+df.format(m_cert_structure.getStartDate().getDate()));
		}
		return;
	}
	
	public boolean isValidNow()
	{
		return this.isValid(new Date());
	}
	
	private DSTUPublicKey certVerifyPubKey;
	/**
	 * Verifies the certificate's own signature with a DSTU public key. A key equal to the last one
	 * that verified successfully returns true without computing again. Any exception, including a
	 * non-DSTU key type, gives false.
	 */
	public boolean verifySign(final PublicKey pubKey)
	{
		if(!(pubKey instanceof DSTUPublicKey))
			return false;
		
		if(this.certVerifyPubKey != null) {
			if(this.certVerifyPubKey.equals(pubKey))
				return true;
		}
		
		try {
			final DSTUSignEngine sgn = new DSTUSignEngine((java.security.SecureRandom) null);
			sgn.init(false, (DSTUPublicKey)pubKey);
			// The signed data is the DER encoding of the TBS part.
			sgn.update(m_cert_structure.getTBSCertificate().getDEREncoded());
			
			// The signature BIT STRING holds a DER OCTET STRING, which is unwrapped here before
			// verifying.
			final ByteArrayInputStream bIs = new ByteArrayInputStream(m_cert_structure.getSignature().getBytes()); 
			final ASN1InputStream aIn = new ASN1InputStream(bIs);
			DEROctetString osSign = (DEROctetString)aIn.readObject();
			aIn.close();
			if(osSign == null)
				return false;
			
			// The octets are reversed before the engine checks them.
			final byte[] sign = DSTUUtils.reverseArray(osSign.getOctets());
			boolean result = sgn.verify(sign);
			if(result) {
				this.certVerifyPubKey = (DSTUPublicKey)pubKey;
			}
			return result;
		} catch(Exception e){}
		  
		return false;
	}
	
	/**
	 * Gives the key-agreement key from the private extension, or null when it is absent or its
	 * algorithm is not dstu_dh_pb. It is cached after the first success and gets the same default
	 * G28147Sblock as the signing key.
	 */
	public DSTUDHPublicKey getEncryptionPublicKey()
	{
		if(dhPubKey != null)
			return dhPubKey;
		
		SubjectPublicKeyInfo pki = this.getSubjectDHPKI();
		if(pki == null) return null;
		if(!pki.getAlgorithmId().getAlgorithm().equals(DSTUObjectIdentifiers.dstu_dh_pb))
			return null;
		
		final DSTUECDHPublicKey pubKey = new DSTUECDHPublicKey(pki);
		final DSTUDomainParams params = pubKey.getParams();
		if(params.getSblock() == null) {
			params.setSblock(new G28147Sblock());
		}
		this.dhPubKey = pubKey;
		return pubKey;
	}
	
	
	@Override
	public String toString(){
		return m_cert_structure.toString();
	}
	
	public SubjectDirectoryAttributes getSubjectDirectoryAttributes()
	{
		final TBSCertificateStructure tbs = this.getTBSCert();
		final X509Extensions exts = tbs.getExtensions();
		
		X509Extension ext = exts.getExtension(X509Extension.subjectDirectoryAttributes);
		if(ext == null)
			return null;

		// Closed in the finally block; a read error or an empty value gives null.
		final ASN1InputStream is = new ASN1InputStream(ext.getValue().getOctetStream());
		try {
			DERObject o = is.readObject();
			if(o == null)
				return null;
			
			final SubjectDirectoryAttributes attrs = new SubjectDirectoryAttributes((ASN1Sequence)o);
			return attrs;
		} catch(IOException e) {} 
		finally 
		{
			try {
				is.close();
			} catch(IOException e) {}
		}
		
		return null;
	}
	
	/**
	 * Returns the values of the first attribute whose type equals oid, or null when there are no
	 * attributes or no match.
	 */
	public ASN1Set getSubjectDirectoryAttributeValues(final DERObjectIdentifier oid)
	{
		final SubjectDirectoryAttributes attrs = this.getSubjectDirectoryAttributes();
		if(attrs == null)
			return null;

		final java.util.Vector<Attribute> v = attrs.getAttributes();
		for(Enumeration<Attribute> en = v.elements(); en.hasMoreElements();) {
			final Attribute attr = en.nextElement();
			if(attr.getAttrType().equals(oid)) {
				final ASN1Set values = attr.getAttrValues();
				return values;
			}
		}
		return null;
	}
	
	
	public BigInteger getSerialNumber()
	{
		return m_cert_structure.getSerialNumber().getPositiveValue();
	}
	
	/**
	 * Prefers the subjectUniqueID field and falls back to the id_cipher_UID extension when its
	 * parsed value is an OCTET STRING. Otherwise it returns null.
	 */
	public byte[] getSubjectUID()
	{
		DERBitString bsUID = this.tbsCert.getSubjectUniqueId();
		if(bsUID != null) {
			return bsUID.getBytes();
		}
		ASN1Encodable obj = this.getExtensionParsedValue(DSTUObjectIdentifiers.id_cipher_UID);
		if(obj!=null && obj instanceof ASN1OctetString){
			return ((ASN1OctetString)obj).getOctets();
		}
		return null;
	}
	
	/**
	 * Uses only the first value of the attribute, rendered by its toString.
	 */
	protected String getSubjectDirectoryAttributeString(final DERObjectIdentifier oid)
	{
		final ASN1Set values = this.getSubjectDirectoryAttributeValues(oid);
		if(values == null || values.size() == 0)
			return null;
		
		DEREncodable t = values.getObjectAt(0);
		return t.toString();
	}
		
	public String getCustomId()
	{
		return this.getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.extUserID);
	}

	public String getEDRPOU()
	{
		return this.getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.EDRPOU_Code);
	}

	public String getDRFOU()
	{
		return this.getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.DRFOU_Code);
	}
	
	/**
	 * The first CN in the subject wins. Without a CN it joins surname and given name with a space:
	 * SURNAME "A" and GIVENNAME "B" give "A B". A later repeat of either attribute replaces the
	 * earlier one, and with neither present the result is an empty string.
	 */
	public String getCN()
	{
		String surname = null, givenName = null;
		final X509Name name = this.getSubject();
		final Vector oids = name.getOIDs();
		final Vector values = name.getValues();
		final int count = oids.size();
		DERObjectIdentifier oid; Object obj;
		for(int index=0; index<count; index++) 
		{
			oid = (DERObjectIdentifier)oids.get(index);
			if(oid.equals(X509Name.CN))
			{
				obj = values.elementAt(index);
				return obj.toString();
			}
			if(oid.equals(X509Name.SURNAME))
			{
				surname = values.elementAt(index).toString();
			}
			else if(oid.equals(X509Name.GIVENNAME))
			{
				givenName = values.elementAt(index).toString();
			}
		}
		
		final StringBuffer sb = new StringBuffer();
		if(surname != null) {
			sb.append(surname);
		}
		if(givenName != null) {
			if(sb.length() != 0) sb.append(" ");
			sb.append(givenName);
		}
		return sb.toString();
	}
	
	
	/**
	 * Expects the output of getExtensionValue: the outer OCTET STRING is unwrapped, and its
	 * content is parsed as the extension's own ASN.1 object.
	 */
	public static ASN1Object fromExtensionValue(final byte[] encodedValue) 
	throws IOException 
	{
		final ASN1OctetString octs = (ASN1OctetString)ASN1Object.fromByteArray(encodedValue);

		return ASN1Object.fromByteArray(octs.getOctets());
	}
	
	private final X500Principal issuerX500Principal;
	private final X500Principal subjectX500Principal;
	
	public X500Principal getIssuerX500Principal()
	{
		return this.issuerX500Principal;
	}
	
	/**
	 * A new X509Principal is built on each call, unlike the cached X500Principal fields.
	 */
	public Principal getIssuerDN()
	{
		return new X509Principal(this.m_cert_structure.getIssuer());
	}
	
	public X500Principal getSubjectX500Principal()
	{
		return this.subjectX500Principal;
	}
	
	public String getSigAlgOID()
	{
		return this.m_cert_structure.getSignatureAlgorithm().getAlgorithm().getId();
	}
	
	public byte[] getSignature()
	{
		return this.m_cert_structure.getSignature().getBytes();
	}
	
	/**
	 * Malformed extension content, which getInstance reports as IllegalArgumentException, is
	 * rethrown as CertificateParsingException. An absent extension gives null.
	 */
	public AuthorityInformationAccess get_authority_information_access()
	throws CertificateParsingException
	{
		try {
			X509Extensions exts = this.tbsCert.getExtensions();
			if(exts == null) return null;
	
			X509Extension ext = exts.getExtension(X509Extension.authorityInfoAccess);
			if(ext == null) return null;
	
			final AuthorityInformationAccess ai_access = AuthorityInformationAccess.getInstance(ext);
			return ai_access;
		} catch (IllegalArgumentException e){
			throw new CertificateParsingException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0443 \u0444\u043e\u0440\u043c\u0430\u0442\u0456 \u0440\u043e\u0437\u0448\u0438\u0440\u0435\u043d\u043d\u044f \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430 AuthorityInformationAccess.",e);
		}
	}
	
	/**
	 * Collects the access locations whose method equals accessDesc, in their order in the
	 * extension. Parse errors are swallowed, so the result is always a non-null and possibly empty
	 * list.
	 */
	public Collection<GeneralName> getAuthorityInformationAccess(final DERObjectIdentifier accessDesc){
		final ArrayList<GeneralName> accessLocations = new ArrayList<GeneralName>();
		try {
			final AuthorityInformationAccess ai_access = get_authority_information_access();
			if(ai_access != null)
			{
				final AccessDescription[] access_descriptors = ai_access.getAccessDescriptions();
				for(int index=0; index<access_descriptors.length; index++)
				{
					final AccessDescription ad = (AccessDescription)access_descriptors[index];
					if(ad.getAccessMethod().equals(accessDesc))
					{
						GeneralName access_location = ad.getAccessLocation();
						accessLocations.add(access_location);
					}
				}
				return accessLocations;
			}
		} catch (CertificateParsingException e) {}
		
		return accessLocations;
	}
	
	/**
	 * Keeps only URI-tagged names. A name that is not an IA5String is dropped quietly, so the
	 * result can be shorter than the location list.
	 */
	public Collection<String> getAuthorityInformationAccessUrl(final DERObjectIdentifier accessDesc)
	{
		final ArrayList<String> accessLocations = new ArrayList<String>();
		final Collection<GeneralName> accessLocationObjects = this.getAuthorityInformationAccess(accessDesc);
		for(Iterator<GeneralName> it = accessLocationObjects.iterator(); it.hasNext();)
		{
			final GeneralName accessLocation = it.next();
			if(accessLocation.getTagNo() == GeneralName.uniformResourceIdentifier)
			{
				try {
					accessLocations.add(DERIA5String.getInstance(accessLocation.getName()).getString());
				} catch(IllegalArgumentException e) {
				}
			}
		}
		return accessLocations;
	}
	
	public Collection<String> getIssuerCertificateUrls()
	{
		final Collection<String> urls = this.getAuthorityInformationAccessUrl(AccessDescription.id_ad_caIssuers);
		return urls;
	}
	
	public Collection<String> getIssuerOcspUrls()
	{
		// After the first call the cached array is returned as a fixed-size list view. The first
		// call returns the ArrayList built by the lookup.
		if(this.ocsp_servers != null)
			return java.util.Arrays.asList(this.ocsp_servers);
		
		final Collection<String> urls = this.getAuthorityInformationAccessUrl(AccessDescription.id_ad_ocsp);
		this.ocsp_servers = (String[])urls.toArray(new String[urls.size()]);
		return urls;
	}
	
	/**
	 * Caches the same way as getIssuerOcspUrls, using the DSTU TSA access method.
	 */
	public Collection<String> getTimestampAuthorities()
	{
		if(this.tsa_servers != null)
			return java.util.Arrays.asList(this.tsa_servers);
		
		final Collection<String> urls = this.getAuthorityInformationAccessUrl(DSTUObjectIdentifiers.id_ad_tsa);
		this.tsa_servers = (String[])urls.toArray(new String[urls.size()]);
		return urls;
	}
	

}
