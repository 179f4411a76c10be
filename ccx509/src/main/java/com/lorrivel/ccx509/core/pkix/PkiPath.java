package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Список сертифікатів PkiPath.
 * 
 */
public class PkiPath extends ASN1Encodable {

    /**
     * Парсинг ASN1 об'єкта з сертифікатами до списку сертифікатів у порядку
     * їх розміщення в об'єкті.
     * 
     * @param obj ASN1 об'єкт. 
     * @return список сертифікатів.
     * @throws IllegalArgumentException помилка формату списку сертифікатів.
     */
    public static List<? extends CCX509Certificate> parse(DEREncodable obj) throws IllegalArgumentException {
        
        // Only a SEQUENCE is accepted, and null also fails here. An empty sequence gives an empty
        // list.
        if ( !(obj instanceof ASN1Sequence) ) {
            throw new IllegalArgumentException("PkiPath: Неприпустимий формат списку сертифікатів");
        }
        
        ASN1Sequence seq = (ASN1Sequence)obj;
        ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();
        Enumeration<DEREncodable> en = seq.getObjects();

        while (en.hasMoreElements()) {
            DEREncodable o = en.nextElement();
            // Elements are converted in sequence order. Any failure propagates and discards the
            // whole list.
            CCX509Certificate cert = CCX509Certificate.getInstance(o);
            certList.add(cert);
        }
        
        return certList;
        
    }
    
    /**
     * Парсинг ASN1 об'єкта з сертифікатами до списку сертифікатів у порядку
     * їх розміщення в об'єкті.
     * 
     * @param is потік ASN1 об'єкта. 
     * @return список сертифікатів.
     * @throws IllegalArgumentException помилка формату списку сертифікатів.
     * @throws IOException помилка читання блобу. 
     */
    public static List<? extends CCX509Certificate> parse(InputStream is) throws IllegalArgumentException, IOException {
        
        // Only the first object is read. Closing ais in finally also closes the caller's stream,
        // even when parsing throws. Empty input gives null, which parse rejects.
        ASN1InputStream ais = new ASN1InputStream(is);
        try {
            DERObject obj = ais.readObject();
            return parse(obj);
        } finally {
            ais.close();
        }
        
    }

