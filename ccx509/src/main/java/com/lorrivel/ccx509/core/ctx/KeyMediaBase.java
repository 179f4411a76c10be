/*
 * Base for key-media implementations, holding the container I/O, provider, password and a
 * certificate list set at construction, with subclasses supplying the container type. Both
 * addCertificate overloads end in the provider, which receives the permanent flag and does the
 * actual storing.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.KeyContainerType;
import com.lorrivel.ccx509.KeyMedia;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Базовий клас для носіїв ключової інформації.
 *
 */
public abstract class KeyMediaBase implements KeyMedia {
	protected CCX509KeyContainerIO containerIO;
	protected KeyMediaProvider provider;
	protected String password;
	protected List<CCX509Certificate> certificates;
	
	public KeyMediaBase(CCX509KeyContainerIO containerIO, KeyMediaProvider provider, String password) {
		this.containerIO = containerIO;
		this.provider = provider;
		this.password = password;
		// Starts empty; getCertificates returns this same list, so callers and subclasses share
		// and can change it.
		certificates = new ArrayList<CCX509Certificate>();
	}

	public KeyMediaProvider getKeyProvider() {
		return provider;
	}
	
	@Override
	public abstract KeyContainerType getContainerType();
	
	public CCX509KeyContainerIO getContainerIO() {
		return containerIO;
	}

	public String getPassword() {
		return password;
	}
	
	public List<CCX509Certificate> getCertificates() {
		return certificates;
	}
	
	@Override
	public CCX509CertificateInfo addCertificate(InputStream is, boolean addPermanently) throws CertificateParsingException, CCX509Exception {
		// The stream is parsed into a certificate here, then goes through the checks of the other
		// overload; the parsed certificate is returned.
		CCX509Certificate cert = new CCX509Certificate(is);
		addCertificate(cert, addPermanently);
		return cert;
	}

	@Override
	public void addCertificate(CCX509CertificateInfo certInfo, boolean addPermanently) throws CCX509Exception {
		// A null certificate is ignored. Any implementation other than CCX509Certificate is
		// rejected, because the provider accepts only that class. The local certificates list is
		// not updated on this path.
		if(certInfo == null)
			return;
		else if(!(certInfo instanceof CCX509Certificate))
			throw new IllegalArgumentException("Неприпустиме значення аргументу 'certInfo'.");
		else
			getKeyProvider().addCertificate((CCX509Certificate)certInfo, addPermanently);
	}
	
}
