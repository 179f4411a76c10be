/*
 * Looks up X.509 certificates, active key identifiers and a DSTU certificate revocation list in an
 * LDAP directory through JNDI. The constructor opens one shared DirContext, then fixes the base
 * DN, either from the configuration or from the server's namingContexts, and checks it with an
 * object-scope search. Every certificate and CRL lookup turns a selector or filter string into a
 * subtree search through search_attr, and search takes the first binary value of each returned
 * attribute before it is parsed. The shared context is recreated lazily after errors, with up to
 * three attempts on communication failures. The static filter builders and searchUrl need no
 * instance and open their own context.
 */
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
 * ICertStore backed by an LDAP server; the instance holds one directory connection that all
 * synchronized search methods share and replace.
 */
public class LDAPCertStore implements ICertStore
{
	/**
	 * Source of server URL, base DN, credentials and timeout; cleared by close.
	 */
	private CCX509Config config;
	/**
	 * Provider URL passed to JNDI; the constructor refuses a null value.
	 */
	private String ldapServer;
	/**
	 * Search root for every subtree search; configured or discovered once in the constructor.
	 */
	private String base_dn;
	/**
	 * Shared connection; null means "reconnect on next search", which the search methods do before
	 * querying.
	 */
	private DirContext ldap_ctx;

	/**
	 * Count limit applied to every search, so at most 20 entries come back per query.
	 */
	public static final int		DEFAULT_SEARCH_LIMIT = 20;
	/**
	 * Used when the configured read timeout is negative; the value is in milliseconds, as the JNDI
	 * timeout properties expect.
	 */
	public static final int		DEFAULT_LDAP_READ_TIMEOUT = 60000;	// 60 sec

	/**
	 * Attributes requested for certificate searches; the ";binary" option asks the server for the
	 * raw DER value.
	 */
	public static final String[] certificateAttributes = {
		"userCertificate;binary",
		"cACertificate;binary"
	};
	/**
	 * Attributes requested for the CRL search; getCRL parses only the first value returned.
	 */
	public static final String[] crlAttributes = {
		"certificateRevocationList;binary",
		"authorityRevocationList;binary"
	};
	// Фильтр для поиска СОС на LDAP
	public static final String crlFilter = "(&(objectClass=cRLDistributionPoint)(cn=CiXFullCRL))";

	/**
	 * Space-separated list for the JNDI binary-attributes property used by searchUrl; it includes
	 * pkiPath, which the list in connectLDAP does not.
	 */
	public static final String binaryAttributes = "cipherX509ActiveKeyID " 
		+"x509subjectKeyIdentifier "
		+"x509authorityKeyIdentifier "
		+"userCertificate "
		+"cACertificate "
		+"certificateRevocationList "
		+"authorityRevocationList "
		+"pkiPath"
		;

	/**
	 * Sun JNDI LDAP context factory, set as the initial context factory in both connectLDAP and
	 * searchUrl.
	 */
	public static final String LDAP_PROVIDER = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String REFERRALS_IGNORE = "ignore";
	public static final String	REFERRALS_FOLLOW = "follow"; // Default
	
	public static final String AUTH_NONE = "none";
	public static final String AUTH_SIMPLE = "simple";
	
	public static final String URL_CONTEXT_PREFIX = "com.sun.jndi.url";

	/**
	 * Connects first, then resolves and checks the base DN; both later steps run LDAP searches,
	 * and any failure surfaces as CCX509ConfigException.
	 */
	public LDAPCertStore(CCX509Config config) throws CCX509ConfigException
	{
		this.config = config;
		ldapServer = config.getLdapServer();
	    // Without a server URL no context can be built, so construction stops here.
	    if (null == ldapServer)
	    {
	    	throw new CCX509ConfigException("У конфігурації не описано LDAP сервер.");
	    }
		DebugHelper.traceln("LDAP: using server '"+ldapServer+"'");
		try {
			// The context is stored so the base DN searches below reuse it instead of
			// reconnecting.
			ldap_ctx = connectLDAP();
		}
		catch(NamingException e)
		{
			DebugHelper.println("Failed to initiate LDAP connection: "+e.getLocalizedMessage());
			throw new CCX509ConfigException("Помилка з'єднання з сервером LDAP: "+e.getMessage(),e);
		}
		// Устанавливаем base_dn
		configure_base_dn();
		// Runs after configure_base_dn so that a configured DN is also checked against the server,
		// not only a discovered one.
		verify_base_dn();
	}

