/*
 * Creates a subject's first DSTU 4145 signing key, an optional Diffie-Hellman key and a signed
 * PKCS#10 certificate request, using a Properties configuration and a template. The public entry
 * points take the first profile of a certificate template, add configuration values to build
 * CertificateRequestParameters, and pass these to InitialKeyGenerator. The private constructors
 * follow their own path: load a CryptoContext template, check the subject name, generate keys,
 * build the request body with an extension-request attribute, sign it, then store keys and request
 * in a container or a key-media provider. The constructors set the key fields that
 * generate_extensions and create_cert_request_info read, so keys must exist before the request is
 * built. verify_cert_request_sig checks a request's self-signature on its own.
 */
package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.X509ExtensionTemplate;
import com.lorrivel.ccx509.core.config.ConfigProperties;
import com.lorrivel.ccx509.core.config.ConfigPropertiesSource;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.CertificateRequestParametersBuilder;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.CertificateTemplateLoader;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.ccx509.gen.X500NameBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUDHAlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUECPublicKey;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.PolicyInformation;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

public class StartupKeysGenerator {
    
    
    /**
     * CryptoContext loaded from the template stream in either constructor. It supplies the default
     * signing and DH parameters. On the container path it also supplies the owner id, S-blocks and
     * certificates that are copied into the new container.
     */
    CryptoContext template;
    /**
     * Signing public key, set by the constructors before the request is built;
     * create_cert_request_info places it in the request's SubjectPublicKeyInfo.
     */
    DSTUPublicKey signature_pub_key;
    /**
     * Stays null when the template has no default DH parameters; generate_extensions emits the DH
     * public-key extension only when this is non-null.
     */
    DSTUDHPublicKey dh_pub_key;  
    /**
     * Must be set before generate_extensions runs, because its bytes become the subject key
     * identifier. The first constructor derives it from the signing public key; the second takes
     * it from the media provider and also uses it to link the DH keys.
     */
    KeyIdentifier key_id;    
    X509Extensions template_extensions;
    /**
     * Built early in both constructors, so naming errors surface as CCX509ConfigException before
     * any key is generated.
     */
    X509Name subject_name;
    X509Extensions extensions;
    /**
     * The signed PKCS#10 request, assigned near the end of either constructor.
     */
    PKCS10CertificateRequest cert_request;
   
   
    
    /**
     * Returns the DER encoding of the signed request; it is only meaningful after a constructor
     * has assigned cert_request.
     */
    protected byte[] get_request_bytes(){
        return cert_request.getDEREncoded();
    }
    
    
    /**
     * Static, so it is shared by all instances; in generate_extensions each template adds its
     * extension first, before user and built-in extensions.
     */
    static ArrayList<X509ExtensionTemplate> ext_templates = new ArrayList<>();


    /**
     * Property keys read from the configuration; create_subject_name and initBuilderFromProperties
     * use the same keys.
     */
    public static final String COMMON_NAME = "commonName";
    public static final String SURNAME = "surname";
    public static final String GIVEN_NAME = "givenName";
    public static final String ORGANIZATIONAL_UNIT_NAME = "organizationalUnitName";
    public static final String ORGANIZATION_NAME = "organizationName";
    public static final String STREET_ADDRESS = "streetAddress";
    public static final String LOCALITY_NAME = "localityName";
    public static final String STATE_OR_PROVINCE_NAME = "stateOrProvinceName";
    public static final String COUNTRY_NAME = "countryName";
    public static final String POSTAL_CODE = "postalCode";
    
    /**
     * Keys for identifier codes, e-mail, stamp flag and profile; these values go into extensions
     * rather than into the subject name.
     */
    public static final String EDRPOU = "EDRPOU";
    public static final String DRFOU = "DRFOU";
    public static final String EXTERNAL_USER_ID = "extUserId";
    public static final String MAIL = "mail";
    public static final String DIGITAL_STAMP = "stamp";
    public static final String PROFILE_ID = "profileID";
    public static final String TITLE = "title";
    public static final String PASSPORT = "passport";
    
    /**
     * If this property equals "true" (case ignored), create_subject_name treats the subject as an
     * organisation: it skips given name, surname and title and makes the organization name
     * mandatory.
     */
    public static final String CORPORATE_ENTITY = "corporate_entity";


    
    /**
     * Puts a backslash before each of the seven characters , = \ + < > ; so that the value is read
     * as a single component when X509Name parses the joined string. For example, "Smith, Ltd"
     * becomes "Smith\, Ltd". All other characters, including spaces, are copied unchanged.
     */
    private String escape_component_name(String str){
        StringBuffer buf = new StringBuffer();
        
        int end = str.length();
        for(int i = 0; i < end; i++){
            char c = str.charAt(i);
            switch(c){
                case ',':
                case '=':
                case '\\':
                case '+':
                case '<':
                case '>':
                case ';':
                    buf.append('\\'); // escape character
                    break;
                    
                default:
                    break;
            }
            buf.append(c);
        }
        
        return buf.toString();
    }
    
    
    
