/*
 * Checks the revocation status of certificates in a certification path through OCSP, either by
 * querying responders online or by checking OCSP responses supplied in advance.
 * checkCertPathStatus resets the per-run state, then calls checkCertStatus for each certificate
 * that needs checking. checkCertStatus goes through getCertStatus, which uses the offline route
 * when the parameters hold a non-empty response map and the online route otherwise. Both routes
 * pass each OCSP response through verifyOcspResponse before it is accepted. Per-run results
 * accumulate in statusMap and softFailExceptions, which are reset at the start of each
 * checkCertPathStatus call, so one instance should not run two path checks at the same time.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * CertificateRevocationChecker is a rudimentary class for Certificate
 * Revocation checking, i.e. performing OCSP requests.
 */
public class CertificateRevocationChecker {
	
	private X509Manager x509Mgr;
	private OcspProvider ocspProvider;
	/**
	 * Private copy of the caller's parameters: the option set is copied, but the path builder and
	 * the OCSP response map are the same objects the caller holds.
	 */
	private CertificateRevocationCheckerParameters params;
	
	/**
	 * Filled only by checkCertOcsp, so it records statuses obtained online; statuses built from
	 * offline responses are returned but not added here.
	 */
	private Map<CCX509Certificate, CCX509CertificateStatus> statusMap;
	/**
	 * Collects OCSP failures that were swallowed because SOFT_FAIL was set; handed to the result
	 * together with statusMap.
	 */
	private ArrayList<CCX509Exception> softFailExceptions;

	public CertificateRevocationChecker(X509Manager x509Mgr, OcspProvider ocspProv, CertificateRevocationCheckerParameters params) {
		this.x509Mgr = x509Mgr;
		ocspProvider = ocspProv;
		// Copying means later setOption calls on this checker do not change the caller's option
		// set.
		this.params = new CertificateRevocationCheckerParameters(params);
		statusMap = new HashMap<CCX509Certificate, CCX509CertificateStatus>();
		softFailExceptions = new ArrayList<CCX509Exception>();
	}

	public void setParams(CertificateRevocationCheckerParameters params) {
		this.params = new CertificateRevocationCheckerParameters(params);
	}
	
	public void setOption(final CertificateRevocationCheckerParameters.Option option) {
		params.setOption(option);
	}
	
	public void setOptions(final CertificateRevocationCheckerParameters.Option... options) {
		params.setOptions(options);
	}
	
	public void setOptions(final Set<? extends CertificateRevocationCheckerParameters.Option> options) {
		params.setOptions(options);
	}
	
	/**
	 * Finds the responder certificate, builds and verifies its path as of the response's
	 * producedAt time, then checks the response signature with it; returns normally only when the
	 * signature is valid.
	 */
	public void verifyOcspResponse(BasicOcspResponse response) throws CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509OCSPException {
		CCX509Certificate ocspCert = null;
		
		Collection<? extends CCX509Certificate> certList = response.getCertificates();
		
		X500Principal responderName = response.getSignerName();
		KeyIdentifier keyId = response.getSignerKeyId();
		
		// Embedded certificates are matched by key id when the response names one, otherwise by
		// subject name; a candidate must allow OCSP signing or be a CA.
		if (!certList.isEmpty()) {
			for (CCX509Certificate cert : certList) {
				if (keyId != null) {
					if (cert.getSubjectKeyId().equals(keyId) && (cert.getCertificate().canOCSPSigning() || cert.isCA())) {
						ocspCert = cert;
						break;
					}
				}
				else if (cert.getSubjectX500Principal().equals(responderName) && (cert.getCertificate().canOCSPSigning() || cert.isCA())) {
					ocspCert = cert;
					break;
				}
			}
		}
		
		// A path builder set in the parameters takes priority over the manager's default one.
		CertificationPathBuilder pathBuilder = (params.getCertPathBuilder() != null ? params.getCertPathBuilder() : x509Mgr.getCertPathBuilder()); 
		CertificationPath ocspCertPath;
		
		if (ocspCert != null)
			ocspCertPath = pathBuilder.buildPath(ocspCert);
		else {
			// With no matching embedded certificate, the responder is searched for through the
			// path builder by the same key id or name, requiring the OCSP-signing extended key
			// usage and validity at producedAt.
			CertificateSelector selector = new CertificateSelector();
			if (keyId != null)
				selector.setSubjectKeyId(keyId);
			else
				selector.setSubject(responderName);
			selector.addExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
			selector.setCertificateValid(response.getProducedAt());
			
			try {
				ocspCertPath = pathBuilder.buildPath(selector);
			} catch (CCX509CertificateNotFoundException e) {
				// try again, with key usage (keyCertSign bit) instead of EKU
				selector.clearExtendedKeyUsage();
				selector.setKeyUsage(new int[]{5});
				// If this second search also finds nothing, its exception propagates to the
				// caller.
				ocspCertPath = pathBuilder.buildPath(selector);
			}			
		}
		
		// Reassigned from the built path so the signature check below uses the certificate whose
		// chain was actually verified.
		ocspCert = ocspCertPath.getUserCert();
		
		CertificationPathVerifier pv = new CertificationPathVerifier(x509Mgr.getKeyMedia());
		pv.verify(ocspCertPath, response.getProducedAt());
		
		DebugHelper.println("Verifying OCSP response signature...");
		
		if (!response.verify(ocspCert))
			throw new CCX509OCSPException("Невірний цифровий підпис відповіді сервера OCSP.");
		else
			DebugHelper.println("OCSP response sig is valid.");
	}
	