	/**
	 * A trimmed, non-empty configured value wins; otherwise the root DSE (empty name, object
	 * scope) is asked for namingContexts and the first value is used.
	 */
	private void configure_base_dn() throws CCX509ConfigException
	{
		// check if base dn is set in the config
		base_dn = config.getLdapBaseDN();
		if ( null != base_dn)
		{
			base_dn = base_dn.trim();
			// Whitespace-only values count as unset and fall through to discovery.
			if (!base_dn.equalsIgnoreCase("")) return;
		}
		
		// Request base_dn
		try {
			String filter = "(objectClass=*)";
			String[] attributes = {"namingContexts"};
			
			// search_raw returns only the first value of each attribute, so a server advertising
			// several naming contexts contributes just one value per entry here.
			Collection<Object> base_dn_list = search_raw("", SearchControls.OBJECT_SCOPE, filter, attributes);
			if (base_dn_list.size() == 0)
				throw new CCX509ConfigException("Сервер LDAP не повернув список підтримуваних base DN.");
			
			if (DebugHelper.debugging()) DebugHelper.println("Available root DN's");
			Iterator<Object> en = base_dn_list.iterator();
			while (en.hasNext())
			{
				try {
					Object value = en.next();
					String dn = (String)value;
					if (DebugHelper.debugging()) DebugHelper.println("DN: "+dn);
				}
				catch(java.lang.ClassCastException e)
				{
					if (DebugHelper.debugging()) DebugHelper.println("DN: недопустимый тип: "+e.getLocalizedMessage());
				}
			}

			try {
				// The first entry is chosen; a non-String value, such as a byte array, is reported
				// as an invalid base DN.
				base_dn = (String) base_dn_list.iterator().next();
			}
			catch(java.lang.ClassCastException e)
			{
				throw new CCX509ConfigException("Неприпустиме значення base DN отриманого від сервера LDAP.", e);
			}
			
		}
		catch(CCX509CertificateLoadException e)
		{
			// Only the cause is kept, so the caller sees the underlying JNDI error rather than the
			// load-exception wrapper.
			throw new CCX509ConfigException("Помилка отримання списку підтримуваних сервером LDAP base DN.", e.getCause());
		}
		
	}
	
