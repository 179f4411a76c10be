/*
 * Gives access to certificates and public keys, and checks certificate chains, on top of one
 * composite storage that the constructor builds from configuration. Providers are added in a fixed
 * order: the crypto container, then LDAP (through the proxy or direct), then every certificate
 * source of every configured authority. Lookup methods first scan a caller-supplied array and then
 * fall back to the storage. buildCertPath and build_certificate_chain walk issuer key identifiers
 * upward. verifyCertificate checks the signature and policy of each link until it reaches a
 * self-signed certificate. close drops the storage, so every later call that touches certStore
 * fails with a NullPointerException.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.CertificateSourceProperties;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.pkix.CertificateListUrlLoader;
import com.lorrivel.ccx509.core.pkix.CertificateStoreFactory;
import com.lorrivel.ccx509.core.policy.ICertificateVerifyPolicy;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.util.Arrays;

/**
 * Обеспечивает доступ к сертификатам и открытым ключам,
 * а также проверку цепочек сертификатов.
 */
public class CCX509CertificateManager
{

	/**
	 * Составное хранилище сертификатов, объединяет кеш и подключённых
	 * поставщиков (крипто-контейнер, LDAP, источники центров сертификации).
	 */
	private CCX509CertificateStorage certStore; 
	
	/**
	 * Returns the field itself rather than a copy, so callers share the same storage and its
	 * cache.
	 */
	public CCX509CertificateStorage getCertStore() {
		return certStore;
	}

	/**
	 * The certificate goes into the storage cache, where later subject key identifier lookups
	 * through loadCertificate can find it.
	 */
	public void add_certificate(CCX509Certificate cert)
	{
		certStore.addToCache(cert);
	}
	
	/**
	 * Builds the storage and registers providers. A configuration error in any authority source
	 * aborts construction with CCX509ConfigException.
	 */
	public CCX509CertificateManager(CCX509Config config, 
				ICertStore cryptoContainer, CCX509Proxy proxy)
		throws CCX509ConfigException, CCX509Exception
	{
		// The configured limit sizes the storage cache.
		int certCacheLimit = config.getCertCacheLimit();
		//
		// Создаем хранилище сертификатов.
		//
		certStore = new CCX509CertificateStorage(certCacheLimit);
		//
		// Если имеется крипто-контейнер, используем его.
		//
		if (cryptoContainer != null)
		{
			certStore.addProvider(cryptoContainer);
		}
		
		//
		// Подключаем LDAP: через прокси, если он включён,
		// иначе напрямую, если задан сервер.
		//

		String ldapServer = config.getLdapServer();
		// proxy is dereferenced unconditionally, so it must not be null. When the LDAP proxy is
		// enabled, ldapServer is ignored. A null or empty server name means no LDAP provider is
		// added.
		if(proxy.ldapProxyEnabled())
		{
			ProxiedLdapCertStore ldap_store = new ProxiedLdapCertStore(config, proxy);
	 		certStore.addProvider(ldap_store);
			
		}else if (ldapServer != null && !ldapServer.isEmpty())
		{
			certStore.addProvider(new LDAPCertStore(config));
		}
		//
		// Если в настройках заданы центры сертификации,
		// подключаем их источники сертификатов.
		//
		Collection<? extends CertificateAuthorityConfig> authorityList = 
				config.getCertificateAuthorities();
		// The collection is dereferenced directly, so the configuration must return an empty
		// collection rather than null.
		if (!authorityList.isEmpty())
		{
			DebugHelper.println("CCX509CertificateManager: adding authorities:");
			// The counter only labels the debug lines for each authority.
			int index = 0;
			for (CertificateAuthorityConfig authorityCfg : authorityList)
			{
				Set<? extends X500Principal> authorityNames = authorityCfg.getNames();
				Set<? extends CertificateSourceProperties> certSources =  
						authorityCfg.getCertificateSources();
				
				DebugHelper.println(String.format("%d: names: %s", index, authorityNames));
				DebugHelper.println(String.format("%d: sources: %s", index, certSources));
				index ++;
				
				for (CertificateSourceProperties props : certSources)
				{
					try
					{
						// Each source becomes its own provider, so an authority with three sources
						// adds three providers, each limited to that authority's names.
						ICertStore store = CertificateStoreFactory.getInstance(
								props, authorityNames, config);
						//
						// Добавляем нового поставщика сертификатов в хранилище. 
						//
						certStore.addProvider(store);							
					}
					catch (IllegalArgumentException e)
					{
						// Only IllegalArgumentException from the factory is converted. The first
						// bad source stops the loop, and the remaining authorities are never
						// added.
						throw new CCX509ConfigException(
								"Помилка у конфігурації джерела сертифікатів: "+e.getMessage(), e);
					}
				}
			}
		}
	}
	
