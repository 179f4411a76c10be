/*
 * Loads a private-key container whose payload is encrypted under a password-derived key, and
 * exposes the DSTU 4145 signing key, the DH key and their key identifiers. The public getInstance
 * methods derive the key with password_to_key (unless raw key bytes are given) and call
 * decrypt_private_key_container. That method reads the algorithm parameters, then decrypt_data
 * decrypts the payload and check_mac checks it against the stored MAC. The decrypted bytes are
 * parsed as an ASN.1 sequence and passed to the constructor. The constructor reads the signing key
 * directly and pulls the DH key and both identifiers out of the tagged attribute set through the
 * static attribute helpers.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkix.PKIAttributes;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Файл закритих ключів у форматі ІІТ
 */
public class IITPrivateKeyFile
{
	/**
	 * Особистий ключ підпису 
	 */
	protected DSTUPrivateKey sign_pri_key;
	
	/**
	 * Особистий ключ ВАК 
	 */
	protected DSTUPrivateKey dh_pri_key;

	/**
	 * Ідентифікатор ключа ВАК
	 */
	protected KeyIdentifier dhKeyId;
	
	/**
	 * Ідентифікатор ключа підпису
	 */
	protected KeyIdentifier signatureKeyId;

	/**
	 * Set from element 1 of the decrypted sequence. Its parameters build the signing key, and it
	 * is kept even when sign_pri_key ends up null.
	 */
	private DSTU4145AlgorithmIdentifier sigAlgId;
	
	/**
	 * Ідентифікатор об'єкта Ідентифікатор ключа підпису в файлі закритих ключів (ASN1)
	 */
	public static final ASN1ObjectIdentifier id_sign_skid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.1");

	/**
	 * Ідентифікатор об'єкта Параметри ВАК в файлі закритих ключів (ASN1)
	 */

	public static final ASN1ObjectIdentifier id_dh_params = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.2");

	/**
	 * Ідентифікатор об'єкта Особистий ключ ВАК в файлі закритих ключів (ASN1)
	 */
	public static final ASN1ObjectIdentifier id_dh_pri_key = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.3");

	/**
	 * Ідентифікатор об'єкта Ідентифікатор ключа ВАК в файлі закритих ключів (ASN1)
	 */
	public static final ASN1ObjectIdentifier id_dh_skid = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.5");

