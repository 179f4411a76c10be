package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Поиск сертифиикатов в хранилище, реализованом на LDAP.
 * 
 */
public class LDAPCertStore implements ICertStore {
	private CCX509Config config;
	private String ldapServer;
	private String base_dn;

	/**
	 * Контекст подключения к LDAP.
	 */
	private DirContext ldap_ctx;

	/**
	 * Лимит количества записей в выдаче сервера LDAP.
	 */
	public static final int DEFAULT_SEARCH_LIMIT = 20;
	public static final int DEFAULT_LDAP_READ_TIMEOUT = 60000;
	/**
	 * The ";binary" option makes the provider return these values as byte[].
	 */
	public static final String certificateAttributes[] = { "userCertificate;binary",
			"cACertificate;binary" };
	public static final String crlAttributes[] = { "certificateRevocationList;binary",
			"authorityRevocationList;binary" };
	/**
	 * The CRL is looked up under the base DN as a cRLDistributionPoint entry with this fixed cn.
	 */
	public static final String crlFilter = "(&(objectClass=cRLDistributionPoint)(cn=CiXFullCRL))";
	public static final String binaryAttributes = "cipherX509ActiveKeyID x509subjectKeyIdentifier x509authorityKeyIdentifier userCertificate cACertificate certificateRevocationList authorityRevocationList pkiPath";

	// Значения параметров класса JNDI LdapCtxFactory
	public static final String LDAP_PROVIDER = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String REFERRALS_IGNORE = "ignore";
	public static final String REFERRALS_FOLLOW = "follow";
	public static final String AUTH_NONE = "none";
	public static final String AUTH_SIMPLE = "simple";
	public static final String URL_CONTEXT_PREFIX = "com.sun.jndi.url";

	public LDAPCertStore(final CCX509Config config) throws CCX509ConfigException {
		super();
		this.config = config;

		ldapServer = config.getLdapServer();
		if (ldapServer == null)
			throw new CCX509ConfigException(
					"У конфігурації не описано LDAP сервер.");
		DebugHelper.traceln("LDAP: using server '" + ldapServer + "'");

		try {
			// The connection must exist before configure_base_dn, because base DN discovery
			// queries the server's root entry. verify_base_dn then runs once base_dn is known.
			ldap_ctx = connectLDAP();
		} catch (final NamingException e) {
			DebugHelper.println("Failed to initiate LDAP connection: "
					+ e.getLocalizedMessage());
			throw new CCX509ConfigException(
					"Помилка з'єднання з сервером LDAP: " + e.getMessage(), e);
		}
		// Вычисляем базовое пространство имен
		configure_base_dn();
		// Проверка основного пространства имен
		verify_base_dn();
	}

	/*
	 * Закрытие соединения с LDAP.
	 * @see com.lorrivel.ccx509.core.certs.ICertStore#close()
	 */
	@Override
	public void close() {
		// Fields are cleared only when a context was open. If closing throws, ldap_ctx stays set,
		// but config and base_dn are still cleared. The store must not be searched after close,
		// because the reconnect path in connectLDAP reads config.
		if (ldap_ctx != null) {
			try {
				ldap_ctx.close();
				ldap_ctx = null;
			} catch (final NamingException e) {
				// ignore
			}
			config = null;
			base_dn = null;
		}
	}

	/**
	 * Функция получения значения DN.
	 * 
	 * Выполняет получение значения DN из конфигурационных параметров описанных
	 * для хранилища или из автоматического поиска в корневой записи LDAP
	 * сервера.
	 * 
	 * @throws CCX509ConfigException
	 */
	private void configure_base_dn() throws CCX509ConfigException {
		// проверка параметра в конфигурации
		base_dn = config.getLdapBaseDN();
		// The configured value is trimmed. A blank value counts as not set and falls through to
		// discovery.
		if ((base_dn != null)) {
			base_dn = base_dn.trim();
			if (!base_dn.equalsIgnoreCase("")) {
				return; // значение задано в конфигурации
			}
		}

		// ищем значения DN в корневом каталоге
		try {
			final String filter = "(objectClass=*)";
			final String[] attributes = { "namingContexts" };
			// An object-scope search on the empty DN reads the server's root entry. Since
			// search_raw keeps only the first value per attribute, at most one naming context
			// comes back here.
			final Collection<Object> base_dn_list = search_raw("", SearchControls.OBJECT_SCOPE,
					filter, attributes);

			if (base_dn_list.size() == 0) {
				throw new CCX509ConfigException(
						"Сервер LDAP не повернув список підтримуваних base DN.");
			}

			// создаем список значений
			if (DebugHelper.debugging()) {
				DebugHelper.println("Available root DN's");
			}
			final Iterator<Object> en = base_dn_list.iterator();
			while (en.hasNext()) {
				try {
					final Object value = en.next();
					final String dn = (String) value;
					if (DebugHelper.debugging()) {
						DebugHelper.println("DN: " + dn);
					}
				} catch (ClassCastException e) { // недопустимый тип
					if (DebugHelper.debugging()) {
						DebugHelper.println("DN: недопустимый тип: "
								+ e.getLocalizedMessage());
					}
				}
			}

			try {
				// Only the first returned naming context is used as base DN. A non-String value is
				// reported as a configuration error.
				base_dn = (String) base_dn_list.iterator().next();
			} catch (ClassCastException e) {
				throw new CCX509ConfigException(
						"Неприпустиме значення base DN отриманого від сервера LDAP.", e);
			}
		} catch (CCX509CertificateLoadException e) {
			// The cause of the load exception is passed on, not the load exception itself, so its
			// message text is dropped.
			throw new CCX509ConfigException(
					"Помилка отримання списку підтримуваних сервером LDAP base DN.",
					e.getCause());
		}
	}

