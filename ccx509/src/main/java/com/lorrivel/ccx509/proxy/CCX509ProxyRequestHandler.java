/*
 * Routes a client's encoded proxy request to an LDAP, OCSP or TSA handler and returns that
 * handler's encoded reply. The constructor builds each handler only when its server setting is
 * present, and leaves the rest null. dispatch_proxy_request parses the request into a type OID and
 * inner bytes, then forwards the inner bytes by type. A missing handler, an unknown type or an
 * IllegalArgumentException is answered with a DER-encoded error message rather than an exception.
 * close() shuts down the handlers and marks the object closed, and later dispatches throw.
 */
package com.lorrivel.ccx509.proxy;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.certs.LdapProxyResponse;
import com.lorrivel.ccx509.core.ocsp.OcspProxyResponse;
import com.lorrivel.ccx509.core.proxy.CCX509LdapProxyRequestHandler;
import com.lorrivel.ccx509.core.proxy.CCX509OcspProxyRequestHandler;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.proxy.CCX509TsaProxyRequestHandler;
import com.lorrivel.ccx509.core.tsa.TsaProxyResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.Properties;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * Диспетчер запросов прокси.
 */
public class CCX509ProxyRequestHandler
{
    /**
     * Each handler is non-null only if its setting was given at construction, and dispatch checks
     * for null before each use.
     */
    protected CCX509LdapProxyRequestHandler ldap_proxy;
    protected CCX509OcspProxyRequestHandler ocsp_proxy;
    protected CCX509TsaProxyRequestHandler tsa_proxy;

    public static final String PROP_IGNORE_CLIENT_LDAP_CREDENTIALS = "IgnoreClientLdapCredentials";

    /**
     * Set only by close(), and checked at the start of each dispatch.
     */
    protected boolean context_closed = false;

    public CCX509ProxyRequestHandler(Properties cfg) throws CCX509ConfigException
    {
        // Создаем LDAP-прокси, если определен адрес сервера LDAP.
        String ldap_server = cfg.getProperty("LDAPServer");
        // A missing key and an empty value both leave the LDAP handler null.
        if (ldap_server != null && ldap_server.length() > 0)
        {
             ldap_proxy = new CCX509LdapProxyRequestHandler(cfg);
        }

        // Создаем OCSP-прокси, если настроен адрес сервера OCSP.
        String ocsp_server = cfg.getProperty("OCSP");
        if (ocsp_server != null && ocsp_server.length() > 0)
        {
            ocsp_proxy = new CCX509OcspProxyRequestHandler(cfg);
        }

        // Создаем TSA-прокси, если настроен адрес сервера TSA.
        String tsa_server = cfg.getProperty("TSA");
        if (tsa_server != null && tsa_server.length() > 0)
        {
            tsa_proxy = new CCX509TsaProxyRequestHandler(cfg);
        }
    }

    /**
     * Returns DER bytes in every handled case: a handler's reply, a service-specific "not
     * configured" response, or a SEQUENCE holding one UTF8String for unknown types and argument
     * errors.
     */
    public byte[] dispatch_proxy_request(byte [] proxy_request_bytes)
    {
        // close() nulls all handlers, so without this check a closed object would still answer
        // with "not configured" replies instead of failing.
        if (context_closed)
        {
            throw new CCX509RuntimeException("Контекст проксі було закрито.");
        }

        try
        {
            // Разбираем запрос клиента.
            CCX509ProxyRequest proxy_request = CCX509ProxyRequest.getInstance(proxy_request_bytes);
            ASN1ObjectIdentifier request_type = proxy_request.get_type();
            byte [] request_bytes = proxy_request.get_request_bytes();

            // The type is compared by OID equality against the three constants, and any other OID
            // falls to the final branch.
            if (request_type.equals(CCX509ProxyRequest.LDAP_REQUEST))
            {
                // The error reply uses the response type of the requested service, so the client
                // gets an answer of the kind it expected.
                if (ldap_proxy == null)
                {
                    LdapProxyResponse response = new LdapProxyResponse("LDAP проксі не зконфігуровано.");
                    return response.getDEREncoded();
                }
                return ldap_proxy.process_request(request_bytes);
            }

            else if (request_type.equals(CCX509ProxyRequest.OCSP_REQUEST))
            {
                if (ocsp_proxy == null)
                {
                    OcspProxyResponse response = new OcspProxyResponse("OCSP проксі не зконфігурировано.");
                    return response.getDEREncoded();
                }
                return ocsp_proxy.process_request(request_bytes);
            }

            else if (request_type.equals(CCX509ProxyRequest.TSA_REQUEST))
            {
                if (tsa_proxy == null)
                {
                    TsaProxyResponse response = new TsaProxyResponse("TSA проксі не зконфігурировано.");
                    return response.getDEREncoded();
                }
                // The TSA handler is reached through process_tsa_request, not process_request.
                return tsa_proxy.process_tsa_request(request_bytes);
            }

            else
            {
                // The unknown OID is logged in dotted form before the generic error reply is
                // built.
                DebugHelper.println("CCX509ProxyRequestHandler: неизвестный тип запроса: " + request_type.getId());

                // Вернем строку с сообщением клиенту прокси об ошибке в ответ на неизвестный запрос.
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DERUTF8String("Запрос цього типу не підтримується."));
                DERSequence seq = new DERSequence(v);
                return seq.getDEREncoded();
            }
        }
        catch (IllegalArgumentException e)
        {
            // Parse and handler errors of this type become a one-string SEQUENCE carrying the
            // exception message, while other exceptions propagate to the caller.
            DebugHelper.println("CCX509ProxyRequestHandler: " + e.getMessage());

            // Вернем строку с сообщением клиенту прокси об ошибке.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERUTF8String(e.getMessage()));
            DERSequence seq = new DERSequence(v);
            return seq.getDEREncoded();
        }
    }

    /**
     * Closes each configured handler, then drops the references and sets the closed flag. A second
     * call closes nothing, since the fields are already null.
     */
    public void close()
    {
        if (ldap_proxy != null)
        {
            ldap_proxy.close();
        }

        if (ocsp_proxy != null)
        {
            ocsp_proxy.close();
        }

        if (tsa_proxy != null)
        {
            tsa_proxy.close();
        }

        // Clearing the fields after closing keeps a closed handler from being used again.
        ldap_proxy = null;
        ocsp_proxy = null;
        tsa_proxy = null;

        context_closed = true;
    }

    public boolean isClosed()
    {
        return context_closed;
    }
}