	private CCX509CertificateStatus checkCertOcsp(CCX509Certificate cert, CCX509Certificate issuerCert, Date certCheckDate) throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException {		
		CCX509Config config = x509Mgr.getConfig();
		
		boolean ignoreCertOcspList = config.getIgnoreCertificateOcsp();
		Collection<String> ocspServerList = cert.getCertificate().getIssuerOcspUrls();
				
		CCX509OCSPRequest ocspRequest;
		// With OCSP_USE_CACHE the request carries a null date, for example the request is built as
		// (cert, issuer, null, true) instead of passing certCheckDate.
		boolean cacheable = params.getOptions().contains(CertificateRevocationCheckerParameters.Option.OCSP_USE_CACHE);
		Date effectiveCheckDate;
		if (cacheable)
			effectiveCheckDate = null;
		else
			effectiveCheckDate = certCheckDate;
		ocspRequest = new CCX509OCSPRequest(cert, issuerCert, effectiveCheckDate, true);
		
		CCX509CertificateStatus status = null;

		// A null URL leaves the choice of server to the provider; this happens when the config
		// ignores certificate OCSP URLs or the certificate lists none.
		if (ignoreCertOcspList || ocspServerList.isEmpty())
			// no URL given: the provider chooses the server
			status = ocspProvider.dispatch_request(cert, null, ocspRequest);
		else {
			// try the certificate's OCSP URLs in turn
			CCX509OCSPException lastException = null;
			for (String ocspServer : ocspServerList) {
				try {
					status = ocspProvider.dispatch_request(cert, ocspServer, ocspRequest);
					// An unknown status moves on to the next URL; if every URL answers unknown,
					// status keeps the last unknown answer and is still verified and returned.
					if (status.is_unknown())
						continue;
					else {
						lastException = null;
						break;
					}
				} catch (CCX509OCSPException e) {
					lastException = e;
				}
			}
			
			// Any exception still recorded after the loop is rethrown; a later non-unknown reply
			// clears it first.
			if (lastException != null)
				throw lastException;
		}
		
		BasicOcspResponse response = status.getOcspResponse();
		
		// The response is verified before the status is recorded, so a bad signature or responder
		// path leaves statusMap unchanged for this certificate.
		verifyOcspResponse(response);
		
		statusMap.put(cert, status);
		
		return status;
	}
	
	/**
	 * Looks up the supplied responses by the subject certificate used as the map key, so matching
	 * relies on that class's equals and hashCode.
	 */
	public CCX509CertificateStatus getCertStatusOffline(final CCX509Certificate subjectCert, final CCX509Certificate issuerCert, final Date checkDate) throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException {
		Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = params.getOcspResponses();
		CCX509CertificateStatus status;
		
		// getCertStatus never reaches this branch, since it calls this method only for a non-empty
		// map; it matters for direct callers.
		if (ocspResponses == null || ocspResponses.isEmpty()) {
			if (params.getOptions().contains(CertificateRevocationCheckerParameters.Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING))
				return getCertStatusOnline(subjectCert, issuerCert, checkDate);
			throw new CCX509OCSPException("Пустий список відповідей OCSP.");
		}
		else {
			List<? extends BasicOcspResponse> ocspRespList = ocspResponses.get(subjectCert);
			
			if (ocspRespList != null && !ocspRespList.isEmpty()) {
				BasicOcspResponse ocspResp = null;
				Exception lastException = null;
				
				// try to verify at least one response in the list, starting from the end
				for (int index = ocspRespList.size() - 1; index >= 0; index--) {
					ocspResp = ocspRespList.get(index);
					if (ocspResp != null) {
						try {
							verifyOcspResponse(ocspResp);
							break;
						}
						catch (Exception e)
						{
							lastException = e;
							// Cleared so that an entry that failed verification is not mistaken
							// for a success once the loop ends.
							ocspResp = null;
							if (DebugHelper.debugging()) {
								DebugHelper.println(String.format("Error verifying offline OCSP response at index=%d for certificate: %s ", index, X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert)));
								DebugHelper.println(e);
							}
						}
					}
				}
				
				if (ocspResp != null)
					status = new CCX509CertificateStatus(subjectCert, ocspResp);
				else {
					// verification failed for each OCSP response present in the list
					if (lastException != null) {
						// When any entry failed verification with one of these four types, that
						// last failure is rethrown, so the online fallback below runs only when no
						// such failure was recorded, for example when every entry is null.
						if (lastException instanceof CCX509OCSPException)
		                	 throw ((CCX509OCSPException)lastException);
		                else if (lastException instanceof CCX509CertificateLoadException)
		                	 throw ((CCX509CertificateLoadException)lastException);	 
		                else if (lastException instanceof CCX509CertificateNotValidException)
		                	 throw ((CCX509CertificateNotValidException)lastException);
		                else if (lastException instanceof IllegalArgumentException)
		                	 throw ((IllegalArgumentException)lastException);
					}

					if(params.getOptions().contains(CertificateRevocationCheckerParameters.Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING))
						return getCertStatusOnline(subjectCert, issuerCert, checkDate);
					throw new CCX509OCSPException("Відсутня відповідь OCSP для сертифіката: " + X509CertHelper.getCertNamesAndSerialText(subjectCert));
				}
			}
			else {
				// OCSP response not found among provided stapled responses for this certificate
				if (params.getOptions().contains(CertificateRevocationCheckerParameters.Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING))
					return getCertStatusOnline(subjectCert, issuerCert, checkDate);
				
				throw new CCX509OCSPException("Відсутня відповідь OCSP для сертифіката: " + X509CertHelper.getCertNamesAndSerialText(subjectCert));
			}
		}
		