	protected void setupCRLProvider(CCX509Config config, CCX509Proxy proxy) 
			throws CCX509Exception
			{
	}

	/**
	 * Проверяет подпись сертификата на достоверность.
	 * 
	 * @param cert сертификат, подпись которого проверяется
	 * @param issuer_cert сертификат, открытый ключ которого
	 *    используется для проверки подписи
	 * @throws CCX509CertificateNotValidException если подпись 
	 *    не достоверна  
	 */
	protected void verifyCertificateSignature(
		CCX509Certificate cert, CCX509Certificate issuer_cert)
		throws CCX509CertificateNotValidException
	{
		// The issuer's DSTU public key checks the subject's signature. For a self-signed
		// certificate, the caller passes the same certificate twice.
		DSTUPublicKey pubKey = issuer_cert.getCertificate().getDSTUPublicKey();
		
		if (!cert.getCertificate().verifySign(pubKey))
		{
			throw new CCX509CertificateNotValidException(cert, 
					MessageFormat.format("Недійсний цифровий підпис сертифікату. " 
							+ "Видавець: {0} " 
							+ "Серійний номер: {1}.", 
							cert.getCertificate().getIssuer().toString(),
							cert.getSerialNumber().toString()));
		}
	}
	
	/**
	 * Scans the array linearly and returns the first certificate whose subject key identifier
	 * bytes equal subject_key_id. A null array skips the scan. On a miss, either the storage is
	 * asked or an exception is thrown that shows the identifier in hex.
	 */
	public CCX509Certificate find_certificate(CCX509Certificate[] cert_array,
			KeyIdentifier subject_key_id, boolean try_load_from_store) 
				throws CCX509CertificateLoadException
	{
		
		if (cert_array != null)
		{
			for (int index = 0; index < cert_array.length; index++)
			{
				CCX509Certificate cert = cert_array[index];
				if (Arrays.areEqual(subject_key_id.getBytes(), cert.getSubjectKeyID()))
				{
					return cert;
				}
			}
		}
		
		// Сертификат не найден. Если активирован try_load_from_store,
		// пытаемся подгрузить его из хранилища.
		if (try_load_from_store)
		{
			return this.loadCertificate(subject_key_id);
		}
		else
		{
			throw new CCX509CertificateLoadException(
					"Не знайдено сертифікат з ідентифікатором subject_key_id=" 
						+ DSTUUtils.toHex(subject_key_id.getBytes())+".");
		}
	}
	
