package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateRevokedException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProvider;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters.Option;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Implements certificate revocation checking using OCSP.
 *
 */
public class CertificateRevocationChecker {

	private X509Manager x509Mgr;

	private OcspProvider ocspProvider;

	private CertificateRevocationCheckerParameters params;

	private Map<CCX509Certificate, CCX509CertificateStatus> statusMap;

	/* List of CCX509Exceptions that get thrown from OCSP, but are ignored because the SOFT_FAIL option is selected */
	private ArrayList<CCX509Exception> softFailExceptions;

	/**
	 * Creates a new CertificateRevocationChecker
	 *
	 * @param x509Mgr X509Manager
	 * @param ocspProv OcspProvider
	 * @param params CertificateRevocationCheckerParameters
	 */
	public CertificateRevocationChecker(X509Manager x509Mgr, OcspProvider ocspProv, CertificateRevocationCheckerParameters params) {
		this.x509Mgr = x509Mgr;
		this.ocspProvider = ocspProv;
		// The copy gives this checker its own option set, so later option changes on the caller's
		// object do not reach it. The path builder and the offline response map are still shared
		// by reference.
		this.params = new CertificateRevocationCheckerParameters(params);
		this.statusMap = new HashMap<CCX509Certificate, CCX509CertificateStatus>();
		this.softFailExceptions = new ArrayList<CCX509Exception>();
	}

	public void setParams(CertificateRevocationCheckerParameters params) {
		this.params = new CertificateRevocationCheckerParameters(params);
	}

	/**
	 * Adds one option to the options already set. Both setOptions overloads replace the whole set
	 * instead.
	 */
	public void setOption(Option option) {
		this.params.setOption(option);
	}

	public void setOptions(Option... options) {
		this.params.setOptions(options);
	}

	public void setOptions(Set<? extends Option> options) {
		this.params.setOptions(options);
	}

	public void verifyOcspResponse(BasicOcspResponse response, Date checkTime)
			throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException {
		verifyOcspResponse(response, checkTime, null);
	}

	/**
	 * A null first key never matches, so two certificates that both lack a key identifier are not
	 * treated as the same key.
	 */
	private static boolean sameKeyId(KeyIdentifier a, KeyIdentifier b) {
		return a != null && a.equals(b);
	}

	/**
	 * The issuer itself may always sign the response, matched by equality or by subject key id.
	 * Any other signer must be delegated and issued by that issuer's key. The CA fallback passes
	 * delegated=false, so there the signer must be the issuer itself.
	 */
	private static boolean isAuthorizedResponder(CCX509Certificate ocspCert, CCX509Certificate issuerCert, boolean delegated) {
		if (ocspCert.equals(issuerCert) || sameKeyId(ocspCert.getSubjectKeyId(), issuerCert.getSubjectKeyId())) {
			return true;
		}
		return delegated && sameKeyId(ocspCert.getIssuerKeyId(), issuerCert.getSubjectKeyId());
	}

