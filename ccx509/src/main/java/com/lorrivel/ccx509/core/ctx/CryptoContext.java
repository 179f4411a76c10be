/*
 * Holds a password-protected software key container in memory and reads and writes it as one
 * stream. The stream has a header and then optional sections: default signature and key-agreement
 * parameters, a default Sblock, key lists, certificate requests, certificates and extra Sblocks.
 * On load, a CRC32 of the password-derived key is checked against the header, each section flagged
 * there is read through one CryptoState, and the final MAC is compared with the header hash. Keys
 * start in newKeyList with a certificate request, and activation with the issued certificate moves
 * them into actKeyList. update_active_keys then rebuilds the cached CertKeyPairs, and flush
 * rewrites the whole container through the stored IO object and password.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHProtocol;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.RegisteredCertRequest;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x500.X500Name;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Acts as both the key media provider and its own info object, so get_info returns this instance.
 */
public class CryptoContext extends KeyMediaProviderBase implements KeyMediaProviderInfo {

	
	 /**
	  * Replaces the caller's password whenever bit 1 is set in the IO object's flags: the
	  * input-stream flags when loading, the output-stream flags in flush.
	  */
	 private static final String dummy_container_password = "tQxSgfquruB16nm99aRYvF74yMdLW1s2qlSVxcKn0kq=";
	 
	// ==== РЕГИСТРОВЫЙ ФАЙЛ =======================================
	 
	private UserCtxFileHeader hdr;
		
	// ==== ПАРАМЕТРЫ ===========================================
	
	private TCDSTUDomainParams defSignParams;
	/**
	 * Default key-agreement parameters. getDefaultDHParams returns null while this is null, and
	 * add_dh_key_to_list compares every new DH key against it, so it must be set before DH keys
	 * are added.
	 */
	private TCDSTUDomainParams defEncodeParams;
	/**
	 * Fallback Sblock used when parameters carry none. add_sblock_to_list does not store Sblocks
	 * equal to it, and getPrivateKeyInstance takes its substitution box from here.
	 */
	private TCSblock defSblock;
	
	// ==== КЛЮЧЕВЫЕ СПИСКИ ====================================
	
	private TCSBaseKeyList newKeyList;
	/**
	 * Keys whose certificates have been issued. update_active_keys scans it to fill the three
	 * active_* caches, and it is written under header flag 16 with list tag 2.
	 */
	private TCSBaseKeyList actKeyList;
	/**
	 * Read under header flag 32 with list tag 6 and written back unchanged in writeData.
	 */
	private TCSBaseKeyList storageKeyList;
	
	/**
	 * Persistent certificates keyed by subject key identifier. Only this map is serialized, under
	 * flag 128. Lookups check it before transientCertificates, so a persisted certificate hides a
	 * transient one with the same id.
	 */
	private HashMap<KeyIdentifier,CCX509Certificate> certificateList;
	private HashMap<KeyIdentifier,CCX509Certificate> transientCertificates; // Transient certificates are stored in memory only.
	
	/**
	 * Sblocks that key parameters refer to by id only. add_sblock_to_list appends to it,
	 * getSblockByID and getTCSblockByID resolve ids against it, and it is stored under flag 256
	 * with tag 5.
	 */
	private TCSBaseKeyList SblockList;
	/**
	 * Activation moves displaced KEYAGREEMENT and OLD_DH keys here, so getEncryptionCert,
	 * get_dh_protocol and dstu4145dhGetPrivateKey can still find them by id.
	 */
	private TCSBaseKeyList prevEncodeKeyList; // содержит старые ключи шифрования
	
	/**
	 * Pending certificate requests. add_certification_request keeps at most one entry per distinct
	 * key-usage array. They are stored as DER blobs under flag 64 with tag 3.
	 */
	private ArrayList<CertificateRequestContainer> certification_request_list;
	
	protected CertKeyPair active_sig_private_key;  // Текущий действующий личный ключ и сертификат
	protected CertKeyPair active_dh_private_key; // Текущий действующий ключ Диффи-Гелллмана с сертификатом
	protected CertKeyPair active_dstu4145dh_private_key; // Текущий действующий ключ Диффи-Гелллмана ДСТУ 4145 с сертификатом
	/**
	 * Set by the IO constructor (possibly to the dummy password) and by change_password. flush
	 * encrypts with it unless the output flags force the dummy password.
	 */
	String container_password;
	/**
	 * Only the IO constructors set this. flush, activate_key and change_password write through it,
	 * so they need an instance built from a CCX509KeyContainerIO.
	 */
	CCX509KeyContainerIO container_io;
	
	

	@Override
	public KeyMediaProviderInfo get_info()
	{
		return this;
	}

	/**
	 * Reports no media type; callers get null.
	 */
	@Override
	public ScmMediaType get_media_type() 
	{
		
		return null;
	}

	@Override
	public String get_manufacturer() 
	{
		
		return "Example Vendor";
	}

	@Override
	public String get_serial() 
	{
		
		return "";
	}

	/**
	 * Reports no memory limit for this provider.
	 */
	@Override
	public long getFreePublicMemory() 
	{
		
		return Long.MAX_VALUE;
	}
	
	/**
	 * Resets everything loaded from a stream so a failed first load can be retried on the same
	 * object. The collections are emptied in place rather than nulled because other methods use
	 * them without null checks. container_io and container_password are kept.
	 */
	private void clear()
	{
		hdr = null;
		
		// ==== ПАРАМЕТРЫ ===========================================
		
		defSignParams = null; // если NULL, то берем значение по умолчанию
		defEncodeParams = null; // если NULL, то берем значение по умолчанию
		defSblock = null;
		
		// ==== КЛЮЧЕВЫЕ СПИСКИ ====================================
		
		newKeyList = null;
		actKeyList = null;
		storageKeyList = null;
		
		certificateList.clear();
		
		SblockList = null;
		prevEncodeKeyList = null; // содержит старые ключи шифрования
		
		certification_request_list.clear();
		active_sig_private_key = null;
		active_dh_private_key = null;
		active_dstu4145dh_private_key = null;
		this.transientCertificates.clear();
	}
	
	/**
	 * Static form of the password substitution done in the IO constructor and in flush.
	 * output_stream selects which flag word is tested. With flags 3 the dummy password is
	 * returned; with flags 2 the given password is returned unchanged.
	 */
	public static final String translate_container_password(CCX509KeyContainerIO io,boolean output_stream,String password)
	{
		// Flag bit 1: the container uses the fixed dummy password.
		String result = password;
		if (output_stream)
		{
			if ((io.get_os_flags() & 1) != 0)
				result = dummy_container_password;
		}else{
			if ((io.get_is_flags() & 1) != 0)
				result = dummy_container_password;
		}
		return result;
	}
	

	
	public TCDSTUDomainParams get_default_sign_params() {
		return defSignParams;
	}

	public TCDSTUDomainParams get_default_dh_params() {
		return defEncodeParams;
	}

	public TCSblock get_default_Sblock() {
		return defSblock;
	}

	/**
	 * Returns HashMap's live values view, so later additions or removals show through. Unlike
	 * getCertificates it is not wrapped as unmodifiable, and it excludes transient certificates.
	 */
	@Override
	public Collection<CCX509Certificate> get_certificate_list() {
		return certificateList.values();
	}

	public TCSBaseKeyList get_Sblock_list() {
		return SblockList;
	}

	public void set_default_sign_params(TCDSTUDomainParams defSignParams) {
		this.defSignParams = defSignParams;
	}

	public void set_default_dh_params(TCDSTUDomainParams defEncodeParams) {
		this.defEncodeParams = defEncodeParams;
	}

	public void set_default_Sblock(TCSblock defSblock) {
		this.defSblock = defSblock;
	}

