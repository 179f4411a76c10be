package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * JCE cipher over G28147. engineSetMode maps "ECB" or "" to MODE_SS, "CBC" to MODE_GAMMA and "CFB"
 * to MODE_GAMMAFB. Input is buffered so only whole 8-byte blocks reach the coder.
 */
public class G28147CipherSpi extends CipherSpi {
	public static final int MODE_SS = 1;
	public static final int MODE_GAMMA = 2;
	public static final int MODE_GAMMAFB = 3;

	protected int m_nMode = MODE_SS;
	protected int m_nCoderMode;
	protected byte[] m_byRemainder = new byte[8];
	protected int m_nRemainderSize;
	protected G28147Key m_key;
	protected G28147Sblock m_Sblock;
	protected int[] m_nIV;
	protected int[] m_nGamma;
	protected SecureRandom m_rnd;
	protected int state;
	protected AlgorithmParameters m_algParams = null;

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineGetBlockSize()
	 */
	@Override
	public int engineGetBlockSize() {
		return 8; // All modes support this
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
	 */
	@Override
	public int engineGetOutputSize(int nInputLen) {
		// This is an upper bound. With 3 bytes buffered and 10 input it returns 13, but
		// engineUpdate writes only 8 of them.
		int nTotalLength = m_nRemainderSize + nInputLen;
		return nTotalLength;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineGetIV()
	 */
	@Override
	public byte[] engineGetIV() {
		byte[] byIV = null;
		if (MODE_GAMMA == m_nMode || MODE_GAMMAFB == m_nMode) {
			byIV = new byte[8];
			Utils.intsToBytes(m_nIV, 0, 2, byIV, 0);
		}
		return byIV;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineGetParameters()
	 */
	@Override
	public AlgorithmParameters engineGetParameters() {
		return m_algParams;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
	 */
	@Override
	public void engineInit(int opmode, Key key, SecureRandom rnd) throws InvalidKeyException {
		// reset() turns this into the coder mode: ENCRYPT_MODE gives 0 and any other opmode gives
		// 1.
		this.state = opmode;
		if (!(key instanceof G28147Key))
			throw new InvalidKeyException("key is not a G28147Key");

		// This overload always installs the default S-block and keeps the mode that is set.
		m_Sblock = new G28147Sblock();
		m_key = (G28147Key)key;
		m_rnd = rnd;
		reset();
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom rnd) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		this.state = opmode;
		// m_rnd must be set before a non-ECB engineSetMode, because that call draws the random IV
		// from it.
		this.m_rnd = rnd;
		this.initialize(key, params);
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom rnd) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		this.state = opmode;
		this.m_rnd = rnd;
		throw new InvalidAlgorithmParameterException("Not supported");
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
	 */
	@Override
	protected void engineSetPadding(String szPadding) throws NoSuchPaddingException {
		; // Ignore all the padding schemes, we don't use them with ECB, CBC, or CFB
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
	 */
	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode.equalsIgnoreCase("ECB") || mode.equals(""))
			m_nMode = MODE_SS;
		else if (mode.equalsIgnoreCase("CBC"))
			m_nMode = MODE_GAMMA;
		else if (mode.equalsIgnoreCase("CFB"))
			m_nMode = MODE_GAMMAFB;
		else
			throw new NoSuchAlgorithmException(mode
		+ " - unknown cipher mode");
		// A random IV is made only when none is set, so an IV from the parameter spec is kept.
		if (m_nMode != MODE_SS && null == m_nIV) {
			m_nIV = new int[2];
			m_nIV[0] = m_rnd.nextInt();
			m_nIV[1] = m_rnd.nextInt();
		}
		// Restarts the gamma from the IV and recomputes the coder mode, so a mode change begins a
		// new message.
		reset();
	}

	/**
	 * Initialize for encryption/decryption
	 * @param key The G28147 key to use
	 * @param params The parameters to use--pass null for a default S-block and no IV
	 */
	public void initialize(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (!(key instanceof G28147Key)) throw new InvalidKeyException("Not a G28147Key");
		m_key = (G28147Key)key;
		if (null != params) {
			if (!(params instanceof G28147ParameterSpec))
				throw new InvalidAlgorithmParameterException("Not a G28147ParameterSpec");

			G28147ParameterSpec myParams = (G28147ParameterSpec)params;
			m_Sblock = myParams.getSblock();
			if (null != myParams.getIV()) {
				m_nIV = new int[2];
				// Only the first two ints are used. A shorter array throws
				// ArrayIndexOutOfBoundsException.
				System.arraycopy(myParams.getIV(), 0, m_nIV, 0, 2);
			}
			else m_nIV = null;
		}
		else {
			m_Sblock = new G28147Sblock();
			m_nIV = null;
		}

		reset();
	}

	/**
	 * Copies the IV into a separate gamma array, so processing never writes into m_nIV. With no
	 * IV, m_nGamma is left untouched.
	 */
	public void reset() {
		if (null != m_nIV) {
			m_nGamma = new int[2];
			m_nGamma[0] = m_nIV[0];
			m_nGamma[1] = m_nIV[1];
		}
		// Assigning 0 or 1 also clears bit 2 set by processBlock.
		if (Cipher.ENCRYPT_MODE == state) m_nCoderMode = 0;
		else m_nCoderMode = 1;
	}

	/**
	 * Processes nInputLen / 8 blocks, so trailing bytes past the last whole block are ignored.
	 * Callers pass multiples of 8.
	 */
	public void processBlock(byte[] byInput, int nInputOffset, int nInputLen, byte[] byOutput, int nOutputOffset) {
		switch (m_nMode) {
		case MODE_SS:
			G28147.CoderSS(m_nCoderMode, byInput, byOutput, nInputOffset, nInputLen / 8, nOutputOffset, m_key, m_Sblock);
			break;
		case MODE_GAMMA:
			G28147.CoderGamma(m_nCoderMode, byInput, byOutput, nInputOffset, nInputLen / 8, nOutputOffset, m_nGamma, m_key, m_Sblock);
			break;
		case MODE_GAMMAFB:
			// Gamma with feedback: each gamma block is the encrypted previous cipher block.
			G28147.CoderGammaFB(m_nCoderMode, byInput, byOutput, nInputOffset, nInputLen / 8, nOutputOffset, m_nGamma, m_key, m_Sblock);
			break;
		}
		// Only the first call after reset() sees 0 or 1. Later calls see 2 (encrypt) or 3
		// (decrypt).
		m_nCoderMode |= 2;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
	 */
	@Override
	public int engineUpdate(byte[] byInput, int nInputOffset, int nInputLen, byte[] byOutput, int nOutputOffset)
	throws ShortBufferException {
		// For example, 3 buffered plus 10 input gives 13, which rounds down to 8 output bytes.
		int nOutputLen = (nInputLen + m_nRemainderSize) & (~0x7); // Zero out the lower 3 bits, to round to number of bytes * 8
		// The check runs before any byte is buffered, so a short buffer leaves the state
		// unchanged.
		if (nOutputLen > byOutput.length - nOutputOffset) {
			throw new ShortBufferException("Buffer too short to hold result");
		}
		int nBytesToProcess;

		// Finish off any partial block left over
		if (m_nRemainderSize > 0) {
			// Takes just enough input to complete the pending block, or all of it if the input is
			// shorter.
			nBytesToProcess = 8 - m_nRemainderSize;
			if (nBytesToProcess > nInputLen) nBytesToProcess = nInputLen;
			System.arraycopy(byInput, nInputOffset, m_byRemainder, m_nRemainderSize, nBytesToProcess);
			nInputOffset += nBytesToProcess;
			nInputLen -= nBytesToProcess;
			m_nRemainderSize += nBytesToProcess;
		}
		// Process the leftover block if possible
		if (8 == m_nRemainderSize) {
			processBlock(m_byRemainder, 0, 8, byOutput, nOutputOffset);
			nOutputOffset += 8;
			m_nRemainderSize = 0;
		}
		// Process all remaining full blocks
		nBytesToProcess = nInputLen & (~0x7);
		if (nBytesToProcess > 0) {
			processBlock(byInput, nInputOffset, nBytesToProcess, byOutput, nOutputOffset);
			nInputOffset += nBytesToProcess;
			nInputLen -= nBytesToProcess;
			nOutputOffset += nBytesToProcess;
		}
		// Copy partial block to remainder, should be < 8 bytes
		if (0 != nInputLen) {
			// At most 7 bytes remain here.
			System.arraycopy(byInput, nInputOffset, m_byRemainder, 0, nInputLen);
			m_nRemainderSize = nInputLen;
		}
		return nOutputLen;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	public byte[] engineUpdate(byte[] byInput, int nInputOffset, int nInputLen) {
		// The array is sized to exactly what the other overload writes.
		int nOutputLen = (nInputLen + m_nRemainderSize) & (~0x7); // Zero out the lower 3 bits, to round to number of bytes * 8
		byte[] byOutput = new byte[nOutputLen];
		try {
			nOutputLen = engineUpdate(byInput, nInputOffset, nInputLen, byOutput, 0);
		} catch (ShortBufferException e) {
			; // Can't happen, buffer is exactly the size needed
		}
		return byOutput;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
	 */
	@Override
	protected int engineDoFinal(byte[] byInput, int nInputOffset, int nInputLen, byte[] byOutput, int nOutputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// The length is checked before engineUpdate, so a bad length throws without consuming
		// input. For example, 3 buffered plus 5 input is accepted.
		int nOutputLen = nInputLen + m_nRemainderSize;
		if (nOutputLen % 8 != 0) {
			throw new IllegalBlockSizeException("Ciphertext length must be multiple of 8 bytes");
		}
		engineUpdate(byInput, nInputOffset, nInputLen, byOutput, nOutputOffset);
		if (0 != m_nRemainderSize) {
			throw new IllegalBlockSizeException("Ciphertext length must be multiple of 8 bytes");
		}
		// The next message starts again from the same IV.
		reset();
		return nOutputLen;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
	 */
	@Override
	public byte[] engineDoFinal(byte[] byInput, int nInputOffset, int nInputLen)
	throws IllegalBlockSizeException, BadPaddingException {
		// The same up-front check as the other overload, which also sizes byOutput exactly.
		int nOutputLen = nInputLen + m_nRemainderSize;
		if (nOutputLen % 8 != 0) {
			throw new IllegalBlockSizeException("Cipher or clear text length must be multiple of 8 bytes");
		}
		byte[] byOutput = new byte[nOutputLen];
		try {
			engineDoFinal(byInput, nInputOffset, nInputLen, byOutput, 0);
		} catch (ShortBufferException sbe) {
			; // Can't happen, buffer is exactly the size needed
		}
		return byOutput;
	}

}
