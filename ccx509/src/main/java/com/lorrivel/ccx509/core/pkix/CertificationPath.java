package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Путь сертификации от сертификата пользователя до самоподписанного сертификата.
 */
public class CertificationPath extends CertPath {

    /**
     * Сертификат пользователя.
     */
    private CCX509Certificate userCertificate;

    /**
     * Список сертификатов ЦЗ от сертификата пользователя до самоподписанного.
     */
    private List<? extends CCX509Certificate> cAcertificates;

    /**
     * Список всех сертификатов из пути (список сертификатоа ЦЗ и сертификат пользователя).
     */
    private List<? extends CCX509Certificate> certificates;

    /**
     * Флаг, указывающий что все сертификаты в пути прошли верификацию подписи.
     */
    private boolean allPathSignaturesAreValid;

    /**
     * Флаг, указывающий, что связка CA сертификатов прошла проверку на
     * ограничения назначения, указанные в расширении BasicConstraint.
     */
    private boolean allPathBasicConstraintsAreValid;

    /**
     * Флаг, указывающий, что все сертификаты из пути не содержат неподдерживаемых
     * критических расширений.
     */
    private boolean allPathHasNoUnsupportedCriticalExtensions;

    /**
     * Хеш-значение.
     */
    private final int hashCodeValue;


    // Константа типа кодирования пути сертификатов
    public static final String ENCODING_PKIPATH = "PkiPath";   // Кодировка связки сертификатов в PkiPath


    /**
     * Shared by every instance and filled once in the static block below; getEncodings iterates
     * over this single list, so PkiPath is the only encoding offered.
     */
    private static ArrayList<String> encodings;

    // Выполнение инициализации класса
    static {
        encodings = new ArrayList<String>();
        encodings.add(ENCODING_PKIPATH);
    }


    /**
     * Конструктор.
     *
     * @param userCert          сертификат пользователя
     * @param cAcertificates список CA сертификатов (не обязательно отсортирован).
     */
    public CertificationPath(CCX509Certificate userCert, List<? extends CCX509Certificate> cAcertificates) {
        // This becomes the CertPath type returned by getType(), which the hash below uses, so this
        // call must stay first and keep this value.
        super(ENCODING_PKIPATH);

        // Проверка на null
        if (userCert == null)
            throw new NullPointerException();

        // The CA list is also read by createCAPath (it calls size()), so null is rejected here
        // with a plain NullPointerException.
        if (cAcertificates == null)
            throw new NullPointerException();

        // Связка еще не верифицирована
        allPathSignaturesAreValid = false;

        // Связка не обрабатывалась
        allPathBasicConstraintsAreValid = false;

        // Связка не обрабатывалась
        allPathHasNoUnsupportedCriticalExtensions = false;

        // Сохранение входных параметров
        userCertificate = userCert;

        // Формирование связки сертификатов
        this.cAcertificates = createCAPath(userCert, cAcertificates);

        // createCAPath returns null when the given CA certificates cannot link the user
        // certificate to a root. Unsorted input is fine, and certificates that are not on the
        // chain are dropped.
        if (this.cAcertificates == null)
            throw new IllegalArgumentException("Відсутній список сертификатів ЗЦ.");

        // Обеспечение неизменности списка сертифактов ЦЗ
        this.cAcertificates = Collections.unmodifiableList(this.cAcertificates);

        // Формирование объединенного списка сертификатов
        ArrayList<CCX509Certificate> allCerts = new ArrayList<CCX509Certificate>();
        // The order is the user certificate first, then its issuers up to the root, as
        // getCertificates promises. If the user certificate is itself a root, the CA list is empty
        // and the path holds one certificate.
        allCerts.add(userCertificate);
        allCerts.addAll(this.cAcertificates);
        // The hash below is computed once from this list and the type. It equals what
        // CertPath.hashCode would give (31 * type hash + list hash), so it stays consistent with
        // the inherited equals only because this list can no longer change.
        certificates = Collections.unmodifiableList(allCerts);

        // Вычисление хеш-значения с использованием того же алгоритма, что и в Java
        hashCodeValue = 31 * getType().hashCode() + certificates.hashCode();
    }


    /**
     * Установка флага, указывающего что все сертификаты в пути прошли верификацию подписи.
     *
     * @param valid - флаг валидности
     */
    public void setSignaturesAreValid(boolean valid) {
        // The flag only records what the caller reports. This class never checks signatures,
        // constraints or extensions itself, and all three flags start as false.
        allPathSignaturesAreValid = valid;
    }


    /**
     * Проверка указывающего что все сертификаты в пути прошли верификацию подписи.
     *
     * @return возвращает true, если все сертификаты в пути прошли верификацию подписи
     */
    public boolean isSignaturesAreValid() {
        return allPathSignaturesAreValid;
    }


    /**
     * Установка флага, указывающего что связка CA сертификатов прошла проверку
     * на ограничения назначения, указанные в расширении BasicConstraint.
     *
     * @param valid флаг валидности
     */
    public void setBasicConstraintsVerified(boolean valid) {
        allPathBasicConstraintsAreValid = valid;
    }


