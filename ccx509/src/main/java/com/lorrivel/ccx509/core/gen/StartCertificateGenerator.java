package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.NewKeyType;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Генератор сертификата для доступа к контроллеру центра сертификации (стартового сертификата).
 */
public class StartCertificateGenerator {

    /**
     * Проверяет цепочку сертификации подписчика на право создать стартовый сертификат.
     * @param signerCertPath цепочка сертификации подписчика.
     *
     * @throws CCX509ActionNotAllowedException если есть запрещающие правила.
     * @throws CCX509CertificateNotValidException если срок действия сертификата недостиг или истек.
     * @throws CCX509Exception в случае неудачной попытки доступа к PKI.
     */
    private void verifySignerCertRights(CertificationPath signerCertPath)
            throws CCX509ActionNotAllowedException, CCX509CertificateNotValidException, CCX509Exception {
        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ISSUE_START_CERTIFICATE;
        CertificationPathValidator validator = x509Mgr.getCertPathValidator(op);
        // The signer chain is checked for the ISSUE_START_CERTIFICATE operation as of the current
        // time, with revocation checking turned on in this validator's parameters.
        validator.getParameters().setSkipRevocationCheck(false);
        validator.validate(op, signerCertPath, new Date());
    }

    /**
     * Создает генератора стартового сертификата.
     * @param x509Mgr
     * @param certRequestParams
     *
     * @throws CCX509ActionNotAllowedException если правила запрещают создание стартового сертификата.
     * @throws CCX509CertificateNotValidException если сертификат из цепочки сертификации подписчика недействителен.
     * @throws CCX509NoActiveKeyException если активный ключ подписи не установлен.
     * @throws CCX509Exception если произошла ошибка инициализации генератора.
     */
    public StartCertificateGenerator(KeyMediaProvider signerKeyMedia, KeyMediaProvider subjectKeyMedia,
                                     X509Manager x509Mgr, CertificateRequestParameters certRequestParams)
            throws CCX509ActionNotAllowedException, CCX509CertificateNotValidException,
            CCX509NoActiveKeyException, CCX509Exception {
        this.signerKeyMedia = signerKeyMedia;
        this.subjectKeyMedia = subjectKeyMedia;
        this.certRequestParams = certRequestParams;
        certTemplate = (CertificateTemplateImpl)certRequestParams.getTemplate();
        certProfile = (CertificateTemplateImpl.ProfileDescriptor)certRequestParams.getProfile();
        this.x509Mgr = x509Mgr;

        // Субъект стартового сертификата:
        subject = X509NameUtils.toX509Name(certRequestParams.getSubject());

        // Если есть действующий ключ подписи, тогда строим цепочку сертификации для
        // соответствующего действующему ключу сертификата.
        KeyIdentifier activeSignerKeyId = signerKeyMedia.get_active_key_id();

        // Fails before any path building, so no chain lookup runs without an active signing key.
        if(activeSignerKeyId==null)
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ цифрового підпису.");

        // Поиск сертификатов и построение цепочки сертификатов:
        CertificateSelector selector = new CertificateSelector(activeSignerKeyId);
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        // The chain is built from the active key's identifier; its user certificate later supplies
        // the issuer name, the authority key ID and the signing key ID.
        signerCertPath = pathBuilder.buildPath(selector);

        // Проверка права действующего ключа создать сертификат:
        verifySignerCertRights(signerCertPath);
    }

    /**
     * A HashSet drops certificates that appear in both the template and the signer chain, based on
     * CCX509Certificate equality; the insertion order is not kept.
     */
    private Collection<CCX509Certificate> createCertList() throws CCX509CertificateLoadException{
        HashSet<CCX509Certificate> certList = new HashSet<CCX509Certificate>();
        certList.addAll(certTemplate.getCertificates());
        certList.addAll(signerCertPath.getCertificates());
        return certList;
    }

