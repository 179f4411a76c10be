package com.lorrivel.ccx509.core.crl;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;

import java.security.PublicKey;
import java.util.Date;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

/**
 * Клас перевірки цифрового підпису списку відкликаних сертифікатів
 */
public class CRLVerifier implements ICRLVerifier {

    //Менеджер сертифікатів (x509v3)
    private X509Manager x509Mgr;

    /**
     * The manager supplies both the path builder and the validator used by verify.
     */
    public CRLVerifier(X509Manager x509Mgr) {

        this.x509Mgr = x509Mgr;
    }

    /**
     * Перевіряє цифровий підпис списку відкликаних сертифікатів. Генерує
     * виключення {@linkplain CCX509CRLException} у випадку не валідності списку
     * відкликаних сертифікатів
     * 
     * @param crl список відкликаних сертифікатів
     * @throws CCX509CRLException {@linkplain CCX509CRLException}
     */
    @Override
    public void verify(DSTUCrl crl) throws CCX509CRLException {

        /*
         * Дістаємо з CRL ключовий ідентифікатор видавця списку відкликаних
         * сертифікатів
         */
        byte[] keyid = crl.getIssuerKeyID();
        // A CRL with no issuer key ID cannot be matched to a signing certificate, so it is
        // rejected before any lookup. From here on keyid is non-null, which the hex output in the
        // load-failure handler relies on.
        if (keyid == null) {
            throw new CCX509CRLException(
                    "У списку відкликаних сертифікатів відсутній ідентифікатор видавця.");
        }

        // Ідентифікатор ключа видавця для пошуку його сертифіката
        KeyIdentifier issuerKeyID = new KeyIdentifier(keyid);

        /*
         * Перевірка повинна відбуватись відносно дати публікації даного
         * списку відзиву сертифікатів
         */
        Date date = crl.getTBSCertList().getThisUpdate().getDate();
        try {

            // Побудова ланцюжка сертифікатів видавця
            CertificateSelector selector = new CertificateSelector(issuerKeyID);
            CertificationPath certPath = this.x509Mgr.getCertPathBuilder().
                    buildPath(selector);

            // Перевірка задоволення вимогам:
            CertificationPathValidator.ValidFor op =
                    CertificationPathValidator.ValidFor.CRL_SIGN;
            // The validator is picked for the CRL_SIGN purpose, and validation runs at the CRL's
            // thisUpdate time instead of the current time. An issuer certificate is therefore
            // judged as it stood when the list was issued.
            CertificationPathValidator pathValidator =
                    this.x509Mgr.getCertPathValidator(op);

            // Перевірка ланцюжка
            pathValidator.validate(op, certPath, date);

            // Сертифікат для перевірки
            CCX509Certificate cert = certPath.getUserCert();

            // Перевіряємо, що підписувач ланцюжка може підписувати CRL
            if (!cert.getCertificate().canCrlSign()) {
                // canCrlSign is checked on the end certificate even after the CRL_SIGN path
                // validation.
                throw new CCX509CRLException(
                        "Список відкликаних сертифікатів (СВС) підписано ключом, "
                        + "що не має прав підпису СВС.");
            }

            // Дістаємо відкритий ключ з сертифікату
            PublicKey pubKey = cert.getCertificate().getDSTUPublicKey();
            // This is checked before the cast below, so a key of another type ends in
            // CCX509CRLException instead of ClassCastException.
            if (!(pubKey instanceof DSTUPublicKey)) {

                throw new CCX509CRLException("pubKey не є екземпляром "
                        + "DSTUPublicKey");
            }

            // Перевірка цифрового підпису
            if (!crl.verifySign((DSTUPublicKey) pubKey)) {

                // Невдача... Кидаємо виключення
                throw new CCX509CRLException(
                        "Недійсний цифровий підпис списку відкликаних сертифікатів.");
            }
        } catch (CCX509CertificateLoadException ce) {

            // The cause is not attached; only the issuer key ID in hex is reported.
            throw new CCX509CRLException("Не знайдено сертифікат для перевірки"
                    + " цифрового підпису списку відкликаних сертифікатів. "
                    + "subjectKeyId=" + DSTUUtils.toHex(keyid));
        } catch (CCX509CertificateNotValidException nve) {

            throw new CCX509CRLException("Недійсний сертифікат цифрового "
                    + "підпису списку відкликаних сертифікатів: " + nve, nve);
        } catch (CCX509Exception e) {

            // Any other CCX509Exception from path building or validation is wrapped with its
            // cause.
            throw new CCX509CRLException(
                    "Помилка при перевірці цифрового підпису списку відкликаних "
                    + "сертифікатів: " + e, e);
        }
    }
}
