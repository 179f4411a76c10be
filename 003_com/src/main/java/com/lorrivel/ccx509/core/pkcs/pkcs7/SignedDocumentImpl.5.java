package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.tsa.TimestampRequestOptions;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SignedDocumentImpl implements SignedDocument {
	/** Менеджер X509 */
	private X509Manager x509Mgr;

	/**
	 * Signer info parsed from one counter-signature value. It keeps a link to the signer whose
	 * unsigned attributes held it.
	 */
	class CounterSignerInfo extends SignerInfo {
		SignerInfo parentSignerInfo;

		public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
			super(seq, true);
			this.parentSignerInfo = parentSignerInfo;
		}
	}

	/**
	 * Информация о подписи в PKCS#7-документе. <br>
	 */
	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {
		/** Информация о подписи PKCS#7 */
		protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;

		/** Список сертификатов ЦС, вложенных в подпись */
		protected Set<? extends CCX509Certificate> caCertList;

		/** Авторизованные аттрибуты подписи pkcs7 */
		protected X509AttributeSet authAttributes;

		/** Неавторизованные аттрибуты подписи pkcs7 */
		protected X509AttributeSet unauthAttributes;

		/** Список встречних подписей */
		protected ArrayList<CounterSignerInfo> counterSigners;

		public byte[] get_message_digest() throws CCX509InvalidSignatureFormatException {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
			if (null == attr) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній message-digest.");
			}

			// Only the first attribute value is used. A missing value is a format error.
			DEREncodable obj = attr.getFirstValue();
			if (null == obj) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення message-digest.");
			}
			ASN1OctetString ostr = (ASN1OctetString) obj.getDERObject();
			byte[] message_digest = ostr.getOctets();
			return message_digest;
		}

		public ASN1ObjectIdentifier get_content_type() throws CCX509InvalidSignatureFormatException {
			assertClosed();
			X509Attribute attr = authAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_contentType);
			if (attr == null) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній content-type.");
			}

			DEREncodable obj = attr.getFirstValue();
			if (null == obj) {
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення content-type.");
			}

			DERObject o = obj.getDERObject();
			// content-type must decode to an OID. The message names the class that was found
			// instead.
			if (!(o instanceof ASN1ObjectIdentifier)) {
				throw new CCX509InvalidSignatureFormatException("Атрибут content-type має неприпустимий формат: " + o.getClass().getName());
			}
			ASN1ObjectIdentifier content_type = (ASN1ObjectIdentifier) o;

			return content_type;
		}

		/**
		 * Парсинг встречних подписей в контейнере PKCS#7
		 */
		public List<? extends SignerInfo> parseCounterSignatures() throws CCX509InvalidSignatureFormatException {
			assertClosed();

			// The result is cached after the first successful parse. An empty list is cached too,
			// so later changes to the unsigned attributes are not seen here.
			if (null != counterSigners)
				return counterSigners;

			// This local list shadows the field. It is stored only after every value has parsed,
			// so a format error leaves the cache unset and the next call parses again.
			ArrayList<CounterSignerInfo> counterSigners = new ArrayList<CounterSignerInfo>();

			// Поиск значения аттрибута counter-signature в неподписанной части
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
			if (null != attr && !attr.isEmpty()) {
				Iterator<DEREncodable> itValues = attr.iterator(); // итерируем значения аттрибута
				while (itValues.hasNext()) {
					DEREncodable der = itValues.next();
					// Every counter-signature value must be a SEQUENCE. One value of another type
					// fails the whole parse instead of being skipped.
					if (!(der instanceof ASN1Sequence)) {
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі цифрового підпису: очікується SEQUENCE, знайдено " + der.getClass().getName());
					}

					try {
						CounterSignerInfo signerInfo = new CounterSignerInfo(this, (ASN1Sequence) der);
						counterSigners.add(signerInfo);
					} catch (IllegalArgumentException e) {
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі цифрового підпису: " + e.getLocalizedMessage(), e);
					}
				}
			}

			this.counterSigners = counterSigners;
			return this.counterSigners;
		}

		/**
		 * Получение сертификата подписчика, вложенного в подпись
		 *
		 * @return сертификат или NULL, если вложенного сертификата нет
		 */
		public CCX509Certificate getEmbeddedSignerCertificate() {
			assertClosed();

			SignerIdentifier sid = getSID();

			// The signer certificate is the first document-level embedded certificate that matches
			// this signer's SID. The result is null when none matches.
			Collection<? extends CCX509CertificateInfo> signerCerts = SignedDocumentImpl.this.getEmbeddedSignerCertificates();
			for (CCX509CertificateInfo certInfo : signerCerts) {
				CCX509Certificate cert = (CCX509Certificate) certInfo;
				if (cert.equals_to(sid)) {
					return cert;
				}
			}
			return null;
		}

		/**
		 * Получение списка сертификатов ЦС, вложенных в подпись
		 */
		@Override
		public Collection<? extends CCX509Certificate> getEmbeddedCACertificates() {
			assertClosed();
			// Read-only view over the cached set, so callers cannot change the cache.
			return Collections.unmodifiableCollection(this.get_embedded_ca_certificates());
		}

		/**
		 * Получение списка сертификатов ЦС, вложенных в подпись
		 */
		public Set<? extends CCX509Certificate> get_embedded_ca_certificates() {
			assertClosed();

			// An empty set is cached when the attribute is absent, so the attribute is scanned at
			// most once. setCACertificates overwrites this cache.
			if (null != caCertList) {
				return caCertList;
			}

			// Поиск значений аттрибута id-aa-ets-certValues в неподписанной
			// части
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certValues);
			if (null != attr && !attr.isEmpty()) {
				LinkedHashSet<CCX509Certificate> caCertSet = new LinkedHashSet<CCX509Certificate>();

				Iterator<DEREncodable> it = attr.getValues().iterator();
				while (it.hasNext()) {
					DEREncodable obj = it.next();
					// Values that are not a SEQUENCE, and certificates that fail to parse, are
					// skipped and logged. Unlike counter-signatures, a bad entry here does not
					// fail the call. The LinkedHashSet keeps attribute order and drops repeated
					// certificates.
					if (obj instanceof ASN1Sequence) {
						ASN1Sequence seq = (ASN1Sequence) obj;
						Enumeration<?> en_seq = seq.getObjects();
						while (en_seq.hasMoreElements()) {
							DEREncodable obj_seq = (DEREncodable) en_seq.nextElement();
							try {
								CCX509Certificate cert = CCX509Certificate.getInstance(obj_seq);
								caCertSet.add(cert);
							} catch (CertificateParsingException | IllegalArgumentException e) {
								DebugHelper.println("Invalid embedded certificate: " + e);
								DebugHelper.println(e);
							}
						}
					}
				}

				// Присвоение списка вложенных сертификатов ЦС
				caCertList = caCertSet;
			} else {
				// Установка флага, что нет вложенных сертификатов
				caCertList = Collections.<CCX509Certificate>emptySet();
			}

			return caCertList;
		}

		/**
		 * Получение отпечатков всех сертификатов, использованных при создании подписи
		 *
		 * @param includeSigner true, если в списке должен быть сертификат подписанта.
		 * @return список отпечатков сертификатов
		 * @throws CCX509InvalidSignatureFormatException некорректное содержимое подписи
		 */
		public Collection<? extends OtherCertIdWithQuirks> getCompleteCertificateRefs(boolean includeSigner) throws CCX509InvalidSignatureFormatException {
			assertClosed();

			OtherCertIdWithQuirks signerCertId = null;
			if (includeSigner) {
				ESSCertIDv2 signerEssCertId = get_cert_id_v2()[0]; // 0-й элемент - всегда сертификат подписчика
				IssuerSerialWithQuirks issuerSerial = new IssuerSerialWithQuirks(false, signerEssCertId.getIssuerSerial());
				signerCertId = new OtherCertIdWithQuirks(signerEssCertId.getHashAlgorithm(), signerEssCertId.getCertHash(), issuerSerial);
			}

			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			// With no certificateRefs attribute, the result is either the signer ID alone or an
			// immutable empty list.
			if (attr == null || attr.isEmpty()) {
				// Атрибута id-aa-ets-certificateRefs немає, повертаємо тільки сертифікат підписувача
				if (signerCertId != null) {
					ArrayList<OtherCertIdWithQuirks> refList = new ArrayList<OtherCertIdWithQuirks>();
					refList.add(signerCertId);
					return refList;
				}
				return Collections.emptyList();
			} else {
				// Only the first value of certificateRefs is read. A value that is not a SEQUENCE
				// throws IllegalArgumentException.
				DEREncodable obj = attr.getFirstValue();
				if (!(obj instanceof ASN1Sequence)) {
					throw new IllegalArgumentException("Неприпустиме значення атрибута id-aa-ets-certificateRefs: " + obj.getClass().getName());
				}
				ASN1Sequence seq = (ASN1Sequence) obj;

				ArrayList<OtherCertIdWithQuirks> list = new ArrayList<OtherCertIdWithQuirks>();
				if (signerCertId != null) {
					list.add(signerCertId);
				}
				// The signer ID, when requested, comes first, followed by the references in
				// attribute order. One malformed element fails the whole call, and the error
				// reports its index.
				for (int index = 0; index < seq.size(); index++) {
					try {
						OtherCertIdWithQuirks certId = OtherCertIdWithQuirks.getInstance(seq.getObjectAt(index));
						list.add(certId);
					} catch (IllegalArgumentException | ClassCastException e) {
						throw new CCX509InvalidSignatureFormatException("Неприпустимий формат значення атрибута id-aa-ets-certificateRefs з індексом " + index + ": " + e.getLocalizedMessage(), e);
					}
				}

				return list;
			}
		}

		/**
		 * Вложение сертификата подписанта и его цепи ЦС (если нужно) в документ
		 */
		@Override
		public void embedCertificates(boolean useIITQuirks, boolean embedCompleteCertPath) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
			assertClosed();

			// The path is resolved before anything is embedded. The signer certificate is always
			// embedded, while the CA chain is added only on request.
			CertificationPath certPath = getSignerCertPath();
			CCX509Certificate signerCert = certPath.getUserCert();

			// Вложение сертификата подписанта
			SignedDocumentImpl.this.embedSignerCertificate(signerCert);

			// Добавление цепи сертификатов ЦС в подпись
			if (embedCompleteCertPath) {
				this.setCACertificates(useIITQuirks, certPath, true); // добавляем цепь из найденного сертификата
			}
		}

		@Override
		public boolean embedSignatureTimestamp() throws CCX509TimeStampException, CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException, CCX509CertificateLoadException {
			assertClosed();

			Collection<? extends CCX509Timestamp> timestamps = getSignatureTimestamps();
			if (timestamps.isEmpty()) { // если нет штампов, добавляем

				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
				if (sigTimestamps.isEmpty()) {

					CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();
					// The configured TSA server is added before the servers taken from the signer
					// certificate.
					TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions
						.getBuilder()
						.addServer(x509Mgr.getConfig().getTsaServer())
						.addServerList(signerCert.getTSAServers())
						.enableRequestServerCertificate(x509Mgr.getConfig().getTsaRequestCertificates())
						.build();
					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
				// True means no timestamp existed and one was requested. False means the signature
				// already had one.
				return true;
			}
			return false;
		}

		/**
		 * Установка set сертификатов ЦС
		 *
		 * @param quirks         true, если ссылки на сертификаты формируются в режиме совместимости с IIT
		 * @param certPath       цепь сертификации
		 * @param addCertValues  true, если добавить цепь вместе со значенями сертификатов.
		 *                       False - только ссылки
		 * @return true, если неподписанные аттрибуты изменены
		 */
		public boolean setCACertificates(boolean quirks, CertificationPath certPath, boolean addCertValues) {
			assertClosed();

			CryptoConfig cryptoConfig = getX509Mgr().getConfig().getCryptoConfig();

			Collection<? extends CCX509Certificate> certList = certPath.getCACertList();

			// Модифицируем неподписанные аттрибуты
			boolean attrsModified = false;
			X509Attribute attr = unauthAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			if (attr != null && !attr.isEmpty()) {
				attrsModified = true;
			}

			// References follow the CA order of the path. An encoding failure throws before any
			// attribute is added, so the attributes stay unchanged.
			ASN1EncodableVector vRefs = new ASN1EncodableVector();
			Iterator<? extends CCX509Certificate> it = certList.iterator();
			while (it.hasNext()) {
				CCX509Certificate cert = it.next();
				try {
					OtherCertIdWithQuirks certId = cert.getOtherCertIdWithQuirks(cryptoConfig, quirks);
					vRefs.add(certId);
				} catch (CertificateEncodingException e) {
					throw new IllegalArgumentException("Помилка кодування сертифіката: " + e.getLocalizedMessage(), e);
				}
			}
			attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSequence(vRefs));
			unauthAttributes.add(attr);
			attrsModified = true;

			// The cache is replaced with a copy of the path's CA list.
			// get_embedded_ca_certificates then returns the new chain without parsing the
			// attribute again.
			if (addCertValues) {
				// Присвоение списка вложенных сертификатов
				caCertList = new LinkedHashSet<>(certList);

				// Установка объекта аттрибута со значениями сертификатов ЦС
				it = certList.iterator();
				ASN1EncodableVector vCerts = new ASN1EncodableVector();
				while (it.hasNext()) {
					CCX509Certificate cert = it.next();
					vCerts.add(cert);
				}

				// Certificate values are written in the same order as the references above.
				attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(vCerts));
				unauthAttributes.add(attr);
				attrsModified = true;
			}

			// Marks the document as changed so the new unsigned attributes are taken into account.
			if (attrsModified) {
				setModified();
			}
			return attrsModified;
		}
	}

}
