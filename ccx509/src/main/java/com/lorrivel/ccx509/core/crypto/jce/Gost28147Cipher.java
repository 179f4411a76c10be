/*
 * Extends G28147CipherSpi into the provider's GOST 28147-89 Cipher. It maps JCA mode names to
 * MODE_SS, MODE_GAMMA and MODE_GAMMAFB, plus a key-wrap flag. Every init path ends in the
 * spec-taking engineInit, which records the op mode, chooses a random source, clears buffered
 * input and passes the key and parameters to initialize; it then draws an IV when a gamma-mode
 * encryption has none. In wrap mode only doFinal accepts data, and it calls Gost28147Wrap directly
 * with the key and S-box. Other modes go through the superclass, except that gamma-mode doFinal
 * finishes a short last block here.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.DataIntegrityException;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147CipherSpi;
import com.ixrodor.security.G28147Key;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher "GOST28147" провайдера CipherJCE над {@link G28147CipherSpi}. Режими:
 * <ul>
 * <li>ECB, SM - проста заміна (дані кратні 8 байтам);</li>
 * <li>STREAM, CNTR - гамування;</li>
 * <li>CFB - гамування зі зворотним зв'язком;</li>
 * <li>GOSTWRAP - захист ключа ({@link Gost28147Wrap}): doFinal над 32 байтами ключа дає 44 байти
 * і навпаки; так само працюють wrap/unwrap.</li>
 * </ul>
 * In the gamma modes the last block may be short. Without an IV in the parameters, encryption in a
 * gamma mode takes a random one (getIV, getParameters); decryption needs it given.
 */
public class Gost28147Cipher extends G28147CipherSpi {

	public static final String ALGORITHM = "GOST28147";

	/**
	 * True only after engineSetMode("GOSTWRAP"). The cipher then stays in MODE_SS, but doFinal
	 * goes to Gost28147Wrap and update throws.
	 */
	protected boolean wrapMode;

