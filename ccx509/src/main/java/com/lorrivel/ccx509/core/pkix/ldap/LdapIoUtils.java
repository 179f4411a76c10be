/*
 * Builds the JNDI environment that LdapInputStream and LdapOutputStream hand to InitialDirContext:
 * the LDAP provider, referral following and protocol version 3, plus simple or anonymous binding
 * chosen from the principal.
 */
package com.lorrivel.ccx509.core.pkix.ldap;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * <p>Службові функції вводу/виводу для LDAP.</p>
 */
public class LdapIoUtils {

    public static Hashtable<String, Object> getEnvironment(String principal,
            String password)
    {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        props.put(Context.URL_PKG_PREFIXES, "com.sun.jndi.url");
        props.put(Context.REFERRAL, "follow");
        props.put("java.naming.ldap.version", "3");
        // These attributes come back as byte arrays, not strings; LdapInputStream keeps only
        // byte[] values, so any attribute missing from this list would be skipped there.
        props.put("java.naming.ldap.attributes.binary",
                "cipherX509ActiveKeyID "
                + "x509subjectKeyIdentifier x509authorityKeyIdentifier "
                + "userCertificate cACertificate certificateRevocationList "
                + "authorityRevocationList pkiPath");
        // A null or empty principal gives anonymous binding; otherwise a null password is sent as
        // an empty credential.
        if ((principal != null) && !principal.isEmpty()) {
            if (password == null) {
                password = "";
            }
            props.put(Context.SECURITY_AUTHENTICATION, "simple");
            props.put(Context.SECURITY_PRINCIPAL, principal);
            props.put(Context.SECURITY_CREDENTIALS, password);
        } else {
            props.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return props;
    }
}
