package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Информация о ЭЦП.
 */
public interface CCX509SignerInfo {
    /**
     * Возвращает дату и время создания ЭЦП.
     * Возвращаемое значение является датой-меткой времени вычисления ЭЦП,
     * установленной владельцем ключа ЭЦП самостоятельно.
     * <p/>
     * <font color="red"><b>ВНИМАНИЕ!</b></font> Если в процессе верификации ЭЦП не задействуется штамп времени,
     * то возвращаемое время <u>не должно</u> приниматься за достоверное.
     *
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException при ошибке чтения данных
     */
    Date get_signing_time() throws CCX509InvalidSignatureFormatException;

    /**
     * Возвращает информацию о сертификате, которым сформирована ЭЦП.
     *
     * @return информация о сертификате ЭЦП
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException                  при ошибке чтения сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException              при отсутствии сертификата ЭЦП
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException при ошибке чтения данных
     */
    CCX509CertificateInfo get_signing_certificate_info()
            throws CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException;

    /**
     * Возвращает цепочку сертификатов ключа, которым сформирована ЭЦП.
     *
     * @return цепочка сертификатов
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException    при ошибке чтения данных ЭЦП
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException при ошибке загрузки сертификатов из ЭЦП
     */
    CertPath getSignerCertPath()
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException;

    /**
     * Возвращает список штампов времени, выполненных на подпись (значение поля <i>signatureValue</i>) данной ЭЦП.
     * Каждый штамп времени представлен классом реализующим интерфейс {@link CCX509Timestamp}.
     *
     * @return коллекция штампов
     */
    Collection<? extends CCX509Timestamp> getSignatureTimestamps();

    /**
     * Возвращает штамп времени, выполненный на хеш-значение сообщения (значение поля <i>messageDigest</i>),
     * записанное в подписанный атрибут.
     *
     * @return штамп
     */
    CCX509Timestamp getContentTimestamp();

    /**
     * Возвращает список штампов, выполненных на хеш-значение данных, записанное
     * в соответствующем подписанном атрибуте.
     * Каждый штамп времени представлен классом реализующим интерфейс {@link CCX509Timestamp}.
     *
     * @return коллекция штампов
     */
    public Collection<? extends CCX509Timestamp> getContentTimestamps();

    /**
     * Проверяет ЭЦП этой подписи на указанных данных.
     * Как данные используется поток с данными.
     *
     * @param options          параметры верификации
     * @param contentInputStream поток с данными, для которых вычислена ЭЦП
     * @return <code>true</code>, если ЭЦП действительно для этих данных
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException    при ошибке чтения данных сообщения со структурой подписи
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException           при ошибке загрузки сертификатов из сообщения структуры подписи
     * @throws com.lorrivel.ccx509.CCX509CertificateNotValidException       при проблемах с сертификатом или цепочкой сертификатов, проверкой ЭЦП сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException       при отсутствии сертификата ключа, которым должно быть проверено подпись
     * @throws com.lorrivel.ccx509.CCX509TimeStampException                 при ошибке валидации штампа времени
     * @throws com.lorrivel.ccx509.CCX509OCSPException                      при ошибке обращения к центру OCSP
     * @throws com.lorrivel.ccx509.CCX509SignatureException                 при ошибке проверки ЭЦП на предоставленных данных
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException      при указании сообщением неизвестных алгоритмов (например, хеша или ЭЦП)
     * @throws java.io.IOException                                          при ошибке чтения подписанного сообщения
     * @throws java.lang.IllegalArgumentException                           при ошибке параметров верификации
     */
    boolean verify(SignatureVerifyOptions options, InputStream contentInputStream)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509CertificateNotFoundException, CCX509TimeStampException,
            CCX509OCSPException, CCX509SignatureException, CCX509UnsupportedAlgorithmException, IOException,
            IllegalArgumentException, CCX509InvalidSignatureException;

    /**
     * Проверяет ЭЦП на основе хэш-функции от данных.
     *
     * @param options    параметры верификации
     * @param dataDigest хэш-функция от данных, для которых вычислена ЭЦП
     * @return <code>true</code>, если ЭЦП действительно для этих данных
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException    при ошибке чтения данных сообщения со структурой подписи
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException           при ошибке загрузки сертификатов из сообщения структуры подписи
     * @throws com.lorrivel.ccx509.CCX509CertificateNotValidException       при проблемах с сертификатом или цепочкой сертификатов, проверкой ЭЦП сертификата
     * @throws com.lorrivel.ccx509.CCX509CertificateNotFoundException       при отсутствии сертификата ключа, которым должно быть проверено подпись
     * @throws com.lorrivel.ccx509.CCX509SignatureException                 при ошибке проверки ЭЦП на предоставленных данных
     * @throws com.lorrivel.ccx509.CCX509OCSPException                      при ошибке обращения к центру OCSP
     * @throws com.lorrivel.ccx509.CCX509TimeStampException                 при ошибке валидации штампа времени
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException      при указании сообщением неизвестных алгоритмов (например, хеша или ЭЦП)
     * @throws java.io.IOException                                          при ошибке чтения подписанного сообщения
     * @throws java.lang.IllegalArgumentException                           при ошибке параметров верификации
     */
    boolean verify(SignatureVerifyOptions options, MessageDigestFunction dataDigest)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509CertificateNotFoundException, CCX509SignatureException,
            CCX509OCSPException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException, IOException,
            IllegalArgumentException, CCX509InvalidSignatureException;

