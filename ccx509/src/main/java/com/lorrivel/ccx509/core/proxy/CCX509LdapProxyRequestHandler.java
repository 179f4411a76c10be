/*
 * Serves directory searches that arrive as LdapProxyRequest objects and turns the matching
 * attribute values into an LdapProxyResponse. The constructor reads the server address, base DN
 * and stored credentials from Properties and opens one long-lived LDAPCertStore, which it keeps in
 * a field. search uses that store unless the request brings credentials that differ from the
 * stored ones; in that case it opens a temporary store and closes it after the one search.
 * Failures to configure or reach the server come back as a response carrying an error message, not
 * as an exception, and close releases the long-lived store.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.core.certs.LDAPCertStore;
import com.lorrivel.ccx509.core.certs.LdapProxyRequest;
import com.lorrivel.ccx509.core.certs.LdapProxyResponse;
import com.lorrivel.ccx509.core.certs.LdapSearchResultAttribute;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Обработчик запросов поиска сертификатов по LDAP.
 */
public class CCX509LdapProxyRequestHandler
{
    /**
     * @param request обрабатываемый запрос
     */
	private LdapProxyResponse search(LdapProxyRequest request)
	{
		// Any CCX509CertificateLoadException raised by either search path is caught at the end and
		// turned into an error response, so the caller gets a response object on every path shown
		// here.
		try {
	    	String []attributesToReturn = request.get_attributes();
	    	String filter = request.get_filter();
	    	String base_dn = request.get_base_dn();
	    	String login = request.get_login();
	    	String password = request.get_password();
	    	// The base DN falls back first to the configured LDAPBaseDN, then to the empty string.
	    	// It is only passed on when a temporary connection is built; the shared store keeps
	    	// whatever it was created with.
	    	if (base_dn == null) base_dn = this.base_dn;
	    	if (base_dn == null) base_dn = "";
	    	
	    	boolean use_temp_connection = false;
	    	// A temporary connection is chosen when client credentials are honoured and a login is
	    	// sent that differs from the stored login ignoring case, or when a password is sent
	    	// that differs exactly. For example, stored login admin and request login ADMIN with
	    	// no password reuse the shared store. If no login was configured,
	    	// equalsIgnoreCase(null) is false, so any request login counts as different. The
	    	// request login is not trimmed, while the stored one is.
	    	if (!ignore_client_credentials && login != null)
	        {
	            // проверяем пришедшие и сохраненные учетные данные
	            if (!login.equalsIgnoreCase(ldap_login))
	                use_temp_connection = true;
	            else if (password != null && !password.equals(ldap_password))
	                use_temp_connection = true;
	        }
	        
	        Collection<Attribute> found_attributes;
	        if (use_temp_connection)
	        {
	            // пришли учетные данные, отличные от сохраненных,
	            // открываем дополнительное подключение к ldap
	            if (DebugHelper.debugging())
	                DebugHelper.println("LdapProxyRequestHandler: using temporary connection.");
	            
	            java.util.Properties cfg = new java.util.Properties();
	            cfg.setProperty("LDAPServer", ldap_server_address);
	            cfg.setProperty("LDAPBaseDN", base_dn);
	            cfg.setProperty("LDAPLogin", (login == null) ? "" : login);
	            cfg.setProperty("LDAPPassword", (password == null) ? "" : password);
	            
	            // This local variable shadows the ldap field, so only the temporary store is
	            // closed below and the shared one stays open.
	            LDAPCertStore ldap = null;
	            try {
	                CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
	                ldap = new LDAPCertStore(config);
	            }
	            catch (CCX509ConfigException e)
	            {
	                LdapProxyResponse response = new LdapProxyResponse(e.getLocalizedMessage());
	                if (DebugHelper.debugging()) {
	                    DebugHelper.traceln("LdapProxyRequestHandler: LDAP connect failed, exception info follows ");
	                    DebugHelper.println(e);
	                }
	                return response;
	            }
	            
	            // The finally block closes the temporary store even when the search throws.
	            try {
	                found_attributes = ldap.search_attr(filter, attributesToReturn);
	            }
	            finally
	            {
	                ldap.close();
	            }
	        }
	        else
	        {
	            // Here ldap is the field opened in the constructor, which is reused across
	            // requests.
	            found_attributes = ldap.search_attr(filter, attributesToReturn);
	        }
	        
	        LdapProxyResponse response = new LdapProxyResponse();
	        // Each attribute may hold several values, and every value becomes its own result entry
	        // under the same attribute ID, so an attribute holding two certificates yields two
	        // entries.
	        for (Iterator<Attribute> attributeIterator = found_attributes.iterator(); attributeIterator.hasNext();) {
	            Attribute atr = (Attribute) attributeIterator.next();
	            try {
	                String attr_id = atr.getID();
	                for (int i = 0; i < atr.size(); i++) {
	                    byte []attr_bytes = (byte [])atr.get(i);
	                    response.add(new LdapSearchResultAttribute(attr_id, attr_bytes));
	                }
                } catch (ClassCastException e) {
                	// A value that is not a byte array, or one that cannot be read, skips the
                	// remaining values of that attribute but not the other attributes. Entries
                	// added before the failure stay in the response.
                	DebugHelper.traceln("LdapProxyRequestHandler: attribute value is not a byte array: " + atr);
                } catch (NamingException e) {
                	DebugHelper.traceln("LdapProxyRequestHandler: Attribute has invalid value: " + atr);
                }
	        }
	        
	        return response;
		} catch (CCX509CertificateLoadException e) {
			// The message uses the cause when there is one, so the text shows the underlying LDAP
			// failure rather than the wrapper.
			String msg = "Помилка з'єднання із сервером LDAP: ";
			if (e.getCause() != null)
				msg += e.getCause();
			else
				msg += e;
			
            LdapProxyResponse response = new LdapProxyResponse(msg);
            if (DebugHelper.debugging()) {
                DebugHelper.traceln("LdapProxyRequestHandler: LDAP search failed, exception info follows ");
                DebugHelper.println(e);
            }
            return response;
		}
	}
	
