/*
 * Static helpers that convert between BigInteger, little-endian byte arrays and arrays of 32-bit
 * words, plus small stream and URL utilities. The BigInteger conversions first cut toByteArray()'s
 * big-endian output down to the minimal unsigned length, then reverse it with reverseArray so the
 * least significant byte comes first. Word conversions pack and unpack four bytes per int, least
 * significant byte first, so bytes and ints round-trip through intsToBytes and bytesToInts.
 * readInt and toBytes use the same four-byte little-endian layout for single values.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class Utils {
    
    /**
     * Returns the magnitude little-endian, zero-padded up to nBytesSize, or longer if the value
     * needs more bytes.
     */
    final static public byte[] BigIntegerToBytes(BigInteger bn, int nBytesSize) {
        byte[]  byBigBytes  = bn.toByteArray();
        int     nBigSize    = bn.bitLength();
        if (nBigSize == 0) nBigSize = 1; //empty value has at least one byte
        // Rounds the bit count up to whole bytes: 9 bits gives (16)/8 = 2 bytes; + binds tighter
        // than &, so no extra brackets are needed.
        nBigSize = (nBigSize + 7 & ~7) / 8;
        // Skips the leading 0x00 sign byte toByteArray adds when the top bit is set, e.g. 255 is
        // [0x00, 0xFF] with offset 1.
        int     nBigOffset  = byBigBytes.length-nBigSize;
        final byte[]  byLitBytes  = reverseArray(byBigBytes, nBigOffset, nBigSize, nBytesSize);
        return byLitBytes;
    }
    /**
     * Same trimming as BigIntegerToBytes, but the magnitude is copied out in big-endian order
     * without padding.
     */
    final static public byte[] BigIntegerToBigBytes(BigInteger bn) {
        final byte[]  byBigBytes  = bn.toByteArray();
        int     nBigSize    = bn.bitLength();
        if (nBigSize == 0) nBigSize = 1; //empty value has at least one byte
        nBigSize = (nBigSize + 7 & ~7) / 8;
        final int     nBigOffset  = byBigBytes.length-nBigSize;
        final byte[]    byBytes     = new byte[nBigSize];
        System.arraycopy(byBigBytes, nBigOffset, byBytes, 0, nBigSize);
        return byBytes;
    }
    
    /**
     * nSize is a byte count, and a negative value means the minimal length; the little-endian
     * bytes are then grouped four to a word.
     */
    final static public int[] BigIntegerToInts(BigInteger bn, int nSize) {
        final byte[]  byBigBytes  = bn.toByteArray();
        int     nBigSize    = bn.bitLength();
        if (nBigSize == 0) nBigSize = 1; //empty value has at least one byte
        nBigSize = (nBigSize + 7 & ~7) / 8;
        if (nSize < 0) {
            nSize = nBigSize;
        }
        int     nBigOffset  = byBigBytes.length-nBigSize;
        final byte[] byLitBytes  = reverseArray(byBigBytes, nBigOffset, nBigSize, nSize);
        final int[] nInts = bytesToInts(byLitBytes, 0, -1);
        return nInts;
    }
    /**
     * Treats the input as little-endian and unsigned, so the result is never negative; a negative
     * nSize uses the whole array length.
     */
    final static public BigInteger bytesToBigInteger(byte[] byData, int nOffset, int nSize) {
        if (nSize < 0) {
            nSize = byData.length;
        }
        final byte[]  byTemp  = reverseArray(byData, nOffset, nSize, nSize);
        final BigInteger bn = new BigInteger(1, byTemp);
        return bn;
    }
    /**
     * nSize counts ints; each becomes four little-endian bytes, and the value is read with the
     * first int least significant.
     */
    final static public BigInteger intsToBigInteger(int[] nData, int nOffset, int nSize) {
        if (nSize < 0) {
            nSize = nData.length;
        }
        nSize *= 4;
        final byte[] byData = new byte[nSize];
        intsToBytes(nData, nOffset, nSize/4, byData, 0);
        final byte[]  byTemp  = reverseArray(byData, 0, nSize, nSize);
        final BigInteger bn = new BigInteger(1, byTemp);
        return bn;
    }
    
    /**
     * Copies nSize bytes from nOffset in reverse order into a new array of max(nSize, nDestSize);
     * e.g. [1,2,3] with nDestSize 5 gives [3,2,1,0,0].
     */
    static public final byte[] reverseArray(byte[] byData, int nOffset, int nSize, int nDestSize) {
        byte[] bytes;
        if (nSize < 0) {
            nSize = byData.length-nOffset;
        }
        if (nSize > nDestSize) {
            nDestSize = nSize;
        }
        bytes = new byte[nDestSize];
        Utils.fillArray(bytes, 0, -1, (byte)0);
        for (int nIndex = 0; nIndex < nSize; nIndex++) {
            bytes[nIndex] = byData[nSize-nIndex-1+nOffset];
        }
        return bytes;
    }
    
    /**
     * nSize acts as an end index: positions from nOffset up to but not including nSize are set,
     * and a negative nSize means the array length.
     */
    final static public void fillArray(byte[] bytes, int nOffset, int nSize, byte byValue) {
        if (nSize < 0) {
            nSize = bytes.length;
        }
        for (int nIndex = nOffset; nIndex < nSize; nIndex++) {
            bytes[nIndex] = byValue;
        }
    }
    
    /**
     * Writes nSize ints into the caller's array at nBytesOffset, least significant byte first,
     * e.g. 0x01020304 becomes 04 03 02 01; the array must have room for nSize*4 bytes.
     */
    final static public void intsToBytes(int[] ints, int nIntsOffset, int nSize, byte[] bytes, int nBytesOffset) {
        if (nSize < 0) {
            nSize = ints.length - nIntsOffset;
        }
        for (int j = 0; j < nSize*4; j++) {
            bytes[j + nBytesOffset] = (byte) (ints[j/4+nIntsOffset] >>> 8*(j%4) & 0xff);
        }
    }
    
    final static public byte[] intsToBytes(int[] ints, int nIntsOffset, int nSize) {
        if (nSize < 0) {
            nSize = ints.length - nIntsOffset;
        }
        final byte[] bytes = new byte[nSize*4];
        for (int j = 0; j < nSize*4; j++) {
            bytes[j] = (byte) (ints[j/4+nIntsOffset] >>> 8*(j%4) & 0xff);
        }
        return bytes;
    }
    
    /**
     * Rounds up to whole words, so 5 bytes give 2 ints with the fifth byte in the lowest bits of
     * the second int.
     */
    final static public int[] bytesToInts(byte[] bytes, int offset, int length) {
        if (length < 0) {
            length = bytes.length;
        }
        int[] retval = new int[(length + 3) / 4];
        for (int j = 0; j < length; j++) {
            retval[(j/4)] += ((int) bytes[j + offset] & 0xff) << 8*(j%4);
        }
        return retval;
    }
    
    /**
     * Content comparison that treats two null references as equal and a single null as unequal.
     */
    static public boolean equals(final byte[] first, final byte[] second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        final int length = first.length;
        if (second.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Little-endian: 1 gives [1, 0, 0, 0], the layout readInt expects.
     */
    final static public byte[] toBytes(int value) {
        final byte[] bytes = new byte[4];
        bytes[0] = (byte)(value     & 0xFF);
        bytes[1] = (byte)(value>>>8 & 0xFF);
        bytes[2] = (byte)(value>>>16 & 0xFF);
        bytes[3] = (byte)(value>>>24 & 0xFF);
        return bytes;
    }
    
    final static public int readInt (InputStream is) throws IOException {
        final byte[] bytes = new byte[4];
        // If the stream ends before 4 bytes have been read, this throws.
        if (is.readNBytes(bytes, 0, bytes.length) != bytes.length) {
            throw new IOException("Read incomplete.");
        }
        // Reassembles the value from the least significant byte upward, mirroring toBytes.
        final int value = ((bytes[0] & 0xFF) <<0) | ((bytes[1] & 0xFF) <<8) | ((bytes[2] & 0xFF) <<16) | ((bytes[3] & 0xFF) <<24);
        return value;
    }
    
    /**
     * Returns the lower-cased text before "://", or null for a null URL or one without that
     * separator.
     */
    public final static String getUrlScheme(String url) {
        final String scheme;
        if (null != url) {
            int scheme_end_index = url.indexOf("://");
            if (scheme_end_index >= 0) {
                scheme = url.substring(0, scheme_end_index).toLowerCase();
            } else {
                scheme = null;
            }
        } else {
            scheme = null;
        }
        return scheme;
    }
    
    public static final byte[] readStreamFully(InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024<<2];
        // Reads until the end of the stream, blocking while more data is awaited.
        while (true) {
            int bytes_read = is.read(buffer);
            // read(byte[]) with a non-empty buffer returns -1 only at end of stream, which ends
            // the loop.
            if (bytes_read <= 0) break;
            bos.write(buffer, 0, bytes_read);
        }
        final byte[] data = bos.toByteArray();
        bos.close();
        return data;
    }
}