		return status;
	}
	
	private CCX509CertificateStatus getCertStatusOnline(CCX509Certificate subjectCert, CCX509Certificate issuerCert, Date checkDate) throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException {
		return checkCertOcsp(subjectCert, issuerCert, checkDate);
	}
	
	/**
	 * Chooses the route once per certificate: a non-empty response map means every certificate is
	 * checked offline, with online lookups only through ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING.
	 */
	public CCX509CertificateStatus getCertStatus(final CCX509Certificate subjectCert, final CCX509Certificate issuerCert, final Date checkDate) throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException {
		CCX509CertificateStatus status;
		
		if (params.getOcspResponses() != null && !params.getOcspResponses().isEmpty())
			status = getCertStatusOffline(subjectCert, issuerCert, checkDate);
		else
			status = getCertStatusOnline(subjectCert, issuerCert, checkDate);
		
		return status;
	}
	
	private void checkCertStatus(
			CertificationPath certPath, 
			int index,
			Date certCheckDate
			) throws CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509OCSPException {
		CCX509Certificate cert = certPath.getCertificates().get(index);
	
		// Root and temporary certificates are not checked at all and leave no entry in the
		// results.
		if (!cert.isRoot() && !cert.isTemporary()) {
			CCX509CertificateStatus status;
			// The issuer is taken from the same path and is needed to build the OCSP request for
			// this certificate.
			CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(certPath, index);
			
			try {
				status = getCertStatus(cert, issuerCert, certCheckDate);
				
				if (status.is_revoked())
					throw new CCX509CertificateRevokedException(cert, status.getRevokedInfo());
			
				// Any status that is neither revoked nor successful is turned into an OCSP
				// exception, so SOFT_FAIL can collect it like other OCSP errors.
				if (!status.is_successful())
					throw new CCX509OCSPException(String.format("Неможливо встановити статус сертифіката: %s.", X509CertHelper.getCertNamesAndSerialText(cert)));
			}
			catch (CCX509OCSPException e) {
				// Only CCX509OCSPException is collected under SOFT_FAIL; the other checked
				// exceptions declared here propagate regardless of the option.
				if (params.getOptions().contains(CertificateRevocationCheckerParameters.Option.SOFT_FAIL))
					softFailExceptions.add(e);
				else
					throw e;
			}
		}
	}
	
	public CertificateRevocationCheckResult checkCertPathStatus(CertificationPath certPath, Date checkDate) throws CCX509CertificateLoadException, IllegalArgumentException, CCX509CertificateNotValidException, CCX509OCSPException {
		// Fresh collections per call keep results from an earlier path out of this result.
		statusMap = new HashMap<CCX509Certificate, CCX509CertificateStatus>();
		softFailExceptions = new ArrayList<CCX509Exception>();

		List<? extends CCX509Certificate> certList = certPath.getCertificates();

		// Without ONLY_END_ENTITY every index in the path is visited in order, and the first error
		// that is not collected stops the loop.
		if (!params.getOptions().contains(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY)) {
			for (int index = 0; index < certList.size(); index++)
				checkCertStatus(certPath, index, checkDate);
		}
		else {
			// check end-entity cert status only
			CCX509Certificate cert = certPath.getUserCert();
			// The end-entity check passes index 0, so this branch relies on the user certificate
			// being first in the path; a CA or temporary user certificate means nothing is
			// checked.
			if (!(cert.isCA() || cert.isTemporary()))
				checkCertStatus(certPath, 0, checkDate);
		}
		
		return new CertificateRevocationCheckResult(statusMap, softFailExceptions);
	}
}
