package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Holds an S-block and an optional IV of two ints. A null IV means none.
 */
public class G28147ParameterSpec implements AlgorithmParameterSpec {

	protected G28147Sblock m_Sblock;
	protected int[] m_nIV;

	/**
	 * Initialize with a default S-block and no IV. The IV is only used if this
	 * class is initialized for modes other than ECB (which requires no IV).
	 */
	public G28147ParameterSpec() {
		m_Sblock = new G28147Sblock();
		m_nIV = null;
	}

	public G28147ParameterSpec(byte[] bySblock)
	throws InvalidKeyException {
		m_Sblock = new G28147Sblock(bySblock);
		m_nIV = null;
	}

	/**
	 * The S-block is stored by reference, not copied.
	 */
	public G28147ParameterSpec(G28147Sblock sblock) {
		m_Sblock = sblock;
		m_nIV = null;
	}

	public G28147ParameterSpec(byte[] bySblock, int[] nIV)
	throws InvalidKeyException {
		m_Sblock = new G28147Sblock(bySblock);
		// Copies only the first two ints, so later changes to the caller's array do not reach this
		// spec. A shorter array throws.
		if (null != nIV) {
			m_nIV = new int[2];
			m_nIV[0] = nIV[0];
			m_nIV[1] = nIV[1];
		}
		else m_nIV = null;
	}

	public G28147ParameterSpec(G28147Sblock sblock, int[] nIV) {
		m_Sblock = sblock;
		if (null != nIV) {
			m_nIV = new int[2];
			m_nIV[0] = nIV[0];
			m_nIV[1] = nIV[1];
		}
		else m_nIV = null;
	}

	public G28147Sblock getSblock() { return m_Sblock; }
	/**
	 * Returns the internal array. G28147CipherSpi.initialize copies it before use.
	 */
	public int[] getIV() { return m_nIV; }

}
