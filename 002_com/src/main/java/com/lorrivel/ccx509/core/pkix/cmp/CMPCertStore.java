package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Сховище сертифікатів, яке знаходить сертифікати за допомогою запиту по CMP до сервера Корінь-ЦСК (або дочірнього за ним).
 */
public class CMPCertStore implements ICertStore{

	private final String cmpServerUrl;

	/**
	 * Ініціалізація сховища.
	 * @param cmpServerUrl Адреса серверу Корінь-ЦСК (або дочірнього за ним).
	 * @throws NullPointerException Якщо {@code cmpServerUrl} = {@code null}.
	 */
	public CMPCertStore(String cmpServerUrl){
		// Rejecting null here means no request is ever built without a server address.
		if(null == cmpServerUrl)
			throw new NullPointerException();
		this.cmpServerUrl = cmpServerUrl;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
		// Only the subject key identifier is sent to the server. Without one there is nothing to
		// ask for, so an empty set is returned and no request is made.
		KeyIdentifier keyId = selector.getSubjectKeyId();
		if(null == keyId)
			return Collections.emptySet();
		
		try{
			Set<? extends CCX509Certificate> certList = IITCMPCertRequestor.loadCertificates(cmpServerUrl, keyId);
			// The server result is narrowed by the whole selector, so any other criteria it
			// carries still apply.
			Set<? extends CCX509Certificate> matches = selector.getMatches(certList);
			return matches;
		} catch (IOException e){
			throw new CCX509CertificateLoadException(e);
		}
	}

	@Override
	public void close(){
	}

}