    private String ldap_server_address;
    private String base_dn;
    private LDAPCertStore ldap;
    private String ldap_login;
    private String ldap_password;
    private boolean ignore_client_credentials;
    
    /**
     * @param cfg параметры конфигурации клиента проверки подлинности сертификатов.
     * @throws CCX509ConfigException
     */
    public CCX509LdapProxyRequestHandler(java.util.Properties cfg) throws CCX509ConfigException
    {
        // Only the text true, in any letter case, turns on ignoring client credentials; any other
        // value, or a missing key, leaves them in use.
        String ignoreSetting = cfg.getProperty("IgnoreClientLdapCredentials");
        if (ignoreSetting != null && ignoreSetting.equalsIgnoreCase("true"))
            ignore_client_credentials = true;
        else
            ignore_client_credentials = false;

        ldap_server_address = cfg.getProperty("LDAPServer");
        // A missing or empty server address stops construction, since both the shared store and
        // any temporary store need it.
        if (ldap_server_address == null || ldap_server_address.length() == 0) {
            // адрес сервера LDAP не задан, дальше ничего делать нельзя
            throw new CCX509ConfigException("У конфігурації не задана адреса сервера LDAP");
        }
        
        base_dn = cfg.getProperty("LDAPBaseDN");

        ldap_login = cfg.getProperty("LDAPLogin");
        ldap_password = cfg.getProperty("LDAPPassword");
        
        // Stored credentials are trimmed. Without a login the password is forced to empty, and a
        // missing password also becomes empty, so the comparison in search never sees a null
        // stored password.
        if (ldap_login != null) {
            ldap_login = ldap_login.trim();
            if (ldap_password != null)
                ldap_password = ldap_password.trim();
            else
                ldap_password = "";
        }
        else
            ldap_password = "";
        
        // The same Properties build the shared store, so a bad configuration surfaces here as
        // CCX509ConfigException.
        CCX509Config config = CCX509ConfigFactory.getInstance(cfg);
        ldap = new LDAPCertStore(config);
    }

    /**
     * @param request_bytes байты запроса.
     * @return DER-кодированный ответ в виде массива байт.
     */
    public byte[] process_request(byte[] request_bytes)
    {
    	LdapProxyResponse response = null;
        try {
            // Malformed request bytes surface as IllegalArgumentException and are answered with an
            // error response, so the method returns encoded bytes on these paths.
            LdapProxyRequest request = LdapProxyRequest.getInstance(request_bytes);
            response = search(request);
        }
        catch (IllegalArgumentException e) {
            response = new LdapProxyResponse("неприпустимий формат запиту: " + e.getMessage());
        }
        return response.getDEREncoded();
    }
    
    
    public void close() {
    	// Any error while closing is swallowed, so close never throws.
    	if (ldap != null) {
    		try {
    			ldap.close();
    		} catch (Throwable e) {
    		}
    	}
    }

    @Override
	protected void finalize() throws Throwable {

		super.finalize();
	}
}
