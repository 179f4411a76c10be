package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateStorage;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Побудова ланцюжка сертифікатів.<br>
 * Сертифікати видавців шукаються в кеші, серед додаткових сертифікатів, у KeyMedia, в ICertStore
 * та (за потреби) за URL видавця. Побудова зупиняється на довіреному сертифікаті (TrustedAnchorMgr)
 * або на кореневому сертифікаті.<br>
 */
public class CertificationPathBuilder {
	
	private CertificationPathBuilderParameters parameters;
	
	/**
	 * Кеш сертифікатів, отриманих під час побудови
	 */
	private CertificateCache cache;
	
	/**
	 * Зовнішній кеш сертифікатів (зі сховища CCX509CertificateStorage)
	 */
	private CertificateCache externalCache;

	/**
	 * Конструктор
	 * @param cache	зовнішнє сховище сертифікатів (може бути null)
	 * @param parameters	конфігурація
	 */
	public CertificationPathBuilder(CCX509CertificateStorage cache, CertificationPathBuilderParameters parameters){
		if(null == parameters){
			throw new NullPointerException();
		}
		this.parameters = parameters;
		// This cache belongs to the builder instance, so certificates found here persist across
		// buildPath calls and are searched before any other source.
		this.cache = CertificateCacheFactory.createLocal(6, 64);
		
		if(null != cache){
			// Only the storage's cache is kept. A null storage disables external caching whatever
			// the parameters say.
			this.externalCache = cache.getCache();
		}else{
			this.externalCache = null;
		}
	}

	public CertificationPathBuilder(CertificationPathBuilderParameters parameters){
		this(null, parameters);
	}
	
	/**
	 * Дістати параметри конфігурації<br>
	 * Примітка: об'єкт повертається без копіювання, тому в будь який час (навіть поки виконується верифікації)
	 * можуть бути зміни параметрів
	 * @return
	 */
	public CertificationPathBuilderParameters getParameters(){
		return parameters;
	}
	
	/**
	 * Встановлення параметрів конфігурації
	 * @param parameters
	 */
	public void setParameters(CertificationPathBuilderParameters parameters){
		if(null == parameters){
			throw new NullPointerException();
		}
		this.parameters = parameters;
	}
	
	/**
	 * Метод пошуку сертифіката, що відповідає селектору.<br>
	 * Пошук використовує: кеш, додаткові сертифікати, KeyMedia, CertStore<br>
	 * Знайдений сертифікат додається до {@link #cache}.
	 * @param selector
	 * 			шукані атрибути сертифіката
	 * @return	сертифікат або null, якщо не знайдено
	 * @throws CCX509CertificateLoadException
	 * 			селектору відповідає кілька сертифікатів або помилка завантаження
	 */
	private CCX509Certificate loadCert(CertificateSelector selector) throws CCX509CertificateLoadException{
		Collection<? extends CCX509Certificate> certList = null;
		
		/* спочатку шукаємо в кеші */
		certList = cache.get(selector);

		if(certList.isEmpty()){
			certList = null;
		}

		/* Search order when not found in the cache:
		 * - firstly search through the extra certificate list;
		 * - secondly search on the KeyMedia;
		 * - and thirdly search in the certificate store.
		 */

		if(null == certList || certList.isEmpty()){
			/* first - search for the certificate in the "extra certificates list" */
			CertificateCache extraCertificates = parameters.getExtraCertificates();
			if(extraCertificates != null){
				certList = extraCertificates.get(selector);
			}
		}
		
		if(null == certList || certList.isEmpty()){
			/* second, search for the certificate in the KeyMedia ("media") */
			KeyMediaProvider keyMedia = parameters.getKeyMedia();
			if(null != keyMedia){
				certList = keyMedia.getCertificates(selector);
			}
		}

		if(null == certList || certList.isEmpty()){
			/* third, search for the certificate in the certificate store */
			ICertStore certStore = parameters.getCertStore();
			if(null != certStore){ 
				certList = certStore.getCertificates(selector); /* find certificate */
			}
		}

		/* check whether several certificates were found - there is no way to choose one of them */ 
		if(null != certList && certList.size() > 1){
			if(DebugHelper.debugging()){
				DebugHelper.println("*Fatal* - multiple certificates found while only 1 allowed.");
				DebugHelper.println("Selector: " + selector.toString());
				DebugHelper.println("Found certificates:");

				int index = 0;
				for(CCX509Certificate cert: certList){
					DebugHelper.println(String.format("[%d]: %s", index, DSTUUtils.toHex(cert.getDEREncoded())));
					DebugHelper.println(cert.toString());
					index++;
				}
			}
			// The first source that returns anything decides the result. Two or more matches there
			// throw, even if a later source would have given exactly one.
			throw new CCX509CertificateLoadException("Критерії пошуку не дають можливості вибрати один сертифікат з декількох.");
		}
		
		if(null != certList && certList.size() == 1){
			// The match is cached so that repeated lookups of the same issuer skip the slower
			// sources.
			CCX509Certificate cert = certList.iterator().next();

			/* Add the certificate into the cache */
			cache.add(cert, false);

			return cert; /* return the certificate */
		}
		
		// Null means no source matched. Callers turn this into a not-found exception.
		return null;
	}

