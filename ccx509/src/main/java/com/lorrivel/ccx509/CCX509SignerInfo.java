package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.util.Collection;
import java.util.Date;

/**
 * Read access to a single signer's data, together with verification of that signer's signature.
 */
public interface CCX509SignerInfo
{
    /**
     * Получить информацию о сертификате подписавшего лица.
     */
    CCX509CertificateInfo get_signing_certificate_info() throws
            CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException;

    /**
     * Получить взятое в подпись время подписи.
     */
    Date get_signing_time() throws CCX509InvalidSignatureFormatException;

    /**
     * Получение сертификационой цепи лица подписавшего данные.
     */
    CertPath getSignerCertPath() throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException;

    /**
     * Получение списка меток времени сделанных на подпись.
     */
    Collection<? extends CCX509Timestamp> getSignatureTimestamps();

    /**
     * Получение метки времени, сделанной на содержимое данных (и атрибуты)
     * @return метка времени, либо null
     */
    CCX509Timestamp getContentTimestamp();

    /**
     * Получение списка меток времени сделанных на содержимое данных (и атрибуты).
     */
    Collection<CCX509Timestamp> getContentTimestamps();

    /**
     * Проверить подпись.
     * 
     * @param options Опции проверки подписи.
     * @param data Подписанные данные.
     * @return true если подпись валидна, иначе false
     * @throws CCX509InvalidSignatureFormatException Неприпустимый формат подписи.
     */
    boolean verify(SignatureVerifyOptions options, InputStream data) throws
            CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509CertificateNotFoundException,
            CCX509Exception,
            IOException;

    /**
     * Same check as the stream variant. The signed data is supplied through a
     * MessageDigestFunction instead of an InputStream.
     */
    boolean verify(SignatureVerifyOptions options, MessageDigestFunction dcc) throws
            CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509CertificateNotFoundException,
            CCX509Exception,
            IOException;

    /**
     * This overload takes no data argument and declares no IOException.
     */
    boolean verify(SignatureVerifyOptions options) throws CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException,
            CCX509CertificateNotFoundException,
            CCX509CertificateNotValidException,
            CCX509Exception;

    /**
     * Достать данные по заданому идентификатору сертификата.
     *
     * @return Данные, либо null.
     */
    CertificateIdentifierInfo getCertIdInfo();

    /**
     * The type of this signature, which is the kind of value used as the target in the upgrade and
     * downgrade methods.
     */
    SignedDocumentSigType getSigType();

    /**
     * Verifies the signature and moves it to targetType. It declares CCX509TimeStampException, so
     * reaching the target type can involve time stamps.
     */
    boolean verifyAndUpgradeSigToType(SignatureVerifyOptions options, SignatureCreateOptions.Quirks quirks, InputStream data, SignedDocumentSigType targetType) throws
            CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException,
            CCX509CertificateNotFoundException,
            CCX509CertificateNotValidException,
            CCX509TimeStampException,
            CCX509Exception,
            IOException,
            IllegalArgumentException;

    /**
     * Same as the stream variant, but the data comes through a MessageDigestFunction.
     */
    boolean verifyAndUpgradeSigToType(SignatureVerifyOptions options, SignatureCreateOptions.Quirks quirks, MessageDigestFunction dcc, SignedDocumentSigType targetType) throws
            CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException,
            CCX509CertificateNotFoundException,
            CCX509CertificateNotValidException,
            CCX509TimeStampException,
            CCX509Exception,
            IOException,
            IllegalArgumentException;

    /**
     * The variant with no data argument. It declares IllegalStateException where the others
     * declare IOException.
     */
    boolean verifyAndUpgradeSigToType(SignatureVerifyOptions options, SignatureCreateOptions.Quirks quirk, SignedDocumentSigType targetType) throws
            CCX509InvalidSignatureFormatException,
            CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509TimeStampException,
            CCX509Exception,
            CCX509CertificateNotFoundException,
            IllegalStateException,
            IllegalArgumentException;

    /**
     * Takes the signature to targetType. It declares no checked exceptions.
     */
    void downgradeSignature(SignedDocumentSigType targetType);
}