	/**
	 * Replaces only the persistent map; transient certificates are left untouched. If two
	 * certificates share a subject key id, the later one in iteration order wins.
	 */
	public void set_certificate_list(Collection<CCX509Certificate> certificates)
	{
		certificateList.clear();
		Iterator<CCX509Certificate> it = certificates.iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			KeyIdentifier keyId = new KeyIdentifier(cert.getSubjectKeyID());
			certificateList.put(keyId, cert);
		}
		
	}

	public void set_Sblock_list(TCSBaseKeyList SblockList) {
		this.SblockList = SblockList;
	}
	
	/**
	 * Wraps the owner id held in the header. After a load it comes from the file header, otherwise
	 * from the constructor argument.
	 */
	public KeyIdentifier get_ownerId()
	{
		return new KeyIdentifier(hdr.getOwnerId());
	}
	
	/**
	 * Creates an empty container for a new owner. Key lists stay null until keys are added and the
	 * default parameters stay null until set. add_new_keys and generate_next_key for signatures
	 * need defSignParams set first.
	 */
	public CryptoContext(KeyIdentifier ownerId)
	{
		hdr = new UserCtxFileHeader(ownerId);		
		// ==== ПАРАМЕТРЫ ===========================================
		
		defSignParams = null; // если NULL, то берем значение по умолчанию
		defEncodeParams = null; // если NULL, то берем значение по умолчанию
		defSblock = null;
		
		// ==== КЛЮЧЕВЫЕ СПИСКИ ====================================
		
		newKeyList = null;		// ключи, которые еще не зарегистрировались в ЦСК
		actKeyList = null;
		storageKeyList = null;
		
		certificateList = new HashMap<KeyIdentifier,CCX509Certificate>();
		
		SblockList = null;
		prevEncodeKeyList = null; // содержит старые ключи шифрования
		
		certification_request_list = new ArrayList<CertificateRequestContainer>();
		
		this.transientCertificates = new HashMap<KeyIdentifier,CCX509Certificate>();
	}
	
	/**
	 * One immutable-by-convention set shared by all instances and returned as-is from getFeatures.
	 */
	protected static final Set<? extends KeyMediaProviderFeature> features;
	
	static
	{
		Set<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
		set.add(KeyMediaProviderFeature.ACTIVE_MEDIA);
		set.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
		set.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
		
		features = set;
	}
	
	/**
	 * Получить параметры подписи по умолчанию из ключевого контейнера.
	 */
	public DSTUSignParams getDefaultSignParams()
	{
		// Builds library signature parameters from defSignParams, either from the named curve
		// index or from the explicit field, coefficients, order and base point. The Sblock comes
		// from getDefaultSblock(true). defSignParams must be non-null, and parameter errors are
		// rethrown as unchecked exceptions.
		DSTUSignParams result;
		
		try{
			G28147Sblock sbox = this.getDefaultSblock(true);
			if (sbox == null)
				sbox = new G28147Sblock();
			if (defSignParams.curveIsNamed())
			{
				int named_curve_index =  defSignParams.getNamedCurveIndex();
				result = DSTUSignParams.getNamedInstance(named_curve_index,sbox);
			}else{
				DSTUField field = defSignParams.getField();
				BigInteger a= defSignParams.getA();
				BigInteger b= defSignParams.getB();
				BigInteger n= defSignParams.getBasePointOrder();
				DSTUPoint bp= defSignParams.getBP(); 
				 result = new DSTUSignParams(field, a, b, n, bp, sbox, 0, false);
			}
			
		}catch(DSTUInvalidDomainParamsException e){
			throw new RuntimeException("Помилка у параметрах цифрового підпису за промовчанням.",e);
		}catch(DSTUInvalidPolyException e){
			throw new RuntimeException("Помилка у параметрах цифрового підпису за промовчанням.",e);
		}
		return result;
	}
	
	/**
	 * Works like getDefaultSignParams but for key agreement: it passes the base point as bytes and
	 * returns null when defEncodeParams is missing. Because the Sblock is fetched first, a missing
	 * parameter set is also logged by getDefaultSblock.
	 */
	public DSTUDHDomainParams getDefaultDHParams()
	{
		DSTUDHDomainParams result;
		
		try{
			G28147Sblock sbox = this.getDefaultSblock(true);
			if (sbox == null)
				sbox = new G28147Sblock();
			if (defEncodeParams == null)
				return null;
			if (defEncodeParams.curveIsNamed())
			{
				int named_curve_index =  defEncodeParams.getNamedCurveIndex();
				result = DSTUDHDomainParams.getNamedInstance(named_curve_index,sbox);
			}else{
				DSTUField field = defEncodeParams.getField();
				BigInteger a= defEncodeParams.getA();
				BigInteger b= defEncodeParams.getB();
				BigInteger n= defEncodeParams.getBasePointOrder();
				byte[] bp= defEncodeParams.getBPbytes(); 
				 result = new DSTUDHDomainParams(field, a, b, n,bp, sbox,false);
			}
			
		}catch(DSTUInvalidDomainParamsException e){
			throw new CCX509RuntimeException("Помилка у параметрах Діффі-Гелмана за промовчанням.",e);
		}catch(DSTUInvalidPolyException e){
			throw new CCX509RuntimeException("Помилка у параметрах Діффі-Гелмана за промовчанням.",e);
		}
		return result;
	}
	
	/**
	 * Linear scan of SblockList comparing raw id bytes. It returns null when the list is null or
	 * has no match.
	 */
	public G28147Sblock getSblockByID(KeyIdentifier id)
	{
		TCSblock Sblock = null;
		if (SblockList != null)
		{
			Enumeration en = SblockList.elements();
			while (en.hasMoreElements())
			{
				Sblock = (TCSblock)en.nextElement();
				if (Arrays.equals(id.getBytes(),Sblock.id.getBytes()))
					return Sblock.getSblock();	
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getSblockByID but returns the stored TCSblock wrapper itself.
	 */
	public TCSblock getTCSblockByID(KeyIdentifier id)
	{
		TCSblock Sblock = null;
		if (SblockList != null)
		{
			Enumeration en = SblockList.elements();
			while (en.hasMoreElements())
			{
				Sblock = (TCSblock)en.nextElement();
				if (Arrays.equals(id.getBytes(),Sblock.id.getBytes()))
					return Sblock;	
			}
		}
		return null;
	}
	
	/**
	 * Resolves an Sblock in this order: if flag 4096 is set and the embedded data is non-empty,
	 * use it; if the flag is set but the data is empty, look the id up in SblockList; otherwise
	 * use defSblock if it holds data. Failing all three it returns null, for example for params
	 * without flag 4096 in a container without defSblock.
	 */
	protected G28147Sblock getSblockFromParams(BaseDomainParams params)
	{
		if (params.flagsSet(4096))
		{
			TCSblock tcSblock = params.Sblock;
			if (tcSblock.sbox_buf.getData().length != 0)
			{
				return tcSblock.getSblock();
			}else{
				byte[] id = tcSblock.id.getBytes();
				G28147Sblock Sblock = this.getSblockByID(new KeyIdentifier(id));
				if (Sblock != null)
					return Sblock; // закодированный в параметрах Sblock не распознан - используем тот, который найден.
			}
			
		}
		if (( defSblock != null) && ( defSblock.sbox_buf.getData().length > 0 ) ) // В файле есть Sbox	
			return defSblock.getSblock();
		
		return null;
	}
	
	/**
	 * Same resolution order as getSblockFromParams, returning the TCSblock wrapper so callers keep
	 * its id.
	 */
	protected TCSblock getTCSblockFromParams(BaseDomainParams params)
	{
		if (params.flagsSet(4096))
		{
			TCSblock tcSblock = params.Sblock;
			if (tcSblock.sbox_buf.getData().length != 0)
			{
				return tcSblock;
			}else{
				byte[] id = tcSblock.id.getBytes();
				TCSblock Sblock = this.getTCSblockByID(new KeyIdentifier(id));
				if (Sblock != null)
					return Sblock; // закодированный в параметрах Sblock не распознан - используем тот, который найден.
			}
			
		}
		if (( defSblock != null) && ( defSblock.sbox_buf.getData().length > 0 ) ) // В файле есть Sbox	
			return defSblock;
		
		return null;
	}
	
	/**
	 * Chooses the signature or key-agreement parameters by forSigning and resolves their Sblock.
	 * If the parameters are missing or carry none, it falls back to TCSblock.getDefaultSblock()
	 * and logs a warning.
	 */
	public G28147Sblock getDefaultSblock(boolean forSigning)
	{
		G28147Sblock Sblock;
		BaseDomainParams params = forSigning? defSignParams:defEncodeParams;
		if (params == null)
		{
			
			DebugHelper.println(
			"У ключовому контейнері відсутні параметри " +
			(forSigning? "ЕЦП" : "шифрування"));
			Sblock = null;
		}else{
			Sblock = this.getSblockFromParams(params);
		}
		
		if (Sblock == null)  // В контейнере не закодирован Sbox, используем Sbox по умолчанию.
		{
			if (DebugHelper.debugging()) DebugHelper.println("*Внимание* - в контейнере не найден ни один ДКЕ. Используем ДКЕ по умолчанию");
			Sblock = TCSblock.getDefaultSblock();
		}
		return Sblock;
	}
	
	/**
	 * Unlike getDefaultSblock, the selected parameters go straight to getTCSblockFromParams, so
	 * they are expected to be set. A default Sblock is wrapped in a new TCSblock when nothing is
	 * found.
	 */
	public TCSblock getDefaultTCSblock(boolean forSigning)
	{
		TCSblock tcSblock;
		BaseDomainParams params = forSigning? defSignParams:defEncodeParams;
			tcSblock = this.getTCSblockFromParams(params);
		
		if (tcSblock == null)  // В контейнере не закодирован Sbox, используем Sbox по умолчанию.
		{
			if (DebugHelper.debugging()) DebugHelper.println("*Внимание* - в контейнере не найден ни один ДКЕ. Используем ДКЕ по-умолчанию.");
			tcSblock = new TCSblock( TCSblock.getDefaultSblock() );
		}
		return tcSblock;
	}

	@Override
	public synchronized boolean add_certificate(CCX509Certificate new_cert) {
		return this.addCertificate(new_cert,true);
	}

	@Override
	public synchronized boolean addCertificate(CCX509Certificate newCert,
			boolean nonVolatile) {
		KeyIdentifier keyId = new KeyIdentifier(newCert.getSubjectKeyID());
		CCX509Certificate cert = this.get_certificate(keyId);
		if (cert != null)
			return false;
		if (nonVolatile)
			this.certificateList.put(keyId, newCert);
		else
			this.transientCertificates.put(keyId, newCert);
		return true;
	}
	
	/**
	 * Byte-array form of remove_certificate; it removes the id from both maps.
	 */
	public synchronized boolean remove_certificate(byte[] key_id)
	{
		KeyIdentifier keyId = new KeyIdentifier(key_id);
		return remove_certificate(keyId);
	}
	
	/**
	 * Returns the first key of the given type in the list's enumeration order, or null for a null
	 * or empty list.
	 */
	protected synchronized TCPrivateKey getPrivateKeyFromList(TCSBaseKeyList list, TCPrivateKey.KeyType key_type)
	{
		if (list == null || list.isEmpty())
			return null;
		Enumeration keys = list.elements();
		while (keys.hasMoreElements())
		{
			TCPrivateKey key = (TCPrivateKey)keys.nextElement();
			if (key_type == key.getKeyType())
				return key;
		}	
		return null;
	}	
	
	/**
	 * Same as the type-only lookup, but the key id must also match.
	 */
	protected synchronized TCPrivateKey getPrivateKeyFromList(TCSBaseKeyList list, KeyIdentifier key_id, TCPrivateKey.KeyType key_type)
	{
		if (list == null || list.isEmpty())
			return null;
		Enumeration keys = list.elements();
		while (keys.hasMoreElements())
		{
			TCPrivateKey key = (TCPrivateKey)keys.nextElement();
			if (key_type == key.getKeyType() && key_id.equals(key.getId()))
				return key;
		}	
		return null;
	}	
	
	/**
	 * Rebuilds the first signing key in newKeyList through getPrivateKeyInstance, so the usual
	 * parameter and Sblock rules apply. It throws when no pending signing key exists.
	 */
	public DSTUPrivateKey getPendingSignaturePrivateKey() throws CCX509Exception
	{
		if (newKeyList != null)
		{
			Iterator it = newKeyList.iterator();
			while (it.hasNext())
			{
				TCPrivateKey key = (TCPrivateKey)it.next();
				if (key.forSigning())
				{
					
					DSTUPrivateKey privateKey = this.getPrivateKeyInstance(key);
					return privateKey;
				}
			}
		}
		
		throw new CCX509Exception("Відсутній новий особистий ключ.");
		
	}
	
	/**
	 * Returns the public key bytes stored with the first pending signing key, without rebuilding
	 * any parameters.
	 */
	public byte[] getPendingSignaturePublicKeyBytes() throws CCX509Exception
	{
		if (newKeyList != null)
		{
			Iterator it = newKeyList.iterator();
			while (it.hasNext())
			{
				TCPrivateKey key = (TCPrivateKey)it.next();
				if (key.forSigning())
				{
					
					byte[] publicKey = key.getPubKey().getData();
					return publicKey;
				}
			}
		}
		
		throw new CCX509Exception("Відсутній новий особистий ключ.");
		
	}

	/**
	 * Same as getPendingSignaturePrivateKey but searches actKeyList.
	 */
	public DSTUPrivateKey getActiveSignaturePrivateKey() throws CCX509Exception
	{
		if (actKeyList != null)
		{
			Iterator it = actKeyList.iterator();
			while (it.hasNext())
			{
				TCPrivateKey key = (TCPrivateKey)it.next();
				if (key.forSigning())
				{
					
					DSTUPrivateKey privateKey = this.getPrivateKeyInstance(key);
					return privateKey;
				}
			}
		}
		
		throw new CCX509Exception("Відсутній особистий ключ.");
		
	}
	
	/**
	 * Rebuilds the three active_* caches from scratch. A key becomes active only if a certificate
	 * with the same id exists in either map. If several keys of one type qualify, the last one
	 * enumerated wins. SIGNATURE pairs use the signature Sblock and the two key-agreement types
	 * use the encryption Sblock.
	 */
	protected synchronized void update_active_keys()
	{
		active_dh_private_key = null;
		active_sig_private_key = null;
		active_dstu4145dh_private_key = null;
		CCX509Certificate cert;
		TCPrivateKey priKey;
		if (actKeyList == null || actKeyList.isEmpty())
			return; // статус не определен, active_*_private_key должен быть NULL
		Enumeration keys = actKeyList.elements();
		while (keys.hasMoreElements())
		{
			priKey = (TCPrivateKey)keys.nextElement();
			assert(priKey != null);
			if (priKey == null)
				continue;
			cert = this.get_certificate(priKey.getId());
			if (cert == null)
				 continue;
			switch (priKey.getKeyType())
			{
			case SIGNATURE:
				active_sig_private_key = new CertKeyPair(cert, priKey,this.getDefaultSblock(true));
				break;
			case KEYAGREEMENT:
				active_dstu4145dh_private_key = new CertKeyPair(cert, priKey,this.getDefaultSblock(false));
				break;
			case OLD_DH:
				active_dh_private_key = new CertKeyPair(cert, priKey,this.getDefaultSblock(false));
				break;
			}

		}
	}
	
	/**
	 * Returns the cached pair, which is null until update_active_keys has found a key with a
	 * certificate. Any type constant outside the three handled ones throws.
	 */
	public synchronized CertKeyPair getActiveCert(TCPrivateKey.KeyType key_type)
	{
		switch (key_type)
		{
		case SIGNATURE: return active_sig_private_key;
		case KEYAGREEMENT: return active_dstu4145dh_private_key;
		case OLD_DH: return active_dh_private_key;
		}
		throw new CCX509RuntimeException("Unknown key type.");
	}
	
	/**
	 * Searches active keys first and then previous encryption keys. A key archived by an earlier
	 * activation is still found if its certificate is kept.
	 */
	public CertKeyPair getEncryptionCert(KeyIdentifier skid)
	{
		CertKeyPair pair = getEncryptionKeyFromList(actKeyList, skid);
		if (pair == null)
			pair = getEncryptionKeyFromList(prevEncodeKeyList, skid);
		
		return pair;
	}

	/**
	 * A key matches only if it is usable for encryption or key agreement, has an id equal to skid,
	 * and a certificate is stored under skid. Entries that fail any check are skipped and the scan
	 * goes on. The pair always gets the key-agreement default Sblock.
	 */
	public synchronized CertKeyPair getEncryptionKeyFromList(TCSBaseKeyList list,
			KeyIdentifier skid) {
		if (list == null )
			return null;
		Enumeration keys = list.elements();
		while (keys.hasMoreElements())
		{
			TCPrivateKey priKey = (TCPrivateKey)keys.nextElement();
			if (priKey.forEncryption() || priKey.forKeyAgreement())
			  if (priKey.hasID())
			  {
				  KeyIdentifier keyID = priKey.getId();
				  if (skid.equals(keyID))
				  {
					  CCX509Certificate cert = this.get_certificate(skid);
					  if (cert != null)
					  {
						  return new CertKeyPair(cert, priKey,this.getDefaultSblock(false));
					  }
				  }
			  }
		}
		return null;
	}
	
	/**
	 * Shortcut for the cached SIGNATURE pair.
	 */
	public CertKeyPair getActiveSignCert()
	{
		return getActiveCert(TCPrivateKey.KeyType.SIGNATURE);
	}
	
	/**
	 * Returns the OLD_DH pair, not the KEYAGREEMENT one; dstu4145dhGetActiveKeyId covers the
	 * latter.
	 */
	public CertKeyPair getActiveDHCert()
	{
		return getActiveCert(TCPrivateKey.KeyType.OLD_DH);
	}
	
	/**
	 * Sections are read in the fixed order that writeData uses. Each one goes through the shared
	 * state, so skipping or reordering a read breaks both parsing and the final MAC. A wrong
	 * password fails with code 4 before any body data is read. A MAC mismatch fails with code 5,
	 * which the callers treat as a reason to retry in compatibility mode.
	 */
	protected void do_load_container(InputStream is, 
			                         String password,
			                         boolean compat_mode) throws IOException, CCX509InvalidKeyContainerException,
			                         CCX509InvalidPasswordException
	{
		CryptoState state;
		// The CRC32, seeded with 1 over the derived key's encoded bytes, must equal the value that
		// write stored in the header.
		G28147Key key = CtxUtils.deriveKey(password);
		state = this.createCryptoState(compat_mode, key);
		Crc32Engine crcengine = new Crc32Engine ();
		crcengine.setCrc32( 1);
		crcengine.update(key.getEncoded());
		int keycrc32 = crcengine.getCrc32();
		this.hdr = new UserCtxFileHeader(is);
		if (this.hdr.getEncodeKeyCRC32()  != keycrc32){
		   throw new CCX509InvalidPasswordException(4,"Невірний пароль до ключового контейнера.");
		}		  
	
		if (this.hdr.hasDefSignParams())
		{
			// The boolean argument matches the one writeData passes when writing this section:
			// false for signature parameters, true for encryption parameters.
			this.defSignParams = (TCDSTUDomainParams)BaseDomainParams.getInstance(is, state, false);
		}
		
		if (this.hdr.hasDefEncodeParams())
		{
			this.defEncodeParams = (TCDSTUDomainParams)BaseDomainParams.getInstance(is, state, true);
		}
		
		if (this.hdr.hasDefSblock())
		{
			defSblock = new TCSblock(is, state, true);
		}
		
		if (this.hdr.hasNewKeyList())
		{
			// List tags are fixed per section and match those used wherever the lists are created:
			// 1 new, 2 active, 3 requests, 4 certificates, 5 Sblocks, 6 storage, 7 previous keys.
			newKeyList = new TCSBaseKeyList(is, state, 1);
		}
		if (this.hdr.hasActKeyList())
		{
			actKeyList = new TCSBaseKeyList(is, state, 2);
		}
		
		if (this.hdr.hasStorageKeyList())
		{
			storageKeyList = new TCSBaseKeyList(is, state, 6);
		}
		// Cleared first so a retried load does not append to requests read by the failed attempt.
		certification_request_list.clear();
		if (this.hdr.hasRequestsList())
		{
			TCSBaseKeyList requestList = new TCSBaseKeyList(is, state, 3);
			Enumeration en = requestList.elements();
			
			while (en.hasMoreElements())
			{
				// A request that fails to parse is dropped with a log line. Its bytes have already
				// passed through the state, so the MAC still covers them, but it is lost on the
				// next write.
				DataBuffer buf = (DataBuffer)en.nextElement();
				try {
					CertificateRequestContainer container = CertificateRequestContainer.getInstance(buf.data);
					this.certification_request_list.add(container);
				} catch (CCX509InvalidFormatException e) {
					DebugHelper.println("Invalid certification request in key container. Ignored.");
				}
			}

		}
			
		if (this.hdr.hasCertList())
		{
			TCSBaseKeyList certs = new TCSBaseKeyList(is, state, 4);
			Enumeration en = certs.elements();
			
			while (en.hasMoreElements())
			{
				DataBuffer buf = (DataBuffer)en.nextElement();
				try {
					// Unparsable certificates are logged and skipped, so they disappear from the
					// container on the next write.
					CCX509Certificate certificate = new CCX509Certificate(buf.getData());
					this.certificateList.put(new KeyIdentifier(certificate.getSubjectKeyID()), certificate);
				} catch (CertificateParsingException e) {
					DebugHelper.println(e);
				}
				
			}

		}
		
		if (this.hdr.hasSblockList())
		{
			 this.SblockList = new TCSBaseKeyList(is, state, 5);
		}
		if (this.hdr.hasPrevEncodeKeyList())
		{
			this.prevEncodeKeyList = new TCSBaseKeyList(is, state, 7);
		}
			
		// The MAC is finished only after every flagged section has been read, so it covers the
		// whole body.
		byte[] mac = state.finalizeMac();
		
		if (!CtxUtils.equals(this.hdr.getDataHash(), mac))
		{
			throw new CCX509InvalidKeyContainerException(5,
	                "Порушено цілістність ключового контейнеру.");
		}
		
		// Runs last so the active caches can pair keys with the certificates just loaded.
		update_active_keys();

	}
	
	/**
	 * Buffers the stream and marks 64 KiB so that an integrity failure (code 5) can rewind and
	 * retry in compatibility mode. Other errors are rethrown. If the first pass read past the
	 * mark, BufferedInputStream.reset throws IOException. Both the wrapper and the caller's stream
	 * are closed in every case. Instances built here have no container_io.
	 */
	public static CryptoContext getInstance(InputStream iis, String password) throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		
		BufferedInputStream is = new BufferedInputStream(iis);
		try{
			boolean rewind_possible = is.markSupported();
			if (rewind_possible)
		    	is.mark(64*1024);
			try{
				// Each attempt builds a fresh object, so the retry needs no clear().
				CryptoContext ctx = new CryptoContext(is,password,false);
				return ctx;
			}catch(CCX509InvalidKeyContainerException e)
			{
				if (e.get_error_code() == 5)
				{
		    		DebugHelper.println("Нарушена целостность контейнера. Повторная попытка загрузки.");
		    		if (rewind_possible)
		    		{

						is.reset();
					    CryptoContext ctx = new CryptoContext(is,password,true);
					    return ctx;
		    		}else
		    			throw e;
				}else
					throw e;
			}
		}finally{
			is.close();
			iis.close();
		}

	}
	
	/**
	 * Allocates the collections that do_load_container fills before loading.
	 */
	protected CryptoContext(InputStream iis,
                           String password,
                           boolean compat_mode) throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
    {
		this.certification_request_list = new ArrayList<CertificateRequestContainer>();
		this.certificateList = new HashMap<KeyIdentifier,CCX509Certificate>();
		this.transientCertificates =new HashMap<KeyIdentifier,CCX509Certificate>();
		do_load_container(iis,  password, compat_mode);
	}
	
	/**
	 * Password substitution follows the input flags, and io and password are kept for later flush
	 * calls. On a code 5 failure the same object is reused, so clear() must run before the second,
	 * compatibility-mode pass.
	 */
	public CryptoContext(InputStream iis, CCX509KeyContainerIO io,String password) throws IOException,CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
    {
        if ((io.get_is_flags() & 1) != 0)
            password = dummy_container_password;
        this.container_io = io;
        this.container_password = password;
		this.certification_request_list = new ArrayList<CertificateRequestContainer>();
		this.certificateList = new HashMap<KeyIdentifier,CCX509Certificate>();
		this.transientCertificates =new HashMap<KeyIdentifier,CCX509Certificate>();
		
		BufferedInputStream is = new BufferedInputStream(iis);
		
		try{
			boolean rewind_possible = is.markSupported();
			if (rewind_possible)
				is.mark(64*1024);
		
			try{
				do_load_container(is,  password, false);
				return;
			}catch(CCX509InvalidKeyContainerException e)
			{
				if (e.get_error_code() == 5)
				{
		    		DebugHelper.println("Нарушена целостность контейнера. Повторная попытка загрузки.");
		    		if (rewind_possible)
		    		{
		    			is.reset();
		    			// The first pass may already have filled maps, lists and parameters.
		    			this.clear();
		    			do_load_container(is,  password, true);
		    			return;
		    		}else
		    			throw e;
				}else
					throw e;
			}	
		}finally{
			is.close();
			iis.close();
		}
    
	}
	
	public CryptoContext(CCX509KeyContainerIO io, String password) throws IOException,CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		this(io.get_input_stream(),io,password);
	}

	/**
	 * Read-only view of persistent certificates only.
	 */
	public synchronized Collection<CCX509Certificate> getCertificates()
	{
		return Collections.unmodifiableCollection(this.certificateList.values());
	}
	

	/**
	 * The body is serialized to a memory buffer first because writeData decides the header flags
	 * and the MAC is only known after all sections pass through the state. The header is therefore
	 * written before the buffered body. The caller's stream is closed at the end.
	 */
	public synchronized void write(OutputStream oos, String password) throws IOException
	{
		
		ByteArrayOutputStream baos;
		CryptoState state;
		G28147Key key = CtxUtils.deriveKey(password);
		
		BufferedOutputStream os = new BufferedOutputStream(oos);
		
		state = this.createCryptoState(false, key);
		Crc32Engine crcengine = new Crc32Engine ();
		crcengine.setCrc32( 1);
		crcengine.update(key.getEncoded());
		int keycrc32 = crcengine.getCrc32();
		hdr.setEncodeKeyCRC32(keycrc32);
		
		baos = new  ByteArrayOutputStream();
		this.writeData(baos, state);
		byte[] imit = state.finalizeMac();
		hdr.setDataHash(imit);
		hdr.write(os);
		os.write(baos.toByteArray());
		
		os.flush();
		oos.close();
	}

	/**
	 * Each section is written only when present and non-empty, and its header bit is set or
	 * cleared to match, since do_load_container reads exactly the flagged sections in this same
	 * order. Bits: 1 sign params, 2 encode params, 4 default Sblock, 8 new keys, 16 active keys,
	 * 32 storage keys, 64 requests, 128 certificates, 256 Sblocks, 512 previous keys.
	 */
	protected void writeData(OutputStream os, CryptoState state)  throws IOException
	{
		if (this.defSignParams != null)
		{
			hdr.setFlags(1);
			this.defSignParams.write(os, state,false);
		}else
			hdr.clear_flag(1);
		
		if (this.defEncodeParams != null)
		{
			hdr.set_flag(2);
			this.defEncodeParams.write(os, state, true);
		}else
			hdr.clear_flag(2);
		
		if (this.defSblock != null)
		{
			hdr.set_flag(4);
			defSblock.write(os, state, true);
		}
		else
			hdr.clear_flag(4);
		
		if (newKeyList != null && !newKeyList.isEmpty())
		{
			hdr.set_flag(8);
			newKeyList.write(os, state);
		}else
			hdr.clear_flag(8);
			
		if (actKeyList != null && !(actKeyList.isEmpty()))
		{
			hdr.set_flag(16);
			actKeyList.write(os, state);				
		}else
			hdr.clear_flag(16);
			
		if (this.storageKeyList != null && !storageKeyList.isEmpty())
		{
			hdr.set_flag(32);
			storageKeyList.write(os, state);
		}else
			hdr.clear_flag(32);
			
		if (!certification_request_list.isEmpty())
		{
			// Rebuilt on every write from the DER encoding of each request container, under tag 3.
			TCSBaseKeyList request_list = new TCSBaseKeyList(3);
			Iterator<CertificateRequestContainer> it = certification_request_list.iterator();
			while (it.hasNext())
			{
				CertificateRequestContainer container = it.next();
			
				byte[] container_bytes = container.getDEREncoded();
				
				request_list.add(new DataBuffer( container_bytes));
				
			}
			
			if (!request_list.isEmpty())
			{
				hdr.set_flag(64);
				request_list.write(os, state);
			}else
				hdr.clear_flag(64);
		}else
			hdr.clear_flag(64);
		
		// Only persistent certificates are written; transient ones never reach the stream.
		if (certificateList != null && !certificateList.isEmpty())
		{
			hdr.set_flag(128);
			TCSBaseKeyList list = new  TCSBaseKeyList(4);
			
			Iterator<CCX509Certificate> it = certificateList.values().iterator();
			while (it.hasNext()){
				CCX509Certificate cert = it.next();				
				DataBuffer buf  = new DataBuffer( cert.getDEREncoded());
				list.add(buf);
			}
			list.write(os, state);
		}else
			hdr.clear_flag(128);
			
		if (this.SblockList != null && !SblockList.isEmpty())
		{
			hdr.set_flag(256);
			SblockList.write(os, state);
		}else
			hdr.clear_flag(256);
			
		if (prevEncodeKeyList != null && !prevEncodeKeyList.isEmpty())
		{
			hdr.set_flag(512);
			this.prevEncodeKeyList.write(os, state);
		}else
			hdr.clear_flag(512);
	}
	
	
	
	/**
	 * The container itself is always encrypted with the library default Sblock, whatever defSblock
	 * holds. compat_mode is true only on the retry pass of a load.
	 */
	protected CryptoState createCryptoState(boolean compat_mode,G28147Key key)
	{
		CryptoState state;
		try {
			state = new CryptoState(TCSblock.getDefaultSblock(),key,compat_mode);
			return state;
		} catch (InvalidKeyException e) {
			
			throw new CCX509RuntimeException("Помилка створення ключа шифрування.",e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CCX509RuntimeException("Помилка створення ключа шифрування.",e);
		} 	
	}
	
	/**
	 * Stores the request stamped with the current time, replacing any request with the same key
	 * usage, then stores the keys through add_new_keys.
	 */
	public synchronized void add_new_keys_and_request (RegisteredCertRequest request,KeyIdentifier subjectKeyId,DSTUPublicKey pubKey, DSTUPrivateKey priKey,DSTUDHPublicKey dhPubKey,DSTUDHPrivateKey dhPriKey)
	{
		this.add_certification_request(new CertificateRequestContainer( request,new Date()));
		this.add_new_keys(subjectKeyId, pubKey, priKey, dhPubKey, dhPriKey);
	}
	
	/**
	 * PKCS#10 variant of add_new_keys_and_request, with the same replace-then-store behavior.
	 */
	public synchronized void add_new_keys_and_request (PKCS10CertificateRequest request,KeyIdentifier subjectKeyId,DSTUPublicKey pubKey, DSTUPrivateKey priKey,DSTUDHPublicKey dhPubKey,DSTUDHPrivateKey dhPriKey)
	{
		this.add_certification_request(new CertificateRequestContainer( request,new Date()));
		this.add_new_keys(subjectKeyId, pubKey, priKey, dhPubKey, dhPriKey);
	}

	
	/**
	 * Creates the active and previous lists if missing and empties newKeyList, so only this batch
	 * stays pending. The signing key is always added. The DH key is added only when dhPriKey is
	 * non-null, and dhPubKey is then required for its parameters.
	 */
	public synchronized void add_new_keys(KeyIdentifier subjectKeyId,DSTUPublicKey pubKey, DSTUPrivateKey priKey,DSTUDHPublicKey dhPubKey,DSTUDHPrivateKey dhPriKey)
	{
		if (actKeyList == null)
			actKeyList = new TCSBaseKeyList(2);
		if (this.prevEncodeKeyList == null)
			this.prevEncodeKeyList = new TCSBaseKeyList(7);
		if (newKeyList == null)
			newKeyList = new TCSBaseKeyList(1);
		else
			newKeyList.clear(); // Очищаем список от возможных старых ключей.
		
		this.add_dstu4145_key_to_list(newKeyList, subjectKeyId,pubKey,priKey,TCPrivateKey.KeyType.SIGNATURE);
		
		if (dhPriKey != null){
			this.add_dh_key_to_list(newKeyList, subjectKeyId,dhPubKey,dhPriKey);
		}

	}
	
	/**
	 * Stores a signature key with its own domain params only when they differ from defSignParams,
	 * and a key-agreement key always with them (read back without params it would be OLD_DH). Null
	 * params mean the defaults are used when the key is rebuilt. defSignParams must be non-null.
	 * The key's Sblock is registered in SblockList even if the key turns out to be a duplicate.
	 */
	protected synchronized void add_dstu4145_key_to_list(TCSBaseKeyList list, KeyIdentifier keyId, DSTUPublicKey pubKey, DSTUPrivateKey priKey,TCPrivateKey.KeyType keyType)
	{
		// If several signing entries have the same id, the first stored one is kept and later
		// calls return without adding.
		TCSBaseKeyList tclist = list;
		DSTUSignParams pair_params = pubKey.getParams();
		G28147Sblock params_sblock = pair_params.getSblock();
		// A null id means the Sblock equals the default, and the key then refers to no Sblock at
		// all.
		KeyIdentifier sblock_id = add_sblock_to_list(params_sblock);
		TCSblock sblock = sblock_id==null? null:new TCSblock(sblock_id);
		TCDSTUDomainParams params = null;
		if (keyType == TCPrivateKey.KeyType.SIGNATURE && defSignParams.equals(pair_params))
			pair_params = null;
		
		if (pair_params != null)
		{
			params = new TCDSTUDomainParams(sblock,pair_params);
		}
		
		Enumeration en = tclist.elements();
		while (en.hasMoreElements())
		{
			TCPrivateKey obj = (TCPrivateKey)en.nextElement();
			if (obj.forSigning())
				if (obj.getId().equals(keyId))
				{
					// a signing key with this id is already in the list
					return;
				}
		}
		
		TCPrivateKey privateKey = new TCPrivateKey( keyId, params, priKey,pubKey, keyType);
		tclist.add(privateKey);
		return;
	}
	
	/**
	 * Mirrors add_dstu4145_key_to_list for DH keys. Parameters are kept only when they differ from
	 * defEncodeParams, which must therefore be set. Duplicates are detected among forEncryption
	 * entries with the same id.
	 */
	protected synchronized void add_dh_key_to_list(TCSBaseKeyList list, KeyIdentifier keyId, DSTUDHPublicKey pubKey, DSTUDHPrivateKey priKey)
	{
		TCSBaseKeyList tclist = list;
		DSTUDHDomainParams pair_params = pubKey.getParams();
		G28147Sblock params_sblock = pair_params.getSblock();
		KeyIdentifier sblock_id = add_sblock_to_list(params_sblock);
		TCSblock sblock = sblock_id==null? null:new TCSblock(sblock_id);
		TCDSTUDomainParams params = null;
		if (defEncodeParams.equals(pair_params))
			pair_params = null;
		
		if (pair_params != null)
		{
			params = new TCDSTUDomainParams(sblock,pair_params);
		}
		
		Enumeration en = tclist.elements();
		while (en.hasMoreElements())
		{
			TCPrivateKey obj = (TCPrivateKey)en.nextElement();
			if (obj.forEncryption())
				if ( obj.getId().equals(keyId))
					return;
		}
		
		TCPrivateKey privateKey = new TCPrivateKey( keyId, params, priKey,pubKey);
		tclist.add(privateKey);
	}
	
	/**
	 * Removes every entry whose id equals keyId, not just the first, collecting them during the
	 * scan.
	 */
	protected synchronized void remove_key_from_list(TCSBaseKeyList list, KeyIdentifier keyId)
	{
		if (list == null || list.isEmpty())
			return;
		Enumeration   en;
		ArrayList<TCPrivateKey> objectsToRemove = new ArrayList<TCPrivateKey>();
		en = list.elements();
		while (en.hasMoreElements())
		{
			TCPrivateKey key = (TCPrivateKey)en.nextElement();
			if (key.getId().equals(keyId))
			{
				list.remove(key);
				objectsToRemove.add(key);
			}
				
		}
		
		Iterator<TCPrivateKey> removeIt = objectsToRemove.iterator();
		while (removeIt.hasNext())
		{
			TCPrivateKey k = removeIt.next();
			list.remove(k);
		}
	}

	
	/**
	 * Returns null for a null Sblock or one equal to the default: defSblock if set, otherwise the
	 * library default via is_default. Such Sblocks are never stored. Otherwise it returns the id
	 * of an equal entry already in SblockList, or appends a new entry, creating the list if
	 * needed. Calling it twice with the same custom Sblock therefore adds it once and returns the
	 * same id both times.
	 */
	protected synchronized KeyIdentifier add_sblock_to_list(G28147Sblock sblock)
	{
		TCSblock item;
		
		
		if (sblock == null)
			return null;
		if (defSblock == null)
		{
			if (sblock.is_default())
				return null;
		}else{
			if (defSblock.equals(sblock))
				return null;
		}
		
		if (SblockList != null)
		{
	
			Enumeration en = SblockList.elements();
		
			while (en.hasMoreElements())
			{
				item = (TCSblock)en.nextElement();
				if (item.equals( sblock) )
				{
					return item.getSblockID();
				}
			}
			
		}else
			SblockList = new TCSBaseKeyList(5);
		
		TCSblock new_item = new TCSblock(sblock);
		
		SblockList.add(new_item);

		return new_item.getSblockID();
	}
	
	/**
	 * Also drops every pending key by replacing newKeyList with an empty list.
	 */
	public synchronized void clear_cert_request_list()
	{
		certification_request_list.clear();
		this.newKeyList = new TCSBaseKeyList(1);
	}
	
	/**
	 * Needs pending keys and a stored KEY_AGREEMENT request with a subject key id; otherwise it
	 * returns false and changes nothing. The current active KEYAGREEMENT key is archived to
	 * prevEncodeKeyList, and the pending one whose id equals the certificate's is moved to
	 * actKeyList. This happens before removeCertificationRequest, which purges pending keys with
	 * the request's id and would otherwise drop the key being activated.
	 */
	protected boolean activateDSTU4145DHKey(CCX509Certificate cert)
	{
		if (newKeyList == null || newKeyList.isEmpty())
			return false;
		
		if (actKeyList == null)
			actKeyList = new TCSBaseKeyList(2);
		if (this.prevEncodeKeyList == null)
			this.prevEncodeKeyList = new TCSBaseKeyList(7);
		
		CertificateRequestContainer certRequestContainer = this.get_certification_request(KeyType.KEY_AGREEMENT);
		if (certRequestContainer == null)
			return false;
		KeyIdentifier requestKeyId = certRequestContainer.getSubjectKeyId();
		if (requestKeyId == null) return false;
		KeyIdentifier certKeyId = new KeyIdentifier(cert.getSubjectKeyID());
		TCPrivateKey actPriKey = getPrivateKeyFromList(actKeyList, TCPrivateKey.KeyType.KEYAGREEMENT);
		TCPrivateKey newPriKey = getPrivateKeyFromList(newKeyList,certKeyId, TCPrivateKey.KeyType.KEYAGREEMENT);
		
		if (actPriKey != null)
		{
			actKeyList.remove(actPriKey);
			prevEncodeKeyList.add(actPriKey);
		}
		
		this.newKeyList.remove(newPriKey);
		this.actKeyList.add(newPriKey);
		
	
		this.removeCertificationRequest(certRequestContainer, false);
	
		this.add_certificate(cert);
		this.update_active_keys();
		return true;
	}
	
	/**
	 * Writes the container only when activation changed something. That write goes through
	 * container_io.
	 */
	@Override
	public boolean activate_key(CCX509Certificate cert) throws CCX509Exception
	{
		boolean activated = this.actualizeNewKeys(cert);
		if (activated)
			this.flush(true); // Flush immediately
		
		
		return activated;
	}
	

	
	/**
	 * A certificate that can sign goes down the signature path even if it also allows key
	 * agreement. Certificates allowing neither are logged and ignored.
	 */
	protected synchronized boolean actualizeNewKeys(CCX509Certificate cert) throws CCX509Exception
	{
		if (cert.canSign())
		{
			
			return activateSignatureKeys(cert);
		}else if (cert.canKeyAgreement())
		{
			return this.activateDSTU4145DHKey(cert);
		}else{
			DebugHelper.println("actualizeNewKeys", "Unknown certificate type.");
		}
		return false;
	}
	
	/**
	 * Promotes the first pending SIGNATURE key and, if present, the first pending OLD_DH key. The
	 * previous OLD_DH key is archived to prevEncodeKeyList so older encrypted data remains
	 * readable. The previous signature key is discarded. The signature request is then removed and
	 * the certificate is stored so update_active_keys can pair it.
	 */
	protected boolean activateSignatureKeys(CCX509Certificate cert) throws CCX509Exception{
		if (newKeyList == null || newKeyList.isEmpty())
			return false;
		
		if (actKeyList == null)
			actKeyList = new TCSBaseKeyList(2);
		if (this.prevEncodeKeyList == null)
			this.prevEncodeKeyList = new TCSBaseKeyList(7);
		TCPrivateKey actPriKey    = this.getPrivateKeyFromList(actKeyList, TCPrivateKey.KeyType.SIGNATURE);
		TCPrivateKey actDHPriKey  = this.getPrivateKeyFromList(actKeyList, TCPrivateKey.KeyType.OLD_DH);
		TCPrivateKey newPriKey    = this.getPrivateKeyFromList(newKeyList, TCPrivateKey.KeyType.SIGNATURE);
		TCPrivateKey newDHPriKey  = this.getPrivateKeyFromList(newKeyList, TCPrivateKey.KeyType.OLD_DH);
		
		
		if (newDHPriKey != null)
		{
			if (actDHPriKey != null)
			{
				actKeyList.remove(actDHPriKey);
				prevEncodeKeyList.add(actDHPriKey);
			}
			newKeyList.remove(newDHPriKey);
			actKeyList.add(newDHPriKey);
		}
		if (actPriKey != null)
		{
			// Old signature keys are not archived; only encryption keys are needed after
			// replacement.
			actKeyList.remove(actPriKey);
		}
		newKeyList.remove(newPriKey);
		actKeyList.add(newPriKey);
		
		CertificateRequestContainer certRequestContainer = this.get_certification_request(KeyType.SIGNATURE);
		if (certRequestContainer != null)
			this.removeCertificationRequest(certRequestContainer, false);
		
		this.add_certificate(cert);
		update_active_keys();
		
		return true;
	}
	
	/**
	 * Attribute searches cover persistent certificates only, and names and values are compared
	 * case-insensitively. An unrecognised attribute name matches nothing and returns an empty
	 * vector. The subject-key-id branch uses getCertBySubjectKeyID and so also checks transient
	 * certificates. For example, DRFOUCode with value 1234567890 returns the ids of every stored
	 * certificate whose DRFOU equals that value.
	 */
	@Override
	public synchronized Vector<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector sel)
	{
		Vector<KeyIdentifier> keyId_list = new Vector<KeyIdentifier>();
		if (!sel.isSearchBySubjectKeyID())
		{
			String attrName = sel.getAttrName();
			String attrValue = sel.getAttrValue();
			Iterator<CCX509Certificate> en = this.certificateList.values().iterator();
			while (en.hasNext())
			{
				boolean add_certificate = false;
				CCX509Certificate certificate = en.next();
				if (attrName.equalsIgnoreCase("cipherExternalUserID"))
				{
					String customId =  certificate.getCustomId();
					if (customId != null && customId.equalsIgnoreCase(attrValue))
						add_certificate = true;
				}else if (attrName.equalsIgnoreCase("DRFOUCode"))
				{
				
					
					String drfou = certificate.getDRFOU();
					if (drfou != null && drfou.equalsIgnoreCase(attrValue))
						add_certificate = true;
				}else if (attrName.equalsIgnoreCase("EDRPOUCode"))
				{
				
					String edrpou = certificate.getEDRPOU();
					if (edrpou != null && edrpou.equalsIgnoreCase(attrValue))
						add_certificate = true;
				}else if (attrName.equalsIgnoreCase("x509authorityKeyIdentifier"))
				{
					if (DSTUUtils.equals(certificate.getIssuerSubjectKeyID(),sel.getAttrBinaryValue()))
					{
						add_certificate = true;
					}
				}
				if (add_certificate)
					keyId_list.add(new KeyIdentifier(certificate.getSubjectKeyID()));
			}
		
			return keyId_list;
		}
		else{
			//by subject key ID here
			CCX509Certificate cert = this.getCertBySubjectKeyID(sel.getAttrBinaryValue());
			if (cert != null)
				keyId_list.add(new KeyIdentifier(cert.getSubjectKeyID()));
		}
		return keyId_list;
	}

	/**
	 * Scans persistent certificates and then transient ones, returning the first whose serial
	 * matches and, when issuer is non-null, whose issuer name equals it. A null issuer matches on
	 * serial alone.
	 */
	public CCX509Certificate get_certificate(X500Name issuer, BigInteger serial) throws CCX509CertificateLoadException
	{
		Iterator<CCX509Certificate> it = this.certificateList.values().iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			if (cert.getSerialNumber().equals(serial))
			{
				if (issuer == null)
					return cert;
				else{
					
					X500Name cert_issuer = X500Name.getInstance(cert.getCertificate().getIssuer());
					if (issuer.equals(cert_issuer))
						return cert;
					
				}
			}
		}
		it = this.transientCertificates.values().iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			if (cert.getSerialNumber().equals(serial))
			{
				if (issuer == null)
					return cert;
				else{
					
					X500Name cert_issuer = X500Name.getInstance(cert.getCertificate().getIssuer());
					if (issuer.equals(cert_issuer))
						return cert;
					
				}
			}
		}
		return null;
	}
	
	/**
	 * A null date disables the validity check. Results are merged by subject key id, and transient
	 * certificates are scanned second, so a transient certificate replaces a persistent one with
	 * the same id. The array order follows HashMap iteration and is unspecified.
	 */
	public CCX509Certificate[] get_certificate(X500Name subject,Date date) throws CCX509CertificateLoadException
	{
		HashMap<KeyIdentifier,CCX509Certificate> all_found = new HashMap<KeyIdentifier,CCX509Certificate>();
		Iterator<CCX509Certificate> it = this.certificateList.values().iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			X500Name cert_subject = X500Name.getInstance(cert.getCertificate().getSubject());
			if (subject.equals(cert_subject))
			{
				if (date == null || cert.getCertificate().isValid(date))
				{
					all_found.put(new KeyIdentifier(cert.getSubjectKeyID()), cert);
				}
			}
		}
		
		it = this.transientCertificates.values().iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			X500Name cert_subject = X500Name.getInstance(cert.getCertificate().getSubject());
			if (subject.equals(cert_subject))
			{
				if (date == null || cert.getCertificate().isValid(date))
				{	
					all_found.put(new KeyIdentifier(cert.getSubjectKeyID()), cert);
				}
			}
		}
		Collection<CCX509Certificate> all = all_found.values();
		
		return all.toArray(new CCX509Certificate[all.size()]);
	}
	
	/**
	 * Checks the persistent map first, then the transient one.
	 */
	public synchronized CCX509Certificate getCertBySubjectKeyID(byte[] subjectKeyID)
	{
		KeyIdentifier keyId = new KeyIdentifier(subjectKeyID);
		CCX509Certificate cert = this.certificateList.get(keyId);
		if (cert == null)
			cert = this.transientCertificates.get(keyId);
		return cert;
	}
	
	/**
	 * No CRL is kept in this container.
	 */
	@Override
	public DSTUCrl getCRL() {
		
		return null;
	}
	
	/**
	 * Rebuilds a signature or key-agreement private key from stored bytes. Parameters come from
	 * the key if it carries them, otherwise from defSignParams. The Sblock is always taken from
	 * defSblock, or else a new G28147Sblock, not from the key's own reference. The scalar is read
	 * as unsigned big-endian, so bytes 01 00 give 256.
	 */
	protected DSTUPrivateKey getPrivateKeyInstance(TCPrivateKey tckey) throws CCX509Exception
	{
		if (!tckey.forSigning() && !tckey.forKeyAgreement())
		{
			throw new CCX509Exception("Неприпустимий тип ключа.");
		}else{
			TCDSTUDomainParams tcparams;
			if (tckey.hasParams())
			{
				tcparams = (TCDSTUDomainParams) tckey.getParams();
			}else{
				tcparams = this.defSignParams;
			}
			
			TCSblock tcSblock = this.get_default_Sblock();
			G28147Sblock sbox = null;
			if (tcSblock != null)
			{
				sbox = tcSblock.getSblock();
			}
			if (sbox == null)
			{
				sbox = new G28147Sblock();
			}
			try
			{
				
				DSTUSignParams params;
				if (tcparams.curveIsNamed())
				{
					params = DSTUSignParams.getNamedInstance(tcparams.getNamedCurveIndex(), sbox);
				}else{
					params = new DSTUSignParams(tcparams.getField(),
							             tcparams.getA(),
							             tcparams.getB(),
							             tcparams.getBasePointOrder(),
							             tcparams.getBP(),
							             sbox, 0, false);
				}
				BigInteger bn_pri_key = new BigInteger(1, tckey.getPriKey().getData());
				DSTUPrivateKey pri_key = new DSTUPrivateKey(params,  bn_pri_key);
				return pri_key;
				
			}catch (DSTUInvalidPolyException e)
			{
				throw new CCX509Exception("Помилка у параметрах алгоритму.",e);
			}catch (DSTUInvalidDomainParamsException e)
			{
				throw new CCX509Exception("Помилка у параметрах алгоритму.",e);
			}catch (InvalidKeyException e)
			{
				throw new CCX509Exception("Помилка у черговому особистому ключі.",e);
			}
		}
	}

	/**
	 * Searches active keys and then pending keys by id, whatever their type, and wraps the rebuilt
	 * key in a software signer. It throws, naming the id, when neither list has it.
	 */
	@Override
	public SignatureProvider init_sign(KeyIdentifier privateKeyId)
			throws CCX509Exception {
		
		TCPrivateKey tcPrivateKey = null;
		if (actKeyList != null)
		{
			Iterator it = actKeyList.iterator();
			while (it.hasNext())
			{
				TCPrivateKey key = (TCPrivateKey)it.next();
				if (key.getId().equals(privateKeyId))
				{
					tcPrivateKey = key;
					break;
				}
			}
		}
		if (tcPrivateKey == null)
		{
			if (newKeyList != null)
			{
				Iterator it = newKeyList.iterator();
				while (it.hasNext())
				{
					TCPrivateKey key = (TCPrivateKey)it.next();
					if (key.getId().equals(privateKeyId))
					{
						tcPrivateKey = key;
						break;
					}
				}
			}
		}
		if (tcPrivateKey != null)
		{
			DSTUPrivateKey privateKey = this.getPrivateKeyInstance(tcPrivateKey);
			
			SoftSignatureProvider provider = new SoftSignatureProvider(privateKey, tcPrivateKey.getId());
			return provider;
		}
		throw new CCX509Exception(MessageFormat.format("Відсутній особистий ключ keyId={0}.",privateKeyId.toString()));
	}

	/**
	 * Uses the cached active signature pair. The signer's id comes from that pair's certificate
	 * via get_active_key_id.
	 */
	@Override
	public SignatureProvider init_sign_active_key() throws CCX509Exception {
		if (this.active_sig_private_key == null)
		{
			throw new CCX509Exception("Відсутній діючий ключ цифрового підпису.");
		}else{
			SoftSignatureProvider provider = new SoftSignatureProvider(active_sig_private_key.getPrivateKey(), this.get_active_key_id());
			return provider;
		}
	}

	/**
	 * Builds a signer from the first pending signing key. The steps match getPrivateKeyInstance
	 * except for the final argument passed to DSTUSignParams for explicit curves. It throws when
	 * no pending signing key exists.
	 */
	@Override
	public SignatureProvider init_sign_next_key() throws CCX509Exception {
		if (newKeyList != null)
		{
			Enumeration en = newKeyList.elements();
			
			while (en.hasMoreElements())
			{
				TCPrivateKey tckey = (TCPrivateKey)en.nextElement();
				if (tckey.forSigning())
				{
				
					TCDSTUDomainParams tcparams;
					if (tckey.hasParams())
					{
						tcparams = (TCDSTUDomainParams) tckey.getParams();
					}else{
						tcparams = this.defSignParams;
					}
					
					TCSblock tcSblock = this.get_default_Sblock();
					G28147Sblock sbox = null;
					if (tcSblock != null)
					{
						sbox = tcSblock.getSblock();
					}
					if (sbox == null)
					{
						sbox = new G28147Sblock();
					}
					try
					{
						
						DSTUSignParams params;
						if (tcparams.curveIsNamed())
						{
							params = DSTUSignParams.getNamedInstance(tcparams.getNamedCurveIndex(), sbox);
						}else{
							params = new DSTUSignParams(tcparams.getField(),
									             tcparams.getA(),
									             tcparams.getB(),
									             tcparams.getBasePointOrder(),
									             tcparams.getBP(),
									             sbox, 0, true);
						}
						BigInteger bn_pri_key = new BigInteger(1, tckey.getPriKey().getData());
						DSTUPrivateKey pri_key = new DSTUPrivateKey(params,  bn_pri_key);
						KeyIdentifier key_id = tckey.getId();
						SoftSignatureProvider provider = new SoftSignatureProvider(pri_key, key_id);
						
						return provider;
						
					}catch (DSTUInvalidPolyException e)
					{
						throw new CCX509Exception("Помилка у параметрах алгоритму.",e);
					}catch (DSTUInvalidDomainParamsException e)
					{
						throw new CCX509Exception("Помилка у параметрах алгоритму.",e);
					}catch (InvalidKeyException e)
					{
						throw new CCX509Exception("Помилка у черговому особистому ключі.",e);
					}
				}
			}
			
		}
		throw new CCX509Exception("Відсутній черговий особистий ключ.");
	}

	/**
	 * Verification needs no stored key; the public key and id come from the caller.
	 */
	@Override
	public SignatureProvider init_verify(DSTUPublicKey pub_key,
			KeyIdentifier key_id) throws CCX509Exception {
		
		SoftSignatureProvider provider = new SoftSignatureProvider(pub_key,key_id);
		
		return provider;
	}

	@Override
	public SignatureProvider init_verify(CCX509Certificate cert)
			throws CCX509Exception {
		
		SoftSignatureProvider provider = new SoftSignatureProvider(cert.getCertificate());
		return provider;
	}

	/**
	 * Generates a pair with a fresh DSTUSecureRandom. Pending keys of the same kind (signing or
	 * key agreement) are removed first, so one pending key per kind remains. The id is derived
	 * from the public key, and the caller's KeyType is mapped to the stored TCPrivateKey type.
	 */
	@Override
	public PublicKeyWithKeyId generate_next_key(DSTUSignParams params,KeyType keyType)
			throws CCX509Exception {
		DSTUKeyPairGenerator gen = new DSTUKeyPairGenerator (new DSTUSecureRandom());
		KeyPair pair = gen.generate(params);
		DSTUPrivateKey pri_key = (DSTUPrivateKey)pair.getPrivate();
		DSTUPublicKey pub_key = (DSTUPublicKey)pair.getPublic();
		if ( newKeyList != null )
		{
			Enumeration en = newKeyList.elements();
			while (en.hasMoreElements()){
				TCPrivateKey key = (TCPrivateKey)en.nextElement();
				if (keyType == KeyType.SIGNATURE && key.forSigning() ||
					keyType == KeyType.KEY_AGREEMENT && key.forKeyAgreement())
				{
					newKeyList.remove(key);
				}
			
			}
		}else{
			newKeyList = new TCSBaseKeyList(1);
		}
		KeyIdentifier key_id = KeyIdentifier.getInstance(pub_key);
		TCPrivateKey.KeyType tcKeyType = keyType == KeyType.SIGNATURE? TCPrivateKey.KeyType.SIGNATURE:TCPrivateKey.KeyType.KEYAGREEMENT;  
		this.add_dstu4145_key_to_list(newKeyList, key_id, pub_key, pri_key,tcKeyType);
		
		return new PublicKeyWithKeyId(pub_key,key_id);
	}

	/**
	 * A null id returns null; otherwise persistent certificates take precedence over transient
	 * ones.
	 */
	@Override
	public CCX509Certificate get_certificate(KeyIdentifier subject_pubkey_id) {
		if (subject_pubkey_id == null)
			return null;
		CCX509Certificate cert = this.certificateList.get(subject_pubkey_id);
		if (cert == null)
			cert = this.transientCertificates.get(subject_pubkey_id);
		return cert;
	}

	/**
	 * Removes the id from both maps and returns true if either held it.
	 */
	@Override
	public boolean remove_certificate(KeyIdentifier subject_key_id) {
		int certsRemoved = 0;
		CCX509Certificate cert = this.certificateList.remove(subject_key_id);
		if (cert != null)
			certsRemoved++;
		cert = this.transientCertificates.remove(subject_key_id);
		if (cert != null)
			certsRemoved++;
		return certsRemoved > 0;
	}

	/**
	 * Returns a copy, taken while holding the list's own monitor rather than this object's, so
	 * later changes do not affect the caller.
	 */
	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests()
	{
		ArrayList<CertificateRequestContainer> requestList;
		synchronized(this.certification_request_list)
		{
			requestList = new ArrayList<CertificateRequestContainer>(this.certification_request_list);
		}
		return requestList;
	}

	/**
	 * Returns the first request whose key-usage array is long enough and has the requested bit
	 * set. For KEY_AGREEMENT the array needs at least five entries with index 4 true.
	 */
	@Override
	public CertificateRequestContainer get_certification_request(KeyType keyType) {
		// key usage bit 0: digital signature, bit 4: key agreement
		int requested_key_usage = keyType == KeyType.SIGNATURE? 0:4;
		Iterator<CertificateRequestContainer> it = this.certification_request_list.iterator();
		while (it.hasNext())
		{
			CertificateRequestContainer container = it.next();
			boolean[] key_usage = container.getKeyUsage();
			if (key_usage.length > requested_key_usage && key_usage[requested_key_usage])
				return container;
		}
		return null;
	}
	
	/**
	 * Any request with an identical key-usage array is removed before the new one is appended, so
	 * a new signature request replaces the old one.
	 */
	@Override
	public synchronized void add_certification_request(CertificateRequestContainer request)
	{
		if (this.certification_request_list != null)
		{
			boolean[] new_key_usage = request.getKeyUsage();
			
			Iterator<CertificateRequestContainer> it = this.certification_request_list.iterator();
			while (it.hasNext())
			{
				CertificateRequestContainer container = it.next();
				if (Arrays.equals(container.getKeyUsage(), new_key_usage))
					it.remove();
			}
			this.certification_request_list.add(request);
			return;
		}
		this.certification_request_list = new ArrayList<CertificateRequestContainer>();
		this.certification_request_list.add(request);
	}

	/**
	 * Looks in pending keys first and then active keys, removing only the first entry with a
	 * matching id. Only removal from the active list refreshes the active caches, since pending
	 * keys are never cached.
	 */
	@Override
	public synchronized boolean removePrivateKey(KeyIdentifier keyId) 
	{
		Iterator it = newKeyList.iterator();
		while (it.hasNext())
		{
			TCPrivateKey pri_key = (TCPrivateKey)it.next();
			if (pri_key.hasID() && pri_key.getId().equals(keyId))
			{
				it.remove();
			
				return true;
			}
		}
		it = actKeyList.iterator();
		while (it.hasNext())
		{
			TCPrivateKey actPriKey = (TCPrivateKey)it.next();
			if (actPriKey.hasID() && actPriKey.getId().equals(keyId))
			{
				it.remove();
				this.update_active_keys();
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Purges every pending key carrying the request's subject key id, then removes the first
	 * request with that id.
	 */
	@Override
	public synchronized void removeCertificationRequest(
			CertificateRequestContainer cert_req_container,
			boolean deletePrivateKey) {
		
		if (cert_req_container == null)
			return;
		KeyIdentifier key_id = cert_req_container.getSubjectKeyId();
		if (newKeyList != null)
			this.remove_key_from_list(newKeyList, key_id);
		Iterator<CertificateRequestContainer> it = this.certification_request_list.iterator();
		while (it.hasNext())
		{
			CertificateRequestContainer container = it.next();
			if (container.getSubjectKeyId().equals(key_id))
			{
				it.remove();
				break;
			}
		}

	}

	/**
	 * The caller supplies the key id. Pending entries for which forEncryption is true are removed
	 * before the new DH pair is stored.
	 */
	@Override
	public synchronized DSTUDHPublicKey generate_dh_keys(DSTUDHDomainParams params,
			KeyIdentifier key_id) throws CCX509Exception {
		DSTUDHKeyPairGenerator gen = new DSTUDHKeyPairGenerator (new DSTUSecureRandom());
		KeyPair pair = gen.generate(params);
		DSTUDHPrivateKey pri_key = (DSTUDHPrivateKey)pair.getPrivate();
		DSTUDHPublicKey pub_key = (DSTUDHPublicKey)pair.getPublic();
		if ( newKeyList != null )
		{
			Enumeration en = newKeyList.elements();
			while (en.hasMoreElements()){
				TCPrivateKey key = (TCPrivateKey)en.nextElement();
				if (key.forEncryption())
				{
					newKeyList.remove(key);
				}
			}
		}else{
			newKeyList = new TCSBaseKeyList(1);
		}
		
		this.add_dh_key_to_list(newKeyList, key_id, pub_key, pri_key);
		return pub_key;
	}
	
	/**
	 * Falls back to defEncodeParams when the key has no parameters. The Sblock comes from the
	 * parameters when flag 4096 is set, and from the key-agreement default otherwise. Missing
	 * parameters, a missing Sblock or invalid values are logged, and the method returns null.
	 */
	protected DSTUDHDomainParams get_dh_params(TCDSTUDomainParams tcparams) 
	{
		if (tcparams == null){
			tcparams = this.defEncodeParams;
		}
		
		if (tcparams == null)
		{
			DebugHelper.println("Не найдены параметры алгоритма протокола ДХ.");
			return null;
		}
		
		G28147Sblock sbox = null;
		if (tcparams.flagsSet(4096))
		{
			sbox = tcparams.Sblock.getSblock();
		}else{
			TCSblock tcsbox = this.getDefaultTCSblock(false);
			if (tcsbox != null)
				sbox = tcsbox.getSblock();
		}
		if (sbox == null)
		{
			DebugHelper.println("Не найден ДКЕ для протокола ДХ.");
			return null;	
		}

		try{
			DSTUDHDomainParams params;
			if (tcparams.curveIsNamed())
			{
				int index = tcparams.getNamedCurveIndex();
				params = DSTUDHDomainParams.getNamedInstance(index);
			}else{
				params = new DSTUDHDomainParams(tcparams.getField(),
									         tcparams.getA(),
									         tcparams.getB(),
									         tcparams.getBasePointOrder(),
									         tcparams.getBPbytes(),
									         sbox,
									         true);
			}
		
			return params;
			}catch (DSTUInvalidPolyException e)
				{
					DebugHelper.println("Ошибка в параметрах протокола ДХ.");
					DebugHelper.println(e);
				}catch (DSTUInvalidDomainParamsException e)
				{
					DebugHelper.println("Ошибка в параметрах протокола ДХ.");
					DebugHelper.println(e);
				}
			return null;			
	}
	/**
	 * Handles only encryption keys. If the stored parameters cannot be resolved, it uses the
	 * parameters of the DH public key in the certificate with the same id. The scalar is read as
	 * unsigned bytes, and every failure returns null.
	 */
	protected DSTUDHPrivateKey translate_dh_key(TCPrivateKey tckey)
	{
		if (!tckey.forEncryption())
			return null;
		DSTUDHDomainParams params = this.get_dh_params((TCDSTUDomainParams) tckey.getParams());
		if (params == null)
		{
			KeyIdentifier key_id = tckey.getId();
			CCX509Certificate cert = this.get_certificate(key_id);
			if (cert == null)
				return null;
			DSTUDHPublicKey dhPubKey = cert.getCertificate().getEncryptionPublicKey();
			if (dhPubKey == null)
			{
				DebugHelper.println("У сертифікаті відсутній відкритий ключ Діффі-Геллмана.");
				return null;
			}
			params = dhPubKey.getParams();
			if (params == null)
			{
				DebugHelper.println("В сертификате отсутствуют параметры ДХ.");
				return null;
				
			}
		}
			DSTUDHPrivateKey prikey; 
			try {
				prikey = new DSTUDHPrivateKey(params, new BigInteger(1, tckey.getPriKey().getData()));
			} catch (InvalidKeyException e) {
				DebugHelper.println("Ошибка в персональном ключе ДХ.");
				
				return null;
			}
			return prikey;
	}

	/**
	 * Only OLD_DH keys are searched, first among active keys and then among archived ones. When
	 * none matches, the method logs the hex id and returns null.
	 */
	@Override
	public DSTUDHProtocol get_dh_protocol(KeyIdentifier key_id) {
		TCPrivateKey tckey = this.getPrivateKeyFromList(actKeyList, key_id, TCPrivateKey.KeyType.OLD_DH);
		if (tckey == null)
		{
			tckey = this.getPrivateKeyFromList(this.prevEncodeKeyList, key_id, TCPrivateKey.KeyType.OLD_DH);
		}
		if (tckey == null)
		{
			DebugHelper.println("Не найден личный ключ для протокола согласования ключей " +
					"keyId=" + DSTUUtils.toHex(key_id.getBytes()));
			return null;
		}
		DSTUDHPrivateKey prikey = this.translate_dh_key(tckey);
		DSTUDHProtocol protocol = new DSTUDHProtocol(prikey);
		return protocol;
	}

	/**
	 * Derived from the certificate of the cached signature pair, so it is null until a signature
	 * key has been activated.
	 */
	@Override
	public KeyIdentifier get_active_key_id() {
		if (this.active_sig_private_key == null)
			return null;
		return new KeyIdentifier(this.active_sig_private_key.cert.getSubjectKeyID());
	}

	/**
	 * Returns the first pending signing key's id, or null.
	 */
	public KeyIdentifier get_next_key_id() {
		if (this.newKeyList == null)
			return null;
		Enumeration en = newKeyList.elements();
		while(en.hasMoreElements()){
			TCPrivateKey tckey = (TCPrivateKey)en.nextElement();
			if (tckey.forSigning())
				return tckey.getId();
		}
		return null;
	}

	/**
	 * Collects pending key ids, excluding entries for which forEncryption is true. The list is
	 * empty when there are no pending keys.
	 */
	@Override
	public Collection<KeyIdentifier> getPendingKeyIds() 
	{
		ArrayList<KeyIdentifier> pendingKeys = new ArrayList<KeyIdentifier>();
		if (this.newKeyList != null)
		{
			Enumeration en = newKeyList.elements();
			while(en.hasMoreElements()){
				TCPrivateKey tckey = (TCPrivateKey)en.nextElement();
				if (!tckey.forEncryption())
					pendingKeys.add(tckey.getId());
			}
			return pendingKeys;
		}
		
		return pendingKeys;
	}

	/**
	 * Returns the certificate's public key cast to DSTUPublicKey, or null when no certificate
	 * exists for the id.
	 */
	@Override
	public DSTUPublicKey get_public_key(KeyIdentifier key_id) {
		CCX509Certificate cert = this.get_certificate(key_id);
		if (cert != null)
			return (DSTUPublicKey)cert.getPublicKey();
		return null;
	}

	/**
	 * Rewrites the whole container. write closes the stream, and on IOException the stream is
	 * closed again and the error is wrapped with code 3.
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException {
	     String password = this.container_password;
		 if ((this.container_io.get_os_flags() & 1) != 0)
		     password = dummy_container_password;
	     OutputStream os = null;
		 try{
			 os = this.container_io.get_output_stream();
			 this.write(os,password);
			 os.close();
		 }catch(IOException e)
		 {
			 try{
				 if (os != null) os.close();
			 }catch(IOException ignore){}
			 throw new CCX509KeyContainerException(3, "Помилка запису ключового контейнеру.",e);
		 }
	}

	/**
	 * Both passwords are trimmed before use. The trimmed current password must equal the stored
	 * one, and the trimmed new one must have at least 8 characters. "  abc12345 " becomes
	 * "abc12345", which is accepted. The container is then rewritten at once with the new
	 * password.
	 */
	@Override
	public void change_password(String current_password, String new_password)
			throws CCX509Exception
	{
		current_password = current_password.trim();
		new_password = new_password.trim();
		
		if (!this.container_password.equals(current_password))
			throw new CCX509ConfigException(4,"Невірний пароль до ключового контейнера.");
		    
		if (new_password.length() < 8 )
            throw new CCX509ConfigException(4,"Занадто короткий новий пароль (меньш ніж 8 символів).");

		this.container_password = new_password;
		this.flush(true);
		
	}

	/**
	 * Returns the id of the first active KEYAGREEMENT key, or null.
	 */
	@Override
	public KeyIdentifier dstu4145dhGetActiveKeyId() {
		TCPrivateKey pri_key = this.getPrivateKeyFromList(actKeyList, TCPrivateKey.KeyType.KEYAGREEMENT);
		if (pri_key != null)
			return pri_key.getId();
		return null;
	}

	/**
	 * Uses the same active-then-previous lookup as getEncryptionCert. It returns null when no pair
	 * exists or its key cannot be loaded.
	 */
	@Override
	public DSTUPrivateKey dstu4145dhGetPrivateKey(KeyIdentifier key_id) {
		CertKeyPair pair = this.getEncryptionKeyFromList(actKeyList, key_id);
		if (pair == null)
			pair = this.getEncryptionKeyFromList(this.prevEncodeKeyList, key_id);
		
		if (pair == null)
			return null;
		try {
			return pair.getPrivateKey();
		} catch (CCX509CertificateLoadException e) {
			return null;
		}
	}

	/**
	 * Holds no external resource; the streams are already closed after load and write.
	 */
	@Override
	public void close() {
	}

	/**
	 * Moves every active key back to pending and deletes its certificate, then empties the active
	 * caches. Archived keys and certificate requests are not restored.
	 */
	public void undoActivateKeys() 
	{
		this.newKeyList = new TCSBaseKeyList(1);
		if (this.actKeyList != null)
		{
			Iterator it = this.actKeyList.iterator();
			while (it.hasNext())
			{
				TCPrivateKey tcPriKey = (TCPrivateKey)it.next();
				this.remove_certificate(tcPriKey.getId().getBytes());
				newKeyList.add(tcPriKey);
			}
		}
		this.actKeyList = null;
		this.update_active_keys();	
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures() {
		
		return features;
	}

	/**
	 * If getPrivateKeys throws, no collection is returned and the set stays empty, even when some
	 * keys could be rebuilt.
	 */
	@Override
	public Set<KeyIdentifier> getPrivateKeyIds() 
	{
		HashSet<KeyIdentifier> keyIds = new HashSet<KeyIdentifier>();
		try {
			Collection<PrivateKeyWithId> priKeys = this.getPrivateKeys();
			Iterator<PrivateKeyWithId> it = priKeys.iterator();
			while (it.hasNext())
			{
				PrivateKeyWithId priKey = it.next();
				keyIds.add(priKey.getKeyId());
			}
		} catch (CCX509Exception e) {
		}
		return keyIds;
		
	}
	
	/**
	 * Rebuilds active keys and then pending keys, skipping OLD_DH entries because
	 * getPrivateKeyInstance handles only signature and key-agreement types. One failure aborts the
	 * whole call.
	 */
	public Collection<PrivateKeyWithId> getPrivateKeys() throws CCX509Exception
	{
		ArrayList<PrivateKeyWithId> privateKeys = new ArrayList<PrivateKeyWithId>();
		if (actKeyList != null)
		{
			Enumeration en = actKeyList.elements();
			while (en.hasMoreElements())
			{
				TCPrivateKey tcPrivateKey = (TCPrivateKey)en.nextElement();
				if (tcPrivateKey.getKeyType() == TCPrivateKey.KeyType.OLD_DH)
					continue;
				DSTUPrivateKey privateKey = this.getPrivateKeyInstance(tcPrivateKey);
				PrivateKeyWithId privateKeyWithId = new PrivateKeyWithId(privateKey,tcPrivateKey.getId());
				privateKeys.add(privateKeyWithId);
			}
		}
		if (newKeyList != null)
		{
			Enumeration en = newKeyList.elements();
			while (en.hasMoreElements())
			{
				TCPrivateKey tcPrivateKey = (TCPrivateKey)en.nextElement();
				if (tcPrivateKey.getKeyType() == TCPrivateKey.KeyType.OLD_DH)
					continue;
				DSTUPrivateKey privateKey = this.getPrivateKeyInstance(tcPrivateKey);
				PrivateKeyWithId privateKeyWithId = new PrivateKeyWithId(privateKey,tcPrivateKey.getId());
				privateKeys.add(privateKeyWithId);
			}
		}
		return Collections.unmodifiableCollection(privateKeys);
	}

	/**
	 * Every root certificate in either map becomes a TrustAnchor without name constraints.
	 */
	@Override
	public synchronized Set<TrustAnchor> getTrustAnchors() 
	{
		HashSet<TrustAnchor> anchorSet = new HashSet<TrustAnchor>();
		Iterator<CCX509Certificate> it = this.transientCertificates.values().iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			if (cert.isRoot())
			{
				TrustAnchor anchor = new TrustAnchor(cert,null);
				anchorSet.add(anchor);
			}
		}
		it = this.certificateList.values().iterator();
		while (it.hasNext())
		{
			CCX509Certificate cert = it.next();
			if (cert.isRoot())
			{
				TrustAnchor anchor = new TrustAnchor(cert,null);
				anchorSet.add(anchor);
			}
		}
		return anchorSet;
	}

	/**
	 * Lets the selector add its matches from transient and then persistent certificates into one
	 * HashSet.
	 */
	@Override
	public synchronized Set<? extends CCX509Certificate> getCertificates(
			CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException 
	{
		HashSet<CCX509Certificate> certList = new HashSet<CCX509Certificate>();
		selector.getMatches(this.transientCertificates.values(), certList);
		selector.getMatches(this.certificateList.values(), certList);
		return certList;
	}
	
	
}
