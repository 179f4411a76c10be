package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * A class encapsulates all parameters used for generation of certification request.
 */
public class CertificateRequestParameters 
{
	private X500Principal subject; // subject DN
	private Set<KeyPurposeId> userExtendedKeyUsage; // list of extended key usage purposes to be included in the certificate
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions; // list of X509 extension to be included in the certificate
	private X509AttributeSet attributes; // list of PKCS10/CRMF attributes to be included in certification request

    /**
     * The final fields below are shared by reference between an object and its copies. Only the
     * three collections above are copied.
     */
    private final boolean digitalStamp;
	private final CertificateTemplateImpl certTemplate;
	private final CertificateTemplateImpl.ProfileDescriptor profile;
	private final Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap;
	
	// copy constructor
	public CertificateRequestParameters(CertificateRequestParameters right)
	{
		// Copies get their own extended key usage set, extension map and attribute set, so edits
		// to a copy stay off the original. Subject, template, profile and algorithm map stay
		// shared.
		subject = right.subject;
		// Passing a null collection to these constructors throws NullPointerException. Both values
		// must therefore be non-null, which backs the never-null getters.
		userExtendedKeyUsage = new LinkedHashSet<KeyPurposeId>(right.userExtendedKeyUsage);
	    extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(right.getExtensions());
		attributes = new X509AttributeSet(right.getAttributes());	
		digitalStamp = right.digitalStamp;
		certTemplate = right.certTemplate;
		profile = right.profile;
		keyGenAlgorithmMap = right.keyGenAlgorithmMap;		
	}
	
	// Constructor is not supposed to be called by SDK clients directly
	CertificateRequestParameters(CertificateTemplateImpl certTemplate,
           		                 CertificateTemplateImpl.ProfileDescriptor profile,
           		                 X500Principal subject,
           		                 Set<KeyPurposeId> userExtendedKeyUsage,
	                             LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions,
	                             X509AttributeSet attributes,
	                             boolean digitalStamp,
	                             Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap)
	{
		this.subject = subject;
		this.userExtendedKeyUsage = new LinkedHashSet<KeyPurposeId>(userExtendedKeyUsage);
		this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(extensions);
        // A null attributes argument yields an empty set rather than null.
        this.attributes = new X509AttributeSet();
        if(null != attributes)
        	this.attributes.addAll(attributes);
    	this.digitalStamp = digitalStamp;
    	this.certTemplate = certTemplate;
    	this.profile = profile;
    	this.keyGenAlgorithmMap = keyGenAlgorithmMap;
	}

	/**
	 * Returns template that was used to populate this object with certificate and key generation parameters. 
	 */
	public CertificateTemplate getTemplate()
	{
		return certTemplate;
	}
	
	/**
	 * Returns profile that was used to populate this object with certificate and key generation parameters.
	 */
	public CertificateProfile getProfile()
	{
		return profile;
	}
	
	/**
	 * Returns subject distinguished name to be used for certification request and, subsequently, certificate generation. 
	 */
	public X500Principal getSubject()
	{
		return subject;
	}
	
	/**
	 * Returns list of extensions to be included in certification request. This method never returns null.
	 */
	public LinkedHashMap<ASN1ObjectIdentifier, X509Extension> getExtensions()
	{
		// Returns the internal map, not a copy, so callers edit this object's extensions directly.
		return extensions;
	}
	
	/**
	 * Returns set of extended key purposes to be included in certificate and in certification request.
	 * This method never returns null.
	 */
	public Set<KeyPurposeId> getExtendedKeyUsage()
	{
		// Returns the live internal set; changes made by the caller persist in this object.
		return userExtendedKeyUsage;
	}
	
	/**
	 * Returns list of PKCS attributes to be included in certification request.
	 * This method never returns null.
	 */
	public X509AttributeSet getAttributes()
	{
		return attributes;
	}
	
    /**
     * Indicates whether certificate request digitally signed or using initial key.
     */
	public boolean isDigitalStamp()
	{
		return digitalStamp;
	}
	
	/**
	 * Returns instance of <code>CertificateRequestParametersBuilder</code> that can be used to create and edit
	 * certificate request parameters.  
	 */
	static public CertificateRequestParametersBuilder getBuilder()
	{
		return new CertificateRequestParametersBuilder();
	}
	
	/**
	 * Returns key generation algorithm associated with keyType.
	 * @return selected key generation algorithm, null in case keyType is not configured
	 */
	public KeyGenAlgorithm getKeyGenAlgorithm(KeyType keyType)
	{
		// Returns null for a key type missing from the map.
		return keyGenAlgorithmMap.get(keyType);
	}
}
