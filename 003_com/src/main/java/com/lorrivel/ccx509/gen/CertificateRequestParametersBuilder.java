package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.util.Collection;
import java.util.HashMap;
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

/**
 * Построитель объекта параметров {@link CertificateRequestParameters} для запроса на сертификат.
 */
public class CertificateRequestParametersBuilder {
    /**
     * Если true, то не бросать исключение для запрещенных к включению в расширенное назначение
     * ключей. Запрещенные просто не добавляются.
     *
     * По умолчанию - false, т.е. исключение выбрасывается, процесс генерации запроса прерывается.
     */
    private static boolean silentlyIgnoreDisallowedKeyPurposeId = false;

    /**
     * Если true, то не бросать исключение для запрещенных к включению в сертификат расширений.
     * Запрещенные просто не добавляются.
     *
     * По умолчанию - true, т.е. исключение не выбрасывается, процесс генерации запроса продолжается,
     * запрещенные расширения просто не добавляются.
     */
    private static boolean silentlyIgnoreDisallowedExtensions = true;

    /**
     * Each of these fields stays null until its setter succeeds, and build() adds the matching
     * attribute only when the field is non-null.
     */
    private String email;
    private String edrpou;
    private String drfou;
    private String eddrun;
    private String passport;
    private String externalUserId;
    /**
     * False by default, so the stamp EKU is added only after setDigitalStamp(true).
     */
    private boolean digitalStamp = false;
    private String challengePassword;
    private LinkedHashSet<String> telephoneNumbers;
    private X500Principal subject;
    /**
     * LinkedHashMap keeps the order in which user extensions were supplied, and build() copies
     * that order.
     */
    private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> userExtensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>();
    private LinkedHashSet<KeyPurposeId> userExtendedKeyUsages = new LinkedHashSet<KeyPurposeId>();
    private CertificateTemplateImpl certTemplate;
    private CertificateTemplateImpl.ProfileDescriptor profile;
    /**
     * The wildcard type allows maps of any KeyGenAlgorithm subtype. This builder never adds to the
     * map.
     */
    private Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap;

    /**
     * All three sets hold dotted OID strings and are compared through getId(), not as
     * ASN1ObjectIdentifier objects.
     */
    private static final HashSet<String> disallowedUserExtendedKeyUsages = new HashSet<String>();
    private static final HashSet<String> forciblyAllowedUserExtendedKeyUsages;
    private static final HashSet<String> disallowedUserExtensions = new HashSet<String>();

    static {
        // Жестко запрещаем позволять пользователю самостоятельно добавлять указанные поля в сертификат.
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.dstu_dh_ext_privileged_user.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.dstu_dh_ext_secAdmin.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.dstu_dh_ext_tempCert.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.id_eku_public_certificate.getId());

