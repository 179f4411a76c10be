package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;

import java.time.Instant;
import java.util.Collection;

/**
 * Подпись XAdES. Содержит методы проверки ЭЦП, получения информации о ней,
 * добавления штампов времени.
 */
public interface XAdESSignature {

    /**
     * Валидация подписи.
     *
     * @param options    опции
     * @param dataSource доступ к файлам
     * @return {@code true} если подпись верна
     * @throws CCX509CertificateNotFoundException
     * @throws CCX509InvalidSignatureFormatException
     * @throws CCX509CertificateLoadException
     * @throws CCX509TimeStampException
     * @throws CCX509CertificateNotValidException
     * @throws CCX509OCSPException
     * @throws IllegalArgumentException
     * @throws CCX509UnsupportedAlgorithmException
     * @throws CCX509SignatureException
     */
    boolean validate(XAdESSignatureVerifyOptions options, FileDataSource dataSource)
            throws CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException, CCX509TimeStampException, CCX509CertificateNotValidException,
            CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException,
            CCX509SignatureException;

    /**
     * Возвращает время подписания, указанное в подписи.
     *
     * @return дата-время создания подписи.
     */
    Instant getSigningTime();

    /**
     * Получает список подписанных файлов.
     *
     * @return список подписанных файлов.
     */
    Collection<String> getSignedFiles();

    /**
     * Возвращает список штампов времени на подпись.
     * <p/>
     * <font color="red"><b>ВНИМАНИЕ!</b></font> Если в подписи нет
     * таких штампов, то время подписания <u>не является</u> надежным.
     *
     * @return  список штампов времени, связанных с подписью
     * @throws CCX509TimeStampException при ошибке чтения данных о штампе времени
     */
    Collection<? extends CCX509Timestamp> getSignatureTimeStamps()
            throws CCX509TimeStampException;

    /**
     * Получает информацию о сертификате подписывающего.
     *
     * @return информацию о сертификате подписывающего.
     * @throws CCX509InvalidSignatureFormatException
     * @throws CCX509CertificateNotFoundException
     * @throws CCX509CertificateLoadException
     */
    CCX509CertificateInfo getSignerCertificateInfo() throws CCX509InvalidSignatureFormatException,
            CCX509CertificateNotFoundException, CCX509CertificateLoadException;

    /**
     * Получает текущий уровень усиления подписи.
     *
     * @return текущий уровень усиления подписи.
     */
    SignatureLevel getSigLevel();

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
     * Добавляет архивную метку времени
     *
     * @param options    программные параметры для получения штампа времени
     * @param dataSource доступ к файлам
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException
     * @throws com.lorrivel.ccx509.CCX509SignatureException
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException
     * @throws com.lorrivel.ccx509.CCX509TimeStampException
     */
    void addArchiveTimeStamp(XAdESSignatureCreateOptions options, FileDataSource dataSource)
            throws CCX509InvalidSignatureFormatException, CCX509SignatureException,
            CCX509UnsupportedAlgorithmException, CCX509TimeStampException;

    /**
     * Удаляет все архивные временные метки.
     */
    void removeArchiveTimeStamps();

    /**
     * Возвращает все архивные временные метки.
     *
     * @return  все архивные временные метки.
     */
    Collection<? extends CCX509Timestamp> getArchiveTimeStamps();
}