    /**
     * Appends "target=value" for the property named template_name, with ", " before every
     * component except the first. A missing property throws CCX509ConfigException only when
     * critical is true; otherwise nothing is appended. An empty string counts as present and is
     * appended with an empty value. Returns the raw, unescaped value, or null.
     */
    protected String add_name_component(Properties cfg, StringBuffer buffer, 
        String template_name, String target_name, boolean critical 
        ) throws CCX509ConfigException {
        
            String component = cfg.getProperty(template_name);
            
            if (component == null){
                if (critical){
                    throw new CCX509ConfigException("не зазначений компонент імені '" + template_name + "'");
                }
            }
            else  {
                if (buffer.length() != 0){
                    buffer.append(", ");
                }
            
                // Only the value is escaped; target_name is written as given.
                buffer.append(target_name + "=" + escape_component_name(component));
            }
            
            return component;
    }
    
    
    /**
     * Builds the distinguished-name string in a fixed order (cn, givenName, surname, t, ou, o,
     * street, l, st, c, postalCode) and parses it. Example for a person: commonName "Test User",
     * givenName "Test", surname "User", locality "City", state "Region", country "UA" give
     * "cn=Test User, givenName=Test, surname=User, l=City, st=Region, c=UA".
     */
    private X509Name create_subject_name(Properties cfg) throws CCX509ConfigException {
        StringBuffer buffer = new StringBuffer();
        
        String commonName = cfg.getProperty(COMMON_NAME);
        boolean is_organization = false;
        String corporation = cfg.getProperty(CORPORATE_ENTITY);
        if (corporation != null){
            // Any other value, or no value at all, leaves the subject treated as a person.
            if (corporation.equalsIgnoreCase("true")){
                is_organization = true;
            }
        }
        
        // Коректна перевірка коректності імені
        if (commonName == null){
            // роздільне поле
            String surname = cfg.getProperty(SURNAME);
            String givenName = cfg.getProperty(GIVEN_NAME);
            
            // When there is no common name, both name parts must be present. This check also runs
            // for organisations, even though only persons get these parts added below.
            if (surname == null || givenName == null){
                throw new CCX509ConfigException("Не зазначено ім'я та прізвище користувача.");
            }
        }
        else {
            // The critical flag is true here, but commonName is already known to be non-null, so
            // this call cannot throw.
            add_name_component(cfg, buffer, COMMON_NAME, "cn", true);
        }
        
        
        
        // For persons, given name and surname are mandatory whether or not a common name was
        // supplied.
        if (is_organization == false){
            add_name_component(cfg, buffer, GIVEN_NAME, "givenName", true);
            add_name_component(cfg, buffer, SURNAME, "surname", true);
        }
        
        if (is_organization == false){
            add_name_component(cfg, buffer, TITLE, "t", false);
        }
        
        add_name_component(cfg, buffer, ORGANIZATIONAL_UNIT_NAME, "ou", false);
        // The organization name is mandatory exactly when the subject is an organisation.
        add_name_component(cfg, buffer, ORGANIZATION_NAME, "o", is_organization);
        add_name_component(cfg, buffer, STREET_ADDRESS, "street", false);
        // Locality, state/province and country are mandatory for every subject; if any one is
        // missing, the method stops with CCX509ConfigException.
        add_name_component(cfg, buffer, LOCALITY_NAME, "l", true);
        add_name_component(cfg, buffer, STATE_OR_PROVINCE_NAME, "st", true);
        add_name_component(cfg, buffer, COUNTRY_NAME, "c", true);
        add_name_component(cfg, buffer, POSTAL_CODE, "postalCode", false);
        
        String dirName = buffer.toString();
        
        return new X509Name(dirName) ;
    }
    
    
    
    /**
     * Builds every requested extension in a fixed order: template extensions, user extensions, key
     * usage, extended key usage, subject key identifier, optional DH public key, subject directory
     * attributes, optional e-mail alternative name, optional profile, optional secure-media info,
     * and certificate policies. It reads the instance fields key_id and dh_pub_key, so the keys
     * must already exist when it is called.
     */
    protected X509Extensions generate_extensions(Properties cfg, Collection<String> user_ext_key_usages, 
        Map<String, byte[]> user_cert_extensions, KeyMediaProviderInfo media_info) throws CCX509ConfigException {
        X509ExtensionsGenerator gen = new X509ExtensionsGenerator();
        
        
        // Розширення з шаблонів
        
        for(X509ExtensionTemplate t : ext_templates){
            t.add_extension(cfg, gen);
        }
        
        // Each user extension is added as non-critical, with its raw bytes as the value. A null
        // value, or an OID string that DERObjectIdentifier rejects, stops the method with
        // CCX509ConfigException. The map's iteration order sets their order.
        if (user_cert_extensions != null){
            Set<String> oids = user_cert_extensions.keySet();
            for(String oid_string : oids){
                byte[] ext_value =  user_cert_extensions.get(oid_string);
                if (ext_value == null){
                    throw new CCX509ConfigException(
                        "Помилка у користувальницьких розширеннях сертифікату: відсутнє значення для OID=" + oid_string);
                }
                
                try {
                    DERObjectIdentifier oid = new DERObjectIdentifier(oid_string);
                    gen.addExtension(oid, false, ext_value);
                }
                catch(IllegalArgumentException e){
                    throw new CCX509ConfigException("Неприпустимий формат OID: " + oid_string, e);
                }
            }
        }
        
        

        // Використання ключа
        KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature);
        // Key usage is fixed to digitalSignature alone and is the only extension here marked
        // critical.
        gen.addExtension(X509Extension.keyUsage, true, keyUsage);


        // Поліпшене використання ключа
        Vector<DERObjectIdentifier> usages = new Vector<>();
        // Client authentication and e-mail protection are always present. The stamp purpose is
        // added only when the stamp property equals "true" (case ignored).
        usages.add(KeyPurposeId.id_kp_clientAuth);
        usages.add(KeyPurposeId.id_kp_emailProtection);
        String stamp = cfg.getProperty(DIGITAL_STAMP);
        if (stamp != null){
            if (stamp.equalsIgnoreCase("true")){
                usages.add(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp);
            }
        }