	/**
	 * Returns only the issuers above userCertificate, ending with the certificate for which isRoot
	 * is true. For a chain user, intermediate, root the result is [intermediate, root], and for a
	 * root userCertificate it is empty. extraCerts only fill a local cache and never reach the
	 * storage.
	 */
	public List<? extends CCX509Certificate> buildCertPath(
			CCX509Certificate userCertificate, CCX509Certificate[] extraCerts)
		throws CCX509CertificateLoadException
	{
		ArrayList<CCX509Certificate> certPath = new ArrayList<CCX509Certificate>();
		ArrayList<Exception> exceptions = new ArrayList<Exception>();
		
		// Загружаем в кеш доп. пользовательские сертификаты.
		CertificateCache certCache = new CertificateCache(); 
		// A null extraCerts is allowed and leaves the local cache empty.
		if (extraCerts != null)
		{
			certCache.putAll(extraCerts);
		}
		
		// Начальный сертификат.
		CCX509Certificate cert;
		CCX509Certificate subjectCert = userCertificate;
		KeyIdentifier issuerKeyId = new KeyIdentifier(userCertificate.getIssuerKeyID());
		
		// Пока не дошли до корня ищем сертификаты.
		while (!subjectCert.isRoot())
		{
			cert = null;
			// Попробуем найти сертификат в кеше.
			cert = certCache.get(issuerKeyId);
			// Если в кеше нет, загружаем из хранилища.
			if (cert == null)
			{
				// A storage failure is recorded instead of propagated, so the URL step below can
				// still run.
				try
				{
					cert = loadCertificate(issuerKeyId);					
				}
				catch (Exception e)
				{
					exceptions.add(e);
				}
			}
			
			// Не нашли? Загружаем списки сертификатов по адресам
			// доступа к сертификату издателя.
			if (cert == null)
			{
				// The issuer URLs come from the certificate being processed, which is the one
				// whose issuer is missing.
				Collection<String> issuerAccessPoints = 
						subjectCert.getCertificate().getIssuerCertificateUrls();

				CertificateListUrlLoader loader = new CertificateListUrlLoader();
				
				for (String accessPoint : issuerAccessPoints)
				{
					try
					{
						Collection<? extends CCX509Certificate> certList = 
								loader.load(accessPoint);
						
						// The whole downloaded list is cached locally, so a list that also holds
						// higher issuers lets later steps of the loop find them without another
						// download.
						certCache.addAll(certList);
						cert = certCache.get(issuerKeyId);
						if (cert != null)
						{
							// The loop stops at the first URL whose list contains the issuer, so
							// the remaining URLs are not fetched.
							break;
						}
					}
					catch (Exception e)
					{
						exceptions.add(e);
					}
				}
			}
			
			// Если после всех усилий результат пустой кидаем исключение.
			if (cert == null)
			{
				// This point is reached only when the cache, the storage and every URL have all
				// failed to supply the issuer.
				throw new CCX509CertificateLoadException(
						"Не знайдено сертифікат видавця" + " з keyId=" + issuerKeyId 
							+ " для сертифіката serial=" + subjectCert.getSerialNumber() 
							+ " subject='" + subjectCert.getSubjectX500Principal()+"'");
			}
			certPath.add(cert);
			subjectCert = cert;
			// The next step looks for the issuer of the certificate just added.
			issuerKeyId = new KeyIdentifier(cert.getIssuerKeyID());
		}
		
		return certPath;
	}
	
