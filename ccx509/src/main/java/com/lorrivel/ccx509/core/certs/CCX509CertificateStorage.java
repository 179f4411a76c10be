/*
 * Keeps certificates in memory for building trust chains and, on a miss, asks each registered
 * certificate provider in list order. Lookups by key ID, by issuer and serial, by subject and
 * date, or by a selector all go through getCertificates or the same cache-then-providers pattern.
 * Everything a provider returns is copied into the shared CertificateCache, so a later identical
 * lookup is answered from memory. When an issuer certificate is missing everywhere,
 * getIssuerCertificate downloads a p7c bundle from the URLs in the subject certificate, caches it
 * and retries. Public instance methods are synchronized on the storage, so provider iteration and
 * cache filling happen as one step.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x500.X500Name;

/**
 * Сховище сертифікатів для побудови ланцюжка довіри. Дозволяє зберігати в кеші сертифікати з різних джерел.
 * Сертифікати, знайдені у провайдерів, зберігаються в кеші.
 *
 */
public class CCX509CertificateStorage implements ICertStore {
	
	/**
	 * Shared by every lookup; it is filled from providers and from downloaded issuer bundles, and
	 * it evicts least recently used entries once it reaches the capacity given to the constructor.
	 */
	private CertificateCache cache;
	
	// массив, который содержит все экземпляры всех продвайдеров сертификатов, которые добавлены в хранилище.
	private  ArrayList<ICertStore> certProviders = new ArrayList<ICertStore>();
	
	//Максимальний розмір сховища сертифікатів за замовчуванням
	public static int defaultMaximumCapacity = 20000;
	
	//Начальная емкость кеша, она же минимально допустимый максимальный размер хранилища
	public static final int initialCapacity = 100; 
	
	/**
	 * Функція здійснює пошук сертифіката на заданий ключ
	 * @param skid_bytes байтовий масив ІД-ключа
	 * @return сертифікат або null, якщо сертифікат не знайдено
	 * @throws CCX509CertificateLoadException
	 */
	public synchronized CCX509Certificate getCertBySubjectKeyID(byte [] skid_bytes) throws CCX509CertificateLoadException {
		// Resolved through getCertificates, so the cache is tried first and the providers only if
		// it has no match; unlike getCertificate, a miss gives null instead of an exception.
		CertificateSelector selector = new CertificateSelector();
		selector.setSubjectKeyId(skid_bytes);
		
		Set<? extends CCX509Certificate> foundCerts;
		foundCerts = getCertificates(selector);
		if (foundCerts.isEmpty()) return null;
		// The result is a HashSet, so when several certificates match, which one is returned is
		// not defined.
		return foundCerts.iterator().next();
	}
	
	/**
	 * Повертає сертифікат, задавши видавця та серійний номер сертифіката
	 * 
	 * @param issuer задається видавець сертифіката
	 * @param serial задається серійний номер сертифіката
	 * @return знайдений сертифікат або null
	 * @throws CCX509CertificateLoadException
	 */
	public synchronized CCX509Certificate get_certificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException {
		CertificateSelector selector = new CertificateSelector();
		selector.setIssuerAndSerial(issuer, serial);
		
		Set<? extends CCX509Certificate> foundCerts;
		foundCerts = getCertificates(selector);
		if (foundCerts.isEmpty()) return null;
		return foundCerts.iterator().next();
	}
	
	/**
	 * функция вернет все действительные на момент времени date сертификаты для заданого субъекта
	 * @param subject  задается искомое имя
	 * @param date задается дата действия сертификата
	 * @return массив найденных сертификатов
	 */
	public synchronized CCX509Certificate[] get_certificate(X500Name subject, Date date) throws CCX509CertificateLoadException {
		
		// эта хеш таблица хранит сертификаты, которые удовлетворяют нашему subject
		HashSet <CCX509Certificate> allFound = new HashSet <CCX509Certificate>();
		
		// обьект, где мы говорим что будем использовать дату для отсеивания сертификатов
		CertificateSelector selector = new CertificateSelector();
		// Both criteria must hold: only certificates with this subject that are valid at the given
		// date are kept.
		selector.setCertificateValid(date);
		selector.setSubject(subject);
		
		Collection<? extends CCX509Certificate> certList;
		
		// из нашей памяти вытягиваем сертификаты, подходящие под заданые условия поиска
		certList = cache.get(selector);
		// Unlike getCertificates, this method always asks every provider, even after a cache hit,
		// and it does not catch provider failures, so the first provider exception ends the whole
		// search.
		allFound.addAll(certList);
		
		//из провайдеров вытягиваем сертификаты, подходящие под заданные условия поиска
		Iterator<ICertStore> provs = certProviders.iterator();
		while (provs.hasNext()) {
			ICertStore store = provs.next();
			certList = store.getCertificates(selector);
			if (!certList.isEmpty()) {
				//если найдено хотя бы что-то из провайдера, кладем их в память
				cache.addAll(certList);
				allFound.addAll(certList);
			} 
		}
		// The set merges cache and provider results, so a certificate found in both places appears
		// only once.
		return allFound.toArray(new CCX509Certificate[allFound.size()]);
	}
	