	private void verifyOcspResponse(BasicOcspResponse response, Date checkTime, CCX509Certificate issuerCert)
			throws CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException {
		Collection<? extends CCX509Certificate> responseCertList = response.getCertificates();
		X500Principal responderName = response.getSignerName();
		KeyIdentifier keyId = response.getSignerKeyId();

		// Determine OCSP certificate
		CCX509Certificate ocspCert = null;
		CertificationPathBuilder pathBuilder = (params.getCertPathBuilder() != null) ? params.getCertPathBuilder() : x509Mgr.getCertPathBuilder();
		// Adds the response's embedded certificates to the builder's parameters, so a path can be
		// built through certificates that exist only in the response.
		pathBuilder.getParameters().addCertificates(responseCertList);
		CertificateSelector selector = new CertificateSelector();
		// Without a signer key id, the responder is selected by name. The key id of the first
		// embedded certificate with that subject is also required, if one is present.
		if (keyId == null) {
			for (CCX509Certificate cert : responseCertList) {
				if (responderName.equals(cert.getSubjectX500Principal())) {
					selector.setSubjectKeyId(cert.getSubjectKeyId());
					break;
				}
			}
			selector.setSubject(responderName);
		} else {
			selector.setSubjectKeyId(keyId);
		}
		selector.addExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
		selector.setCertificateValid(response.getProducedAt());
		CertificationPath ocspCertPath;
		// Stays true only when a certificate with the OCSP-signing purpose is found.
		// isAuthorizedResponder relies on this flag to decide whether delegation is allowed.
		boolean delegatedSigner = true;
		try {
			ocspCertPath = pathBuilder.buildPath(selector);
		} catch (CCX509CertificateNotFoundException e) {
			DebugHelper.println("OCSP certificate not found: " + e.getLocalizedMessage());
			delegatedSigner = false;

			// Try to load CA certificate instead...
			DebugHelper.println("Trying to load CA certificate...");
			selector.clearExtendedKeyUsage();
			// key usage bit 5: keyCertSign
			selector.setKeyUsage(new int[]{5});
			
			// No OCSP-signing certificate was found, so this second build looks for a CA
			// certificate under the same name or key id. If this build also fails, its not-found
			// exception propagates to the caller.
			ocspCertPath = pathBuilder.buildPath(selector);
		}
		ocspCert = ocspCertPath.getUserCert();
		if (issuerCert != null && !isAuthorizedResponder(ocspCert, issuerCert, delegatedSigner)) {
			throw new CCX509OCSPException("Сертифікат сервера OCSP не належить видавцю перевіряємого сертифіката.");
		}
		// Validate OCSP certificate (signature, expiration date, ...)
		TrustedAnchorMgr trustedAnchorMgr = x509Mgr.getTrustedAnchorMgr(); 
		CertificationPathVerifier pv = new CertificationPathVerifier(x509Mgr.getKeyMedia(), trustedAnchorMgr);
		// The signer path is validated at the time the response was produced, not at checkTime. A
		// signer that expired later can still validate an older response.
		pv.verify(ocspCertPath, response.getProducedAt());

		// Check OCSP response time threshold
		int ocspResponseTimeThreshold = params.getOcspResponseTimeThreshold();
		// A negative threshold turns this check off; the default is -1. Otherwise producedAt plus
		// the threshold must not be earlier than checkTime. For example, a threshold of 60 with
		// producedAt 12:00:00 and checkTime 12:01:30 gives 12:01:00, which is earlier, so the
		// response is rejected. A null checkTime skips the comparison.
		if (ocspResponseTimeThreshold >= 0) {
			Date producedAt = response.getProducedAt();
			Calendar cal = Calendar.getInstance();
			cal.setTime(producedAt);
			cal.add(Calendar.SECOND, ocspResponseTimeThreshold);
			if (checkTime != null && cal.getTime().before(checkTime)) {
				throw new CCX509OCSPException(String.format("Відповідь OCSP було сформовано раніше (%s) ніж було створенно підпис (%s).", 
														    X509CertHelper.getCertDateText(producedAt), 
														    X509CertHelper.getCertDateText(checkTime)));
			}
		}
		
		// Verify OCSP signature
		DebugHelper.println("Verifying OCSP response signature...");
		// The signature is checked last, against the certificate selected above, after its path
		// and the timing have passed.
		if (!response.verify(ocspCert)) {
			throw new CCX509OCSPException("Невірний цифровий підпис відповіді сервера OCSP.");
		}
		DebugHelper.println("OCSP response sig is valid.");
	}

