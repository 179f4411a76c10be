/*
 * Reads a certificate list once, eagerly, and wraps the parsed certificates in a TrustedAnchorList
 * whose getter hands back a read-only view. The private constructor leaves getInstance as the only
 * entry point.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * Завантажує список довірених сертифікатів.
 */
public class TrustedAnchorListFactory {

	private TrustedAnchorListFactory() {
	}

	/**
	 * Читає список довірених сертифікатів з потоку. Формат визначається за вмістом, як у
	 * {@link CertificateListFactory}: PKCS#7 (certs-only), PkiPath або один сертифікат DER.
	 *
	 * @param is потік зі списком сертифікатів
	 * @return список довірених сертифікатів
	 * @throws IOException помилка читання або неприпустимий формат списку
	 */
	public static TrustedAnchorList getInstance(InputStream is) throws IOException {
		// Parsing happens here, so format and read errors surface from getInstance, and later
		// getCertificates calls never touch the stream.
		final Collection<? extends CCX509Certificate> certificates =
				CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN);
		return new TrustedAnchorList() {
			@Override
			public Collection<? extends CCX509CertificateInfo> getCertificates() {
				// Each call wraps the same captured collection, so callers cannot add or remove
				// anchors through it.
				return Collections.unmodifiableCollection(certificates);
			}
		};
	}
}