        if (user_ext_key_usages != null){
            Iterator<String> en_usages = user_ext_key_usages.iterator();
            while(en_usages.hasNext()){
                String oid_string = en_usages.next();
                try {
                    DERObjectIdentifier oid = new DERObjectIdentifier(oid_string);
                    // Duplicates are detected with equals, so a user OID that matches a built-in
                    // purpose, for example the client-auth OID, appears only once.
                    if (usages.contains(oid) == false){
                        usages.add(oid);
                    }
                }
                catch(IllegalArgumentException e){
                    throw new CCX509ConfigException("Неприпустимий формат OID: " + oid_string, e);
                }
            }
        }
            
        ExtendedKeyUsage extKeyUsage = new ExtendedKeyUsage(usages);
        gen.addExtension(X509Extension.extendedKeyUsage, false, extKeyUsage);
        
        
        // Ідентифікатор ключа
        SubjectKeyIdentifier skid = new SubjectKeyIdentifier(key_id.getBytes());
        // The identifier carries the key_id bytes as they are; no hash is computed here.
        gen.addExtension(X509Extension.subjectKeyIdentifier, false, skid.toASN1Object());
        
        
        // Сеансовий ключ  
        if (dh_pub_key != null){
          // The DH key encoding is wrapped in an OCTET STRING. The DER of that wrapper becomes the
          // bit-string content of a SubjectPublicKeyInfo, whose algorithm identifier is built from
          // the key's domain parameters.
          byte[] bytes = dh_pub_key.getEncoded();
          DEROctetString dh_pubkey_ostr = new DEROctetString(bytes);
          bytes = dh_pubkey_ostr.getDEREncoded();

          DSTUDHAlgorithmIdentifier dh_algId = DSTUDHAlgorithmIdentifier.getInstance(
                 dh_pub_key.getParams());

          SubjectPublicKeyInfo key_info = new SubjectPublicKeyInfo(dh_algId, bytes);
          gen.addExtension(DSTUObjectIdentifiers.dstu_dh_ext_pubKey, false, key_info);

        }
             
   
        // Атрибути X500
        Vector<Attribute> attributes = new Vector<>();

        // Each identifier is added as a single-valued attribute only when its property is
        // non-empty; values are converted through DERStringFactory.
        String edrpou = cfg.getProperty(EDRPOU);
        if (edrpou != null && edrpou.length() > 0){
            DERSet  set = new DERSet(DERStringFactory.getInstance(edrpou));
            Attribute attr = new Attribute(DSTUObjectIdentifiers.EDRPOU_Code, set);
            attributes.add(attr);
        }

        String drfou = cfg.getProperty(DRFOU);
        if (drfou != null && drfou.length() > 0){
            DERSet  set = new DERSet(DERStringFactory.getInstance(drfou));
            Attribute attr = new Attribute(DSTUObjectIdentifiers.DRFOU_Code, set);
            attributes.add(attr);
        }

        String passport = cfg.getProperty(PASSPORT);
        if (passport != null && passport.length() > 0){
            DERSet set = new DERSet(DERStringFactory.getInstance(passport));
            Attribute attr = new Attribute(DSTUObjectIdentifiers.passport, set);
            attributes.add(attr);
        }

        
        String extId = cfg.getProperty(EXTERNAL_USER_ID);
        if (extId != null && extId.length() > 0){
            DERSet set = new DERSet(DERStringFactory.getInstance(extId));
            Attribute attr = new Attribute(DSTUObjectIdentifiers.extUserID, set);
            attributes.add(attr);
        }
        
        
        // This extension is added even when none of the four identifiers is set; in that case it
        // holds no attributes.
        SubjectDirectoryAttributes subjectDirAttrs = new SubjectDirectoryAttributes(attributes);
        gen.addExtension(X509Extension.subjectDirectoryAttributes, false, subjectDirAttrs);
        
        String email = cfg.getProperty(MAIL);
        // Any non-null mail value, even an empty one, yields a subjectAlternativeName with a
        // single rfc822Name entry.
        if(email != null)
        {
            DERIA5String str = new DERIA5String(email);
            GeneralName name = new GeneralName(GeneralName.rfc822Name,str);
            DERSequence seq = new DERSequence(name);
            gen.addExtension(X509Extension.subjectAlternativeName, false, seq);
        }

        // профіль сертифікату
        String profileId = cfg.getProperty(PROFILE_ID);
        if (profileId != null){
            DERObjectIdentifier profileOID;
            // A value containing a dot is taken as a complete OID. Otherwise it must be an
            // integer, which is appended to profile_id_base, so "3" becomes profile_id_base +
            // ".3". A non-numeric value without dots, such as "abc", throws CCX509ConfigException.
            if (profileId.indexOf('.') != -1){
                profileOID = new DERObjectIdentifier(profileId);
            }
            else {
                try {
                    int profileNumber = Integer.parseInt(profileId);
                    profileOID = new DERObjectIdentifier(DSTUObjectIdentifiers.profile_id_base + "." + profileNumber);
                }
                catch(NumberFormatException e){
                    throw new CCX509ConfigException("Неприпустимий формат ідентифікатора профілю сертифікату: " 
                        + profileId);
                }
            }

            DERSequence seq = new DERSequence(profileOID);
            gen.addExtension(DSTUObjectIdentifiers.ext_cipher_profile, false, seq);
        }
        
