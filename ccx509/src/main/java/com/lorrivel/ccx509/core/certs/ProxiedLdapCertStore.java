/*
 * Finds certificates, active key identifiers and the newest full CRL by sending LDAP searches
 * through a CCX509Proxy rather than opening an LDAP connection itself. Every lookup goes through
 * search. It wraps the filter, the requested attribute names and the stored credentials in an
 * LdapProxyRequest, sends its DER encoding with proxy.dispatch_request and flattens the reply into
 * raw attribute values. The other methods build a filter and an attribute list, call search, then
 * turn each value into a KeyIdentifier, a DSTUCrl or a CCX509Certificate. None of the methods
 * changes the fields, so the lookups need no particular call order.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

/**
 * 
 * Клас призначений для пошуку сертифікатів через LDAP-проксі
 * 
 *
 */
public class ProxiedLdapCertStore implements ICertStore
{
	/**
	 * Transport for every search: each request is handed to it as DER bytes, and the reply comes
	 * back as bytes.
	 */
	protected CCX509Proxy proxy;

	protected String base_dn;
	protected String server;	

	/**
	 * Credentials copied into each proxy request; blank or whitespace-only values are held as
	 * null.
	 */
	protected String login;
	protected String password;

	/**
	 * Конструктор для побудови сховища сертиф.
	 * @param config - конфіг
	 * @param proxy -проксі
	 * @throws CCX509ConfigException
	 */
	public ProxiedLdapCertStore(CCX509Config config, CCX509Proxy proxy)
			throws CCX509ConfigException
	{
		this.proxy = proxy;

		this.login    = config.getLdapLogin();
		this.password = config.getLdapPassword();

		// Trims surrounding spaces and turns an empty result into null, so " admin " is stored as
		// "admin" and "   " is stored as null.
		if (login != null)
		{
			login = login.trim();
			if (login.equals(""))
				this.login = null;
		}
		
		if (password != null)
		{
			password = password.trim();
			if (password.equals(""))
				this.password = null;
		}
	}

	/**
	 * Пошук в хранилищі.
	 * @param filter - LDAP-фільтр пошуку
	 * @param attributesToReturn - атрибути, значення яких повертаються
	 * @return - список байтових масивів
	 * @throws CCX509CertificateLoadException
	 */
	public Vector<byte[]> search(String filter, String[] attributesToReturn)
			throws CCX509CertificateLoadException
	{
		// Gets one entry per attribute in the response, kept in the order the response lists them.
		Vector<byte[]>   certList = new Vector<byte[]>();
		
		LdapProxyRequest request = new LdapProxyRequest(
				server, base_dn, filter, attributesToReturn,
				login, password);

		CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);

