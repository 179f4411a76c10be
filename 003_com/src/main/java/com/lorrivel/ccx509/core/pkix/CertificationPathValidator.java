package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPException;

import java.util.Date;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Перевірка ланцюжка сертифікатів
 *
 */
public class CertificationPathValidator {

	private X509Manager x509Mgr;
	private CertificateRevocationCheckResult revocationCheckResult;
	private CertificationPathValidatorParameters parameters;
	
	/**
	 * Selects which key-usage rule checkValidFor applies to the user certificate.
	 */
	public enum ValidFor {
		ANY,
		SIGN_CREATE,		//	“для створення цифрового підпису”
		SIGN_VERIFY,		//	“для перевірки цифрового підпису”
		KEY_AGREEMENT,		//	“для погодження ключів шифрування”
		CERT_SIGN,			//	“для підписування сертифікатів”
		CRL_SIGN,			//	“для підписування списків відкликаних сертифікатів”
		TIMESTAMP,			//	“для підписування позначок часу”
		OCSP,					//	“для підписування відповідей OCSP”
		CERT_REQUEST_SIGN,	//	“для підписування запитів на сертифікат”
		REGISTRATION_AUTHORITY,	//	“для реєстраційного центру”
		ISSUE_START_CERTIFICATE	//	“для програмних реалізацій випуску стартових сертифікатів”
	}

	/**
	 * Конструктор
	 */
	public CertificationPathValidator(X509Manager x509Mgr){
		this.x509Mgr = x509Mgr;
		// Default parameters are used, so revocation checking follows their defaults.
		this.parameters = new CertificationPathValidatorParameters();
	}
	
	/**
	 * Конструктор
	 */
	public CertificationPathValidator(X509Manager x509Mgr, CertificationPathValidatorParameters parameters){
		this.x509Mgr = x509Mgr;
		// Parameters must not be null because doRevocationCheck reads them without a check.
		if(null == parameters){
			throw new NullPointerException();
		}
		this.parameters = parameters;
	}
	
	/**
	 * Перевірка кінцевого сертифікату на придатність до використання для можливих операцій
	 * @param op
	 * 			задана операція - придатність сертифіката
	 * @param certPath
	 * @throws CCX509CertificateNotValidException
	 * 			сертфікат непридатний для поданих умов використання
	 */
	void checkValidFor(ValidFor op, CertificationPath certPath) throws CCX509CertificateNotValidException{
		// ANY returns before key usage is read, so a certificate with any key usage passes.
		if(op == ValidFor.ANY){
			return; /* none to check - certificate will be used for "-any-" operation */
		}
		
		CCX509Certificate userCert = certPath.getUserCert();
		
		// Only the end-entity certificate's key usage is checked. CA certificates in the path are
		// not checked here.
		X509KeyUsage keyUsage = new X509KeyUsage(userCert.getKeyUsage());
		
		CertificateSelector selector = new CertificateSelector();
	
		/* key usage bits: 0 - digitalSignature, 4 - keyAgreement, 5 - keyCertSign, 6 - cRLSign */
		ValidForSwitch:
		switch(op){
		case ANY:
			break ValidForSwitch;

		case SIGN_CREATE:
			if(!keyUsage.enabled(0)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для підписання даних.");
			}
			break ValidForSwitch;
			
		// This tests the same bit as SIGN_CREATE. Only the error message differs.
		case SIGN_VERIFY:
			if(!keyUsage.enabled(0)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для перевірки цифрового підпису даних.");
			}
			break ValidForSwitch;
			
		case KEY_AGREEMENT:
			if(!keyUsage.enabled(4)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для погодження ключів шифрування.");
			}
			break ValidForSwitch;
			
		case CERT_SIGN:
			if(!keyUsage.enabled(5)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для підписання сертифікатів.");
			}
			break ValidForSwitch;
			
		case CRL_SIGN:
			if(!keyUsage.enabled(6)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для підписання списків відкликаних сертифікатів.");
			}
			break ValidForSwitch;
			
		case TIMESTAMP:
			// Timestamp and OCSP use require both the digitalSignature bit and the matching
			// extended key usage through the selector.
			selector.setKeyUsage(new int[]{0});
			selector.setExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping);

			if(!selector.matches(userCert)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для підписання позначок часу.");
			}
			break ValidForSwitch;
			
		case OCSP:
			selector.setKeyUsage(new int[]{0});
			selector.setExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);

