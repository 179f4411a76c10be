/*
 * Collects and validates the inputs for a certificate request and turns them into a
 * CertificateRequestParameters value. Setters trim and check each value before storing it, and
 * each returns the builder so calls can be chained; the collection setters replace earlier values
 * rather than add to them. A template and profile must be set before build(), which assembles an
 * extension map (user extensions, an email subject alternative name, the profile extension and
 * subject directory attributes), a challenge password attribute and the extended key usage set.
 * Two static deny lists plus an OID prefix filter the key purposes and extensions that callers may
 * supply, and two static flags choose between throwing and skipping.
 */
package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.X509Extension;

public class CertificateRequestParametersBuilder
{
	/**
	 * Shared by every instance: while false, setUserExtendedKeyUsages throws on a denied key
	 * purpose; if true, it would drop that purpose and go on.
	 */
	private static boolean silentlyIgnoreDisallowedKeyPurposeId = false;
	
	/**
	 * Shared by every instance: while true, setUserExtensions skips a denied extension without
	 * error; if false, it throws instead.
	 */
	private static boolean silentlyIgnoreDisallowedExtensions = true;
	
	
	/**
	 * Each identity field below stays null until its setter accepts a trimmed, non-empty value,
	 * and build() emits only the non-null ones.
	 */
	private String email;
	
	private String edrpou;
	
	private String drfou;
	
	private String eddrun;
	
	private String passport;
	
	private String externalUserId;
	
	/**
	 * When true, build() adds the stamp key purpose to the extended key usages and also passes the
	 * flag on to the parameters.
	 */
	private boolean digitalStamp = false;
	
	/**
	 * Null means no challengePassword attribute is written; setChallengePassword resets it to null
	 * on blank input.
	 */
	private String challengePassword;
	
	/**
	 * Insertion-ordered and duplicate-free, so build() writes numbers in the order they were first
	 * given.
	 */
	private LinkedHashSet< String > telephoneNumbers;
	
	private X500Principal subject;
	
	private CertificateTemplateImpl certTemplate;
	
	/**
	 * Always taken from the template's profile map, so when set through setCertificateTemplate it
	 * belongs to certTemplate.
	 */
	private CertificateTemplateImpl.ProfileDescriptor profile;
	
	/**
	 * Keyed by OID, so a repeated OID replaces the earlier value, and insertion order becomes the
	 * order of extensions in build().
	 */
	private LinkedHashMap< ASN1ObjectIdentifier, X509Extension > userExtensions = new LinkedHashMap<>();
	
	private LinkedHashSet< KeyPurposeId > userExtendedKeyUsages = new LinkedHashSet<>();
	
	/**
	 * Key generation algorithm per key type, set by the three-argument setCertificateTemplate.
	 */
	private Map< KeyType, ? extends KeyGenAlgorithm > keyGenAlgorithmMap;
	
	
	
	
	