        // Records the media as a SEQUENCE: the media type id as an INTEGER, then the manufacturer
        // and the serial, each replaced by NULL when absent, so the sequence always has three
        // elements.
        if (media_info != null){
            // Інформація про захищений носій ключової інформації
            ASN1EncodableVector v = new ASN1EncodableVector();

            ScmMediaType media_type = media_info.get_media_type();
            v.add(new DERInteger(media_type.getId()));

            String manufacturer = media_info.get_manufacturer();
            if (manufacturer != null){
                v.add(DERStringFactory.getInstance(manufacturer));
            }
            else {
                v.add(new DERNull());
            }

            String serial = media_info.get_serial();
            if (serial != null){
                v.add(DERStringFactory.getInstance(serial));
            }
            else {
                v.add(new DERNull());
                }

            DERSequence seq = new DERSequence(v);
            gen.addExtension(DSTUObjectIdentifiers.ext_secure_media_info, false, seq);
        }

        // Every request gets a certificate-policies extension with the single reinforced policy
        // OID.
        PolicyInformation policy = new PolicyInformation(DSTUObjectIdentifiers.reinforced_cert_policy_oid);
        DERSequence seq = new DERSequence(policy);
        gen.addExtension(X509Extension.certificatePolicies, false,  seq);
        
        

        X509Extensions extensions = gen.generate();
        
