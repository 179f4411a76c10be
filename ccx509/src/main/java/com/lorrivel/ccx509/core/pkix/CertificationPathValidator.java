/*
 * Checks a certification path before use: validate hands the path to the verifier obtained from
 * the X509Manager, then, unless the parameters say to skip it, asks a revocation checker built
 * from the parameters' revocation settings for the path's status, while checkValidFor tests the
 * user certificate's key usage and extended key usage against the requested operation. The latest
 * revocation result is kept in a field that callers read after validate returns, so an instance
 * holds the state of its last run. The parameters cannot be set to null through either constructor
 * that takes them or through the setter.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;

import java.util.Date;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.KeyPurposeId;

public class CertificationPathValidator {
    /**
     * Operations a caller may ask checkValidFor to allow; ANY skips every usage test.
     */
    public enum ValidFor {
        ANY,
        SIGN_CREATE,
        SIGN_VERIFY,
        ENCRYPT,
        DECRYPT,
        CERT_SIGN,
        CRL_SIGN,
        TIMESTAMP,
        OCSP,
        CERT_REQUEST_SIGN,
        REGISTRATION_AUTHORITY,
        ISSUE_START_CERTIFICATE
    }

    private X509Manager x509Mgr;
    /**
     * Holds the result of the most recent revocation check; it stays null until a check runs and
     * is left unchanged by calls that skip the check.
     */
    private CertificateRevocationCheckResult revocationCheckResult;
    private CertificationPathValidatorParameters parameters;

    /**
     * Starts with default parameters, under which revocation is checked.
     */
    public CertificationPathValidator(X509Manager x509Mgr) {
        this.x509Mgr = x509Mgr;
        this.parameters = new CertificationPathValidatorParameters();
    }

    /**
     * Rejects null parameters at once so doRevocationCheck can read them without a null test.
     */
    public CertificationPathValidator(X509Manager x509Mgr, CertificationPathValidatorParameters parameters) {
        this.x509Mgr = x509Mgr;

        if (parameters == null) throw new NullPointerException();
        this.parameters = parameters;
    }

    /**
     * Returns normally when the user certificate permits op and otherwise throws
     * CCX509CertificateNotValidException for the first test that fails. Only the user certificate
     * taken from the path is examined, not its issuers.
     */
    void checkValidFor(ValidFor op, CertificationPath certPath) throws CCX509CertificateNotValidException {
        if (op == ValidFor.ANY) {
            return;
        }

        CCX509Certificate userCert = certPath.getUserCert();
        X509KeyUsage keyUsage = new X509KeyUsage(userCert.getKeyUsage());
        CertificateSelector selector = new CertificateSelector();

        // Key usage bits are addressed by their index in the KeyUsage extension
        switch (op) {
            case ANY:
                break;
            // Both signing cases need bit 0, digitalSignature in the standard KeyUsage layout, so
            // creating and verifying are tested the same way.
            case SIGN_CREATE:
                if (!keyUsage.enabled(0)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання даних.");
                }
                break;
            case SIGN_VERIFY:
                if (!keyUsage.enabled(0)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для перевірки цифрового підпису даних.");
                }
                break;
            // Encryption needs keyAgreement (bit 4) and is refused when decipherOnly (bit 8) is
            // also set; a key with bits 4 and 8 passes the first test but fails the second.
            case ENCRYPT:
                if (!keyUsage.enabled(4)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для погодження ключів шифрування.");
                }
                if (keyUsage.enabled(8)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для зашифрування даних.");
                }
                break;
            // Decryption also needs bit 4 but is refused when encipherOnly (bit 7) is set,
            // mirroring the ENCRYPT rule.
            case DECRYPT:
                if (!keyUsage.enabled(4)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для розшифрування даних.");
                }
                if (keyUsage.enabled(7)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для розшифрування даних.");
                }
                break;
            // Bits 5 and 6, tested here and in the next case, are keyCertSign and cRLSign.
            case CERT_SIGN:
                if (!keyUsage.enabled(5)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання сертифікатів.");
                }
                break;
            case CRL_SIGN:
                if (!keyUsage.enabled(6)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання списків відкликаних сертифікатів.");
                }
                break;
            // The remaining cases need bit 0 together with an extended key usage, matched through
            // a CertificateSelector rather than by direct bit tests.
            case TIMESTAMP:
                selector.setKeyUsage(new int[]{0});
                selector.setExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping);
                if (!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання позначок часу.");
                }
                break;
            case OCSP:
                selector.setKeyUsage(new int[]{0});
                selector.setExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
                if (!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не може бути використаний для підписання відповідей OCSP.");
                }
                break;
            case REGISTRATION_AUTHORITY:
                selector.setKeyUsage(new int[]{0});
                selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_RA);
                if (!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не має повноважень реєстратора.");
                }
                break;
            // Both the registration-authority purpose and the start-certificate purpose are added
            // to one selector before the single match.
            case ISSUE_START_CERTIFICATE:
                selector.setKeyUsage(new int[]{0});
                selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_RA);
                selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates);
                if (!selector.matches(userCert)) {
                    throw new CCX509CertificateNotValidException(userCert, "Сертифікат не має повноважень для створення стартового сертифіката.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Verifies the path at checkDate and then checks revocation at the same date; no usage test is
     * made here.
     */
    public void validate(CertificationPath certPath, Date checkDate) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException {
        CertificationPathVerifier pathVerifier = x509Mgr.getCertPathVerifier();
        pathVerifier.verify(certPath, checkDate);

        doRevocationCheck(certPath, checkDate);
    }

    /**
     * The usage test runs only after verification and the revocation check both pass, so a usage
     * failure is reported last.
     */
    public void validate(ValidFor op, CertificationPath certPath, Date checkDate) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException {
        validate(certPath, checkDate);
        checkValidFor(op, certPath);
    }

    /**
     * Verifies without a date and tests usage before revocation, so a usage failure stops the call
     * before any revocation lookup; null is passed as the revocation date.
     */
    public void validate(ValidFor op, CertificationPath certPath) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException {
        CertificationPathVerifier pathVerifier = x509Mgr.getCertPathVerifier();
        pathVerifier.verify(certPath);

        checkValidFor(op, certPath);
        doRevocationCheck(certPath, null);
    }

    /**
     * Obtains a fresh checker from the X509Manager on each call; when the check is skipped,
     * revocationCheckResult keeps whatever an earlier call stored.
     */
    private void doRevocationCheck(CertificationPath certPath, Date checkDate) throws CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509OCSPException {
        // Перевірка статусу відкликання
        if (!parameters.getSkipRevocationCheck()) {
            CertificateRevocationCheckerParameters params = parameters.getRevocationCheckerParams();
            CertificateRevocationChecker revocationChecker = x509Mgr.getRevocationChecker(params);
            revocationCheckResult = revocationChecker.checkCertPathStatus(certPath, checkDate);
        }
    }

    /**
     * Reflects only the last validate call that ran a revocation check, and is null before any
     * has.
     */
    public CertificateRevocationCheckResult getRevocationCheckResult() {
        return revocationCheckResult;
    }

    public CertificationPathValidatorParameters getParameters() {
        return parameters;
    }

    /**
     * Takes effect on the next validate call; rejecting null keeps the parameters usable by
     * doRevocationCheck.
     */
    public void setParameters(CertificationPathValidatorParameters parameters) {
        if (parameters == null) throw new NullPointerException();
        this.parameters = parameters;
    }
}
