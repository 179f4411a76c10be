package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Options are copied per instance. The path builder and the OCSP response map are shared by
 * reference between copies.
 */
public class CertificateRevocationCheckerParameters
{
	public enum Option
	{
		NO_FALLBACK,
		ONLY_END_ENTITY,
		PREFER_CRLS,
		
		/**
		 * If CertificateRevocationChecker fails to verify certificate status,
		 * only status unverified exception is stored but no exception is 
		 * thrown.  
		 */
		SOFT_FAIL,
		
		/**
		 * If user has loaded some OCSP responses for certificate revocation
		 * checking, but the responses don't contain a response for a 
		 * certificate in the chain, this parameter enables online OCSP check
		 * for this certificate.
		 */
		ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING,
		
		/**
		 * Allow response caching in the server: the OCSP request is sent
		 * without a check date.
		 */
		OCSP_USE_CACHE
	}
	
	/**
	 * A null path builder makes the checker fall back to the manager's builder.
	 */
	private HashSet<Option> options;
	private CertificationPathBuilder certPathBuilder;
	/**
	 * Maps a certificate to its preloaded responses. Null or empty means the check runs online.
	 */
	private Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses;
	
	public CertificateRevocationCheckerParameters()
	{
		options = new HashSet<CertificateRevocationCheckerParameters.Option>();
		certPathBuilder = null;
		ocspResponses = null;
	}
	
	public CertificateRevocationCheckerParameters(CertificateRevocationCheckerParameters right)
	{
		// Only the option set is duplicated, so changing options on one copy leaves the other
		// unchanged.
		this.options = new HashSet<CertificateRevocationCheckerParameters.Option>(right.options);
		this.certPathBuilder = right.certPathBuilder;
		this.ocspResponses = right.ocspResponses;
	}

	public CertificateRevocationCheckerParameters(Set<? extends Option> options)
	{
		this.options = new HashSet<CertificateRevocationCheckerParameters.Option>(options);
		certPathBuilder = null;
		ocspResponses = null;
	}

	public CertificateRevocationCheckerParameters(Set<? extends Option> options, CertificationPathBuilder certPathBuilder)
	{
		this.options = new HashSet<CertificateRevocationCheckerParameters.Option>(options);
		this.certPathBuilder = certPathBuilder;
		ocspResponses = null;
	}

	public void setOcspResponses(Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses)
	{
		this.ocspResponses = ocspResponses;
	}
	
	public Map<CCX509Certificate, List<BasicOcspResponse>> getOcspResponses()
	{
		return ocspResponses;
	}
	
	/**
	 * Returns the live set, so changes made through it affect these parameters.
	 */
	public Set<? extends Option> getOptions()
	{
		return options;
	}
	
	public void setOption(final Option option)
	{
		options.add(option);
	}
	
	/**
	 * Replaces all current options rather than adding to them. Duplicates collapse in the set.
	 */
	public void setOptions(final Option... options)
	{
		this.options.clear();
		for (Option option: options)
			this.options.add(option);
	}
	
	public void setOptions(final Set<? extends Option> options)
	{
		this.options.clear();
		this.options.addAll(options);
	}
	
	public void removeOption(final Option option)
	{
		options.remove(option);
	}
	
	public void removeOptions(final Option... options)
	{
		for (Option option: options)
			this.options.remove(option);
	}
	
	public void removeOptions(final Set<? extends Option> options)
	{
		for (Option option : options)
			this.options.remove(option);
	}
	
	public void setCertPathBuilder(CertificationPathBuilder certPathBuilder)
	{
		this.certPathBuilder = certPathBuilder;
	}
	
	public CertificationPathBuilder getCertPathBuilder()
	{
		return this.certPathBuilder;
	}
}
