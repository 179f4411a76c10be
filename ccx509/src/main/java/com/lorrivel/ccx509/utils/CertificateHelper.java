package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.Time;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public final class CertificateHelper {

    /**
     * Завантажити сертифікат з потоку
     *
     * @param is вхідний потік
     * @return сертифікат
     * @throws CertificateParsingException якщо сталася помилка при розборі закодованого сертифікату
     * @throws IOException якщо не вдається створити об'єкт
     */
    public static CCX509CertificateInfo loadCert(InputStream is)
            throws CertificateParsingException, IOException {
        final CCX509Certificate cert = CCX509Certificate.getInstance(is);
        return cert;
    }

    /**
     * Завантажити сертифікат з масиву закодованого сертифікату
     *
     * @param derEncoded дані закодованого сертифікату
     * @return сертифікат
     * @throws CertificateParsingException якщо сталася помилка при розборі закодованого сертифікату
     */
    public static CCX509CertificateInfo loadCert(byte[] derEncoded)
            throws CertificateParsingException {
        final CCX509Certificate cert = CCX509Certificate.getInstance(derEncoded);
        return cert;
    }

    /**
     * Завантажити список сертифікатів з потоку
     *
     * @param is вхідний потік
     * @param certListType тип списку сертифікатів
     * @return список сертифікатів
     * @throws CertificateParsingException якщо сталася помилка при розборі закодованого списку сертифікатів
     * @throws IOException якщо сталася помилка при роботі з потоком даних
     */
    public static Collection<? extends CCX509CertificateInfo> loadCertList(InputStream is,
            CertificateListType certListType) throws CertificateParsingException, IOException {

        final Collection<? extends CCX509CertificateInfo> certList = CertificateListFactory
                .getInstance(is, certListType);
        return certList;
    }

    /**
     * Визначити алгоритм хешування для підпису з використанням ключа сертифікату
     *
     * @param certInfo Сертифікат
     * @return Алгоритм хешування
     * @throws CCX509UnsupportedAlgorithmException Алгоритм ключу сертифікату відсутній в конфігурації
     */
    public final static AlgorithmIdentifier getSigningDigestAlgForCert(CCX509CertificateInfo certInfo)
            throws CCX509UnsupportedAlgorithmException {
        // certInfo must be a CCX509Certificate, or a ClassCastException is thrown.
        final CCX509Certificate cert = (CCX509Certificate) certInfo;
        final CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
        // The signature algorithm is derived from the certificate's key, and the digest is then
        // taken from that algorithm's descriptor. A key algorithm absent from the configuration
        // ends in CCX509UnsupportedAlgorithmException.
        final ASN1ObjectIdentifier sigAlgOid = cryptoConfig.getSigAlgOidFromKeyCert(cert, true);
        final CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        // Only the digest OID is set, with no algorithm parameters.
        return new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
    }

    /**
     * Створити обєкт для включення в cписок відкликаних сертифікатів
     *
     * @param certInfoToRevoke сертифікат, який відкликається
     * @param reason причина відкликання
     * @param invalidityDate дата, з якої сертифікат вважається відкликаним
     * @return CRLEntry
     */
    public static TBSCertList.CRLEntry createCrlEntry(CCX509CertificateInfo certInfoToRevoke,
            CRLReason reason, Date invalidityDate) {

        // All three arguments are checked before any extension is built, so a null fails fast with
        // NullPointerException.
        Objects.requireNonNull(reason);
        Objects.requireNonNull(invalidityDate);
        final CCX509Certificate certToRevoke = (CCX509Certificate) Objects.requireNonNull(certInfoToRevoke);
        final X509Extensions certToRevokeExtensions = certToRevoke.getCertificate().getTBSCert().getExtensions();

        DERInteger certSerial = new DERInteger(certToRevoke.getSerialNumber());
        // LinkedHashMap keeps the extensions in insertion order: reasonCode, invalidityDate,
        // then subjectKeyIdentifier and subjectAlternativeName if present.
        final LinkedHashMap<ASN1ObjectIdentifier, X509Extension> crlEntryExtensionsMap = new LinkedHashMap<>();
        crlEntryExtensionsMap.put(X509Extension.reasonCode,
                new X509Extension(false, new DEROctetString(reason)));
        crlEntryExtensionsMap.put(X509Extension.invalidityDate,
                new X509Extension(false, new DEROctetString(new DERGeneralizedTime(invalidityDate))));
        // The key identifier and the alternative name, when present, are copied from the revoked
        // certificate so the entry can be matched to it.
        X509Extension ext = null == certToRevokeExtensions ? null
                : certToRevokeExtensions.getExtension(X509Extension.subjectKeyIdentifier);
        if (null != ext) {
            crlEntryExtensionsMap.put(X509Extension.subjectKeyIdentifier, ext);
        }
        ext = null == certToRevokeExtensions ? null
                : certToRevokeExtensions.getExtension(X509Extension.subjectAlternativeName);
        if (null != ext) {
            crlEntryExtensionsMap.put(X509Extension.subjectAlternativeName, ext);
        }
        X509Extensions crlEntryExtensions = X509ExtensionsHelper.generateExtensions(crlEntryExtensionsMap);

        // The order of serial number, revocation date and extensions follows the CRL entry
        // sequence defined in X.509.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certSerial);
        // The revocation date is the time of this call. invalidityDate goes only into its own
        // extension.
        v.add(new Time(new Date()));
        v.add(crlEntryExtensions);
        ASN1Sequence crlEntrySeq = new DERSequence(v);
        final TBSCertList.CRLEntry entry = new TBSCertList.CRLEntry(crlEntrySeq);
        return entry;
    }

    /**
     * Перетворити ім'я X500Principal на рядок
     *
     * @param name X500Principal
     * @return String
     */
    public static String nameToRFC2223String(X500Principal name) {
        return X509NameUtils.nameToString(name);
    }

}
