package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.UpgradeSigToTypeOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.tsa.TimestampRequestOptions;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A signed document holding the optional encapsulated content, one certificate list shared by all
 * signers, and the signer infos. Signers reach the shared state through the inner SignerInfo
 * class.
 */
public class SignedDocumentImpl implements SignedDocument {

	// Додаткові параметри перевірки цифрового підпису з отриманням результату.
	enum VerifyWithResultOptions {
		/**
		 * verifyAndUpgradeSigToType always adds COMPLETE_REV_CHECK. It adds each SKIP_ flag only
		 * when the upgrade options ask for it.
		 */
		COMPLETE_REV_CHECK,
		SKIP_SIGNATURE_VERIFICATION,
		SKIP_SIG_TIMESTAMP_VERIFICATION,
		SKIP_DATA_TIMESTAMP_VERIFICATION
	}

	private X509Manager x509Mgr;

	/**
	 * Null means the signed data is detached. The overload of verifyAndUpgradeSigToType that takes
	 * no stream then throws IllegalStateException.
	 */
	protected byte[] encap_content_data;

	/**
	 * Shared by every signer. Removing a certificate here removes it for all signers that
	 * reference it.
	 */
	protected ArrayList<CCX509Certificate> certificates;
	protected ArrayList<SignerInfo> signer_infos;

	/**
	 * An inner, non-static class, so each signer info can reach the document's x509Mgr,
	 * certificates and signer_infos.
	 */
	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {

		/**
		 * Keyed by attribute OID. remove returns the removed attribute, or null when there was
		 * none, and the boolean results below rely on that.
		 */
		protected X509AttributeSet unauthAttributes;

		protected int modificationCount;


		/**
		 * Stamps the encrypted digest octets, that is, the signature value, so the token covers
		 * the signature and not the content. This overload does not call assertClosed itself; both
		 * shown callers call it first.
		 */
		public void addSignatureTimestamp(TimestampRequestOptions tsaRequestOptions, CCX509Certificate signingCert)
			throws CCX509TimeStampException
		{
			try {
				byte[] stampedData = getEncryptedDigest().getOctets();

				CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
				AlgorithmIdentifier tsaDigestAlgId = cryptoConfig.getDigestAlgId(signingCert, true);
				TimestampImpl timestampToken = SignedDocumentImpl.this.x509Mgr.createTimestamp(tsaRequestOptions, tsaDigestAlgId, stampedData);
				// A second token is appended as another value of the existing attribute, so
				// repeated calls accumulate tokens under one OID.
				X509Attribute attribute = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (null == attribute) {
					attribute = new X509Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, timestampToken);
				} else {
					attribute.addValue(timestampToken);
				}
				// Called in both branches so that a newly created attribute is stored. For an
				// existing attribute the new value is already attached.
				unauthAttributes.add(attribute);
				++modificationCount;
			} catch (CCX509TimeStampException e) {
				// Rewrapped with a localized prefix while keeping the original as the cause.
				throw new CCX509TimeStampException(String.format("Помилка отримання позначки часу цифрового підпису: %s", e.getLocalizedMessage()), e);
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509TimeStampException(String.format("Непідтримуваний алгоритм дайджесту для формування позначки часу цифрового підпису: %s", e.getLocalizedMessage()));
			}
		}

		/**
		 * Builds TSA request options from the create options. The signing certificate's own TSA
		 * servers are added unless the option resolves to false; true is passed to asBoolean as
		 * the fallback.
		 */
		public void addSignatureTimestamp(SignatureCreateOptions sigCreateOptions, CCX509Certificate signingCert)
			throws CCX509TimeStampException
		{
			assertClosed();

			Collection<? extends String> serverList = sigCreateOptions.getTimestampOptions().getTSAServers();
			// Left null, only the servers listed in the options are used.
			CCX509Certificate useTSAServersFromThisCert = null;
			if (sigCreateOptions.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(true)) {
				useTSAServersFromThisCert = signingCert;
			}

			TimestampRequestOptions tsaRequestOptions = SignedDocumentImpl.this.x509Mgr.creatTSARequestOptions(
					serverList, useTSAServersFromThisCert );
			addSignatureTimestamp(tsaRequestOptions, signingCert);
		}