	/**
	 * Sends a request for cert and verifies the reply against issuerCert. Only results that pass
	 * verification are stored in statusMap.
	 */
	private CCX509CertificateStatus checkCertOcsp(CCX509Certificate cert, CCX509Certificate issuerCert, Date certCheckDate)
			throws CCX509OCSPException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
			CCX509UnsupportedAlgorithmException {
		CCX509CertificateStatus status = null;
		CCX509Config config = x509Mgr.getConfig();
		boolean ignoreCertOcspList = config.getIgnoreCertificateOcsp();
		Collection<String> ocspServerList = cert.getCertificate().getIssuerOcspUrls();

		// Build OCSP Request
		boolean cacheable = params.getOptions().contains(Option.OCSP_USE_CACHE);
		boolean useNonce = true;
		Date effectiveCheckDate;
		// With OCSP_USE_CACHE the request carries no date. The response is still verified against
		// certCheckDate below.
		if (cacheable) {
			effectiveCheckDate = null;
		} else {
			effectiveCheckDate = certCheckDate;
		}
		CCX509OCSPRequest ocspRequest = new CCX509OCSPRequest(cert, issuerCert, effectiveCheckDate, useNonce);

		// The URLs in the certificate are tried in order. A status other than unknown ends the
		// loop and discards errors from earlier URLs. If no URL gives such a status, the most
		// recent error is rethrown; if there was no error, the last unknown status is kept.
		if (!ignoreCertOcspList && !ocspServerList.isEmpty()) {
			// Try to use (each) OCSP url in certificate
			CCX509OCSPException lastException = null;
			for (String ocspServer : ocspServerList) {
				try {
					status = ocspProvider.dispatch_request(cert, ocspServer, ocspRequest);
					if (status.is_unknown()) {
						continue;
					}
					lastException = null;
					break;
				} catch (CCX509OCSPException e) {
					lastException = e;
					continue;
				}
			}
			if (lastException != null) {
				throw lastException;
			}
		} else {
			// A null URL leaves the choice of responder to the provider. This happens when
			// certificate URLs are ignored by config or the certificate lists none.
			status = ocspProvider.dispatch_request(cert, null, ocspRequest);
		}

		BasicOcspResponse response = status.getOcspResponse();
		// A response that fails verification throws here, before anything is stored in statusMap.
		verifyOcspResponse(response, certCheckDate, issuerCert);

		// Response is ok, so we can store it in our statusMap...
		statusMap.put(cert, status);

		return status;
	}

