/*
 * Lists the user's signing certificates, from every token TokenEnumerator finds plus the NBU key
 * from the settings, each with the device that holds its key. It then records the chosen one in
 * CurrentUser and opens or closes that user's key container. setUserInfo must run before
 * getContainer, which reads the device and password stored on the CurrentUser object. getContainer
 * always closes the previous container first.
 */
package com.jalrero.cloud.barscryptor.client.crypto.util;

import com.jalrero.cloud.barscryptor.client.crypto.X509CryptoContainerHelper;
import com.jalrero.cloud.barscryptor.client.crypto.token.TokenEnumerator;
import com.jalrero.cloud.barscryptor.client.crypto.token.model.TokenMediaAddress;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CertificateTypes;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.dto.LoginUserDto;
import com.jalrero.cloud.barscryptor.client.dto.NbuCertificate;
import com.jalrero.cloud.barscryptor.client.service.NbuPropertiesService;
import com.jalrero.cloud.barscryptor.client.service.impl.NbuPropertiesServiceImpl;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.core.ascm.AscmGenericPKCS11Provider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.utils.X509NameParser;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;

import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmSession;

/**
 * The user's certificates and key container: the signing certificates on the connected tokens
 * and the NBU key set up in the settings. A token with the DSTU 4145 mechanisms holds the keys
 * itself (device "@. <slot>", active media); on any other token the keys are in a key container
 * (device "#. <slot>"), whose certificates the token also keeps as certificate objects, read without
 * the PIN.
 */
@Slf4j
public class CertUtils {
    /**
     * The device name given to X509CryptoContainerHelper starts with one of these prefixes, so the
     * prefix decides how the key is reached.
     */
    private static final String ACTIVE_TOKEN_PREFIX = "@. ";
    private static final String PASSIVE_TOKEN_PREFIX = "#. ";

    /**
     * Each certificate with the device that holds its key.
     */
    public static Map<CertificateInfo, String> getAvailableCertificates() {
        // Keeps insertion order: token certificates in enumeration order, then the NBU entry last.
        Map<CertificateInfo, String> certificates = new LinkedHashMap<>();
        for (TokenMediaAddress address : TokenEnumerator.getAllAvailable()) {
            // Starts as the bare slot name, so the log names the device even when opening the
            // session fails.
            String device = address.getSlotId().get_name();
            try {
                ScmSession session = address.getProvider().open_session(address.getSlotId(), true);
                try {
                    // The prefix is added only once the session is open, because the check needs
                    // that session.
                    device = (isActiveMedia(session) ? ACTIVE_TOKEN_PREFIX : PASSIVE_TOKEN_PREFIX) + device;
                    for (byte[] encoded : session.read_certificate_list()) {
                        CCX509Certificate certificate = new CCX509Certificate(encoded);
                        boolean[] keyUsage = certificate.getKeyUsage();
                        // the key of a signing certificate (digitalSignature or nonRepudiation)
                        if (keyUsage == null || keyUsage[0] || keyUsage[1]) {
                            certificates.put(CertificateInfo.builder().certificateType(CertificateTypes.DSTU)
                                    .ccx509Certificate(certificate).build(), device);
                        }
                    }
                } finally {
                    // Closing in finally frees the session even when a certificate fails to parse.
                    // The catch below then drops only this token, so the others are still listed.
                    session.close();
                }
            } catch (Exception e) {
                log.error("Unable to read certificates of " + device, e);
            }
        }
        // The NBU entry is added only when the NBU settings file exists. Its public key path
        // stands in the device column.
        NbuPropertiesService nbuPropertiesService = new NbuPropertiesServiceImpl();
        if (nbuPropertiesService.isConfigFileExists()) {
            NbuCertificate nbuCertificate = nbuPropertiesService.loadProperties();
            certificates.put(CertificateInfo.builder().certificateType(CertificateTypes.NBU)
                    .nbuCertificate(nbuCertificate).build(), nbuCertificate.getPublicKeyPath());
        }
        return certificates;
    }

    /**
     * Active only for a PKCS#11 session whose mechanisms pass verifyMediaMechanisms. A failed
     * check counts as passive, not as an error.
     */
    private static boolean isActiveMedia(ScmSession session) {
        try {
            return session instanceof ScmPKCS11Session
                    && AscmGenericPKCS11Provider.verifyMediaMechanisms((ScmPKCS11Session) session);
        } catch (CCX509InvalidKeyContainerException e) {
            return false;
        }
    }

    /**
     * Makes the certificate the current user's: the user id is the key identifier of a DSTU
     * certificate, the private key name of an NBU one. False when the certificate has no id.
     */
    public static boolean setUserInfo(CertificateInfo certificate, String device) {
        String userId = certificate.getCertificateType() == CertificateTypes.NBU
                ? certificate.getNbuCertificate().getPrivateKeyName()
                : subjectKeyId(certificate.getCcx509Certificate());
        // Nothing in CurrentUser is changed when there is no id.
        if (userId == null || userId.isEmpty()) {
            return false;
        }
        LoginUserDto user = CurrentUser.INSTANCE.get();
        user.setUserId(userId);
        user.setCertificate(certificate);
        user.setDevice(device);
        return true;
    }

    private static String subjectKeyId(CCX509Certificate certificate) {
        byte[] keyId = certificate.getSubjectKeyID();
        // Lowercase hex of the subject key identifier, e.g. bytes 0x0A 0xFF give "0aff". A
        // certificate without the extension gives null, and setUserInfo then refuses it.
        return keyId == null ? null : Hex.encodeHexString(keyId);
    }

    /**
     * Opens the current user's key container on its device with the user's password.
     */
    public static void getContainer() {
        // Closes any container still open, so the new one does not leave the previous token
        // session held.
        unloadPkcs11Libs();
        LoginUserDto user = CurrentUser.INSTANCE.get();
        try {
            // Any failure, including a null password, is rethrown unchecked with the same message.
            user.setCcx509KeyContainerIO(X509CryptoContainerHelper.getKeyContainerIO(user.getDevice(),
                    user.getPassword().toCharArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Closes the current user's key container and with it the token session.
     */
    public static void unloadPkcs11Libs() {
        CCX509KeyContainerIO container = CurrentUser.INSTANCE.get().getCcx509KeyContainerIO();
        // Cleared before closing, so even a failed close leaves the user without the old
        // container.
        CurrentUser.INSTANCE.get().setCcx509KeyContainerIO(null);
        if (container instanceof Closeable) {
            try {
                ((Closeable) container).close();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * The common name of an X.500 name, or the whole name when it has none.
     */
    public static String getCertInfo(String x500Name) {
        // A malformed name makes X500Principal throw IllegalArgumentException, which is not caught
        // here.
        String commonName = X509NameParser.getFirstComponent(new X500Principal(x500Name), "CN");
        return commonName == null ? x500Name : commonName;
    }
}