	/**
	 * Пошук сертифікату ЦСК.
	 * @param subjectCert
	 * 			сертифікат, що перевіряється
	 * @return CCX509Certificate
	 * 			сертифікат ЦСК
	 * @throws CCX509CertificateLoadException
	 * 			помилка завантаження сертифікатів
	 * @throws CCX509CertificateNotFoundException
	 * 			не знайдено сертифікат ЦСК для поданого сертифіката
	 */
	protected CCX509Certificate loadIssuerCert(CCX509Certificate subjectCert) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException{
		// Only the most recent load failure is kept, whether from the lookup or from any URL.
		CCX509CertificateLoadException lastException = null;
		KeyIdentifier issuerKeyId = subjectCert.getIssuerKeyId();

		/* search for the issuer' certificate */
		CertificateSelector selector = new CertificateSelector();
		
		/* attempt to find the issuer's certificate based on identifier */
		selector.setSubjectKeyId(issuerKeyId);
		CCX509Certificate issuerCert = null;
		try{
			issuerCert = this.loadCert(selector);
			if(null != issuerCert){
				return issuerCert;
			}
		}catch(CCX509CertificateLoadException e){
			// A failed or ambiguous lookup by key identifier is not fatal. Download from the
			// issuer URLs is still tried, and the exception is kept as the cause.
			lastException = e;
		}
		
		/* not found yet - proceed with other location mechanisms */
		
		if(parameters.getUseIssuerCertUrl()){
			/* try to download an issuer's certificate */
			Collection<String> urlList = subjectCert.getCertificate().getIssuerCertificateUrls();
			
			/* attempt to load certificates from URLs */
			CertificateListUrlLoader loader = new CertificateListUrlLoader();
			// All downloaded certificates are cached, including ones that do not match. The first
			// URL that gives a match wins, and later URLs are not fetched.
			for(String url: urlList){
				try{
					/* load certificates from the url */
					Collection<? extends CCX509Certificate> certList = loader.load(url);
					
					/* add loaded certificates to the certificate cache */
					cache.addAll(certList, false);
					
					/* add certificates to the external certificate cache */
					if(parameters.certificateCachingEnabled() && (null != externalCache)){
						externalCache.addAll(certList, false);
					}

					/* pick the first matching certificate */
					for(CCX509Certificate cert: certList){
						// Matching uses only the issuer key identifier set above, the same
						// selector as the source lookup.
						if(selector.matches(cert)){
							/* return the certificate */
							return cert;
						}
					}
				}catch(CCX509CertificateLoadException e){
					/* something wrong happened while loading cert */
					lastException = e;
				}
			}
		}
		
		/*
 		 * failed to find the issuer's certificate
		 */
		String msg = String.format("Не знайдено сертифікат видавця з Ід.ключа=%s, який потрібен для перевірки сертифіката:\n%s.",
				issuerKeyId.toString(),
				X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert));
		// Reaching this point always throws not-found. The cause is attached only if some load
		// failed.
		if(lastException != null){
			throw new CCX509CertificateNotFoundException(msg, lastException);
		}else{
			throw new CCX509CertificateNotFoundException(msg);
		}
	}
	
	/**
	 * Побудова ланцюжка сертифікатів
	 * @param userCertificate
	 * 			кінцевий сертифікат
	 * @return CertificationPath
	 * @throws CCX509CertificateLoadException
	 * @throws CCX509CertificateNotFoundException
	 * 			не знайдено сертифікату ЦСК
	 */
	public CertificationPath buildPath(CCX509Certificate userCertificate) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException{
		if(null == userCertificate){
			throw new NullPointerException();
		}
		
		// Each issuer is inserted at index 0, so the list runs from the anchor side down to the
		// user's issuer. For example, if U is issued by A and A by B, the list is [B, A]. It stays
		// empty when the user certificate is a root or is trusted.
		ArrayList<CCX509Certificate> cAcertificates = new ArrayList<CCX509Certificate>();

		// These two settings are read once per build. The search sources in the parameters are
		// read again on every lookup, so changing them during a build affects later lookups.
		boolean forceBuildCompletePath = parameters.getForceBuildCompletePath();
		TrustedAnchorMgr trustedAnchors = parameters.getTrustedAnchors();
		
		/* search for the issuer's certificate while not root achieved. build up the chain of the certificates */
		CCX509Certificate cert = userCertificate;
		// The loop ends at a self-signed root, or at a trusted certificate unless a complete path
		// is forced. Because the loop also breaks when the issuer is trusted, forcing only matters
		// when the user certificate itself is trusted: the walk then continues past it up to the
		// next trusted issuer or root.
		while(!cert.isRoot() && (
				forceBuildCompletePath ||
				/* unless a complete path is forced, stop at a trusted certificate */
				!trustedAnchors.isTrustedCert(cert)
		)){
			/* search for the issuer's certificate */
			CCX509Certificate issuerCert = loadIssuerCert(cert);
			// A trusted issuer ends the walk before it is added, so the path stops just below the
			// anchor. This check runs even when a complete path is forced.
			if(trustedAnchors.isTrustedCert(issuerCert)){ /* the trusted issuer is not put into the path */
				break;
			}
			
			/* Put a CA certificate into the certificate chain */
			cAcertificates.add(0, issuerCert);
			cert = issuerCert;
		}

		// The whole path is cached so that later builds through the same CA certificates are
		// resolved from the local cache.
		CertificationPath certPath = new CertificationPath(userCertificate, cAcertificates);

		/* add the path certificates to the cache, to make it more simple to find certificates in the cache later */
		cache.put(certPath, false);
		
		/* store certificates on the external cache, if certificate caching is enabled */
		if(parameters.certificateCachingEnabled() && (null != externalCache)){
			externalCache.put(certPath, false);
		}

		return certPath; /* return the constructed certification path */
	}
	
	/**
	 * Побудова ланцюжка сертифікатів для конкретного сертифікату.
	 * @param selector
	 * 			критерій
	 * @return		побудований ланцюжок сертифікатів
	 * @throws CCX509CertificateLoadException
	 * 			сталась помилка при загрузці сертифікатів
	 * @throws CCX509CertificateNotFoundException
	 * 			не знайдено сертифікат або сертифікат ЦСК
	 */
	public CertificationPath buildPath(CertificateSelector selector) throws CCX509CertificateLoadException, CCX509CertificateNotFoundException{
		/* load user's certificate */
		CCX509Certificate userCertificate = loadCert(selector);
		// Unlike loadCert, this variant never returns null for an unknown certificate.
		if(null == userCertificate){
			String msg = String.format("Не знайдено сертифікат %s", selector);
			throw new CCX509CertificateNotFoundException(msg);
		}
		
		/* use the user certificate to build up the certificate path */
		return buildPath(userCertificate);
	}
}
