/*
 * Loads a JKS key container from a key-container stream with a single password and keeps three
 * in-memory maps keyed by KeyIdentifier: certificates, DSTU 4145 signing-key structures, and
 * Diffie-Hellman keys taken from the attributes of those signing keys. The constructor fills the
 * certificate map from the trusted entries first. It then recovers each protected entry and passes
 * it to parsePrivateKeyInfo, which registers the keys and adds the entry's certificate chain.
 * Signing and verification providers are built on demand from these maps. Certificate lookups,
 * additions and removals lock on the certificate map. Operations that would change the container
 * either throw or do nothing, which matches the READ_ONLY feature.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.PKIAttributes;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Acts as its own KeyMediaProviderInfo: get_info returns this instance, so the manufacturer,
 * serial and feature queries are answered by the same object.
 */
public class JKSKeyProvider extends KeyMediaProviderBase implements KeyMediaProviderInfo {

	private static final String className = "JKSKeyProvider"; 
	
	/**
	 * Идентификатор атрибута PKI Private Key Info с идентификатором открытого ключа для подписи {@link KeyIdentifier}.
	 */
    public static final ASN1ObjectIdentifier id_sign_skid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.1");
	
	/**
	 * Идентификатор атрибута PKI Private Key Info с параметрами для протокола 
     * формирования общего секрета  по ДСТУ 4145.
	 */
    public static final ASN1ObjectIdentifier id_dh_params = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.2");

	/**
	 * Идентификатор атрибута PKI Private Key Info с личным ключом 
     * для протокола формирования общего секрета по ДСТУ 4145.
	 */
    public static final ASN1ObjectIdentifier id_dh_pri_key = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.3");

	/**
	 * Идентификатор атрибута PKI Private Key Info с идентификатором открытого ключа для протокола 
     * формирования общего секрета по ДСТУ 4145.
	 */
    public static final ASN1ObjectIdentifier id_dh_skid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.5");

    
    /**
     * Сертификаты, импортированные из JKS, а также добавленные позже (выборка через <code>CertificateSelector</code>).
     */
    protected HashMap<KeyIdentifier, CCX509Certificate> transientCertificates;
    
	/**
	 * Ключи подписи в виде исходной ASN.1-структуры DSTU4145PrivateKeyInfo.
	 */
	protected HashMap<KeyIdentifier,DSTU4145PrivateKeyInfo> privateKeys;
	/**
	 * Ключи для протокола формирования общего секрета (результат парсинга атрибутов ключа подписи).
	 */
	protected HashMap<KeyIdentifier,PrivateKeyWithId> dhPrivateKeys;

	
	/**
	 * Built once in the static block with READ_ONLY as its only member; getFeatures hands the same
	 * set object to every caller.
	 */
	private static final Set<? extends KeyMediaProviderFeature> features; 
	static {
	    HashSet<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
	    set.add(KeyMediaProviderFeature.READ_ONLY);
	    features = set;
	}

	/**
	 * Prepends methodName to the format string and prints the subject key id, subject, issuer and
	 * serial on one line, then the hex DER encoding on a second line. The constructor calls it
	 * only when debugging is on; parsePrivateKeyInfo calls it for every chain certificate.
	 */
	private static final void dumpCertInfo(String methodName, CCX509Certificate cert) {
	      DebugHelper.println( String.format(methodName + "keyId=%s Subject=%s Issuer=%s Serial=%s",
	              cert.getSubjectKeyId().toString(),
	              cert.getSubjectX500Principal(),
	              cert.getIssuerX500Principal(),
	              cert.getSerialNumber().toString()
	        ));
	        byte[] certBytes = cert.getDEREncoded();
	        DebugHelper.println( methodName + DSTUUtils.toHex(certBytes) );
	}