	/**
	 * @param try_load_from_store если сертификат издателя не обнаружен
	 *   в массиве ca_certificates, то можно попытаться подгрузить его из хранилища
	 */
	public void verifyCertificate(
		CCX509Certificate cert, CCX509Certificate[] ca_certificates,
		Date date, ICertificateVerifyPolicy policy, 
		ICertificateVerifyPolicy issuerPolicy, boolean try_load_from_store)
			throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509Exception 
		{
		// A temporary (start) certificate is checked first against its issuer, and that issuer
		// must carry the issuer-of-start-certificates extended key usage. The chain loop then
		// begins from that issuer. The loop ends only at a self-signed certificate, and any bad
		// link throws.
		CCX509Certificate subject_cert = cert;
		boolean is_start_certificate = cert.isTemporary();
		// Only the first certificate checked is verified at the given date. Each issuer is then
		// checked at its subject's notBefore. For user, intermediate, root this means the user is
		// checked at date, the intermediate at the user's notBefore, and the root at the
		// intermediate's notBefore.
		Date check_date = date;
		// The first certificate entering the loop uses policy, and every later one uses
		// issuerPolicy. After a start certificate, the flag is still false, so the start
		// certificate's issuer is checked with policy.
		boolean subject_cert_should_be_CA = false;
		
		DebugHelper.println("verifyCertificate: begin");
		
		// Проверяем стартовый сертификат.
		if (is_start_certificate)
		{
			DebugHelper.println("Verifying start certificate");
			
			KeyIdentifier issuer_key_id = new KeyIdentifier(cert.getIssuerKeyID());
			CCX509Certificate issuer_cert = find_certificate(
				ca_certificates, issuer_key_id, try_load_from_store);
			verifyCertificateSignature(subject_cert, issuer_cert);
			// Проверяем политику стартового сертификата.
			policy.verify(subject_cert,check_date);
			// Проверяем, что сертификат выдавщика имеет права выдавать стартовые сертификаты.
			if (!issuer_cert.getCertificate().checkExtendedKeyUsage(
					DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()))
			{
				throw new CCX509CertificateNotValidException(
					cert, "Сертифікат не має повноважень видавати стартові сертифікати."
				);
			}
			
			// The issuer of the start certificate becomes the first link of the chain and is
			// checked at the start certificate's notBefore.
			check_date = subject_cert.getNotBefore();
			subject_cert = issuer_cert;
			DebugHelper.println("Start certificate seems to be OK");
		}
		DebugHelper.println("Verifying certificate chain:");
		while (true)
		{	
			// A self-signed certificate is verified with its own key and ends the loop, so the
			// chain must end in one or a lookup fails.
			boolean self_signed = subject_cert.getCertificate().isSelfSigned();
			
			if (DebugHelper.debugging())
			{
				DebugHelper.println("Selfsigned: "+self_signed);
				DebugHelper.println("subject cert: "+
								DSTUUtils.toHex(subject_cert.getCertificate().getDEREncoded()));
			}
			
			KeyIdentifier issuer_key_id = new KeyIdentifier(subject_cert.getIssuerKeyID());
			
			CCX509Certificate issuer_cert;
			
			if (self_signed)
			{
				// Если сертификат самоподписан, проверяем его, используя его же самого
				// для проверки подписи.
				issuer_cert = subject_cert;
			}
			else
			{
				// Если сертификат не самоподписан, находим его выдавщика.
				issuer_cert = find_certificate(ca_certificates, issuer_key_id, try_load_from_store);
			}
			
			if (DebugHelper.debugging())
			{
				DebugHelper.println("issuer cert: "+
									DSTUUtils.toHex(issuer_cert.getCertificate().getDEREncoded()));
			}
			
			// The signature is checked before the policy, so a bad signature is reported even if
			// the policy would also reject the certificate.
			verifyCertificateSignature(subject_cert, issuer_cert);
			
			if (subject_cert_should_be_CA)
				issuerPolicy.verify(subject_cert, check_date);
			else
				policy.verify(subject_cert, check_date);
			
			if (self_signed)
			{
				DebugHelper.println("Cert chain seems to be OK");
				break;
			}
			
			subject_cert = issuer_cert;
			subject_cert_should_be_CA = true;
			// The date is taken from the new subject, which is the issuer just verified, as its
			// notBefore before the next step moves to that certificate's issuer.
			check_date = subject_cert.getNotBefore();
		}
		
	}
	
	public void verifyCertificate(
			CCX509Certificate cert, 
			Date date, 
			ICertificateVerifyPolicy policy, 
			ICertificateVerifyPolicy issuerPolicy)
				throws CCX509CertificateNotValidException, CCX509Exception
	{
			// The issuer chain comes from the storage by the issuer's subject key identifier.
			// Because try_load_from_store is false, every issuer must be in that returned array,
			// or the lookup throws.
			KeyIdentifier issuer_key_id = new KeyIdentifier(cert.getIssuerSubjectKeyID());
			CCX509Certificate[] issuer_cert_chain = certStore.getCertificatePath(issuer_key_id);
		
			verifyCertificate(cert, issuer_cert_chain, date, policy, issuerPolicy,false);
		}
	
	/**
	 * Returns whatever the storage returns, with no null check, unlike the IssuerAndSerialNumber
	 * overload.
	 */
	public CCX509Certificate loadCertificate(KeyIdentifier subjectKeyID)
    	throws CCX509CertificateLoadException
	{
		CCX509Certificate cert = certStore.getCertificate(subjectKeyID);
		return cert;
	}
	