	/**
	 *  Возвращает идентификаторы ключей действующих сертификатов, удовлетворяющих условиям поиска.
	 *  При поиске по идентификатору ключа сертификат ищется в хранилище, иначе опрашиваются все провайдеры.
	 */
	@Override
	public synchronized Collection<KeyIdentifier> findActiveCertificateIDs(
			CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		
		ArrayList<KeyIdentifier> found_certs = new ArrayList<KeyIdentifier>();
		// Searches that are not by key ID skip the cache and go only to the providers; IDs are
		// appended in provider order, so one ID reported by two providers appears twice.
		if (!sel.isSearchBySubjectKeyID()) { //пытаемся получить сертификат не по КЕЙ ИД
			Iterator<ICertStore> provs = certProviders.iterator();
			while (provs.hasNext()) {
				ICertStore provider = provs.next();
				Collection<KeyIdentifier> certIDList = provider.findActiveCertificateIDs(sel);
				if (certIDList != null){
					for (Iterator<KeyIdentifier> enID = certIDList.iterator(); enID.hasNext();){
						KeyIdentifier subjectKeyID = enID.next();
						found_certs.add(subjectKeyID);
					}
				}
			}
		} else { // по КЕЙ ИД
			// A key ID search goes through the cache and then the providers; the ID added is the
			// one read from the certificate found, not the one passed in.
			CCX509Certificate cert = getCertBySubjectKeyID(sel.getAttrBinaryValue());
			if (cert != null) {
				KeyIdentifier skid = new KeyIdentifier(cert.getSubjectKeyID());
				found_certs.add(skid);
			}
		}
		return found_certs;		
	}
	
	/**
	 * Метод повертає перший СОС, отриманий від провайдерів сертифікатів
	 * @return DSTUCrl СОС або null
	 * @throws CCX509CRLException 
	 */
	@Override
	public DSTUCrl getCRL() throws CCX509CRLException{
		

		// Providers are tried in list order and the first non-null CRL wins, so a provider
		// inserted with add_at_head takes precedence.
		Iterator<ICertStore> providers = certProviders.iterator();
		while (providers.hasNext()) {
			ICertStore provider = providers.next();
			DSTUCrl crl = provider.getCRL();
			if (crl != null){
				return crl;
			}
		}
		return null;
	}
	
	/**
	 * Конструктор сховища сертифікатів
	 */
	public CCX509CertificateStorage(){
		// Uses the current value of defaultMaximumCapacity, which is 20000 unless it has been
		// changed before this call.
		this(defaultMaximumCapacity);
	}
	
	/**
	 * Конструктор сховища сертифікатів
	 * @param maximumCapacity - максимально дозволена кількість сертифікатів в сховищі
	 */
	public CCX509CertificateStorage(int maximumCapacity) {
		// Capacities below initialCapacity are raised to it; for example 50 becomes 100, and 0
		// also becomes 100, so this storage never builds an unbounded cache.
		if (maximumCapacity < initialCapacity){
			maximumCapacity = initialCapacity;
		}
		cache = new CertificateCache(initialCapacity, maximumCapacity);
	}
	
	/**
	 * Функція додає провайдер сертифікатів
	 * @param provider - провайдер сертифікатів
	 */
	public synchronized void addProvider(ICertStore provider) {
		// Appended providers are asked after all the ones already registered.
		certProviders.add(provider);
	}
	
	/**
	 * Puts the provider first, so it is asked before every provider added earlier by any of the
	 * two methods.
	 */
	public synchronized void add_at_head(ICertStore provider) {
		certProviders.add(0, provider);
	}

