/*
 * Checks that a revocation list was signed by a certificate entitled to sign such lists. verify
 * locates the signer through the issuer key ID carried in the list, gets a path builder and a
 * CRL_SIGN path validator from the X509Manager, validates the path at the list's issue date, then
 * checks the signer's CRL-sign right and the DSTU signature over the list. verify returns normally
 * only when every step passes.
 */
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
 * Перевіряє список відкликаних сертифікатів.
 */
public class CRLVerifier implements ICRLVerifier {

    private X509Manager x509Mgr;

    public CRLVerifier(X509Manager x509Mgr) {
	this.x509Mgr = x509Mgr;
    }

    @Override
    public void verify(DSTUCrl crl) throws CCX509CRLException {

	// Without the issuer key ID the signing certificate cannot be located, so the check stops
	// here.
	byte[] keyid = crl.getIssuerKeyID();
	if (null == keyid) {
	    throw new CCX509CRLException("У списку відкликаних сертифікатів відсутній ідентифікатор видавця.");
	}

	KeyIdentifier issuerKeyID = new KeyIdentifier(keyid);

	// сертификат издателя проверяется на дату выпуска списка
	Date date = crl.getTBSCertList().getThisUpdate().getDate();

	try {
	    CertificateSelector selector = new CertificateSelector(issuerKeyID);

	    // The path is built toward the certificate the selector picks for this key ID, and
	    // getUserCert below reads that end certificate.
	    CertificationPath certPath = x509Mgr.getCertPathBuilder().buildPath(selector);

	    final CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.CRL_SIGN;
	    CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
	    // Validating at thisUpdate rather than the current time lets a list signed while the
	    // issuer certificate was valid pass even after that certificate has expired.
	    pathValidator.validate(op, certPath, date);

	    CCX509Certificate cert = certPath.getUserCert();

	    if (!cert.getCertificate().canCrlSign()) {
		throw new CCX509CRLException("Список відкликаних сертифікатів (СВС) підписано ключом, що не має прав підпису СВС.");
	    }

	    // теперь можем проверить подпись списка сертификатов
	    PublicKey pubKey = cert.getCertificate().getDSTUPublicKey();
	    if (!(pubKey instanceof DSTUPublicKey)) {
		throw new CCX509CRLException("pubKey не є екземпляром DSTUPublicKey");
	    }

	    if (!crl.verifySign((DSTUPublicKey) pubKey)) {
		throw new CCX509CRLException("Недійсний цифровий підпис списку відкликаних сертифікатів.");
	    }


	} catch (CCX509CertificateLoadException e) {
	    // No cause is chained here; the message carries the key ID in hex instead.
	    throw new CCX509CRLException("Не знайдено сертифікат для перевірки цифрового підпису списку відкликаних сертифікатів. subjectKeyId="
			    + DSTUUtils.toHex(keyid));

	} catch (CCX509CertificateNotValidException e) {
	    throw new CCX509CRLException("Недійсний сертифікат цифрового підпису списку відкликаних сертифікатів: "
			    + e, e);
	} catch (CCX509Exception e) {
	    throw new CCX509CRLException("Помилка при перевірці цифрового підпису списку відкликаних сертифікатів: "
			    + e, e);
	}
    }
}