        return extensions;
    }

    
    /**
     * Wraps the generated extensions in a PKCS#9 extensionRequest attribute whose value set holds
     * that one Extensions structure.
     */
    protected ply.bouncycastle.asn1.pkcs.Attribute create_extensions_attribute(Properties cfg, 
            Collection<String> user_ext_key_usages, Map<String,byte[]> user_cert_extensions,
            KeyMediaProviderInfo media_info) throws CCX509ConfigException
            {
        X509Extensions extensions = generate_extensions(cfg, user_ext_key_usages,
            user_cert_extensions, media_info);
            
        DERSet attribute_values = new DERSet(extensions);
        ply.bouncycastle.asn1.pkcs.Attribute attribute = new ply.bouncycastle.asn1.pkcs.Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, attribute_values);

        return attribute;
    }
    
    
    /* додаткові атрибути в запиті на сертифікат */
    protected ASN1Set create_attributes(Properties cfg, 
            Collection<String> user_ext_key_usages, Map<String,byte[]> user_cert_extensions,
            KeyMediaProviderInfo media_info) throws CCX509ConfigException
        {
        // The request carries exactly one attribute, the extension request, inside the SET that
        // CertificationRequestInfo receives.
        ASN1EncodableVector v = new ASN1EncodableVector();
        
        ply.bouncycastle.asn1.pkcs.Attribute attr_exts = 
                create_extensions_attribute(cfg, user_ext_key_usages, 
                user_cert_extensions, media_info);
        v.add(attr_exts);
        DERSet attributes = new DERSet(v);
        
        
        return attributes;
    }
    
    
    
    /**
     * Assembles the unsigned request body from the subject name (rebuilt from cfg), the signing
     * public key and the attribute set. signature_pub_key, key_id and, if used, dh_pub_key must
     * already be set. The result is what gets DER-encoded and signed.
     */
    protected CertificationRequestInfo create_cert_request_info(Properties cfg, 
        Collection<String> user_ext_key_usages, Map<String,byte[]> user_cert_extensions, 
        KeyMediaProviderInfo media_info) throws CCX509ConfigException 
        {
        // Створюємо об'єкт імен:
        
        X509Name subject = create_subject_name(cfg);

        // Відкритий ключ:
        DSTUECPublicKey pub_key = DSTUECPublicKey.getInstance(signature_pub_key);
        // The subject public key info comes from the signing key only; the DH key travels
        // separately, in an extension.
        SubjectPublicKeyInfo pki = pub_key.get_subject_pki(); 
        
        
        // створюємо набір атрибутів;
        ASN1Set attributes = create_attributes(cfg, user_ext_key_usages, user_cert_extensions, media_info);
        
        
        CertificationRequestInfo request_info = new CertificationRequestInfo(subject, pki, attributes);
        
        return request_info;
    }

    
    /**
     * Adapts the SCM media description to KeyMediaProviderInfo, so generate_extensions can record
     * media type, manufacturer and serial for a container written to secure media.
     */
    private static class PassiveMediaInfo implements KeyMediaProviderInfo {
        
        ScmMediaInfo media_info;
        
        PassiveMediaInfo(ScmMediaInfo scm_info){
            media_info = scm_info;
        }
        

        @Override
        public ScmMediaType get_media_type() {
            return media_info.get_media_type();
        }

        @Override
        public String get_manufacturer() {
            return media_info.get_manufacturer();
        }

        @Override
        public String get_serial() {
            return media_info.get_serial_number();
        }

        @Override
        public long getFreePublicMemory() {
            // Пасивний носій не позначає обмежень
            return Long.MAX_VALUE;
        }
    }
    
    
    /**
     * Generates keys in software and writes them to a container. The steps are: read media info if
     * the target is secure media, load the template, validate the subject name, generate the
     * signing pair and optional DH pair, build and sign the request, then copy template settings
     * into a new CryptoContext and write it with the caller's password. Media info and subject
     * name are resolved before any key is generated, so those errors happen before anything is
     * written.
     */
    private StartupKeysGenerator(Properties cfg, CCX509KeyContainerIO template_io, CCX509KeyContainerIO container_io,
            String password, Vector<String> user_ext_key_usages, Map<String, byte[]> user_cert_extensions
            ) throws CCX509Exception {
        
        
        // Інформація про захищений носій
        KeyMediaProviderInfo media_info = null;
        
        // Only secure-media targets supply media info; for any other container type media_info
        // stays null and no secure-media extension is produced.
        if (container_io instanceof CCX509SecureMediaIO){
            try {
                CCX509SecureMediaIO scm_io = (CCX509SecureMediaIO)container_io;
                ScmProvider scm_prov = scm_io.get_provider();
                ScmSlotId slot_id = scm_io.get_slot_id();
                ScmMediaInfo scm_media_info = null;
                scm_media_info = scm_prov.get_media_info(slot_id);
                media_info = new PassiveMediaInfo(scm_media_info);
            }
            catch(ScmException e){
                throw new CCX509Exception("Помилка отримання інформації про захищений ключовий носій.", e);
            }
        }        
        
        
        
        // Зчитуємо файл шаблона контейнера
        
        try {
            InputStream template_is = template_io.get_input_stream();
            // The template is opened with a fixed literal password, not the caller's password.
            template = CryptoContext.getInstance(template_is, "12345678");
        }
        catch(IOException e){
            throw new CCX509ConfigException("Помилка завантаження шаблону параметрів.", e);
        }
        
        // Створюємо ім'я цільового власника ключа:
        subject_name = create_subject_name(cfg);
        
        
        // Отримуємо параметри:
        DSTUSecureRandom rnd = new DSTUSecureRandom();
        // Signing parameters, and below the DH parameters, come from the template's defaults; one
        // DSTUSecureRandom instance feeds both key generators.
        DSTUSignParams sign_params = template.getDefaultSignParams();
        
        // Генеруємо пару електронно-цифрових ключів:
        DSTUKeyPairGenerator sign_key_gen = new DSTUKeyPairGenerator(rnd);
        
        KeyPair signature_key_pair = sign_key_gen.generate(sign_params);
        signature_pub_key = (DSTUPublicKey)signature_key_pair.getPublic();
        // Derived from the signing public key; it must exist before the request is built, since it
        // feeds the subject key identifier extension.
        key_id = KeyIdentifier.getInstance(signature_pub_key);
        
        
        // генеруємо пару "Диффі-Хеллмана" для схеми шифрування ключів:
        DSTUDHDomainParams dh_params = template.getDefaultDHParams(); 
        KeyPair dh_key_pair = null;
        // When the template defines no DH parameters, no DH pair is made and dh_pub_key stays
        // null. The DH extension is then omitted, and nulls are stored in the container's DH
        // slots.
        if (dh_params != null){
            DSTUDHKeyPairGenerator dh_key_gen = new DSTUDHKeyPairGenerator(rnd);
            dh_key_pair = dh_key_gen.generate(dh_params);
            dh_pub_key = (DSTUDHPublicKey)dh_key_pair.getPublic();
        }
    
        CertificationRequestInfo request_info = create_cert_request_info(cfg,
            user_ext_key_usages, user_cert_extensions, media_info);
        // These exact DER bytes are signed; verification must reproduce the same bytes from the
        // request body.
        byte[] request_bytes = request_info.getDEREncoded();
        
        try {
            // підписуємо запит
            
            DSTU4145AlgorithmIdentifier sigAlgId = new DSTU4145AlgorithmIdentifier(
                    DSTUObjectIdentifiers.dstu4145_pb_le);
            DSTUSignEngine engine = new DSTUSignEngine(new DSTUSecureRandom());
            engine.init(true, (DSTUPrivateKey)signature_key_pair.getPrivate());
            engine.update(request_bytes);

            byte[] sig_bytes = engine.sign();

            // When the identifier reports little-endian order, the signature bytes from the engine
            // are reversed before encoding; verify_cert_request_sig reverses them back under the
            // same condition.
            if (sigAlgId.is_little_endian()){
                sig_bytes = DSTUUtils.reverseArray(sig_bytes);
            }

            // скид в ASN
            DEROctetString sig_octets = new DEROctetString(sig_bytes);
            // The OCTET STRING is DER-encoded inside the BIT STRING, the layout that
            // verify_cert_request_sig expects when it parses the bit-string contents.
            DERBitString signature = new DERBitString(sig_octets);

            cert_request = new PKCS10CertificateRequest(request_info, sigAlgId, signature);
            request_bytes = cert_request.getDEREncoded();
            
            
            // Записуємо файл з новими ключами:
            // Створюємо заголовок:
            CryptoContext container = new CryptoContext(template.get_ownerId());

            // The new container copies the owner id, default S-block, default signing and DH
            // parameters, S-block list and certificate list from the template.
            container.set_default_Sblock(template.get_default_Sblock());

            container.set_default_sign_params(template.get_default_sign_params());
            container.set_default_dh_params(template.get_default_dh_params());
            container.set_Sblock_list(template.get_Sblock_list());
            container.set_certificate_list(template.get_certificate_list());

            // Додаємо ключову пару:
            if (dh_key_pair != null){
            // The request is stored with both key pairs under key_id; when there is no DH pair,
            // the two DH arguments are null.
            container.add_new_keys_and_request(
                 cert_request,
                 key_id,
                 (DSTUPublicKey)signature_key_pair.getPublic(),
                 (DSTUPrivateKey)signature_key_pair.getPrivate(),
                 (DSTUDHPublicKey)dh_key_pair.getPublic(),
                 (DSTUDHPrivateKey)dh_key_pair.getPrivate()                
            );
            }
            else {
                container.add_new_keys_and_request(
                 cert_request,
                 key_id,
                 (DSTUPublicKey)signature_key_pair.getPublic(),
                 (DSTUPrivateKey)signature_key_pair.getPrivate(),
                 null,
                 null                
                 );
            }

            try {
                OutputStream os = container_io.get_output_stream();
                // The caller's password is first passed through translate_container_password for
                // this container_io with the write flag set, and the translated value is what
                // write receives.
                String write_password = CryptoContext.translate_container_password(container_io, true, password);
                container.write(os, write_password);
            }
            catch(IOException e){
                throw new CCX509ConfigException("Помилка запису ключового контейнера.", e);
            }
        }
        catch(InvalidKeyException e){
            // An InvalidKeyException from the sign engine is reported as an unchecked
            // CCX509RuntimeException that blames the template key data.
            throw new CCX509RuntimeException("Помилка у ключових даних, що зазначені у шаблоні.");
        }
        
        
        
    }

    
    /**
     * Variant where a KeyMediaProvider generates and holds the keys: only public keys appear here,
     * and signing goes through the provider. After signing, the request and every template
     * certificate are added to the provider, then flush(true) forces the container to be
     * rewritten.
     */
    private StartupKeysGenerator(Properties cfg, CCX509KeyContainerIO template_io,
            KeyMediaProvider provider, String password, Collection<String> user_ext_key_usages,
            Map<String, byte[]> user_cert_extensions
        ) throws CCX509Exception {
        
        // Зчитуємо файл шаблона контейнера
        
        try {
            InputStream template_is = template_io.get_input_stream();
            template = CryptoContext.getInstance(template_is, "12345678");
            template_is.close();
        }
        catch(IOException e){
            throw new CCX509ConfigException("Помилка завантаження шаблону параметрів.", e);
        }
        
        
        // Створюємо ім'я цільового власника ключа:
        subject_name = create_subject_name(cfg);
        
        // Отримуємо параметри ключа:
        DSTUSignParams sign_params = template.getDefaultSignParams();
        
        // Генеруємо пару електронно-цифрових ключів:
        PublicKeyWithKeyId nextPubKeyWithId = provider.generate_next_key(sign_params, KeyType.SIGNATURE);
        // The provider returns the public key together with its identifier. key_id is then passed
        // to generate_dh_keys so that the DH pair is tied to the same key.
        signature_pub_key = nextPubKeyWithId.getPubKey();
        key_id = nextPubKeyWithId.getKeyId();

        // генеруємо пару "Диффі-Хеллмана" для схеми шифрування ключів:
        DSTUDHDomainParams dh_params = template.getDefaultDHParams(); 
        if (dh_params != null){
            dh_pub_key = provider.generate_dh_keys(dh_params, key_id);
        }
        else {
            dh_pub_key = null;
        }

        // Генеруємо запит на сертифікат:        
        KeyMediaProviderInfo media_info = provider.get_info();

        CertificationRequestInfo request_info = create_cert_request_info(cfg,
            user_ext_key_usages, user_cert_extensions, media_info);
        byte[] request_bytes = request_info.getDEREncoded();

        // підписуємо запит 
        DSTU4145AlgorithmIdentifier sigAlgId = new DSTU4145AlgorithmIdentifier(
                DSTUObjectIdentifiers.dstu4145_pb_le);
        
        // init_sign_next_key returns a signer for the key made by generate_next_key; the whole
        // request body is fed to it. Unlike the software path, the bytes from generate_signature
        // are used as they are, with no reversal.
        SignatureProvider sigprov = provider.init_sign_next_key();
        
        sigprov.update(request_bytes, 0, request_bytes.length);
        byte[] sig_bytes = sigprov.generate_signature();
            
        // скид у ASN-контейнер
        DEROctetString sig_octets = new DEROctetString(sig_bytes);
        DERBitString signature = new DERBitString(sig_octets);

        cert_request = new PKCS10CertificateRequest(request_info, sigAlgId, signature);


        // записуємо запит у контейнер
        CertificateRequestContainer cert_request_container = new CertificateRequestContainer(
                cert_request, new Date());
        
        // The request is stored with the current time before any certificate is added.
        provider.add_certification_request(cert_request_container);

        
        // додаємо усі наявні сертифікати з шаблону
        Collection<CCX509Certificate> cert_list = template.get_certificate_list();
        // Every certificate in the template's list is added to the provider, in list order.
        Iterator<CCX509Certificate> en = cert_list.iterator();
        while(en.hasNext()){
            CCX509Certificate cert = en.next();
            provider.add_certificate(cert);
        }

        // Примусовий перезапис контейнера
        provider.flush(true);

    }
    
    
    /**
     * Checks a DER-encoded PKCS#10 request against its own public key. It parses the request,
     * unwraps the OCTET STRING held in the signature BIT STRING, reverses it for little-endian
     * identifiers, and verifies over the re-encoded request body. It returns false, after logging,
     * on IOException, InvalidKeyException, IllegalArgumentException or an empty signature body.
     */
    public static boolean verify_cert_request_sig(byte[] request_bytes){
        
            try {
                PKCS10CertificateRequest creq = PKCS10CertificateRequest.getInstance(
                        request_bytes);
                CertificationRequestInfo creq_info = creq.getCertificationRequestInfo();

                DSTU4145AlgorithmIdentifier sig_algId = DSTU4145AlgorithmIdentifier
                        .getInstance(creq.getSignatureAlgorithm());
                DERBitString bstr = creq.getSignature();

            
                // Зчитуємо байтовий аналог підпису:

                ByteArrayInputStream bIs = new ByteArrayInputStream(bstr.getBytes());
                ASN1InputStream aIn = new ASN1InputStream(bIs);
                // The bit string is expected to hold a DER OCTET STRING, as the constructors
                // produce; readObject returns null when the bit string is empty, which the check
                // below handles.
                DEROctetString osSign = (DEROctetString)aIn.readObject();
                aIn.close();
            
                if (osSign == null){
                    DebugHelper.println("Неприпустимий формат ЦП.");
                    return false;
                }
            
                byte[] signature_bytes = osSign.getOctets();

                if (sig_algId.is_little_endian()){
                    signature_bytes = DSTUUtils.reverseArray(signature_bytes);
                }
            
                // зчитуємо відкритий ключ, що зазначено у запиті
            
                SubjectPublicKeyInfo subj_pki = creq_info.getSubjectPublicKeyInfo();
                DSTUECPublicKey pubkey = new DSTUECPublicKey(subj_pki);

                // перевіряємо підпис
                DSTUSignEngine engine = new DSTUSignEngine((java.security.SecureRandom) null);
                engine.init(false, pubkey);
                // The body is re-encoded with getDEREncoded, so verification succeeds only when
                // that encoding matches the bytes that were signed.
                engine.update(creq_info.getDEREncoded());
                boolean result = engine.verify(signature_bytes);
                return result;
            }
            catch(IOException e){
                DebugHelper.println(e);
            }
            catch(InvalidKeyException e){
                DebugHelper.println(e);
            }
            catch(IllegalArgumentException e){
                DebugHelper.println(e);
            }
            return false;
    }
        
    
    /**
     * Copies configuration into the builder. Name parts go through an X500NameBuilder that is
     * given the corporate-entity flag; e-mail, identifier codes, external id and stamp flag go to
     * the request builder. Blank values are skipped. IllegalArgumentException from setters and
     * IllegalStateException from build become CCX509ConfigException with the same message.
     */
    private static void initBuilderFromProperties(CertificateRequestParametersBuilder builder, Properties props) throws CCX509ConfigException{
        
        ConfigPropertiesSource cfg = new ConfigProperties(props);
       
        // Defaults to false when the property is absent; how the text is parsed is up to
        // ConfigProperties.
        boolean corporateEntity = cfg.getBooleanProperty(CORPORATE_ENTITY, false);
        X500NameBuilder nameBuilder = new X500NameBuilder(corporateEntity);
        
        String s;
        
        try {
            
            
            s = cfg.getStringProperty(COMMON_NAME, false);
            if (s != null && !s.isEmpty()){
                nameBuilder.setCommonName(s);
            }
            
            s = cfg.getStringProperty(GIVEN_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setGivenName(s);
            }

            s = cfg.getStringProperty(SURNAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setSurname(s);
            }

            s = cfg.getStringProperty(TITLE, false);   
            if (s != null && !s.isEmpty()){
               nameBuilder.setTitle(s);
            }

            s = cfg.getStringProperty(ORGANIZATIONAL_UNIT_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setOrganizationalUnitName(s);
            }

            s = cfg.getStringProperty(ORGANIZATION_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setOrganization(s);
            }

            s = cfg.getStringProperty(STREET_ADDRESS, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setStreetAddress(s);
            }

            s = cfg.getStringProperty(LOCALITY_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setLocalityName(s);
            }

            s = cfg.getStringProperty(STATE_OR_PROVINCE_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setStateOrProvinceName(s);
            }

            s = cfg.getStringProperty(COUNTRY_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setCountryCode(s);
            }

            s = cfg.getStringProperty(POSTAL_CODE, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setPostalCode(s);
            }

            s = cfg.getStringProperty(COMMON_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setCommonName(s);
            }

            
            
            s = cfg.getStringProperty(COMMON_NAME, false);
            if (s != null && !s.isEmpty()){
               nameBuilder.setCommonName(s);
            }
            
        }
        catch(IllegalArgumentException e){
            throw new CCX509ConfigException(e.getLocalizedMessage(), e);
        }
        
        X500Principal subject;
        try {
            // The name builder decides which parts are mandatory for the chosen entity type;
            // missing ones surface here as IllegalStateException.
            subject = nameBuilder.build();
        }
        catch(IllegalStateException e){
            throw new CCX509ConfigException(e.getLocalizedMessage(), e);
        }
        
        builder.setSubjectName(subject);

        try {
            
            s = cfg.getStringProperty(MAIL, false);
            if (s != null && !s.isEmpty()){
                builder.setEmail(s);
            }
            
            s = cfg.getStringProperty(EDRPOU, false);
            if (s != null && !s.isEmpty()){
                builder.setEDRPOU(s);
            }
            
            s = cfg.getStringProperty(DRFOU, false);
            if (s != null && !s.isEmpty()){
                builder.setDRFOU(s);
            }
            
            s = cfg.getStringProperty(PASSPORT, false);
            if (s != null && !s.isEmpty()){
                builder.setPassport(s);
            }
            
            s = cfg.getStringProperty(EXTERNAL_USER_ID, false);
            if (s != null && !s.isEmpty()){
                builder.setExternalUserId(s);
            }
            
            // The stamp flag is always set (false when the property is missing), whereas the
            // string fields are set only when non-empty.
            boolean digitalStamp = cfg.getBooleanProperty(DIGITAL_STAMP, false);
            builder.setDigitalStamp(digitalStamp);
        }
        
        catch(IllegalArgumentException e){
            throw new CCX509ConfigException(e.getLocalizedMessage(), e);
        }

    }

    
    /**
     * Reads a certificate template from template_io, takes its first profile, and combines it with
     * user key usages, user extensions and configuration values into request parameters. A
     * template with no profiles is rejected; an IOException from reading is passed up to generate.
     */
    private static CertificateRequestParameters createCertRequestParams(Properties cfg,
            CCX509KeyContainerIO template_io, Vector<String> user_ext_key_usages,
            Map<String, byte[]> user_cert_extensions
            ) throws CCX509InvalidFormatException, IOException, CCX509ConfigException {
        
        CertificateTemplate certTemplate = CertificateTemplateLoader.load(template_io.get_input_stream());
        
        CertificateProfile[] certProfiles = certTemplate.getProfiles();
        if (certProfiles.length == 0){
            throw new CCX509ConfigException("Шаблон сертифікатів не містить жодного профілю сертифіката.");
        }
        
        // Only the first profile is used; any further profiles are ignored.
        CertificateProfile certProfile = certProfiles[0];
        
        CertificateRequestParametersBuilder builder = CertificateRequestParameters.getBuilder();
        
        builder.setCertificateTemplate(certTemplate, certProfile);
        
        // A null user collection leaves the builder's own value untouched.
        if (user_ext_key_usages != null){
            builder.setUserExtendedKeyUsages(user_ext_key_usages);
        }
        
        if (user_cert_extensions != null){
            builder.setUserExtensions(user_cert_extensions);
        }
        
        // Configuration values are applied after the template and user values, so build validates
        // everything together.
        initBuilderFromProperties(builder, cfg);
        
        CertificateRequestParameters certRequestParams;
        try {
            certRequestParams = builder.build();
        }
        catch(IllegalStateException e){
            throw new CCX509ConfigException(e.getLocalizedMessage(), e);
        }
        
        return certRequestParams;
    }
    
    
    
    
    /**Створення стартових (перших заданих) криптографічних ключів 
     * на основі шаблону та файлу конфігурації
     * 
     * @param cfg   Файл конфігурації
     * @param template_io   Ввідно-виводимий об'єкт з шаблоном параметрів сертифіката
     * @param container_io  Ввідно-виводимий об'єкт з контейнером сертифіката що створюється
     * @param password      Пароль контейнера нового ключа
     * @return байтове представлення запиту на сертифікат
     */
    public static byte[] generate_startup_keys(
        Properties cfg,                 // Файл конфігурації  
        CCX509KeyContainerIO    template_io,          // Об'єкт шаблона контейнера
        CCX509KeyContainerIO    container_io,         // Об'єкт складаємого контейнера
        String          password) throws CCX509Exception {
        
        // Same as the six-argument form, with no user key usages and no user extensions.
        return generate_startup_keys(cfg, template_io, container_io, password, null, null);
    }
    
    
    
    /**Створення стартових (перших заданих) криптографічних ключів 
     * на основі шаблону та файлу конфігурації
     * 
     * @param cfg   Файл конфігурації
     * @param template_io   Ввідно-виводимий об'єкт з шаблоном параметрів сертифіката
     * @param container_io  Ввідно-виводимий об'єкт з контейнером сертифіката що створюється
     * @param password      Пароль контейнера нового ключа
     * @param user_ext_key_usages    Користувальницькі ключові призначення сертифіката 
     *      (OID з розширення).
     * @param user_cert_extensions   Користувальницькі розширення сертифіката (OID та значення)
     * @return байтове представлення запиту на сертифікат
     */
    public static byte[] generate_startup_keys(
        Properties cfg,                 // Файл конфігурації  
        CCX509KeyContainerIO    template_io,          // Об'єкт шаблона контейнера
        CCX509KeyContainerIO    container_io,         // Об'єкт складаємого контейнера
        String          password,
        Vector<String>  user_ext_key_usages,            // Користувальницькі ключові призначення    
        Map<String, byte[]> user_cert_extensions       // Користувальницькі розширення
        ) throws CCX509Exception {

        // Delegates to generate and returns only the encoded request bytes of the returned request
        // info.
        CCX509CertificationRequestInfo requestInfo = generate(cfg, template_io, container_io,
                password, user_ext_key_usages, user_cert_extensions);
        
        return requestInfo.get_bytes();
    }
    
    /**
     * Builds parameters from the certificate template and the configuration, then has
     * InitialKeyGenerator create signature and key-agreement keys in container_io under password.
     * It does not go through the private constructors. An IOException from reading the template,
     * or from initialising the media, becomes CCX509ConfigException with a message specific to
     * that step.
     */
    public static  CCX509CertificationRequestInfo generate(
        Properties cfg,                 // Файл конфігурації  
        CCX509KeyContainerIO    template_io,          // Об'єкт шаблона контейнера
        CCX509KeyContainerIO    container_io,         // Об'єкт складаємого контейнера
        String          password, 
        Vector<String>  user_ext_key_usages,            // Користувальницькі ключові призначення    
        Map<String, byte[]> user_cert_extensions       // Користувальницькі розширення
    ) throws CCX509Exception {
        
        CertificateRequestParameters certRequestParams;
        try {
            certRequestParams = createCertRequestParams(cfg, template_io, user_ext_key_usages,
                    user_cert_extensions);
        }
        catch(IOException e){
            throw new CCX509ConfigException("Помилка читання шаблону сертифікатів.", e);
        }

        try {
            // NewKeyType.SIGNATURE_AND_AGREEMENT requests both key kinds in one call.
            Collection<CCX509CertificationRequestInfo> requestInfoList = InitialKeyGenerator.generate(
                    NewKeyType.SIGNATURE_AND_AGREEMENT, container_io, password, certRequestParams);
            
            Iterator<CCX509CertificationRequestInfo> it = requestInfoList.iterator();
            
            // Only the first request info is returned; an empty collection would make next throw
            // NoSuchElementException.
            CCX509CertificationRequestInfo requestInfo = it.next();
        
            return requestInfo;
        }
        catch(IOException e){
            throw new CCX509ConfigException("Помилка ініціалізації ключового носія.", e);
        }
    }
}