	/**
	 * An object-scope search on the base DN asking for objectClass; an existing entry returns at
	 * least that attribute, so an empty result means the DN is not on the server.
	 */
	private void verify_base_dn() throws CCX509ConfigException
	{
		try {
			String base_dn = get_base_dn();
			String filter = "(objectClass=*)";
			String[] attributes = {"objectClass"};
			
			// Passes the base DN explicitly; search_raw does not fall back to the field.
			Collection<Object> found_values = search_raw(base_dn, SearchControls.OBJECT_SCOPE, filter, attributes);
			if (found_values.isEmpty())
				throw new CCX509ConfigException("Непідтримуване сервером LDAP значення base DN:"
						+base_dn);
		}
		catch(CCX509CertificateLoadException e)
		{
			throw new CCX509ConfigException("Непідтримуване сервером LDAP значення base DN: "+e.getCause(), e.getCause());
		}
	}
	
	
    /**
     * Escapes the filter metacharacters '*', '\', '(', ')' and NUL as a backslash and two
     * lowercase hex digits, e.g. "a*(b)" becomes "a\2a\28b\29"; other characters pass through
     * unchanged, and a null argument fails on str.length().
     */
    public static String escape_value(String str) 
    {
    	StringBuilder sb = new StringBuilder();
    	for(int index = 0 ; index < str.length(); index++)
    	{
    		char c = str.charAt(index);
    		switch(c) {
    		case '*':
    		case '\\':
    		case '(':
    		case ')':
    		case 0: 	// NUL (Unicode code unit(0000))
    			sb.append('\\');
    			String s = Integer.toHexString( c );
    			// Integer.toHexString drops leading zeros, so NUL gives "0" and is padded to
    			// "\00"; the other escaped characters already yield two digits.
    			if (s.length() == 1) sb.append('0');
    			sb.append(s);
    			break;
    		default:
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    private String get_base_dn()
    {
    	return base_dn;
    }

	/**
	 * Releases the connection and drops config and base_dn, but only when a context is open; a
	 * failing close is ignored and leaves ldap_ctx set.
	 */
	@Override
	public void close()
	{
		if (null != ldap_ctx)
		{
			try {
				ldap_ctx.close();
				ldap_ctx = null;
			}
			catch(javax.naming.NamingException e)
			{
				// Close quitely
			}
			// Runs even when ctx.close threw, because it sits outside the try.
			config = null;
			base_dn = null;
		}
	}

	/**
	 * Builds the JNDI environment from the configuration: v3 protocol, referrals followed, binary
	 * attribute names, simple or anonymous bind, and optional timeouts.
	 */
	private DirContext connectLDAP() throws NamingException
	{
        Properties props = new Properties();
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, LDAP_PROVIDER);
        props.setProperty(Context.PROVIDER_URL, ldapServer );
        
        // Required in order to get JRE to transparently handle the 'ldap:' and 'ldaps:' URLs
        props.setProperty(Context.URL_PKG_PREFIXES, URL_CONTEXT_PREFIX);
        
        // Referrals are followed, so a search may be answered by another server the directory
        // points to.
        props.setProperty(Context.REFERRAL, REFERRALS_FOLLOW);

        // Request LDAP v3
        props.setProperty("java.naming.ldap.version", "3");
        
        // request to return objects as byte[]
        props.setProperty("java.naming.ldap.attributes.binary",
        		"cipherX509ActiveKeyID x509subjectKeyIdentifier x509authorityKeyIdentifier userCertificate cACertificate certificateRevocationList authorityRevocationList");

        // Set authentication
        String login = config.getLdapLogin();
        String passwd = config.getLdapPassword();
        // A non-empty login selects a simple bind, with a missing password sent as an empty
        // string; otherwise the bind is anonymous.
        if ( (login != null) && (login.length() > 0))
        {
        	if(passwd == null) passwd = "";
        	props.setProperty(Context.SECURITY_AUTHENTICATION, AUTH_SIMPLE);
        	props.setProperty(Context.SECURITY_PRINCIPAL, login);
        	props.setProperty(Context.SECURITY_CREDENTIALS, passwd);
        }
        else
        {
        	props.setProperty(Context.SECURITY_AUTHENTICATION, AUTH_NONE);
        }
        // Set connect and read timeouts. 0 means 'no timeout'
        int ldap_read_timeout = config.getLdapReadTimeOut();
        // Negative means "use the default": -1 becomes 60000 ms; zero is kept and skips the block
        // below.
        if (ldap_read_timeout < 0 ) ldap_read_timeout = DEFAULT_LDAP_READ_TIMEOUT;
        // Only positive values are set, so zero leaves both connect and read waits unbounded;
        // 30000 sets both properties to "30000".
        if (ldap_read_timeout > 0)
        {
        	String ldap_read_timeout_str = Integer.toString(ldap_read_timeout);
        	props.setProperty("com.sun.jndi.ldap.read.timeout", ldap_read_timeout_str);
        	
        	// The same value is used for the connect timeout.
        	props.setProperty("com.sun.jndi.ldap.connect.timeout", ldap_read_timeout_str);
        }

        long start_time = 0;
        if (DebugHelper.debugging())
        {
            DebugHelper.println("--> DirContext properties follows <---");
            Enumeration<?> en = props.propertyNames();
            while(en.hasMoreElements())
            {
            	String key = (String) en.nextElement();
            	String value = props.getProperty(key);
            	// The password is masked in the debug dump; the key matched is the literal value
            	// of Context.SECURITY_CREDENTIALS.
            	if (key.equalsIgnoreCase("java.naming.security.credentials")) value = "******";
            	DebugHelper.println(key+"="+value);
            }
            DebugHelper.println("--> End of the DirContext properties <---");
            start_time = System.currentTimeMillis();
            DebugHelper.print("Initiating LDAP connection...");
        }

        // Construct the DirContext
        DirContext ctx = new InitialDirContext(props);
        if (DebugHelper.debugging()) DebugHelper.println("LDAP connected in "+(System.currentTimeMillis()-start_time)+" ms.");
        
        return ctx;
	}

	/**
	 * Wraps the key identifier in a selector on x509subjectKeyIdentifier and returns the first
	 * certificate getCert finds, or null.
	 */
	public CCX509Certificate getCertBySubjectKeyID(byte[] subjectKeyID) throws CCX509CertificateLoadException
	{
		CCX509CertificateSelector sel = new CCX509CertificateSelector("x509subjectKeyIdentifier", subjectKeyID);
		return getCert(sel);
	}

	/**
	 * Only the first returned value is parsed; if it is malformed the method logs and returns
	 * null, without trying later values.
	 */
	public CCX509Certificate getCert(CCX509CertificateSelector sel) throws CCX509CertificateLoadException
	{
	    Collection<byte[]> foundAttrs = search(sel,certificateAttributes);
	    if ( foundAttrs.isEmpty() ) return null;

        byte[] byCert = foundAttrs.iterator().next();
        CCX509Certificate cert;
        try {
			cert = CCX509Certificate.getInstance(byCert);
	        return cert;
		} catch (CertificateParsingException e) {
			DebugHelper.println("Помилка у форматі сертифікату: "+e);
			DebugHelper.println(e);
		}
		// Reached only after a parse failure; an empty search already returned null above.
		return null;
	}

	/**
	 * Parses every returned value and skips malformed ones, so the list may be shorter than the
	 * search result and is empty when nothing matched.
	 */
	public Collection<CCX509Certificate> findCertificates(CCX509CertificateSelector sel) throws CCX509CertificateLoadException
	{
		ArrayList<CCX509Certificate> certs = new ArrayList<CCX509Certificate>();

	    Collection<byte[]> found = search(sel,certificateAttributes);
        Iterator<byte[]> en = found.iterator();
        while(en.hasNext())
        {
	        byte[] byCert = en.next();
	        CCX509Certificate cert;
	        try {
				cert = CCX509Certificate.getInstance(byCert);
				certs.add(cert);
			} catch (CertificateParsingException e) {
				DebugHelper.println("Помилка у форматі сертифікату: "+e);
				DebugHelper.println(e);
			}
        }

        return certs;
	}

	/**
	 * The selector supplies its own LDAP filter text, which goes unchanged to the subtree search.
	 */
	public Collection<byte[]> search(CCX509CertificateSelector sel, String[] attributesToReturn) throws CCX509CertificateLoadException
	{
	    String filter = sel.getLDAPFilter();
	    return search(filter, attributesToReturn);
	}

	/**
	 * Low-level search with caller-chosen base and scope, used for root DSE and base DN checks; it
	 * returns the first value of each attribute of each entry as a plain Object.
	 */
	public synchronized Collection<Object> search_raw(
			String base_dn,
	        int		scope,	// SearchControls.SUBTREE_SCOPE, SearchControls.ONELEVEL_SCOPE, SearchControls.OBJECT_SCOPE
			String	filter, 
			String[] attributesToReturn) throws CCX509CertificateLoadException
	{

		ArrayList<Object> search_result = new ArrayList<Object>();
		// A CommunicationException decrements this before retrying, so 3 allows three attempts in
		// total: 3→2 retry, 2→1 retry, 1→0 throw.
		int retries_remained = 3;
		
		while(true)
		{
			try {
		        // If we not connected to the LDAP server at the moment - connect
		        DirContext ctx = null;
				// Reuses the shared context, or rebuilds it after a previous failure nulled it.
				if (ldap_ctx != null)
		        {
					ctx = ldap_ctx;
		        }
		        else
		        {
		        	ctx = connectLDAP();
		        	ldap_ctx = ctx;
		        }
		        SearchControls constraints = new SearchControls();
		        constraints.setSearchScope(scope);
		        // Each search is capped at DEFAULT_SEARCH_LIMIT entries.
		        constraints.setCountLimit(DEFAULT_SEARCH_LIMIT);
		        constraints.setReturningAttributes(attributesToReturn);

		        if (DebugHelper.debugging())
		        {
		            DebugHelper.traceln("LDAP search. dn='"+base_dn+"' filter='"+filter+"'");
		            DebugHelper.traceln("Requested attributes: ");
		            for(int i = 0; i < attributesToReturn.length ; i++)
		            DebugHelper.traceln("["+i+"]='"+attributesToReturn[i]+"'");
		        }

		        NamingEnumeration<? extends SearchResult> results = null;
		        // Perform the search
		        long start_time = System.currentTimeMillis();
		        if (DebugHelper.debugging()) DebugHelper.print("Initiating LDAP search...");
		        // The base DN argument is used as given, and the empty name addresses the root
		        // DSE.
		        results = ctx.search(base_dn, filter, constraints);
		        if (DebugHelper.debugging()) DebugHelper.println("done in "+(System.currentTimeMillis()-start_time)+" ms.");
		        if (!results.hasMoreElements()) DebugHelper.traceln("LDAP search returned no results");
		        while(results.hasMoreElements())
		        {
	                SearchResult sr = results.next();

	                DebugHelper.traceln("SearchResults: "+sr);
	                DebugHelper.traceln("className="+sr.getClassName());
	                DebugHelper.traceln("name="+sr.getName());
	                DebugHelper.traceln("nameInNamespace="+sr.getNameInNamespace());
	                DebugHelper.traceln("relative="+sr.isRelative());

	                Attributes atrs = sr.getAttributes();
	                DebugHelper.traceln("Found attributes: "+atrs.size());
	                NamingEnumeration<? extends Attribute> en = atrs.getAll();
	                int i = 0;
	                while(en.hasMoreElements())
	                {
		                Attribute atr = en.nextElement();
		                if(null != atr)
		                {
		                    try {
			                    // Write attribute's Id in debug output
			                    DebugHelper.println("ID["+i+"]="+atr.getID());
			                    // Try to get and write out its value from the received attribute
			                    DebugHelper.traceln("["+i+"]="+atr.get());
							} catch (java.lang.ClassCastException e) {
			                    DebugHelper.traceln("["+i+"]="+atr);
							}

		                    try {
								// Attribute.get returns only the first value, so additional values
								// of a multi-valued attribute are dropped.
								Object o = atr.get();
								search_result.add(o);
							} catch (java.lang.ClassCastException e) {
			                    DebugHelper.traceln("LDAP search: unable to retrieve attribute: "+e.toString());
			                    DebugHelper.println(e);
							}
		                }
		                i++;
	                }
		        }
		        
		        // Returns from inside the retry loop; the loop only repeats through the continue
		        // in the catch block.
		        return search_result;
			}
			catch(NamingException e)
			{
				// Throw more informative exception
                String msg = "Помилка з'єднання із сервером LDAP";
                Throwable e_root = e.getRootCause();
                if (null != e_root) msg += ": "+e_root.getLocalizedMessage();
                msg += ": "+e.getExplanation();
                if (DebugHelper.debugging())
                {
                	DebugHelper.traceln("LDAP search failed, exception info follows ");
                    DebugHelper.println(e);
                }
                // Close, set to null, and retry if possible
                if (ldap_ctx != null)
                {
	                try {
	                	ldap_ctx.close();
	                }
	                catch (NamingException ee)
	                {
	                	DebugHelper.println("Ошибка закрытия соединения с LDAP: "+ee);
	                }
                }
                // Cleared even when close failed, so the next attempt or call always builds a
                // fresh context.
                ldap_ctx = null;
                // Only communication errors are retried; any other NamingException, and the third
                // communication failure, become CCX509CertificateLoadException.
                if (e instanceof CommunicationException) if (--retries_remained > 0) continue;
                throw new CCX509CertificateLoadException(msg, e);
			}
		}


	}

	/**
	 * Runs a subtree search through search_attr and keeps the first value of each attribute only
	 * when it is a byte array; non-binary values and values that fail to load are logged and
	 * skipped.
	 */
	public synchronized Collection<byte[]> search(String filter, String[] attributesToReturn) throws CCX509CertificateLoadException
	{

        ArrayList<byte[]> search_result = new ArrayList<byte[]>();

        Collection<Attribute> found_attributes = search_attr(filter, attributesToReturn);
        Iterator<Attribute> en = found_attributes.iterator();
        int i = 0;
        while(en.hasNext())
        {
            Attribute atr = en.next();
            if(null != atr)
            {
            	try {
	            	try {
	           		    // Write attribute's Id in debug output
	           		    DebugHelper.println("ID["+i+"]="+atr.getID());
	           		    // Try to get and write out its value from the received attribute in binary form
		                byte[] attr_bytes = (byte[]) atr.get();
	           		    DebugHelper.traceln("["+i+"]("+attr_bytes.length+")="+DSTUUtils.toHex(attr_bytes));
	           		} catch (java.lang.ClassCastException e) {
	           		    DebugHelper.traceln("["+i+"]="+atr);
	           		}
		            // Extract binary value
		            try {
						// atr.get is called a second time for the stored value, independent of the
						// debug block above.
						Object o = atr.get();
						// Attributes that JNDI returned as String fail this cast and are left out,
						// which is why binary attribute names are registered in connectLDAP.
						byte[] byCert = (byte[]) o;
						search_result.add(byCert);
					} catch (java.lang.ClassCastException e) {
		                DebugHelper.traceln("LDAP search: unable to retrieve attribute: "+e.toString());
		                DebugHelper.println(e);
					}
            	}
            	catch (NamingException e) {
             	    DebugHelper.traceln("LDAP search: unable to retrieve attribute: "+e.toString());
             	    DebugHelper.println(e);
           		}
            }
            i++;
        }
        
        return search_result;
	}
	/**
	 * Subtree search from the base DN returning whole Attribute objects; it has the same reconnect
	 * and retry rules as search_raw.
	 */
	public synchronized Collection<Attribute> search_attr(String filter, String[] attributesToReturn) throws CCX509CertificateLoadException
	{
		ArrayList<Attribute> search_result = new ArrayList<Attribute>();
		int retries_remained = 3;
		
		while(true)
		{
			try {
		        // If we not connected to the LDAP server at the moment - connect
		        DirContext ctx = null;
				if (ldap_ctx != null)
		        {
					ctx = ldap_ctx;
		        }
		        else
		        {
		        	ctx = connectLDAP();
		        	ldap_ctx = ctx;
		        }
		        SearchControls constraints = new SearchControls();
		        // Always subtree scope, so entries anywhere below the base DN match.
		        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		        constraints.setCountLimit(DEFAULT_SEARCH_LIMIT);
		        constraints.setReturningAttributes(attributesToReturn);
		        String dn = get_base_dn();
		        // A base DN cleared by close is searched as the empty name instead of passing null
		        // to JNDI.
		        if (null == dn) dn = "";

		        if (DebugHelper.debugging())
		        {
		            DebugHelper.traceln("LDAP search. dn='"+dn+"' filter='"+filter+"'");
		            DebugHelper.traceln("Requested attributes: ");
		            for(int i = 0; i < attributesToReturn.length ; i++)
		            DebugHelper.traceln("["+i+"]='"+attributesToReturn[i]+"'");
		        }

		        NamingEnumeration<? extends SearchResult> results = null;
		        // Perform the search
		        long start_time = System.currentTimeMillis();
		        if (DebugHelper.debugging()) DebugHelper.print("Initiating LDAP search...");
		        results = ctx.search(dn, filter, constraints);
		        if (DebugHelper.debugging()) DebugHelper.println("done in "+(System.currentTimeMillis()-start_time)+" ms.");
		        if (!results.hasMoreElements()) DebugHelper.traceln("LDAP search returned no results");
		        while(results.hasMoreElements())
		        {
	                SearchResult sr = results.next();

	                DebugHelper.traceln("SearchResults: "+sr);
	                DebugHelper.traceln("className="+sr.getClassName());
	                DebugHelper.traceln("name="+sr.getName());
	                DebugHelper.traceln("nameInNamespace="+sr.getNameInNamespace());
	                DebugHelper.traceln("relative="+sr.isRelative());

	                Attributes atrs = sr.getAttributes();
	                DebugHelper.traceln("Found attributes: "+atrs.size());
	                NamingEnumeration<? extends Attribute> en = atrs.getAll();
	                int i = 0;
	                while(en.hasMoreElements())
	                {
		                Attribute atr = en.nextElement();
		                if(null != atr)
		                {
		            		// Write attribute's Id in debug output
		            		DebugHelper.println("ID["+i+"]="+atr.getID());
		            		DebugHelper.traceln("["+i+"]="+atr);
		            		// Whole attributes are kept, so callers can choose which value to
		            		// read; search reads only the first.
		            		search_result.add(atr);
		                }
	                }
		        }
		        
		        return search_result;
			}
			catch(NamingException e)
			{
				// Throw more informative exception
                String msg = "Помилка з'єднання із сервером LDAP";
                Throwable e_root = e.getRootCause();
                if (null != e_root) msg += ": "+e_root.getLocalizedMessage();
                msg += ": "+e.getExplanation();
                if (DebugHelper.debugging())
                {
                	DebugHelper.traceln("LDAP search failed, exception info follows ");
                    DebugHelper.println(e);
                }
                // Close, set to null, and retry if possible
                if (ldap_ctx != null)
                {
	                try {
	                	ldap_ctx.close();
	                }
	                catch (NamingException ee)
	                {
	                	DebugHelper.println("Ошибка закрытия соединения с LDAP: "+ee);
	                }
                }
                ldap_ctx = null;
                // Same policy as search_raw: three attempts for CommunicationException, immediate
                // failure for others.
                if (e instanceof CommunicationException) if (--retries_remained > 0) continue;
                throw new CCX509CertificateLoadException(msg, e);
			}
		}

	}

	/**
	 * Two lookups: the entry's cipherX509ActiveKeyID value is read as a subject key identifier,
	 * then the certificate with that key ID is fetched.
	 */
	public CCX509Certificate findActiveCertificate(CCX509CertificateSelector sel) throws CCX509CertificateLoadException
	{
	    String[] attributes = {"cipherX509ActiveKeyID"};
	    Collection<byte[]> foundActive = search(sel, attributes);
	    if (foundActive.isEmpty()) return null;
        // Only the first active key ID is used when several entries or values match.
        byte[] subjectKeyID = foundActive.iterator().next();
        
        // Returns null if no certificate carries that key ID or the first match does not parse.
        CCX509Certificate cert = getCertBySubjectKeyID(subjectKeyID);
        return cert;
	}

	/**
	 * Collects every active key ID returned for the selector, one per returned binary value,
	 * without resolving them to certificates.
	 */
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel) throws CCX509CertificateLoadException
	{
        ArrayList<KeyIdentifier> listID = new ArrayList<KeyIdentifier>();

        String[] attributes = {"cipherX509ActiveKeyID"};
        Collection<byte[]> foundActive = search(sel, attributes);
        if (!foundActive.isEmpty())
        {
	        Iterator<byte[]> en = foundActive.iterator();
	        while (en.hasNext())
	        {
		        byte[] id = en.next();
		        // Each raw byte value is wrapped as is; nothing checks its length or content.
		        listID.add(new KeyIdentifier(id));
	        }
        }

        return listID;
	}

	/**
	 * Fetches the CRL entry named by crlFilter and parses the first binary value as a DSTU CRL;
	 * null when the directory returns none.
	 */
	public DSTUCrl getCRL() throws CCX509CRLException
	{
	    String filter = crlFilter;
		String[] attributes = crlAttributes;
	    try {
			Collection<byte[]> foundActive = search(filter, attributes);
		    if (foundActive.isEmpty()) return null;
		    // Only the first value is used, whether it came from certificateRevocationList or
		    // authorityRevocationList.
		    byte[] buffer = foundActive.iterator().next();
		    ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		    try
		    {
		    	// A malformed encoding surfaces as IllegalArgumentException and is rethrown as
		    	// CCX509CRLException.
		    	return DSTUCrl.getInstance(is);
		    }
		    catch(IllegalArgumentException e)
		    {
		    	throw new CCX509CRLException(e.getMessage(), e);
		    }
		} catch (CCX509CertificateLoadException e) {
			// Search failures, including exhausted retries, are reported as CRL errors with the
			// load exception as cause.
			throw new CCX509CRLException("Помилка завантаження списку відкликаних сертифікатів: "+e.getMessage(), e);
		}
	}
	
	/**
	 * Both RDN orders of the issuer are OR-ed because a directory may store the name either way;
	 * the serial is written in decimal, e.g. serial 255 gives "(x509serialNumber=255)".
	 */
	public static String createFilterFromIssuerX509NameAndSerial(
			X509Name issuerX509Name,
			BigInteger serial
	)
	{
		// match the issuer name in both reversed and direct RDN order
		String filter = String.format(
				"(&(|(x509issuer=%s)(x509issuer=%s))(x509serialNumber=%s))",
				escape_value(issuerX509Name.toString(true, X509Name.DefaultSymbols)),
				escape_value(issuerX509Name.toString(false, X509Name.DefaultSymbols)),
				serial.toString()
			);
		return filter;
	}
	/**
	 * Searches by issuer and serial first, then by serial alone, and returns the first parsed
	 * certificate whose issuer equals the requested one.
	 */
	public CCX509Certificate get_certificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException
	{
		X509Name issuerX509Name = X509NameUtils.toX509Name(issuer);
		String filter = createFilterFromIssuerX509NameAndSerial(issuerX509Name, serial);
        Collection<byte[]> foundAttrs = search(filter, certificateAttributes);
        // The serial-only retry can return certificates of other issuers; the equality check in
        // the loop filters them out.
        if (foundAttrs.isEmpty())
        {
        	// Serial numbers are BigInteger decimals, so no escaping is needed in this filter.
        	filter = "(x509serialNumber="+serial.toString()+")";	// Try to search certificates without specifying issuer.
        	foundAttrs = search(filter, certificateAttributes);
        	if ( foundAttrs.isEmpty() ) return null;
        }

		Iterator<byte[]> en = foundAttrs.iterator();
        while(en.hasNext())
        {
        	// loop through possible found certificates.
        	// return as soon as it comes to the certificate with matching issuer.
        	// if issuer is null return the first found certificate

	        byte[] byCert = en.next();
	        CCX509Certificate cert;
			try {
				cert = CCX509Certificate.getInstance(byCert);
            	// With a null issuer the first certificate that parses is returned without
            	// comparing issuers.
            	if (null == issuer) return cert; 
	       		X509Name foundCertIssuerX509Name = cert.getCertificate().getIssuer();
	       		// X509Name.equals compares the parsed names, so a match here does not depend on
	       		// which RDN order the filter matched.
	       		if(issuerX509Name.equals(foundCertIssuerX509Name))
	       		{
		       		return cert;
	       		}
			} catch (CertificateParsingException e) {
				DebugHelper.println("Поимлка у форматі сертифікату: "+e);
				DebugHelper.println(e);
			}
        }
        
        // Also reached when certificates were found but none had the requested issuer or all
        // failed to parse.
        return null;	// Nothing found.
	}

	/**
	 * Matches the subject in both RDN orders and, when a date is given, also requires the date to
	 * fall inside the validity period; the attribute names differ only in case, which LDAP
	 * ignores.
	 */
	public static String createFilterFromSubjectAndDate(
			X509Name subjectX509Name,
			Date date
	)
	{
		String filter;
		// Without a date the filter matches every certificate of the subject, current or expired.
		if( null == date)
		{
			filter = String.format(
					"(|(x509subject=%s)(x509subject=%s))",
					escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
					escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols))
				);
		}
		else
		{
		    // The GeneralizedTime string is compared with <= and >=, so a date equal to either
		    // bound still matches.
		    String date_str = new DERGeneralizedTime(date).getTimeString();
		    filter = String.format(
					"(&(|(x509subject=%s)(x509subject=%s))(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s))",
					escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
					escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols)),
					date_str,
					date_str
				);
		}
		return filter;
    }

	/**
	 * Searches a full LDAP URL on a new, anonymous context with no timeouts, and returns one
	 * result per binary value of each allowed attribute; a null constraint array allows all
	 * attributes.
	 */
	public static List<LdapSearchResultAttribute> searchUrl(String url, String[] attributeNameConstraints) throws NamingException
	{
		if (DebugHelper.debugging()) {
			DebugHelper.println("Searching LDAP URL: " + url);
		}
		List<LdapSearchResultAttribute> searchResult = null;
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_PROVIDER);
        // Required in order to get JRE to transparently handle the 'ldap:' and 'ldaps:' URLs
        props.put(Context.URL_PKG_PREFIXES, URL_CONTEXT_PREFIX);
        props.put(Context.REFERRAL, REFERRALS_FOLLOW);
        // Request LDAP v3
        props.put("java.naming.ldap.version", "3");
        // request to return objects as byte[]
        props.put("java.naming.ldap.attributes.binary", binaryAttributes);

        // No PROVIDER_URL is set; the URL passed to search carries the server, resolved through
        // the URL package prefix.
        DirContext ctx = new InitialDirContext(props);
        try {
	        // Empty filter and null controls leave the query, scope and attributes to whatever the
	        // URL itself specifies.
	        NamingEnumeration<SearchResult> searchResults = ctx.search(url, "", null);
	        
	        DebugHelper.println("url: "+(String)props.get(Context.PROVIDER_URL));
	        
	        searchResult = new ArrayList<LdapSearchResultAttribute>();
	        
	        Collection<String> attributeConstrainsList = null;
	        // Constraint names are compared with String.equals in the list, so they must match
	        // case exactly and omit ";binary".
	        if (null != attributeNameConstraints)
	        {
	        	attributeConstrainsList = Arrays.asList(attributeNameConstraints);
	            if (DebugHelper.debugging()) {
	            	DebugHelper.println("constraints: " + attributeConstrainsList.toString());
	            }
	        }
	        while (searchResults.hasMore()) {
	            SearchResult sr = searchResults.next();
	
	            Attributes atrs = sr.getAttributes();
	
	            if (DebugHelper.debugging()) {
	                DebugHelper.println("SearchResults: " + sr);
	                DebugHelper.println("className=" + sr.getClassName());
	                DebugHelper.println("name=" + sr.getName());
	                DebugHelper.println("nameInNamespace=" + sr.getNameInNamespace());
	                DebugHelper.println("relative=" + sr.isRelative());
	                DebugHelper.println("Found attributes: " + atrs.size());
	            }
	            NamingEnumeration<? extends Attribute> en = atrs.getAll();
	            int attrIndex = 0;
	            while(en.hasMoreElements())
	            {
	                Attribute atr = en.nextElement();
	                if(null != atr)
	                {
	                    String attributeId = atr.getID();
	            		if (DebugHelper.debugging()) {
	                        DebugHelper.println("ID["+attrIndex +"]="+attributeId + " count: " + atr.size());
	                    }
	                    // remove ';binary' from the attribute name
	            		String attributeNormalizedId = attributeId;
	            		// The suffix is cut only when something precedes it, so
	            		// "userCertificate;binary" becomes "userCertificate" before the constraint
	            		// check.
	            		int index = attributeId.indexOf(";binary");
	                    if (index > 0) {
	                    	attributeNormalizedId = attributeId.substring(0, index);
	                    }
	
	                    // Filtering happens after the server reply, on the normalized name, so
	                    // unwanted attributes are still transferred.
	                    if ((null == attributeConstrainsList) || (attributeConstrainsList.contains(attributeNormalizedId)))
	                	{
	                    	for (int attrValueIndex = 0; attrValueIndex < atr.size(); attrValueIndex++)
	                    	{
	    	                    // Unlike search, every value of a multi-valued attribute is read
	    	                    // here, by index.
	    	                    Object valObj = atr.get(attrValueIndex);
	    	                    // String values are logged and skipped, so attributes missing from
	    	                    // binaryAttributes may yield nothing.
	    	                    if (valObj instanceof byte[]) {
	    		                    byte[] encoded = (byte[]) atr.get(attrValueIndex);
	    		                    DebugHelper.println("value["+attrValueIndex+"]:\t size="+encoded.length);
	    		    
	    		                    searchResult.add(new LdapSearchResultAttribute(attributeNormalizedId, encoded));
	    	                    }
	    	                    else
	    	                    {
	    	                    	DebugHelper.println("value["+attrValueIndex+"] has unsupported type: "+valObj.getClass().getName());
	    	                    }
	                    	}
	                    	// Counts only attributes that passed the constraints, so debug indexes
	                    	// skip rejected ones.
	                    	attrIndex++;
	                	}
	                	else
	                	{
	                		DebugHelper.println("Skipping attribute '"+attributeId+"' due to the constrains.");
	                	}
	                }
	            }	
	        }
        }
        finally {
        	// close the context to be released
			try {
				// Runs in finally so the per-call context is released even when the search or a
				// value read throws.
				ctx.close();
			}
			catch (Exception e)
			{
				DebugHelper.println("Error closing directory context: "+e.getMessage());
			}
        }

        return searchResult;
	}

	/**
	 * Builds an AND filter from whichever selector fields are set and refuses selectors that could
	 * match too broadly, before any LDAP call is made.
	 */
	public static String createFilterFromSelector(CertificateSelector selector) throws IllegalArgumentException
	{
        KeyIdentifier subjectKeyId = selector.getSubjectKeyId();
        List<String> andFilterComponents = new ArrayList<String>();
        boolean strongCriterionPresent = false;
        if (subjectKeyId != null) {
        	// every byte of the key id is written as an escaped hex value
        	StringBuilder sb = new StringBuilder();
        	// Every byte is written as a backslash and its hex form, so binary key IDs need no
        	// further escaping, whatever their values.
        	for(byte b : subjectKeyId.getBytes())
        	{
        		sb.append('\\');
        		sb.append(DSTUUtils.toHex(b));
        	}
        	String subjectKeyIdFilterElement = String.format("(x509subjectKeyIdentifier=%s)", sb.toString());
            andFilterComponents.add(subjectKeyIdFilterElement);
            // A subject key ID alone is enough to search.
            strongCriterionPresent = true;
        }
        X500Principal subject = selector.getSubject();
        X500Principal issuer = selector.getIssuer();
        BigInteger serial = selector.getSerialNumber();
        if (issuer != null) {
    		X509Name issuerX509Name = X509NameUtils.toX509Name(issuer);
    		String filter = String.format(
    				"(|(x509issuer=%s)(x509issuer=%s))",
    				escape_value(issuerX509Name.toString(true, X509Name.DefaultSymbols)),
    				escape_value(issuerX509Name.toString(false, X509Name.DefaultSymbols))
    			);
    		andFilterComponents.add(filter);
        }
        if (subject != null) {
    		X509Name subjectX509Name = X509NameUtils.toX509Name(subject);
    		String filter = String.format(
    				"(|(x509subject=%s)(x509subject=%s))",
    				escape_value(subjectX509Name.toString(true, X509Name.DefaultSymbols)),
    				escape_value(subjectX509Name.toString(false, X509Name.DefaultSymbols))
    			);
    		andFilterComponents.add(filter);
        }
        if (serial != null) {
			String filter = String.format(
					"(x509serialNumber=%s)",
					serial.toString()
				);
			andFilterComponents.add(filter);
        }
        Date validityDate = selector.getCertificateValid();
        if (null != validityDate)
        {
            String dateStr = new DERGeneralizedTime(validityDate).getTimeString();
            String filter = String.format(
					"(x509validityNotBefore<=%s)(x509ValidityNotAfter>=%s)",
					dateStr,
					dateStr
				);
            andFilterComponents.add(filter);
        }
        
        // Issuer and serial together identify one certificate, so they count as a strong
        // criterion.
        if ((issuer != null) && (serial != null))
            strongCriterionPresent = true;
        // Subject plus validity date also counts; subject alone or issuer alone does not, and then
        // the method throws.
        if ((subject != null) && (validityDate != null))
            strongCriterionPresent = true;
        if (!strongCriterionPresent) 
        	throw new IllegalArgumentException("Недостатньо інформації для пошуку сертифікатів.");
        // With key ID and serial set the result is
        // "(&(x509subjectKeyIdentifier=...)(x509serialNumber=N))"; the validity element adds two
        // comparisons inside the same AND.
        StringBuilder sb = new StringBuilder();
        // construct an AND filter
        sb.append("(&");
        for ( String filterElement : andFilterComponents)
        {
        	sb.append(filterElement);
        }
        sb.append(")");
        String filter = sb.toString();
		return filter;
	}	

	/**
	 * Searches with the filter built from the selector, parses each returned value, and keeps only
	 * certificates that selector.matches accepts.
	 */
	@Override
	public Set<? extends CCX509Certificate> getCertificates(
			CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException {
		HashSet<CCX509Certificate> foundCerts = new HashSet<CCX509Certificate>();
		// An IllegalArgumentException from a weak selector propagates before any search is run.
		String filter = createFilterFromSelector(selector);
		Collection<byte[]> searchResult = search(filter, certificateAttributes);
		for(byte[] certBytes : searchResult)
		{
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
				// The server-side filter is re-checked locally, and the HashSet collapses
				// duplicates by CCX509Certificate's equals and hashCode; parse errors are logged
				// and skipped.
				if (selector.matches(cert)) foundCerts.add(cert);
			} catch (Exception e) {
				DebugHelper.println("Error parsing certificate: "+e.toString());
			}
		}
		return foundCerts;
	}

}
