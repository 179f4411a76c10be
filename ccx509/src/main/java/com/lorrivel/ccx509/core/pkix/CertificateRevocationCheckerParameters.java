/*
 * Holds the settings for a revocation check: a set of options, an optional path builder, a map of
 * offline OCSP responses per certificate, and a response time threshold in seconds. Setters change
 * this object in place. The copy constructor gives the copy its own option set. It shares the same
 * builder and response map objects with the source.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parameters object for certificate revocation checking.
 * 
 */
public class CertificateRevocationCheckerParameters {

	public static enum Option {
		NO_FALLBACK, ONLY_END_ENTITY, PREFER_CRLS, SOFT_FAIL, ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING, OCSP_USE_CACHE
	}

	private HashSet<Option> options;
	private CertificationPathBuilder certPathBuilder;
	private Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses;
	private int ocspResponseTimeThreshold;
	/**
	 * A negative threshold makes CertificateRevocationChecker skip the produced-at time check, so
	 * -1 disables it.
	 */
	private static int DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD = -1;

	public CertificateRevocationCheckerParameters() {
		this.options = new HashSet<Option>();
		this.certPathBuilder = null;
		this.ocspResponses = null;
		this.ocspResponseTimeThreshold = DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD;
	}

	public CertificateRevocationCheckerParameters(CertificateRevocationCheckerParameters right) {
		// Only the option set is copied, so later option changes on either object stay separate.
		// The builder and response map are the same references.
		this.options = new HashSet<Option>(right.options);
		this.certPathBuilder = right.certPathBuilder;
		this.ocspResponses = right.ocspResponses;
		this.ocspResponseTimeThreshold = right.ocspResponseTimeThreshold;
	}

	public CertificateRevocationCheckerParameters(Set<? extends Option> options) {
		this.options = new HashSet<Option>(options);
		this.certPathBuilder = null;
		this.ocspResponses = null;
		this.ocspResponseTimeThreshold = DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD;
	}

	public CertificateRevocationCheckerParameters(Set<? extends Option> options,
												  CertificationPathBuilder certPathBuilder) {
		this.options = new HashSet<Option>(options);
		this.certPathBuilder = certPathBuilder;
		this.ocspResponses = null;
		this.ocspResponseTimeThreshold = DEFAULT_OCSP_RESPONSE_TIME_THRESHOLD;
	}
	
	/**
	 * Set the offline OCSP responses, per certificate, to be used to check subject certificates in the certification path.
	 * 
	 * @param ocspResponses Map&lt;CCX509Certificate,List&lt;BasicOcspResponse&gt;&gt;
	 */
	public void setOcspResponses(Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses) {
		// The map is stored as given. A null or empty map makes getCertStatus check online instead
		// of offline.
		this.ocspResponses = ocspResponses;
	}
	
	public Map<CCX509Certificate, List<BasicOcspResponse>> getOcspResponses() {
		return this.ocspResponses;
	}

	/**
	 * This returns the live set, so a caller that changes it changes these parameters.
	 */
	public Set<? extends Option> getOptions() {
		return this.options;
	}

	public void setOption(Option option) {
		options.add(option);
	}

	/**
	 * This replaces the options rather than merging them: the set is cleared first, unlike
	 * setOption, which only adds. Repeated arguments collapse into one entry.
	 */
	public void setOptions(Option... options) {
		this.options.clear();
		for (Option option : options) {
			this.options.add(option);
		}
	}

	public void setOptions(Set<? extends Option> options) {
		this.options.clear();
		this.options.addAll(options);
	}

	public void removeOption(Option option) {
		this.options.remove(option);
	}

	public void removeOptions(Option... options) {
		for (Option option : options) {
			this.options.remove(option);
		}
	}

	public void removeOptions(Set<? extends Option> options) {
		for (Option option : options) {
			this.options.remove(option);
		}
	}

	public void setCertPathBuilder(CertificationPathBuilder certPathBuilder) {
		this.certPathBuilder = certPathBuilder;
	}

	public CertificationPathBuilder getCertPathBuilder() {
		return this.certPathBuilder;
	}

	/**
	 * The value is in seconds and is added to producedAt. With 30, a response produced at 12:00:00
	 * is rejected for any check time after 12:00:30.
	 */
	public void setOcspResponseTimeThreshold(int thresholdInSeconds) {
		this.ocspResponseTimeThreshold = thresholdInSeconds;
	}

	public int getOcspResponseTimeThreshold() {
		return ocspResponseTimeThreshold;
	}
}
