/*
 * Parses a DER ContentInfo that carries CMS EnvelopedData version 2, keeping the key-agreement
 * recipient entries, the originator certificates and CRLs, the encrypted content info and any
 * unprotected attributes, and then decrypts the content for a local recipient. Decryption runs
 * from doDecrypt, which accepts only GOST 28147 CFB or OFB content. findCompatibleRecipients then
 * pairs a recipient entry with a private key from keyProvider and a certificate from x509Mgr's
 * path builder. decryptEphemeralKey derives a key-encryption key by DSTU 4145 Diffie-Hellman
 * against the originator's public key, given inline or through a certificate, and unwraps the
 * content key that Gost28147StreamProcessor uses. The static enableCertificateVerification flag,
 * shared by all instances, switches path validation of both parties on or off.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.EncryptedDocument;
import com.lorrivel.ccx509.OriginatorAndRecipientInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.DataIntegrityException;
import com.lorrivel.ccx509.core.crypto.agreement.DHKeyAgreementFactory;
import com.lorrivel.ccx509.core.crypto.agreement.DSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.EncryptedContentInfo;
import ply.bouncycastle.asn1.cms.EnvelopedData;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import ply.bouncycastle.asn1.cms.OriginatorInfo;
import ply.bouncycastle.asn1.cms.OriginatorPublicKey;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientInfo;
import ply.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Реализация интерфейса {@link com.lorrivel.ccx509.EncryptedDocument}. Данный класс
 * обеспечивает расшифровывание данных, найдя в них соответствующие сертификату 
 * данные.
 */
public class PKCS7EnvelopedDocument implements EncryptedDocument {

    /** Флаг - включена ли проверка сертификата */
    public static boolean enableCertificateVerification = true;

    /**
     * Set only by parseOriginatorInfo; stays null when the document has no OriginatorInfo or its
     * certificate set fails to parse. When non-null, both private findCertificate overloads hand
     * it to the path builder as extra candidate certificates.
     */
    private Collection<CCX509Certificate> originatorCertificates;
    /**
     * Filled from the OriginatorInfo CRL set; stays null when OriginatorInfo is absent or its CRL
     * set fails to parse.
     */
    private Collection<DSTUCrl> originatorCrls;
    /**
     * Built in the constructor in document order; construction fails rather than leave it empty,
     * so every instance holds at least one entry.
     */
    private final Collection<KeyAgreeRecipientInfo> recipientInfos;
    /**
     * Its encryptedContent being present or absent decides which decrypt method is allowed.
     */
    private EncryptedContentInfo encryptedContentInfo;
    /**
     * Null when the document carries no unprotected attributes, empty only for an empty attribute
     * set.
     */
    private Collection<Attribute> unprotectedAttributes;
    private final X509Manager x509Mgr;
    private final KeyMediaProvider keyProvider;

    /**
     * Selects the certificate by issuer name and serial number, passing the serial as a positive
     * integer. It then asks the manager's path builder for a path. Certificates shipped in the
     * document are added to the builder's parameters first, so a sender's certificate that is not
     * in the local store can still be found. A failed build surfaces as
     * CCX509CertificateLoadException.
     */
    private CertificationPath findCertificate(IssuerAndSerialNumber issuerAndSerial)
            throws CCX509CertificateLoadException {
        CertificateSelector selector = new CertificateSelector();
        selector.setIssuerAndSerial(
                issuerAndSerial.getName(),
                issuerAndSerial.getSerialNumber().getPositiveValue());
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        if (originatorCertificates != null) {
            CertificationPathBuilderParameters buildParams = pathBuilder.getParameters();
            buildParams.setCertificates(originatorCertificates);
        }
        CertificationPath certPath = pathBuilder.buildPath(selector);
        return certPath;
    }

    /**
     * Same lookup as the issuer-and-serial overload, but the selector matches on the subject key
     * identifier.
     */
    private CertificationPath findCertificate(KeyIdentifier subjectKeyId)
            throws CCX509CertificateLoadException {
        CertificateSelector selector = new CertificateSelector(subjectKeyId);
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        if (originatorCertificates != null) {
            CertificationPathBuilderParameters buildParams = pathBuilder.getParameters();
            buildParams.setCertificates(originatorCertificates);
        }
        CertificationPath certPath = pathBuilder.buildPath(selector);
        return certPath;
    }

    /**
     * Any identifier type other than ISSUER_AND_SERIAL_NUMBER is treated as a subject key
     * identifier. The argument is cast to CertificateIdentifier, so it must be that
     * implementation. The result is the user certificate of the built path, not the whole chain.
     */
    @Override
    public CCX509CertificateInfo findCertificate(CertificateIdentifierInfo certId)
            throws CCX509CertificateLoadException {

        CertificateIdentifierInfo.CertificateIdentifierType certType = certId.getType();
        if (certType == CertificateIdentifierInfo.CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER) {
            return findCertificate(((CertificateIdentifier)certId).getIssuerAndSerialNumber()).getUserCert();
        } else {
            return findCertificate(((CertificateIdentifier)certId).getSubjectKeyIdentifier()).getUserCert();
        }
    }

