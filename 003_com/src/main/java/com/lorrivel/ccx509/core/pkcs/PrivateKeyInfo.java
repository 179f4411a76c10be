package com.lorrivel.ccx509.core.pkcs;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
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
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Обгортка для структури PrivateKeyInfo, передбаченої PKCS8.
 * Розрізняє версії v1 (версія 0, відкритий ключ відсутній) та
 * v2 (версія 1, відкритий ключ присутній з тегом [1]).
 * <pre><code>
 * PrivateKeyInfo ::= SEQUENCE {
 *         version                 INTEGER,                       -- 0 (v1) або 1 (v2)
 *         privateKeyAlgorithm     AlgorithmIdentifier,           -- алгоритм
 *         privateKey              OCTET STRING,                  -- закритий ключ
 *         attributes          [0] IMPLICIT Attributes OPTIONAL,  -- додаткові атрибути
 *         publicKey           [1] IMPLICIT BIT STRING OPTIONAL   -- відкритий ключ (v2)
 * }</code></pre>
 */
public class PrivateKeyInfo extends ASN1Encodable {

	/**
	 * Якщо {@code true}, PrivateKeyInfo завжди кодується як версія v1
	 * без відкритого ключа; інакше за наявності відкритого ключа
	 * кодується версія v2. Значення за замовчуванням {@code true}.
	 */
	public static volatile boolean FORCE_V1 = true;
	
	/**
	 * Version value written when no public key is encoded, and accepted on parse.
	 */
	public static final int V1 = 0;

	/**
	 * Version value for a structure that carries a [1] public key.
	 */
	public static final int V2 = 1;
	
	/**
	 * Ідентифікатор алгоритму закритого ключа.
	 */
	protected AlgorithmIdentifier privateKeyAlgId;
	
	/**
	 * Закритий ключ (данні)
	 */
	protected byte[] privateKeyBytes;
	
	/**
	 * Додаткові атрибути (необов'язкове поле);
	 * може бути пустим, якщо не описано.
	 */
	protected X509AttributeSet attributes;
	
	/**
	 * Cached key identifier. It is filled lazily from the localKeyId attribute or set directly,
	 * and it is never written into the attributes, so it does not reach the encoding.
	 */
	protected KeyIdentifier localKeyId;
	
	/**
	 * Відкритий ключ DER BIT STRING. Наявність даних вказує на версію v2.
	 */
	protected DERBitString publicKeyBits;
	
	/**
	 * Only the parsing constructor can set this. Instances built from parts always report false.
	 */
	private final boolean nonCompliant;
    
    /**
     * Обгортка
     * @param obj	тегований об'єкт
     * @param explicit {@code true}, якщо тег явний
     * @return PrivateKeyInfo
     */
    public static PrivateKeyInfo getInstance(ASN1TaggedObject obj, boolean explicit) {
        return PrivateKeyInfo.getInstance(ASN1Sequence.getInstance(obj, explicit));
    }
    
