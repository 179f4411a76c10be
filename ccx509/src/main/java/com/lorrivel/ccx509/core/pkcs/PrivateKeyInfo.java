package com.lorrivel.ccx509.core.pkcs;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Data structure PrivateKeyInfo:
 * 
 * <code>
 * 
 * PrivateKeyInfo ::= SEQUENCE {
 *    version
 *      Version,
 *    privateKeyAlgorithm
 *      AlgorithmIdentifier {ALGORITHM-IDENTIFIER, {PrivateKeyAlgorithms}},
 *    privateKey
 *      PrivateKey {ALGORITHM-IDENTIFIER, {PrivateKeys}},
 *    attributes
 *      [0] Attributes OPTIONAL,
 *    publicKey
 *      [1] IMPLICIT PublicKey OPTIONAL
 * }
 * 
 * </code>
 */
public class PrivateKeyInfo extends ASN1Encodable
{
    /**
     * Отримати екземпляр структури PrivateKeyInfo з тегованого об'єкта.
     * Якщо структура не відповідає стандарту, генерується виключення IllegalArgumentException.
     * 
     * @param obj      тегований об'єкт, що містить послідовність структури.
     * 
     * @param explicit true, якщо тегування явне.
     * @return повертає заповнену структуру
     * @throws IllegalArgumentException якщо дані не відповідають стандарту
     */
    public static PrivateKeyInfo getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        // The tag's content is read as the PrivateKeyInfo SEQUENCE; 'explicit' says whether the
        // tag wraps it or replaces its own tag.
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }
    
    /**
     * Отримати екземпляр структури PrivateKeyInfo із закодованих бітів.
     * Якщо структура не відповідає стандарту, генерується виключення IllegalArgumentException.
     * 
     * @param obj масив байтів, потік даних, послідовність ASN1
     *            або вже готовий об'єкт PrivateKeyInfo.
     *            
     * @return повертає заповнену структуру, або повертає null,
     *         якщо obj дорівнює null
     * @throws IllegalArgumentException якщо дані не відповідають стандарту
     */
    public static PrivateKeyInfo getInstance(Object obj)
    {
        PrivateKeyInfo key = null;
        
        // A null input gives null rather than an exception. An empty array or stream also ends up
        // here, because readObject returns null when there are no bytes.
        if (obj == null)
            return null;
        
        else if (obj instanceof byte[]) {
            // Byte arrays go through the stream branch so there is one decoding path.
            ByteArrayInputStream bis = new ByteArrayInputStream((byte[])obj);
            return getInstance(bis);
        }
        
        else if (obj instanceof InputStream) {
            // Only the first ASN.1 object is read, and any trailing bytes are ignored. Closing the
            // ASN1InputStream also closes the caller's stream.
            try (ASN1InputStream ais = new ASN1InputStream((InputStream)obj)) {
                
                DERObject der = ais.readObject();
                key = getInstance(der);
                return key;
                
            } catch (IOException ioe) {
                // I/O failures are rethrown as IllegalArgumentException so callers handle one
                // exception type for bad input.
                throw new IllegalArgumentException(ioe);
            }
        }
        
        else if (obj instanceof PrivateKeyInfo) {
            return (PrivateKeyInfo)obj;
        }
        
        else if (obj instanceof ASN1Sequence) {
            // Any other decoded object, such as an integer or a set, falls through to the
            // exception below.
            return new PrivateKeyInfo((ASN1Sequence)obj);
        }
        
        throw new IllegalArgumentException("PrivateKeyInfo: непідтримуваний об'єкт у фабриці: " +
                obj.getClass().getName());
    }
    
    
    // Структура, що зберігає об'єктний ідентифікатор, та, основне,
    // параметри алгоритму приватного ключа.
    protected AlgorithmIdentifier privateKeyAlgId;
    
    // Байти закодованого приватного ключа.
    protected byte[] privateKeyBytes;
    
    // Атрибути ключа.
    protected X509AttributeSet attributes;
    
    // Локальний ідентифікатор ключа (атрибут pkcs-9 localKeyId),
    // обчислюється при першому зверненні.
    protected KeyIdentifier localKeyId;
    
    /** 
     * Бітовий рядок відкритого ключа (поле [1], версія v2).
     */
    protected DERBitString publicKeyBits;
    
    /**
     * Ознака невідповідності вмісту декларованій версії структури.
     */
    private final boolean nonCompliant;
    
    /**
     * Конструктор за параметрами.
     * 
     * @param algId           ідентифікатор алгоритму і його параметрів.
     * @param privateKeyBytes бінарні захищені дані, що відповідають приватному
     *                        ключу.
     * @param attributes      колекція атрибутів об'єкта, що зазвичай закодовані
     *                        послідовностями OBJECT IDENTIFIER — SET OF Value, тощо.
     * @throws NullPointerException якщо algId або privateKeyBytes порожні            
     */
    public PrivateKeyInfo(AlgorithmIdentifier algId, byte[] privateKeyBytes,
            Collection<? extends Attribute> attributes)
    {
        // A key built from parameters is never flagged; only decoding can set this flag.
        nonCompliant = false;
        
        if (algId == null) {
            throw new NullPointerException("algId cannot be null.");
        }
        
        if (privateKeyBytes == null) {
            throw new NullPointerException("privateKeyBytes cannot be null.");
        }
        
        this.privateKeyAlgId = algId;
        // The array is stored by reference, so later changes to it show in the encoding.
        this.privateKeyBytes = privateKeyBytes;
        
        if (attributes != null) {
            // A null collection becomes an empty set, so 'attributes' is never null and other
            // methods call isEmpty() on it without checks.
            this.attributes = new X509AttributeSet(attributes);
        } else {
            this.attributes = new X509AttributeSet();
        }
    }
    
    /**
     * Конструктор за параметрами.
     * 
     * @param algId           ідентифікатор алгоритму і його параметрів.
     * @param privateKeyBytes бінарні захищені дані, що відповідають приватному
     *                        ключу.
     * @param attributes      колекція атрибутів об'єкта, що зазвичай закодовані
     *                        послідовностями OBJECT IDENTIFIER — SET OF Value, тощо.
     * @throws NullPointerException якщо algId або privateKeyBytes порожні            
     */
    public PrivateKeyInfo(AlgorithmIdentifier algId, byte[] privateKeyBytes,
            X509AttributeSet attributes)
    {
        // A key built from parameters is never flagged; only decoding can set this flag.
        nonCompliant = false;
        
        if (algId == null) {
            throw new NullPointerException("algId cannot be null.");
        }
        
        if (privateKeyBytes == null) {
            throw new NullPointerException("privateKeyBytes cannot be null.");
        }
        
        this.privateKeyAlgId = algId;
        this.privateKeyBytes = privateKeyBytes;
        
        if (attributes != null) {
            // A null set becomes an empty set, keeping 'attributes' non-null for the rest of the
            // class.
            this.attributes = new X509AttributeSet(attributes);
        } else {
            this.attributes = new X509AttributeSet();
        }
        
    }
    
    /**
     * Конструктор із послідовності закодованої структури.
     * 
     * @param seq послідовність, що містить структуру PrivateKeyInfo.
     * @throws IllegalArgumentException якщо вміст послідовності не відповідає
     *                                  очікуваному.
     */
    public PrivateKeyInfo(ASN1Sequence seq)
    {
        // This local shadows the final field, which may be assigned only once. The field is set
        // from it at the end, after both version checks.
        boolean nonCompliant = false;
        
        // The valid sizes are version, algorithm and key, plus the optional tagged fields [0] and
        // [1], so a structure carrying both (size 5) is accepted here.
        if (seq.size() < 3 || seq.size() > 5) {
            throw new IllegalArgumentException("Непідтримуваний формат PrivateKeyInfo: " + 
                    seq.size() + "об'єктів у послідовності.");
        }
        
        final DERInteger derVersion = DERInteger.getInstance(seq.getObjectAt(0));
        final int version = derVersion.getValue().intValue();
        
        // Only v1 (0) and v2 (1) are accepted; any other number is rejected before the rest is
        // read.
        if (version != 0 && version != 1) {
            throw new IllegalArgumentException("Непідтримувана версія структури" +
                    " PrivateKeyInfo: " + derVersion.getValue().toString());
        }
        
        this.privateKeyAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        this.privateKeyBytes = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        
        if (this.privateKeyAlgId == null) {
            throw new IllegalArgumentException("PrivateKeyInfo: помилка у форматі:" +
                    " privateKeyAlgId не може бути null.");
        }
        
        if (this.privateKeyBytes == null) {
            throw new IllegalArgumentException("PrivateKeyInfo: помилка у форматі:" +
                    " privateKeyBytes не може бути null.");
        }
        
        this.attributes = new X509AttributeSet();
        
        if (seq.size() > 3) {
            for (int index = 3; index < seq.size(); index++) {
                final DERObject derObj = seq.getObjectAt(index).getDERObject();
                if (!(derObj instanceof DERTaggedObject)) {
                    throw new IllegalArgumentException(String.format(
                            "PrivateKeyInfo: помилка у форматы:" +
                            " очікується 'tagged object', але знайдено %s.",
                            derObj.getClass().getName()));
                }
                
                final DERTaggedObject tagged = (DERTaggedObject)derObj;
                
                switch(tagged.getTagNo())
                {
                    case 0:
                        // Приймаємо набір атрибутів.
                        if (!attributes.isEmpty()) {
                            throw new IllegalArgumentException("PrivateKeyInfo:" +
                                    " повторне включення атрибутів з тегом [0].");
                        }
                        
                        final ASN1Set attrSet = ASN1Set.getInstance(
                                tagged, false);
                        
                        attributes = new X509AttributeSet(attrSet);
                        
                        break;
                    
                    case 1:
                        // A public key in a v1 structure is kept but flagged, not rejected.
                        if (version == 0) {
                            DebugHelper.println("PrivateKeyInfo: структура версії v1(0), " + 
                                    "але в ній присутній відкритий ключ.");
                            nonCompliant = true;
                        }
                        
                        // Відкритий ключ з неявним тегом [1].
                        this.publicKeyBits = DERBitString.getInstance(tagged, false);
                        
                        break;
                    
                    default:
                        throw new IllegalArgumentException(String.format(
                                "PrivateKeyInfo: помилка у форматі: неприпустимий номер тега %d.",
                                tagged.getTagNo()));
                }
            }
            
        }
        
        // A v2 structure without a public key is accepted but flagged.
        if (version == 1 && this.publicKeyBits == null) {
            DebugHelper.println("PrivateKeyInfo: структура версії v2(1), але в ній" +
                " відсутній відкритий ключ.");
            
            nonCompliant = true;
        }
        
        this.nonCompliant = nonCompliant;
    }
    
    /**
     * Отримати локальний ідентифікатор ключа з атрибута pkcs-9 localKeyId.
     * 
     * @return ідентифікатор ключа або null, якщо його немає в атрибутах.
     */
    public KeyIdentifier getLocalKeyId()
    {
        // A value already cached, including one given to setLocalKeyId, wins over the attribute.
        if (this.localKeyId != null) {
            return localKeyId;
        }
        
        else if (this.attributes.isEmpty()) {
            return null;
        }
        
        synchronized (this) {
            if (localKeyId == null) {
                
                final X509Attribute attrLocalKeyId = attributes.get(
                        PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
                
                if (attrLocalKeyId != null) {
                    // Only the first value counts. A first value that is not an OCTET STRING
                    // yields null, and the lookup is repeated on the next call.
                    final DEREncodable der = attrLocalKeyId.getFirstValue();
                    if (der instanceof ASN1OctetString) {
                        final ASN1OctetString ostr = (ASN1OctetString)der;
                        localKeyId = new KeyIdentifier(ostr.getOctets());
                        
                        return localKeyId;
                    }
                }
                
                return null;
            } else {
                return localKeyId;
            }
        }
    }
    
    /**
     * Встановити локальний ідентифікатор ключа.
     * 
     * @param keyId ідентифікатор ключа.
     */
    public void setLocalKeyId(KeyIdentifier keyId)
    {
        // Writes under the same lock that getLocalKeyId uses when it fills the cache.
        synchronized (this) {
        this.localKeyId = keyId;
        }
    }
    
    /**
     * Отримати ідентифікатор алгоритму для приватного ключа.
     */
    public AlgorithmIdentifier getAlgId() {
        return this.privateKeyAlgId;
    }
    
    /**
     * Отримати байти закодованого приватного ключа
     */
    public byte[] getKeyBytes() {
        return this.privateKeyBytes;
    }
    
    /**
     * Отримати всі атрибути приватного ключа. Повертає посилання на
     * внутрішній об'єкт, а не копію.
     */
    public X509AttributeSet getAttributes() {
        return attributes;
    }
    
    /**
     * Отримати ознаку невідповідності вмісту декларованій версії структури.
     */
    public boolean isNonCompliant()
    {
        return this.nonCompliant;
    }
    
    /**
     * Отримати сертифікат користувача з атрибутів ключа.
     *  
     * @return повертає сертифікат або null, якщо він відсутній в атрибутах
     *         чи має некоректний формат.
     */
    public CCX509Certificate getUserCertificate()
    {
        // Only the first value of the userCertificate attribute is used.
        final X509Attribute attr = attributes.get(
                DSTUObjectIdentifiers.id_at_userCertificate);
        if (attr == null) {
            return null;
        }
        
        DEREncodable obj = attr.getFirstValue();
        if (obj == null) {
            return null;
        }
        
        try {
            final CCX509Certificate cert = CCX509Certificate.getInstance(obj);
            return cert;
        }
        catch (IllegalArgumentException iaexc) {
            DebugHelper.println("PrivateKeyInfo: invalid userCertificate format "
                + "in attributes: " + iaexc);
            
            return null;
        }
    }
    
    /**
     * Отримати сертифікати ЦСК з атрибутів ключа. Значення некоректного
     * формату пропускаються.
     * 
     * @return список сертифікатів, порожній, якщо атрибут відсутній.
     */
    public Collection<? extends CCX509Certificate> getCACertificates()
    {
        final X509Attribute attr = attributes.get(
                DSTUObjectIdentifiers.id_at_cACertificate);
        if (attr == null) {
            // An attribute that is present but has no values also gives an empty list, from the
            // loop below.
            return Collections.emptyList();
        }
        
        final Collection<DEREncodable> values = attr.getValues();
        // A new list is built on each call, so callers may modify it freely.
        final ArrayList<CCX509Certificate> certList = new ArrayList<>();
        
        for(DEREncodable obj: values) {
            try {
                final CCX509Certificate cert = CCX509Certificate.getInstance(obj);
                certList.add(cert);
            }
            catch (IllegalArgumentException iaexc) {
                DebugHelper.println("PrivateKeyInfo: invalid cAcertificate format "
                    + "in attributes: " + iaexc);
            }
        }
        
        return certList;
    }
    
    @Override
    public DERObject toASN1Object()
    {
        // The version comes from the content, not from the decoded number. A decoded v2 without a
        // public key re-encodes as 0, and a v1 with a public key re-encodes as 1.
        int version = 0;
        
        // Якщо є відкритий ключ, версія v2(1).
        if (publicKeyBits != null) {
            version = 1;
        }
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(version));
        v.add(this.privateKeyAlgId);
        v.add(new DEROctetString(this.privateKeyBytes));
        
        // An empty attribute set is left out entirely instead of being written as an empty [0].
        if (!attributes.isEmpty()) {
            // IMPLICIT [0] replaces the SET tag, which matches the decoder reading it with
            // explicit=false.
            v.add(new DERTaggedObject(false, 0, this.attributes.toASN1Set()));
        }
        
        if (publicKeyBits != null) {
            // [1] comes after [0], following the field order of the schema.
            v.add(new DERTaggedObject(false, 1, publicKeyBits));
        }
        
        return new DERSequence(v);
    }
            
}