    /**
     * Keeps only entries whose key-encryption algorithm is one of the two DSTU single-pass DH
     * schemes with GOST 28147 wrap (NULL parameters) as its parameter. For each such entry it
     * walks the encrypted keys looking for one whose recipient has a private key on the key media.
     * Entries identified by issuer and serial are added, stopping at the first when singleOnly is
     * set. An entry found through a recipient key identifier ends the search at once whatever
     * singleOnly says. Lookup failures and malformed entries are logged and skipped, so the result
     * may be empty but never null.
     */
    private Collection<RecipientInformation> findCompatibleRecipients(
            Collection<KeyAgreeRecipientInfo> recipientInfoList, boolean singleOnly) {

        ArrayList<RecipientInformation> recipientInformationList = new ArrayList<RecipientInformation>();
        Iterator<KeyAgreeRecipientInfo> itRecipientInfoList = recipientInfoList.iterator();
        while(itRecipientInfoList.hasNext()) {
            KeyAgreeRecipientInfo kari = itRecipientInfoList.next();
            AlgorithmIdentifier keyEncryptionAlgId = kari.getKeyEncryptionAlgorithm();
            // Проверяем - поддерживаем ли мы такой алгоритм шифрования ключей?
            if ((keyEncryptionAlgId.getAlgorithm().
                    equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme) ||
                keyEncryptionAlgId.getAlgorithm().
                    equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme)) &&
                keyEncryptionAlgId.getParameters() != null)
            {
                // A parameters field that does not decode as an AlgorithmIdentifier throws
                // IllegalArgumentException, which drops this entry instead of failing the whole
                // search.
                try {
                    AlgorithmIdentifier keyWrapAlgId
                            = AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
                    if (!keyWrapAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_wrap) ||
                            !(keyWrapAlgId.getParameters() instanceof DERNull))
                        // Нам такой вариант не подойдет, смотрим другие
                        continue;
                } catch (IllegalArgumentException e) {
                    // Неизвестный или неподходящий формат, смотрим другие
                    DebugHelper.println(e);
                    DebugHelper.println("Invalid keyEncryptionAlgorithm encountered: " + e);
                    continue;
                }
            }
            else continue;
            // An entry without an encrypted-key sequence cannot yield a key, so the search moves
            // on to the next entry.
            ASN1Sequence recipientEncryptedKeys = kari.getRecipientEncryptedKeys();
            if (recipientEncryptedKeys == null) {
                continue;
            }
            // Each encrypted key is tried on its own; a bad element only skips that index.
            for (int index = 0; index < recipientEncryptedKeys.size(); index++) {
                CCX509Certificate cert;
                DSTUPrivateKey privateKey;
                try {
                    DEREncodable obj = recipientEncryptedKeys.getObjectAt(index);
                    RecipientEncryptedKey recipientEncryptedKey
                            = RecipientEncryptedKey.getInstance(obj);
                    KeyAgreeRecipientIdentifier keyAgreeRecipientIdentifier
                            = recipientEncryptedKey.getIdentifier();
                    IssuerAndSerialNumber issuerAndSerial
                            = keyAgreeRecipientIdentifier.getIssuerAndSerialNumber();
                    try {
                        if (issuerAndSerial != null) {
                            // The certificate is resolved first because the private key is looked
                            // up by the certificate's subject key identifier; a certificate that
                            // cannot be found raises a load exception caught below.
                            cert = findCertificate(issuerAndSerial).getUserCert();
                            KeyIdentifier subjectKeyId = new KeyIdentifier(cert.getSubjectKeyID());
                            privateKey = keyProvider.dstu4145dhGetPrivateKey(subjectKeyId);
                            // No matching private key means this recipient is someone else; the
                            // index is skipped without logging.
                            if (privateKey != null) {
                                RecipientInformation recipientInformation = new RecipientInformation(
                                        kari, recipientEncryptedKey, cert, privateKey);
                                recipientInformationList.add(recipientInformation);
                                if (singleOnly)
                                    return recipientInformationList;
                            }
                        } else {
                            // With no issuer and serial, the recipient must be named by a
                            // recipient key identifier; any other form is logged and skipped.
                            RecipientKeyIdentifier recipientKeyId
                                    = keyAgreeRecipientIdentifier.getRKeyID();
                            if (recipientKeyId == null) {
                                // неизвестный метод идентификации получателя
                                DebugHelper.println(MessageFormat.format(
                                        "Unknown recipient identification method at index {0,number}.",
                                        index));
                                continue;
                            }
                            KeyIdentifier subjectKeyId = new KeyIdentifier(
                                    recipientKeyId.getSubjectKeyIdentifier().getOctets());
                            // The key is looked up before the certificate, so recipients that are
                            // not on this key media are skipped without a certificate search.
                            privateKey = keyProvider.dstu4145dhGetPrivateKey(subjectKeyId);
                            if (privateKey == null)
                                // ключа с таким идентификатором нет, переходим к другому получателю
                                continue;
                            // The certificate is still required because later verification and
                            // RecipientInformation need it; if it cannot be found the load
                            // exception is logged and the index skipped.
                            cert = findCertificate(subjectKeyId).getUserCert();
                            RecipientInformation recipientInformation = new RecipientInformation(
                                    kari, recipientEncryptedKey, cert, privateKey);
                            recipientInformationList.add(recipientInformation);
                            return recipientInformationList;
                        }
                    } catch (CCX509CertificateLoadException e) {
                        // Неправильный узел получателя, пойдем другим путем
                        DebugHelper.println(e.getLocalizedMessage());
                    }
                } catch(IllegalArgumentException e) {
                    DebugHelper.println(e);
                    DebugHelper.println(MessageFormat.format(
                            "Invalid recipientEncryptedKey at index {0,number}.",
                            index));
                }
            }
        }
        return recipientInformationList;
    }

    /**
     * Returns an empty list, never null, for a null set; elements are converted in set order
     * through CCX509Certificate.getInstance.
     */
    private Collection<CCX509Certificate> parseCertificateSet(ASN1Set set) {
        ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
        if (set != null) {
            Enumeration en = set.getObjects();
            while (en.hasMoreElements()) {
                Object obj = en.nextElement();
                CCX509Certificate cert = CCX509Certificate.getInstance(obj);
                certificates.add(cert);
            }
            return certificates;
        }
        return certificates;
    }

    /**
     * Same contract as parseCertificateSet: an empty list for a null set, otherwise one DSTUCrl
     * per element in set order.
     */
    private Collection<DSTUCrl> parseCrlSet(ASN1Set set) {
        ArrayList<DSTUCrl> crls = new ArrayList<DSTUCrl>();
        if (set != null)
        {
            Enumeration en = set.getObjects();
            while(en.hasMoreElements()) {
                Object obj = en.nextElement();
                DSTUCrl crl = DSTUCrl.getInstance(obj);
                crls.add(crl);
            }
            return crls;
        } else
            return crls;
    }

    /**
     * The two sets are parsed independently: a format error in one leaves only that field null,
     * and a null OriginatorInfo leaves both null. Bad originator data therefore never rejects the
     * document; lookups just fall back to the local store.
     */
    private void parseOriginatorInfo(OriginatorInfo oi) {
        if (oi != null) {
            try {
                originatorCertificates = parseCertificateSet(oi.getCertificates());
            } catch(IllegalArgumentException e) {
                // Ошибка формата игнорируется
            }
            try {
                originatorCrls = parseCrlSet(oi.getCRLs());
            } catch(IllegalArgumentException e) {
                // Ошибка формата игнорируется
            }
        }
    }

    /**
     * Each element must be a RecipientInfo whose choice is key agreement, since its info is cast
     * to KeyAgreeRecipientInfo; the set must not be null.
     */
    private Collection<KeyAgreeRecipientInfo> convertSetToRecipientInfoList(ASN1Set recipient_info_set)
    {
        Collection<KeyAgreeRecipientInfo> recipient_info_list = new ArrayList<KeyAgreeRecipientInfo>();

        Enumeration en = recipient_info_set.getObjects();
        while(en.hasMoreElements()) {
            DEREncodable der_obj = (DEREncodable)en.nextElement();
            RecipientInfo ri = RecipientInfo.getInstance(der_obj);
            KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo)ri.getInfo();
            recipient_info_list.add(kari);
        }
        return recipient_info_list;
    }

    /**
     * ply.bouncycastle's KeyAgreeRecipientInfo reads no originator given by IssuerAndSerialNumber
     * (an untagged SEQUENCE, as PKCS7EnvelopeCreator writes it for the sender's static key), so
     * that form is read here; any other goes through KeyAgreeRecipientInfo as before.
     */
    private static KeyAgreeRecipientInfo readKeyAgreeRecipientInfo(RecipientInfo recipientInfo) {
        DERObject info = recipientInfo.getDERObject();
        // Tag [1] is the key-agreement choice of RecipientInfo; its SEQUENCE is implicitly tagged,
        // hence the false flag when unwrapping. Element 0 is the version and element 1 the
        // explicit [0] originator.
        if (info instanceof ASN1TaggedObject && ((ASN1TaggedObject) info).getTagNo() == 1) {
            ASN1Sequence seq = ASN1Sequence.getInstance((ASN1TaggedObject) info, false);
            DERObject originator = ((ASN1TaggedObject) seq.getObjectAt(1)).getObject();
            // Inside the originator choice, only the issuer-and-serial form is an untagged
            // SEQUENCE; the key-identifier and inline-key forms are tagged and fall through.
            if (originator instanceof ASN1Sequence) {
                int index = 2;
                ASN1OctetString ukm = null;
                // The optional ukm is an explicit [1] tag; when present, every later element
                // shifts by one. Example: without ukm the algorithm is at 2 and the encrypted keys
                // at 3; with ukm they are at 3 and 4.
                if (seq.getObjectAt(index) instanceof ASN1TaggedObject) {
                    ukm = ASN1OctetString.getInstance((ASN1TaggedObject) seq.getObjectAt(index++), true);
                }
                return new KeyAgreeRecipientInfo(
                        new OriginatorIdentifierOrKey(IssuerAndSerialNumber.getInstance(originator)), ukm,
                        AlgorithmIdentifier.getInstance(seq.getObjectAt(index)),
                        ASN1Sequence.getInstance(seq.getObjectAt(index + 1)));
            }
        }
        return KeyAgreeRecipientInfo.getInstance(recipientInfo.getInfo());
    }

    /**
     * Создает {@link EncryptedDocument} на основе предоставленной
     * информации и ключей.
     * 
     * @param x509Mgr a manager of X509 certificates.
     * @param keyProvider a provider of the recipients keys.
     * @param envelopedData an asn1-representation of the encrypted document.
     * @throws CCX509InvalidFormatException
     */
    protected PKCS7EnvelopedDocument(
            X509Manager x509Mgr,
            KeyMediaProvider keyProvider,
            EnvelopedData envelopedData)
            throws CCX509InvalidFormatException {

        this.x509Mgr = x509Mgr;
        this.keyProvider = keyProvider;

        // Only version 2 is accepted; any other value rejects the document before anything else is
        // parsed.
        int version = envelopedData.getVersion().getPositiveValue().intValue();
        if (version != 2) {
            throw new CCX509InvalidFormatException(
                    MessageFormat.format(
                    "Непідтримувана версія зашифрованого документа: {0,number}.",
                    version));
        }

        // Сертификаты и СОС отправителя
        OriginatorInfo originatorInfo = envelopedData.getOriginatorInfo();
        // Originator data is parsed before recipients and never throws, so format errors there are
        // tolerated while recipient errors are not.
        parseOriginatorInfo(originatorInfo);

        // RecipientInfos
        recipientInfos = new ArrayList<KeyAgreeRecipientInfo>();
        ASN1Set set = envelopedData.getRecipientInfos();
        Enumeration en = set.getObjects();
        // Unlike originator info, one unparseable recipient entry rejects the whole document.
        while (en.hasMoreElements()) {
            try {
                Object obj = en.nextElement();
                RecipientInfo recipientInfo = RecipientInfo.getInstance(obj);
                KeyAgreeRecipientInfo kari = readKeyAgreeRecipientInfo(recipientInfo);
                recipientInfos.add(kari);
            } catch (IllegalArgumentException e) {
                // Встретилась неизвестная структура внутри RecipientInfo
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат структури 'RecipientInfo'.", e);
            }
        }
        if (recipientInfos.isEmpty()) {
            throw new CCX509InvalidFormatException(
                    "Неприпустимий формат зашифрованого документа: "
                    + "відсутня інформація про одержувача(ів).");
        }

        // Stored as is; its algorithm and content are checked only when decrypting.
        encryptedContentInfo = envelopedData.getEncryptedContentInfo();

        // UnprotectedAtributes
        set = envelopedData.getUnprotectedAttrs();
        // Attributes are optional; a malformed attribute rejects the document rather than being
        // skipped.
        if (set != null) {
            unprotectedAttributes = new ArrayList<Attribute>();
            try {
                en = set.getObjects();
                while (en.hasMoreElements()) {
                    Attribute attr = Attribute.getInstance(en.nextElement());
                    unprotectedAttributes.add(attr);
                }
            } catch (IllegalArgumentException e) {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат списка атрибутів.", e);
            }
        }
    }

    /**
     * Возвращает новый экземпляр {@link PKCS7EnvelopedDocument}.
     * @param x509Mgr is certificate manager.
     * @param keyProvider is provider of keys.
     * @param documentBytes is a der-encoded bytes of encrypted document.
     * @return an instance of {@link PKCS7EnvelopedDocument}.
     * @throws com.lorrivel.ccx509.CCX509InvalidFormatException
     */
    public static PKCS7EnvelopedDocument getInstance(
            X509Manager x509Mgr,
            KeyMediaProvider keyProvider,
            byte[] documentBytes)
            throws CCX509InvalidFormatException {

        // Convenience overload; the whole array is treated as the document stream.
        ByteArrayInputStream bis = new ByteArrayInputStream(documentBytes);
        return getInstance(x509Mgr, keyProvider, bis);
    }

    public static PKCS7EnvelopedDocument getInstance(
            X509Manager x509Mgr,
            KeyMediaProvider keyProvider,
            InputStream document)
                throws CCX509InvalidFormatException {
        try {
            // ContentInfo
            ASN1InputStream ais = new ASN1InputStream(document);
            // Only the first ASN.1 object is read; bytes after it are ignored. Closing the
            // ASN1InputStream also closes the caller's stream.
            DERObject obj = ais.readObject();
            ais.close();
            ContentInfo contentInfo = ContentInfo.getInstance(obj);
            // Guards against getInstance producing no ContentInfo, so the content-type check below
            // never sees null.
            if (contentInfo == null)
            {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат зашифрованого документа.");
            }

            // Only the CMS envelopedData content type is accepted; signed or plain data is
            // rejected with its OID in the message.
            if (!contentInfo.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
                throw new CCX509InvalidFormatException(MessageFormat.format(
                        "Неприпустимий формат зашифрованого документа. " +
                        "Невірний тип вмісту: {0}.",
                        contentInfo.getContentType().getId()));
            }
            DEREncodable content = contentInfo.getContent();
            if (content == null) {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат ашифрованого документа: " +
                        "відсутній вміст.");
            }

            // EnvelopedData
            try {
                // Format errors in the EnvelopedData body map to CCX509InvalidFormatException;
                // exceptions thrown by the constructor itself propagate unchanged.
                EnvelopedData envelopedData = EnvelopedData.getInstance(content);
                return new PKCS7EnvelopedDocument(x509Mgr, keyProvider, envelopedData);
            } catch (IllegalArgumentException e) {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат зашифрованого документа: "
                        + "помилка у форматі EnvelopedData.");
            }
        } catch (IOException e) {
            // IO failures and structural errors from reading the outer ContentInfo both become
            // CCX509InvalidFormatException with the cause kept.
            throw new CCX509InvalidFormatException(
                    "Неприпустимий формат зашифрованого документа.", e);
        } catch (IllegalArgumentException e) {
            throw new CCX509InvalidFormatException(
                    "Неприпустимий формат зашифрованого документа.", e);
        }
    }

    /**
     * Расшифровывает ephemeral-ключ, которым зашифрованы данные.
     * Расшифровывание происходит с
     * использованием секретного ключа получателя, открытого
     * ключа отправителя и алгоритма расшифровывания, задействованного
     * отправителем. Если включена проверка сертификатов, то перед
     * расшифровкой ключа производится проверка сертификата получателя
     * на корректность.
     * 
     * @param originPubKey is a DSTU public key of the originator.
     * @param recipientPrivateKey is a DSTU private key of the recipient (which
     *        corresonds to the DSTU public key in the corresponded
     *        recipient sertificate).
     * @param recipientCert is a certificate of the recipient.
     * @param keyEncryptionAlgId is an identificator of algorithm that were used
     *        by originator to encrypt the ephemeral key.
     * @param recipientEncryptedKey is an encrypted ephemeral-key.
     * @param ukmOctets is a user keying material. Can be null.
     * @return an ephemeral decrypted key.
     * @throws com.lorrivel.ccx509.CCX509InvalidFormatException
     * @throws com.lorrivel.ccx509.CCX509CipherException
     */
    private G28147Key decryptEphemeralKey(
            DSTUPublicKey originPubKey,
            DSTUPrivateKey recipientPrivateKey,
            CCX509Certificate recipientCert,
            AlgorithmIdentifier keyEncryptionAlgId,
            RecipientEncryptedKey recipientEncryptedKey,
            ASN1OctetString ukmOctets)
                throws CCX509InvalidFormatException,
                       CCX509CipherException,
                       CCX509CertificateNotValidException,
                       CCX509Exception {

        try {
            byte[] ukm = ukmOctets == null ? null : ukmOctets.getOctets();

            // When verification is on, a path is built for the recipient's own certificate with a
            // keyAgreement key-usage requirement and validated for DECRYPT. A certificate lacking
            // that usage, or an invalid path, stops decryption before any key material is used.
            if (enableCertificateVerification) {
                // Ищем сертификат получателя, просто для проверки
                CertificateSelector selector = new CertificateSelector(recipientCert.getSubjectKeyId());
                // бит keyAgreement
                selector.setKeyUsage(new int[]{4});
                CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
                CertificationPath recipientCertPath = pathBuilder.buildPath(selector);

                // Проверяем сертификат получателя на коррекность
                CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.DECRYPT;
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, recipientCertPath);
            }

            // The key-encryption algorithm's parameters name the wrap algorithm. For entries from
            // findCompatibleRecipients this is always GOST 28147 wrap, and its OID is fed into the
            // key derivation.
            Gost28147AlgorithmIdentifier wrapAlgId = Gost28147AlgorithmIdentifier.getInstance(
                    keyEncryptionAlgId.getParameters());
            ASN1ObjectIdentifier wrapAlgOid = wrapAlgId.getAlgorithm();
            // The DH variant, cofactor or standard, is chosen from the key-encryption OID, so the
            // same pair of keys yields different KEKs under the two schemes.
            DSTUDHKeyAgreement protocol = DHKeyAgreementFactory.getInstance(
                    keyEncryptionAlgId.getAlgorithm());
            protocol.init(recipientPrivateKey);
            // The KEK is derived from the recipient's private key, the originator's public key and
            // the optional ukm; a null ukm is passed through unchanged.
            G28147Key kek = (G28147Key) protocol.generate_secret_key(originPubKey, wrapAlgOid, ukm);
            byte[] encryptedKeyBytes = recipientEncryptedKey.getEncryptedKey().getOctets();
            // The S-box comes from the recipient's domain parameters, so sender and recipient must
            // share it for the unwrap to succeed. An integrity failure during unwrap means a wrong
            // key or corrupted data and is reported as a cipher error.
            G28147Sblock sbox = recipientPrivateKey.getParams().getSblock();
            byte[] decryptedKey = Gost28147Wrap.unwrap(encryptedKeyBytes, kek, sbox);
            return new G28147Key(decryptedKey);
        } catch (IllegalArgumentException e) {
            // В зашифрованном документе не распознанная структура
            throw new CCX509InvalidFormatException(
                    "Неприпустимий формат алгоритма шифрування ключів "
                    + "у зашифрованому документі.", e);
        } catch (InvalidKeyException e) {
            // Ошибка при расшифровке данных в документе
            throw new CCX509CipherException(
                    "Помилка розшифрування зашифрованого документа.", e);
        } catch (DataIntegrityException e) {
            // Ошибка при расшифровке данных в документе
            throw new CCX509CipherException(
                    "Помилка розшифрування сеансового ключа.", e);
        }
    }

    private G28147Key decryptEphemeralKey(
            RecipientInformation recipientInfo,
            CCX509Certificate originatorCert)
                throws CCX509InvalidFormatException,
                       CCX509CipherException,
                       CCX509CertificateNotValidException,
                       CCX509Exception {

        // Used when the originator is identified by certificate: the DH public key is taken from
        // that certificate and combined with the recipient entry's algorithm and ukm.
        DSTUPublicKey originatorPubKey
                = originatorCert.getCertificate().getDSTUPublicKey();
        AlgorithmIdentifier keyEncryptionAlgId
                = recipientInfo.keyAgreeRecipientInfo.getKeyEncryptionAlgorithm();
        ASN1OctetString userKeyingMaterial
                = recipientInfo.keyAgreeRecipientInfo.getUserKeyingMaterial();
        return decryptEphemeralKey(originatorPubKey,
                                   recipientInfo.recipientPrivateKey,
                                   recipientInfo.recipientCertificate,
                                   keyEncryptionAlgId,
                                   recipientInfo.recipientEncryptedKey,
                                   userKeyingMaterial);
    }

    private G28147Key decryptEphemeralKey(
            RecipientInformation recipientInfo,
            OriginatorPublicKey originatorPublicKey)
                throws CCX509CipherException,
                       CCX509InvalidFormatException,
                       CCX509CertificateNotValidException,
                       CCX509Exception {

        AlgorithmIdentifier originatorPubKeyAlgId = originatorPublicKey.getAlgorithm();
        byte[] originatorPublicKeyBytes = null;
        try {
            // The BIT STRING of the inline originator key itself holds a DER OCTET STRING, whose
            // octets are the encoded point. Any failure here is a format error.
            originatorPublicKeyBytes = 
                    ((ASN1OctetString) ASN1OctetString.fromByteArray(
                    originatorPublicKey.getPublicKey().getBytes())).getOctets();
        } catch (Throwable e) {
            throw new CCX509InvalidFormatException(
                    "Помилка у фломаті відкритого ключа автора документа.", e);
        }
        DSTUPublicKey originatorPubKey;
        try {
            // The point is interpreted on the recipient's curve parameters, since an inline key
            // carries no parameters of its own.
            DSTUSignParams params = recipientInfo.recipientPrivateKey.getParams();
            // The little-endian OID means the bytes are reversed before decoding; the DSTU OID is
            // used as is. Any other algorithm is rejected. That rejection, like any failure in
            // this block, surfaces as CCX509CipherException because of the catch below.
            if (originatorPubKeyAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.dstu4145_pb_le))
                originatorPublicKeyBytes = DSTUUtils.reverseArray(originatorPublicKeyBytes);
            else if(!originatorPubKeyAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.dstu4145_pb_dstu))
                throw new CCX509InvalidFormatException(MessageFormat.format(
                        "Непідтримуваний алгоритм відкритого ключа автора документа: {0}.",
                        originatorPubKeyAlgId.getAlgorithm().getId()));
            DSTUPoint pt = new DSTUPoint(originatorPublicKeyBytes);
            originatorPubKey = new DSTUPublicKey(params, pt, true);
        } catch (Throwable e) {
            throw new CCX509CipherException(
                    "Неприпустиме значення відкритого ключа автора зашифрованого документа.", e);
        }

        AlgorithmIdentifier keyEncryptionAlgId
                = recipientInfo.keyAgreeRecipientInfo.getKeyEncryptionAlgorithm();
        ASN1OctetString userKeyingMaterial
                = recipientInfo.keyAgreeRecipientInfo.getUserKeyingMaterial();
        return decryptEphemeralKey(originatorPubKey,
                                   recipientInfo.recipientPrivateKey,
                                   recipientInfo.recipientCertificate,
                                   keyEncryptionAlgId,
                                   recipientInfo.recipientEncryptedKey,
                                   userKeyingMaterial);
    }

    private G28147Key decryptEphemeralKey(
            RecipientInformation recipientInfo)
                throws CCX509CertificateNotValidException,
                       CCX509Exception {

        // An inline originator key is used without certificate checks. Otherwise the originator's
        // certificate is found by issuer and serial or by subject key identifier, validated for
        // ENCRYPT when verification is on, and its key is used. An originator with neither
        // identifier is a format error.
        OriginatorIdentifierOrKey originatorIdentifierOrKey
                = recipientInfo.keyAgreeRecipientInfo.getOriginator();
        OriginatorPublicKey originatorPublicKey
                = originatorIdentifierOrKey.getOriginatorKey();
        if (originatorPublicKey != null) {
            return decryptEphemeralKey(recipientInfo, originatorPublicKey);
        } else {
            IssuerAndSerialNumber originatorIssuerAndSerial
                    = originatorIdentifierOrKey.getIssuerAndSerialNumber();
            CertificationPath originatorCertPath;
            if (originatorIssuerAndSerial != null) {
                // The lookup prefers certificates carried in the document and throws
                // CCX509CertificateLoadException when no path can be built.
                originatorCertPath = findCertificate(originatorIssuerAndSerial);
            } else {
                SubjectKeyIdentifier subjectKeyId
                        = originatorIdentifierOrKey.getSubjectKeyIdentifier();
                if (subjectKeyId == null) {
                    throw new CCX509InvalidFormatException(
                            "Відсутній ідентифікатор ключа автора документа.");
                }
                KeyIdentifier skid
                        = new KeyIdentifier(subjectKeyId.getKeyIdentifier());
                originatorCertPath = findCertificate(skid);
            }
            if (enableCertificateVerification) {
                // Валидируем указанный сертификат локальной БЦ
                CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.ENCRYPT;
                CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
                pathValidator.validate(op, originatorCertPath);
            }
            CCX509Certificate originatorCert = originatorCertPath.getUserCert();
            return decryptEphemeralKey(recipientInfo, originatorCert);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncryptedContentType() {
        // Returns the dotted OID string of the inner content type, e.g. the CMS data type when the
        // payload is raw bytes.
        return encryptedContentInfo.getContentType().getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEncryptedContentEmbedded() {
        // Absent encrypted content means the ciphertext is detached and must be supplied through
        // the stream form of decrypt.
        if (encryptedContentInfo.getEncryptedContent() != null)
            return true;
        else
            return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] decrypt()
            throws CCX509CipherException,
                   CCX509InvalidFormatException,
                   CCX509CertificateNotValidException,
                   CCX509Exception {

        // This form works only for embedded content; detached ciphertext must go through the
        // stream overload.
        if (!isEncryptedContentEmbedded()) {
            throw new CCX509InvalidFormatException(
                    "Зашифровані дані не вбудовані у документ.");
        }

        // The whole ciphertext and the plaintext are held in memory.
        ByteArrayInputStream bis
                = new ByteArrayInputStream(encryptedContentInfo.getEncryptedContent().getOctets());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            doDecrypt(bis, bos);
        } catch (IOException e) {
            throw new CCX509CipherException(
                    "Помилка читання/запису при розшифруванні даних.", e);
        }

        // Данные типа data возвращаются как есть, остальные оборачиваются в ContentInfo
        byte[] decryptedData = bos.toByteArray();
        // Raw data is returned as is; any other content type must decrypt to one DER object, which
        // is rewrapped in a ContentInfo carrying the declared type.
        if (encryptedContentInfo.getContentType().equals(CMSObjectIdentifiers.data))
            return decryptedData;

        bis = new ByteArrayInputStream(decryptedData);
        try {
            try (ASN1InputStream ais = new ASN1InputStream(bis)) {
                // Only the first object is read; a null result means the plaintext held no object
                // at all.
                DERObject der = ais.readObject(); // Пытаемся декодировать DER-формат
                if (der == null)
                    throw new CCX509InvalidFormatException(
                            "Розшифровані дані мають неприпустимий формат."); // Ошибка в расшифрованых данных

                // Устанавливаем правильный тип данных
                ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier(encryptedContentInfo.getContentType().getId());
                ContentInfo ci = new ContentInfo(contentType, der);
                return ci.getDEREncoded();
            }
        } catch (IOException e) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі розшифрованих даних: " + e.getLocalizedMessage(),
                    e);
        }
    }

    @Override
    public void decrypt(InputStream encryptedDataStream, OutputStream decryptedDataStream)
            throws CCX509CipherException,
                   CCX509InvalidFormatException,
                   CCX509CertificateNotValidException,
                   CCX509Exception,
                   IOException {

        // The mirror of the in-memory decrypt: embedded content is refused here, so each document
        // has exactly one usable decrypt path.
        if (isEncryptedContentEmbedded())
            throw new CCX509InvalidFormatException(
                    "Зашифровані дані вбудовані в документ.");

        // Caller-owned streams are neither closed nor flushed here.
        doDecrypt(encryptedDataStream, decryptedDataStream);
    }

    private void doDecrypt(InputStream encryptedDataStream,
                           OutputStream decryptedDataStream)
            throws CCX509CipherException,
                   CCX509InvalidFormatException,
                   CCX509CertificateNotValidException,
                   CCX509Exception,
                   IOException {

        // Only GOST 28147 in CFB or OFB mode is accepted. Its parameters must parse as
        // Gost28147AlgorithmIdentifier before any key is touched, and any other algorithm fails
        // with its OID in the message.
        AlgorithmIdentifier encryptionAlgId = encryptedContentInfo.getContentEncryptionAlgorithm();
        if (encryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb) ||
            encryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_ofb))
        {
            Gost28147AlgorithmIdentifier gostAlgId;
            try {
                gostAlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionAlgId);
            } catch (IllegalArgumentException e) {
                throw new CCX509InvalidFormatException(
                        "Неприпустимий формат поля encryptionAlgorithm у зашифрованому документі.", e);
            }
            // With singleOnly set, every path that adds a recipient returns right away, so this
            // list holds at most one candidate.
            Collection<RecipientInformation> recipients
                    = findCompatibleRecipients(recipientInfos, true); // Ищем ключ, которым можем расшифровать сессионный ключ
            if (recipients.isEmpty()) {
                // не нашли подходящий ключ
                throw new CCX509CipherException(
                        "Зашифроване повідомлення не може бути розшифроване цим користувачем.");
            }
            // Ищем ключ шифрования, который удалось расшифровать нашим ключом
            G28147Key encryptionKey;
            CCX509Exception lastException = null;
            Iterator itRecipients = recipients.iterator();
            // The first candidate whose key unwraps successfully drives the stream decryption. A
            // failed unwrap is recorded and the next candidate is tried; when none are left, the
            // last failure is rethrown.
            while(true) {
                if (itRecipients.hasNext()) {
                    RecipientInformation recipientInfo = (RecipientInformation)itRecipients.next();
                    try {
                        // Any CCX509Exception, including failed certificate validation, counts as
                        // this candidate not fitting rather than ending the loop.
                        encryptionKey = decryptEphemeralKey(recipientInfo);
                    } catch (CCX509Exception e) {
                        // продолжаем поиск ключа
                        lastException = e;
                        continue;
                    }
                    // если нет исключепния, значить удалось найти ключ шифрования,
                    // расшифровываем данные
                    Gost28147StreamProcessor.cryptData(
                            false, encryptedDataStream, decryptedDataStream, gostAlgId, encryptionKey);
                    break;
                }
                else {
                    if (lastException != null)
                        // если ни один ключ не подошел для расшифровки сеансового ключа,
                        // бросаем исключение о последней неудачной попытке
                        throw lastException;
                    else {
                        // что-то пошло не так, мы здесь не должны были оказаться, ключи
                        // не подошли, но исключений не было - Bug
                        throw new CCX509CipherException(
                            "Помилка розшифрування зашифрованого документа.");
                    }
                }
            } // while(true)
        }
        else {
            // Неподдерживаемый алгоритм шифрования
            throw new CCX509InvalidFormatException(
                    MessageFormat.format(
                        "Непідтримуваний алгоритм шифровання: {0}.",
                        encryptionAlgId.getAlgorithm().getId()));
        }
    }

    @Override
    public Iterator<OriginatorAndRecipientInfo> getOriginatorAndRecipientInfos() {
        // Iterates over the parsed recipient entries in document order; the shared collection is
        // passed directly to the iterator.
        return new OriginatorAndRecipientIterator(recipientInfos);
    }
}
