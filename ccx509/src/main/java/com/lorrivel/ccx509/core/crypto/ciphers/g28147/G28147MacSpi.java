/*
 * Computes an 8-byte MAC over a byte stream with a G28147 key and S-block. initialize (or
 * engineInit) sets the key and S-block and clears the state, so it must run before any update.
 * engineUpdate gathers input into whole 8-byte blocks and passes them to G28147.Imit along with
 * the running value m_nImit. engineDoFinal zero-pads any leftover tail, runs it through Imit and
 * returns the two state ints as bytes.
 */
package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public class G28147MacSpi {

	protected G28147Key m_key;
	protected G28147Sblock m_Sblock;
	protected byte[] m_byRemainder = new byte[8];
	protected int m_nRemainderSize;
	/**
	 * Running MAC state shared by every Imit call; reset sets both ints to zero.
	 */
	protected int[] m_nImit = new int[2];

	public int engineGetMacLength() {
		return 8;
	}

	public void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		initialize(key, params);
	}


	/**
	 * Initialize for MAC computation
	 * @param key The G28147 key to use
	 * @param params The parameters to use--pass null for a default S-block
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
		}
		else {
			m_Sblock = new G28147Sblock();
		}

		reset();
	}

	/**
	 * Drops any buffered partial block and zeroes the MAC state, so the next update starts a fresh
	 * MAC.
	 */
	public void reset() {
		m_nRemainderSize = 0;
		m_nImit[1] = m_nImit[0] = 0;
	}

	public void processBlock(byte[] byData, int nOffset, int nDataSize) {
		// Integer division ignores a tail under 8 bytes, so callers pass only multiples of 8.
		int blockCount = nDataSize / 8;
		G28147.Imit(byData, nOffset, blockCount, m_nImit, m_key, m_Sblock);
	}

	public void engineUpdate(byte[] byInput, int nInputOffset, int nInputLen) {
		int nBytesToProcess;

		// Finish off any partial block left over
		if (m_nRemainderSize > 0) {
			// Fills the buffered block first, e.g. 5 buffered bytes plus 10 new ones: 3 complete
			// the block, leaving 7 to handle below.
			nBytesToProcess = 8 - m_nRemainderSize;
			if (nBytesToProcess > nInputLen) nBytesToProcess = nInputLen;
			System.arraycopy(byInput, nInputOffset, m_byRemainder, m_nRemainderSize, nBytesToProcess);
			nInputOffset += nBytesToProcess;
			nInputLen -= nBytesToProcess;
			m_nRemainderSize += nBytesToProcess;
		}
		// Process the leftover block if possible
		if (8 == m_nRemainderSize) {
			processBlock(m_byRemainder, 0, 8);
			m_nRemainderSize = 0;
		}
		// Process all remaining full blocks
		nBytesToProcess = nInputLen & (~0x7);
		// Clearing the low three bits rounds down to whole blocks, e.g. 21 bytes gives 16 here and
		// 5 left to buffer.
		if (nBytesToProcess > 0) {
			processBlock(byInput, nInputOffset, nBytesToProcess);
			nInputOffset += nBytesToProcess;
			nInputLen -= nBytesToProcess;
		}
		// Copy partial block to remainder, should be < 8 bytes
		if (0 != nInputLen) {
			System.arraycopy(byInput, nInputOffset, m_byRemainder, 0, nInputLen);
			m_nRemainderSize = nInputLen;
		}
	}

	public void engineUpdate(byte byData) {
		byte[] byTemp = new byte[1];
		byTemp[0] = byData;
		engineUpdate(byTemp, 0, 1);
	}

	public byte[] engineDoFinal() {
		byte[] byTemp = new byte[8];

		// Zero-pad and process any partial block left over
		if (0 != m_nRemainderSize) {
			// Zero-fills so a tail of, say, 3 bytes becomes one full block with 5 zero bytes after
			// it.
			Utils.fillArray(byTemp, 0, 8, (byte)0);
			System.arraycopy(m_byRemainder, 0, byTemp, 0, m_nRemainderSize);
			G28147.Imit(byTemp, 0, 1, m_nImit, m_key, m_Sblock);
		}
		// Overwrites the scratch block with the MAC state, giving the 8-byte result.
		Utils.intsToBytes(m_nImit, 0, 2, byTemp, 0);
		return byTemp;
	}

}