	/**
	 * Повертає сертифікат 
	 * @param subjectKeyID ідентифікатор ключа
	 * @return сертифікат
	 * @throws CCX509CertificateLoadException якщо сертифікат не знайдено
	 */
	public synchronized CCX509Certificate getCertificate(KeyIdentifier subjectKeyID) throws CCX509CertificateLoadException {
		CertificateSelector selector = new CertificateSelector();
		selector.setSubjectKeyId(subjectKeyID);
		
		Set<? extends CCX509Certificate> foundCerts;
		foundCerts = getCertificates(selector);
		// Unlike getCertBySubjectKeyID, a miss is reported as an exception; getIssuerCertificate
		// relies on this to decide when to download.
		if (foundCerts.isEmpty()) {
			throw new  CCX509CertificateLoadException("Сертифікат не знайдено. subjectKeyID=" +subjectKeyID.toString());
		}
		return foundCerts.iterator().next();
	}
		
	/**
	 * Повертає набір сертифікатів сертифікаційного шляху для заданого ключа
	 * @param subjectKeyID ідентифікатор ключа
	 * @return ланцюжок сертифікатів
	 * @throws CCX509CertificateLoadException якщо сертифікат не знайдено
	 */
	public synchronized CCX509Certificate [] getCertificatePath(KeyIdentifier subjectKeyID) throws CCX509CertificateLoadException {
		
		ArrayList<CCX509Certificate> list = new ArrayList<CCX509Certificate>();
		
		KeyIdentifier keyID = subjectKeyID;
		// The key ID must resolve, otherwise the exception from getCertificate ends the method
		// before any chain is built.
		CCX509Certificate cert = getCertificate(keyID);
		list.add(cert);
		
		// The body runs at least once, so the result always has at least two entries; each step
		// appends the issuer of the last entry, and the loop stops after appending a self-signed
		// certificate, which ends the array.
		do {
			cert = getIssuerCertificate(cert);
			list.add(cert);
		} while (!cert.getCertificate().isSelfSigned());
		
		CCX509Certificate[] certificates = new CCX509Certificate[list.size()];
		certificates = list.toArray(certificates);
		return certificates;
	}
		
	
	/**
	 * Завантаження всіх активних сертифікатів за заданими умовами пошуку
	 * @param sel інформація про необхідні сертифікати
	 * @return масив знайдених сертифікатів
	 * @throws CCX509CertificateLoadException якщо сертифікати не знайдені
	 */
	public synchronized CCX509Certificate [] loadActiveCertificates(CCX509CertificateSelector sel) throws CCX509CertificateLoadException{
		
		ArrayList<CCX509Certificate> found_certificates = new ArrayList<CCX509Certificate>();

		CCX509Certificate cert;
		
		// Active IDs come from findActiveCertificateIDs, and each is then resolved to a
		// certificate separately; IDs that no longer resolve are skipped silently.
		Collection<KeyIdentifier> found_key_ids = findActiveCertificateIDs(sel);
		
		for (Iterator<KeyIdentifier> it = found_key_ids.iterator(); it.hasNext();) {
			
			KeyIdentifier skid = it.next();
			cert = getCertBySubjectKeyID(skid.getBytes());
			if (cert != null){
				found_certificates.add(cert);
			}
		}
		// An empty result is reported as an exception, never as an empty array.
		if (found_certificates.isEmpty()){
			throw new CCX509CertificateLoadException("Не знайдено жодного сертифікату.");
		} else {
			CCX509Certificate[] certificates = new CCX509Certificate[found_certificates.size()];
			certificates = found_certificates.toArray(certificates);
			return certificates;
		}		
	}
	