		byte[] proxy_request_bytes = proxy_request.getDEREncoded();
		try
		{
			byte[] reply_bytes = proxy.dispatch_request(proxy_request_bytes);
			
			// A null or zero-length reply counts as a failed search, not as zero matches.
			if ((reply_bytes == null) || (reply_bytes.length == 0))
				throw new CCX509CertificateLoadException(
						"Помилка пошуку сертифікату. " +
						"Отримано пусту відповідь серверу.");
			
			LdapProxyResponse response = LdapProxyResponse.getInstance(reply_bytes);
			if (!response.succeeded())
				throw new CCX509CertificateLoadException(
						"Помилка пошуку сертифікату: "
						+ response.get_error_msg());
		
			LdapSearchResultAttribute[] attributes = response.get_attributes();
			
			for (int index = 0; index < attributes.length; ++index)
			{
				LdapSearchResultAttribute attribute = attributes[index];
				
				certList.add(attribute.getValue());
			}
			return certList;
		}
		catch (IllegalArgumentException e)
		{
			// Parse errors from LdapProxyResponse.getInstance arrive as IllegalArgumentException;
			// they are logged and rethrown as a load error, so callers handle one checked
			// exception type.
			DebugHelper.println("Неприпустимий формат відповіді проксі-сервера: " +
					e.getMessage());
			DebugHelper.println(e);
			throw new CCX509CertificateLoadException(
					"Неприпустимий формат відповіді проксі-сервера", e);
		}
		catch (IOException e)
		{
			// Transport failures from dispatch_request keep their message and cause.
			throw new CCX509CertificateLoadException(
					"Помилка пошуку сертифіката: " + e.getMessage(), e);
		}
	}

	/**
	 * Пошук ІД активних сертифікатів.
	 * @param sel - об'єкт, з яким порівнюємо
	 * @return - список знайдених ІД
	 */
	@Override
	public Vector<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException
	{
		Vector<KeyIdentifier> listID = new Vector<KeyIdentifier>();
		
		String[] attributes = new String[] {
			"cipherX509ActiveKeyID"
		};
		
		// Only cipherX509ActiveKeyID values are requested, and each raw value becomes one
		// KeyIdentifier; no matches gives an empty vector, never null.
		Vector<byte[]> foundActive = search(sel.getLDAPFilter(), attributes);
		
		if (!foundActive.isEmpty())
		{
			Enumeration<byte[]> en = foundActive.elements();
			
			while (en.hasMoreElements())
			{
				byte[] id = en.nextElement();
				listID.add(new KeyIdentifier(id));
			}
			return listID;
		}
		else
			return listID;
	}

	/**
	 * Пошук ОПС.
	 * @return - найсвіжіший ОПС або null, якщо нічого не знайдено
	 */
	@Override
	public DSTUCrl getCRL() throws CCX509CRLException
	{
		// Fixed filter for the CiXFullCRL distribution point; no selector takes part here.
		String filter = "(&(objectClass=cRLDistributionPoint)(cn=CiXFullCRL))";
		String[] attributes = LDAPCertStore.crlAttributes;
		try
		{
			Vector<byte[]> foundActive = search(filter, attributes);
	
			if (foundActive.isEmpty())
				return null;
			
			DSTUCrl most_recent_crl = null;
			// Starting from epoch zero lets the first parsable CRL with a later thisUpdate win the
			// first comparison.
			Date most_recent_crl_date = new Date(0);
			
			Enumeration<byte[]> en = foundActive.elements();
			while (en.hasMoreElements())
			{
				byte[] crl_bytes = en.nextElement();
				try 
				{
					final DSTUCrl crl = DSTUCrl.getInstance(crl_bytes);
					final Date date = crl.getTBSCertList().getThisUpdate().getDate();
					// The before check is strict, so on equal dates the earlier entry is kept: for
					// thisUpdate values t1, t2, t2 with t1 < t2, the second entry is returned and
					// the third is ignored.
					if (most_recent_crl_date.before(date))
					{
						most_recent_crl = crl;
						most_recent_crl_date = date;
					}
				}
				catch (IllegalArgumentException e)
				{
					// A malformed entry is logged and skipped; if none parse, most_recent_crl
					// stays null and null is returned.
					DebugHelper.print(
							"Помилка у форматі списку відкликаних сертифікатів: ");
					DebugHelper.println(e);
				}
			}
			return most_recent_crl;
		}
		catch (CCX509CertificateLoadException e)
		{
			// Search failures are rethrown as the CRL exception type that getCRL declares.
			throw new CCX509CRLException(e.getMessage(), e);
		}
	}

	/**
	 * Nothing to release: close does not touch the proxy.
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Повертає множину сертифікатів, що задовольняють критерію 
	 * вибору сертифікатів
	 * 
	 * @param selector - об'єкт для порівняння
	 * 
	 * @return - множина сертифікатів
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException,
			IllegalArgumentException
	{
		HashSet<CCX509Certificate> foundCerts = new HashSet<CCX509Certificate>();

		// The LDAP filter narrows what the proxy returns, and selector.matches then decides which
		// parsed certificates are kept.
		String filter = LDAPCertStore.createFilterFromSelector(selector);
		Vector<byte[]> searchResult = search(filter,
			LDAPCertStore.certificateAttributes);

		for (byte[] certBytes: searchResult)
		{
			try 
			{
				CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
				// Проходимо по циклу, але попередньо фільтруємо сертифікати
				if (selector.matches(cert))
					foundCerts.add(cert);
			} 
			catch (Exception e) 
			{
				// Any exception from parsing or matching drops only that value; the remaining
				// results are still processed.
				DebugHelper.println("Error parsing certificate: ");
				DebugHelper.println(e);
			}
		}

		// Results are collected in a HashSet, so certificates that are equal by their equals
		// method appear once.
		return foundCerts;
	}
}
