/*
 * Holds the revocation status of each checked certificate and the exceptions that SOFT_FAIL mode
 * tolerated. The map and the list are kept exactly as passed, without copying, so a caller that
 * later changes them also changes this result. Lookups use Map.get and so depend on the
 * certificate's equals and hashCode.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Результат перевірки статусів сертифікатів шляху сертифікації: статус кожного перевіреного
 * сертифіката і помилки, пропущені в режимі SOFT_FAIL.
 */
public class CertificateRevocationCheckResult {

	/**
	 * One shared instance built on immutable empty collections; getStatus on it returns null for
	 * every certificate.
	 */
	private static final CertificateRevocationCheckResult emptyInstance =
		new CertificateRevocationCheckResult(
			Collections.<CCX509Certificate, CCX509CertificateStatus>emptyMap(),
			Collections.<CCX509Exception>emptyList());

	private final Map<CCX509Certificate, CCX509CertificateStatus> statusMap;
	private final List<? extends CCX509Exception> softFailExceptions;

	public CertificateRevocationCheckResult(
			Map<CCX509Certificate, CCX509CertificateStatus> statusMap,
			List<? extends CCX509Exception> softFailExceptions) {
		this.statusMap = statusMap;
		this.softFailExceptions = softFailExceptions;
	}

	/**
	 * Результат без жодного перевіреного сертифіката (перевірку не виконували).
	 */
	public static CertificateRevocationCheckResult getEmptyInstance() {
		return emptyInstance;
	}

	/**
	 * Статус сертифіката, або null, якщо його статус не перевірявся.
	 */
	public CCX509CertificateStatus getStatus(CCX509Certificate cert) {
		return statusMap.get(cert);
	}
}