			if(!selector.matches(userCert)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не може бути використаний для підписання відповідей OCSP.");
			}
			break ValidForSwitch;

			
		case REGISTRATION_AUTHORITY:
			selector.setKeyUsage(new int[]{0});
			selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_RA);

			if(!selector.matches(userCert)){
				throw new CCX509CertificateNotValidException(userCert,
						"Сертифікат не має повноважень реєстратора.");
			}
			break ValidForSwitch;

		case ISSUE_START_CERTIFICATE:
			// The keyCertSign bit alone is enough here. Only without that bit are digitalSignature
			// and the start-certificate extended key usage required.
			if(!keyUsage.enabled(5)){
				selector.setKeyUsage(new int[]{0});
				selector.addExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates);

				if(!selector.matches(userCert)){
					throw new CCX509CertificateNotValidException(userCert,
							"Сертифікат не має повноважень для створення стартового сертифіката.");
				}
			}
			break ValidForSwitch;

		default:
			break ValidForSwitch;
		}
	}
	
	
	/**
	 * Верифікація сертифікату:
	 * <ul>
	 * <li>верифікація ланцюжка сертифікатів на дату checkDate;</li>
	 * <li>перевірка відкликання сертифікатів (якщо перевірку не заблоковано)</li>
	 * </ul>
	 * @param certPath
	 * 			ланцюжок сертифікатів для перевірки
	 * @param checkDate
	 * 			дата перевірки
	 * @throws CCX509CertificateNotValidException
	 * 			перевірка сертифіката не пройдена
	 * @throws CCX509CertificateLoadException
	 * 			сталась помилка при загрузці сертифікатів
	 * @throws CCX509OCSPException
	 * @throws IllegalArgumentException 
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public void validate(CertificationPath certPath, Date checkDate) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException{
		CertificationPathVerifier verifier = x509Mgr.getCertPathVerifier();
		// If verification throws, no revocation check runs and the stored result is left
		// unchanged.
		verifier.verify(certPath, checkDate); /* verify ... */

		doRevocationCheck(certPath, checkDate);

	}
	
	
	/**
	 * Валідація ланцюжка сертифікатів.
	 * @param op		сценарій використання
	 * @param certPath	ланцюжок сертифікатів
	 * @param checkDate	дата перевірки
	 * @throws CCX509CertificateNotValidException
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509OCSPException
	 * @throws IllegalArgumentException
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public void validate(ValidFor op, CertificationPath certPath, Date checkDate) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException{
		// Here the usage check runs after the revocation check. In the undated overload it runs
		// before, so an unsuitable certificate is rejected there without a revocation lookup.
		validate(certPath, checkDate);
		checkValidFor(op, certPath);
	}
	

	/**
	 * Валідація ланцюжка сертифікатів без дати перевірки: визначається,
	 * чи може сертифікат використовуватись у теперішній час.
	 * @param op		сценарій використання
	 * @param certPath	ланцюжок сертифікатів
	 * @throws CCX509CertificateNotValidException
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509OCSPException
	 * @throws IllegalArgumentException
	 * @throws CCX509UnsupportedAlgorithmException
	 */
	public void validate(ValidFor op, CertificationPath certPath) throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException{
		CertificationPathVerifier verifier = x509Mgr.getCertPathVerifier();
		verifier.verify(certPath);
		checkValidFor(op, certPath);

		/*
		 * checkDate = null - mean that the certificate is checked whether it may be used at present time
		 */
		doRevocationCheck(certPath, null);
	}
	
	private void doRevocationCheck(CertificationPath certPath, Date checkDate) throws CCX509CertificateLoadException,
			IllegalArgumentException, CCX509CertificateNotValidException, CCX509OCSPException, CCX509UnsupportedAlgorithmException {
		// The skip flag is read on every call. When it is set, revocationCheckResult keeps the
		// value from the previous run.
		if(!parameters.getSkipRevocationCheck()){
			CertificateRevocationCheckerParameters revCheckParams = parameters.getRevocationCheckerParams();
			
			CertificateRevocationChecker checker = x509Mgr.getRevocationChecker(revCheckParams);

			revocationCheckResult = checker.checkCertPathStatus(certPath, checkDate);
		}		
	}


	/**
	 * This is the result of the last revocation check this instance ran. It is null until one has
	 * run, and it is shared across all validate calls.
	 */
	public CertificateRevocationCheckResult getRevocationCheckResult() {
		return revocationCheckResult;
	}
	
	/**
	 * Дістати параметри конфігурації<br>
	 * Примітка: об'єкт повертається без копіювання, тому в будь який час (навіть поки виконується верифікації)
	 * можуть бути зміни параметрів
	 * @return
	 */
	public CertificationPathValidatorParameters getParameters(){
		return parameters;
	}
	
	/**
	 * Встановлення параметрів конфігурації
	 * @param parameters
	 */
	public void setParameters(CertificationPathValidatorParameters parameters){
		if(null == parameters){
			throw new NullPointerException();
		}
		this.parameters = parameters;
	}
}