        // Также запрещаем позволять пользователю самостоятельно добавлять следующие поля в сертификат.
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.anyExtendedKeyUsage.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_serverAuth.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_clientAuth.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_codeSigning.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_emailProtection.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecEndSystem.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecTunnel.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecUser.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_timeStamping.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_OCSPSigning.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_dvcs.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_sbgpCertAAServerAuth.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_scvp_responder.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_eapOverPPP.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_eapOverLAN.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_scvpServer.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_scvpClient.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecIKE.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_capwapAC.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_capwapWTP.getId());

        forciblyAllowedUserExtendedKeyUsages = new HashSet<String>();
        // The id is built by appending a suffix to cipherBaseOid. It must stay in this set for
        // that OID to pass the prefix refusal in setUserExtendedKeyUsages.
        forciblyAllowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.cipherBaseOid.getId() + ".2.1.22");

        disallowedUserExtensions.add(DSTUObjectIdentifiers.dstu_dh_ext.getId());
        disallowedUserExtensions.add(DSTUObjectIdentifiers.ext_secure_media_info.getId());
        disallowedUserExtensions.add(DSTUObjectIdentifiers.ext_cipher_profile.getId());
        disallowedUserExtensions.add(X509Extension.subjectKeyIdentifier.getId());
        disallowedUserExtensions.add(X509Extension.keyUsage.getId());
        disallowedUserExtensions.add(X509Extension.privateKeyUsagePeriod.getId());
        disallowedUserExtensions.add(X509Extension.subjectAlternativeName.getId());
        disallowedUserExtensions.add(X509Extension.issuerAlternativeName.getId());
        disallowedUserExtensions.add(X509Extension.basicConstraints.getId());
        disallowedUserExtensions.add(X509Extension.cRLNumber.getId());
        disallowedUserExtensions.add(X509Extension.reasonCode.getId());
        disallowedUserExtensions.add(X509Extension.instructionCode.getId());
        disallowedUserExtensions.add(X509Extension.invalidityDate.getId());
        disallowedUserExtensions.add(X509Extension.deltaCRLIndicator.getId());
        disallowedUserExtensions.add(X509Extension.certificateIssuer.getId());
        disallowedUserExtensions.add(X509Extension.issuingDistributionPoint.getId());
        disallowedUserExtensions.add(X509Extension.nameConstraints.getId());
        disallowedUserExtensions.add(X509Extension.cRLDistributionPoints.getId());
        disallowedUserExtensions.add(X509Extension.certificatePolicies.getId());
        disallowedUserExtensions.add(X509Extension.policyMappings.getId());
        disallowedUserExtensions.add(X509Extension.authorityKeyIdentifier.getId());
        disallowedUserExtensions.add(X509Extension.policyConstraints.getId());
        disallowedUserExtensions.add(X509Extension.extendedKeyUsage.getId());
        disallowedUserExtensions.add(X509Extension.freshestCRL.getId());
        disallowedUserExtensions.add(X509Extension.inhibitAnyPolicy.getId());
        disallowedUserExtensions.add(X509Extension.authorityInfoAccess.getId());
        disallowedUserExtensions.add(X509Extension.subjectInfoAccess.getId());
    }

    /**
     * Package-private, so instances are created only from within com.lorrivel.ccx509.gen.
     */
    CertificateRequestParametersBuilder() {
        telephoneNumbers = new LinkedHashSet<String>();
        // This is an empty placeholder, so build() fails until setCertificateTemplate supplies a
        // non-empty map.
        keyGenAlgorithmMap = new HashMap<KeyType, KeyGenAlgorithm>();
    }

    /**
     * Устанавливает шаблон запроса в параметры.
     *
     * @param certTemplate шаблон сертификата.
     * @param profile профиль сертификата.
     * @param keyGenAlgorithmMap список алгоритмов генерации ключей.
     * @return builder объект.
     * @throws IllegalArgumentException если неподдерживаемый шаблон, не заданы алгоритмы генерации
     * ключей или профиль отсутствует в шаблоне.
     * @throws NullPointerException если certTemplate или profile равны <code>null</code>.
     */
    public CertificateRequestParametersBuilder setCertificateTemplate(CertificateTemplate certTemplate, CertificateProfile profile, Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap) {
        if(null == certTemplate || null == profile) {
            throw new NullPointerException();
        }
        if(!(certTemplate instanceof CertificateTemplateImpl)) {
            throw new IllegalArgumentException("Неприпустимий тип шаблона сертифікатів.");
        }
        // The template is stored before the map and profile checks. If those checks throw, the
        // builder holds the new template together with the previous profile and map.
        this.certTemplate = (CertificateTemplateImpl) certTemplate;
        if(null == keyGenAlgorithmMap || keyGenAlgorithmMap.isEmpty()) {
            throw new IllegalArgumentException("Не вказаний алгоритм генерації ключа.");
        }
        // A profile id that is not a valid OID fails in the ASN1ObjectIdentifier constructor,
        // before the map lookup.
        final ASN1ObjectIdentifier profileId = new ASN1ObjectIdentifier(profile.getId());
        CertificateTemplateImpl.ProfileDescriptor profileDesc = this.certTemplate.getProfilesMap().get(profileId);
        if(null == profileDesc) {
            throw new IllegalArgumentException(String.format("Профіль сертифіката %s відсутній у шаблоні.", profile.getId()));
        }
        this.profile = profileDesc;
        this.keyGenAlgorithmMap = keyGenAlgorithmMap;
        return this;
    }

    /**
     * Задает email пользователя.
     * ASN.1 значение, соответственно, - DERIA5String
     * @param email - значение.
     * @return builder объект.
     * @throws IllegalArgumentException в случае неприпустимого формата значения.
     */
    public CertificateRequestParametersBuilder setEmail(String email) throws IllegalArgumentException {
        // A null argument throws NullPointerException here. The same holds for the other string
        // setters that call trim().
        email = email.trim();
        if(-1 == email.indexOf('@', 0) || email.length() < 3) {
            throw new IllegalArgumentException("Неприпустимий формат eMail.");
        }
        this.email = email;
        return this;
    }

    /**
     * Задает код ЄДРПОУ организации (от 8 до 10 символов).
     *
     * @param edrpou - значение.
     * @return builder объект.
     * @throws IllegalArgumentException в случае неприпустимого формата значения.
     */
    public CertificateRequestParametersBuilder setEDRPOU(String edrpou) throws IllegalArgumentException {
        edrpou = edrpou.trim();
        if(edrpou.isEmpty()) {
            throw new IllegalArgumentException("Пусте значення ЄДРПОУ.");
        }
        // Only the trimmed length is checked, not the characters. For example, "12345678" passes
        // and "1234567" is rejected.
        if(edrpou.length() < 8 || edrpou.length() > 10) {
            throw new IllegalArgumentException("Неприпустима довжина номера ЄДРПОУ: " + edrpou);
        }
        this.edrpou = edrpou;
        return this;
    }

    /**
     * Задает код ДРФОУ пользователя (10 символов).
     *
     * @param drfou - значение.
     * @return builder объект.
     * @throws IllegalArgumentException в случае неприпустимого формата значения.
     */
    public CertificateRequestParametersBuilder setDRFOU(String drfou) throws IllegalArgumentException {
        drfou = drfou.trim();
        if(drfou.isEmpty()) {
            throw new IllegalArgumentException("Пусте значення ДРФОУ.");
        }
        // Exactly 10 characters after trimming. Content is not checked.
        if(drfou.length() != 10) {
            throw new IllegalArgumentException("Неприпустима довжина номера ДРФОУ.");
        }
        this.drfou = drfou;
        return this;
    }

    /**
     * Задает номер ЄДДР (14 печатных символов).
     *
     * @param eddrun - значение.
     * @return builder объект.
     * @throws IllegalArgumentException в случае неприпустимого формата значения.
     */
    public CertificateRequestParametersBuilder setEDDRUN(String eddrun) throws IllegalArgumentException {
        eddrun = eddrun.trim();
        if(eddrun.isEmpty()) {
            throw new IllegalArgumentException("Пусте значення номера ЄДДР.");
        }
        if(eddrun.length() != 14) {
            throw new IllegalArgumentException("Неприпустима довжина номера ЄДДР.");
        }
        // The length is checked first. The string must then also consist only of PrintableString
        // characters.
        if(!DERPrintableString.isPrintableString(eddrun)) {
            throw new IllegalArgumentException("Неприпустимий формат номера ЄДДР.");
        }
        this.eddrun = eddrun;
        return this;
    }

    /**
     * Задает номер паспорта пользователя.
     *
     * @param passport - значение.
     * @return builder объект.
     * @throws IllegalArgumentException в случае неприпустимого формата значения.
     */
    public CertificateRequestParametersBuilder setPassport(String passport) throws IllegalArgumentException {
        // Any non-blank text is accepted, with no length or character rule.
        passport = passport.trim();
        if(passport.isEmpty()) {
            throw new IllegalArgumentException("Пусте значення номера паспорта.");
        }
        this.passport = passport;
        return this;
    }

    /**
     * Задает пароль запроса (challengePassword). Пустое значение сбрасывает пароль.
     *
     * @param password - значение.
     * @return builder объект.
     */
    public CertificateRequestParametersBuilder setChallengePassword(String password) throws IllegalArgumentException {
        // A null password throws NullPointerException. A blank one clears a previously set
        // password instead of failing.
        password = password.trim();
        if(!password.isEmpty()) {
            challengePassword = password;
        }
        else {
            challengePassword = null;
        }
        return this;
    }

    /**
     * Задает телефоны пользователя. Пустые значения пропускаются.
     * ASN.1 значение - DERSet of DERPrintableString или DERUTF8String.
     *
     * @param phoneNumbers список номеров телефонов.
     * @return builder объект.
     */
    public CertificateRequestParametersBuilder setTelephoneNumber(Set<? extends String> phoneNumbers) {
        // Clearing first makes each call a replacement, not an append. Values are trimmed before
        // insertion, so " 123" and "123" collapse into one entry. Order of first appearance is
        // kept. A null element throws NullPointerException after the set has already been cleared.
        telephoneNumbers.clear();
        for(String telephone : phoneNumbers) {
            telephone = telephone.trim();
            if(!telephone.isEmpty()) {
                telephoneNumbers.add(telephone);
            }
        }
        return this;
    }

    /**
     * Задает телефон пользователя. Пустое значение пропускается.
     * ASN.1 значение - DERSet of DERPrintableString или DERUTF8String.
     *
     * @param telephoneNumber номер телефона.
     * @return builder объект.
     */
    public CertificateRequestParametersBuilder setTelephoneNumber(String telephoneNumber) {
        telephoneNumbers.clear();
        // This replaces any numbers set earlier, even when the new value is blank and nothing is
        // added.
        String phone = telephoneNumber.trim();
        if(!phone.isEmpty()) {
            telephoneNumbers.add(phone);
        }
        return this;
    }

    /**
     * Задает идентификатор для идентификации пользователя во внешней системе.
     *
     * @param externalUserId - значение.
     * @return builder объект.
     * @throws IllegalArgumentException если значение пустое.
     */
    public CertificateRequestParametersBuilder setExternalUserId(String externalUserId) throws IllegalArgumentException  {
        // Blank values are rejected here, unlike setChallengePassword, which treats blank as a
        // reset.
        externalUserId = externalUserId.trim();
        if(externalUserId.isEmpty()) {
            throw new IllegalArgumentException("Пусте значення зовнішнього ідентифікатора.");
        }
        this.externalUserId = externalUserId;
        return this;
    }

    /**
     * Если значение true, то к создаваемому ключу ЭЦП пользователя будет добавлено назначение -
     * "ключ цифровой печати", false - нет.
     *
     * @param enabled - значение.
     * @return builder объект.
     */
    public CertificateRequestParametersBuilder setDigitalStamp(boolean enabled) {
        digitalStamp = enabled;
        return this;
    }

    /**
     * Задает параметр, содержащие данные (DN) пользователя, для которого будет сгенерирован сертификат.
     *
     * @param subject - объект с данными.
     * @return builder объект.
     * @throws NullPointerException если subject равен <code>null</code>.
     */
    public CertificateRequestParametersBuilder setSubjectName(X500Principal subject) {
        if(null == subject) {
            throw new NullPointerException();
        }
        this.subject = subject;
        return this;
    }

    /**
     * Задает список объектных идентификаторов расширенного назначения ключа (EKU) в запрос,
     * заменяя ранее заданный.
     *
     * @param userExtendedKeyUsages список OID.
     * @return builder объект.
     * @throws IllegalArgumentException в случае неверного формата OID или если переданы
     * запрещенные к установке EKU.
     */
    public CertificateRequestParametersBuilder setUserExtendedKeyUsages(Collection<String> userExtendedKeyUsages) throws IllegalArgumentException {
        // The old set is cleared before validation. If an OID fails partway through, the builder
        // keeps only the entries accepted before it.
        this.userExtendedKeyUsages.clear();
        for(String oidStr : userExtendedKeyUsages) {
            final KeyPurposeId keyPurpose;
            try {
                // Any parsing failure, whatever its type, is rethrown as IllegalArgumentException
                // with the original as its cause.
                keyPurpose = new KeyPurposeId(oidStr);
            } catch (Exception e) {
                throw new IllegalArgumentException("Неприпустимий формат OID розширеного призначення ключа: " + oidStr, e);
            }
            boolean addKeyPurpose = true;
            // The forcibly-allowed set is checked first, so its entries pass even though they
            // start with cipherBaseOid. Any other OID is refused when it is in
            // disallowedUserExtendedKeyUsages or its dotted id begins with the cipherBaseOid id.
            if(!forciblyAllowedUserExtendedKeyUsages.contains(keyPurpose.getId()) && (disallowedUserExtendedKeyUsages.contains(keyPurpose.getId()) || keyPurpose.getId().startsWith(DSTUObjectIdentifiers.cipherBaseOid.getId()))) {
                // With silentlyIgnoreDisallowedKeyPurposeId set, the refused OID is skipped and
                // the loop continues.
                if(!silentlyIgnoreDisallowedKeyPurposeId) {
                    throw new IllegalArgumentException("Недозволене розширене призначення ключа: " + keyPurpose);
                }
                addKeyPurpose = false;
            }
            if(addKeyPurpose) {
                this.userExtendedKeyUsages.add(keyPurpose);
            }
        }
        return this;
    }

    /**
     * Задает набор собственных расширений сертификата в запрос, заменяя ранее заданный.
     * Запрещенные расширения пропускаются.
     *
     * @param userExtensions - map, где в качестве ключа - OID расширения,
     * в качестве значения - значение расширения.
     * @return builder объект.
     * @throws IllegalArgumentException если OID задан некорректно или значение расширения пустое.
     */
    public CertificateRequestParametersBuilder setUserExtensions(Map<String, byte[]> userExtensions) throws IllegalArgumentException {
        // Cleared first, as with EKUs. An exception partway through leaves only the entries
        // accepted so far.
        this.userExtensions.clear();
        for(Map.Entry<String, byte[]> entry : userExtensions.entrySet()) {
            final ASN1ObjectIdentifier oid;
            try {
                oid = new ASN1ObjectIdentifier(entry.getKey());
            } catch (Exception e) {
                throw new IllegalArgumentException("Неприпустимий формат OID розширення: " + entry.getKey(), e);
            }
            // Refused OIDs are those in disallowedUserExtensions plus anything whose id begins
            // with the cipherBaseOid id. With silentlyIgnoreDisallowedExtensions set, such entries
            // are dropped without their value being checked. The null or empty value check below
            // applies only to accepted OIDs.
            if(disallowedUserExtensions.contains(oid.getId()) || oid.getId().startsWith(DSTUObjectIdentifiers.cipherBaseOid.getId())) {
                if(!silentlyIgnoreDisallowedExtensions) {
                    throw new IllegalArgumentException("Недозволене користувацьке розширення: " + oid.getId());
                }
            }
            else {
                final byte[] value = entry.getValue();

                // A null or zero-length value is refused even for an allowed OID.
                if(null == value || value.length == 0) {
                    throw new IllegalArgumentException("Неприпустиме значення користувацького розширення: " + oid.getId());
                }
                // User extensions are always non-critical. The bytes are wrapped as an OCTET
                // STRING exactly as given.
                this.userExtensions.put(oid, new X509Extension(false, new DEROctetString(value)));
            }
        }
        return this;
    }

    /**
     * User EKUs come first and the stamp purpose is appended last. The result is a new set, so
     * repeated build() calls do not accumulate stamp entries in userExtendedKeyUsages.
     */
    private LinkedHashSet<KeyPurposeId> createExtendedKeyUsage() {
        final LinkedHashSet<KeyPurposeId> extendedKeyUsages = new LinkedHashSet<KeyPurposeId>();
        extendedKeyUsages.addAll(userExtendedKeyUsages);

        if(digitalStamp) {
            extendedKeyUsages.add(new KeyPurposeId(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp.getId()));
        }

        return extendedKeyUsages;
    }

    /**
     * Создает объект параметров, содержащий все необходимые данные согласно заданным.
     *
     * @return параметры.
     * @throws IllegalStateException если не заданы все необходимые параметры.
     */
    public CertificateRequestParameters build() throws IllegalStateException {
        // These checks catch a builder on which setCertificateTemplate was never called. The
        // constructor leaves certTemplate and profile null and the map empty.
        if(null == certTemplate) {
            throw new IllegalStateException("Не заданий шаблон сертифіката.");
        }
        if(null == profile) {
            throw new IllegalStateException("Не заданий ідентифікатор профілю сертифіката.");
        }
        if(null == keyGenAlgorithmMap || keyGenAlgorithmMap.isEmpty()) {
            throw new IllegalStateException("Не заданий алгоритм генерації ключа.");
        }

        // Собираем расширения, устанавливаемые пользователем.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(userExtensions);

        // Устанавливаем имейл.
        if(email != null) {
            DERIA5String str = new DERIA5String(email);
            // The e-mail becomes the only rfc822Name in subjectAlternativeName.
            // subjectAlternativeName is refused as a user extension, so this is its only source.
            GeneralName name = new GeneralName(GeneralName.rfc822Name, str);

            DERSequence seq = new DERSequence(name);
            extensions.put(X509Extension.subjectAlternativeName,
                    new X509Extension(false,
                            new DEROctetString(seq)
                    )
            );
        }

        // Добавляем идентификатор профиля сертификата.
        extensions.put(DSTUObjectIdentifiers.ext_cipher_profile,
                new X509Extension(false,
                        new DEROctetString(
                                new DERSequence(profile.getProfileId()).getDEREncoded()
                        )
                )
        );


        // Добавляем скалярные subjectDirectoryAttributes.
        final Vector<Attribute> subjectDirAttrsVector = new Vector<Attribute>();
        // Добавляем DRFOU_Code subjectDirectoryAttribute.
        if(drfou != null) {
            // The attribute order in the vector is the order encoded in the sequence: DRFOU,
            // EDRPOU, EDDRUN, passport, external id, telephones.
            subjectDirAttrsVector.add(
                    new Attribute(DSTUObjectIdentifiers.DRFOU_Code,
                            new DERSet(
                                    new DERPrintableString(drfou)
                            )
                    )
            );
        }
        // Добавляем EDRPOU_Code subjectDirectoryAttribute.
        if(edrpou != null) {
            subjectDirAttrsVector.add(
                    new Attribute(DSTUObjectIdentifiers.EDRPOU_Code,
                            new DERSet(
                                    new DERPrintableString(edrpou)
                            )
                    )
            );
        }
        // Добавляем EDDRUN subjectDirectoryAttribute.
        if(eddrun != null) {
            subjectDirAttrsVector.add(
                    new Attribute(DSTUObjectIdentifiers.id_ce_EDDRUN,
                            new DERSet(
                                    new DERPrintableString(eddrun)
                            )
                    )
            );
        }
        // Добавляем паспорт subjectDirectoryAttribute.
        if(passport != null) {
            subjectDirAttrsVector.add(
                    new Attribute(DSTUObjectIdentifiers.passport,
                            new DERSet(
                                    DERStringFactory.getInstance(passport)
                            )
                    )
            );
        }
        // Добавляем идентификатор пользователя во внешней системе subjectDirectoryAttribute.
        if(externalUserId != null) {
            subjectDirAttrsVector.add(
                    new Attribute(DSTUObjectIdentifiers.extUserID,
                            new DERSet(
                                    DERStringFactory.getInstance(externalUserId)
                            )
                    )
            );
        }
        // Добавляем телефон(ы).
        if(null != telephoneNumbers && !telephoneNumbers.isEmpty()) {
            // All numbers go into a single telephoneNumber attribute as one SET, not one attribute
            // per number. Each element picks its own string type.
            ASN1EncodableVector v = new ASN1EncodableVector();
            for(String telephone : telephoneNumbers) {
                final ASN1Encodable enc;
                // A PrintableString is used when every character allows it. Otherwise the number
                // is encoded as UTF8String, so non-Latin text is still accepted.
                if(DERPrintableString.isPrintableString(telephone)) {
                    // Номер из печатных символов кодируется как PrintableString, иначе - как UTF8String.
                    enc = new DERPrintableString(telephone);
                }
                else {
                    enc = new DERUTF8String(telephone);
                }
                v.add(enc);
            }
            subjectDirAttrsVector.add(
                    new Attribute(DSTUObjectIdentifiers.id_at_telephoneNumber,
                            new DERSet(v)
                    )
            );
        }

        // Добавляем все установленные атрибуты.
        if(!subjectDirAttrsVector.isEmpty()) {
            // The extension is added only when at least one attribute exists, so an empty
            // SubjectDirectoryAttributes sequence is never encoded.
            SubjectDirectoryAttributes subjectDirAttrs = new SubjectDirectoryAttributes(subjectDirAttrsVector);
            extensions.put(X509Extension.subjectDirectoryAttributes,
                    new X509Extension(false,
                            new DEROctetString(subjectDirAttrs.getDEREncoded())
                    )
            );
        }

        // Создаем контейнер аттрибутов CSR.
        final X509AttributeSet attributes = new X509AttributeSet();
        // Добавляем pkcs_9_at_challengePassword аттрибут CSR запроса.
        if(null != challengePassword) {
            final ASN1Encodable enc;
            // Uses the same rule as telephones: PrintableString when every character allows it,
            // otherwise UTF8String.
            if(DERPrintableString.isPrintableString(challengePassword)) {
                enc = new DERPrintableString(challengePassword);
            }
            else {
                enc = new DERUTF8String(challengePassword);
            }
            X509Attribute attr = new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, enc);
            attributes.add(attr);
        }

        // Формируем набор расширенных назначений ключа.
        final Set<KeyPurposeId> extendedKeyUsage = createExtendedKeyUsage();

        // digitalStamp is passed on both as a flag and, through createExtendedKeyUsage, as an EKU
        // entry.
        return new CertificateRequestParameters(
                certTemplate, profile, subject, extendedKeyUsage, extensions, attributes, digitalStamp, keyGenAlgorithmMap
        );
    }
}