	public CCX509Certificate loadCertificate(X500Name issuer, BigInteger serial)
			throws CCX509CertificateLoadException
	{
		CCX509Certificate cert = certStore.get_certificate(issuer, serial);
		return cert;
	}

	/**
	 * getPositiveValue treats the encoded serial as non-negative. A missing certificate becomes
	 * CCX509CertificateLoadException naming the serial and issuer.
	 */
	public CCX509Certificate loadCertificate(IssuerAndSerialNumber issuer_and_serial)
	    	throws CCX509CertificateLoadException
	{
		CCX509Certificate cert = certStore.get_certificate(
			issuer_and_serial.getName(), 
			issuer_and_serial.getSerialNumber().getPositiveValue());
		if (cert == null)
		{
			throw new CCX509CertificateLoadException(
				"Не знайден сертифікат із серійним номером "+
				issuer_and_serial.getSerialNumber().getPositiveValue().toString() +
				" виданий " + issuer_and_serial.getName());
		}
		return cert;
	}
	
	
	/**
	 * A null or empty array goes straight to the storage lookup by subject key identifier.
	 */
	public CCX509Certificate loadCertificate(KeyIdentifier subjectKeyID, CCX509Certificate[] certificates)
    	throws CCX509CertificateLoadException
	{
		if (certificates != null && certificates.length > 0)
		{
			for (int index = 0; index < certificates.length; index++)
			{
				CCX509Certificate cert = certificates[index];
				if (Arrays.areEqual(cert.getSubjectKeyID(), subjectKeyID.getBytes()))
				{
					return cert;
				}
			}
		}
		return loadCertificate(subjectKeyID);
	}
	
	public CCX509Certificate loadCertificate(IssuerAndSerialNumber issuer_and_serial, CCX509Certificate[] certificates)
	    	throws CCX509CertificateLoadException
	{
		if (certificates != null && certificates.length > 0)
		{
			for (int index = 0; index < certificates.length; index++)
			{
				// Ищем сертификат перебором.
				CCX509Certificate cert = certificates[index];

				// The serial is compared first, and the issuer name only on a serial match. Both
				// must agree for the certificate to be returned.
				if (issuer_and_serial.getSerialNumber().getPositiveValue().equals(
						cert.getSerialNumber()) )
				{
					// The certificate's issuer is converted to X500Name so that it compares with
					// the name carried in issuer_and_serial.
					X500Name issuer = X500Name.getInstance(cert.getCertificate().getIssuer());
					if (issuer.equals(issuer_and_serial.getName()))
					{
						return cert;
					}
				}
			}
		}
		return loadCertificate(issuer_and_serial);
	}
	