    /**
     * Accepts byte[], InputStream, PrivateKeyInfo or ASN1Sequence, and returns null for null. Any
     * other type throws IllegalArgumentException.
     */
    public static PrivateKeyInfo getInstance(Object obj) {
    	if (null == obj) return null;
    	if (obj instanceof byte[]) {
    		ByteArrayInputStream bis = new ByteArrayInputStream((byte[])obj);
    		return getInstance(bis);
    	}
    	if (obj instanceof InputStream) {
    		try {
    			// Closing the ASN1InputStream also closes the caller's stream. Only the first
    			// object is read. An empty stream gives a null object, so the result is null.
    			try (ASN1InputStream ais = new ASN1InputStream( (InputStream)obj )) {
    				DERObject der = ais.readObject();
    				return getInstance(der);
    			}
    		} catch (IOException ioe) {
    			// I/O failures surface as the same unchecked exception as format errors.
    			throw new IllegalArgumentException(ioe);
    		}
    	}
    	// An existing instance is returned as is, not copied.
    	if (obj instanceof PrivateKeyInfo) {
    		return (PrivateKeyInfo)obj;
    	} else if (obj instanceof ASN1Sequence) {
    		return new PrivateKeyInfo((ASN1Sequence)obj);
    	}
    	throw new IllegalArgumentException("PrivateKeyInfo: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
    }
    
    
    /**
     * The key array is kept by reference. Null attributes become an empty set, so attributes is
     * never null here, which isEmpty calls elsewhere rely on.
     */
    public PrivateKeyInfo(AlgorithmIdentifier algId, byte[] privateKeyBytes, Collection<? extends Attribute> attributes) {
    	this.nonCompliant = false;
    	if (null == algId) throw new NullPointerException("algId cannot be null.");
    	if (null == privateKeyBytes) throw new NullPointerException("privateKeyBytes cannot be null.");
    	this.privateKeyAlgId = algId;
    	this.privateKeyBytes = privateKeyBytes;
    	if (null != attributes)
    		this.attributes = new X509AttributeSet( attributes );
    	else
    		this.attributes = new X509AttributeSet();
    }
    
    /**
     * Same rules as above; the given attribute set is copied, not shared.
     */
    public PrivateKeyInfo(AlgorithmIdentifier algId, byte[] privateKeyBytes, X509AttributeSet attributes) {
    	this.nonCompliant = false;
    	if (null == algId) throw new NullPointerException("algId cannot be null.");
    	if (null == privateKeyBytes) throw new NullPointerException("privateKeyBytes cannot be null.");
    	this.privateKeyAlgId = algId;
    	this.privateKeyBytes = privateKeyBytes;
    	if (null != attributes)
    		this.attributes = new X509AttributeSet( attributes );
    	else
    		this.attributes = new X509AttributeSet();
    }
    
    /**
     * Takes version, algorithm and key, plus up to two tagged fields. A version that does not
     * match the presence of a public key is logged and recorded in nonCompliant rather than
     * rejected.
     */
    public PrivateKeyInfo(ASN1Sequence seq) {
    	boolean nonCompliant = false;
        if (seq.size() < 3 || seq.size() > 5)
            throw new IllegalArgumentException("Непідтримуваний формат PrivateKeyInfo: " + seq.size() + "об'єктів у послідовності.");
        DERInteger derVersion = DERInteger.getInstance(seq.getObjectAt(0));
        int version = derVersion.getValue().intValue();
        if (version != V1 && version != V2) throw new IllegalArgumentException("Непідтримувана версія структури PrivateKeyInfo: " + derVersion.getValue().toString());
        privateKeyAlgId = AlgorithmIdentifier.getInstance( seq.getObjectAt(1) );
        privateKeyBytes = ASN1OctetString.getInstance( seq.getObjectAt(2) ).getOctets();
        if (null == privateKeyAlgId) throw new IllegalArgumentException("PrivateKeyInfo: помилка у форматі: privateKeyAlgId не може бути null.");
        if (null == privateKeyBytes) throw new IllegalArgumentException("PrivateKeyInfo: помилка у форматі: privateKeyBytes не може бути null.");
        // Starting empty lets the [0] case detect a repeated attributes field through isEmpty.
        this.attributes = new X509AttributeSet();
        if (seq.size() > 3)
        for (int index = 3; index < seq.size(); ++index) {
            DERObject derObj = seq.getObjectAt(index).getDERObject();
            if (!(derObj instanceof DERTaggedObject)) 
                throw new IllegalArgumentException(String.format("PrivateKeyInfo: помилка у форматы: очікується 'tagged object', але знайдено %s.", derObj.getClass().getName()));
            DERTaggedObject tagged = (DERTaggedObject)derObj;
            
            switch (tagged.getTagNo()) {
            // атрибути Attributes поля
            case 0:
                if (!this.attributes.isEmpty())
                    throw new IllegalArgumentException("PrivateKeyInfo: повторне включення атрибутів з тегом [0].");
                // The [0] tag is implicit, so the tag holds the SET contents directly and is read
                // with explicit false.
                ASN1Set attrSet = ASN1Set.getInstance(DERTaggedObject.getInstance(seq.getObjectAt(index)), false);
                this.attributes = new X509AttributeSet(attrSet);
                break;
                
            // публічний ключ (для версії v2) 
            case 1:
                // A v1 structure carrying a public key is still accepted and its key kept.
                if (version == V1) {
                	DebugHelper.println("PrivateKeyInfo: структура версії v1(0), але в ній присутній відкритий ключ.");
                	nonCompliant = true;
                }
                // The [1] tag is implicit, so the tag content is read directly as a BIT STRING.
                publicKeyBits = DERBitString.getInstance(tagged, false);
                break;
                
            default:
            	throw new IllegalArgumentException(String.format("PrivateKeyInfo: помилка у форматі: неприпустимий номер тега %d.", tagged.getTagNo()));
            }
        }
        // A v2 structure without a public key is accepted but flagged.
        if (version == V2 && null == publicKeyBits) {
        	DebugHelper.println("PrivateKeyInfo: структура версії v2(1), але в ній відсутній відкритий ключ.");
        	nonCompliant = true;
        }
        this.nonCompliant = nonCompliant;
    }
    
    /**
     * Повертає ідентифікатор ключа - метадані <code>localKeyId</code> з набору атрибутів.
     * @return KeyIdentifier або {@code null}, якщо атрибут не присутній.
     */
    public KeyIdentifier getLocalKeyId() {
    	// Fast path without the lock. A value given to setLocalKeyId takes precedence over the
    	// attribute.
    	if (null != this.localKeyId) return this.localKeyId;
    	if (this.attributes.isEmpty()) return null;
    	synchronized (this) {
    		// Re-checked under the lock because another thread may have filled it meanwhile.
    		if (null == this.localKeyId) {
    			X509Attribute attrLocalKeyId = this.attributes.get(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
    			if (null != attrLocalKeyId) {
    				DEREncodable der = attrLocalKeyId.getFirstValue();
    				// Only the first value counts. A missing or non-OCTET STRING value returns
    				// null and caches nothing, so the lookup repeats on every call.
    				if (der instanceof ASN1OctetString) {
    					ASN1OctetString ostr = (ASN1OctetString)der;
    					this.localKeyId = new KeyIdentifier(ostr.getOctets());
    					return this.localKeyId;
    				}
    			}
    			return null;
    		} else
    			return this.localKeyId;
    	}
    }
    
    /**
     * Задає ідентифікатор ключа, не записуючи його в атрибути.
     */
    public void setLocalKeyId(KeyIdentifier keyId) {
    	// Setting null makes the next getLocalKeyId read the attribute again.
    	synchronized (this) {
    		this.localKeyId = keyId;
    	}
    }
    
    public AlgorithmIdentifier getAlgId() {
        return this.privateKeyAlgId;
    }
    
    /**
     * Returns the internal array; changes to it change the encoded key.
     */
    public byte[] getKeyBytes() {
        return this.privateKeyBytes;
    }
    
    public X509AttributeSet getAttributes() {
        return this.attributes;
    }
    
    /**
     * Повертає можливе значення атрибуту "<code>userCertificate</code>".
     * @return сертифікат або {@code null}, якщо відсутній або формат неправильний.
     */
    public CCX509Certificate getUserCertificate() {
    	// Only the first attribute value is considered.
    	X509Attribute attr = this.attributes.get(DSTUObjectIdentifiers.id_at_userCertificate);
    	if (null == attr) return null;
    	DEREncodable obj = attr.getFirstValue();
    	if (null == obj) return null;
		try {
			CCX509Certificate cert = CCX509Certificate.getInstance(obj);
			return cert;
		} catch (CertificateParsingException | IllegalArgumentException e) {
			DebugHelper.println("PrivateKeyInfo: invalid userCertificate format in attributes: " + e);
			return null;
		}
    }
    
    /**
     * Повертає можливе значення атрибуту "<code>cACertificate</code>".
     * Сертифікати з неправильним форматом пропускаються.
     * @return колекцію сертифікатів або пустий список, якщо атрибут відсутній.
     */
	public Collection<? extends CCX509Certificate> getCACertificates() {
		X509Attribute attr = this.attributes.get(DSTUObjectIdentifiers.id_at_cACertificate);
		if (null == attr) return Collections.emptyList();
		Collection<DEREncodable> values = attr.getValues();
		ArrayList<CCX509Certificate> certList = new ArrayList<>();
		// Each value is parsed on its own and unparsable ones are skipped, so the list can be
		// shorter than the values or empty.
		for (DEREncodable obj : values) {
			try {
				CCX509Certificate cert = CCX509Certificate.getInstance(obj);
				certList.add(cert);
			} catch (CertificateParsingException | IllegalArgumentException e) {
				DebugHelper.println("PrivateKeyInfo: invalid cAcertificate format in attributes: " + e);
			}
		}
		return certList;
	}
    
    /**
     * Задає бітовий рядок відкритого ключа для версії v2.
     * @param pubKeyBits бітовий рядок відкритого ключа
     */
    public void setPublicKeyBits(DERBitString pubKeyBits) {
    	this.publicKeyBits = pubKeyBits;
    }
    
    /**
     * Вказує відкритий ключ, представлений як SubjectPublicKeyInfo для версії v2.
     * @param spki інформація відкритого ключа
     */
    public void setPublicKey(SubjectPublicKeyInfo spki) {
    	// Only the key bits are kept. The algorithm of spki is dropped, and
    	// getSubjectPublicKeyInfo later pairs the bits with the private key algorithm.
    	setPublicKeyBits(spki.getPublicKeyData());
    }
    
    /**
     * Повертає відкритий ключ, представлений як SubjectPublicKeyInfo,
     * зібраний з алгоритму та відкритого ключа структури PrivateKeyInfo.
     * @return SubjectPublicKeyInfo або {@code null}, якщо відкритий ключ відсутній.
     */
    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
    	if (null == publicKeyBits) return null;
    	// The private key algorithm identifier doubles as the public key algorithm.
    	SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(privateKeyAlgId, publicKeyBits.getBytes());
    	return spki;
    }
    
    /**
     * Повертає {@code true}, якщо версія розібраної структури не відповідає
     * наявності відкритого ключа.
     * @return {@code true} - структура версії v1 з відкритим ключем або
     * версії v2 без відкритого ключа, {@code false} - правильно сформована структура.
     */
    public boolean isNonCompliant() {
    	return nonCompliant;
    }
    
	@Override
	public DERObject toASN1Object() {
		// With FORCE_V1 set, which is the default, version 0 is written and the public key is left
		// out. A parsed v2 structure therefore loses its key when re-encoded.
		int version = (null == publicKeyBits) ? V1 : V2;
		if (FORCE_V1) version = V1;
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add( new DERInteger(version) );
		v.add( privateKeyAlgId );
		v.add( new DEROctetString(privateKeyBytes) );
		// The [0] field is omitted entirely when there are no attributes, since it is OPTIONAL.
		if (!this.attributes.isEmpty())
			v.add( new DERTaggedObject(false, 0, this.attributes.toASN1Set()) );
		// The key is written only when FORCE_V1 is off and a key is present.
		if (version > V1 && publicKeyBits != null)
			v.add( new DERTaggedObject(false, 1, publicKeyBits) );
		return new DERSequence(v);
	}
}
