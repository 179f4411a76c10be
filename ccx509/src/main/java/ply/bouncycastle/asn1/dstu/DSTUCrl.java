/*
 * Wraps one parsed certificate revocation list and exposes its signed part, revoked entries,
 * issuer key identifier, issuer name, list number and a signature check against a DSTU public key.
 * getInstance picks a constructor by input type: raw bytes, an already parsed sequence, or a
 * stream it reads itself. Each constructor parses a CertificateList and caches its signed part,
 * entries and extensions. It rejects the list with a CRLException unless the extensions exist and
 * contain an authority key identifier. After that the getters only read cached fields, except
 * get_serial, which fills crl_number on first success.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CRLException;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OutputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.CertificateList;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Класс для роботы с списками отклнаных сертификатов формата dstu
 *
 *
 * <pre>
 *  CertificateList  ::=  SEQUENCE  {
 *       tbsCertList          TBSCertList,
 *       signatureAlgorithm   OBJECT IDENTIFIER,
 *       signature            BIT STRING  }
 *
 *    TBSCertList  ::=  SEQUENCE  {
 *         version                 INTEGER OPTIONAL, -- if present, must be v2
 *         signature               OBJECT IDENTIFIER,
 *         issuer                  Name,
 *         thisUpdate              Time,
 *         nextUpdate              Time OPTIONAL,
 *         revokedCertificates     SEQUENCE OF SEQUENCE  {
 *              userCertificate         CertificateSerialNumber,
 *              revocationDate          Time,
 *              crlEntryExtensions      Extensions OPTIONAL        -- if present, must be v2 },
 *         crlExtensions           [0] EXPLICIT Extensions OPTIONAL -- if present, must be v2 }
 * </pre>
 */
public class DSTUCrl extends ASN1Encodable
{
    /**
     * Parsed list as a whole; verifySign and toASN1Object read it directly instead of the cached
     * parts below.
     */
    CertificateList crl;
    TBSCertList tbsCrl;
    /**
     * Always set once construction succeeds, because every constructor throws before this point
     * when the extension is absent.
     */
    AuthorityKeyIdentifier aId;
    X509Extensions extensions;
    TBSCertList.CRLEntry[] revoked;
    /**
     * Cache for get_serial; stays null until a cRLNumber extension is found and parsed.
     */
    BigInteger crl_number;

    /**
     * Метод сприймає дані у форматі відповідному ply.bouncycastle.asn1.dstu.DSTUCrl
     * @param obj
     * @return новий об'єкт класу ply.bouncycastle.asn1.dstu.DSTUCrl
     */
    public static DSTUCrl getInstance(Object obj)
    {
        // An existing instance is returned as is, not copied.
        if (obj instanceof DSTUCrl)
        {
            return (DSTUCrl)obj;
        }

        // Checked exceptions from the constructors and cast failures are all turned into
        // IllegalArgumentException, so callers see a single unchecked type.
        try{
            if(obj instanceof byte[])
                return new DSTUCrl((byte[]) obj);

            if (obj instanceof ASN1Sequence)
                return new DSTUCrl((ASN1Sequence)obj);

            // The stream branch reads the first DER object itself and calls the sequence
            // constructor, rather than the stream constructor. A first object that is not a
            // sequence fails the cast and lands in the ClassCastException handler.
            if (obj instanceof InputStream){

                ASN1InputStream inStr = new ASN1InputStream((InputStream)obj);

                ASN1Sequence seq = (ASN1Sequence)inStr.readObject();

                inStr.close();

                // readObject returns null when the stream holds no object, for example an empty
                // stream.
                if(seq == null) throw new IllegalArgumentException("Неприпустимий формат списку відкликаних сертифікатів.");

                return new DSTUCrl(seq);
            }
         }
        catch (CRLException cex) {
            throw new IllegalArgumentException(cex);
        }
        catch (IOException e){
            throw new IllegalArgumentException("Помилка завантаження списку відкликаних сертифікатів.", e);
        }
        catch (ClassCastException clex){
            throw new IllegalArgumentException("Неприпустимий формат списку відкликаних сертифікатів.", clex);
        }

        // Reached for any type not matched above, such as a String or File.
        throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці CRL: "+obj.getClass().getName());
    }

    /**
     * Збудова об'єкта з даних потоку
     * @throws CRLException
     */
    DSTUCrl(final InputStream inStream) throws CRLException
    {
        try {
            // Only the first DER object is read; any bytes after it are ignored.
            try (ASN1InputStream in = new ASN1InputStream(inStream)) {
                ASN1Sequence seq = (ASN1Sequence) in.readObject();

                if (seq == null)
                    throw new CRLException("Неприпустимий формат списку відкликаних сертифікатів.");

                crl = CertificateList.getInstance(seq);
            }

            // These cached values are read before the extension check, so they are set even if
            // that check throws.
            tbsCrl = crl.getTBSCertList();
            revoked = crl.getRevokedCertificates();

            extensions = crl.getTBSCertList().getExtensions();

            if (extensions == null)
                throw new CRLException("У списку відкликаних сертифікатів відсутнє поле розширень 'extensions'.");

            X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
            if (ext == null)
                throw new CRLException("У розширеннях списку відкликаних сертифікатів відсутній ідентифікатор ключа видавця.");

            aId = AuthorityKeyIdentifier.getInstance(ext);
        }
        catch (IOException e) {
            // Read errors and the checks above all surface as CRLException; a wrong top-level type
            // arrives as a ClassCastException.
            throw new CRLException(e);
        }
        catch (ClassCastException clex){
            throw new CRLException("Неприпустимий формат списку відкликаних сертифікатів.", clex);
        }
    }

