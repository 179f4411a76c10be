/*
 * Builds or parses an RFC 3161 time-stamp request for a document hash and keeps that hash next to
 * the request. The public constructors build a MessageImprint from a hash algorithm identifier and
 * the hash. They optionally add a random 128-bit nonce and a certReq flag, and leave the policy
 * and extensions empty. getInstance and the sequence constructor parse an existing request
 * instead. getEncoded gives the DER bytes, while getHash and getNonce expose the stored imprint
 * hash and the nonce value.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.ixrodor.security.G28147Sblock;

import java.io.IOException;
import java.math.BigInteger;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBoolean;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.DSTUSblockObject;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.tsp.TimeStampReq;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Клас, що зберігає в собі запит на метку часу.
 *
 */
public class CCX509TimeStampRequest
{
    private TimeStampReq tsRequest;
    /**
     * Same bytes as the request's message imprint; every constructor sets it.
     */
    private byte[] hash;

    public static CCX509TimeStampRequest getInstance(Object o)
    {
        if (o == null) return null;

        if (o instanceof CCX509TimeStampRequest)
        {
            return (CCX509TimeStampRequest)o;
        }

        try
        {
            if (o instanceof ASN1Sequence)
            {
                return new CCX509TimeStampRequest((ASN1Sequence) o);
            }
            else if (o instanceof byte[])
            {
                // Only the first ASN.1 object in the array is read. An empty array gives a null
                // object, which ends in IllegalArgumentException.
                ASN1InputStream ais = new ASN1InputStream((byte[]) o);
                ASN1Sequence seq = (ASN1Sequence) ais.readObject();
                ais.close();

                if (seq == null)
                {
                    throw new IllegalArgumentException("Неприпустимий формат запиту на позначку часу.");
                }

                return new CCX509TimeStampRequest(seq);
            }
            else
            {
                throw new IllegalArgumentException("CCX509TimeStampRequest: Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Неприпустимий формат запиту на позначку часу.", e);
        }
    }

    /**
     * Ініціалізувати об'єкт.
     *
     * @param seq The ASN1 sequence holding the timeStampRequest.
     */
    protected CCX509TimeStampRequest(ASN1Sequence seq)
    {
        try
        {
            // A structure that does not fit TimeStampReq shows up as ClassCastException and is
            // reported as IllegalArgumentException, like the other parse errors.
            tsRequest = new TimeStampReq(seq);
            hash = tsRequest.getMessageImprint().getHashedMessage();
        }
        catch (ClassCastException e)
        {
            throw new IllegalArgumentException("Неприпустимий формат запиту на позначку часу.", e);
        }
    }

    protected CCX509TimeStampRequest(G28147Sblock sblock, byte[] hash)
    {
        DSTUSblockObject sblockObj = new DSTUSblockObject(sblock);
        // The hash algorithm identifier carries the S-block as its parameters, unlike the
        // two-argument public constructor, whose identifier has none.
        AlgorithmIdentifier hashAlgID = new AlgorithmIdentifier(DSTUObjectIdentifiers.gost34311hash, sblockObj);
        MessageImprint msgImprint = new MessageImprint(hashAlgID, hash);
        // new BigInteger(128, random) gives a nonnegative nonce below 2 to the power 128; certReq
        // is left out.
        tsRequest = new TimeStampReq(msgImprint, null, new DERInteger(new BigInteger(128, new DSTUSecureRandom())), null, null);
        this.hash = hash;
    }

    /**
     * Создание запроса на штамп времени
     * @param hash хэш документа
     * @param reqCert следует ли запросить сертификаты
     */
    public CCX509TimeStampRequest(byte[] hash, boolean reqCert) {
        // Uses the gost34311hash identifier with no parameters.
        this(new AlgorithmIdentifier(DSTUObjectIdentifiers.gost34311hash), hash, reqCert);
    }

    /**
     * Создание запроса на штамп времени
     * @param hashAlgId id алгоритма хэш-функции
     * @param hash хэш документа
     * @param reqCert следует ли запросить сертификаты
     */
    public CCX509TimeStampRequest(AlgorithmIdentifier hashAlgId, byte[] hash, boolean reqCert){
        MessageImprint msgImprint = new MessageImprint(hashAlgId, hash);
        // certReq is included only when true; when reqCert is false, the field is left out.
        tsRequest = new TimeStampReq(msgImprint, null, new DERInteger(new BigInteger(128, new DSTUSecureRandom())),
                reqCert ? new DERBoolean(true) : null, null);
        this.hash = hash;
    }

    /**
     * Создание запроса на штамп времени
     * @param hashAlgId id алгоритма хэш-функции
     * @param hash хэш документа
     * @param reqCert следует ли запросить сертификаты
     * @param addNonce нужно ли добавить поле-нонс (одноразовое случайное значение)
     */
    public CCX509TimeStampRequest(AlgorithmIdentifier hashAlgId, byte[] hash, boolean reqCert, boolean addNonce) {
        MessageImprint msgImprint = new MessageImprint(hashAlgId, hash);
        // With addNonce false, the request has no nonce field and getNonce returns null.
        tsRequest = new TimeStampReq(msgImprint, null, addNonce ? new DERInteger(new BigInteger(128, new DSTUSecureRandom())) : null,
                reqCert ? new DERBoolean(true) : null, null);
        this.hash = hash;
    }

    public byte[] getEncoded() {
        return tsRequest.getDEREncoded();
    }

    public byte[] getHash() {
        return hash;
    }

    public BigInteger getNonce() {
        // The nonce comes from the stored request, so a parsed request reports whatever nonce the
        // sender put in, or null.
        DERInteger nonce = tsRequest.getNonce();

        if (nonce == null)
        {
            return null;
        }

        return nonce.getValue();
    }
}