	/**
	 * Завантаження сертифікатів видавця (p7c) з заданої адреси
	 * @param urlStr адреса списку сертифікатів видавця
	 * @return знайдені сертифікати (порожній список у разі помилки)
	 */
	public static Collection<CCX509Certificate> retrieveIssuerCertificates(String urlStr) {
		// Every failure is logged and yields an empty list, so callers only need to test for
		// emptiness.
		ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();
		URL  url;
		InputStream is;
		ASN1InputStream ais = null;
		try {
			DebugHelper.println("Retrieving certificates from issuer, URL=" + urlStr);
			url = new URL(urlStr);
			// The whole response is read as a single DER object before parsing begins; both
			// streams are closed in the finally block even if reading fails.
			try {
				is = url.openStream();
				DERObject obj;
				try {
					ais = new ASN1InputStream(is);
					obj = ais.readObject();
				} finally {
					if (ais != null) {
						ais.close();
					}
					is.close();
				}
				// разбираем CMS signedData и достаем из него сертификаты
				try {
					ContentInfo content = ContentInfo.getInstance(obj);
					// Only a CMS ContentInfo whose content type is signedData is accepted; its
					// certificates set is read and the signature itself is not checked here.
					if (content.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
						DEREncodable contentData = content.getContent();
						if (contentData != null) {
							SignedData signedData = SignedData.getInstance(contentData);
							ASN1Set certSet = signedData.getCertificates();
							if (certSet != null) {
								for(Enumeration<DEREncodable> en = certSet.getObjects(); en.hasMoreElements();) {
									DEREncodable certObj = en.nextElement();
									// A malformed entry is logged and skipped, so one bad
									// certificate does not discard the rest of the bundle.
									try {
										CCX509Certificate cert = CCX509Certificate.getInstance(certObj);
										certList.add(cert);
									} catch (IllegalArgumentException e)  {
										DebugHelper.println("Invalid certificate format.");
									}
								}
								// Reached only when the certificates set exists; a signedData
								// without certificates falls through to the empty list below.
								return certList;
							}						
						}
					} else {
						DebugHelper.println("Invalid p7c content type, expected 'signedData'.");
					}
				} catch (IllegalArgumentException e) {
					DebugHelper.println("Invalid format of issuer certificate list.");
					DebugHelper.println(e);
				}
			} catch (IOException e) {
				DebugHelper.println("Error opening connection to issuer, URL=" + urlStr);
				DebugHelper.println(e);
			}
		} catch (MalformedURLException e) {
			DebugHelper.println("Invalid issuer URL: " + urlStr);
			DebugHelper.println(e);
		}		
		return certList;
	}	

	/**
	 * Завантаження сертифікатів видавця за адресами, вказаними в сертифікаті
	 * @param subjectCert сертифікат
	 * @return перший непорожній список завантажених сертифікатів або порожній список
	 */
	public static Collection<CCX509Certificate> retrieveIssuerCertificates(CCX509Certificate subjectCert) {
		Collection<String> issuerUrls = subjectCert.getCertificate().getIssuerCertificateUrls();
		// URLs are tried in the order the certificate lists them, and the first URL that yields at
		// least one certificate ends the search.
		for (Iterator<String> it = issuerUrls.iterator(); it.hasNext();) {
			String url = it.next();
			Collection<CCX509Certificate> certList = retrieveIssuerCertificates(url);
			if (!certList.isEmpty()) {
				return certList;
			}
		}
		return Collections.emptyList();
	}
	
	
	/**
	 * Повертає батьківський по відношенню до вказаного сертифікат
	 * @param subjectCert сертифікат
	 * @return батьківський сертифікат в відношенні вхідного
	 * @throws CCX509CertificateLoadException якщо сертифікат не знайдено
	 */
	public synchronized CCX509Certificate getIssuerCertificate(CCX509Certificate subjectCert) throws CCX509CertificateLoadException {
		
		// A root certificate is its own issuer; getCertificatePath therefore always receives a
		// non-null certificate from this method.
		if (subjectCert.isRoot()) return subjectCert;
		
		KeyIdentifier issuerKeyId = new KeyIdentifier(subjectCert.getIssuerKeyID());
		
		try {
			// из хранилища забираем сертификат используя ключ издателя
			CCX509Certificate issuerCert;
			// Lookup by the issuer key ID stored in the subject certificate goes through the cache
			// and all providers before any download is tried.
			issuerCert = getCertificate(issuerKeyId);
			return issuerCert;
		} catch (CCX509CertificateLoadException e) {
			// если не нашли у нас, то качаем из URL
			Collection<CCX509Certificate> issuerCertList = retrieveIssuerCertificates(subjectCert);
			for (Iterator<CCX509Certificate> it = issuerCertList.iterator(); it.hasNext();) {
				CCX509Certificate cert = it.next();
				// Every certificate of the downloaded bundle is cached, not only the issuer, so
				// later lookups for sibling certificates of that bundle succeed from memory.
				this.cache.add(cert);
			}
			try {
				CCX509Certificate issuerCert;
				// The retry goes through the cache again, where the downloaded certificates now
				// are; if the bundle did not contain the issuer key ID, the cause of the retry
				// failure is kept in the new exception.
				issuerCert = getCertificate(issuerKeyId);
				return issuerCert;				
			} catch (CCX509CertificateLoadException e1) {
				throw new CCX509CertificateLoadException("Не знайдено сертифікат засвідчувального центру." +
						" issuerKeyId=" + issuerKeyId.toString(), e1);
			} 
		}		
	}
	
