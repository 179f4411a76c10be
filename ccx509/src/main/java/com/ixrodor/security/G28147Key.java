package com.ixrodor.security;

import com.ixrodor.util.PLYUtils;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 *  This class implements {@link SecretKey} interface to make it possible to
 * use ГОСТ 28147-89 generic key in standard JCE classes.
 * <br>
 */
public class G28147Key implements SecretKey, Cloneable {
    
    // Constructor for cloneable
    public G28147Key( G28147Key right )
        {
            // The copy shares right's int array instead of copying it, so a change made through
            // GetKey on one key shows in both.
            this.m_nKey 	= right.m_nKey;
        }
    
    
    // Implementation of Cloneable
    public Object clone()
        {
            return new G28147Key( this );
        }

    
    private static final long serialVersionUID = 4775518295312505714L;
    
    /**
     * Initializes generic key for GOST 28147-89 algorithm with
     * {@link java.lang.Integer Integer} array.
     *
     * @param	nKey	key represented as an array of integers
     * @throws	InvalidKeyException If key length is too small
     */
    public G28147Key(int[] nKey) throws InvalidKeyException {
        SetKey(nKey);
    }

    /**
     * Initializes generic key for GOST 28147-89 algorithm with a byte array.
     * If the array is shorter than 32 bytes, {@code InvalidKeyException}
     * is thrown.
     *
     * @param	byKey	key represented as an array of bytes
     * @throws	InvalidKeyException If key length is too small
     */
    public G28147Key(byte[] byKey) throws InvalidKeyException
    {
        SetKey(byKey);
    }

    protected void SetKey(int nKey[]) throws InvalidKeyException
    {
        if (nKey.length < 8) {
            throw new InvalidKeyException("Key too short");
        }

        m_nKey = new int[8];
        // Only the first eight ints are kept, and any longer array is cut to eight.
        System.arraycopy(nKey, 0, m_nKey, 0, 8);
    }

    
    protected void SetKey(byte byKey[]) throws InvalidKeyException
    {
        // Thirty-two bytes fill the eight 32-bit words that the int form requires.
        if (byKey.length < 32) {
            throw new InvalidKeyException("Key too short");
        }
        
        // Unlike the int form, the whole array is converted, so more than 32 bytes gives more than
        // eight words.
        m_nKey = PLYUtils.bytesToInts( byKey, 0, byKey.length );
    }
    
    
    public int[] GetKey()
        {
            // This returns the internal array itself, so callers can change the key through it.
            return m_nKey;
        }
    
    public byte[] get_key_bytes()
	{
		return PLYUtils.intsToBytes( m_nKey, 0, m_nKey.length );
	}
    
    /**
     * Returns the algorithm name.
     *
     * @return Algorithm name or standard algorithm name
     */
    public String getAlgorithm() {
            return "GOST28147";
    }

    /**
     * Returns the name of the encoding format.
     *
     * @return Encoding format
     */
    public String getFormat() {
            return "RAW";
    }

    /**
     * Returns the key in its primary encoding format.
     *
     * @return Encoded key
     */
    public byte[] getEncoded() {
            // Each int takes four bytes, so an eight-word key encodes to 32 bytes.
            byte[] byKey = new byte[m_nKey.length * 4];
            PLYUtils.intsToBytes(m_nKey, 0, -1, byKey, 0);
            return byKey;
    }
    
    /**
     * return true if and only if object this is equal to object
     * other
     */
    public boolean equals(Object other)
    {
 	if (!(other instanceof G28147Key))
 	    return false;
	G28147Key otherKey = (G28147Key)other;
 	for(int i=0; i<m_nKey.length; i++) {
 	    if (this.m_nKey[i] != otherKey.m_nKey[i])
 		return false;
 	}
 	return true;
    }

	/**
	 * Returns a string representation of the key
	 *
	 * @return String representation
	 */
	public String toString() {
		return PLYUtils.to_hex(PLYUtils.intsToBytes(m_nKey, 0, -1));
	}
    


protected int[] m_nKey;
}