    /**
     * Проверяет ЭЦП этой подписи на указанных данных.
     * Данные встроены в сообщение и используются из подписываемого сообщения.
     *
     * @param options параметры верификации
     * @return <code>true</code>, если ЭЦП действительно для этих данных
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException    при ошибке чтения данных сообщения со структурой подписи
     * @throws com.lorrivel.ccx509.CCX509CertificateLoadException           при ошибке загрузки сертификатов из сообщения структуры подписи
     * @throws com.lorrivel.ccx509.CCX509CertificateNotValidException       при проблемах с сертификатом или цепочкой сертификатов, проверкой ЭЦП сертификата
     * @throws com.lorrivel.ccx509.CCX509TimeStampException                 при ошибке валидации штампа времени
     * @throws com.lorrivel.ccx509.CCX509OCSPException                      при ошибке обращения к центру OCSP
     * @throws java.lang.IllegalStateException                              если данные отсутствуют в подписанном сообщении
     * @throws com.lorrivel.ccx509.CCX509SignatureException                 при ошибке проверки ЭЦП на предоставленных данных
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException      при указании сообщением неизвестных алгоритмов (например, хеша или ЭЦП)
     * @throws java.lang.IllegalArgumentException                           при ошибке параметров верификации
     */
    boolean verify(SignatureVerifyOptions options)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509TimeStampException, CCX509OCSPException, IllegalStateException,
            CCX509SignatureException, CCX509UnsupportedAlgorithmException, IllegalArgumentException, CCX509InvalidSignatureException;

    /**
     * Блок информации об идентификации сертификата.
     *
     * @return блок информации об идентификации сертификата
     */
    CertificateIdentifierInfo getCertIdInfo();

    /**
     * Возвращает тип текущей подписи.
     *
     * @return тип текущей подписи
     */
    SignedDocumentSigType getSigType();

    /**
     * Верифицирует подпись и поднимает ее до указанного типа.
     *
     * @param options параметры проверки подписи
     * @param quirks  поведение для учета исключительных ситуаций
     * @param data    подписанные данные
     * @param sigType тип подписи
     * @return результат верификации
     */
    boolean verifyAndUpgradeSigToType(SignatureVerifyOptions options,
                                      SignatureCreateOptions.Quirks quirks,
                                      InputStream data,
                                      SignedDocumentSigType sigType)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
            IOException, IllegalArgumentException, CCX509SignatureException,
            CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException;

    /**
     * Верифицирует подпись и поднимает ее до указанного типа.
     *
     * @param options    параметры проверки подписи
     * @param quirks     поведение для учета исключительных ситуаций
     * @param dataDigest хэш-функция от подписанных данных
     * @param sigType    тип подписи
     * @return результат верификации
     */
    boolean verifyAndUpgradeSigToType(SignatureVerifyOptions options,
                                      SignatureCreateOptions.Quirks quirks,
                                      MessageDigestFunction dataDigest,
                                      SignedDocumentSigType sigType)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
            IOException, IllegalArgumentException, CCX509SignatureException,
            CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException;

    /**
     * Верифицирует подпись и поднимает ее до указанного типа.
     *
     * @param options параметры проверки подписи
     * @param quirks  поведение для учета исключительных ситуаций
     * @param sigType тип подписи
     * @return результат верификации
     * @throws java.lang.IllegalStateException при ошибке прочтения данных для подписи
     */
    boolean verifyAndUpgradeSigToType(SignatureVerifyOptions options,
                                      SignatureCreateOptions.Quirks quirks,
                                      SignedDocumentSigType sigType)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
            IOException, IllegalArgumentException, CCX509SignatureException, CCX509OCSPException,
            CCX509UnsupportedAlgorithmException, IllegalStateException, CCX509InvalidSignatureException;

    /**
     * Верифицирует подпись и поднимает ее до указанного типа.
     *
     * @param dataDigest хэш-функция от подписанных данных
     * @param sigType    тип подписи
     * @param options    параметры поднятия подписи
     * @return результат верификации
     */
    boolean verifyAndUpgradeSigToType(MessageDigestFunction dataDigest,
                                      SignedDocumentSigType sigType,
                                      UpgradeSigToTypeOptions options)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
            CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
            CCX509SignatureException, IOException, IllegalArgumentException, CCX509OCSPException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException;

    /**
     * Понижает подпись до указанного типа.
     *
     * @param sigType целевой тип подписи
     */
    void downgradeSignature(SignedDocumentSigType sigType);