    /**
     * No reading happens here, so unlike the other two constructors there is no IOException to
     * wrap.
     */
    DSTUCrl(final ASN1Sequence seq) throws CRLException
    {
        try {
            crl = CertificateList.getInstance(seq);

            tbsCrl = crl.getTBSCertList();
            revoked = crl.getRevokedCertificates();

            extensions = crl.getTBSCertList().getExtensions();

            if (extensions == null)
                throw new CRLException("У списку відкликаних сертифікатів відсутнє поле розширень 'extensions'.");

            X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
            if (ext == null)
                throw new CRLException("У розширеннях списку відкликаних сертифікатів відсутній ідентифікатор ключа видавця.");

            aId = AuthorityKeyIdentifier.getInstance(ext);
        }
        catch (ClassCastException clex){
            throw new CRLException("Неприпустимий формат списку відкликаних сертифікатів.", clex);
        }
    }

    DSTUCrl(final byte[] crl_bytes) throws CRLException
    {
        try {
            try (ASN1InputStream in = new ASN1InputStream(crl_bytes)) {
                ASN1Sequence  seq = (ASN1Sequence)in.readObject();

                // Empty input is reported as an IOException so the handler below rewraps it as a
                // CRLException with that cause.
                if(seq == null) throw new IOException("EOF");

                crl = CertificateList.getInstance(seq);
            }

            tbsCrl = crl.getTBSCertList();
            revoked = crl.getRevokedCertificates();

            extensions = crl.getTBSCertList().getExtensions();

            if (extensions == null)
                throw new CRLException("У списку відкликаних сертифікатів відсутнє поле розширень 'extensions'.");

            X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
            if (ext == null)
                throw new CRLException("У розширеннях списку відкликаних сертифікатів відсутній ідентифікатор ключа видавця.");

            aId = AuthorityKeyIdentifier.getInstance(ext);
        }
        catch (IOException e) {
            throw new CRLException(e);
        }
        catch (ClassCastException clex){
            throw new CRLException("Неприпустимий формат списку відкликаних сертифікатів.", clex);
        }
    }
    /**
     * Повернення об'єкта TBSCertList списку відкликаних сертифікатів
     * @return objTBSCertList
     */
    public TBSCertList getTBSCertList(){
        return tbsCrl;
    }
    /**
     * Повернення набору об'єктів відкликаних сертифікатів
     * @return objCRLEntry[]
     */
    public TBSCertList.CRLEntry[] getRevokedCertificates(){
        return revoked;
    }

    /**
     * Returns the key identifier field of the issuer's authority key identifier extension.
     */
    public byte[] getIssuerKeyID(){
        return aId.getKeyIdentifier();
    }
    /**
     * Повернення виробника даного списку відкликаних сертифікатів
     * @return X500Principal
     */
    public X500Principal getIssuerX500Principal(){
        try {
            // X500Principal takes the encoded name, so the issuer Name is first written out as DER
            // bytes.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            try (ASN1OutputStream aOut = new ASN1OutputStream(bOut)) {
                aOut.writeObject(tbsCrl.getIssuer());
            }
            return new X500Principal(bOut.toByteArray());
        } catch (IOException e) {
            // An encoding failure is wrapped as unchecked, so the method signature declares no
            // IOException.
            throw new IllegalStateException("Помилка кодування DN видавця списку відкликаних сертифікатів.", e);
        }
    }

    /**
     * Метод повертає номер списку відкликаних сертифікатів (розширення cRLNumber)
     * або null, якщо його немає.
     * @return BigInteger
     */
    public BigInteger get_serial() {
        // A parsed number is reused on later calls. When the extension is missing or fails to
        // parse, the field stays null and the lookup repeats on every call.
        if(crl_number == null && extensions != null) {
            X509Extension ext = extensions.getExtension(X509Extension.cRLNumber);
            if (ext == null) return crl_number;

            try {
                // A value that is not an INTEGER fails the cast and is swallowed, so the method
                // then returns null, the same as when the extension is absent.
                crl_number = ((DERInteger) ext.getParsedValue()).getPositiveValue();
            } catch (ClassCastException | IllegalArgumentException e) {
            }
        }

        return crl_number;
    }

    public boolean verifySign(final DSTUPublicKey pubKey) {
        // реалізація перевірки цифрового підпису об'єкту
        try {
            // The engine is built without a random source and initialised with false and the key.
            // It then receives the DER encoding of the signed part, the exact bytes the signature
            // covers.
            DSTUSignEngine sgn = new DSTUSignEngine((java.security.SecureRandom) null);

            sgn.init(false, pubKey);

            sgn.update(crl.getTBSCertList().getDEREncoded());

            // сам підпис
            try (ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(crl.getSignature().getBytes()))) {
                DEROctetString osSign = (DEROctetString) aIn.readObject();

                // An empty signature body yields false rather than an exception.
                if (osSign == null)
                    return false;

                // The octets are reversed before verification. For example, bytes 01 02 03 are
                // passed to verify as 03 02 01.
                byte[] sign = DSTUUtils.reverseArray(osSign.getOctets());
                return sgn.verify(sign);
            }
        }
        catch (Exception e){
            // Any failure, including a signature that is not an OCTET STRING or a key the engine
            // refuses, becomes IllegalArgumentException. So false means only a mismatch or an
            // empty signature.
            throw new IllegalArgumentException("Помилка перевірки цифрового підпису списку відкликаних сертифікатів.", e);
        }
    }

    @Override
    public DERObject toASN1Object() {
        // Delegates to the wrapped list, so encoding this object reproduces the parsed CRL
        // structure.
        return crl.toASN1Object();
    }
}