	/**
	 * Закриття сховища сертифікатів
	 */
	@Override
	public synchronized void close() {
		// Each provider is closed before the lists are emptied; afterwards the storage has no
		// providers and an empty cache, and it only finds certificates again after providers are
		// added or the cache is filled.
		Iterator<ICertStore> provs = certProviders.iterator();
		while (provs.hasNext()) {
			ICertStore store = provs.next();
			store.close();
		}	
		certProviders.clear();
		cache.clear();
	}

	/**
	 * Додає сертифікат в кеш сховища сертифікатів
	 * @param cert сертифікат для збереження в кеші
	 */
	synchronized public void addToCache(CCX509Certificate cert){
		// Certificates added here are found by every later lookup without asking the providers.
		cache.add(cert);
	}
	
	/**
	 * Додає колекцію сертифікатів в кеш сховища сертифікатів
	 * @param certList набір сертифікатів для збереження в кеші
	 */
	synchronized public void addToCache(Collection<? extends CCX509Certificate> certList){
		cache.addAll(certList);
	}

	/**
	 * Searches the cache first, then the providers in order, caching every provider hit; with very
	 * specific criteria the first non-empty source ends the search. Provider failures are
	 * collected rather than thrown: for example, if the first provider throws and the second finds
	 * nothing, the first provider's exception is thrown at the end, while any certificate found
	 * makes the method return normally.
	 */
	@Override
	public synchronized Set<? extends CCX509Certificate> getCertificates(
			CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {

		boolean criteriaAreVerySpecific = selector.getCriteriaAreVerySpecific();
		ArrayList<CCX509CertificateLoadException> exceptions = null;
		
		HashSet <CCX509Certificate> allFound = new HashSet <CCX509Certificate>();
		Collection<? extends CCX509Certificate> certList;
		//пытаемся найти сертификаты в кеше
		certList = cache.get(selector);
		allFound.addAll(certList);
		// An early return happens only when the cache actually matched; a very specific search
		// with a cache miss still goes on to the providers.
		if (!certList.isEmpty() && criteriaAreVerySpecific){
			//найден сертификат очень удовлетворяющий условиям поиска, дальше прекращаем поиск
			return allFound;
		}
		//посылаем запрос в провайдеры
		Iterator<ICertStore> provs = certProviders.iterator();
		while (provs.hasNext()) {
			ICertStore store = provs.next();
			try {
				certList = store.getCertificates(selector);
				if (!certList.isEmpty()) {
					//если найдено хоть одно совпадение, кладем их в память
					cache.addAll(certList);
					allFound.addAll(certList);
					// For very specific criteria the first provider with a match stops the loop;
					// for broad criteria all providers contribute.
					if (criteriaAreVerySpecific){
						// найден сертификат очень удовлетворяющий условиям поиска, дальше не ищем 
						break;
					}
				}
			} catch (CCX509CertificateLoadException e) {
				// ошибку запоминаем, но продолжаем работу.
				if (exceptions == null){
					exceptions = new ArrayList<CCX509CertificateLoadException>();
				}
				exceptions.add(e);
				if (DebugHelper.debugging()) {
					DebugHelper.println("Got an exception while searching cert store: " + store.getClass().getName());
					DebugHelper.println(e);
				}
			}
		}
		
		// When several providers failed, only the last exception is thrown and the earlier ones
		// are dropped.
		if  (allFound.isEmpty() && exceptions != null && !exceptions.isEmpty()){
			// не найдено ни одного сертификата. Выбрасываем последнее исключение
			throw exceptions.get(exceptions.size() - 1); 
		}
		return allFound;
	}
	
	/**
	 * Returns the same cache object the storage uses, so certificates added or removed through it
	 * are seen by every later lookup.
	 */
	public CertificateCache getCache() {
		return this.cache;
	}
}
