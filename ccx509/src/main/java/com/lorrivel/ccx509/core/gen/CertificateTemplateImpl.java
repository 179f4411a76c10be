/*
 * Reads, holds and re-encodes a DER certificate template made of a version, a non-empty list of
 * crypto parameters keyed by OID, a non-empty list of profile descriptors keyed by profile OID,
 * and optional tagged lists of certificates and attributes. A template is read from a bare DER
 * stream by load, or from a secret bag in a PKCS#12 container by loadFromPfx, or built from ready
 * maps; every path ends in one of the two constructors. Profiles held by a template share its
 * crypto-parameter map, which the template constructors set, so a profile can turn its signature
 * or agreement parameter OID into an AlgorithmIdentifier for key generation. toASN1Object writes
 * the fields back in the order the sequence constructor reads them.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs12.SecretBag;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.Attribute;

public class CertificateTemplateImpl extends ASN1Encodable implements CertificateTemplate {

    /**
     * Zero for templates built from maps; for parsed templates it is whatever INTEGER the input
     * held, since no value is checked, and toASN1Object writes it back unchanged.
     */
    private final DERInteger version;

    /**
     * Insertion-ordered, so encoding keeps the input order; the template constructors hand this
     * same map object to every profile they store, so later changes to it are seen by those
     * profiles' getKeyGenAlgorithms.
     */
    private LinkedHashMap<ASN1ObjectIdentifier, AlgorithmIdentifier> cryptoParameters;
    /**
     * Keyed by each profile's own OID; the sequence constructor rejects a second profile with the
     * same OID.
     */
    private LinkedHashMap<ASN1ObjectIdentifier, ProfileDescriptor> profiles;
    /**
     * Encoded under tag [0] only when non-empty.
     */
    private Collection<CCX509Certificate> certificates;
    /**
     * Encoded under tag [1] only when non-empty, matching the parser, which rejects an empty [1]
     * list.
     */
    private ArrayList<Attribute> attributes;

    /**
     * One profile in ASN.1 form: SEQUENCE { profileId OID, description string OPTIONAL, signature
     * parameters OID, [0] agreement parameters OID OPTIONAL, [1] SEQUENCE OF SEQUENCE { attrId
     * OID, value OPTIONAL } OPTIONAL }.
     */
    public static class ProfileDescriptor extends ASN1Encodable implements CertificateProfile {
        private ASN1ObjectIdentifier profileId;
        private ASN1ObjectIdentifier signatureParametersId;
        private ASN1ObjectIdentifier agreementParametersId;
        /**
         * Insertion-ordered; a null value stands for an attribute encoded with its OID only, and
         * encoding writes such an entry back without a value.
         */
        private LinkedHashMap<ASN1ObjectIdentifier, DEREncodable> profileAttributes;
        private String description;
        /**
         * The crypto parameters of the template that holds this profile, set by the template.
         */
        private Map<ASN1ObjectIdentifier, AlgorithmIdentifier> cryptoParameters = Collections.emptyMap();

        /**
         * Gives null for null and the same object for a descriptor, so callers may pass raw ASN.1
         * or a parsed profile; any other type is rejected.
         */
        public static ProfileDescriptor getInstance(Object obj) {
            if (obj == null || obj instanceof ProfileDescriptor) {
                return (ProfileDescriptor) obj;
            } else if (obj instanceof ASN1Sequence) {
                return new ProfileDescriptor((ASN1Sequence) obj);
            } else {
                throw new IllegalArgumentException("Непідтримуваний тип об'єкту: " +  obj.getClass().getName());
            }
        }

        public ProfileDescriptor(ASN1Sequence seq) {
            // Two elements is the minimum, the profile OID and the signature OID; five covers
            // those plus description, [0] and [1].
            if (seq.size() < 2 || seq.size() > 5) {
                throw new IllegalArgumentException("Неприпустима кількість об'єктів: " + seq.size());
            }

            // Every OID read here is rebuilt from its dotted string into a new
            // ASN1ObjectIdentifier.
            profileId = new ASN1ObjectIdentifier(ASN1ObjectIdentifier.getInstance(
                    seq.getObjectAt(0)).getId());

            // The description is optional and is recognised only by being a string type; when
            // present, the signature OID shifts from index 1 to 2. Example: {oid, "text", sigOid,
            // [0] agrOid} reads the description at 1 and the signature at 2, and the loop then
            // starts at 3.
            int index = 1;
            if (seq.getObjectAt(index) instanceof ASN1String) {
                description = ((ASN1String) seq.getObjectAt(index++)).getString();
            }
            signatureParametersId = new ASN1ObjectIdentifier(ASN1ObjectIdentifier.getInstance(
                    seq.getObjectAt(index++)).getId());

            profileAttributes = new LinkedHashMap<ASN1ObjectIdentifier, DEREncodable>();
            // Each remaining element must be tagged; tags may come in any order, a repeated [0]
            // replaces the earlier agreement OID, and a repeated [1] adds to the same map.
            for (; index < seq.size(); index++) {
                ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq.getObjectAt(index));

                switch (tagged.getTagNo()) {
                    case 0:
                        // Explicit tagging: the OID is read from inside the [0] wrapper.
                        agreementParametersId = new ASN1ObjectIdentifier(
                                ASN1ObjectIdentifier.getInstance(tagged, true).getId());
                        break;

                    case 1:
                        ASN1Sequence seqProfileAttributes = ASN1Sequence.getInstance(tagged, true);
                        Enumeration en = seqProfileAttributes.getObjects();
                        while (en.hasMoreElements()) {
                            ASN1Sequence profileAttribute = ASN1Sequence.getInstance(en.nextElement());
                            // An attribute is its OID alone, or its OID plus one value of any
                            // ASN.1 type.
                            if (profileAttribute.size() < 1 || profileAttribute.size() > 2) {
                                throw new IllegalArgumentException(
                                        "Неприпустима кількість об'єктів в атрибутах профіля: " + profileAttribute.size());
                            }
                            ASN1ObjectIdentifier attrId = new ASN1ObjectIdentifier(
                                    ASN1ObjectIdentifier.getInstance(profileAttribute.getObjectAt(0)).getId());

                            DEREncodable attrValue;
                            if (profileAttribute.size() > 1) {
                                attrValue = profileAttribute.getObjectAt(1);
                            } else {
                                attrValue = null;
                            }
                            // A repeated attribute OID keeps the last value but its first place in
                            // the order.
                            profileAttributes.put(attrId, attrValue);
                        }
                        break;

                    default:
                        // Any tag other than 0 or 1 fails the whole descriptor, and through the
                        // template constructor the whole template.
                        throw new IllegalArgumentException("Непідтримуваний номер тега: " + tagged.getTagNo());
                }
            }
        }

        /**
         * The attribute map is copied into a new LinkedHashMap, and a null map gives an empty one.
         * Crypto parameters stay empty until a template constructor sets them, so
         * getKeyGenAlgorithms returns empty lists for a descriptor not yet placed in a template.
         */
        public ProfileDescriptor(ASN1ObjectIdentifier profileId,
                                 String description,
                                 ASN1ObjectIdentifier signatureParametersId,
                                 ASN1ObjectIdentifier agreementParametersId,
                                 Map<ASN1ObjectIdentifier, DEREncodable> profileAttributes)
        {
            this.profileId = profileId;
            this.description = description;
            this.signatureParametersId = signatureParametersId;
            this.agreementParametersId = agreementParametersId;

            if (profileAttributes == null) {
                this.profileAttributes = new LinkedHashMap<ASN1ObjectIdentifier, DEREncodable>();
            } else {
                this.profileAttributes = new LinkedHashMap<ASN1ObjectIdentifier, DEREncodable>(profileAttributes);
            }
        }

        /**
         * Возвращает строковое значение идентификатора профиля.
         */
        @Override
        public String getId() {
            return profileId.getId();
        }

        public ASN1ObjectIdentifier getProfileId() {
            return profileId;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public ASN1ObjectIdentifier getSignatureParametersId() {
            return signatureParametersId;
        }

        public ASN1ObjectIdentifier getAgreementParametersId() {
            return agreementParametersId;
        }

        public Map<ASN1ObjectIdentifier, DEREncodable> getProfileAttributes() {
            return profileAttributes;
        }

        @Override
        public DERObject toASN1Object() {
            // Writes elements in the order the sequence constructor expects; optional parts are
            // left out when null or empty, so a descriptor read with an empty [1] list is written
            // back without it.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(profileId);

            if (description != null) {
                // Written as UTF8String whatever string type it was read from.
                v.add(new DERUTF8String(description));
            }
            v.add(signatureParametersId);

            if (agreementParametersId != null) {
                v.add(new DERTaggedObject(true, 0, agreementParametersId));
            }

            if (!profileAttributes.isEmpty()) {
                ASN1EncodableVector vAttrs = new ASN1EncodableVector();

                Iterator<Map.Entry<ASN1ObjectIdentifier, DEREncodable>> it =
                        profileAttributes.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<ASN1ObjectIdentifier, DEREncodable> entry = it.next();
                    ASN1EncodableVector vAttr = new ASN1EncodableVector();
                    vAttr.add(entry.getKey());
                    if (entry.getValue() != null) {
                        vAttr.add(entry.getValue());
                    }
                    vAttrs.add(new DERSequence(vAttr));
                }
                v.add(new DERTaggedObject(true, 1, new DERSequence(vAttrs)));
            }
            return new DERSequence(v);
        }

        /**
         * @return <code>true</code> - если поддерживается генерация ключей
         * для алгоритмов согласования.
         */
        @Override
        public boolean isAgreementKeysGenerationSupported() {
            if (agreementParametersId != null) {
                return true;
            }
            return false;
        }

        /**
         * @return <code>true</code> - если поддерживается генерация ключей
         * для алгоритмов подписи.
         */
        @Override
        public boolean isSignatureKeysGenerationSupported() {
            // A parsed descriptor always has a signature OID, so this is true for it; only a
            // descriptor built with a null signature OID gives false.
            if (signatureParametersId != null) {
                return true;
            }
            return false;
        }

        /**
         * The template's parameters named for the key type; the key length is left 0, as for
         * every key pair other than RSA.
         */
        @Override
        public Collection<KeyGenAlgorithm> getKeyGenAlgorithms(KeyType keyType) {
            // SIGNATURE picks the signature parameters, any other key type the agreement ones. If
            // the chosen OID is null or absent from the template's map the lookup gives null and
            // the result is empty, as for an agreement request on a profile read without [0].
            AlgorithmIdentifier algId = cryptoParameters.get(
                    keyType == KeyType.SIGNATURE ? signatureParametersId : agreementParametersId);
            if (algId == null) {
                return Collections.emptyList();
            }
            // At most one algorithm per key type, wrapping the template's AlgorithmIdentifier as
            // it is.
            return Collections.singletonList(new KeyGenAlgorithm() {
                @Override
                public AlgorithmIdentifier getAlgId() {
                    return algId;
                }

                @Override
                public ASN1ObjectIdentifier getAlgorithmOid() {
                    return algId.getAlgorithm();
                }

                @Override
                public int getKeyLength() {
                    return 0;
                }
            });
        }

        /**
         * Идентификатор атрибута профиля с описанием параметров запроса.
         */
        private static final ASN1ObjectIdentifier id_JSON = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.4.2.2");

        /**
         * Возвращает описание параметров запроса из атрибутов профиля или <code>null</code>.
         */
        @Override
        public String getRequestParametersDescriptor() {
            // Only a UTF8String value counts; an attribute with this OID that holds another type,
            // or no value, gives null.
            DEREncodable obj = profileAttributes.get(id_JSON);
            if (obj != null && obj instanceof DERUTF8String) {
                return ((DERUTF8String) obj).getString();
            }
            return null;
        }
    }

    /**
     * Format errors from the sequence constructor become IllegalArgumentException, like the
     * failures of the other cases, so this factory throws only unchecked exceptions.
     */
    public static CertificateTemplateImpl getInstance(Object obj) {

        if (obj == null || obj instanceof CertificateTemplateImpl) {
            return (CertificateTemplateImpl) obj;
        } else if (obj instanceof ASN1Sequence) {
            try {
                return new CertificateTemplateImpl((ASN1Sequence) obj);
            } catch (CCX509InvalidFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }

        throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
    }

    /**
     * The given maps and collections are stored by reference, and each profile in the given map is
     * pointed at the given crypto-parameter map, so later changes through those references show in
     * the template and its profiles. Profiles and certificates must not be null: profiles is
     * dereferenced here and certificates in toASN1Object.
     */
    public CertificateTemplateImpl(LinkedHashMap<ASN1ObjectIdentifier, AlgorithmIdentifier> cryptoParameters,
                                   LinkedHashMap<ASN1ObjectIdentifier, ProfileDescriptor> profiles,
                                   Collection<CCX509Certificate> certificates, ArrayList<Attribute> attributes)
    {
        version = new DERInteger(BigInteger.ZERO);

        this.cryptoParameters = cryptoParameters;
        this.profiles = profiles;
        this.certificates = certificates;
        profiles.values().forEach(p -> p.cryptoParameters = cryptoParameters);

        if (attributes == null) {
            this.attributes = new ArrayList<Attribute>();
        } else {
            this.attributes = attributes;
        }
    }

    /**
     * Expects SEQUENCE { version INTEGER, cryptoParameters SEQUENCE OF SEQUENCE { OID,
     * AlgorithmIdentifier }, profiles SEQUENCE OF ProfileDescriptor, [0] certificates OPTIONAL,
     * [1] attributes OPTIONAL }, hence 3 to 5 elements.
     */
    public CertificateTemplateImpl(ASN1Sequence seq) throws CCX509InvalidFormatException {
        // Any IllegalArgumentException raised while parsing, here, in the library getInstance
        // calls or in the profile constructor, is turned into CCX509InvalidFormatException at the
        // end.
        try {
            if (seq.size() < 3 || seq.size() > 5) {
                throw new IllegalArgumentException("Неприпустима кількість об'єктів у шаблоні: " + seq.size());
            }
            version = DERInteger.getInstance(seq.getObjectAt(0));

            cryptoParameters = new LinkedHashMap<ASN1ObjectIdentifier, AlgorithmIdentifier>();
            profiles = new LinkedHashMap<ASN1ObjectIdentifier, ProfileDescriptor>();
            certificates = new ArrayList<CCX509Certificate>();
            attributes = new ArrayList<Attribute>();

            Enumeration enCryptoParameters = ASN1Sequence.getInstance(
                    seq.getObjectAt(1)).getObjects();

            while (enCryptoParameters.hasMoreElements()) {
                // Each entry is read as its first two elements, the key OID and then the
                // AlgorithmIdentifier; any further elements are not read.
                Enumeration enSingleCryptoParameter = ASN1Sequence.getInstance(
                        enCryptoParameters.nextElement()).getObjects();

                ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(
                        ASN1ObjectIdentifier.getInstance(enSingleCryptoParameter.nextElement()).getId());
                AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(
                        enSingleCryptoParameter.nextElement());

                // A repeated key OID replaces the earlier AlgorithmIdentifier while keeping its
                // first place in the order.
                cryptoParameters.put(id, algId);
            }
            if (cryptoParameters.isEmpty()) {
                throw new IllegalArgumentException("Пустий список криптопараметрів.");
            }

            Enumeration enProfiles = ASN1Sequence.getInstance(
                    seq.getObjectAt(2)).getObjects();

            while (enProfiles.hasMoreElements()) {
                ProfileDescriptor profile = ProfileDescriptor.getInstance(
                        enProfiles.nextElement());
                // Links the profile to this template's map; without it the profile keeps an empty
                // map and offers no key-generation algorithms.
                profile.cryptoParameters = cryptoParameters;
                // put returns the profile it replaced, so a non-null result means a duplicate OID;
                // the exception ends parsing, so the replacement is never kept.
                if (profiles.put(profile.getProfileId(), profile) != null) {
                    throw new IllegalArgumentException(
                            "Декілька дескрипторів профілей з однаковим ідентифікатором: " + profile.getProfileId());
                }
            }
            if (profiles.isEmpty()) {
                throw new IllegalArgumentException("Пустий список дескрипторів профілей.");
            }

            // As in the profile parser, tags may repeat: a second [0] or [1] appends to the same
            // list, and an empty [0] list is accepted.
            for (int index = 3; index < seq.size(); index++) {
                ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(index));

                switch (tagged.getTagNo()) {
                    case 0:
                        Enumeration enCertificates = ASN1Sequence.getInstance(tagged, true).getObjects();

                        while (enCertificates.hasMoreElements()) {
                            CCX509Certificate cert = CCX509Certificate.getInstance(enCertificates.nextElement());
                            certificates.add(cert);
                        }
                        break;

                    case 1:
                        Enumeration enAttributes = ASN1Sequence.getInstance(tagged, true).getObjects();

                        while (enAttributes.hasMoreElements()) {
                            Attribute attr = Attribute.getInstance(enAttributes.nextElement());
                            attributes.add(attr);
                        }
                        // Checked after appending, so an empty [1] that follows a non-empty one
                        // passes.
                        if (attributes.isEmpty()) {
                            throw new IllegalArgumentException("Пустий список атрибутів в шаблоні.");
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Непідтримуваний номер тега: " + tagged.getTagNo());
                }
            }

        } catch (IllegalArgumentException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі шаблона.", e);
        }
    }

    /**
     * Возвращает корневой элемент ASN1-структуры экиемпляра класса.
     */
    @Override
    public DERObject toASN1Object() {
        // Mirrors the sequence constructor's field order; the crypto-parameter and profile lists
        // are always written, the tagged lists only when non-empty.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);

        {
            ASN1EncodableVector vCryptoParameters = new ASN1EncodableVector();

            Iterator<Map.Entry<ASN1ObjectIdentifier, AlgorithmIdentifier>> itCryptoParameters =
                    cryptoParameters.entrySet().iterator();

            while (itCryptoParameters.hasNext()) {
                Map.Entry<ASN1ObjectIdentifier, AlgorithmIdentifier> entry = itCryptoParameters.next();

                ASN1EncodableVector vCryptoParameter = new ASN1EncodableVector();
                vCryptoParameter.add(entry.getKey());
                vCryptoParameter.add(entry.getValue());

                vCryptoParameters.add(new DERSequence(vCryptoParameter));
            }
            v.add(new DERSequence(vCryptoParameters));
        }

        {
            ASN1EncodableVector vProfiles = new ASN1EncodableVector();

            Iterator<ProfileDescriptor> itProfiles =
                    profiles.values().iterator();

            while (itProfiles.hasNext()) {
                ProfileDescriptor profile = itProfiles.next();
                // Each descriptor is added as an ASN1Encodable, so its own toASN1Object supplies
                // the nested sequence.
                vProfiles.add(profile);
            }
            v.add(new DERSequence(vProfiles));
        }

        if (!certificates.isEmpty()) {
            ASN1EncodableVector vCertificates = new ASN1EncodableVector();

            Iterator<CCX509Certificate> itCertificates = certificates.iterator();

            while (itCertificates.hasNext()) {
                vCertificates.add(itCertificates.next());
            }
            v.add(new DERTaggedObject(true, 0, new DERSequence(vCertificates)));
        }

        if (!attributes.isEmpty()) {
            ASN1EncodableVector vAttributes = new ASN1EncodableVector();

            Iterator<Attribute> itAttributes = attributes.iterator();

            while (itAttributes.hasNext()) {
                vAttributes.add(itAttributes.next());
            }
            v.add(new DERTaggedObject(true, 1, new DERSequence(vAttributes)));
        }

        return new DERSequence(v);
    }

    public Map<ASN1ObjectIdentifier, AlgorithmIdentifier> getCryptoParameters() {
        // A read-only view backed by the live map, so it reflects later changes made through the
        // reference given to the constructor.
        return Collections.unmodifiableMap(cryptoParameters);
    }

    public Map<ASN1ObjectIdentifier, ProfileDescriptor> getProfilesMap() {
        return Collections.unmodifiableMap(profiles);
    }

    @Override
    public CertificateProfile[] getProfiles() {
        Collection<ProfileDescriptor> descriptors = profiles.values();
        // The new array keeps insertion order; a ProfileDescriptor[] is returned as
        // CertificateProfile[] through array covariance, so storing another CertificateProfile
        // implementation in it throws ArrayStoreException.
        ProfileDescriptor[] oidArray = new ProfileDescriptor[descriptors.size()];
        return descriptors.toArray(oidArray);
    }

    public Collection<CCX509Certificate> getCertificates() {
        return Collections.unmodifiableCollection(certificates);
    }

    /**
     * Password passed to PfxContainer.loadFrom when opening a template container.
     */
    private static final String password = "12345678";

    /**
     * Тип атрибута шаблона стартового сертификата.
     */
    public static final ASN1ObjectIdentifier id_certTemplate =
            new ASN1ObjectIdentifier(
                    "1.3.6.1.4.1.7845.4.1.2");

    /**
     * Opens the stream as a PKCS#12 container, takes the first secret bag of type id_certTemplate,
     * and parses it with the sequence constructor; when there are several such bags, only the
     * first one that getSecrets returns is used.
     */
    public static CertificateTemplateImpl loadFromPfx(InputStream is) throws IOException, CCX509InvalidFormatException {
        try {
            PfxContainer pfx = PfxContainer.loadFrom(new ByteArrayContainerIO(is), password);
            Collection<SecretBag> secrets = pfx.getSecrets(id_certTemplate);

            if (secrets.isEmpty()) {
                throw new CCX509InvalidFormatException("Відсутній шаблон стартового сертифіката.");
            }
            ASN1Encodable obj = secrets.iterator().next().getSecret();
            if (!(obj instanceof ASN1Sequence)) {
                throw new CCX509InvalidFormatException("Неприпустимий формат шаблона стартового сертифіката.");
            }

            ASN1Sequence seq = (ASN1Sequence) obj;
            CertificateTemplateImpl template = new CertificateTemplateImpl(seq);
            return template;

        } catch (CCX509InvalidPasswordException | CCX509InvalidKeyContainerException e) {
            throw new CCX509InvalidFormatException("Помилка у форматі шаблона стартового сертифіката.", e);
        } catch (CCX509KeyContainerException e) {
            throw new IOException("Поимлка завантаження шаблона стартового сертифіката.", e);
        }
    }

    public static CertificateTemplateImpl load(InputStream is) throws IOException, CCX509InvalidFormatException {
        // Reads a single DER object and closes the ASN1InputStream, which also closes the given
        // stream; anything after the first object is never read, and if readObject throws, close
        // is not reached.
        ASN1InputStream ais = new ASN1InputStream(is);
        DERObject obj = ais.readObject();
        ais.close();

        // An empty stream makes readObject return null, which also fails this check and gives the
        // format error.
        if (!(obj instanceof ASN1Sequence)) {
            throw new CCX509InvalidFormatException("Неприпустимий формат шаблона стартового сертифіката.");
        }
        return new CertificateTemplateImpl((ASN1Sequence) obj);
    }
}