	public Gost28147Cipher() {
		m_nMode = MODE_SS;
	}

	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Cleared first, so choosing another mode after GOSTWRAP turns wrap handling off.
		wrapMode = false;
		if (mode.equalsIgnoreCase("ECB") || mode.equalsIgnoreCase("SM") || mode.equals(""))
			m_nMode = MODE_SS;
		else if (mode.equalsIgnoreCase("STREAM") || mode.equalsIgnoreCase("CNTR"))
			m_nMode = MODE_GAMMA;
		else if (mode.equalsIgnoreCase("CFB"))
			m_nMode = MODE_GAMMAFB;
		else if (mode.equalsIgnoreCase("GOSTWRAP")) {
			m_nMode = MODE_SS;
			wrapMode = true;
		}
		else
			throw new NoSuchAlgorithmException(mode + " - unknown cipher mode");
	}

	@Override
	public void engineInit(int opmode, Key key, SecureRandom rnd) throws InvalidKeyException {
		try {
			// An InvalidAlgorithmParameterException, such as a gamma-mode decryption with no IV,
			// is reported as InvalidKeyException because this overload cannot declare it.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, rnd);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom rnd)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		AlgorithmParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(Gost28147AlgorithmParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(e.getLocalizedMessage(), e);
			}
		}
		engineInit(opmode, key, spec, rnd);
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom rnd)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// state keeps the raw op mode, so engineGetOutputSize and doFinal can later tell WRAP_MODE
		// and UNWRAP_MODE apart from ENCRYPT_MODE and DECRYPT_MODE.
		this.state = opmode;
		this.m_rnd = rnd != null ? rnd : new DSTUSecureRandom();
		this.m_nRemainderSize = 0;
		initialize(toG28147Key(key), params);
		// Simple replacement uses no IV, so only gamma modes need one. ENCRYPT_MODE with
		// MODE_GAMMA and no IV draws two random ints, which getParameters then reports.
		// DECRYPT_MODE cannot know the sender's IV and fails.
		if (m_nMode != MODE_SS && m_nIV == null) {
			if (opmode == Cipher.DECRYPT_MODE)
				throw new InvalidAlgorithmParameterException("Для розшифрування потрібна синхропосилка.");
			m_nIV = new int[] { m_rnd.nextInt(), m_rnd.nextInt() };
			reset();
		}
	}

	/**
	 * G28147Key (also Gost28147SecretKey) as is; another RAW secret key of 32 bytes is converted.
	 */
	private static G28147Key toG28147Key(Key key) throws InvalidKeyException {
		// Gost28147SecretKey is a G28147Key and is returned unchanged. Any other key must be a RAW
		// encoding of exactly 32 bytes; everything else, null included, is refused.
		if (key instanceof G28147Key)
			return (G28147Key) key;
		if (key != null && "RAW".equalsIgnoreCase(key.getFormat()) && key.getEncoded() != null
				&& key.getEncoded().length == 32)
			return new Gost28147SecretKey(key.getEncoded());
		throw new InvalidKeyException("Неприпустимий ключ ГОСТ 28147-89.");
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		// Null is returned whenever no IV is set, as in simple replacement without one.
		if (m_nIV == null)
			return null;
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance(ALGORITHM, CipherJCEProvider.getInstance());
			params.init(new Gost28147AlgorithmParameterSpec(m_Sblock, m_nIV));
			return params;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int engineGetOutputSize(int nInputLen) {
		// Wrap mode ignores the input length: wrapping always yields WRAPPED_LENGTH and unwrapping
		// yields CEK_LENGTH.
		if (wrapMode)
			return state == Cipher.ENCRYPT_MODE || state == Cipher.WRAP_MODE
					? Gost28147Wrap.WRAPPED_LENGTH : Gost28147Wrap.CEK_LENGTH;
		return super.engineGetOutputSize(nInputLen);
	}

	@Override
	public int engineUpdate(byte[] byInput, int nInputOffset, int nInputLen, byte[] byOutput, int nOutputOffset)
			throws ShortBufferException {
		if (wrapMode)
			throw new IllegalStateException("У режимі GOSTWRAP дані подаються лише в doFinal.");
		return super.engineUpdate(byInput, nInputOffset, nInputLen, byOutput, nOutputOffset);
	}

	@Override
	public byte[] engineUpdate(byte[] byInput, int nInputOffset, int nInputLen) {
		if (wrapMode)
			throw new IllegalStateException("У режимі GOSTWRAP дані подаються лише в doFinal.");
		return super.engineUpdate(byInput, nInputOffset, nInputLen);
	}

	@Override
	public byte[] engineDoFinal(byte[] byInput, int nInputOffset, int nInputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (byInput == null)
			byInput = new byte[0];
		if (wrapMode) {
			// A copy of exactly nInputLen bytes lets the length checks and Gost28147Wrap work on
			// the key alone.
			byte[] data = new byte[nInputLen];
			System.arraycopy(byInput, nInputOffset, data, 0, nInputLen);
			if (state == Cipher.ENCRYPT_MODE || state == Cipher.WRAP_MODE) {
				if (data.length != Gost28147Wrap.CEK_LENGTH)
					throw new IllegalBlockSizeException("Довжина ключа, що захищається, має бути 32 байти.");
				return Gost28147Wrap.wrap(data, m_key, m_Sblock);
			}
			if (data.length != Gost28147Wrap.WRAPPED_LENGTH)
				throw new IllegalBlockSizeException("Довжина захищеного ключа має бути 44 байти.");
			try {
				return Gost28147Wrap.unwrap(data, m_key, m_Sblock);
			} catch (DataIntegrityException e) {
				// An integrity failure on unwrap becomes BadPaddingException, the exception
				// doFinal declares for data that fails its check.
				throw (BadPaddingException) new BadPaddingException(e.getLocalizedMessage()).initCause(e);
			}
		}
		if (m_nMode == MODE_SS)
			return super.engineDoFinal(byInput, nInputOffset, nInputLen);

		// Gamma modes: whole blocks through engineUpdate, then a short last block through a
		// zero-padded copy of which only its own bytes are kept.
		int total = m_nRemainderSize + nInputLen;
		byte[] out = new byte[total];
		int done;
		try {
			done = super.engineUpdate(byInput, nInputOffset, nInputLen, out, 0);
		} catch (ShortBufferException e) {
			throw new IllegalStateException(e);
		}
		if (m_nRemainderSize > 0) {
			byte[] last = new byte[8];
			System.arraycopy(m_byRemainder, 0, last, 0, m_nRemainderSize);
			processBlock(last, 0, 8, last, 0);
			System.arraycopy(last, 0, out, done, m_nRemainderSize);
			m_nRemainderSize = 0;
		}
		// reset follows every gamma-mode doFinal, the same call engineInit makes after choosing an
		// IV.
		reset();
		return out;
	}

	@Override
	protected int engineDoFinal(byte[] byInput, int nInputOffset, int nInputLen, byte[] byOutput, int nOutputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (!wrapMode && m_nMode == MODE_SS)
			return super.engineDoFinal(byInput, nInputOffset, nInputLen, byOutput, nOutputOffset);
		// The needed size is known before any work, so a short output buffer raises
		// ShortBufferException before input is consumed or state changes.
		int outLen = wrapMode ? engineGetOutputSize(nInputLen) : m_nRemainderSize + nInputLen;
		if (byOutput.length - nOutputOffset < outLen)
			throw new ShortBufferException("Buffer too short to hold result");
		// For gamma modes the array form returns exactly total bytes, the same outLen checked
		// above.
		byte[] out = engineDoFinal(byInput, nInputOffset, nInputLen);
		System.arraycopy(out, 0, byOutput, nOutputOffset, out.length);
		return out.length;
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] encoded = key.getEncoded();
		if (encoded == null)
			throw new InvalidKeyException("Ключ не має кодування.");
		try {
			// The key's encoding goes through doFinal, so in GOSTWRAP mode a 32-byte key gives 44
			// bytes. BadPaddingException is reported as InvalidKeyException, which engineWrap can
			// declare.
			return engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (wrappedKeyType != Cipher.SECRET_KEY)
			throw new InvalidKeyException("Підтримуються лише симетричні ключі.");
		byte[] encoded;
		try {
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new InvalidKeyException(e.getLocalizedMessage(), e);
		}
		// The name is compared ignoring case. GOST28147 gives the provider's own key class; any
		// other name gives a plain SecretKeySpec over the same bytes.
		if (ALGORITHM.equalsIgnoreCase(wrappedKeyAlgorithm))
			return new Gost28147SecretKey(encoded);
		return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
	}
}