    /**
     * Получение флага, указывающего что связка CA сертификатов прошла проверку
     * на ограничения назначения, указанные в расширении BasicConstraint.
     */
    public boolean getBasicConstraintsVerified() {
        return allPathBasicConstraintsAreValid;
    }


    /**
     * Установка флага, указывающего что все сертификаты из пути не содержат неподдерживаемых
     * критических расширений.
     *
     * @param valid флаг валидности
     */
    public void setHasNoUnsupportedCriticalExtensions(boolean valid) {
        allPathHasNoUnsupportedCriticalExtensions = valid;
    }


    /**
     * Получение флага, указывающего что все сертификаты из пути не содержат неподдерживаемых
     * критических расширений.
     */
    public boolean getHasNoUnsupportedCriticalExtensions() {
        return allPathHasNoUnsupportedCriticalExtensions;
    }


    /**
     * Получение сертификата пользователя.
     *
     * @return сертификат
     */
    public CCX509Certificate getUserCert() {
        return userCertificate;
    }


    /**
     * Получение списка сертификатов ЦЗ, связывающих сертификат пользователя
     * с самоподписанным сертификатом.
     *
     * @return список
     */
    public List<? extends CCX509Certificate> getCACertList() {
        return cAcertificates;
    }


    /**
     * Создание связки сертификатов ЦЗ, согласно указанному сертификату пользователя и
     * списку сертификатов ЦЗ. Если исходный список сертификатов
     * не содержит достаточно данных для формирования полной связки сертификатов,
     * возвращается null.
     *
     * @param userCertificate    сертификат пользователя
     * @param cAcertificates список CA сертификатов
     * @return отсортированная связка (не содержит сертификат пользователя) или null
     */
    public static List<CCX509Certificate> createCAPath(CCX509Certificate userCertificate, Collection<? extends CCX509Certificate> cAcertificates) {
        ArrayList<CCX509Certificate> sorted = new ArrayList<CCX509Certificate>();
        // Keyed by subject key identifier, so two certificates with the same identifier collapse
        // to the one added last.
        Map<KeyIdentifier, CCX509Certificate> map = new LinkedHashMap<KeyIdentifier, CCX509Certificate>(cAcertificates.size());

        for (CCX509Certificate cert : cAcertificates) {
            map.put(cert.getSubjectKeyId(), cert);
        }

        // Links are followed by key identifiers only: each step looks up the certificate whose
        // subject key id equals the current issuer key id. Names are not compared.
        KeyIdentifier issuerKeyId = userCertificate.getIssuerKeyId();
        CCX509Certificate subjectCert = userCertificate;

        // The loop stops at a certificate that reports itself as root, and that root is
        // included in the result. A chain that repeats a certificate gives null.
        while (!subjectCert.isRoot()) {
            CCX509Certificate cert = map.get(issuerKeyId);

            // One missing link makes the whole result null, never a partial chain.
            if (cert == null)
                return null;

            // A chain without repeats cannot be longer than the number of distinct CA certificates.
            if (sorted.size() >= map.size())
                return null;

            sorted.add(cert);
            subjectCert = cert;
            issuerKeyId = cert.getIssuerKeyId();
        }

        return Collections.unmodifiableList(sorted);
    }


    /**
     * Получение списка сертификатов из пути.
     *
     * @return список (от сертификата пользователя к самоподписанному)
     */
    @Override
    public List<? extends CCX509Certificate> getCertificates() {
        return certificates;
    }


    /**
     * Получение кодированного представления пути.
     *
     * @return массив данных в кодировке PkiPath
     * @throws java.security.cert.CertificateEncodingException если возникла ошибка кодирования данных
     */
    @Override
    public byte[] getEncoded()
            throws CertificateEncodingException {

        PkiPath pkiPath = new PkiPath(cAcertificates, userCertificate);
        byte[] encoded = pkiPath.getDEREncoded();

        // A null result from the encoder is turned into the checked exception that
        // CertPath.getEncoded declares.
        if (encoded == null) {
            throw new CertificateEncodingException("Помилка кодування ланцюжка сертифікатів у формат PkiPath.");
        }

        return encoded;
    }


    /**
     * Получение кодированного представления пути с указанием кодировки.
     *
     * @return массив данных кодировке PkiPath
     * @throws java.security.cert.CertificateEncodingException если возникла ошибка кодирования данных
     *                                                         или если выбрана неподдерживаемая кодировка.
     */
    @Override
    public byte[] getEncoded(String encoding)
            throws CertificateEncodingException {

        // The name is matched ignoring case, so "pkipath" is accepted. A null encoding throws
        // NullPointerException here instead of CertificateEncodingException.
        if (encoding.equalsIgnoreCase(ENCODING_PKIPATH)) {
            return getEncoded();
        } else {
            throw new CertificateEncodingException(new StringBuilder()
                    .append("Непідтримуваний алгоритм кодування ланцюжка сертифікатів: '").append(encoding).append("'.").toString());
        }
    }


    /**
     * Получение списка поддерживаемых кодировок.
     *
     * @return список с названиями поддерживаемых кодировок:
     * <ul>
     * <li>PkiPath
     * </ul>
     */
    @Override
    public Iterator<String> getEncodings() {
        return encodings.iterator();
    }


    @Override
    public int hashCode() {
        return hashCodeValue;
    }

}