	/**
	 * Package-private, so only code in this package creates builders; the phone set is the one
	 * collection not initialized at its declaration.
	 */
	CertificateRequestParametersBuilder()
	{
		telephoneNumbers = new LinkedHashSet<>();
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setCertificateTemplate( 
		final CertificateTemplate certTemplate, 
		final CertificateProfile profile ) 
	{
		// Both arguments are checked before anything is assigned, so a null leaves the builder
		// unchanged.
		if( null == certTemplate || null == profile )
			throw new NullPointerException();
		
		// Only the concrete template type carries the profile map used below; any other
		// implementation is rejected.
		if( false == certTemplate instanceof CertificateTemplateImpl )
			throw new IllegalArgumentException( "Неприпустимий тип шаблона сертифікатів.");
		
		this.certTemplate = (CertificateTemplateImpl)certTemplate;
		
		// The profile's string id is parsed into an OID because the template's profile map is
		// keyed by ASN1ObjectIdentifier.
		ASN1ObjectIdentifier profileId = new ASN1ObjectIdentifier( profile.getId() );
		CertificateTemplateImpl.ProfileDescriptor profileDesc = this.certTemplate.getProfilesMap().get(profileId);
		// An id that parses but is absent from this template is reported with the id in the
		// message.
		if( null == profileDesc )
			throw new IllegalArgumentException( String.format( 
				"Профіль сертифіката %s відсутній у шаблоні.", 
				profile.getId()) );
		
		this.profile = profileDesc;
		return this;
	}
	
	
	
	
	
	/**
	 * Sets the template and profile as the two-argument form does, and keeps the key generation
	 * algorithm chosen for each key type.
	 *
	 * @throws IllegalArgumentException if the template type is not supported, the map is null or
	 * empty, or the profile is absent from the template.
	 * @throws NullPointerException if certTemplate or profile is null.
	 */
	public CertificateRequestParametersBuilder setCertificateTemplate( 
		final CertificateTemplate certTemplate, 
		final CertificateProfile profile, 
		final Map< KeyType, ? extends KeyGenAlgorithm > keyGenAlgorithmMap ) 
	{
		if( null == certTemplate || null == profile )
			throw new NullPointerException();
		
		// The map is checked before delegating, so a missing or empty map fails without touching
		// the stored template or profile.
		if( null == keyGenAlgorithmMap || keyGenAlgorithmMap.isEmpty() )
			throw new IllegalArgumentException( "Не вказаний алгоритм генерації ключа." );
		
		setCertificateTemplate( certTemplate, profile );
		// Assigned only after the two-argument form returns, so a failed template or profile check
		// leaves the previous map in place; the two-argument form never clears it.
		this.keyGenAlgorithmMap = keyGenAlgorithmMap;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setEmail( String email ) 
		throws IllegalArgumentException
	{
		// A null argument fails here with NullPointerException from trim(), as in the other string
		// setters.
		email = email.trim();
		// Only an '@' and a length of at least three are checked: "a@b" passes, while "a@" (length
		// 2) and "abc" (no '@') are rejected.
		if( -1 == email.indexOf('@', 0) || email.length() < 3 )
			throw new IllegalArgumentException( "Неприпустимий формат eMail." );
		
		this.email = email;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setEDRPOU( String edrpou ) 
		throws IllegalArgumentException
	{
		edrpou = edrpou.trim();
		if( edrpou.isEmpty() )
			throw new IllegalArgumentException( "Пусте значення ЄДРПОУ." );
		// Bounds are inclusive: 8, 9 and 10 characters pass, so "1234567" fails and "1234567890"
		// passes.
		if( edrpou.length() < 8 || edrpou.length() > 10 )
			throw new IllegalArgumentException( "Неприпустима довжина номера ЄДРПОУ: " + edrpou );
		
		this.edrpou = edrpou;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setDRFOU( String drfou ) 
		throws IllegalArgumentException
	{
		drfou = drfou.trim();
		if( drfou.isEmpty() )
			throw new IllegalArgumentException( "Пусте значення ДРФОУ." );
		// Exactly ten characters after trimming; the characters themselves are not checked here.
		if( drfou.length() != 10 )
			throw new IllegalArgumentException( "Неприпустима довжина номера ДРФОУ." );
		
		this.drfou = drfou;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setEDDRUN( String eddrun ) 
		throws IllegalArgumentException
	{
		eddrun = eddrun.trim();
		if( eddrun.isEmpty() )
			throw new IllegalArgumentException( "Пусте значення номера ЄДДР." );
		// Both the length of fourteen and the PrintableString alphabet are required, matching the
		// DERPrintableString that build() writes.
		if( eddrun.length() != 14 )
			throw new IllegalArgumentException( "Неприпустима довжина номера ЄДДР." );
		if( ! DERPrintableString.isPrintableString(eddrun) )
			throw new IllegalArgumentException( "Неприпустимий формат номера ЄДДР." );
		
		this.eddrun = eddrun;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setPassport( String passport ) 
		throws IllegalArgumentException
	{
		// Any non-blank text is accepted; build() lets DERStringFactory choose its string
		// encoding.
		passport = passport.trim();
		if( passport.isEmpty() )
			throw new IllegalArgumentException( "Пусте значення номера паспорта." );
		
		this.passport = passport;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setChallengePassword( String password ) 
		throws IllegalArgumentException
	{
		password = password.trim();
		// A blank password clears any earlier one instead of throwing, even though the method
		// declares IllegalArgumentException.
		if( ! password.isEmpty() )
			challengePassword = password;
		else
			challengePassword = null;
		
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setTelephoneNumber( Set<? extends String> phoneNumbers ) 
	{
		// The previous numbers are discarded first, so each call replaces the whole list; an empty
		// input set leaves no numbers.
		telephoneNumbers.clear();
		
		for( String telephone : phoneNumbers ) {
			telephone = telephone.trim();
			// Blank entries are dropped silently, and entries that are equal after trimming, such
			// as " 123" and "123 ", collapse into one.
			if( ! telephone.isEmpty() )
				telephoneNumbers.add(telephone);
		}
		
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setTelephoneNumber( 
		final String telephoneNumber ) 
	{
		// Replaces rather than appends: a blank argument leaves the list empty and removes any
		// numbers set before.
		telephoneNumbers.clear();
		
		String phone = telephoneNumber.trim();
		if( ! phone.isEmpty() )
			telephoneNumbers.add(phone);
		
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setExternalUserId( String externalUserId ) 
		throws IllegalArgumentException
	{
		// Free-form apart from being non-blank; build() encodes it through DERStringFactory, as it
		// does the passport.
		externalUserId = externalUserId.trim();
		if( externalUserId.isEmpty() )
			throw new IllegalArgumentException( "Пусте значення зовнішнього ідентифікатора." );
		
		this.externalUserId = externalUserId;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setDigitalStamp( boolean enabled )
	{
		// Not validated; apart from adding the stamp key purpose in build(), the flag is passed
		// through unchanged.
		digitalStamp = enabled;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setSubjectName( final X500Principal subject ) 
	{
		if( null == subject )
			throw new NullPointerException();
		
		this.subject = subject;
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setUserExtendedKeyUsages( 
		final Collection< String > userExtendedKeyUsages )
		throws IllegalArgumentException
	{
		// Cleared before parsing, so an exception partway through leaves only the purposes
		// accepted before the bad entry.
		this.userExtendedKeyUsages.clear();
		for( final String oidStr : userExtendedKeyUsages ) {
			KeyPurposeId keyPurpose;
			try {
				// The parse error is kept as the cause of the IllegalArgumentException thrown
				// below.
				keyPurpose = new KeyPurposeId( oidStr );
			}
			catch( final Exception e ) {
				throw new IllegalArgumentException( 
					"Неприпустимий формат OID розширеного призначення ключа: " 
						+ oidStr, 
					e);
			}
			
			// Reserved key purposes and anything under the vendor arc are rejected
			if( disallowedUserExtendedKeyUsages.contains(keyPurpose.getId()) || 
				keyPurpose.getId().startsWith(cipherBaseOid) )
			{
				// With the flag false, the first denied purpose aborts the call; with it true,
				// denied purposes are simply not added.
				if( false == CertificateRequestParametersBuilder.silentlyIgnoreDisallowedKeyPurposeId )
					throw new IllegalArgumentException( 
						"Недозволене розширене призначення ключа: " + keyPurpose );
			}
			else {
				// The set keeps first-seen order and ignores a repeated OID.
				this.userExtendedKeyUsages.add(keyPurpose);
			}
		}
		
		return this;
	}
	
	
	
	
	
	public CertificateRequestParametersBuilder setUserExtensions( 
		final Map< String, byte[] > userExtensions )
		throws IllegalArgumentException
	{
		// As with key purposes, clearing first means a failure midway keeps only the entries
		// accepted before it.
		this.userExtensions.clear();
		for( final Map.Entry< String, byte[] > entry : userExtensions.entrySet() ) {
			ASN1ObjectIdentifier oid;
			try {
				oid = new ASN1ObjectIdentifier( entry.getKey() );
			}
			catch( final Exception e ) {
				throw new IllegalArgumentException( 
					"Неприпустимий формат OID розширення: " 
						+ entry.getKey(), 
					e );
			}
			
			// Reserved extensions and anything under the vendor arc are rejected
			if( disallowedUserExtensions.contains(oid.getId()) || 
				oid.getId().startsWith(cipherBaseOid) )
			{
				// The deny check runs before the value check, so while the flag is true a denied
				// OID with a null or empty value is skipped without error.
				if( false == CertificateRequestParametersBuilder.silentlyIgnoreDisallowedExtensions )
					throw new IllegalArgumentException( 
						"Недозволене користувацьке розширення: " + oid.getId() );
				continue;
			}
			
			final byte[] value = entry.getValue();
			if( null == value || value.length == 0 )
				throw new IllegalArgumentException( 
					"Неприпустиме значення користувацького розширення: " 
						+ oid.getId() );
			
			// Every user extension is marked non-critical and its bytes are wrapped in an OCTET
			// STRING exactly as given; their content is not parsed.
			this.userExtensions.put( 
				oid, 
				new X509Extension( false, new DEROctetString(value) ) );
		}
		
		return this;
	}
	
	
	
	
	
	private LinkedHashSet< KeyPurposeId > createExtendedKeyUsage()
	{
		// Copies the user set so that adding the stamp purpose never changes the builder's own
		// state between build() calls; the stamp goes last, and if it is already present the set
		// keeps one copy.
		LinkedHashSet< KeyPurposeId > extendedKeyUsages = new LinkedHashSet<>();
		extendedKeyUsages.addAll( userExtendedKeyUsages );
		
		if( digitalStamp )
			extendedKeyUsages.add( new KeyPurposeId(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp.getId()) );
		
		return extendedKeyUsages;
	}
	
	
	
	
	
	public CertificateRequestParameters build() 
		throws IllegalStateException 
	{
		// Template and profile are the only required settings; subject may still be null and is
		// passed on as it is.
		if( null == certTemplate )
			throw new IllegalStateException( "Не заданий шаблон сертифіката." );
		
		if( null == profile )
			throw new IllegalStateException( "Не заданий ідентифікатор профіля сертифіката." );
		
		
		// Starts from a copy so the puts below never alter userExtensions; the subject alternative
		// name and profile OIDs are on the deny list, so those two puts never overwrite a user
		// entry.
		LinkedHashMap< ASN1ObjectIdentifier, X509Extension > extensions = 
			new LinkedHashMap<>( userExtensions );
		
		if( null != email ) {
			// The address becomes the only rfc822Name in a GeneralNames SEQUENCE, placed in a
			// non-critical subject alternative name extension.
			final DERIA5String str = new DERIA5String( email );
			final GeneralName name = new GeneralName( GeneralName.rfc822Name, str );
			final DERSequence seq = new DERSequence( name );
			
			extensions.put( 
				X509Extension.subjectAlternativeName, 
				new X509Extension( 
					false, 
					new DEROctetString(seq) ) );
		}
		
		// Always added: the profile's id is wrapped in a one-element SEQUENCE, DER-encoded, and
		// then placed inside the extension's OCTET STRING.
		extensions.put( 
			DSTUObjectIdentifiers.ext_cipher_profile, 
			new X509Extension(
				false, 
				new DEROctetString( new DERSequence(profile.getProfileId()).getDEREncoded()) ) ); 
		
		
		// Attributes are appended in a fixed order regardless of the order the setters were
		// called: DRFOU, EDRPOU, EDDRUN, passport, external id, then telephone numbers.
		Vector<Attribute> subjectDirAttrsVector = new Vector<Attribute>();
		
		if( null != drfou )
			subjectDirAttrsVector.add( new Attribute(
				DSTUObjectIdentifiers.DRFOU_Code, 
				new DERSet(new DERPrintableString(drfou)) ) );
		
		if( null != edrpou )
			subjectDirAttrsVector.add( new Attribute(
				DSTUObjectIdentifiers.EDRPOU_Code, 
				new DERSet(new DERPrintableString(edrpou)) ) );
		
		if( null != eddrun )
			subjectDirAttrsVector.add( new Attribute(
				DSTUObjectIdentifiers.id_ce_EDDRUN, 
				new DERSet(new DERPrintableString(eddrun)) ) );
		
		// Unlike the length-checked codes above, which are always PrintableString, these two
		// free-form values go through DERStringFactory.
		if( null != passport )
			subjectDirAttrsVector.add( new Attribute(
				DSTUObjectIdentifiers.passport, 
				new DERSet(DERStringFactory.getInstance(passport)) ) );
		
		if( null != externalUserId )
			subjectDirAttrsVector.add( new Attribute(
				DSTUObjectIdentifiers.extUserID, 
				new DERSet(DERStringFactory.getInstance(externalUserId)) ) );
		
		// All numbers share one attribute whose SET holds one value per number; each is a
		// PrintableString when every character fits that alphabet and a UTF8String otherwise, so
		// "+12 345-67" stays printable while a number containing '#' becomes UTF8.
		if( telephoneNumbers != null && ! telephoneNumbers.isEmpty() ) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			
			for( final String telephone : telephoneNumbers ) {
				final ASN1Encodable enc;
				if( DERPrintableString.isPrintableString(telephone) )
					enc = new DERPrintableString( telephone );
				else
					enc = new DERUTF8String( telephone );
					
				v.add( enc );
			}
			
			subjectDirAttrsVector.add( new Attribute(
				DSTUObjectIdentifiers.id_at_telephoneNumber, 
				new DERSet(v) ) );
		}
		
		// The extension is written only when at least one attribute exists, so an empty
		// SubjectDirectoryAttributes is never emitted.
		if( ! subjectDirAttrsVector.isEmpty() ) {
			SubjectDirectoryAttributes subjectDirAttrs = new SubjectDirectoryAttributes( subjectDirAttrsVector );
			
			// The subjectDirectoryAttributes OID is not on the deny list, so a user-supplied entry
			// with that OID is replaced here and keeps its place in insertion order; when there
			// are no attributes, the user entry stays.
			extensions.put(
				X509Extension.subjectDirectoryAttributes, 
				new X509Extension( 
					false, 
					new DEROctetString(subjectDirAttrs.getDEREncoded()) ) );
		}
		
		
		
		// The set is created even when empty, so the parameters always receive a non-null
		// attribute set.
		final X509AttributeSet attributes = new X509AttributeSet();
		if( null != challengePassword ) {
			final ASN1Encodable enc;
			// Uses the same printable-or-UTF8 choice as the telephone numbers.
			if( DERPrintableString.isPrintableString(challengePassword) )
				enc = new DERPrintableString( challengePassword );
			else
				enc = new DERUTF8String( challengePassword );
			
			final X509Attribute attr = new X509Attribute(
				PKCSObjectIdentifiers.pkcs_9_at_challengePassword, 
				enc );
			
			attributes.add( attr );
		}
		
		
		
		// Built fresh on every call from the current user purposes and the stamp flag.
		final Set< KeyPurposeId > extendedKeyUsage = createExtendedKeyUsage();
		
		
		
		// keyGenAlgorithmMap is null here unless the three-argument setCertificateTemplate was
		// used.
		return new CertificateRequestParameters(
			certTemplate, 
			profile, 
			subject, 
			extendedKeyUsage, 
			extensions, 
			attributes, 
			digitalStamp,
			keyGenAlgorithmMap );
	}
	
	
	
	
	
	// Extended key usages a user may not request
	private final static HashSet< String > disallowedUserExtendedKeyUsages = new HashSet<>();
	
	/**
	 * Any key purpose or extension OID whose dotted string starts with this prefix is refused, in
	 * addition to the exact-match lists.
	 */
	private final static String cipherBaseOid = "1.3.6.1.4.1.7845"; 
	
	/**
	 * Runs at class load, before any instance method can read the list, even though it appears
	 * after the methods.
	 */
	static
	{
		disallowedUserExtendedKeyUsages.add( 
			DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys.getId() );
		disallowedUserExtendedKeyUsages.add( 
			DSTUObjectIdentifiers.dstu_dh_ext_privileged_user.getId() );
		disallowedUserExtendedKeyUsages.add(
			DSTUObjectIdentifiers.dstu_dh_ext_secAdmin.getId() );
		disallowedUserExtendedKeyUsages.add( 
			DSTUObjectIdentifiers.dstu_dh_ext_tempCert.getId() );
		disallowedUserExtendedKeyUsages.add( 
			DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId() );
		disallowedUserExtendedKeyUsages.add( 
			DSTUObjectIdentifiers.id_eku_public_certificate.getId() );
		
		// Besides the national purposes above, standard purposes, anyExtendedKeyUsage among them,
		// are refused by exact id.
		disallowedUserExtendedKeyUsages.add( KeyPurposeId.anyExtendedKeyUsage.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_serverAuth.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_clientAuth.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_codeSigning.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_emailProtection.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_ipsecEndSystem.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_ipsecTunnel.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_ipsecUser.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_timeStamping.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_OCSPSigning.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_dvcs.getId() );
        
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_sbgpCertAAServerAuth.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_scvp_responder.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_eapOverPPP.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_eapOverLAN.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_scvpServer.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_scvpClient.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_ipsecIKE.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_capwapAC.getId() );
        disallowedUserExtendedKeyUsages.add( KeyPurposeId.id_kp_capwapWTP.getId() );
        
	}
	
	
	// Extensions a user may not supply
	private final static HashSet< String > disallowedUserExtensions = new HashSet<>();
	/**
	 * Static blocks run in textual order, so this list is filled after the key purpose list when
	 * the class loads.
	 */
	static
	{
		// Covers the extensions build() writes itself, the profile and subject alternative name,
		// along with key usage, basic constraints, policy, CRL and access extensions, all matched
		// by exact id.
		disallowedUserExtensions.add( DSTUObjectIdentifiers.dstu_dh_ext.getId() );
		disallowedUserExtensions.add( DSTUObjectIdentifiers.ext_secure_media_info.getId() );
		disallowedUserExtensions.add( DSTUObjectIdentifiers.ext_cipher_profile.getId() );
		
		disallowedUserExtensions.add( X509Extension.subjectKeyIdentifier.getId() );
		disallowedUserExtensions.add( X509Extension.keyUsage.getId() );
		disallowedUserExtensions.add( X509Extension.privateKeyUsagePeriod.getId() );
		disallowedUserExtensions.add( X509Extension.subjectAlternativeName.getId() );
		disallowedUserExtensions.add( X509Extension.issuerAlternativeName.getId() );
		disallowedUserExtensions.add( X509Extension.basicConstraints.getId() );
		disallowedUserExtensions.add( X509Extension.cRLNumber.getId() );
		disallowedUserExtensions.add( X509Extension.reasonCode.getId() );
		disallowedUserExtensions.add( X509Extension.instructionCode.getId() );
		disallowedUserExtensions.add( X509Extension.invalidityDate.getId() );
		disallowedUserExtensions.add( X509Extension.deltaCRLIndicator.getId() );
		disallowedUserExtensions.add( X509Extension.certificateIssuer.getId() );
		disallowedUserExtensions.add( X509Extension.issuingDistributionPoint.getId() );
		disallowedUserExtensions.add( X509Extension.nameConstraints.getId() );
		disallowedUserExtensions.add( X509Extension.cRLDistributionPoints.getId() );
		disallowedUserExtensions.add( X509Extension.certificatePolicies.getId() );
		disallowedUserExtensions.add( X509Extension.policyMappings.getId() );
		disallowedUserExtensions.add( X509Extension.authorityKeyIdentifier.getId() );
		disallowedUserExtensions.add( X509Extension.policyConstraints.getId() );
		disallowedUserExtensions.add( X509Extension.extendedKeyUsage.getId() );
		disallowedUserExtensions.add( X509Extension.freshestCRL.getId() );
		disallowedUserExtensions.add( X509Extension.inhibitAnyPolicy.getId() );
		disallowedUserExtensions.add( X509Extension.authorityInfoAccess.getId() );
		disallowedUserExtensions.add( X509Extension.subjectInfoAccess.getId() );
	}
}