    /**
     * Вставляет сертификаты в подпись.
     *
     * @param includeSignerCert {@code true} если нужно включать сертификат подписывающего.
     * @param includeChain      {@code true} если нужно включать цепочку к сертификату подписывающего.
     * @throws CCX509InvalidSignatureFormatException при неверном формате подписи.
     * @throws CCX509CertificateNotFoundException    если сертификат не найден.
     * @throws CCX509CertificateLoadException        ошибка загрузки сертификата.
     */
    void embedCertificates(boolean includeSignerCert, boolean includeChain)
            throws CCX509InvalidSignatureFormatException,
            CCX509CertificateNotFoundException, CCX509CertificateLoadException;

    /**
     * Вставляет штамп времени в структуру подписи.
     *
     * @return {@code true} если структура подписи была модифицирована.
     * @throws CCX509InvalidSignatureFormatException при неверном формате подписи.
     * @throws CCX509TimeStampException              ошибка работы со штампом времени.
     * @throws CCX509CertificateNotFoundException    если сертификат не найден.
     * @throws CCX509CertificateLoadException        ошибка загрузки сертификата.
     */
    boolean embedSignatureTimestamp() throws CCX509TimeStampException, CCX509InvalidSignatureFormatException,
            CCX509CertificateNotFoundException, CCX509CertificateLoadException;

    /**
     * Получает список встроенных в подпись сертификатов (без сертификата подписчика).
     *
     * @return список сертификатов в подписи.
     */
    Collection<? extends CCX509Certificate> getEmbeddedCACertificates();

    /**
     * Удаляет встроенные в подпись сертификаты и списки отозванных сертификатов.
     *
     * @param rcerts признак удаления сертификатов
     * @param rcrls  признак удаления списков отозванных сертификатов.
     * @return {@code true} если {@link CCX509SignerInfo} изменена.
     */
    boolean removeEmbeddedCertificates(boolean rcerts, boolean rcrls);

    /**
     * Возвращает уровень усиления подписи.
     *
     * @param ignoreDSTV признак игнорирования / верификации штампа
     * @param policies  список политик, которые применяются ко всей подписи
     *
     * @return Уровень усиления подписи {@link SignatureLevel}
     */
    SignatureLevel getSignatureLevel(boolean ignoreDSTV, Collection<String> policies);

    /**
     * Возвращает уровень усиления подписи.
     *
     * @return Уровень усиления подписи {@link SignatureLevel}
     */
    SignatureLevel getSignatureLevel();

    /**
     * Создает архивную метку времени.
     *
     * @param options Параметры запроса к TSA для архивной метки
     * @throws CCX509InvalidSignatureFormatException    при ошибке структуры подписи.
     * @throws CCX509CertificateNotFoundException       если не найдена цепочка сертификатов.
     * @throws CCX509CertificateLoadException           ошибка загрузки сертификатов.
     * @throws CCX509CertificateNotValidException       если сертификат недействителен.
     * @throws CCX509OCSPException                      ошибка обращения к OCSP.
     * @throws CCX509UnsupportedAlgorithmException      неизвестный алгоритм.
     * @throws CCX509TimeStampException                 при ошибке работы с TSA.
     */
    void addArchiveTimeStamp(TimestampRequestOptions options) throws CCX509InvalidSignatureFormatException,
            CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509TimeStampException;

    /**
     * Добавляет атрибуты к подписи для достижения целевого уровня.
     *
     * @param targetLevel целевой уровень подписи
     * @param dataDigest  хэш-функция от подписанных данных
     * @param options     параметры запроса к TSA
     * @return {@code true} если подпись была модифицирована
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException      при ошибке формата подписи
     * @throws CCX509CertificateNotFoundException         цепочка сертификатов не найдена
     * @throws CCX509CertificateLoadException             ошибка загрузки сертификатов
     * @throws CCX509CertificateNotValidException         не валидный сертификат
     * @throws CCX509SignatureException                   ошибка верификации подписи
     * @throws CCX509OCSPException                        ошибка получения данных об отзыве сертификатов
     * @throws com.lorrivel.ccx509.CCX509TimeStampException                   ошибка при работе со штампом времени
     * @throws CCX509UnsupportedAlgorithmException        неподдерживаемые криптографические алгоритмы
     * @throws java.io.IOException                                          ошибка ввода-вывода
     * @throws java.lang.IllegalArgumentException                           неожиданный аргумент
     */
    boolean baselineUpgradeSignatureLevel(SignatureLevel targetLevel,
                                          MessageDigestFunction dataDigest,
                                          TimestampRequestOptions options)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException,
            CCX509CertificateNotValidException, CCX509SignatureException, CCX509TimeStampException,
            CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException, IOException;

    /**
     * Понижает уровень подписи до целевого уровня.
     *
     * @param targetLevel целевой уровень
     */
    void baselineDowngradeSignatureLevel(SignatureLevel targetLevel);

    /**
     * Получает архивные штампы времени.
     *
     * @return архивные штампы времени.
     */
    List<? extends CCX509Timestamp> getArchiveTimeStamps();
}