	/**
	 * Follows the CMS SignerIdentifier choice. The tagged form must hold a subject key identifier
	 * octet string, and the untagged form is parsed as IssuerAndSerialNumber. Any other content is
	 * reported as an invalid signature format.
	 */
	public CCX509Certificate loadCertificate(SignerIdentifier sid)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException
	{
		DEREncodable sid_obj = sid.getId();
		
		if (sid.isTagged())
		{
			if (!(sid_obj instanceof ASN1OctetString))
			{
				throw new CCX509InvalidSignatureFormatException(
						"Неприпустимий формат ідентифікатора підписувача sid: "+
						sid_obj.getClass().getName());
			}
			ASN1OctetString skid_ostr = (ASN1OctetString)sid_obj;
			KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());

			return loadCertificate(skid);
		}
		else
		{
			try
			{
				// getInstance throws IllegalArgumentException on a structure it cannot parse,
				// which is rethrown as a format error.
				IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
				return loadCertificate(issuer_and_serial);
			}
			catch (IllegalArgumentException e) 
			{
				throw new CCX509InvalidSignatureFormatException(
						"Неприпустимий формат ідентифікатора підписувача "+
						"IssuerAndSerialNumber." + sid_obj.getClass().getName(), e);
			}
		}
	}
	
	/**
	 * Same dispatch as the storage-only overload, but each branch first searches the given
	 * certificates.
	 */
	public CCX509Certificate loadCertificate(SignerIdentifier sid,CCX509Certificate[] certificates)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException
	{
		DEREncodable sid_obj = sid.getId();
		
		if (sid.isTagged())
		{
			if (!(sid_obj instanceof ASN1OctetString))
			{
				throw new CCX509InvalidSignatureFormatException(
						"Неприпустимий формат ідентифікатора підписувача sid: "+
						sid_obj.getClass().getName());
			}
			ASN1OctetString skid_ostr = (ASN1OctetString)sid_obj;
			KeyIdentifier skid = new KeyIdentifier(skid_ostr.getOctets());

			return loadCertificate(skid,certificates);
		}
		else
		{
			try
			{
				IssuerAndSerialNumber issuer_and_serial = IssuerAndSerialNumber.getInstance(sid_obj);
				return loadCertificate(issuer_and_serial,certificates);
			}
			catch (IllegalArgumentException e) 
			{
				throw new CCX509InvalidSignatureFormatException(
						"Неприпустимий формат ідентифікатора підписувача "+
						"IssuerAndSerialNumber: " + sid_obj.getClass().getName(), e);
			}
		}
	}
	
	
	
	public CCX509Certificate loadCertificate(CertificateIdentifier certId)
			throws CCX509CertificateLoadException
	{
		CCX509Certificate cert;
		
		CertificateIdentifierInfo.CertificateIdentifierType certType = certId.getType(); 
		// Any type other than ISSUER_AND_SERIAL_NUMBER is looked up by subject key identifier.
		if (certType == CertificateIdentifierInfo.CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER)
		{
			cert = loadCertificate(certId.getIssuerAndSerialNumber());
		}
		else
		{
			cert = loadCertificate(certId.getSubjectKeyIdentifier());
		}
		
		return cert;
	}
	
	/**
	 * Unlike buildCertPath, the result starts with the certificate for keyId itself and ends with
	 * the first self-signed certificate, which is included. Lookups use only the storage. For
	 * example, a user key identifier gives [user, intermediate, root].
	 */
	public List<CCX509Certificate> build_certificate_chain(KeyIdentifier keyId)
			throws CCX509CertificateLoadException
	{
		ArrayList<CCX509Certificate> list = new ArrayList<CCX509Certificate>();

		CCX509Certificate cert;
		do
		{
			cert = loadCertificate(keyId);
			list.add(cert);
			// keyId is reused for the issuer of the certificate just loaded.
			keyId = new KeyIdentifier(cert.getIssuerKeyID());
		}
		while (!cert.getCertificate().isSelfSigned());
		
		return list;
	}
	
	public CCX509Certificate[] loadActiveCertificates(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException
	{
		// Selection is left entirely to the storage.
		return certStore.loadActiveCertificates(sel);
	}
	
	public DSTUPublicKey getPublicKey(CCX509Certificate cert)
	{
		// Returns the signature key. Encryption uses getEncryptionPublicKey.
		return cert.getCertificate().getDSTUPublicKey();
	}
	
	public DSTUDHPublicKey getEncryptionPublicKey(CCX509Certificate cert)
			throws CCX509CertificateNotValidException
	{
		DSTUDHPublicKey dhPubKey = cert.getCertificate().getEncryptionPublicKey();
		// A certificate without an encryption key is rejected with an exception rather than
		// returning null.
		if (dhPubKey == null)
		{
			throw new CCX509CertificateNotValidException(
					cert, 
					"Сертифікат не містить ключ шифрування.");
		}
		return dhPubKey;
	}
	

	/**
	 * Закрывает хранилище сертификатов и освобождает ссылку на него.
	 */
	public void close()
	{
		certStore.close();
		// Clearing the field makes any later call that uses the storage fail, including a second
		// close.
		certStore = null;
	}
}