		/**
		 * Видаляє позначку часу цифрового підпису.
		 */
		public boolean removeAllSigTimestamps() {

			assertClosed();

			// Removes the whole attribute, so every token under it goes at once. The method
			// returns false when there was none.
			X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (null == attribute) {
				return false;
			}
			return true;
		}

		/**
		 * Видаляє всі дані щодо перевірки статусу відкликаності цифрового підпису:
		 * OCSP-відповіді, CRL, посилання на OCSP-відповіді і CRL.
		 * 
		 * @return <code>true</code>, якщо вдалося видалити дані щодо
		 *         статусу відкликаності цифрового підпису, <code>false</code>,
		 *         якщо даних щодо статусу відкликаності цифрового підпису не знайдено.
		 */
		public boolean removeRevocationInfo() {

			assertClosed();

			boolean removed = false;

			X509Attribute attribute;
			// Values and refs are removed independently. The result is true if either one existed.
			attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
			if ( null != attribute ) {
				removed = true;
			}
			attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			if ( null != attribute ) {
				removed = true;
			}

			return removed;
		}


		/**
		 * Видаляє дані про сертифікати підпису і центрів сертифікації.
		 * 
		 * @param removeAlsoSignerCertificate Видаляти також і сертифікат підпису,
		 *            що сформував цей підпис.
		 * 
		 * @param removeRefs Видалити також посилання на сертифікати.
		 * @return <code>true</code>, якщо вдалося видалити дані про
		 *         сертифікати.
		 */
		@Override
		public boolean removeEmbeddedCertificates(boolean removeAlsoSignerCertificate, boolean removeRefs) {

			assertClosed();

			boolean removed = false;

			// 1. Сертифікат підпису, що сформував підпис.
			if (removeAlsoSignerCertificate) {
				// Step 1 compares by certificate identifier. Every certificate in the shared list
				// with an equal identifier is dropped.
				CertificateIdentifier signerCertId = (CertificateIdentifier) getCertIdInfo();

				int sameSignersCount = 0;
				for (SignerInfo si : SignedDocumentImpl.this.signer_infos) {
					CertificateIdentifier cid = (CertificateIdentifier) si.getCertIdInfo();
					if ( signerCertId.equals(cid) ) {
						if ( ++sameSignersCount > 1 ) {
							break;
						}
					}
				}

				Iterator<CCX509Certificate> itCerts = SignedDocumentImpl.this.certificates.iterator();
				while (itCerts.hasNext()) {
					CCX509Certificate cert = itCerts.next();
					CertificateIdentifierInfo certId = cert.getCertificateId();
					if ( signerCertId.equals(certId) ) {
						// Removal goes through the iterator so the list can shrink during the loop
						// without a ConcurrentModificationException.
						itCerts.remove();
						removed = true;
					}
				}
			}


			// 2. Сертифікати центрів сертифікації.

			// 2.1. Видалити ids-aa-ets-certValues.
			X509Attribute attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certValues);
			if ( null != attribute ) {
				removed = true;
				setModified();
			}

			if (removeRefs) {
				// 2.2. Видалити ids-aa-ets-certificateRefs.
				attribute = unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
				if ( null != attribute ) {
					removed = true;
					setModified();
				}
			}