	/**
	 * Return the Certificate Status for the specified certificate, using an
	 * OCSP response in offline mode.
	 *
	 * @param subjectCert CCX509Certificate of the subject, for whom we are checking status
	 * @param issuerCert CCX509Certificate of the issuer, and the signer of the OCSP response (if using delegation)
	 * @param checkDate Date for which the status is checked, for validating the OCSP response
	 * @return CCX509CertificateStatus object that includes the status of the certificate
	 * @throws CCX509OCSPException if there is an error communicating with the OCSP server
	 * @throws CCX509CertificateLoadException
	 * @throws IllegalArgumentException
	 * @throws CCX509CertificateNotValidException
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public CCX509CertificateStatus getCertStatusOffline(CCX509Certificate subjectCert,
											  			CCX509Certificate issuerCert, Date checkDate)
	throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException,
		   CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
	{
		// An absent or empty map, or a missing or empty list for this certificate, falls back to
		// an online check only when ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING is set. Otherwise it
		// throws.
		Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = params.getOcspResponses();
		if ((null == ocspResponses) || ocspResponses.isEmpty()) {
			if(params.getOptions().contains(Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING)) {
				return getCertStatusOnline(subjectCert, issuerCert, checkDate);
			} else {
				throw new CCX509OCSPException("Пустий список відповідей OCSP.");
			}
		}
		List<? extends BasicOcspResponse> ocspRespList = ocspResponses.get(subjectCert);
		if ((null == ocspRespList) || ocspRespList.isEmpty()) {
			if(params.getOptions().contains(Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING)) {
				return getCertStatusOnline(subjectCert, issuerCert, checkDate);
			} else {
				throw new CCX509OCSPException("Відсутня відповідь OCSP для сертифіката: " +
											  X509CertHelper.getCertNamesAndSerialText(subjectCert));
			}
		}
		BasicOcspResponse ocspResp = null;
		/* Go through list of OCSP responses in reverse order */
		int index = ocspRespList.size() - 1;
		// Only the last non-null response in the list is used. If it fails verification, the error
		// is wrapped and thrown, and earlier responses are not tried.
		while (index >= 0) {
			ocspResp = ocspRespList.get(index);
			/* Skip null elements in the response list */
			if (null == ocspResp) {
				index--;
				continue;
			}
			/* This is the first non-null one in the list - verify this one and break out of the loop */
			try {
				verifyOcspResponse(ocspResp, checkDate, issuerCert);
			} catch (Exception e) {
				if (DebugHelper.debugging()) {
					DebugHelper.println(String.format("Error verifying offline OCSP response at index=%d for certificate: %s ",
													  index,
													  X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert)));
					DebugHelper.println(e);
				}
				throw new CCX509OCSPException(String.format("Помилка перевірки відповіді сервера OCSP: %s\n" +
															"Перевіряємий сертифікат: %s ",
															e.getLocalizedMessage(),
															X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert)), e);
			}
			break;
		}
		/* Check if we found a suitable OCSP response */
		if (ocspResp == null) {
			if(params.getOptions().contains(Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING)) {
				return getCertStatusOnline(subjectCert, issuerCert, checkDate);
			} else {
				throw new CCX509OCSPException("Відсутня відповідь OCSP для сертифіката: " +
											  X509CertHelper.getCertNamesAndSerialText(subjectCert));
			}
		}
		/* Create a CCX509CertificateStatus from the OCSP response verified above */
		CCX509CertificateStatus status;
		try {
			// The status built from an offline response is returned without being added to
			// statusMap.
			status = new CCX509CertificateStatus(subjectCert, ocspResp);
		} catch (CCX509InvalidFormatException e) {
			throw new CCX509OCSPException("Помилка у форматі відповіді OCSP: " + e.getLocalizedMessage(), e);
		}
		return status;
	}

	/**
	 * Return the Certificate Status for the specified certificate, using an
	 * online OCSP request.  Note that if alternate offline OCSP arguments
	 * were passed in to the constructor, they will be ignored.
	 *
	 * @param subjectCert CCX509Certificate of the subject, for whom we are checking status
	 * @param issuerCert CCX509Certificate of the issuer, and the signer of the OCSP response (if using delegation)
	 * @param checkDate Date for which the status is checked, for validating the OCSP response
	 * @return CCX509CertificateStatus object that includes the status of the certificate
	 * @throws CCX509OCSPException if there is an error communicating with the OCSP server
	 * @throws CCX509CertificateLoadException
	 * @throws IllegalArgumentException
	 * @throws CCX509CertificateNotValidException
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	private CCX509CertificateStatus getCertStatusOnline(CCX509Certificate subjectCert,
								 						CCX509Certificate issuerCert, Date checkDate)
	throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException,
		   CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
	{
		return checkCertOcsp(subjectCert, issuerCert, checkDate);
	}

	/**
	 * Return the Certificate Status for the specified certificate.
	 *
	 * If a list of offline OCSP responses is provided, the response (if any) corresponding to subjectCert
	 * is verified, and its status is returned.
	 *
	 * If subjectCert is absent from the map of offline responses, then an online OCSP request is made
	 * only if the ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING option is set; otherwise an exception is thrown.
	 *
	 * If no non-empty map of offline responses is set, then an online OCSP request is made
	 * to determine whether subjectCert is revoked.
	 *
	 * @param subjectCert CCX509Certificate of the subject, for whom we are checking status
	 * @param issuerCert CCX509Certificate of the issuer, and the signer of the OCSP response (if using delegation)
	 * @param checkDate Date for which the status is checked, for validating the OCSP response
	 * @return CCX509CertificateStatus object that includes the status of the certificate
	 * @throws CCX509OCSPException if there is an error communicating with the OCSP server
	 * @throws CCX509CertificateLoadException
	 * @throws IllegalArgumentException
	 * @throws CCX509CertificateNotValidException
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public CCX509CertificateStatus getCertStatus(CCX509Certificate subjectCert,
								 				 CCX509Certificate issuerCert, Date checkDate)
	throws CCX509OCSPException, CCX509CertificateLoadException, IllegalArgumentException,
		   CCX509CertificateNotValidException, CCX509UnsupportedAlgorithmException
	{
		CCX509CertificateStatus status;
		// A non-empty offline map selects the offline path, which may still go online per
		// certificate depending on the options.
		if ((null != params.getOcspResponses()) && !params.getOcspResponses().isEmpty()) {
			status = getCertStatusOffline(subjectCert, issuerCert, checkDate);
		} else {
			status = getCertStatusOnline(subjectCert, issuerCert, checkDate);
		}
		return status;
	}

	private void checkCertStatus(CertificationPath certPath, int index,
								 Date certCheckDate)
	throws CCX509CertificateLoadException, CCX509CertificateNotValidException,
		   CCX509OCSPException, CCX509UnsupportedAlgorithmException
	{
		CCX509Certificate cert = certPath.getCertificates().get(index);
		// Root and temporary certificates get no status and add nothing to the result.
		if (cert.isRoot() || cert.isTemporary()) {
			// Root and temporary certificates are not checked
			return;
		}
		/* All other certificates need to be checked */
		CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(certPath, index);
		if(null == issuerCert)
		{
			/* Issuer is not in this CertPath, so look it up among the trusted anchors */
			KeyIdentifier issuerKeyId = cert.getIssuerKeyId();
			// If the issuer is neither in the path nor among the trusted anchors, the exception
			// thrown below is outside the try, so SOFT_FAIL does not suppress it.
			issuerCert = this.x509Mgr.getTrustedAnchorMgr().getTrustedAnchor(issuerKeyId);
			if(null == issuerCert)
			{
				throw new CCX509OCSPException(
					String.format("Неможливо встановити статус вказаного сертифіката  "+
								  "тому що відсутній сертифікат його видавця: %s.", 
								  X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
			}
		}
		try {
			CCX509CertificateStatus status = getCertStatus(cert, issuerCert, certCheckDate);
			if (status.is_revoked()) {
				throw new CCX509CertificateRevokedException(cert, status.getRevokedInfo());
			} else if (!status.is_successful()) {
				throw new CCX509OCSPException(String.format("Неможливо встановити статус сертифіката: %s.", X509CertHelper.getCertNamesAndSerialText(cert)));
			}
		} catch (CCX509OCSPException e) {
			// With SOFT_FAIL, OCSP errors are collected into the result and checking continues
			// with the next certificate. Any other exception type still propagates.
			if (params.getOptions().contains(Option.SOFT_FAIL)) {
				softFailExceptions.add(e);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Checks the given certification chain/path, making sure that all certificates are not revoked at the provided checkDate.
	 * 
	 * @param certPath CertificationPath
	 * @param checkDate Date
	 * @return CertificateRevocationCheckResult
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509CertificateNotValidException
	 * @throws CCX509OCSPException
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public CertificateRevocationCheckResult checkCertPathStatus(CertificationPath certPath, Date checkDate)
	throws CCX509CertificateLoadException, CCX509CertificateNotValidException,
		   CCX509OCSPException, CCX509UnsupportedAlgorithmException
	{
		// Both collections are replaced on each call, so an earlier result keeps its own maps and
		// is not changed by later runs.
		statusMap = new HashMap<CCX509Certificate, CCX509CertificateStatus>();
		softFailExceptions = new ArrayList<CCX509Exception>();
		List<? extends CCX509Certificate> certList = certPath.getCertificates();
		// ONLY_END_ENTITY checks only index 0. It checks nothing when the user certificate is a CA
		// or temporary.
		if(params.getOptions().contains(Option.ONLY_END_ENTITY)) {
			CCX509Certificate cert = certPath.getUserCert();
			if(!cert.isCA() && !cert.isTemporary()) {
				checkCertStatus(certPath, 0, checkDate);
			}
		} else {
			// Certificates are checked in path order. Without SOFT_FAIL, the first failure stops
			// the loop.
			for (int index = 0; index < certList.size(); ++index) {
				checkCertStatus(certPath, index, checkDate);
			}
		}
		return new CertificateRevocationCheckResult(statusMap, softFailExceptions);
	}
}