	/**
	 * All three maps are created before the store is opened because parsePrivateKeyInfo writes
	 * into them during construction. The same password opens the store and decrypts every key
	 * entry. A single bad key entry makes construction fail, so no partially loaded provider is
	 * returned.
	 */
	public JKSKeyProvider(CCX509KeyContainerIO io, char[] password) throws CCX509InvalidPasswordException, CCX509InvalidKeyContainerException, IOException {
	    String methodName = "JKSKeyProvider.ctr: ";
	    this.transientCertificates = new HashMap<KeyIdentifier,CCX509Certificate>();
	    this.privateKeys = new HashMap<KeyIdentifier,DSTU4145PrivateKeyInfo>();
	    this.dhPrivateKeys = new HashMap<KeyIdentifier,PrivateKeyWithId>();

	    // Reads the whole container from the stream. Errors from reading it reach the caller as
	    // the declared password, container or I/O exceptions.
	    JKSKeyStore jks = JKSKeyStore.getInstance( io.get_input_stream(), password );

        Map<String,JKSKeyStore.ProtectedEntry> keyEntries = jks.getKeys();
		Map<String,JKSKeyStore.CertificateEntry> trustedCertificates = jks.getTrustedCertificates();
	
		{
	        // загружаем доверенные сертификаты из JKS:
	        DebugHelper.println(methodName + "trusted certificates:");
	        // Entries whose type is not "X509" (compared without case) are skipped. Certificates
	        // are keyed by subject key id, so two trusted entries with the same id leave only the
	        // one visited last.
	        for (String alias : trustedCertificates.keySet()) {
	            JKSKeyStore.CertificateEntry trustedCertificate = trustedCertificates.get(alias);
	            if (!trustedCertificate.getCertType().equalsIgnoreCase("X509")) {
	                DebugHelper.println(methodName + "unsupported certificate type=" + trustedCertificate.getCertType());
	                continue;
	            }
	            CCX509Certificate cert = null;
	            // If getCert rejects the entry with IllegalArgumentException, only that alias is
	            // skipped and loading continues.
	            try {
	                cert = trustedCertificate.getCert();
	                transientCertificates.put(cert.getSubjectKeyId(), cert);
	                if ( DebugHelper.debugging() ) {
	                    dumpCertInfo(methodName, cert);
	                }
	            } catch (IllegalArgumentException e) {
	                DebugHelper.println(methodName + "invalid trusted certificate entry with alias=" + alias);
	                continue;
	            }
	        }
		}

        {
            // загружаем приватные ключи:
            DebugHelper.println(methodName + "private keys:");
            // Unlike the trusted entries, a failing key entry is fatal: a decryption failure
            // becomes an invalid-password exception, and a format error becomes an
            // invalid-container exception.
            for (String alias : keyEntries.keySet()) {
                JKSKeyStore.ProtectedEntry pentry = keyEntries.get(alias);
                byte[] keyBytes;
                try {
                    keyBytes = pentry.recover(password);
                    try {
                        // An IllegalArgumentException from parsing the key structure or its
                        // attributes is reported as a container format error that carries the
                        // original message.
                        DSTU4145PrivateKeyInfo priKeyInfo = DSTU4145PrivateKeyInfo.getInstance(keyBytes);
                        List<? extends CCX509Certificate> certificates = pentry.getCertChain();
                        // парсим, заносим во вспомогательную коллекцию...
                        parsePrivateKeyInfo(priKeyInfo, certificates);

                    } catch (IllegalArgumentException e) {
                        throw new CCX509InvalidKeyContainerException("Помилка у форматі особистого ключа: " + e.getMessage(), e);
                    }
                } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
                    DebugHelper.println( methodName + "error decrypting key alias="+alias );
                    DebugHelper.println(e);
                    throw new CCX509InvalidPasswordException("Помилка розшифрування особистого ключа з alias="+alias+": " + e.getLocalizedMessage(),e);
                }

            }
        }
	}

    /**
     * @param attributes
     * @return алгоритм для данных из поля id_dh_params или null если не удалось получить
     */
    public static DSTU4145AlgorithmIdentifier get_dh_alg_id_from_attributes(PKIAttributes attributes) {
        // Returns null when there are no attributes or no id_dh_params value; in every other case
        // it returns an identifier that wraps the parameter sequence.
        if (attributes == null) {
            return null;
        }
        DEREncodable der_enc = attributes.getFirstValue(JKSKeyProvider.id_dh_params);
        if (der_enc == null) {
            return null;
        }
        ASN1Sequence seq_all_params = ASN1Sequence.getInstance(der_enc);
        //наводим порядок...
        if (seq_all_params.size() > 2) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            ASN1Sequence seq_params = ASN1Sequence.getInstance(seq_all_params.getObjectAt(0));
            if (seq_params.size() == 5) {
                ASN1EncodableVector v_params = new ASN1EncodableVector();
                ASN1EncodableVector v_field = new ASN1EncodableVector();
                ASN1Sequence seq_field = ASN1Sequence.getInstance(seq_params.getObjectAt(0));

                // The field sequence starts with m, which is kept as is. Its second member is
                // either a single integer, copied unchanged, or a sequence of three integers l, j,
                // k.
                DERInteger m = DERInteger.getInstance(seq_field.getObjectAt(0));
                v_field.add(m);

                if (seq_field.getObjectAt(1) instanceof DERInteger) {
                    v_field.add(seq_field.getObjectAt(1));
                } else {
                    ASN1EncodableVector v_ljk = new ASN1EncodableVector();
                    ASN1Sequence seq_ljk = ASN1Sequence.getInstance(seq_field.getObjectAt(1));
                    DERInteger l = DERInteger.getInstance(seq_ljk.getObjectAt(0));
                    DERInteger j = DERInteger.getInstance(seq_ljk.getObjectAt(1));
                    DERInteger k = DERInteger.getInstance(seq_ljk.getObjectAt(2));

                    // Only l and k are compared, and j always stays in the middle. For example,
                    // (7, 5, 3) becomes (3, 5, 7) because 7 > 3, while (3, 5, 7) is kept
                    // unchanged.
                    if (l.getPositiveValue().compareTo(k.getPositiveValue()) > 0) {
                        v_ljk.add(k);
                        v_ljk.add(j);
                        v_ljk.add(l);
                    } else {
                        v_ljk.add(l);
                        v_ljk.add(j);
                        v_ljk.add(k);
                    }

                    seq_ljk = new DERSequence(v_ljk);
                    v_field.add(seq_ljk);
                }

                v_params.add(new DERSequence(v_field));
                // Members 1 to 4 of the parameter sequence follow the rebuilt field unchanged, so
                // the five-member shape is preserved.
                for (int i = 1; i < 5; i++) {
                    v_params.add(seq_params.getObjectAt(i));
                }

                seq_params = new DERSequence(v_params);

            }
            v.add(seq_params);
            v.add(seq_all_params.getObjectAt(1));

            seq_all_params = new DERSequence(v);

        }
        // The object identifier is always dstu4145_pb_dstu, whatever the stored parameters
        // contain.
        DSTU4145AlgorithmIdentifier alg_id = new DSTU4145AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_dstu, seq_all_params);
        return alg_id;
    }

    /**
     * @param attributes
     * @return агрегированный ключ для данных из поля id_dh_pri_key или null если не удалось получить
     */
    public static DSTUPrivateKey get_dh_pri_key_from_attributes(PKIAttributes attributes) {
        // Every failure path returns null: no attributes, no DH parameters, no id_dh_pri_key
        // value, an empty bit string, a zero scalar, or a parse or key exception. The exceptions
        // are logged and never thrown, so callers only need to check for null.
        if (attributes == null) {
            return null;
        }
        try {
            DSTU4145AlgorithmIdentifier dh_alg_id = JKSKeyProvider.get_dh_alg_id_from_attributes(attributes);
            if (dh_alg_id == null) {
                return null;
            }
            //дополнительный параметр - битовое представление ключа
            DEREncodable der_enc = attributes.getFirstValue(JKSKeyProvider.id_dh_pri_key);
            if (der_enc == null) {
                return null;
            }
            // getInstance throws IllegalArgumentException for a value that is not a bit string;
            // the catch below turns that into null.
            DERBitString pri_key_bits = DERBitString.getInstance(der_enc);
            byte[] pri_key_bits_value = pri_key_bits.getBytes();
            if (pri_key_bits_value.length < 1) {
                return null;
            }
            //разворачиваем порядок бит в байтах и порядок байт
            byte[] priKeyBytes = IITPrivateKeyFile.reverseByteBitOrder(pri_key_bits_value);
            DSTUUtils.reverse_bytes(priKeyBytes);
            // Signum 1 makes the bytes read as a non-negative magnitude. For example, the single
            // byte 0x80 gives 128, not -128.
            BigInteger d = new BigInteger(1, priKeyBytes);
            // A zero scalar is treated as an absent key rather than passed to DSTUPrivateKey.
            if (d.equals(BigInteger.ZERO)) {
                return null;
            } else {
                DSTUPrivateKey pri_key = new DSTUPrivateKey(dh_alg_id.get_parameters(), d);
                return pri_key;
            }
        } catch (IllegalArgumentException e) {
            DebugHelper.println(e);
            DebugHelper.print(
                    "JKSKeyProvider: invalid DH private key: " + e.getLocalizedMessage()
                );
            return null;
        } catch (InvalidKeyException e) {
            DebugHelper.println(e);
            DebugHelper.print(
                    "JKSKeyProvider: invalid DH private key: " + e.getLocalizedMessage()
                );
            return null;
        }
    }

    /**
     * Works on a copy of the chain so that a rejected DH certificate can be dropped without
     * changing the caller's list. Without a signing key id the whole entry is ignored, including
     * its chain certificates. With one, the key info is stored, overwriting any earlier entry with
     * the same id. A DH key is registered only when its id is present and the key decodes to a
     * usable value.
     */
    private void parsePrivateKeyInfo(DSTU4145PrivateKeyInfo priKeyInfo, Collection<? extends CCX509Certificate> certChain) {
        String methodName = "JKSKeyProvider.parsePrivateKeyInfo: ";
        
        // размножаем коллекцию для возможности удаления из нее сертикатов:
        ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>(certChain);
        
        // выдираем идентификаторы подписи и обмена:
        PKIAttributes attrSet = PKIAttributes.getInstance( priKeyInfo.getAttributes().toASN1Set() );
        // Both ids are read from the same attribute set. The DH id is optional; the signing id is
        // required.
        KeyIdentifier keyId = IITPrivateKeyFile.getKeyIdentifier(attrSet, id_sign_skid);
        KeyIdentifier dhKeyId = IITPrivateKeyFile.getKeyIdentifier(attrSet, id_dh_skid);
        if (keyId == null) {
            DebugHelper.println(methodName + "відсутній ідентифікатор ключа ЦП у особистого ключа.");
            return;
        }
        
        this.privateKeys.put(keyId, priKeyInfo);
        
        if (dhKeyId != null) {
            DSTUPrivateKey dhPriKey = JKSKeyProvider.get_dh_pri_key_from_attributes(attrSet);
            if (dhPriKey == null) {
                // сертификат некорректного ключа обмена из цепочки исключаем
                if ( DebugHelper.debugging() ) {
                    DebugHelper.print(methodName + "ignoring DH private key and it's certificate because it is invalid. keyId= " + dhKeyId);
                }
                // Removes only the first chain certificate whose subject key id equals the DH id,
                // so the certificate of the unusable key is not published.
                for (Iterator<CCX509Certificate> it = certificates.iterator(); it.hasNext();) {
                    CCX509Certificate cert = it.next();
                    if ( cert.getSubjectKeyId().equals( dhKeyId ) ) {
                        it.remove();
                        break;
                    } 
                }
            } else {
                PrivateKeyWithId dhPriKeyWithId = new PrivateKeyWithId(dhPriKey, dhKeyId);
                this.dhPrivateKeys.put(dhKeyId, dhPriKeyWithId);
            }
        }
        if ( DebugHelper.debugging() ) {
            DebugHelper.println(methodName + "sig private keyId:\t" + keyId);
            DebugHelper.println(methodName + "dh private keyId:\t" + (dhKeyId == null ? "n/a" : dhKeyId));
        }
        
        DebugHelper.println(methodName + "certificate chain:");
        // The remaining chain certificates are put into the shared map, replacing any trusted
        // certificate with the same subject key id.
        for (CCX509Certificate cert : certificates) {
            this.transientCertificates.put(cert.getSubjectKeyId(), cert);
            dumpCertInfo(methodName, cert);
        }
    }

	@Override
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
			throws CCX509CertificateLoadException {
		// Returns an empty list whatever the selector, so this provider never reports active
		// certificate ids through this method.
		return Collections.emptyList();
	}

	@Override
	public DSTUCrl getCRL() throws CCX509CRLException {
		// The container holds no revocation list, so null is returned.
		return null;
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException
	{
	    Set<? extends CCX509Certificate> matches;
	    // The selector runs over the live values while the map is locked, so concurrent add or
	    // remove calls wait until matching finishes.
	    synchronized( this.transientCertificates ) {
            matches = selector.getMatches(this.transientCertificates.values());
	    }
		return matches;
	}

	@Override
	public void close() {
		// All three maps are cleared before the base class closes. Afterwards lookups return null
		// or empty results, and init_sign throws.
		this.privateKeys.clear();
		this.dhPrivateKeys.clear();
		this.transientCertificates.clear();
		super.close();
	}

	@Override
	public ScmMediaType get_media_type() {
		return null;
	}

	@Override
	public String get_manufacturer() {
		return "JKS";
	}

	@Override
	public String get_serial() {
		return "n/a";
	}

	@Override
	public long getFreePublicMemory() {
		return 0;
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		return features;
	}

	@Override
	public KeyMediaProviderInfo get_info() {
		return this;
	}

	@Override
	public SignatureProvider init_sign(KeyIdentifier privateKeyId) throws CCX509Exception {
		// Looks only in the signing-key map, so a DH key id gives the no-active-key exception.
		// Each call extracts the key again and returns a new provider.
		DSTU4145PrivateKeyInfo priKeyInfo = this.privateKeys.get(privateKeyId);
		if ( priKeyInfo == null ) {
			throw new CCX509NoActiveKeyException("Відсутній вказаний особистий ключ цифрового підпису.");
		} else {
			DSTUPrivateKey privateKey = priKeyInfo.getPrivateKey();
			SoftSignatureProvider provider = new SoftSignatureProvider(privateKey, privateKeyId);
			return provider; 
		}
	}

	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception {
		// A null active id raises the no-active-key exception with its own message instead of
		// reaching init_sign.
		KeyIdentifier keyId = get_active_key_id();
		if ( keyId == null ) {
			throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ цифрового підпису.");
		}
		return init_sign(keyId );
	}

	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception {
		// The container never holds a next key, so this always throws.
		throw new CCX509NoActiveKeyException("Ключовий контейнер не містить наступних ключей.");
	}

	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key, KeyIdentifier key_id) throws CCX509Exception {
		// Verification needs no stored key; the provider is built only from the key and id the
		// caller supplies.
		SoftSignatureProvider provider = new SoftSignatureProvider(pub_key, key_id);
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert) throws CCX509Exception {
		DSTUPublicKey pubKey = cert.getCertificate().getDSTUPublicKey();
		// The id is built from getSubjectKeyID rather than by reusing getSubjectKeyId.
		KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
		SoftSignatureProvider provider = new SoftSignatureProvider(pubKey, keyId);
		return provider;
	}

	@Override
	public void change_password(String current_password, String new_password) throws CCX509Exception {
		throw new CCX509Exception("Непідтримувана операція.");
	}

	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params, KeyType keyType) throws CCX509Exception {
		throw new CCX509Exception("Непідтримувана операція.");
	}

	@Override
	public CCX509Certificate get_certificate(KeyIdentifier subject_pubkey_id) {
	    synchronized( this.transientCertificates ) {
	        // Returns null when no certificate has this subject key id.
	        return this.transientCertificates.get(subject_pubkey_id);
	    }
	}

	@Override
	public Collection<CCX509Certificate> get_certificate_list()
	{
	    synchronized( this.transientCertificates ) {
	        // Returns a read-only view backed by the map, so later adds and removes show through
	        // it; iterating it happens outside the lock.
	        return Collections.<CCX509Certificate>unmodifiableCollection(this.transientCertificates.values());
	    }
	}

	@Override
	public boolean add_certificate(CCX509Certificate cert) throws CCX509Exception
	{
	    synchronized( this.transientCertificates ) {
	        // Keyed by subject key id. A duplicate is refused with false and the stored
	        // certificate is kept; this method never replaces one.
	        KeyIdentifier keyId = cert.getSubjectKeyId(); 
	        if ( this.transientCertificates.containsKey(keyId) ) {
	            return false;
	        } else { 
	            this.transientCertificates.put(keyId, cert);
	            return true;
	        }
	    }
	}
	
	@Override
	public boolean addCertificate(CCX509Certificate cert, boolean nonVolatile) throws CCX509Exception {
	    // The nonVolatile flag has no effect; every certificate lives only in memory.
	    return add_certificate(cert);
	}
	
	@Override
	public boolean remove_certificate(KeyIdentifier keyId)
			throws CCX509KeyContainerException {
        // Returns true only if a certificate was stored under this id and has now been removed.
        synchronized( this.transientCertificates ) {
            if ( !this.transientCertificates.containsKey(keyId) ) {
                return false;
            } else {
                this.transientCertificates.remove(keyId);
                return true;
            }
        }
	}

    @Override
    public boolean removePrivateKey(KeyIdentifier keyId) throws CCX509KeyContainerException {
        // Looks only in the signing-key map, so an id held only in the DH map gives false.
        synchronized( this.privateKeys ) {
            if ( !this.privateKeys.containsKey(keyId) ) {
                return false;
            } else {
                this.privateKeys.remove(keyId);
                return true;
            }
        }
    }

	@Override
	public CertificateRequestContainer get_certification_request(KeyType keyType) {
		// The container holds no certification requests, so null is returned.
		return null;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests() {
		// Always empty, consistent with the null returned for a single request.
		return Collections.emptyList();
	}
	
    @Override
    public void removeCertificationRequest(CertificateRequestContainer request, boolean deletePrivateKey)
            throws CCX509KeyContainerException { /* noop */ }

	@Override
	public void add_certification_request(
			CertificateRequestContainer certReq) throws CCX509Exception
	{
		// Adding requests would change the container, which is read-only.
		throw new CCX509Exception("Непідтримувана операція.");
	}

	@Override
	public boolean activate_key(final CCX509Certificate cert)
			throws CCX509Exception 
	{
	    // A certificate is accepted only when its subject key id matches a loaded signing or DH
	    // key and no certificate is stored under that id yet. True means it has just been stored.
	    KeyIdentifier keyId = cert.getSubjectKeyId();
        if ( !this.privateKeys.containsKey(keyId) && !this.dhPrivateKeys.containsKey(keyId) ) {
            return false;
        }
        synchronized( this.transientCertificates ) {
            if ( this.transientCertificates.containsKey(keyId)) {
                return false;
            } else { 
                this.transientCertificates.put(keyId, cert);
                return true;
            }
        }
	}

	@Override
	public DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params,
			KeyIdentifier key_id)
			throws CCX509Exception 
	{
		// Generating keys would change the container, which is read-only.
		throw new CCX509Exception("Непідтримувана операція.");
	}

	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier key_id)
	{
		// Always null, even for a loaded DH key id; dstu4145dhGetPrivateKey gives access to the DH
		// key instead.
		return null;
	}

	@Override
    public Collection<KeyIdentifier> getPendingKeyIds() {
        // Collects key ids that have no certificate in the map. An id present in both key maps and
        // lacking a certificate is added twice, because a list is used and not a set.
        ArrayList<KeyIdentifier> pendingKeys = new ArrayList<KeyIdentifier>();
        for (KeyIdentifier keyId : privateKeys.keySet()) {
            CCX509Certificate cert = get_certificate(keyId);
            if (cert == null) {
                pendingKeys.add(keyId);
            }
        }
        for (KeyIdentifier keyId : dhPrivateKeys.keySet()) {
            CCX509Certificate cert = get_certificate(keyId);
            if (cert == null) {
                pendingKeys.add(keyId);
            }
        }
        return pendingKeys;
    }

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() {
	    // A union of both key maps; an id present in both appears once.
	    Set<KeyIdentifier> keyIds = new HashSet<KeyIdentifier>(this.privateKeys.keySet());
	    keyIds.addAll(this.dhPrivateKeys.keySet());
		return keyIds;
	}

	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier key_id) {
		// The public key comes from the stored certificate. Null is returned when there is no
		// certificate or its key is not a DSTUPublicKey.
		CCX509Certificate cert = get_certificate(key_id);
		if (cert == null) {
			return null;
		} else {
			PublicKey pubKey =  cert.getPublicKey();
			if (pubKey instanceof DSTUPublicKey) {
				return (DSTUPublicKey)pubKey;
			} else {
				return null;
			}
		}
	}

	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {	// сбрасывать нечего
	}

	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier key_id) {
		// Looks only in the DH map and returns null for an unknown id or missing key info.
		PrivateKeyWithId priKeyWithId = this.dhPrivateKeys.get(key_id);
		if (priKeyWithId == null) {
	        return null;
		}
		DSTU4145PrivateKeyInfo priKeyInfo = priKeyWithId.getPrivateKeyInfo();
        if (priKeyInfo == null) {
            return null;
        }
		return priKeyInfo.getPrivateKey();
	}

    @Override
    public Set<TrustAnchor> getTrustAnchors() {
        // Builds a new set on each call, wrapping every stored certificate whose isRoot is true in
        // a TrustAnchor with no name constraints.
        HashSet<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
        synchronized (this.transientCertificates) {
            for (Iterator<CCX509Certificate> iterator = this.transientCertificates.values().iterator(); iterator.hasNext();) {
                CCX509Certificate cert = iterator.next();
                if (cert.isRoot()) {
                    TrustAnchor trustAnchor = new TrustAnchor(cert,null);
                    anchorSet.add(trustAnchor);
                }

            }
        }
        return anchorSet;
    }
	
}