			return removed;
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param verifyOptions Не використовується: застосовуються параметри оновлення за замовчуванням.
		 * 
		 * @param quirks Не використовується: застосовуються параметри оновлення за замовчуванням.
		 * 
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * 
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * 
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 * @throws IllegalStateException Якщо документ був створений з відкріпленими цифровими підписаними даними.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks,
			SignedDocumentSigType newSigType)
				throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
				CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
				CCX509Exception, IllegalArgumentException, IllegalStateException
		{
			assertClosed();

			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getDefaults();

			// This overload ignores the verifyOptions and quirks it receives and uses the default
			// upgrade options. It can only hash encapsulated content.
			if ( null == SignedDocumentImpl.this.encap_content_data ) {
				throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
			}

			ByteArrayInputStream is = new ByteArrayInputStream(SignedDocumentImpl.this.encap_content_data);

			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl( is );
			try {
				return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
			} catch (IOException e) {
				// This overload does not declare IOException, so any IOException from hashing is
				// reported as CCX509Exception.
				throw new CCX509Exception("Внутрішня помилка: " + e.getLocalizedMessage(), e);
			}
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param verifyOptions Задає параметри перевірки цифрового підпису.
		 * 
		 * @param quirks Деякі нестандартні поведінки для різних цифрових підписів виробництва різних програмних засобів. 
		 * @param is Потік підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks,
				InputStream is,	SignedDocumentSigType newSigType)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{
			// Only quirks and verify options come from the caller. Every other upgrade setting
			// keeps its builder default.
			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getBuilder()
					.setQuirks(quirks)
					.setSignatureVerifyOptions(verifyOptions)
					.build();

			MessageDigestFunction digestFunction = new MessageDigestFunctionImpl( is);
			return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param verifyOptions Задає параметри перевірки цифрового підпису.
		 * 
		 * @param quirks Деякі нестандартні поведінки для різних цифрових підписів виробництва різних програмних засобів. 
		 * 
		 * @param digestFunction Інтерфейс для обчислення дайджесту підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * 
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * 
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(SignatureVerifyOptions verifyOptions, SignatureCreateOptions.Quirks quirks,
				MessageDigestFunction digestFunction, 
				SignedDocumentSigType newSigType)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{
			UpgradeSigToTypeOptions upgradeOptions = UpgradeSigToTypeOptions.getBuilder()
					.setQuirks(quirks)
					.setSignatureVerifyOptions(verifyOptions)
					.build();

			return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
		}

		/**
		 * Перевіряє цифровий підпис і оновлює його до заданого типу цифрового підпису.
		 * 
		 * @param digestFunction Інтерфейс для обчислення дайджесту підписуваних даних.
		 * @param newSigType Новий тип цифрового підпису, до якого треба оновити цифровий підпис.
		 * @param upgradeOptions Задає дополнительные опції для зміни цифрового підписа.
		 * @return <code>true</code>, якщо цифровий підпис було успішно перевірено і було нараховано потрібні доповнення.
		 * @throws CCX509InvalidSignatureFormatException Якщо цифровий підпис має неправильний формат.
		 * @throws CCX509CertificateLoadException       Якщо виникла помилка при завантаженні сертифікату з даних цифрового підпису.
		 * @throws CCX509CertificateNotFoundException    Якщо не знайдено сертифікат підпису у сховищі доступних сертифікатів.
		 * @throws CCX509CertificateNotValidException    Якщо сертифікат чи CA сертифікат недійсний.
		 * @throws CCX509TimeStampException              Якщо виникла помилка перевірки елементів цифрового підпису: мітки часу або виникла помилка при створенні позначки часу. 
		 * @throws CCX509Exception                       Якщо сталася інша помилка перевірки цифрового підпису.
		 * @throws IOException Якщо виникла помилка вводу/виводу.
		 * @throws IllegalArgumentException Якщо {@code newSigType} - {@code CAdES_C}, складніший ніж {@code CAdES_X_Long} або нижчий за поточний тип.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(MessageDigestFunction digestFunction, 
				SignedDocumentSigType newSigType, 
				UpgradeSigToTypeOptions upgradeOptions)
						throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
						CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException,
						CCX509Exception, IOException, IllegalArgumentException
		{

			// Order matters. First the target is checked, then a signature timestamp is added if
			// needed, then the signature is verified with a full revocation check, and only after
			// that are certificates and revocation data embedded. The embedded data comes from
			// that verification's path and revocation result.
			assertClosed();

			SignatureVerifyOptions verifyOptions = upgradeOptions.getSignatureVerifyOptions();
			SignedDocumentSigType currentSigType = getSigType();
			// No upgrade is needed, so this only verifies and adds nothing.
			if ( newSigType == currentSigType ) {
				return verify(verifyOptions, digestFunction);
			}

			// Тип не може бути складнішим за CAdES_X_Long
			if ( newSigType.compareTo(SignedDocumentSigType.CAdES_X_Long) > 0 ) {
				throw new IllegalArgumentException(String.format(
						"Не підтримується тип цифрового підпису складніший ніж CAdES_X_Long: запитуваний тип %s, існуючий тип: %s",
						newSigType, currentSigType));
			}
			// Не можна зменшувати тип підпису
			if ( newSigType.compareTo(currentSigType) < 0 ) {
				throw new IllegalArgumentException(String.format(
						"Не підтримується пониження типу цифрового підпису до %s, існуючий тип: %s",
						newSigType, currentSigType));
			}
			// newSigType не CAdES_С
			if ( newSigType == SignedDocumentSigType.CAdES_C ) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}


			// 1. Оновити цифровий підпис до потрібного рівня.

			if ( newSigType.hasSigTimestamp() ) {
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();

				// A timestamp is requested only when none exists. Existing tokens are kept as they
				// are.
				if ( sigTimestamps.isEmpty() ) {
					// sig-timestamp еще нет в данном документе.

					CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();

					// 1.1. Создаем TimestampRequestOptions из TSA-сервера конфигурации
					//      и TSA-серверов сертификата подписи.
					TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions.getBuilder()
							.addServer(SignedDocumentImpl.this.x509Mgr.getConfig().getTsaServer())
							.addServerList(signerCert.getTSAServers())
							.enableRequestServerCertificate( SignedDocumentImpl.this.x509Mgr.getConfig().getTsaRequestCertificates())
							.build();

					// 2. Добавляем к себе sig-timestamp.
					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
			}

			// The full revocation check is always requested because its result supplies the
			// revocation values embedded below.
			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);

			if (upgradeOptions.getSkipSignatureVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			}
			if (upgradeOptions.getSkipSigTimestampVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			}
			if (upgradeOptions.getSkipDataTimestampVerify()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			}


			SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder().set(verifyOptions);
			// IGNORE is raised to VERIFY_IF_PRESENT so that a timestamp present on the signature,
			// including one just added, is checked before more data is layered on. All other
			// options are copied unchanged.
			if ( verifyOptions.getSignatureTimestampOption() == SignatureVerifyOptions.TimestampOption.IGNORE ) {
				builder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
			}
			verifyOptions = builder.build();
			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunction, verifyWithResultOptions);
			// Nothing is embedded on failure. A timestamp added in step 1 stays in the attributes
			// even though false is returned.
			if ( ! verificationResult.isSigValid() ) {
				return false;
			}

			// Цей CertificationPath використовується для додавання
			// CA-сертифікатів до цифрового підпису, а його сертифікат
			// підпису - для вбудовування в цифровий підпис.

			CertificationPath certPath = verificationResult.getCertPath();

			SignatureCreateOptions.Quirks quirks = upgradeOptions.getQuirks();
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(
					quirks, SignedDocumentImpl.this.x509Mgr.getConfig());

			boolean addCertValues = newSigType.hasCertValues();
			boolean addCertRefs = newSigType.hasCertRefs();

			// Certificate values are added only together with references. The signer certificate
			// is embedded only when values are wanted, and addCertValues tells setCACertificates
			// whether to store CA values or references only.
			if ( addCertRefs ) {
				if ( addCertValues ) {
					CCX509Certificate signerCert = certPath.getUserCert();
					embedSignerCertificate(signerCert);
				}

				setCACertificates(caCertRefsIITQuirksEnabled, certPath, addCertValues);
			}

			boolean addRevCheckValues = newSigType.hasRevocationValues();
			// Uses the revocation result from the verification above, so the embedded data matches
			// the path that was just validated.
			if ( addRevCheckValues ) {

				CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();

				setRevocationInfo(quirks, certPath, revCheckResult);
			}

			return true;
		}

		/**
		 * Видаляє все дані щодо перевірки статусу відкликаності цифрового підпису:
		 * OCSP-відповіді, CRL, посилання на OCSP-відповіді і CRL.
		 */
		public void removeRevocationValues() {

			unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);

			unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);

			++ modificationCount;
		}

		/**
		 * Зменшує тип цифрового підпису, видаляючи зайві дані.
		 * 
		 * @param newSigType Новий тип цифрового підпису.
		 * @throws IllegalArgumentException Якщо <code>newSigType</code> старший типу наявного цифрового підпису,
		 *             чи тип цифрового підпису <code>CAdES_С</code>.
		 */
		@Override
		public void downgradeSignature(SignedDocumentSigType newSigType) throws IllegalArgumentException {

			// Downgrading to the same type does nothing. A higher type or CAdES_C is rejected.
			assertClosed();

			SignedDocumentSigType currentSigType = getSigType();
			if ( newSigType == currentSigType ) {
				return;
			}
			if (newSigType.compareTo(currentSigType) > 0) {
				throw new IllegalArgumentException("Неприпустиме значення типу цифрового підпису: " + newSigType);
			}

			if (newSigType == SignedDocumentSigType.CAdES_C) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}

			boolean removeCertRefs = false;
			boolean removeCertValues = false;
			boolean removeSigTimestamp = false;
			boolean removeRevRefs = false;
			boolean removeRevValues = false;

			// Certificate values are not kept without references. If the target drops references,
			// both attributes go.
			if ( currentSigType.hasCertRefs() && ! newSigType.hasCertRefs() ) {
				removeCertValues = true;
				removeCertRefs = true;
			}
			if ( currentSigType.hasCertValues() && ! newSigType.hasCertValues() ) {
				removeCertValues = true;
			}

			if ( currentSigType.hasSigTimestamp() && ! newSigType.hasSigTimestamp() ) {
				removeSigTimestamp = true;
			}

			// Losing either revocation refs or revocation values removes both. For example, a
			// target without revocation values but with revocation refs still loses the refs.
			if ( currentSigType.hasRevocationRefs() && ! newSigType.hasRevocationRefs() ) {
				removeRevValues = true;
				removeRevRefs = true;
			}
			if ( currentSigType.hasRevocationValues() && ! newSigType.hasRevocationValues() ) {
				removeRevValues = true;
				removeRevRefs = true;
			}

			// The counter is incremented once per flag, whether or not the attribute was present.
			// Dropping both cert refs and values adds 2.
			if ( removeCertRefs ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
				++ modificationCount;
			}
			if ( removeCertValues ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certValues);
				++ modificationCount;
			}

			if ( removeSigTimestamp ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				++ modificationCount;
			}

			if ( removeRevRefs ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
				++ modificationCount;
			}
			if ( removeRevValues ) {
				unauthAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
				++ modificationCount;
			}

		}
	}


	/**
	 * An immutable result of verifyWithResult. The upgrade reads the path and revocation result
	 * only after isSigValid returns true. getSigValid returns the same field as isSigValid.
	 */
	public static class SigVerificationResult {
		private final CertificationPath certPath;
		private final CertificateRevocationCheckResult revocationCheckResult;
		private final boolean sigValid;

		public SigVerificationResult(
				boolean sigValid,
				CertificationPath certPath, 
				CertificateRevocationCheckResult revocationCheckResult)
		{
			this.sigValid = sigValid;
			this.certPath = certPath;
			this.revocationCheckResult = revocationCheckResult;
		}

		public CertificationPath getCertPath() {
			return certPath;
		}
		public CertificateRevocationCheckResult getRevocationCheckResult() {
			return revocationCheckResult;
		}
		public boolean isSigValid() {
			return sigValid;
		}

		public boolean getSigValid() {
			return sigValid;
		}
	}

}