	/**
	 * Статичний ключ розшифрування, що використовується, коли пароль не задано
	 */
	public static final byte[] staticDecryptionKey = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
																  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
																  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
																  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
														  };

	/**
	 * Повертає особистий ключ підпису
	 * @return особистий ключ підпису
	 */
	public DSTUPrivateKey get_signature_private_key()
	{
		// Null when the container's signing-key octet string is empty or encodes zero.
		return sign_pri_key;
	}
	
	/**
	 * Повертає алгоритм підпису
	 * @return алгоритм підпису
	 */
	public DSTU4145AlgorithmIdentifier getSigAlgId()
	{
		return sigAlgId;
	}

	/**
	 * Повертає особистий ключ ВАК
	 * @return особистий ключ ВАК
	 */
	public DSTUPrivateKey get_dh_private_key()
	{
		// Null when the container has no attributes or when any step of
		// get_dh_pri_key_from_attributes failed, because those failures do not stop loading.
		return dh_pri_key;
	}
	
	/**
	 * Виконує побітне перевертання кожного байта
	 */
	public static byte[] reverseByteBitOrder(byte[] in)
	{
		// Bit j of each output byte takes bit 7-j of the input byte: 0x06 (00000110) becomes 0x60
		// (01100000) and 0x01 becomes 0x80. A new array of the same length is returned, the input
		// is left as is, and an empty input gives an empty array.
		byte[] out = new byte[in.length];

		for (int i = 0; i < in.length; i ++)
		{
			int b = in[i] & 255;
			int o = 0;
			for (int j = 0; j < 8; j ++)
			{
				int bit = (b >>> (7 - j)) & 1;
				o |= bit << j;
			}
			out[i] = (byte) o;
		}
		
		return out;
	}

	/**
	 * Ініціалізація файла закритих ключів з закритих ключів із файла
	 * @param seq ASN1;
	 * @throws IllegalArgumentException
	 */
	public IITPrivateKeyFile(ASN1Sequence seq)
			throws IllegalArgumentException
	{
		DebugHelper.println("Loading KEY6.DAT key container...");
		
		Enumeration objects = null;
		
		try {
			// Element 3 is later read by index, so fewer than four elements is rejected here. Any
			// elements after the fourth are ignored.
			if (seq.size() < 4)
				throw new IllegalArgumentException(MessageFormat.format("Неприпустима кількість об'єктів у PrivateKeyInfo: {0,number}.",
																		seq.size()
																	   )
                                                  );
			objects = seq.getObjects();

			// Only version 0 is accepted. This exception and the one above are caught below and
			// rewrapped under the generic format message, with the original kept as the cause.
			DERInteger version = DERInteger.getInstance(objects.nextElement());
			if (version.getPositiveValue().intValue() != 0)
				throw new IllegalArgumentException(MessageFormat.format("Непідтримувана версія ключового контейнера: {0,number}.",
                                                                        version.getPositiveValue().intValue()
                                                                       )
                                                  );

			// A non-sequence here raises ClassCastException, which the catch below turns into
			// IllegalArgumentException.
			sigAlgId = DSTU4145AlgorithmIdentifier.getInstance((ASN1Sequence)objects.nextElement());
			
			byte[] pri_key_bytes = ((ASN1OctetString)objects.nextElement()).getOctets();
	
			// An empty octet string or a value of zero means the container holds no signing key.
			// It is not treated as an error, and getPrivateKeys then skips the signing key.
			if ((pri_key_bytes == null)
			||  (pri_key_bytes.length <= 0)
			)
				sign_pri_key = null;
			else
			{
				BigInteger d = PLYUtils.bytesToBigInteger(pri_key_bytes, 0, pri_key_bytes.length);
				if (!d.equals(BigInteger.ZERO))
				{
					DSTUSignParams sigParams = sigAlgId.get_parameters();
					
					if (DebugHelper.debugging())
					{
						DebugHelper.println("sigParams: " + sigParams.toString());
						DebugHelper.println(String.format("priKeyLen: %d(%d)", pri_key_bytes.length, d.bitLength()));
					}

					// The public key is derived from the scalar and its verify() result is
					// checked. A false result throws InvalidKeyException, which becomes
					// IllegalArgumentException with the key-data message.
					sign_pri_key = new DSTUPrivateKey(sigParams, d);

					DSTUPublicKey pubKey = sign_pri_key.getPublicKey();
				
					if (!pubKey.verify())
						throw new InvalidKeyException("Невірне значення особистого ключа підпису.");
				}
				else sign_pri_key = null;
			}

			// Element 3 holds the attributes as an implicitly tagged SET, hence the false flag. A
			// null result leaves the DH key and both identifiers null.
			ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(3));
			if (tagged != null)
			{
				ASN1Set attributes = ASN1Set.getInstance(tagged, false);
				if (attributes != null)
				{
					PKIAttributes obj_pki_attributes = PKIAttributes.getInstance(attributes);

					// Unlike the signing key, the DH key gets no public-key check, and its parsing
					// errors are swallowed inside the helper.
					dh_pri_key = get_dh_pri_key_from_attributes(obj_pki_attributes);

					signatureKeyId = getKeyIdentifier(obj_pki_attributes, id_sign_skid);

					dhKeyId = getKeyIdentifier(obj_pki_attributes, id_dh_skid);

					if (DebugHelper.debugging())
					{
						if (signatureKeyId != null)
							DebugHelper.println("sigKeyId:\t" + signatureKeyId);
						if (dhKeyId != null)
							DebugHelper.println("dhKeyId:\t" + dhKeyId);
						
						if (dh_pri_key != null)
						{
							DSTUSignParams dhParams = dh_pri_key.getParams();
							DebugHelper.println("dhParams: " + dhParams.toString());
							DebugHelper.println("dhPriKeyLen: " + dh_pri_key.getPrivateKey().bitLength());
						}
					}
				}
			}
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException("Помилка у ключових даних контейнера.", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new IllegalArgumentException("Неприпустимий формат ключового контейнера.", e);
		}
		catch (ClassCastException e)
		{
			throw new IllegalArgumentException("Неприпустимий формат ключового контейнера.", e);
		}
	}

	/**
	 * Повертає ідентифікатор ключа
	 * @param attributes атрибути
	 * @param keyIdOid Ідентифікатор об'єкта ідентифікатора ключа
	 * @return ідентифікатор ключа
	 */
	public static KeyIdentifier getKeyIdentifier(PKIAttributes attributes, ASN1ObjectIdentifier keyIdOid)
	{
		// Returns null in three cases: the attribute is absent, its first value is not an octet
		// string (the IllegalArgumentException is caught), or getInstance yields null. attributes
		// must not be null, because get_attribute_single_value dereferences it.
		DEREncodable enc = get_attribute_single_value(attributes, keyIdOid);

		if (enc != null)
		{
			ASN1OctetString ostr;
			
			try
			{
				ostr = ASN1OctetString.getInstance(enc);
				if (ostr == null)
					return null;

				return new KeyIdentifier(ostr.getOctets());
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}

		return null;
	}
	
	/**
	 * Повертає ідентифікатор ключа ВАК
	 * @return ідентифікатор ключа ВАК
	 */
	public KeyIdentifier getDHKeyIdentifier()
	{
		return dhKeyId;
	}

	/**
	 * Повертає ідентифікатор ключа підпису
	 * @return ідентифікатор ключа
	 */
	public KeyIdentifier getSignKeyIdentifier()
	{
		return signatureKeyId;
	}

	/**
	 * Збирає усі ключі у набір
	 * @return набір ключів
	 */
	public Collection<? extends PrivateKeyWithId> getPrivateKeys()
	{
		// The signing key is added before the DH key. Each is added only when both the key and its
		// identifier are non-null, so the list holds zero, one or two entries.
		ArrayList<PrivateKeyWithId> list = new ArrayList<PrivateKeyWithId>();
		
		KeyIdentifier keyId = getSignKeyIdentifier();
		if (keyId != null)
		{
			DSTUPrivateKey priKey = get_signature_private_key();
			
			if (priKey != null)
			{
				PrivateKeyWithId keyWithId = new PrivateKeyWithId(priKey, keyId);
				list.add(keyWithId);
			}
		}
		
		keyId = getDHKeyIdentifier();
		if (keyId != null)
		{
			DSTUPrivateKey priKey = get_dh_private_key();
			
			if (priKey != null)
			{
				PrivateKeyWithId keyWithId = new PrivateKeyWithId(priKey, keyId);
				list.add(keyWithId);
			}
		}
		
		return list;
	}

	/**
	 * Метод пробує отримати з переданих атрибутів особистий ключ ВАК
	 */
	public static DSTUPrivateKey get_dh_pri_key_from_attributes(PKIAttributes attributes)
	{
		// Every failure path returns null rather than throwing. That covers missing DH parameters,
		// a missing key attribute, an empty bit string, a zero scalar, and
		// IllegalArgumentException or InvalidKeyException from parsing.
		if (attributes == null)
			return null;

		DSTUPrivateKey pri_key = null;
	
		try
		{
			DSTU4145AlgorithmIdentifier dh_alg_id = get_dh_alg_id_from_attributes(attributes);
			if (dh_alg_id == null)
				return null;

			DEREncodable der_enc = get_attribute_single_value(attributes, id_dh_pri_key);
			if (der_enc == null)
				return null;

			// The key is stored as a BIT STRING. Its bytes are bit-reversed within each byte, then
			// the same array is passed to DSTUUtils.reverse_bytes before being read as an unsigned
			// big-endian integer.
			DERBitString pri_key_bits = DERBitString.getInstance(der_enc);
			byte[] pri_key_bits_value = pri_key_bits.getBytes();
			if (pri_key_bits_value.length < 1)
				return null;
			
			byte [] priKeyBytes = reverseByteBitOrder(pri_key_bits_value);
			
			DSTUUtils.reverse_bytes(priKeyBytes);
			
			// Signum 1 keeps the scalar non-negative even when the top bit of the first byte is
			// set.
			BigInteger d = new BigInteger(1, priKeyBytes);
			
			if (d.equals(BigInteger.ZERO))
				return null;
			
			pri_key = new DSTUPrivateKey(dh_alg_id.get_parameters(), d);
		}
		catch(IllegalArgumentException e)
		{
			DebugHelper.println(e);

			DebugHelper.print("IITPrivateKeyContainer: invalid DH private key: " + e.getLocalizedMessage());
			
			pri_key = null;
		}
		catch (InvalidKeyException e)
		{
			DebugHelper.println(e);

			DebugHelper.print("IITPrivateKeyContainer: invalid DH private key: " + e.getLocalizedMessage());

			pri_key = null;
		}
		
		return pri_key;
	}


	/**
	 * Повертає ідентифікатор алгоритму ключа ВАК з переданих атрибутів
	 * 
	 * @param attributes атрибути
	 * @return ідентифікатор алгоритму ключа ВАК
	 */
	public static DSTU4145AlgorithmIdentifier get_dh_alg_id_from_attributes(PKIAttributes attributes)
	{
		if (attributes == null)
			return null;

		// The DH parameters attribute is required. Without it the DH key cannot be built, and the
		// caller returns null.
		DEREncodable der_enc = get_attribute_single_value(attributes, id_dh_params);
		
		if (der_enc == null)
			return null;
		
		ASN1Sequence seq_all_params = ASN1Sequence.getInstance(der_enc);

		// copy algorithm identifier, replacing field parameters to strictly conform DER

		if (seq_all_params.size() > 2)
		{
			// Only sequences with more than two elements are rebuilt, keeping element 0 (possibly
			// normalised) and element 1 and dropping the rest. Sequences of one or two elements
			// are used unchanged.
			ASN1EncodableVector v = new ASN1EncodableVector();

			ASN1Sequence seq_params = ASN1Sequence.getInstance(seq_all_params.getObjectAt(0));

			// Only a five-element parameter sequence has its field element rewritten. Its first
			// element is the field sequence of m and either one integer or an (l, j, k) triple.
			if (seq_params.size() == 5)
			{
				ASN1EncodableVector v_params = new ASN1EncodableVector();

				ASN1EncodableVector v_field = new ASN1EncodableVector();

				ASN1Sequence seq_field = ASN1Sequence.getInstance(seq_params.getObjectAt(0));
				
				DERInteger m = DERInteger.getInstance(seq_field.getObjectAt(0));
				
				v_field.add(m);
				
				if (seq_field.getObjectAt(1) instanceof DERInteger)
					v_field.add(seq_field.getObjectAt(1)); // add Trinomial case as-is
				else
				{
					ASN1EncodableVector v_ljk = new ASN1EncodableVector();

					ASN1Sequence seq_ljk = ASN1Sequence.getInstance(seq_field.getObjectAt(1));
					
					DERInteger l = DERInteger.getInstance(seq_ljk.getObjectAt(0));
					DERInteger j = DERInteger.getInstance(seq_ljk.getObjectAt(1));
					DERInteger k = DERInteger.getInstance(seq_ljk.getObjectAt(2));
					
					// The triple is reordered so that its first value is not larger than its last,
					// with j staying in the middle. For example (10, 5, 2) becomes (2, 5, 10),
					// while (2, 5, 10) is kept.
					if (l.getPositiveValue().compareTo(k.getPositiveValue()) > 0)
					{
						v_ljk.add(k);
						v_ljk.add(j);
						v_ljk.add(l);
					}
					else
					{
						v_ljk.add(l);
						v_ljk.add(j);
						v_ljk.add(k);
					}

					seq_ljk = new DERSequence(v_ljk);
					
					v_field.add(seq_ljk);
				}

				v_params.add(new DERSequence(v_field));
				
				// Elements 1 to 4 of the parameter sequence are copied unchanged after the rebuilt
				// field.
				for (int i = 1; i < 5; i ++)
					v_params.add(seq_params.getObjectAt(i));

				seq_params = new DERSequence(v_params);
			}
			
			v.add(seq_params);
			
			v.add(seq_all_params.getObjectAt(1));

			seq_all_params = new DERSequence(v);
		}

		// The identifier is always built with DSTUObjectIdentifiers.dstu4145_pb_dstu, whatever
		// algorithm object identifier the attribute itself carried.
		DSTU4145AlgorithmIdentifier alg_id = new DSTU4145AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_dstu, seq_all_params);
		
		return alg_id;
	}

	/**
	 * Метод повертає перше значення з заданого атрибута
	 */
    protected static DEREncodable get_attribute_single_value(PKIAttributes attributes, ASN1ObjectIdentifier attr_type)
    {
    	// Any further values of the attribute are ignored. A null return means the attribute type
    	// is not present.
    	DEREncodable der = attributes.getFirstValue(attr_type);
        
    	return der;
    }

	/**
	 * Метод переводить пароль в ключ шифрування
	 */
	protected static byte[] password_to_key(String password)
	{
		// A null or whitespace-only password maps to the shared staticDecryptionKey array,
		// returned without a copy. Changing that array would change the key used for every such
		// call.
		if ((password == null)
		||  (password.trim().isEmpty())
		)
			return staticDecryptionKey;


		// String.getBytes() uses the platform default charset, so the derived key depends on it
		// for non-ASCII passwords.
		byte[] key = password.getBytes();
			
		G3411Hash hasher = new G3411Hash();
		// The password bytes are hashed, and the hash is then hashed again, for 10000 rounds in
		// total. Each round needs the Begin, Update, Final and GetHash order, and the final hash
		// is the cipher key.
		for (int i = 0 ; i < 10000; i ++)
		{
			hasher.Begin();
			hasher.Update(key, 0, key.length);
			hasher.Final();
			key = hasher.GetHash();
		}
			
		return key;
	}

	/**
	 * Метод розшифровує дані
	 */
	protected static byte[] decrypt_data(byte[] data, G28147Key key, G28147Sblock sbox, byte[] aux)
	    throws InvalidKeyException
	{
		byte[] last_block = new byte[8];
		
		// Whole 8-byte blocks are decoded in one call. For a 100-byte input that is 12 blocks (96
		// bytes), leaving a 4-byte tail.
		int blocks = data.length / 8;

		byte[] decrypted_data = new byte[data.length];
		
		G28147.CoderSS(1 /* decode */,
					   data,
					   decrypted_data,
					   0 /* sFirstBlock */,
					   blocks,
					   0 /* soffs */,
					   key,
					   sbox
					  );
	
		// The tail is padded with aux to fill one block before decoding, and only the tail length
		// is kept. With a 4-byte tail, aux may be at most 4 bytes, since a longer aux makes
		// System.arraycopy throw IndexOutOfBoundsException.
		int incomplete_block_length = data.length - blocks * 8;
		
		System.arraycopy(data, blocks * 8, last_block, 0, incomplete_block_length);
		
		System.arraycopy(aux, 0, last_block, incomplete_block_length, aux.length);		
		
		G28147.CoderSS(1 /* decode */,
					   last_block,
					   last_block,
					   0 /* sFirstBlock */,
					   1,
					   0 /* soffs */,
					   key,
					   sbox
					  );
	
		// When the length is a multiple of 8 the tail length is 0: aux alone is decoded and
		// nothing is copied back, so aux must then be at most 8 bytes.
		System.arraycopy(last_block, 0, decrypted_data, blocks * 8, incomplete_block_length);
	
		return decrypted_data;
	}

	/**
	 * Метод перевіряє МАС
	 * @param data -- розшифровані дані
	 * @param key -- ключ
	 * @param sbox -- s-блок
	 * @param org_mac_bytes -- МАС для перевірки
	 * @return true -- ключ вірний, інакше false
	 */
	protected static boolean check_mac(byte[] data, G28147Key key, G28147Sblock sbox, byte[] org_mac_bytes)
	        throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		byte[] last_block = new byte[8];
		
		int blocks = data.length / 8;

		// The MAC state starts at zero and is updated across both Imit calls, so the tail block
		// continues the chain over the whole blocks.
		int[] mac = new int[2];
		mac[1] = 0;
		mac[0] = 0;
		
		G28147.Imit(data,
			  		0,
			  		blocks,
			  		mac,
			  		key,
			  		sbox
			  		);

		// last_block is freshly allocated, so a short tail is zero-padded to 8 bytes before its
		// Imit step. When the data length is a multiple of 8, this step is skipped.
		int remaining_bytes_count = data.length - blocks * 8;
		if (remaining_bytes_count > 0)
		{
			System.arraycopy(data,
							 blocks * 8,
							 last_block,
							 0,
							 remaining_bytes_count
							);
	
			G28147.Imit(last_block,
					  	0,
					  	1,
					  	mac,
					  	key,
					  	sbox
					  	);
		}

		// Arrays.equals also compares lengths, so a stored MAC of another length never matches. A
		// wrong key decodes to wrong plaintext, and the caller turns false into
		// CCX509InvalidPasswordException.
		byte[] mac_bytes = PLYUtils.intsToBytes(mac, 0, 1);

		if (!Arrays.equals(mac_bytes, org_mac_bytes))
			return false;

		return true;
	}

	/**
	 * Метод розшифровує контейнер ключей
	 */
	protected static byte[] decrypt_private_key_container(InputStream is, byte[] decryptKey)
	throws IOException,
		   CCX509InvalidKeyContainerException,
		   CCX509InvalidPasswordException
    {
		try
		{
			ASN1InputStream dis = new ASN1InputStream(is);
			// Only the first ASN.1 object of the stream is read. A non-sequence raises
			// ClassCastException, which is mapped below to CCX509InvalidKeyContainerException.
			ASN1Sequence seq = (ASN1Sequence) dis.readObject();

			// Closing the ASN1InputStream also closes the caller's stream. An IOException from
			// readObject propagates to the caller unchanged.
			dis.close();

			return decrypt_private_key_container(seq, decryptKey);
		}
		catch (ClassCastException e)
		{
			throw new CCX509InvalidKeyContainerException("Неприпустимий формат ключового контейнера.", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new CCX509InvalidKeyContainerException("Недприпустимий формат ключового контейнера.", e);
		}
    }

	/**
	 * Метод розшифровує контейнер ключей
	 */
    protected static byte[] decrypt_private_key_container(ASN1Sequence seq, byte[] decrypt_key_bytes)
    throws CCX509InvalidKeyContainerException,
    	   CCX509InvalidPasswordException
    {
    	try {
            // The sequence must have at least two elements: element 0 is the encryption
            // AlgorithmIdentifier and element 1 is the encrypted payload octet string.
            if (seq.size() < 2)
                    throw new CCX509InvalidKeyContainerException(MessageFormat.format("Неприпустима кількість об'єктів у SEQUENCE: {0, number}.",
                    																  seq.size()
                    																 )
                                                                );
    
            AlgorithmIdentifier alg_id = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
            
            // Only this one encryption algorithm object identifier is accepted; any other is
            // rejected with its identifier in the message.
            if (!alg_id.getAlgorithm().equals(new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.1.2")))
                    throw new CCX509InvalidKeyContainerException(MessageFormat.format("Непідтримуваний алгоритм шифрування ключового контейнера: {0}.", alg_id.getAlgorithm().getId()));
            
            byte[] encrypted_key = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();

            // The parameters must be a sequence of exactly two octet strings: the expected MAC
            // first, then the aux bytes used to pad the payload's last block.
            ASN1Sequence seq_param = (ASN1Sequence)alg_id.getParameters();
            
            if ((seq_param == null)
            ||  (seq_param.size() != 2)
            )
                    throw new CCX509InvalidKeyContainerException(MessageFormat.format("Неприпустима кількість об'єктів у SEQUENCE: {0, number}.",
                                                                                      seq_param == null ? 0 : seq_param.size()
                                                                                     )
                                                                );
    
            byte[] mac = ASN1OctetString.getInstance(seq_param.getObjectAt(0)).getOctets(),
                   aux = ASN1OctetString.getInstance(seq_param.getObjectAt(1)).getOctets();
            
            try
            {
            	G28147Key key = new G28147Key(decrypt_key_bytes);
            	
            	G28147Sblock sbox = new G28147Sblock();
            	
            	// Decryption must come first, because the MAC is computed over the plaintext with
            	// the same key and sbox.
            	byte[] decrypted_key = decrypt_data(encrypted_key, key, sbox, aux);
    
            	// CCX509InvalidPasswordException thrown here is not an IllegalArgumentException,
            	// so it passes the outer catch unchanged. Format problems are reported as
            	// CCX509InvalidKeyContainerException instead.
            	boolean mac_ok = check_mac(decrypted_key, key, sbox, mac);
            	
            	if (!mac_ok)
                    throw new CCX509InvalidPasswordException("Помилка розшифрування ключового контейнера.");
            	
            	return decrypted_key;
            }
            catch (InvalidKeyException e)
            {
                    // Cipher exceptions become IllegalArgumentException, which the outer catch
                    // maps to CCX509InvalidKeyContainerException.
                    throw new IllegalArgumentException("Помилка розшифрування ключового контейнера.", e);
            }
            catch(InvalidAlgorithmParameterException e)
            {
                    throw new IllegalArgumentException("Помилка розшифрування ключового контейнера.", e);
            }
        }
        catch (IllegalArgumentException e)
        {
                throw new CCX509InvalidKeyContainerException("Неприпустимий формат ключового контейнера.", e);
        }
    }
    
    /**
     * Повертає об'єкт який представляє вміст файла
	 * @param is потік
	 * @param password пароль
	 * @throws IOException
	 * @throws CCX509InvalidKeyContainerException
	 * @throws CCX509InvalidPasswordException
	 */
    public static IITPrivateKeyFile getInstance(InputStream is, String password)
		throws IOException,
			   CCX509InvalidKeyContainerException,
			   CCX509InvalidPasswordException
    {
		// Derives the key, decrypts and MAC-checks, hands the plaintext to
		// ASN1Sequence.getInstance, then constructs, in that order. IllegalArgumentException from
		// the constructor is not converted here, so a decryptable but malformed payload surfaces
		// as that unchecked exception.
		byte[] decrypt_key_bytes = password_to_key(password);

		byte[] decrypted_container = decrypt_private_key_container(is, decrypt_key_bytes);
	
		ASN1Sequence seq = ASN1Sequence.getInstance(decrypted_container);

		return new IITPrivateKeyFile(seq);
	}

    /**
     * The same as getInstance(InputStream, String) but does not perform decryption key derivation
     */
	 public static IITPrivateKeyFile getInstance(InputStream is, byte[] decryptionKey)
		throws IOException,
			   CCX509InvalidKeyContainerException,
			   CCX509InvalidPasswordException
    {
		// decryptionKey goes straight to G28147Key, so it must already be a valid cipher key such
		// as one produced by password_to_key.
		byte[] decrypted_container = decrypt_private_key_container(is, decryptionKey);
	
		ASN1Sequence seq = ASN1Sequence.getInstance(decrypted_container);

		return new IITPrivateKeyFile(seq);
	}

   /**
	 * Повертає об'єкт закритого ключа для даного файла та пароля
	 * @param seq дані ASN1
	 * @param password пароль
	 * @throws CCX509InvalidKeyContainerException
	 * @throws CCX509InvalidPasswordException
	 */
	public static IITPrivateKeyFile getInstance(ASN1Sequence seq, String password)
			throws CCX509InvalidKeyContainerException,
			       CCX509InvalidPasswordException
	{
		// The outer sequence is passed directly, skipping stream reading. The steps and exception
		// mapping are otherwise the same as in the stream-based password overload.
		byte[] decrypt_key_bytes = password_to_key(password);
		
		byte[] decrypted_container = decrypt_private_key_container(seq, decrypt_key_bytes);
		
		ASN1Sequence decSeq = ASN1Sequence.getInstance(decrypted_container);

		return new IITPrivateKeyFile(decSeq);
	}
}
