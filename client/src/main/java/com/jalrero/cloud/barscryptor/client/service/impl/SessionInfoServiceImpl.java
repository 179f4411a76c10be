/*
 * Builds the SessionInfo used to log in to the dispatcher from the current user's certificate and
 * the configured dispatcher socket URL. For NBU certificates, the bytes of the subject name are
 * used as key material. For other types, the X.509 certificate's public key bytes are used. Those
 * bytes are hashed with SHA-512 and Base64-encoded, and both the raw bytes and the encoded hash go
 * into the result.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.domain.CertificateTypes;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SessionInfo;
import com.jalrero.cloud.barscryptor.client.service.SessionInfoService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SessionInfoServiceImpl implements SessionInfoService {

    /**
     * Injected from dispatcher.socket-url and placed in the ip field. The requireNonNull below
     * fails with NullPointerException if it is null.
     */
    @Value("${dispatcher.socket-url}")
    private String dispatcherUrl;
    private final String SHA_512 = "SHA-512";


    /**
     * Метод создает информацию о текущей сессии для входа на DS.
     *
     * @return Возвращает сформированную информаци о сессии
     * @throws NoSuchAlgorithmException Исключение которое возвращается при неудаче найти указанный алгоритм хеширования
     */
    @Override
    public SessionInfo getSessionInfo() throws NoSuchAlgorithmException {
        String certificateIssuer = CurrentUser.INSTANCE.get().getCertificate().getIssuerName();
        String certificateOwner = CurrentUser.INSTANCE.get().getCertificate().getSubjectName();
        // For NBU, getBytes() uses the platform default charset, so for non-ASCII subject names
        // the bytes and their hash depend on that charset.
        byte[] publicKey = CurrentUser.INSTANCE.get().getCertificate().getCertificateType() == CertificateTypes.NBU ?
                CurrentUser.INSTANCE.get().getCertificate().getSubjectName().getBytes() :
                CurrentUser.INSTANCE.get().getCertificate().getCcx509Certificate().getPublicKeyBytes();

        // SHA-512 gives a 64-byte digest, which Base64 encodes as 88 characters, the last two
        // being padding.
        MessageDigest digest = MessageDigest.getInstance(SHA_512);
        byte[] mdHash = digest.digest(publicKey);
        String publicKeyBase64 = Base64.getEncoder().encodeToString(mdHash);

        // The session subject is the user id, which saveProperties sets to the private key name
        // for NBU users.
        return SessionInfo.builder()
                .sessionSubject(CurrentUser.INSTANCE.get().getUserId())
                .ip(Objects.requireNonNull(dispatcherUrl))
                .certificateIssuer(certificateIssuer)
                .certificateOwner(certificateOwner)
                .certificatePublicKey(publicKey)
                .certificatePublicKeyHash(publicKeyBase64)
                .build();

    }
}
