package com.lorrivel.ccx509;

import com.lorrivel.ccx509.cert.qc.PSD2Info;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Информация о сертификате.
 */
public interface CCX509CertificateInfo extends CCX509SubjectInfo, X509Extension {

    /**
     * Возвращает дату начала действия сертификата. Сертификат не будет действительным до этой даты.
     *
     * @return начало действия.
     */
    Date getNotBefore();

    /**
     * Возвращает дату окончания действия сертификата. Сертификат будет действительным до этой даты.
     *
     * @return окончание действия.
     */
    Date getNotAfter();

    /**
     * Возвращает уникальный идентификатор пользователя субъекта.
     *
     * @return дополнительный уникальный идентификатор
     */
    byte[] getSubjectUserID();

    /**
     * Возвращает идентификатор ключа субъекта.
     *
     * @return уникальный идентификатор
     */
    @Override
    byte[] getSubjectKeyID();

    /**
     * Возвращает, если возможно, идентификатор сертификата,
     * содержащий информацию об издателе и серийном номере.
     */
    CertificateIdentifierInfo getCertificateId();

    /**
     * Возвращает идентификатор ключа издателя сертификата.
     */
    byte[] getIssuerSubjectKeyID();

    /**
     * Возвращает информацию об органе, выдавшем текущий сертификат.
     *
     * @return данные органа выдавшего сертификат.
     */
    Principal getIssuerDN();

    /**
     * Возвращает информацию об органе, выдавшем текущий сертификат.
     *
     * @return данные органа выдавшего сертификат.
     */
    X500Principal getIssuerX500Principal();

    /**
     * Возвращает DER-представление сертификата в виде последовательности байт.
     *
     * @return DER-представление объекта
     * @throws CertificateEncodingException при ошибке кодирования
     */
    byte[] getDEREncoded() throws CertificateEncodingException;

    /**
     * Проверка сертификата на признак временного.
     *
     * @return {@code true}, если сертификат временный, {@code false} иначе.
     */
    boolean isTemporary();

    /**
     * Проверка сертификата на признак "усиленный".
     *
     * @return {@code true}, если сертификат "усиленный", {@code false} иначе.
     */
    boolean is_reinforced();

    /**
     * Свойство КЕП.
     *
     * @return {@code true}, сертификат КЕП, {@code false} в противном случае.
     */
    boolean isQualifiedCert();

    /**
     * Свойство ЗГП: закрытый ключ записан в защищенное средство электронной подписи.
     *
     * @return {@code true}, ключ на ЗГП, {@code false} в противном случае.
     */
    boolean isPrivateKeyOnQSCD();

    /**
     * Свойство сертификата относительно лимита.
     *
     * @return строка лимита.
     */
    String get_qc_limit_value();

    /**
     * Возвращает серийный номер субъекта из DN.
     *
     * @return серийный номер из DN
     */
    BigInteger get_subject_serial_number();

    /**
     * Возвращает <code>true</code>, если ключ сертификата может быть использован для подписи.
     *
     * @return применимость ключа
     */
    boolean canSign();

    /**
     * Возвращает <code>true</code>, если ключ сертификата может быть использован для неотказуемости (не отказ от авторства).
     *
     * @return применимость ключа
     */
    boolean canNonRepudiation();

    /**
     * Возвращает <code>true</code>, если ключ сертификата может быть использован для согласования ключа.
     *
     * @return применимость ключа
     */
    boolean canKeyAgreement();

    /**
     * Возвращает <code>true</code>, если ключ сертификата может быть использован для шифрования.
     *
     * @return применимость ключа
     */
    boolean canEncrypt();

    /**
     * Возвращает <code>true</code>, если ключ сертификата может быть использован для расшифровки.
     *
     * @return применимость ключа
     */
    boolean canDecrypt();

    /**
     * Возвращает <code>true</code>, если сертификат является корневым.
     *
     * @return признак корневого сертификата
     */
    boolean isRoot();

    /**
     * Возвращает {@code true}, если сертификат может быть использован для цифровой печати.
     *
     * @return {@code true}, если сертификат может быть использован для цифровой печати, {@code false} иначе.
     */
    boolean isForDigitalStamping();

    /**
     * Возвращает период действия сертификата.
     */
    Validity getValidity();

    /**
     * Возвращает имя ключевого носителя, на котором хранится закрытый ключ.
     */
    String getIITStylePrivateKeyMediaName();

    /**
     * Возвращает {@link java.security.cert.X509Certificate Java-сертификат} на основе
     * данной библиотечной структуры данных.
     *
     * @return {@link java.security.cert.X509Certificate Java-сертификат}
     */
    X509Certificate getX509Certificate();

    /**
     * Возвращает {@code TRUE}, если сертификат действителен на текущий момент.
     *
     * @return {@code TRUE}, если сертификат действителен на текущий момент.
     */
    boolean isValidNow();

    /**
     * Возвращает {@code TRUE}, если ключом сертификата можно подписывать сертификаты.
     *
     * @return {@code TRUE}, если ключом сертификата можно подписывать сертификаты.
     */
    boolean isCA();

    /**
     * Извлекает платежные поля PSD2.
     *
     * @return список полей PSD2.
     * @throws CertificateParsingException при ошибке разбора сертификата
     */
    List<? extends PSD2Info> getPSD2Info() throws CertificateParsingException;
}
