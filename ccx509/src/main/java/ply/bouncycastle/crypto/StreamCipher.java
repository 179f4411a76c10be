package ply.bouncycastle.crypto;

/**
 * This is the contract for a cipher that handles data a byte at a time, either singly through
 * returnByte or in runs through processBytes. Call init before processing. Reset returns to the
 * state after the last init, so the same input then yields the same output again.
 */
public interface StreamCipher
{
    /**
     * Initialise the cipher and, possibly, the initialisation vector (IV).
     *
     * @param forEncryption If true the cipher is initialised for
     *                       encryption, if false for decryption.
     * @param params The key and other data required by the cipher.
     * @exception IllegalArgumentException if the params argument is
     * inappropriate.
     */
    void init(boolean forEncryption, CipherParameters params)
        throws IllegalArgumentException;

    /**
     * return the name of the algorithm we are wrapping.
     *
     * @return the name of the algorithm we are wrapping.
     */
    public String getAlgorithmName();

    /**
     * encrypt/decrypt a single byte returning the result.
     *
     * @param in the byte to be processed.
     * @return the result of processing the input byte.
     */
    public byte returnByte(byte in);

    /**
     * process a block of bytes from in putting the result into out.
     *
     * @param in the input byte array.
     * @param inOff the offset into the in array where the data to be processed starts.
     * @param len the number of bytes to be processed.
     * @param out the output buffer the processed bytes go into.
     * @param outOff the offset into the output byte array the processed data starts at.
     * @exception DataLengthException if the output buffer is too small.
     */
    public void processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws DataLengthException;

    /**
     * reset the cipher. This leaves it in the same state
     * it was at after the last init (if there was one).
     */
    public void reset();
}
