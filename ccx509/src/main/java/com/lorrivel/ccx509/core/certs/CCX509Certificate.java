package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.Validity;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.utils.TriStateBoolean;
import com.ixrodor.security.G3411Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.OtherCertID;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.asn1.x509.PolicyInformation;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import ply.bouncycastle.asn1.x509.qualified.MonetaryValue;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;
import ply.bouncycastle.util.Arrays;

/**
 * An implementation of the X509Certificate abstract class for DSTU certificates.
 *
 */
public class CCX509Certificate extends X509Certificate
	implements
		CCX509CertificateInfo,
		X509Extension,
		DEREncodable
{
	private DSTUCertificate cert;

	/**
	 * Идентификатор ключа субъекта.
	 */
	protected final transient KeyIdentifier subjectPublicKeyId;

	/**
	 * Идентификатор ключа издателя.
	 */
	protected final transient KeyIdentifier issuerPublicKeyId;
	
	/**
	 * Отримати сформоване значення поля "Проверка подписи" (він же "optimizer"). Для цього перевіряється,
	 * чи дійсно issuerCert є сертифікатом видавця поточного сертифікату, а потім у разі наступних викликів
	 * повернути результат однократної перевірки підпису.
	 *
	 * @return Повертає true - якщо видавцем поточного сертифікату є issuerCert, а цифровий підпис коректний,
	 * false - в іншому випадку.
	 * @throws CCX509Exception
	 */
	public boolean verifySignature(
			KeyMediaProvider keyMedia,
			CCX509Certificate issuerCert)
			throws CCX509Exception
	{
		// Спочатку перевіримо, чи вказаний сертифікат є сертифікатом видавця даного ключа.
		if (!getIssuerKeyId().equals(issuerCert.getSubjectKeyId())) {
			// The key ID check runs before the cache is consulted, so a wrong issuer is rejected
			// even when a result is already cached.
			return false;
		}
		// A cached result is reused only for the same issuer certificate that produced it. Any
		// other issuer is rejected without verifying again, even one whose subject key ID also
		// matches.
		if (sigVerificationResult != TriStateBoolean.UNDEFINED) {
			if (!issuerCert.equals(this.issuerCertificate)) {
				return false;
			}
			return sigVerificationResult.asBoolean();
		} else {
			if (DebugHelper.debugging()) {
				DebugHelper.println("Verifying cert sig...");
				DebugHelper.println("Subject=" + getSubjectX500Principal().toString());
				DebugHelper.println("Issuer=" + getIssuerX500Principal().toString());
				DebugHelper.println("Serial=" + getSerialNumber().toString());
				DebugHelper.println("skid=" + getSubjectKeyId());
			}
			byte[] tbsCertBytes = getCertificate().getTBSCert().getDEREncoded();

			// А тепер перевіримо на валідність сам цифровий підпис.
			SignatureProvider sigProv = keyMedia.init_verify(issuerCert);
			sigProv.update(tbsCertBytes);

			// Спершу зчитаємо байти підпису, а потім перетворимо його на об'єкт DEROctetString,
			// отримавши з нього байти "сирої" послідовності байтів підпису структури TBSCertificate.
			try {
  			ByteArrayInputStream bIs = new ByteArrayInputStream(getCertificate().getSignature());
	  		ASN1InputStream aIn = new ASN1InputStream(bIs);

  			// The signature field holds a DER OCTET STRING, and only its inner octets are passed
  			// to the verifier. For example, signature bytes 04 40 followed by 64 bytes give 64 raw
  			// bytes.
  			DEROctetString osSign = (DEROctetString) aIn.readObject();
	  		aIn.close();

			  // Тепер передамо їх у алгоритм перевірки цифрового підпису
			  // і повернемо результат перевірки.
        if (osSign == null) {
			    // An empty stream leaves the cache UNDEFINED, so the next call tries the full
			    // verification again.
			    return false;
        } else {
	  		  byte[] rawSignatureBytes = osSign.getOctets();
		  		boolean sigValid = sigProv.verify_signature(rawSignatureBytes);
          DebugHelper.println("sigValid=" + sigValid);
  		  	// The result and the issuer are stored together. Both are needed for the cache check
  		  	// above to mean anything.
  		  	sigVerificationResult = TriStateBoolean.valueOf(sigValid);
	  	  	this.issuerCertificate = issuerCert;
          return sigValid;
        }
			} catch (IOException e) {
			  DebugHelper.println("Failed: "+e.getMessage());
				DebugHelper.println(e);
			  // A parse failure returns false without caching, so a later call will parse and
			  // verify again.
			  return false;
			}
		}
	}

	/**
	 * Найти цифровой формат сертификата через метод взятия из объекта.
	 *
	 * @param o
	 *            Объект, содержащий сертификат. Поддерживаемые типы:
	 *            {@link com.lorrivel.ccx509.core.certs.CCX509Certificate},
	 *            {@link ply.bouncycastle.asn1.dstu.DSTUCertificate}.
	 *
	 * @return правильно созданный объект, поддерживающий
	 *         {@link com.lorrivel.ccx509.core.certs.CCX509Certificate}.
	 */
	public static CCX509Certificate getInstance(Object o)
	{
		try {
			if (o instanceof CCX509Certificate)
				return (CCX509Certificate) o;
			DSTUCertificate cert = DSTUCertificate.getInstance(o);
			return new CCX509Certificate(cert);
		} catch (CertificateParsingException e) {
			throw new IllegalArgumentException(e);
		}
	}

  /**
	 * Создать экземпляр класса на основе сертификата DSTU.
	 *
	 * @param cert Входной сертификат.
	 */
	public CCX509Certificate(
			DSTUCertificate cert)
	{
		// This must be assigned first. Every later initialiser reads the certificate through
		// getters that use this field.
		this.cert = cert;
		this.subjectPublicKeyId = new KeyIdentifier(cert.getSubjectKeyID());
		this.issuerPublicKeyId = new KeyIdentifier(cert.getIssuerKeyID());
		this.issuerAndSerial = new IssuerAndSerial(getIssuerX500Principal(), getSerialNumber());
		// The hash code comes only from the subject key ID, the same value that equals compares.
		// Certificates that are equal therefore share a hash code.
		this.hashCodeValue = subjectPublicKeyId.hashCode();
		this.sigVerificationResult = TriStateBoolean.UNDEFINED;
		// Every critical extension is recorded as unsupported, so any critical extension at all
		// makes hasUnsupportedCriticalExtension return true. The set is null when the certificate
		// has no extensions.
		this.unsupportedCriticalExtensionOIDs = getCriticalExtensionOIDs();
	}
	
	/***
	 * Создать экземпляр класса на основе входного потока.
	 */
	public CCX509Certificate(
			InputStream is)
		throws
			CertificateParsingException
	{
		this(new DSTUCertificate(is));
	}
	
	/***
	 * Создать экземпляр класса на основе массива байтов.
	 */
	public CCX509Certificate(
			byte [] cert_bytes)
		throws
			CertificateParsingException
	{
		this(new DSTUCertificate(cert_bytes));
	}

	/**
	 * Получить сформованное значение поля "Проверка подписи" (он же
	 * "optimizer").
	 */
	protected TriStateBoolean sigVerificationResult;

	/**
	 * Сертификат издателя, которым была проверена подпись.
	 */
	protected CCX509Certificate issuerCertificate;

	/**
	 * Множество OID критических расширений сертификата.
	 */
	protected final Set<String> unsupportedCriticalExtensionOIDs;

	public final DSTUCertificate getCertificate()
	{
		return cert;
	}

	/**
	 * Верни начальную дату срока действия сертификата.
	 */
	@Override
	public Date getNotBefore()
	{
		return cert.getNotBefore();
	}

	/**
	 * Верни конечную дату срока действия сертификата.
	 */
	@Override
	public Date getNotAfter()
	{
		return cert.getNotAfter();
	}

	@Override
	public String getCN()
	{
		X509Name name = cert.getSubject();
		String surname = null;
		String givenName = null;
		Vector<DERObjectIdentifier> oids = name.getOIDs();
		Vector values = name.getValues();
		int count = oids.size();
		for (int index = 0; index < count; index++) {
			final DERObjectIdentifier oid = oids.get(index);
			// The first CN found is returned immediately. Surname and given name are used only
			// when there is no CN, and the last occurrence of each wins.
			if (oid.equals(X509Name.CN)) {
				Object obj = values.elementAt(index);
				return obj.toString();
			} else if (oid.equals(X509Name.SURNAME)) {
				surname = values.elementAt(index).toString();
			} else if (oid.equals(X509Name.GIVENNAME)) {
				givenName = values.elementAt(index).toString();
			}
		}
		// If surname "A" and given name "B" are present, the result is "A B". If only one is
		// present, no space is added. If neither is present, the result is an empty string, not
		// null.
		StringBuffer sb = new StringBuffer();
		if (surname != null) {
			sb.append(surname);
		}
		if (givenName != null) {
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(givenName);
		}
		return sb.toString();
	}

	@Override
	public String getSubjectName()
	{
		return cert.getSubject().toString();
	}

	@Override
	public byte[] getSubjectKeyID()
	{
		return cert.getSubjectKeyID();
	}

	public KeyIdentifier getSubjectKeyId()
	{
		return subjectPublicKeyId;
	}

  public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
  {
    return cert.getSubjectPKI();
  }

	@Override
	public byte[] getSubjectUserID()
	{
		// The UID extension takes precedence, but only when it parses as an OCTET STRING.
		// Otherwise the subjectUniqueID field of the TBS part is returned, which may be null.
		ASN1Encodable obj = cert.getExtensionParsedValue(
			DSTUObjectIdentifiers.id_cipher_UID);
		if (obj != null) {
			if (obj instanceof ASN1OctetString) {
				return ((ASN1OctetString) obj).getOctets();
			}
		}
		return cert.getSubjectUID();
	}

	public byte[] getIssuerKeyID()
	{
		return cert.getIssuerKeyID();
	}
	
	public KeyIdentifier getIssuerKeyId()
	{
		return issuerPublicKeyId;
	}

	@Override
	public byte[] getIssuerSubjectKeyID()
	{
		return cert.getIssuerKeyID();
	}

	@Override
	public boolean[] getKeyUsage()
	{
		return cert.getKeyUsage();
	}

	/**
	 * Отримати строкове значення атрибута сертифіката, який знаходиться у
	 * розширенні subjectDirectoryAttributes.
	 *
	 * @param oid
	 *            OID, якому відповідає конкретний атрибут сертифіката.
	 * @return Повертає null, якщо такого атрибута не було.
	 */
	protected String getSubjectDirectoryAttributeString(
			DERObjectIdentifier oid)
	{
		ASN1Set values = cert.getSubjectDirectoryAttributeValues(oid);
		// Only the first value of a multi-valued attribute is returned. A missing attribute and an
		// empty value set both give null.
		if (values == null || values.size() == 0)
			return null;
		DEREncodable t = values.getObjectAt(0);
		return t.toString();
	}

	/**
	 * Отримати телефонні номера власника сертифікату.
	 * @return Множина телефонних номерів.
	 */
	@Override
	public Set<String> getSubjectTelephoneNumbers()
	{
		// Спочатку отримаємо значення атрибута з телефонними номерами.
		ASN1Set values = cert.getSubjectDirectoryAttributeValues(
			DSTUObjectIdentifiers.id_at_telephoneNumber);
		// The set returned here is immutable. The set built below is mutable.
		if (values == null || values.size() == 0) {
			return Collections.emptySet();
		}

		// The insertion order of the certificate is kept, and duplicate numbers collapse into one
		// entry.
		Set<String> telephoneNumbers = new LinkedHashSet<String>();
		// А тепер переберемо кожен з таких елементів у списку, і візьмемо
		// лише ті, що є рядками.
		for (Enumeration en = values.getObjects(); en.hasMoreElements(); ) {
			final DEREncodable t = (DEREncodable) en.nextElement(); 
			// Non-string values are skipped silently, so the result may be empty even when the
			// attribute exists.
			if (t instanceof DERString) {
				final DERString derStr = (DERString) t;
				String str = derStr.getString();
				telephoneNumbers.add(str);
			}
		}
		return telephoneNumbers;
	}

	/**
	 * Отримати ідентифікатор користувача (extUserID).
	 *
	 * @return Повертає null, якщо такий підкомпонент відсутній.
	 */
	@Override
	public String getCustomId()
	{
		return getSubjectDirectoryAttributeString(
			DSTUObjectIdentifiers.extUserID);
	}

	/**
	 * Отримати код ЄДРПОУ.
	 *
	 * @return Повертає null, якщо такий підкомпонент відсутній.
	 */
	@Override
	public String getEDRPOU()
	{
		return getSubjectDirectoryAttributeString(
			DSTUObjectIdentifiers.EDRPOU_Code);
	}

	/**
	 * Отримати реєстраційний номер ДРФО.
	 *
	 * @return Повертає null, якщо такий підкомпонент відсутній.
	 */
	@Override
	public String getDRFOU()
	{
		return getSubjectDirectoryAttributeString(
			DSTUObjectIdentifiers.DRFOU_Code);
	}

	/**
	 * Получить номер паспорта.
	 *
	 * @return Повертає null, якщо такий підкомпонент відсутній.
	 */
	@Override
	public String getPassport()
	{
		return getSubjectDirectoryAttributeString(
			DSTUObjectIdentifiers.passport);
	}

	/**
	 * Получить значение атрибута EDDRUN.
	 *
	 * @return Повертає null, якщо такий підкомпонент відсутній.
	 */
	@Override
	public String getEDDRUN()
	{
		return getSubjectDirectoryAttributeString(
			DSTUObjectIdentifiers.id_ce_EDDRUN);
	}

	@Override
	public String toString()
	{
		return X509CertHelper.getCertNamesSerialKeyIdValidityText(this);
	}

	/**
	 * Получить представление сертфикта в кодировке DER
	 */
	@Override
	public byte[] getDEREncoded()
	{
		try {
			return cert.getEncoded();
		} catch (IOException e) {
			// Wrapped in a runtime exception because the DEREncodable interface declares no
			// checked exception.
			throw new CCX509RuntimeException(new CertificateEncodingException(e.toString(), e));
		}
	}

	/**
	 * Отримати множину OID-типів (рядками), для яких може використовуватись
	 * цей сертифікат.
	 *
	 * @see ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers
	 * @see ply.bouncycastle.asn1.x509.ExtendedKeyUsage
	 */
	@Override
	public java.util.List<String> getExtendedKeyUsage()
		throws CertificateParsingException
	{
		return cert.getExtendedKeyUsage();
	}

	/**
	 * Отримати список OID розширеного призначення ключа сертифіката.
	 */
	public List<? extends ASN1ObjectIdentifier> getExtendedKeyUsageOids()
		throws CertificateParsingException
	{
		return cert.getExtendedKeyUsageOids();
	}

	/**
	 * Чи може цей сертифікат використовуватись для такого типу.
	 */
	public boolean checkExtendedKeyUsage(String keyPurposeOid)
	{
		return cert.checkExtendedKeyUsage(keyPurposeOid);
	}

	/**
	 * Перевірити, чи є цей сертифікат сертифікатом для видачі
	 * сертифікатів.
	 */
	public boolean isCA()
	{
		return cert.isCA();
	}

	/**
	 * Поперевіряти чи субʼєкт є тимчасовим.
	 */
	@Override
	public boolean isTemporary()
	{
		return cert.isTemporary();
	}

	/**
	 * Получить публичный ключ субъекта в виде байтов DSTU4145пубКЕЙ.
	 */
	@Override
	public byte[] getPublicKeyBytes()
	{
		byte[] key_bytes = cert.getTBSCert().
			getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		// Ключ может быть дополнительно обёрнут в OCTET STRING
		try {
			// The key bit string may itself hold a DER OCTET STRING, in which case its contents
			// are returned. If it does not parse, or parses as some other type, the bit string
			// bytes are returned unchanged.
			ASN1Object encapsed = ASN1Object.fromByteArray(key_bytes);
			if (encapsed instanceof ASN1OctetString) {
				key_bytes = ((ASN1OctetString) encapsed).getOctets();
			}
		} catch (IllegalArgumentException e) {
			// skip
		} catch (IOException e) {
			// skip
		}
		return key_bytes;
	}

	@Override
	public byte[] getExtension(String oid_string)
	{
		byte[] extension_value = cert.getExtensionValue(oid_string);
		return extension_value;
	}

	@Override
	public String toHTML()
	{
		return CertificateHTMLFormatter.toHTML(this);
	}

	/**
	 * Получить идентификатор профиля сертификата (OID).
	 *
	 * @return Повертає null, якщо розширення відсутнє або не містить OID.
	 */
	@Override
	public String get_profile_id()
	{
		ASN1Encodable ext_value = cert.getExtensionParsedValue(DSTUObjectIdentifiers.ext_cipher_profile);
		// The profile OID must be the first element of the sequence. Any other shape yields null.
		if (ext_value instanceof ASN1Sequence) {
			if (((ASN1Sequence) ext_value).size() > 0) {
				DEREncodable obj = ((ASN1Sequence) ext_value).getObjectAt(0);
				if (obj instanceof ASN1ObjectIdentifier)  {
					return ((ASN1ObjectIdentifier) obj).getId();
				}
			}
		}
		return null;
	}

	@Override
	public String getEmail()
	{
		byte[] extVal = getExtension(X509Extensions.SubjectAlternativeName.getId());
		if (extVal == null) {
			return null;
		}
		try {
			Enumeration it = DERSequence.getInstance(
					DSTUCertificate.fromExtensionValue(extVal)).getObjects();
			while (it.hasMoreElements()) {
				GeneralName genName = GeneralName.getInstance(it.nextElement());
				// Tag 1 is rfc822Name. Only the first such name is returned, and other name types
				// are skipped.
				if (genName.getTagNo() == 1) {
					String email = ((DERString)genName.getName()).getString();
					return email;
				}
			}
		} catch (IOException e) {
			DebugHelper.println("getEmail(): exception encountered");
			DebugHelper.println(e.toString());
			return null;
		}
		return null;
	}

	/**
	 * Кеш розібраних структур QCStatement за OID твердження.
	 * Заповнюється при першому зверненні до getQcStatements().
	 */
	final protected transient AtomicReference<Map<String,QCStatement>> qcStatements = new AtomicReference<Map<String,QCStatement>>();

	/**
	 * Чи є сертифікат кваліфікованим (QCStatement id_ua_diglow_qcs_QcCompliance).
	 */
	@Override
	public boolean isQualifiedCert()
	{
		Map<String,QCStatement> qcStatements = getQcStatements();
		if (qcStatements.containsKey(DSTUObjectIdentifiers.id_ua_diglow_qcs_QcCompliance.getId()))
			return true;
		return false;
	}

	/**
	 * Чи зберігається особистий ключ у засобі кваліфікованого електронного підпису
	 * (QCStatement id_etsi_qcs_QcSSCD).
	 */
	@Override
	public boolean isPrivateKeyOnQSCD()
	{
		Map<String,QCStatement> qcStatements = getQcStatements();
		if (qcStatements.containsKey(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId()))
			return true;
		return false;
	}

	/**
	 * Synchronized, so the map is parsed once per instance. If a statement fails to parse, the
	 * entries read before it are cached as a partial map, and later statements are lost. When a
	 * statement OID repeats, the later statement replaces the earlier one.
	 */
	private synchronized Map<String,QCStatement> getQcStatements()
	{
		Map<String,QCStatement> qcStatements = this.qcStatements.get();
		if (null != qcStatements)
			return qcStatements;

		qcStatements = new LinkedHashMap<String,QCStatement>();
		ASN1Encodable extValue = cert.getExtensionParsedValue(ply.bouncycastle.asn1.x509.X509Extension.qCStatements);
		if (null != extValue && extValue instanceof ASN1Sequence) {
			try {
				ASN1Sequence seq = (ASN1Sequence) extValue;
				for (int index = 0; index < seq.size(); ++index) {
					QCStatement qcStatement = QCStatement.getInstance(seq.getObjectAt(index));
					qcStatements.put(qcStatement.getStatementId().getId(), qcStatement);
				}
			} catch (Exception e) {
				DebugHelper.println("CCX509Certificate:getQcStatements: error in QCStatement: " + e.getLocalizedMessage());
				DebugHelper.println(e);
			}
		}

		this.qcStatements.compareAndSet(null, qcStatements);
		return qcStatements;
	}
	
	/**
	 * Проверить, содержит ли сертификат политику усиленного сертификата.
	 *
	 * @return true - если в политиках сертификата указан OID усиленного
	 *         сертификата.
	 */
	@Override
	public boolean is_reinforced()
	{
		// Найдём расширение "Политики сертикатов", и поищем там
		// Private "reinforced policy OID"
		ASN1Encodable obj = cert.getExtensionParsedValue(
				ply.bouncycastle.asn1.x509.X509Extension.certificatePolicies);
		if (obj == null)
			return false;
		if (!(obj instanceof ASN1Sequence))
			return false;
		try {
		  ASN1Sequence seq_of_policies = (ASN1Sequence) obj;
		  for (Enumeration en = seq_of_policies.getObjects(); en.hasMoreElements(); ) {
			  PolicyInformation policy_info = PolicyInformation.getInstance(en.nextElement()); 
			  if (policy_info.getPolicyIdentifier().equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid)) {
			  	return true;
			  }
		  }
		} catch (IllegalArgumentException e) {
			return false;
		}
		return false;
	}

	/**
	 * Получить значение лимита, указанного в расширении ETSI "qcStatements".
	 *
	 * @return Возвращает null, если расширение не указано или не содержит
	 *         значения лимита. Иначе строка с указанием валюты и лимита.
	 */
	@Override
	public String get_qc_limit_value()
	{
		byte[] ext_bytes = cert.getExtensionValue(ply.bouncycastle.asn1.x509.X509Extension.qCStatements.getId());
		if (ext_bytes == null)
			return null;
		try {
			ASN1Sequence seq_of_statements = (ASN1Sequence) DSTUCertificate.fromExtensionValue(ext_bytes);
			for (Enumeration en = seq_of_statements.getObjects(); en.hasMoreElements(); ) {
				QCStatement qc_statement = QCStatement.getInstance(en.nextElement());
				if (qc_statement.getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue)) {
					MonetaryValue value = MonetaryValue.getInstance(qc_statement.getStatementInfo());
					// Собираем полученную сумму в строку
					StringBuffer sb = new StringBuffer();
					Iso4217CurrencyCode currency = value.getCurrency();
					if (currency.isAlphabetic())
						sb.append(currency.getAlphabetic());
					else
						sb.append(currency.getNumeric());
					sb.append(':');
					sb.append(value.getAmount());
					sb.append(':');
					sb.append(value.getExponent());
					return sb.toString();
				}
			}
		} catch (Exception e) {
			// Технические проблемы в разборе структуры в расширении
			throw new CCX509RuntimeException("Помилка у форматі QCStatements", e);
		}
		return null;
	}

	/***
	 * Действует ли данный сертификат в данный момент?
	 */
	public boolean isValidNow()
	{
		return cert.isValidNow();
	}
	
	/**
	 * Проверить, действителен ли сертификат в данный момент.
	 */
	@Override
	public void checkValidity() 
	  throws 
		  CertificateNotYetValidException, 
 		  CertificateExpiredException
  { 
		this.checkValidity(new Date()); 
	}
	
	/** 
	 * Проверить, действителен ли сертификат на указанную дату.
	 */
	@Override
	public void checkValidity(Date date)
		throws 
			CertificateNotYetValidException, 
			CertificateExpiredException
  {
		final Date not_before = getNotBefore();
		final Date not_after = getNotAfter();
		// Both bounds are inclusive. A date exactly equal to notBefore or notAfter passes.
		if (date.before(not_before)) {
			throw new CertificateNotYetValidException(String.format("Сертифікат ще не діє на дату %s.", X509CertHelper.getCertDateText(date)));
		} else if (date.after(not_after)) {
			throw new CertificateExpiredException(String.format("Закінчився термін дії сертифікату на дату %s.", X509CertHelper.getCertDateText(date)));
		}
	}
	
	/**
	 * Получить значение basicConstraints.
	 *
	 * @return Возвращает -1, если расширение 'basicConstraints' не найдено.
	 *         Если ограничений на длину пути нет, возвращается
	 *         Integer.MAX_VALUE. Иначе возвращается ограничение длины пути.
	 */
	@Override
	public int getBasicConstraints()
	{
		BasicConstraints bc = cert.getBasicConstraints();
		// -1 means "not a CA certificate", following the X509Certificate contract.
		if (bc == null || !bc.isCA())
			return -1;
		BigInteger path_length = bc.getPathLenConstraint();
		// A CA without a path length constraint reports Integer.MAX_VALUE, meaning unlimited.
		if (path_length == null)
			return Integer.MAX_VALUE;
		return path_length.intValue();
	}
	
	protected Collection<List<?>> altNames_to_collection(ASN1Encodable obj)
			throws CertificateParsingException
	{
		// A missing extension yields null, not an empty collection, as the X509Certificate
		// contract expects.
		if (obj == null)
			return null;
		try {
			Vector<List<?>> coll = new Vector<List<?>>();
			GeneralNames names = GeneralNames.getInstance(obj);
			for (GeneralName name : names.getNames()) {
				Vector<Object> list = new Vector<Object>();
				int tagNo = name.getTagNo();
				// Each entry is a two-element list [tag, value], the shape used by
				// X509Certificate.getSubjectAlternativeNames.
				list.add(tagNo);
				switch (tagNo) {
				// Для этих типов вернём DER-кодировку как byte[]
				case 0 : // Other name
				case 5 : // EDIParty
				case 3 : // X.400
				// Any unknown tag also falls into this branch and is returned as DER bytes.
				default :
					byte[] bytes = name.getName().getDERObject().getDEREncoded();
					list.add(bytes);
					break;
					// Для остальных можем вернуть строковый тип.
				case 1 : // RFC822
				case 2 : // DNS name
				case 4 : // Directory name
				case 6 : // URI
				case 8 : // Registered ID
					// These tags are returned as the text of the name itself.
					String str = name.getName().toString();
					list.add(str);
					break;
				case 7 : // IP address
					byte[] addr = ASN1OctetString.getInstance(name.getName()).getOctets();
					try {
						list.add(InetAddress.getByAddress(addr).getHostAddress());
					} catch (UnknownHostException e) {
						throw new CertificateParsingException(e);
					}
					break;
				}
				coll.add(list);
			}
		  return coll;
		} catch (IllegalArgumentException e) {
			// A structurally invalid GeneralNames value is reported as a parsing failure of the
			// certificate.
			throw new CertificateParsingException(e);
		}
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames()
			throws CertificateParsingException
	{
		ASN1Encodable obj = cert.getExtensionParsedValue(
				ply.bouncycastle.asn1.x509.X509Extension.issuerAlternativeName);
		return altNames_to_collection(obj);
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames()
			throws CertificateParsingException
	{
		ASN1Encodable obj = cert.getExtensionParsedValue(
				ply.bouncycastle.asn1.x509.X509Extension.subjectAlternativeName);
		return altNames_to_collection(obj);
	}

	public static boolean[] bitstring_to_boolean_array(
			DERBitString bs)
	{
		if (bs == null) {
			return null;
		}
		byte[] bytes = bs.getBytes();
		// The array length is the number of significant bits. For example, 2 bytes with 3 pad bits
		// give 13 entries.
		boolean[] bools = new boolean[bytes.length * 8 - bs.getPadBits()];
		for (int bitNo = 0; bitNo < bools.length; bitNo++) {
			byte b = bytes[bitNo / 8];
			// Bit i is read from byte i/8 using mask 1 << (i % 8). For example, bit 10 is tested
			// in byte 1 with mask 0x04.
			bools[bitNo] = (b & (1 << (bitNo & 0x07))) != 0;
		}
		return bools;
	}

	@Override
	public boolean[] getIssuerUniqueID()
	{
		DERBitString bs = cert.getTBSCert().getIssuerUniqueId();
		return bitstring_to_boolean_array(bs);
	}

	@Override
	public boolean[] getSubjectUniqueID()
	{
		DERBitString bs = cert.getTBSCert().getSubjectUniqueId();
		return bitstring_to_boolean_array(bs);
	}

	/**
	 * Получить имя издателя в формате X500 Principal.
	 */
	@Override
	public X500Principal getIssuerX500Principal()
	{
		return cert.getIssuerX500Principal();
	}

	/**
	 * Получить имя издателя в формате X500 Principal.
	 */
	@Override
	public Principal getIssuerDN()
	{
		return getIssuerX500Principal();
	}

	/**
	 * Получить имя субъекта в формате X500 Principal.
	 */
	@Override
	public X500Principal getSubjectX500Principal()
	{
		return cert.getSubjectX500Principal();
	}

	/**
	 * Получить имя субъекта в формате X500 Principal.
	 */
	@Override
	public Principal getSubjectDN()
	{
		return getSubjectX500Principal();
	}

	/**
	 * Получить серийный номер сертификата.
	 */
	@Override
	public BigInteger getSerialNumber()
	{
		return cert.getSerialNumber();
	}

	/**
	 * Получить имя метода подписи сертификата.
	 */
	@Override
	public String getSigAlgName()
	{
		// Only the DSTU 4145 little-endian OID is mapped to a name. Any other algorithm is
		// reported by its dotted OID string.
		if (cert.getSigAlgOID().equals(DSTUObjectIdentifiers.dstu4145_pb_le.getId()))
		  return "DSTU4145withGOST34311";
		else
			return cert.getSigAlgOID();
	}

	/**
	 * Получить идентификатор метода подписи сертификата.
	 */
	@Override
	public String getSigAlgOID()
	{
		return cert.getSigAlgOID();
	}

	/**
	 * Получить идентификатор метода подписи сертификата в виде OID.
	 */
	public ASN1ObjectIdentifier getSignatueAlgOid()
	{
		return cert.getSignatureAlgOid();
	}

	/**
	 * Получить параметры метода подписи сертификата. Всегда возвращается null.
	 */
	@Override
	public byte[] getSigAlgParams()
	{
		// Always null, so callers needing the parameters must read them from the certificate
		// structure.
		return null;
	}

	/**
	 * Получить значения цифрового подписи.
	 */
	@Override
	public byte[] getSignature()
	{
		return cert.getSignature();
	}

	/**
	 * Получить то-бе-подписанные данные.
	 */
	@Override
	public byte[] getTBSCertificate()
	{
		return cert.getTBSCert().getDEREncoded();
	}

	/**
	 * Получить версию сертификата.
	 */
	@Override
	public int getVersion()
	{
		return cert.getVersion();
	}

	/**
	 * Получить представление сертфикта в кодировке DER
	 */
	@Override
	public byte[] getEncoded()
		throws CertificateEncodingException
	{
		try {
			return cert.getEncoded();
		} catch (IOException e) {
			throw new CertificateEncodingException(e);
		}
	}

	/**
	 * Получить публичный ключ субъекта в виде публичного ключа DSTU4145.
	 */
	@Override
	public PublicKey getPublicKey()
	{
		return cert.getDSTUPublicKey();
	}

	/**
	 * Провести проверку цифрового подписи.
	 */
	@Override
	public void verify(
			PublicKey key,
			String sigProvider)
		throws
			CertificateException,
			NoSuchAlgorithmException,
			InvalidKeyException,
			NoSuchProviderException,
			SignatureException
	{
		// This path goes through the JCA provider named by the caller. The single-argument
		// overload below verifies directly through the certificate object. A false result from the
		// engine becomes SignatureException here too (it was dropped, so a wrong key passed).
		Signature engine = Signature.getInstance("DSTU4145withGOST34311", sigProvider);
		engine.initVerify(key);
		engine.update(getTBSCertificate());
		if (!engine.verify(getSignature()))
			throw new SignatureException("Недійсний цифровий підпис сертифіката.");
	}

	/**
	 * Провести проверку цифрового подписи.
	 */
	@Override
	public void verify(
			PublicKey key)
		throws
			CertificateException,
			NoSuchAlgorithmException,
			InvalidKeyException,
			NoSuchProviderException,
			SignatureException
	{
		// A false result from verification becomes SignatureException, so callers must catch that
		// exception rather than test a return value.
		if (!cert.verifySign(key)) {
			throw new SignatureException("Недійсний цифровий підпис сертифіката.");
		}
	}

	/**
	 * Проверить наличие неподдерживаемых критических расширений.
	 */
	@Override
	public boolean hasUnsupportedCriticalExtension()
	{
		// A null set, meaning the certificate has no extensions, counts as having no unsupported
		// critical extensions.
		return unsupportedCriticalExtensionOIDs != null && !unsupportedCriticalExtensionOIDs.isEmpty();
	}

	public Set<String> getUnsupportedCriticalExtensionOIDs()
	{
		return unsupportedCriticalExtensionOIDs;
	}

	/**
	 * @see java.security.cert.X509Certificate#getCriticalExtensionOIDs()
	 */
	@Override
	public Set<String> getCriticalExtensionOIDs()
	{
		X509Extensions exts = cert.getTBSCert().getExtensions();
		// Null when the certificate has no extensions at all, as the X509Certificate contract
		// allows. Otherwise a new set is built on each call.
		if (exts == null) {
			return null;
		}
		ASN1ObjectIdentifier[] oids = exts.getCriticalExtensionOIDs();
		Set<String> set = new HashSet<String>();
		for (int index = 0; index < oids.length; index++) {
			set.add(oids[index].getId());
		}
		return set;
	}

	/**
	 * @see java.security.cert.X509Certificate#getNonCriticalExtensionOIDs()
	 */
	@Override
	public Set<String> getNonCriticalExtensionOIDs()
	{
		X509Extensions exts = cert.getTBSCert().getExtensions();
		// Null when the certificate has no extensions at all. Otherwise a new set is built on each
		// call.
		if (exts == null) {
			return null;
		}
		ASN1ObjectIdentifier[] oids = exts.getNonCriticalExtensionOIDs();
		Set<String> set = new HashSet<String>();
		for(int index = 0; index < oids.length; index++) {
			set.add(oids[index].getId());
		}
		return set;
	}

	/**
	 * @see java.security.cert.X509Certificate#getExtensionValue(java.lang.String)
	 */
	@Override
	public byte[] getExtensionValue(String oid)
	{
		return cert.getExtensionValue(oid);
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation of CCX509CertificateInfo
	///////////////////////////////////////////////////////////////////////////

	protected transient OtherCertID other_cert_id = null;
	
	/**
	 * Slot 0 caches the identifier built without quirks and slot 1 the one built with quirks. The
	 * two encodings never overwrite each other.
	 */
	protected transient OtherCertIdWithQuirks[] otherCertIdWithQuirks = new OtherCertIdWithQuirks[2];

	protected transient ESSCertIDv2 ess_cert_id = null;

	@Override
	public BigInteger get_subject_serial_number()
	{
		return cert.getSerialNumber();
	}

	/**
	 * Получить Other-Cert-Id для сертификата, при использовании его как
	 * сертификат подписчика или цепочки сертификатов в CMS SignedData.DSTU.
	 */
	public OtherCertID get_other_cert_id()
		throws
			CertificateEncodingException
	{
		// The value is built once from the full encoded certificate and then reused. It is
		// transient, so it is rebuilt after deserialisation.
		if (other_cert_id==null) {
			byte[] certificate_bytes = getEncoded();
			// Создаём и инициализируем стандартный хеш-движок
			G3411Hash hasher = new G3411Hash();
			hasher.Begin();
			hasher.Update(certificate_bytes, 0, certificate_bytes.length);
			hasher.Final();
			byte[] hash_value = hasher.GetHash();
			other_cert_id = new OtherCertID(new G34311AlgorithmIdentifier(), hash_value, get_IssuerSerial());
		}

		return other_cert_id;
	}

  /** Получить Other-Cert-Id, кешируемый отдельно для режима с quirks и без него. */
  public OtherCertIdWithQuirks getOtherCertIdWithQuirks(boolean quirks)
    throws CertificateEncodingException
  {
    // false selects slot 0 and true selects slot 1.
    int index = quirks ? 1 : 0;
    if (otherCertIdWithQuirks[index] == null) {
      byte[] certificate_bytes = getEncoded();
      G3411Hash hasher = new G3411Hash();
      hasher.Begin();
      hasher.Update(certificate_bytes, 0, certificate_bytes.length);
      hasher.Final();
      byte[] hash_value = hasher.GetHash();
      // The hash covers the full encoded certificate. Only the issuer-serial encoding differs
      // between the two modes.
      otherCertIdWithQuirks[index]= new OtherCertIdWithQuirks(new G34311AlgorithmIdentifier(), hash_value, new IssuerSerialWithQuirks(quirks, get_IssuerSerial()));
    }

    return otherCertIdWithQuirks[index];
  }

	/**
	 * Получить IssuerSerial для данного сертификата.
	 */
	public IssuerSerial get_IssuerSerial()
	{
		// This is built fresh on every call, and the name and serial are re-encoded from parsed
		// values. get_issuer_and_serial_number keeps the original encoding.
		return new IssuerSerial(
			new GeneralNames(new GeneralName(getCertificate().getIssuer())),
			new DERInteger(get_subject_serial_number()));
	}
	
	/**
	 * Кеш значения IssuerAndSerial.
	 */
	protected final IssuerAndSerial issuerAndSerial;
	
	public IssuerAndSerial getIssuerAndSerial()
	{
		return issuerAndSerial;
	}

	public ESSCertIDv2 get_ESSCertIDv2()
		throws
			CertificateEncodingException
	{
		if (ess_cert_id == null) {
			// This uses getDEREncoded, so an encoding failure surfaces as CCX509RuntimeException
			// and not as the declared CertificateEncodingException.
			byte[] cert_bytes = getDEREncoded();
			// Создаём и инициализируем стандартный хеш-движок
			G3411Hash hash_engine_default = new G3411Hash();
			hash_engine_default.Begin();
			hash_engine_default.Update(cert_bytes, 0, cert_bytes.length);
			hash_engine_default.Final();
			byte[] cert_hash_bytes = hash_engine_default.GetHash();
			ess_cert_id = new ESSCertIDv2(new G34311AlgorithmIdentifier(), cert_hash_bytes, get_IssuerSerial());
		}
		return ess_cert_id;
	}

	/**
	 * Получить Issuer и серийный номер в неизменном виде, в каком они представлены в сертификате.
	 */
	public IssuerAndSerialNumber get_issuer_and_serial_number()
	{
		// The issuer and serial are passed on exactly as parsed, so byte-for-byte comparison with
		// CMS signer data stays possible.
		return new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerial());
	}

	@Override
	public CertificateIdentifierInfo getCertificateId()
	{
		// A new identifier is built on every call, using the issuer and serial as encoded plus the
		// subject key ID.
		return new CertificateIdentifier(
				get_issuer_and_serial_number(), new KeyIdentifier(getSubjectKeyID()));
	}

	public boolean equals_to(SignerIdentifier sid)
	{
		DEREncodable sid_obj = sid.getId();
		// A tagged SignerIdentifier carries a subjectKeyIdentifier. An untagged one carries
		// issuerAndSerialNumber, which is compared against the raw issuer and serial as encoded.
		if (sid.isTagged()) {
			// В случае если было подписано с помощью SubjectKeyId
			if (sid_obj instanceof ASN1OctetString == false) {
				return false;
			}
			ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
			if (Arrays.areEqual(getSubjectKeyID(), skid_ostr.getOctets())) {
				return true;
			} else {
				return false;
			}
		} else {
			// Если в формате issuerAndSerial
			try {
				IssuerAndSerialNumber issuer_and_serial =
					IssuerAndSerialNumber.getInstance(sid_obj);
				if (!issuer_and_serial.equals(get_issuer_and_serial_number())) {
					return false;
				}
			} catch (IllegalArgumentException e) {
				// A malformed issuerAndSerialNumber counts as no match, not as an error.
				return false;
			}
		}
		// OK
		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null) {
		    return false;
		} else if (o instanceof KeyIdentifier) {
			// A certificate is equal to a KeyIdentifier, another CCX509Certificate or a
			// DSTUCertificate whenever the subject key IDs match. Issuer, serial and validity are
			// not compared.
			if (Arrays.areEqual(cert.getSubjectKeyID(), ((KeyIdentifier)o).getBytes())) {
				return true;
		    } else {
				return false;
            }
		} else if (o instanceof CCX509Certificate) {
     		CCX509Certificate right = (CCX509Certificate) o;
		    if (Arrays.areEqual(getSubjectKeyID(), right.getSubjectKeyID())) {
				return true;
            }
        } else if (o instanceof DSTUCertificate) {
			DSTUCertificate right = (DSTUCertificate) o;
			if (Arrays.areEqual(getSubjectKeyID(), right.getSubjectKeyID())) {
				return true;
            }
		}
		return false;
	}

	/**
	 * Кеш значения хеш-кода.
	 */
	protected final transient int hashCodeValue;

	@Override
	public int hashCode()
	{
		return hashCodeValue;
	}

	@Override
	public boolean canSign()
	{
		return cert.canSign();
	}

	@Override
	public boolean canEncrypt()
	{
		// Требуется согласование ключей и отсутствие флага 8 в keyUsage
		if (cert.canKeyAgreement() && !cert.checkKeyUsage(8)) {
			return true;
        } else {
			return false;
        }
	}

	@Override
	public boolean canDecrypt()
	{
		// Требуется согласование ключей и отсутствие флага 7 в keyUsage
		if (cert.canKeyAgreement() && !cert.checkKeyUsage(7)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canKeyAgreement()
	{
		return cert.canKeyAgreement();
	}

	@Override
	public boolean isRoot()
	{
		// Root status is decided only by whether the certificate is self-signed, not by CA flags.
		return getCertificate().isSelfSigned();
	}

	/**
	 * Получить ASN.1-представление сертификата.
	 */
	@Override
	public DERObject getDERObject()
	{
		return cert.getDERObject();
	}

	/**
	 * Проверить, предназначен ли сертификат для создания цифровых печатей
	 * (расширенное использование ключа UAExtKeyUsage_Stamp).
	 *
	 * @return Возвращает false, если такое назначение ключа не указано.
	 */
	@Override
	public boolean isForDigitalStamping()
	{
		return cert.checkExtendedKeyUsage(
				DSTUObjectIdentifiers.UAExtKeyUsage_Stamp);
	}

	/**
	 * @see CCX509CertificateInfo#getValidity()
	 */
	@Override
	public Validity getValidity()
	{
		// A new Validity object is returned on each call.
		return new Validity(getNotBefore(), getNotAfter());
	}

	/**
	 * The first extended key usage OID that has a known media name wins. It returns null when none
	 * matches or the extension cannot be parsed.
	 *
	 * @see CCX509CertificateInfo#getIITStylePrivateKeyMediaName()
	 */
	@Override
	public String getIITStylePrivateKeyMediaName()
	{
		try {
			List<? extends ASN1ObjectIdentifier> extendedKeyUsages = getExtendedKeyUsageOids();
			for (ASN1ObjectIdentifier extendedKeyUsage : extendedKeyUsages) {
				String name = IITExtendedKeyUsage.iitMediaOidToText(extendedKeyUsage);
				if (null != name)
					return name;
			}
		} catch (CertificateParsingException e) {
			return null;
		}
		return null;
	}

	/**
	 * @see CCX509CertificateInfo#getX509Certificate()
	 */
	@Override
	public X509Certificate getX509Certificate()
	{
		return this;
	}
}
