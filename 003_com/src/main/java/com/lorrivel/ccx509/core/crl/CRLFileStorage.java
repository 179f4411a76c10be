/*
 * Exposes a single revocation list, downloaded once when the object is built, through the
 * ICertStore interface. Only getCRL returns data; every certificate lookup answers with null or an
 * empty result, so a caller searching several stores finds no certificates here. Load failures
 * surface from the constructor as CCX509CRLException, and no later call touches the network.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x500.X500Name;

/** Класс реализует списки CRL.
 */
public class CRLFileStorage implements ICertStore {

    /**
     * Set by the constructor and handed out by getCRL; it is not final, so subclasses may reassign
     * it.
     */
    protected DSTUCrl crl;

    /**
     * Формирует объект CRLFileStorage, загружая список по URL crl_url.
     *
     * @param crl_url URL CRL
     *
     * @exception CCX509CRLException
     */
    public CRLFileStorage(String crl_url) throws CCX509CRLException {
	// The stream is opened straight from the URL, without the proxy choice that
	// CRLFactory.get_connection makes, and is closed even when parsing fails.
	try {
	    URL url = new URL(crl_url);
	    try (InputStream is = url.openStream()) {
		crl = DSTUCrl.getInstance(is);
	    }
	} catch (MalformedURLException e) {
	    throw new CCX509CRLException("Неприпустимий формат URL списка відкликаних сертифікатів: " + e, e);
	} catch (IOException e) {
	    throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "
			    + e, e);
	} catch (IllegalArgumentException e) {
	    throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "
			    + e, e);
	}
    }

    /**
     * This lookup and the other two single-result lookups return null, while get_certificate by
     * subject and getCertificates return empty containers, so callers must handle both forms.
     */
    public CCX509Certificate getCertBySubjectKeyID(byte[] subjectKeyID) {
	return null;
    }

    public Vector<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel) {
	return null;
    }

    public DSTUCrl getCRL() throws CCX509CRLException {
	return crl;
    }

    public CCX509Certificate get_certificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException {
	return null;
    }

    public CCX509Certificate[] get_certificate(X500Name subject, Date date) throws CCX509CertificateLoadException {
	return new CCX509Certificate[0];
    }

    @Override
    public void close() {
	// nothing to close
    }

    @Override
    public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
		    throws CCX509CertificateLoadException, IllegalArgumentException {
	return Collections.emptySet();
    }
}
