/*
 * Wraps a request for one of the proxied services as a DER SEQUENCE holding an OID that names the
 * service and an OCTET STRING carrying that service's own DER-encoded request. Senders build it
 * from an LdapProxyRequest, OcspProxyRequest or TsaProxyRequest and encode it through
 * toASN1Object. Receivers parse it with getInstance or the sequence constructor, then pick a
 * handler by get_type. The OID decides how request_bytes are read, so the two fields are always
 * set together.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.core.certs.LdapProxyRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProxyRequest;
import com.lorrivel.ccx509.core.tsa.TsaProxyRequest;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Запрос к прокси-серверу.
 * Содержит DER-кодированные данные запроса,
 * а также OID типа запроса.
 */
public class CCX509ProxyRequest extends ASN1Encodable
{
    /**
     * Holds LDAP_REQUEST, OCSP_REQUEST or TSA_REQUEST when built from a typed request. When
     * parsed, whatever OID the first element carries is accepted.
     */
    protected ASN1ObjectIdentifier request_oid;
    /**
     * Holds the inner request already DER-encoded, and get_request_bytes returns this field.
     */
    protected byte[] request_bytes;
    
    /**
     * Базовый OID для запросов к подсистемам
     * с помощью прокси-сервера.
     */
    public static final ASN1ObjectIdentifier PROXY_REQUEST_BASE_OID = 
        new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.123");

    /**
     * OID запросов к серверу каталогов
     */
    public static final ASN1ObjectIdentifier LDAP_REQUEST = 
        new ASN1ObjectIdentifier(PROXY_REQUEST_BASE_OID + ".1");
    
    /**
     * OID запросов к OCSP
     */
    public static final ASN1ObjectIdentifier OCSP_REQUEST = 
        new ASN1ObjectIdentifier(PROXY_REQUEST_BASE_OID + ".2");

    /**
     * OID запросов к TSA
     */
    public static final ASN1ObjectIdentifier TSA_REQUEST = 
        new ASN1ObjectIdentifier(PROXY_REQUEST_BASE_OID + ".3");
       
    /**
     * @return OID запроса
     */
    public ASN1ObjectIdentifier get_type() {
        return request_oid;
    }
    
    /**
     * @return байты данных запроса 
     */
    public byte[] get_request_bytes() {
        return request_bytes;
    }
        
    /**
     * Преобразует объект в экземпляр CCX509ProxyRequest.
     * @return CCX509ProxyRequest экземпляр или <code>null</code>, если obj равно null.
     * @throws IllegalArgumentException
     */
    public static CCX509ProxyRequest getInstance(Object obj) throws IllegalArgumentException
    {
        // A null input gives null rather than an exception, so callers must check the result.
        if (obj == null)
            return null;
        
        if (obj instanceof CCX509ProxyRequest)
            return (CCX509ProxyRequest) obj;
        
        if (obj instanceof ASN1Sequence)
            return new CCX509ProxyRequest((ASN1Sequence) obj);
        
        // Only the first ASN.1 object in the array is read. Empty input makes readObject return
        // null, which is turned into an IOException and then an IllegalArgumentException; a
        // non-sequence object fails the cast with the same result.
        if (obj instanceof byte[])
        {
            try {
                ASN1InputStream ais = new ASN1InputStream((byte[]) obj);
                ASN1Sequence seq = (ASN1Sequence) ais.readObject();
                if (seq == null)
                    throw new IOException("EOF");
                return new CCX509ProxyRequest((ASN1Sequence) seq);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Неприпустимий формат запиту до проксі.", e);
            }
            catch (ClassCastException e)
            {
                throw new IllegalArgumentException("Неприпустимий формат запиту до проксі.", e);
            }
        }
        
        // Any other type is rejected, with its class name in the message.
        throw new IllegalArgumentException("Невідомий об'єкт у запиті до проксі: " + obj.getClass().getName());
    }

    /**
     * Конструктор из ASN1Sequence.
     * @param seq
     * @throws IllegalArgumentException 
     */
    public CCX509ProxyRequest(ASN1Sequence seq) throws IllegalArgumentException
    {
        // Elements beyond the second are ignored.
        if (seq.size() < 2) {
            throw new IllegalArgumentException("Непристима кількість об'єктів у запиті до проксі: " + seq.size());
        }
        // The first element must be an OID, and the second an OCTET STRING.
        DEREncodable obj = seq.getObjectAt(0);
        if (obj instanceof ASN1ObjectIdentifier) {
            request_oid = (ASN1ObjectIdentifier) obj;
        }
        else {
            throw new IllegalArgumentException("Неприпустимий ідентифікатор формата у запиті до проксі: " +
            		obj.getClass().getName());
        }
        obj = seq.getObjectAt(1);
        if (obj instanceof DEROctetString) {
            DEROctetString ostr = (DEROctetString) obj;
            request_bytes = ostr.getOctets();
        }
		else
			throw new IllegalArgumentException("CCX509ProxyRequest: невідомий об'єкт у запиті до проксі: " +
					obj.getClass().getName());
    }
    
    /**
     * Конструктор для запроса к серверу каталогов.
     * @param request
     */
    public CCX509ProxyRequest(LdapProxyRequest request) {
        // Each typed constructor sets the matching OID and stores the inner request's DER
        // encoding. LDAP_REQUEST is the base OID's dotted form with .1 appended, giving
        // 1.3.6.1.4.1.7845.123.1.
        this.request_oid = LDAP_REQUEST;
        this.request_bytes = request.getDEREncoded();
    }
    
    /**
     * Конструктор для запроса к OCSP.
     * @param request
     */
    public CCX509ProxyRequest(OcspProxyRequest request) {
        this.request_oid = OCSP_REQUEST;
        this.request_bytes = request.getDEREncoded();
    }
    
    /**
     * Конструктор для запроса к TSA.
     * @param request
     */
    public CCX509ProxyRequest(TsaProxyRequest request) {
        this.request_oid = TSA_REQUEST;
        this.request_bytes = request.getDEREncoded();
    }
    
    @Override
    public DERObject toASN1Object()
    {
        // Writes the fields in the order the sequence constructor reads them, so encoding and
        // parsing round-trip.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(request_oid);
        v.add(new DEROctetString(request_bytes));
        return new DERSequence(v);
    }
}
