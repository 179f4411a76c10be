package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Static helpers over the CCX509 certificate classes.
 */
public final class CertificateHelper {
    /**
     * Создает сертификат на основе DER-представления.
     *
     * @param is     поток со строкой в DER-формате
     * @return       сертификат
     *
     * @throws CertificateParsingException   ошибка при разборе DER-представления
     * @throws IOException                   ошибка чтения потока
     */
    public static CCX509CertificateInfo loadCert(InputStream is) throws CertificateParsingException, IOException {
        // CCX509Certificate is returned through its CCX509CertificateInfo interface, so callers
        // see only that view.
        CCX509Certificate cert = CCX509Certificate.getInstance(is);
        return cert;
    }

    /**
     * Создает сертификат на основе DER-представления.
     *
     * @param derEncoded     строка в DER-формате
     * @return                     сертификат
     *
     * @throws CertificateParsingException   ошибка при разборе DER-представления
     */
    public static CCX509CertificateInfo loadCert(byte [] derEncoded) throws CertificateParsingException {
        CCX509Certificate cert = CCX509Certificate.getInstance(derEncoded);
        return cert;
    }


    /**
     * Распаковывает список сертификатов из заданного пакета сертификатов.
     *
     * @param is             входной поток с пакетом сертификаты в DER или PEM-кодировке
     * @param certListType   тип хранилища сертификатов, определяет формат заданного пакета
     *
     * @return     список сертификатов из заданного пакета сертификатов
     */
    public static Collection<? extends CCX509CertificateInfo> loadCertList(InputStream is, CertificateListType certListType) throws CertificateParsingException, IOException {
        // How the stream is parsed, and which of DER or PEM is expected, depends on certListType.
        Collection<? extends CCX509CertificateInfo> certList = CertificateListFactory.getInstance(is, certListType );
        return certList;
    }

    /**
     * Возвращает алгоритм хэш-функции, освознный с заданным сертификатом.
     *
     * @param certInfo     сертификат
     *
     * @return           идентификатор алгоритма хэш-функции
     */
    public static final AlgorithmIdentifier getSigningDigestAlgForCert(CCX509CertificateInfo certInfo) throws CCX509UnsupportedAlgorithmException {
        // certInfo must be a CCX509Certificate, such as one from loadCert; any other
        // implementation fails here with ClassCastException.
        CCX509Certificate cert = (CCX509Certificate)certInfo;
        ASN1ObjectIdentifier sigAlgOid = CryptoConfig.getSigAlgOidFromKeyCert(cert, true);
        // The digest is taken from the signature algorithm chosen for the certificate's key, not
        // from the certificate's own signature.
        CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        // The result holds only the digest OID, with no algorithm parameters.
        return new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
    }
}
