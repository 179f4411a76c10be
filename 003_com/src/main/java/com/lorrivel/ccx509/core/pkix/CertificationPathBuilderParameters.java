package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.util.Collection;
import java.util.Objects;

/**
 * Параметри побудови ланцюжку сертифікатів
 *
 */
public class CertificationPathBuilderParameters {

	private KeyMediaProvider keyMedia;
	private ICertStore certStore;
	private CertificateCache additionalCertificates;
	/**
	 * Issuer URL download and caching are on by default. A complete path is not forced, so
	 * building stops at the first trusted certificate.
	 */
	private boolean useIssuerCertUrl = true;
	private boolean enableCertificateCaching = true;
	private TrustedAnchorMgr trustedAnchors;
	private boolean forceBuildCompleteCertPath;

	/**
	 * Конструктор
	 */
	public CertificationPathBuilderParameters() {
		// The extra certificate cache is created here and is only ever cleared, never replaced, so
		// getExtraCertificates never returns null.
		this.additionalCertificates = CertificateCacheFactory.createLocal(8, 64);
		this.trustedAnchors = new TrustedAnchorMgr();
		this.forceBuildCompleteCertPath = false;
	}

	/**
	 * Конфігурація довірених центрів.
	 * @param trustedAnchors
	 * @return
	 */
	public CertificationPathBuilderParameters setTrustedAnchors(TrustedAnchorMgr trustedAnchors) {
		// Null is rejected because buildPath calls the anchor manager without a null check.
		this.trustedAnchors = Objects.requireNonNull(trustedAnchors, "trustedAnchors cannot be null");
		return this;
	}

	public CertificationPathBuilderParameters setForceBuildCompletePath(boolean enable) {
		this.forceBuildCompleteCertPath = enable;
		return this;
	}

	/**
	 * Увімкнути або вимкнути збереження (кешування) сертифікатів, побудова ланцюжка яких була виконана.
	 * @param enable
	 * @return this
	 */
	public CertificationPathBuilderParameters setEnableCertificateCaching(boolean enable) {
		enableCertificateCaching = enable;
		return this;
	}

	/**
	 * Установка параметра використання URL видавця для завантаження сертифікатів видавця.
	 * @param useIssuerCertUrl
	 * 			чи завантажувати сертифікат видавця за адресами, зазначеними в сертифікаті
	 * @return CertificationPathBuilderParameters
	 */
	public CertificationPathBuilderParameters setUseIssuerCertUrl(boolean useIssuerCertUrl) {
		this.useIssuerCertUrl = useIssuerCertUrl;

		return this;
	}

	/**
	 * Алгоритм побудови ланцюжка сертифікатів шукає сертифікати в KeyMedia,
	 * а потім в ICertStore. Тут вказується KeyMedia для пошуку.
	 * @param keyMedia
	 * @return CertificationPathBuilderParameters
	 */
	public CertificationPathBuilderParameters setKeyMedia(KeyMediaProvider keyMedia) {
		this.keyMedia = keyMedia;

		return this;
	}

	/**
	 * Установка репозиторію сертифікатів (зокрема сертифікатів ЦСК та кореневого).
	 * @param certStore   репозиторій для пошуку сертифікатів
	 * @return CertificationPathBuilderParameters
	 */
	public CertificationPathBuilderParameters setCertStore(ICertStore certStore) {
		this.certStore = certStore;

		return this;
	}

	/**
	 * Встановлення додаткових сертифікатів (попередні додаткові сертифікати видаляються).<br>
	 * Додаткові сертифікати використовуються для пошуку під час побудови ланцюжка сертифікатів.
	 * 
	 * @param certificates   додаткові сертифікати
	 * @return CertificationPathBuilderParameters
	 */
	public CertificationPathBuilderParameters setCertificates(Collection<? extends CCX509Certificate> certificates) {
		// Existing extra certificates are cleared first, so a null or empty argument leaves none.
		// Use addCertificates to keep the existing ones.
		this.additionalCertificates.clear();
		
		if((null != certificates) && (!certificates.isEmpty())){
			this.additionalCertificates.addAll(certificates, true);
		}

		return this;
	}

	public CertificationPathBuilderParameters setCertificates(CCX509Certificate[] certificates) {
		// This has the same clearing behaviour as the collection overload.
		this.additionalCertificates.clear();
		
		if((null != certificates) && (certificates.length > 0)){
			this.additionalCertificates.putAll(certificates, true);
		}
		
		return this;
	}

	public CertificationPathBuilderParameters addCertificates(Collection<? extends CCX509Certificate> certificates) {
		if (null != certificates && !certificates.isEmpty()) {
			this.additionalCertificates.addAll(certificates, true);
		}

		return this;
	}

	public CertificationPathBuilderParameters addCertificates(CCX509Certificate[] certificates) {
		if (null != certificates && certificates.length > 0) {
			this.additionalCertificates.putAll(certificates, true);
		}

		return this;
	}

	public CertificationPathBuilderParameters addCertificate(CCX509Certificate cert) {
		additionalCertificates.add(cert, true);
		return this;
	}

	public KeyMediaProvider getKeyMedia() {
		return keyMedia;
	}

	public ICertStore getCertStore() {
		return certStore;
	}

	/**
	 * This returns the live cache, so changes made through it affect later path searches.
	 */
	public CertificateCache getExtraCertificates() {
		return additionalCertificates;
	}

	public boolean getUseIssuerCertUrl() {
		return this.useIssuerCertUrl;
	}

	public boolean certificateCachingEnabled() {
		return enableCertificateCaching;
	}

	public TrustedAnchorMgr getTrustedAnchors() {
		return this.trustedAnchors;
	}

	public boolean getForceBuildCompletePath() {
		return this.forceBuildCompleteCertPath;
	}
}