    /**
     * Парсинг ASN1 об'єкта з сертифікатами до списку сертифікатів.
     * 
     * @param bytes масив байтів ASN1 об'єкта. 
     * @return список сертифікатів.
     * @throws IllegalArgumentException помилка формату списку сертифікатів.
     */
    public static List<? extends CCX509Certificate> parse(byte[] bytes) throws IllegalArgumentException {
        
        try {
            return parse(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            // IOException is wrapped so that byte-array callers see only IllegalArgumentException.
            throw new IllegalArgumentException("Неприпустимий формат списку сертифікатів PkiPath.", e);
        }
        
    }
    
    /**
     * Фабрика об'єктів.
     * 
     * @param obj об'єкт кандидат.
     * @return повертає переданий об'єкт або новий екземпляр.
     * @throws IllegalArgumentException помилка формату списку сертифікатів.
     */
    public static PkiPath getInstance(Object obj) throws IllegalArgumentException {

        if ((obj == null) || (obj instanceof PkiPath)) {
            // null is returned as null, and an existing PkiPath is returned unchanged.
            return (PkiPath)obj;
        }

        if (obj instanceof InputStream) {
            try {
                List<? extends CCX509Certificate> certList = parse((InputStream)obj);
                return new PkiPath(certList);
            } catch (IOException e) {
                throw new IllegalArgumentException("Неприпустимий формат списку сертифікатів PkiPath.", e);
            }
        }

        // This branch must stay before the byte[] check, since raw arrays are not DEREncodable.
        if (obj instanceof DEREncodable) {
            List<? extends CCX509Certificate> certList = parse((DEREncodable)obj);
            return new PkiPath(certList);
        }

        if (obj instanceof byte []) {
            List<? extends CCX509Certificate> certList = parse((byte[])obj);
            return new PkiPath(certList);
        }
        
        throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці PkiPath: " + obj.getClass().getName() );
        
    }

    /**
     * Хеш-код.
     */
    private final int hashCodeValue;
    
    /**
     * Список сертифікатів.
     */
    private List<CCX509Certificate> pkiPath = new ArrayList<CCX509Certificate>();

    /**
     * Пустий PkiPath.
     */
    public PkiPath() {
        // The empty list is wrapped so that even an empty path cannot be modified.
        pkiPath = Collections.unmodifiableList(pkiPath);
        hashCodeValue = pkiPath.hashCode();
    }
    
    /**
     * Конструктор з колекцією сортованих (кореневий -> кінцевий) сертифікатів.
     * 
     * @param path список сертифікатів.
     */
    public PkiPath(Collection<? extends CCX509Certificate> path) {
        // The list is copied and then wrapped, so caller changes never show. The hash can be
        // computed once because the list cannot change afterwards.
        pkiPath = new ArrayList<CCX509Certificate>(path);
        pkiPath = Collections.unmodifiableList(pkiPath);
        hashCodeValue = pkiPath.hashCode();
    }

    /**
     * Конструктор з колекцією сортованих сертифікатів (кореневий -> проміжний), 
     * та кінцевим користувацьким сертифікатом.
     * 
     * @param path список сертифікатів.
     * @param endUserCert кінцевий сертифікат.
     */
    public PkiPath(Collection<? extends CCX509Certificate> path, CCX509Certificate endUserCert) {
        pkiPath = new ArrayList<CCX509Certificate>(path);
        // The end certificate always becomes the last element, after the given path.
        pkiPath.add(endUserCert);
        pkiPath = Collections.unmodifiableList(pkiPath);
        hashCodeValue = pkiPath.hashCode();
    }
    
    /**
     * Сертифікати у порядку, в якому їх передано до PkiPath.
     * 
     * @return незмінний список сертифікатів.
     */
    public List<? extends CCX509Certificate> getCertificates() {
        return pkiPath;
    }

    /**
     * Визначення чи PkiPath сортований вірно: ім'я видавця кожного наступного
     * сертифіката дорівнює імені суб'єкта попереднього.
     * 
     * Наприклад: 
     * <code>next.getIssuerX500Principal().equals(current.getSubjectX500Principal())</code>
     * 
     * @return чи PkiPath сортований вірно. 
     */
    public boolean isSorted() {

        // A path with zero or one certificate is always treated as sorted.
        if (pkiPath.size() < 2) return true;

        int index = 0;
        // For [root, ca, user], this checks that ca's issuer equals root's subject, then that
        // user's issuer equals ca's subject. It stops at size - 1 so index + 1 stays in range.
        while (index < (pkiPath.size() - 1) ) {
            
            CCX509Certificate cert = pkiPath.get(index);
            CCX509Certificate certNext = pkiPath.get(index + 1);
            
            X500Principal subject = cert.getSubjectX500Principal();
            X500Principal issuer = certNext.getIssuerX500Principal();
            
            // Only names are compared. Signatures are not checked.
            if (!issuer.equals(subject)) return false;
            
            index++;
            
        }

        return true;

    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        
        if (other == null) {
            return false;
        }
        
        if (! (other instanceof PkiPath)) {
            return false;
        }
        
        PkiPath right = (PkiPath)other;
        
        // Equal means the same certificates in the same order. Equal lists have equal hashes, so
        // the cached hashCodeValue stays consistent.
        return pkiPath.equals(right.pkiPath);
        
    }

    /* (non-Javadoc)
     * @see ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()
     */
    @Override
    public DERObject toASN1Object() {
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        
        for (CCX509Certificate cert : pkiPath) {
            v.add(cert);
        }

        // A SEQUENCE keeps certificate order, unlike the sorted DERSet.
        return new DERSequence(v);
    }

    /* (non-Javadoc)
     * @see ply.bouncycastle.asn1.ASN1Encodable#hashCode()
     */
    @Override
    public int hashCode() {
        return hashCodeValue;
    }
    
}
