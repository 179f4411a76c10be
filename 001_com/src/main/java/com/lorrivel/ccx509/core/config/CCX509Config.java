package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Set;

/**
 * Интерфейс конфигурации CCX509.
 * 
 *
 */
public interface CCX509Config {

	/**
	 * Таймаут OCSP по умолчанию, в милисекундах.
	 */
	int DEFAULT_OCSP_TIMEOUT = 30000;

	/**
	 * Максимальное количество кэшированных сертификатов по умолчанию.
	 */
	int DEFAULT_CERTIFICATE_CACHE_LIMIT = 20000;

	/**
	 * Возвращает URL локального TSET/TSPA сервера.
	 * 
	 * @return URL локального TSET/TSPA сервера.
	 */
	String getTsaServer();

	/**
	 * Возвращает URL локального LDAP сервера.
	 * 
	 * @return URL локального LDAP сервера.
	 */
	String getLdapServer();

	/**
	 * Возвращает DN для поиска CRL.
	 * 
	 * @return DN для поиска CRL.
	 */
	String getLdapBaseDN();

	/**
	 * Возвращает имя для авторизации с локальном LDAP сервере.
	 * 
	 * @return имя для авторизации с локальным LDAP сервере.
	 */
	String getLdapLogin();

	/**
	 * Возвращает пароль для авторизации с локальном LDAP сервере.
	 * 
	 * @return пароль для авторизации с локальным LDAP сервере.
	 */
	String getLdapPassword();

	/**
	 * Включено ли использование проксивания LDAP запросов на удаленный сервер.
	 * 
	 * @return true - если LDAP запросы будут проксивироваться.
	 */
	boolean getUseLdapProxy();

	/**
	 * Включено ли использование проксивания OCSP запросов на удаленный сервер.
	 * 
	 * @return true - если OCSP запросы будут проксивироваться.
	 */
	boolean getUseOcspProxy();

	/**
	 * Включено ли использование проксивания TSP запросов на удаленный сервер.
	 * 
	 * @return true - если TSP запросы будут проксивироваться.
	 */
	boolean getUseTsaProxy();

	/**
	 * Возвращает таймаут ожидания ответа с LDAP сервера по умолчанию.
	 * 
	 * @return таймаут ожидания ответа с LDAP сервера по умолчанию.
	 */
	int getLdapReadTimeOut();

	/**
	 * Возвращает URL удаленного LDAP сервера.
	 * 
	 * @return URL удаленного LDAP сервера.
	 */
	String getCrlUrl();

	/**
	 * Возвращает URL локального OCSP сервера.
	 * 
	 * @return URL локального OCSP сервера.
	 */
	String getOcspServer();

	/**
	 * Возвращает таймаут ожидания ответа с OCSP сервера по умолчанию.
	 * 
	 * @return таймаут ожидания ответа с OCSP сервера по умолчанию.
	 */
	int getOcspReadTimeOut();

	/**
	 * Включено ли игнорирование данных OCSP из сертификата, если они указаны.
	 * 
	 * @return true - если данные OCSP из сертификата будут игнорироваться.
	 */
	boolean getIgnoreCertificateOcsp();

	/**
	 * Включена ли проверка отозванности сертификата при инициализации.
	 * 
	 * @return true - если проверка отозванности сертификата при инициализации
	 *         включена.
	 */
	boolean getRevocationCheckOnInit();

	/**
	 * Включен ли режим отладки.
	 * 
	 * @return true - режим отладки включен, false - в противном случае.
	 */
	boolean getEnableDebug();

	/**
	 * Возвращает таймаут по умолчанию для запросов временных отметок.
	 * 
	 * @return таймаут ожидания ответа с TSP сервера.
	 */
	int getTsaReadTimeout();

	/**
	 * Включено ли добавление в запрос фитков сертификатов.
	 * 
	 * @return true - надо включить в запрос сертификаты.
	 */
	boolean getTsaRequestCertificates();

	/**
	 * Включено ли заполннение поля Authority Information Access при создании
	 * сертификата.
	 * 
	 * @return true - поле Authority Information Access будет заполняться при
	 *         создании сертфиката.
	 */
	boolean getUseIssuerInfoAccess();

	/**
	 * Возвращает URL сервера для проксирования CMP запросов на оффлайн сервис
	 * Issuer.
	 * 
	 * @return URL сервера проксирования.
	 */
	String getCmpServerUrl();

	/**
	 * Возвращает правила трансляции URL из полей сертификатов.
	 * 
	 * @return правила трансляции URL из полей сертификатов.
	 */
	String getOcspURLMapper();

	/**
	 * Возвращает разрешенные типы содержимого ответного сообщения на OCSP
	 * запросы.
	 * 
	 * @return набор разрешенных типов содержимого.
	 */
	Set<String> getOcspAllowedContentTypes();

	/**
	 * Возвращает коллекцию списка конфигуарции удостоверяющих центров.
	 * 
	 * @return коллекция списка конфигуарции удостоверяющих центров.
	 */
	Collection<? extends CertificateAuthorityConfig> getCertificateAuthorities();

	/**
	 * Учитывать особенности<br>
	 * а.	В ATTRIBUTE CERTIFICATE в
	 * элементе[1]GenericCertificateResps[1]CMSSignedData[2]SignerInfo
	 * [2]unsignedAttrs[0]Attribute
	 * [1]Attribute.Values[0]SIDPresent(signerIDs[0]) поменять поля
	 * SignerIdentifier [1]SubjectKeyIdentifer на [0]IssuerSerial.
	 */
	TriStateBoolean getCACertRefsIITQuirks();

	/**
	 * data.getRespID() MUST NOT be null. OCSPResponse as execution
	 * [3]successful(0) ResponseBytes id-pkix-ocsp-basic(1.3.6.1.5.5.7.48.1.2)
	 * BasicOCSPResponse tbsResponseData ResponseData responderID null
	 * producedAt, that is, it MUST be present;
	 */
	TriStateBoolean getQuirkRevRefsAddNullsIIT();

	/**
	 * При обработке пакета OCSP отсекать лишние сертификаты в секции
	 * ResponseData.certs, оставляя только те, которые являются цепочкой от
	 * первого сертификата в SingleResponse в секции ResponseData.responses.
	 */
	TriStateBoolean getQuirkLimitOCSPResponseCerts();

	/**
	 * Не использовать секцию BasicOCSPResponse.certs при проверке подписи OCSP
	 * ресурса.
	 */
	TriStateBoolean getQuirkLimitOcspResponsesToSignerOnly();

	/**
	 * Дополнительные, внутренние сертификаты приложения.
	 */
	Object getCertificateSource();

	/**
	 * Возвращает максимальное количество кэшируемых сертификатов.
	 * 
	 * @return максимальное количество кэшируемых сертификатов.
	 */
	int getCertCacheLimit();

}