    /**
     * Создает и возвращает стартовый сертификат управления контроллером центра сертификации.
     *
     * @throws IllegalStateException    если в профиле или шаблоне нет поддерживаемых параметров ключей связи
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509Exception случились ошибки
     */
    public CCX509CertificateInfo generateCertificate(NewKeyType newKeyType)
            throws IllegalStateException, CCX509UnsupportedAlgorithmException, CCX509Exception {

        // Only SIGNATURE and SIGNATURE_AND_AGREEMENT produce a signature key; every other value,
        // null included, produces a key agreement key.
        KeyType keyType = (newKeyType==NewKeyType.SIGNATURE || newKeyType==NewKeyType.SIGNATURE_AND_AGREEMENT)
                ? KeyType.SIGNATURE : KeyType.KEY_AGREEMENT;

        // Copied so that adding extensions does not change the request parameters' own map.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(certRequestParams.getExtensions());

        LinkedHashSet<KeyPurposeId> extendedKeyUsage = new LinkedHashSet<KeyPurposeId>(certRequestParams.getExtendedKeyUsage());

        if(newKeyType==NewKeyType.SIGNATURE_AND_AGREEMENT){
            // Достанем описание параметров генерации ключей связи:
            ASN1ObjectIdentifier profileAgreementParamsId = certProfile.getAgreementParametersId();
            if(profileAgreementParamsId==null)
                throw new IllegalStateException("У профілі сертифіката не задана можливість використання ключів зв'язку.");

            AlgorithmIdentifier profileAgreementAlgId = (AlgorithmIdentifier)certTemplate.getCryptoParameters().get(profileAgreementParamsId);
            if(profileAgreementAlgId==null)
                throw new IllegalStateException(String.format("У шаблоні сертифікатів відсутні потрібни криптопараметри ключів зв'язку: %s.",
                        profileAgreementParamsId.getId()));

            DSTU4145AlgorithmIdentifier algId;
            try{
                // Identifiers that are not DSTU 4145 make getInstance throw
                // IllegalArgumentException, which is rethrown as the IllegalStateException this
                // method documents.
                algId = DSTU4145AlgorithmIdentifier.getInstance(profileAgreementAlgId);
            }catch(IllegalArgumentException exc){
                throw new IllegalStateException(String.format("Непідтримуваний алгоритм ключів зв'язку: %s.", profileAgreementAlgId.getAlgorithm().getId()));
            }

            // Non-critical extension whose value is the DER encoding of the agreement algorithm
            // identifier.
            X509Extension ext = new X509Extension(false,
                    new DEROctetString(algId.getDEREncoded()));
            extensions.put(DSTUObjectIdentifiers.id_ext_cipher_DHParameters, ext);

            if(newKeyType==NewKeyType.SIGNATURE_AND_AGREEMENT)
                extendedKeyUsage.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys.getId()));
        }

        // Добавим в ExtendedKeyUsage признак стартового сертификата:
        extendedKeyUsage.add(new KeyPurposeId(DSTUObjectIdentifiers.tempCertificate.getId()));

        // Генерируем ключи субъекта:
        RequestAndCertGenHelper genHelper = new RequestAndCertGenHelper(subjectKeyMedia, certRequestParams);
        genHelper.generateKey(keyType, extendedKeyUsage);
        // From here on the helper's extension map is used, and the AuthorityKeyIdentifier below is
        // added to it.
        extensions = genHelper.getExtensions();
        extendedKeyUsage=null;

        // Создаем расширение AuthorityKeyId и добавляем его в extensions:
        CCX509Certificate signerCert = signerCertPath.getUserCert();
        // The signer's subject key ID is used here and again at init_sign, so the certificate
        // references the same key that signs it.
        X509Extension ext = new X509Extension(false,
                new DEROctetString(new AuthorityKeyIdentifier(signerCert.getSubjectKeyID())));
        extensions.put(X509Extension.authorityKeyIdentifier, ext);

        // Формируем TBSCertificate:
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        // Issuer equals the signer's subject name so the new certificate chains to the signer
        // certificate.
        gen.setIssuer(signerCert.getCertificate().getSubject());
        // The serial is the millisecond clock value, so it is always positive and grows with issue
        // time.
        gen.setSerialNumber(new DERInteger(BigInteger.valueOf(System.currentTimeMillis())));
        gen.setSubject(subject);
        gen.setStartDate(new DERUTCTime(new Date()));

        // Задаем окончание сертификата через defaultValidityPeriod дней:
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.add carries across month ends, e.g. an issue on the 25th of a 30-day month with
        // 10 days ends on the 5th of the next month.
        cal.add(Calendar.DAY_OF_MONTH, defaultValidityPeriod);
        gen.setEndDate(new DERUTCTime(cal.getTime()));

        // Открытый ключ субъекта:
        SubjectPublicKeyInfo subjectPubKeyInfo = genHelper.getSubjectPubKeyInfo();

        gen.setSubjectPublicKeyInfo(subjectPubKeyInfo);
        gen.setExtensions(X509ExtensionsHelper.generateExtensions(extensions));


        // Подготавливаем данные:
        SignatureProvider sigProv = signerKeyMedia.init_sign(new KeyIdentifier(signerCert.getSubjectKeyID()));
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigProv.getAlgorithmOID());

        // Must be set before generateTBSCertificate, because the signature algorithm is part of
        // the signed body.
        gen.setSignature(sigAlgId);

        TBSCertificateStructure tbsCert = gen.generateTBSCertificate();

        // Подписываем тело сертификата:
        sigProv.update(tbsCert.getDEREncoded());
        byte[] sigBytes = sigProv.generate_signature();

        // Формируем DER последовательность сертификата:
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Certificate order is fixed: tbsCertificate, signatureAlgorithm, signatureValue; the same
        // sigAlgId appears in both places.
        v.add(tbsCert);
        v.add(sigAlgId);
        // The bit string holds the DER octet string wrapping the signature bytes, not the bare
        // bytes.
        v.add(new DERBitString(new DEROctetString(sigBytes)));
        CCX509Certificate startCert = CCX509Certificate.getInstance(new DERSequence(v));

        // Добавляем стартовый сертификат в контейнер ключа.
        subjectKeyMedia.add_certificate(startCert);

        // Дополнительно сохраняем сертификаты шаблона и цепочки подписчика:
        Iterator<CCX509Certificate> itCertificates = createCertList().iterator();
        while(itCertificates.hasNext()){
            CCX509Certificate cert = itCertificates.next();
            subjectKeyMedia.add_certificate(cert);
        }

        return startCert;
    }

    /** Менеджер инфраструктуры открытых ключей. */
    private final X509Manager x509Mgr;

    /** Параметры запроса сертификата. */
    private CertificateRequestParameters certRequestParams;

    /** Шаблон сертификатов ЦС. */
    private CertificateTemplateImpl certTemplate;

    /** Профиль генерируемого сертификата. */
    private CertificateTemplateImpl.ProfileDescriptor certProfile;

    /** Хранилище ключей и сертификатов субъекта. */
    private KeyMediaProvider subjectKeyMedia;

    /** Хранилище ключей и сертификатов, в котором ведется поиск ключа подписи. */
    private KeyMediaProvider signerKeyMedia;

    /** Субъект сертификата. */
    private X509Name subject;

    /** Цепочка сертификации подписчика, который изготавливает сертификат. */
    private CertificationPath signerCertPath;

    /** Время действия стартового сертификата по умолчанию в днях. */
    private static int defaultValidityPeriod = 10;
}
