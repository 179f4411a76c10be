package com.lorrivel.ccx509;

import java.util.Collection;

/**
 * Список довірених сертифікатів (trusted anchors), див. {@link TrustedAnchorListFactory}.
 */
public interface TrustedAnchorList {
	/**
	 * Повертає довірені сертифікати списку.
	 */
	Collection<? extends CCX509CertificateInfo> getCertificates();
}