	/**
	 * Функция контроля основного пространства имен.
	 * <p/>
	 * Выполняет поиск по объекту с найденным базовым DN.
	 * 
	 * @throws CCX509ConfigException
	 */
	private void verify_base_dn() throws CCX509ConfigException {
		try {
			final String base_dn = get_base_dn();
			final String filter = "(objectClass=*)";
			final String[] attributes = { "objectClass" };
			final Collection<Object> found_values = search_raw(base_dn,
					SearchControls.OBJECT_SCOPE, filter, attributes);
			// An empty result means the server has no entry at that DN.
			if (found_values.isEmpty()) {
				throw new CCX509ConfigException(
						"Непідтримуване сервером LDAP значення base DN:" + base_dn);
			}
		} catch (CCX509CertificateLoadException e) {
			throw new CCX509ConfigException(
					"Непідтримуване сервером LDAP значення base DN: " + e.getCause(),
					e.getCause());
		}
	}

	/**
	 * Преобразование строки поиска в LDAP-строку поиска.
	 */
	public static String escape_value(String str) {
		final StringBuilder sb = new StringBuilder();

		for (int index = 0; index < str.length(); index++) {
			char c = str.charAt(index);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Получение базового DN, заданного в конфигурации или найденного поиском.
	 * 
	 * @return базовое значение DN, которое следует использовать для поиска
	 */
	private String get_base_dn() {
		return base_dn;
	}

	/**
	 * Создание контекста LDAP и получение контекста.
	 * 
	 * @see javax.naming.directory.DirContext
	 * @return контекст подключения к базе LDAP
	 * @throws NamingException
	 */
	private DirContext connectLDAP() throws NamingException {
		// создание свойств подключения
		final Properties props = new Properties();
		props.setProperty(Context.INITIAL_CONTEXT_FACTORY,
				LDAPCertStore.LDAP_PROVIDER);
		props.setProperty(Context.PROVIDER_URL, ldapServer);
		props.setProperty(Context.URL_PKG_PREFIXES,
				LDAPCertStore.URL_CONTEXT_PREFIX);
		// параметры подключения по протоколу LDAPv3
		props.setProperty(Context.REFERRAL, LDAPCertStore.REFERRALS_FOLLOW);
		props.setProperty("java.naming.ldap.version", "3");
		// Attributes listed here are returned as byte[] instead of String. Without this, the
		// (byte[]) casts in search would fail and those values would be silently skipped.
		props.setProperty("java.naming.ldap.attributes.binary",
				"cipherX509ActiveKeyID x509subjectKeyIdentifier x509authorityKeyIdentifier userCertificate cACertificate certificateRevocationList authorityRevocationList");

		// обеспечение логина
		final String principal = config.getLdapLogin();
		String password = config.getLdapPassword();
		// A null or empty login gives an anonymous bind. With a login, a null password is sent as
		// an empty string using simple authentication.
		if ((principal == null) || (principal.length() <= 0)) {
			// значение в конфигурации не указано, выполняется анонимное
			// подключение
			props.setProperty(Context.SECURITY_AUTHENTICATION,
					LDAPCertStore.AUTH_NONE);
		} else {
			if (password == null)
				password = "";
			// пара логин+пароль
			props.setProperty(Context.SECURITY_AUTHENTICATION,
					LDAPCertStore.AUTH_SIMPLE);
			props.setProperty(Context.SECURITY_PRINCIPAL, principal);
			props.setProperty(Context.SECURITY_CREDENTIALS, password);
		}

		// Настройка таймаута ожидания чтения. Задаваемые значения в миллисекундах.
		int ldap_read_timeout = config.getLdapReadTimeOut();
		// установка значения таймаута "по умолчанию" в случае если таймаут не задан в конфигурации
		if (ldap_read_timeout < 0)
			ldap_read_timeout = DEFAULT_LDAP_READ_TIMEOUT; 
		// если таймаут задан, то установка данного таймаута 
		if (ldap_read_timeout > 0) {
			final String ldap_read_timeout_str = Integer.toString(ldap_read_timeout);
			props.setProperty("com.sun.jndi.ldap.read.timeout",ldap_read_timeout_str);
			props.setProperty("com.sun.jndi.ldap.connect.timeout",ldap_read_timeout_str);
		}
		
		long start_time = 0;
		if (DebugHelper.debugging()) {
			DebugHelper.println("--> DirContext properties follows <---");
			final Enumeration en = props.propertyNames();
			while (en.hasMoreElements()) {
				final String key = (String) en.nextElement();
				String value = props.getProperty(key);
				// The password is masked so it never reaches the debug log.
				if (key.equalsIgnoreCase("java.naming.security.credentials"))
					value = "******"; // скрываем реальное значение пароля
				DebugHelper.println(key + "=" + value);
			}
			DebugHelper.println("--> End of the DirContext properties <---");
			start_time = System.currentTimeMillis();
			DebugHelper.print("Initiating LDAP connection...");
		}
		// создание контекста LDAP
		final DirContext ctx = new InitialDirContext(props);
		if (DebugHelper.debugging()) {
			DebugHelper.println("LDAP connected in "
					+ (System.currentTimeMillis() - start_time) + " ms.");
		}
		return ctx; // возвращаем созданный контекст
	}

	/**
	 * Поиск сертификата по Subject Key Identifier.
	 * 
	 * @param subjectKeyID
	 *            идентификатор, в двоичном представлении, получаемый из
	 *            сертификата X509v3
	 * @return ссылка на сертификат, в качестве Subject Key ID для которого
	 *         используется переданный идентификатор или NULL, если не найден
	 * @throws CCX509CertificateLoadException
	 */
	public CCX509Certificate getCertBySubjectKeyID(final byte[] subjectKeyID)
			throws CCX509CertificateLoadException {
		final CCX509CertificateSelector sel = new CCX509CertificateSelector(
				"x509subjectKeyIdentifier", subjectKeyID);
		return getCert(sel);
	}

	/**
	 * Поиск сертификата по параметрам из переданного селектора. Находит
	 * сертификат, подходящий под описаные в селекторе критерии.
	 * 
	 * @param sel
	 *            селектор, задающий атрибуты для поиска.
	 * @return ссылка на сертификат или NULL, если не найден.
	 * @throws CCX509CertificateLoadException
	 * @see com.lorrivel.ccx509.CCX509CertificateSelector
	 */
	public CCX509Certificate getCert(final CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {
		final Collection<byte[]> foundAttrs = search(sel,
				certificateAttributes);
		if (foundAttrs.isEmpty())
			return null;

		// Only the first value found is parsed. If it fails to parse, null is returned without
		// trying the others.
		final byte[] byCert = foundAttrs.iterator().next();
		try {
			final CCX509Certificate cert = new CCX509Certificate(byCert);
			return cert;
		} catch (CertificateParsingException e) {
			DebugHelper.println("Помилка у форматі сертифікату: " + e);
			DebugHelper.println(e);
		}
		return null;
	}

	/**
	 * Поиск сертификатов по параметрам из переданного селектора. Находит все
	 * сертификаты, подрходящие под описаные в селекторе критерии и возвращает
	 * найденное множество.
	 * 
	 * @param sel
	 *            селектор, задающий атрибуты для поиска.
	 * @return не NULL коллекция найденных сертификатов или пустое множество. Все
	 *         элементы коллекции имеют тип CCX509Certificate
	 * @throws CCX509CertificateLoadException
	 * @see com.lorrivel.ccx509.CCX509CertificateSelector
	 */
	public Collection<CCX509Certificate> findCertificates(
			final CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		final ArrayList<CCX509Certificate> certs = new ArrayList<CCX509Certificate>();
		final Collection<byte[]> found = search(sel, certificateAttributes);
		final Iterator<byte[]> en = found.iterator();
		while (en.hasNext()) {
			final byte[] byCert = en.next();
			try {
				// Values that fail to parse are skipped, so the result may be shorter than the
				// search result. It is never null.
				final CCX509Certificate cert = new CCX509Certificate(byCert);
				certs.add(cert);
			} catch (CertificateParsingException e) {
				// неизвестный формат сертификата - просто пропускаем
				DebugHelper.println("Помилка у форматі сертифікату: " + e);
				DebugHelper.println(e);
			}
		}
		return certs;
	}

	/**
	 * Функция поиска всех найденных значений атрибутов.
	 * <p/>
	 * Выполняет поиск по LDAP-фильтру, полученному из селектора.
	 * 
	 * @param sel
	 *            селектор, задающий атрибуты для поиска.
	 * @param attributesToReturn
	 *            перечень запрашимаемых атрибутов
	 * @return коллекция двоичных значений значений атрибутов, найденных на сервере LDAP
	 * @throws CCX509CertificateLoadException
	 */
	public Collection<byte[]> search(final CCX509CertificateSelector sel,
			final String[] attributesToReturn) throws CCX509CertificateLoadException {
		final String filter = sel.getLDAPFilter();
		return search(filter, attributesToReturn);
	}


	/**
	 * Функция поиска множества "сырых" записей LDAP по условию.
	 * <p/>
	 * Функция поиска множества записей LDAP по условию.
	 * <p/>
	 * В результате, в коллекции могут быть сохранены различные значения:
	 * массивы байтов, объекты класса строка, либо другие возможные.
	 * 
	 * @param base_dn
	 *            базовый DN для организации поиска
	 * @param scope
	 *            диапазон поиска из {@link SearchControls}
	 * @param filter
	 *            строка поиска
	 * @param attributesToReturn
	 *            перечень запрашиваемых атрибутов
	 * @throws CCX509CertificateLoadException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" }) 
	public synchronized Collection<Object> search_raw(final String base_dn, final int scope,
			final String filter, final String[] attributesToReturn)
			throws CCX509CertificateLoadException {
		final ArrayList<Object> search_result = new ArrayList<Object>();

		// максимальное число повторов обращения к серверу
		int retries_remained = 3;

		while (true) { // повторяем…
			try {
				final DirContext ctx;
				// A null context means an earlier failure or close released it, so it is recreated
				// here.
				if (ldap_ctx != null) { // используем подключенный ранее контекст
					ctx = ldap_ctx;
				} else { // создаем новое подключение
					ctx = connectLDAP();
					ldap_ctx = ctx;
				}

				final SearchControls constraints = new SearchControls();
				constraints.setSearchScope(scope);
				// The server returns at most 20 entries per search. Matches beyond that are not
				// seen by callers.
				constraints.setCountLimit(LDAPCertStore.DEFAULT_SEARCH_LIMIT);
				constraints.setReturningAttributes(attributesToReturn);
				// Ищем сертификаты
				if (DebugHelper.debugging()) {
					DebugHelper.traceln("LDAP search. dn='" + base_dn + "' filter='"
							+ filter + "'");
					DebugHelper.traceln("Requested attributes: ");
					for (int i = 0; i < attributesToReturn.length; i++) {
						DebugHelper.traceln("[" + i + "]='" + attributesToReturn[i] + "'");
					}
				}

				NamingEnumeration results = null;

				final long start_time = System.currentTimeMillis();
				if (DebugHelper.debugging()) {
					DebugHelper.print("Initiating LDAP search...");
				}
				results = ctx.search(base_dn, filter, constraints);
				if (DebugHelper.debugging()) {
					DebugHelper.println("done in "
							+ (System.currentTimeMillis() - start_time) + " ms.");
				}
				// hasMoreElements cannot throw the checked NamingException. Errors raised while
				// reading further results, such as the count limit being exceeded, therefore do
				// not reach the retry handler below.
				if (!results.hasMoreElements()) {
					DebugHelper.traceln("LDAP search returned no results");
				}
				while (results.hasMoreElements()) {
					final SearchResult sr = (SearchResult) results.next();
					DebugHelper.traceln("SearchResults: " + sr);
					DebugHelper.traceln("className=" + sr.getClassName());
					DebugHelper.traceln("name=" + sr.getName());
					DebugHelper.traceln("nameInNamespace=" + sr.getNameInNamespace());
					DebugHelper.traceln("relative=" + sr.isRelative());

					final Attributes atrs = sr.getAttributes();

					DebugHelper.traceln("Found attributes: " + atrs.size());
					final NamingEnumeration en = atrs.getAll();
					int i = 0;
					while (en.hasMoreElements()) {
						final Attribute atr = (Attribute) en.nextElement();
						if (atr != null) {
							try {
								DebugHelper.println("ID[" + i + "]=" + atr.getID());
								DebugHelper.traceln("[" + i + "]=" + atr.get() + "");
							} catch (ClassCastException e) {
								DebugHelper.traceln("[" + i + "]=" + atr + "");
							}
							try {
								// Attribute.get() returns only the first value of the attribute.
								// For a multi-valued attribute such as namingContexts, only one
								// value is collected per entry.
								Object o = atr.get();
								search_result.add(o);
							} catch (ClassCastException e) {
								// пропускаем поля с неизвестным типом
								DebugHelper.traceln("LDAP search: unable to retrieve attribute: "
										+ e.toString());
								DebugHelper.println(e);
							}
						}
						i++;
					}
				}
				return search_result;
			} catch (final NamingException e) {
				String msg = "Помилка з'єднання із сервером LDAP";
				// выбираем самое содержательное сообщение и наматываем на него
				// отладочное
				final Throwable e_root = e.getRootCause();
				if (e_root != null) {
					msg += ": " + e_root.getLocalizedMessage();
				}
				msg += ": " + e.getExplanation();

				if (DebugHelper.debugging()) {
					DebugHelper.traceln("LDAP search failed, exception info follows ");
					DebugHelper.println(e);
				}

				// удаляем контекст для пересоздания подключения
				if (ldap_ctx != null) {
					try {
						ldap_ctx.close();
					} catch (NamingException ee) {
						DebugHelper.println("Ошибка закрытия соединения с LDAP: " + ee);
					}
				}
				ldap_ctx = null;

				// выполняем повтор только в случае соединения с сервером
				if ((e instanceof CommunicationException) && (--retries_remained > 0))
					continue; // повторяем поиск
				else
					throw new CCX509CertificateLoadException(msg, e);
			}
		}
	}

	/**
	 * Функция поиска всех найденных значений атрибутов.
	 * <p/>
	 * Выполняет поиск по строке поиска и возвращает двоичные значения атрибутов.
	 * 
	 * @param filter
	 *            строка поиска
	 * @param attributesToReturn
	 *            перечень запрашимаемых атрибутов
	 * @return коллекция двоичных значений найденных на сервере LDAP
	 * @throws CCX509CertificateLoadException
	 * @see javax.naming.ldap.LdapContext
	 */
	public synchronized Collection<byte[]> search(final String filter,
			final String[] attributesToReturn) throws CCX509CertificateLoadException {
		final ArrayList<byte[]> search_result = new ArrayList<byte[]>();

		final Collection<?> found_attributes = search_attr(filter, attributesToReturn);
		final Iterator<?> en = found_attributes.iterator();
		int i = 0;
		while (en.hasNext()) {
			final Attribute atr = (Attribute) en.next();
			if (atr != null) {
				try {
					try {
						DebugHelper.println("ID[" + i + "]=" + atr.getID());
						// Attributes are expected as byte[]. That holds for names requested with
						// the ";binary" option and for names in the binary-attributes connection
						// property. A value of any other type throws ClassCastException and is
						// skipped.
						final byte[] attr_bytes = (byte[]) atr.get();
						DebugHelper.traceln("[" + i + "](" + attr_bytes.length + ")="
								+ DSTUUtils.toHex(attr_bytes));
					} catch (ClassCastException e) {
						DebugHelper.traceln("[" + i + "]=" + atr + "");
					}
					try {
						// As in search_raw, only the first value of each attribute is returned,
						// once per matching entry.
						final Object o = atr.get();
						final byte[] byCert = (byte[]) o;
						search_result.add(byCert);
					} catch (ClassCastException e) {
						// пропускаем поля с неизвестным типом
						DebugHelper.traceln("LDAP search: unable to retrieve attribute: "
								+ e.toString());
						DebugHelper.println(e);
					}
				} catch (final NamingException e) {
					DebugHelper.traceln("LDAP search: unable to retrieve attribute: "
							+ e.toString());
					DebugHelper.println(e);
				}
			}
			i++;
		}
		return search_result;
	}

	/**
	 * Функция поиска всех найденных значений атрибутов.
	 * <p/>
	 * Выполняет преобразование строки поиска в коллекцию экземпляров класса
	 * {@link Attribute}.
	 * 
	 * @param filter
	 *            строка поиска
	 * @param attributesToReturn
	 *            перечень запрашиваемых атрибутов
	 * @return коллекция экземпляров {@link Attribute}
	 * @throws CCX509CertificateLoadException
	 * @see javax.naming.ldap.LdapContext
	 */
	@SuppressWarnings("rawtypes")
	public synchronized Collection<Attribute> search_attr(final String filter,
			final String[] attributesToReturn) throws CCX509CertificateLoadException {
		final ArrayList<Attribute> search_result = new ArrayList<Attribute>();

		// максимальное число повторов обращения к серверу
		int retries_remained = 3;

		while (true) { // повторяем…
			try {
				final DirContext ctx;
				if (ldap_ctx != null) { // используем подключенный ранее контекст
					ctx = ldap_ctx;
				} else { // создаем новое подключение
					ctx = connectLDAP();
					ldap_ctx = ctx;
				}

				final SearchControls constraints = new SearchControls();
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				constraints.setCountLimit(LDAPCertStore.DEFAULT_SEARCH_LIMIT);
				constraints.setReturningAttributes(attributesToReturn);
				String dn = get_base_dn();
				// Without a base DN the subtree search starts from the root of the server.
				if (dn == null)
					dn = ""; // в случае пустого значения базового DN

				// Ищем сертификаты
				if (DebugHelper.debugging()) {
					DebugHelper.traceln("LDAP search. dn='" + dn + "' filter='" + filter
							+ "'");
					DebugHelper.traceln("Requested attributes: ");
					for (int i = 0; i < attributesToReturn.length; i++) {
						DebugHelper.traceln("[" + i + "]='" + attributesToReturn[i] + "'");
					}
				}

				NamingEnumeration results = null;

				final long start_time = System.currentTimeMillis();
				if (DebugHelper.debugging())
					DebugHelper.print("Initiating LDAP search...");
				results = ctx.search(dn, filter, constraints); // search for objects using
																// the filter
				if (DebugHelper.debugging()) {
					DebugHelper.println("done in "
							+ (System.currentTimeMillis() - start_time) + " ms.");
				}
				// Loop through the search results
				if (!results.hasMoreElements()) {
					DebugHelper.traceln("LDAP search returned no results");
				}
				while (results.hasMoreElements()) {
					final SearchResult sr = (SearchResult) results.next();
					DebugHelper.traceln("SearchResults: " + sr);
					DebugHelper.traceln("className=" + sr.getClassName());
					DebugHelper.traceln("name=" + sr.getName());
					DebugHelper.traceln("nameInNamespace=" + sr.getNameInNamespace());
					DebugHelper.traceln("relative=" + sr.isRelative());
					final Attributes atrs = sr.getAttributes();
					DebugHelper.traceln("Found attributes: " + atrs.size());
					final NamingEnumeration en = atrs.getAll();
					int i = 0;
					while (en.hasMoreElements()) {
						final Attribute atr = (Attribute) en.nextElement();
						if (atr != null) {
							DebugHelper.println("ID[" + i + "]=" + atr.getID());
							DebugHelper.traceln("[" + i + "]=" + atr + "");
							search_result.add(atr);
						}
						i++;
					}
				}
				return search_result;
			} catch (final NamingException e) {
				String msg = "Помилка з'єднання із сервером LDAP";
				// выбираем самое содержательное сообщение и наматываем на него
				// отладочное
				final Throwable e_root = e.getRootCause();
				if (e_root != null) {
					msg += ": " + e_root.getLocalizedMessage();
				}
				msg += ": " + e.getExplanation();

				if (DebugHelper.debugging()) {
					DebugHelper.traceln("LDAP search failed, exception info follows ");
					DebugHelper.println(e);
				}

				// удаляем контекст для пересоздания подключения
				if (ldap_ctx != null) {
					try {
						ldap_ctx.close();
					} catch (NamingException ee) {
						DebugHelper.println("Ошибка закрытия соединения с LDAP: " + ee);
					}
				}
				ldap_ctx = null;

				// выполняем повтор только в случае соединения с сервером
				if ((e instanceof CommunicationException) && (--retries_remained > 0))
					continue; // повторяем поиск
				else
					throw new CCX509CertificateLoadException(msg, e);
			}
		}
	}

	/**
	 * Поиск активного сертификата по параметрам из переданного селектора.
	 * Ищет указатель на активный ключ для записей, подходящих под селектор.
	 * Если указатель задан, то идет поиск по Subject Key ID и полученный
	 * сертификат возвращается.
	 * 
	 * @param sel
	 *            селектор, задающий атрибуты для поиска.
	 * @return ссылка на сертификат или NULL, если указатель на активный ключ
	 *         не задан или сертификат не найден.
	 * @throws CCX509CertificateLoadException
	 *             , если возникли ошибки поиска в LDAP
	 * @see com.lorrivel.ccx509.CCX509CertificateSelector
	 */
	public CCX509Certificate findActiveCertificate(final CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {
		final String[] attributes = { "cipherX509ActiveKeyID" };
		final Collection<byte[]> foundActive = search(sel, attributes);
		if (foundActive.isEmpty()) { // указатель на активный ключ не задан
			return null;
		}

		// The first cipherX509ActiveKeyID value is treated as a raw subject key ID and looked up
		// again.
		final byte[] subjectKeyID = foundActive.iterator().next();
		final CCX509Certificate cert = getCertBySubjectKeyID(subjectKeyID);
		return cert;
	}

	/**
	 * Поиск идентификаторов активных ключей по параметрам переданного селектора.
	 * Для записей, найденных по селектору, собирает заданные указатели на
	 * активный ключ в виде {@link KeyIdentifier}.
	 * 
	 * @param sel
	 *            - селектор, задающий атрибуты для поиска.
	 * @return коллекция идентификаторов в виде {@link KeyIdentifier} или
	 *         пустая коллекцию, если активных ключей для сертификатов,
	 *         найденных по селектору - нет.
	 * @throws CCX509CertificateLoadException
	 *             , если возникли ошибки поиска в LDAP
	 * @see com.lorrivel.ccx509.core.certs.ICertStore#findActiveCertificateIDs(CCX509CertificateSelector)
	 * @see KeyIdentifier
	 * @see CCX509CertificateSelector
	 */
	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(
			final CCX509CertificateSelector sel) throws CCX509CertificateLoadException {
		final Vector<KeyIdentifier> listID = new Vector<KeyIdentifier>();
		final String[] attributes = { "cipherX509ActiveKeyID" };
		final Collection<byte[]> foundActive = search(sel, attributes);
		if (!foundActive.isEmpty()) {
			// добавление в список
			final Iterator<byte[]> en = foundActive.iterator();
			while (en.hasNext()) {
				final byte[] id = en.next();
				// Every active key ID value found is kept. The result is never null, but empty
				// when none are set.
				listID.add(new KeyIdentifier(id));
			}
			return listID;
		}
		return listID;
	}

	/**
	 * Функция получения списка всех отозванных сертификатов (СОС) с LDAP сервера.
	 * 
	 * @return экземпляр класса {@link DSTUCrl} - описание списка отозванных
	 *         сертификатов или NULL, если СОС не найден
	 * @throws CCX509CRLException
	 *             , если возникли ошибки получения списка
	 */
	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {
		final String filter = crlFilter;
		final String[] attributes = crlAttributes;
		try {
			// Both CRL attributes are requested, and only the first value found is decoded.
			final Collection<byte[]> foundActive = search(filter, attributes);
			if (foundActive.isEmpty()) { // СОС с заданными параметрами не найден
				return null;
			}

			final byte[] buffer = foundActive.iterator().next();

			final ByteArrayInputStream is = new ByteArrayInputStream(buffer);

			try {
				return DSTUCrl.getInstance(is);
			} catch (IllegalArgumentException e) {
				// A parsing failure from DSTUCrl.getInstance surfaces as CCX509CRLException.
				throw new CCX509CRLException(e.getMessage(), e);
			}
		} catch (CCX509CertificateLoadException e) {
			throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: " + e.getMessage(), e);
		}
	}

	/**
	 * Формирует фильтр LDAP поиска на основе имени сертификата в стиле X.509 и его серийного
	 * номера.
	 * 
	 * @param issuerX509Name
	 *            имя сертификата
	 * @param serial
	 *            серийный номер
	 * @return поисковый LDAP запрос
	 */
	public static String createFilterFromIssuerX509NameAndSerial(
			final X509Name issuerX509Name, final BigInteger serial) {
		// The issuer name is rendered in both orders. This is so the filter matches whichever RDN
		// order the directory stored.
		final String filter = String.format(
				"(&(|(x509issuer=%s)(x509issuer=%s))(x509serialNumber=%s))",
				LDAPCertStore.escape_value(issuerX509Name.toString(true,
						X509Name.DefaultSymbols)),
				LDAPCertStore.escape_value(issuerX509Name.toString(false,
						X509Name.DefaultSymbols)), serial.toString()); // строка фильтра
																	// поиска
																	// в
																	// кодировке
																	// LDAP
		return filter;
	}

	/**
	 * Функция поиска сертификата в стандарте X.509.
	 * 
	 * @param issuer
	 *            издатель или NULL
	 * @param serial
	 *            серийный номер, уникальный для данного издателя
	 * @return ссылка на сертификат, если найден. В случае ошибок разбора
	 *         возвращает NULL.
	 * @throws CCX509CertificateLoadException
	 */
	public CCX509Certificate get_certificate(final X500Name issuer, final BigInteger serial)
			throws CCX509CertificateLoadException {

		final X509Name issuerX509Name = X509NameUtils.toX509Name(issuer);

		String filter = createFilterFromIssuerX509NameAndSerial(issuerX509Name, serial);

		// поиск по имени издателя и серийному номеру
		final Collection<byte[]> foundAttrs = search(filter, certificateAttributes);
		// если ничего не нашли, пытаемся найти по серийному номеру
		if (foundAttrs.isEmpty()) {
			// фильтр поиска на основе только серийного номера
			filter = "(x509serialNumber=" + serial.toString() + ")";
			// search returns a fresh ArrayList, so adding to it is allowed. This second search
			// drops the issuer and matches on serial only. Results are then narrowed by the issuer
			// check below.
			foundAttrs.addAll(search(filter, certificateAttributes));
			if (foundAttrs.isEmpty()) { // снова пусто
				return null;
			}
		}

		final Iterator<byte[]> en = foundAttrs.iterator();
		while (en.hasNext()) {
			final byte[] byCert = en.next();
			try {
				final CCX509Certificate cert = new CCX509Certificate(byCert);
				// With no issuer given, the first parseable certificate is returned.
				if (issuer == null) { // не указан издатель сертификата
					return cert;
				}// иначе указанный:

				// получение имени издателя найденного сертификата
				final X509Name foundCertIssuerX509Name = cert.getCertificate()
						.getIssuer();
				// пока не найдем подходящий сертификат
				if (!issuerX509Name.equals(foundCertIssuerX509Name))
					continue;
				return cert; // искомый
			} catch (CertificateParsingException e) {
				DebugHelper.println("Поимлка у форматі сертифікату: " + e);
				DebugHelper.println(e);
			}
		}
		return null;
	}

	/**
	 * Формирует фильтр LDAP поиска на основе имени владельца сертификата в стиле X.509 и даты.
	 *  
	 * @param subjectX509Name имя владельца сертификата
	 * @param date дата действия или NULL
	 * @return поисковый LDAP запрос
	 */
	public static String createFilterFromSubjectAndDate(
			final X509Name subjectX509Name, final Date date) {
		String filter;
		// поиск без ограничения по дате
		if (date == null) {
			// Subject in both RDN orders, with no date bound.
			filter = String.format("(|(x509subject=%s)(x509subject=%s))",
					LDAPCertStore.escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
					LDAPCertStore.escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols)));
		} else {
			final String date_str = (new DERGeneralizedTime(date)).getTimeString(); 
			filter = String
					.format("(&(|(x509subject=%s)(x509subject=%s))(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s))",

							LDAPCertStore.escape_value(subjectX509Name.toString(true,
									X509Name.DefaultSymbols)),
							LDAPCertStore.escape_value(subjectX509Name.toString(false,
									X509Name.DefaultSymbols)), date_str, date_str);
		}
		return filter;
	}


	/**
	 * Функция предназначена для осуществления поиска сертификатов находящихся по переданнному URL.
	 *  
	 * @param url url, описывающий запрасиваемый ресурс. url ресурса может быть любым, но должен
	 * ссылать на LDAP ресурс и различные провайдеры LDAP
	 * @param attributeNameConstraints фильтр имен получаемых атрибутов перед декодированием 
	 * данных.
	 * @return список, содержащий пары значений, в виде AttrValue -> Object, содержащие 
	 * имена и значения получаемых атрибутов.
	 * @throws NamingException ошибка выполнения
	 */
	public static List<LdapSearchResultAttribute> searchUrl(String url, String [] attributeNameConstraints) throws NamingException {
		if( DebugHelper.debugging() )
			DebugHelper.println("Searching LDAP URL: "+url);
		
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(Context.INITIAL_CONTEXT_FACTORY,
				LDAPCertStore.LDAP_PROVIDER);
		props.put(Context.URL_PKG_PREFIXES,
				LDAPCertStore.URL_CONTEXT_PREFIX);
		// параметры подключения по протоколу LDAPv3
		props.put(Context.REFERRAL, LDAPCertStore.REFERRALS_FOLLOW);
		props.put("java.naming.ldap.version", "3");
		props.put("java.naming.ldap.attributes.binary",
				LDAPCertStore.binaryAttributes);
		// Each call opens its own anonymous context with no provider URL. The server is taken from
		// the URL passed as the search name. The context is closed in the finally block.
		final DirContext ctx = new InitialDirContext(props);
		try {
			// An empty filter with null controls uses the provider defaults for the URL's own
			// query.
			final NamingEnumeration<SearchResult> searchResults = (NamingEnumeration<SearchResult>) ctx.search(url, "", null);
			DebugHelper.println("url: "+(String) props.get(Context.PROVIDER_URL));
			final ArrayList<LdapSearchResultAttribute> searchResult = new ArrayList<LdapSearchResultAttribute>();

			// creating attr name list
			final Collection<String> attributeConstrainsList;
			if(attributeNameConstraints != null)
			{
				attributeConstrainsList = Arrays.asList(attributeNameConstraints);
				if( DebugHelper.debugging() )
					DebugHelper.println("constraints: " + attributeConstrainsList.toString() );			
			}
			else
			{
				attributeConstrainsList = null;
			}
			
			// hasMore, unlike hasMoreElements, can throw NamingException. That exception
			// propagates to the caller after the context is closed.
			for (; searchResults.hasMore();) {
				final SearchResult sr = searchResults.next();
				// lets get attribute list
				final Attributes atrs = ((SearchResult) sr).getAttributes();
				if( DebugHelper.debugging() )
				{
					DebugHelper.println("SearchResults: " + sr);
					DebugHelper.println("className=" + sr.getClassName());
					DebugHelper.println("name=" + sr.getName());
					DebugHelper.println("nameInNamespace=" + sr.getNameInNamespace());
					DebugHelper.println("relative=" + sr.isRelative());
					DebugHelper.println("Found attributes: " + atrs.size());
				}
				
				final NamingEnumeration en = atrs.getAll();
				for (int i = 0; en.hasMoreElements();) {
					final Attribute atr = (Attribute) en.nextElement();
					if (atr != null) {
						final String attributeId = atr.getID();
						if( DebugHelper.debugging() )
							DebugHelper.println("ID[" + i + "]=" + attributeId + " count: " + atr.size());
						
						final String attributeNormalizedId;
						
						// The ";binary" option is stripped so constraints match plain names;
						// "userCertificate;binary" becomes "userCertificate". A name starting with
						// ";binary" is left as is. The constraint check is case-sensitive.
						int indexOf = attributeId.indexOf(";binary");
						// indexOf must be greater than zero, so the attribute name keeps at least
						// one character.
						if (indexOf > 0)
							attributeNormalizedId = attributeId.substring(0, indexOf);
						else
							attributeNormalizedId = attributeId;
						
						if ( attributeConstrainsList == null  
								|| attributeConstrainsList.contains(attributeNormalizedId) ) 
						{
							// iterating over value
							for (int j = 0; j < atr.size(); ++j) {
								Object valObj = atr.get(j);
								if (valObj instanceof byte[]) {
									byte[] encoded = (byte[]) atr.get(j);
									DebugHelper.println("value[" + j + "]:\t" + " size=" + encoded.length);
									searchResult.add( new LdapSearchResultAttribute(attributeNormalizedId, encoded));
								} else {
									DebugHelper.println("value[" + j
											+ "] has unsupported type: "
											+ valObj.getClass().getName());
								}
							}
							// номер учитывает только обработанные атрибуты
							++i;
						}
						else
						{
							DebugHelper.println("Skipping attribute '"+attributeId+"' due to the constrains.");
						}
					}
				}
			}
			return searchResult;

		} finally {
			try {
				ctx.close();
			} catch (Exception e) {
				DebugHelper.println("Error closing directory context: " + e.getMessage());
			}
		}

	}

	/**
	 * Создает LDAP (AND) фильтр поиска для переданного селектора.
	 * 
	 * @param selector
	 *            селектор
	 * @return строка поиска в формате LDAP
	 * @throws IllegalArgumentException
	 *             , если переданный селектор не содержит
	 *             достаточной информации для осуществления уникального поиска
	 */
	public static String createFilterFromSelector(
			final CertificateSelector selector) throws IllegalArgumentException {
		final KeyIdentifier subjectKeyId = selector.getSubjectKeyId();
		final ArrayList<String> andFilterComponents = new ArrayList<String>();
		boolean strongCriterionPresent = false; // сильные атрибуты (для поиска)

		// Each byte of the key ID becomes a backslash followed by its hex from DSTUUtils.toHex.
		// This is the escaped form that LDAP filters accept for binary values, so the raw bytes
		// never appear unescaped in the filter.
		if (subjectKeyId != null) { // есть ключ субъекта
			final StringBuilder sb = new StringBuilder();
			// кодируем ключ для LDAP
			for (final byte b : subjectKeyId.getBytes()) {
				sb.append('\\');
				sb.append(DSTUUtils.toHex(b));
			}

			final String subjectKeyIdFilterElement = String.format(
					"(x509subjectKeyIdentifier=%s)", sb.toString());
			andFilterComponents.add(subjectKeyIdFilterElement);
			strongCriterionPresent = true; // есть сильный атрибут для поиска
		}

		// получение данных для построения строки поиска
		final X500Principal subject = selector.getSubject();
		final X500Principal issuer = selector.getIssuer();
		final BigInteger serial = selector.getSerialNumber();
		// добавление компонентов строки
		if (issuer != null) {
			final X509Name issuerX509Name = X509NameUtils.toX509Name(issuer);
			final String filter = String
					.format("(|(x509issuer=%s)(x509issuer=%s))",
							LDAPCertStore.escape_value(issuerX509Name.toString(true,
									X509Name.DefaultSymbols)),
							LDAPCertStore.escape_value(issuerX509Name.toString(false,
									X509Name.DefaultSymbols)));
			andFilterComponents.add(filter);
		}
		if (subject != null) {
			final X509Name subjectX509Name = X509NameUtils.toX509Name(subject);
			final String filter = String
					.format("(|(x509subject=%s)(x509subject=%s))",
							LDAPCertStore.escape_value(subjectX509Name.toString(true,
									X509Name.DefaultSymbols)),
							LDAPCertStore.escape_value(subjectX509Name.toString(false,
									X509Name.DefaultSymbols)));
			andFilterComponents.add(filter);
		}
		if (serial != null) {
			final String filter = String.format("(x509serialNumber=%s)",
					serial.toString());
			andFilterComponents.add(filter);
		}

		final Date validityDate = selector.getCertificateValid();
		if (validityDate != null) {
			final String dateStr = (new DERGeneralizedTime(validityDate)).getTimeString();
			// Both comparisons go in as a single component without their own AND wrapper. They are
			// only valid because line 1125 wraps every component in one outer "(&...)". LDAP
			// attribute names are case-insensitive, so the different capital in
			// x509ValidityNotAfter does not matter. The bounds compare GeneralizedTime strings, so
			// the directory's ordering must follow time order for values in the same format.
			final String filter = String.format(
					"(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s)",
					dateStr, dateStr);
			andFilterComponents.add(filter);
		}

		// проверяем достаточность компонентов для поиска
		strongCriterionPresent |= ((issuer != null) && (serial != null));
		strongCriterionPresent |= ((subject != null) && (validityDate != null));

		if (!strongCriterionPresent)
			throw new IllegalArgumentException(
					"Недостатньо інформації для пошуку сертифікатів.");

		// формирование строки фильтра для поиска
		final StringBuilder sb = new StringBuilder();
		sb.append("(&");
		for (final String filterElement : andFilterComponents)
			sb.append(filterElement);
		sb.append(")");
		final String filter = sb.toString();
		return filter;
	}

	/*
	 * Реализация функции из интерфейса {@link ICertStore}. 
	 * @see com.lorrivel.ccx509.core.certs.ICertStore#getCertificates(com.lorrivel.ccx509.core.pkix.CertificateSelector)
 	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(final CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException {
		// A set is used, so duplicate certificates across both certificate attributes collapse
		// according to CCX509Certificate equality.
		final HashSet<CCX509Certificate> foundCerts = new HashSet<CCX509Certificate>();
		final String filter = LDAPCertStore.createFilterFromSelector(selector);
		final Collection<byte[]> searchResult = search(filter, LDAPCertStore.certificateAttributes);
		for (final byte[] certBytes : searchResult) {
			try {
				final CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
				// The LDAP filter only preselects. Each certificate is re-checked with
				// selector.matches, and any exception while parsing or matching skips that value.
				if (selector.matches(cert))
					foundCerts.add(cert);
			} catch (Exception e) {
				// пропускаем ошибки парсинга
				DebugHelper.println("Error parsing certificate: " + e.toString());
			}
		}
		return foundCerts;
	}
}
