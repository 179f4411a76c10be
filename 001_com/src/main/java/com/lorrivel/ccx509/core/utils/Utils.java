/*
 * Static helpers that move numbers between BigInteger, byte arrays and int arrays, plus small
 * stream, array and URL helpers. BigInteger gives big-endian bytes, but the arrays here are
 * little-endian. The conversions therefore trim the sign byte and pass the bytes through
 * reverseArray, and int packing puts the lowest byte of each int first. In most methods a negative
 * size argument means a size taken from the data or the array.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class Utils {
	
    /**
     * Returns the value as little-endian bytes, zero-padded to nBytesSize, or longer when the
     * value needs more. Example: 255 gives toByteArray [0x00, 0xFF] and bitLength 8, so one byte
     * is taken at offset 1, and with nBytesSize 4 the result is [0xFF, 0, 0, 0].
     */
    public static final byte[] BigIntegerToBytes(BigInteger bn, int nBytesSize) {
        byte[] byBigBytes = bn.toByteArray();

        int nBigSize = bn.bitLength();
        // Zero has bitLength 0 but still needs one byte.
        if (nBigSize == 0) {
            nBigSize = 1;
        }

        // Parsed as ((n + 7) & ~7) / 8, a round-up to whole bytes: 9 bits give 2 bytes, which
        // drops any extra sign byte from toByteArray.
        nBigSize = (nBigSize + 7 & ~7) / 8;
        int nBigOffset = byBigBytes.length - nBigSize;
        byte[] byLitBytes = reverseArray(byBigBytes, nBigOffset, nBigSize, nBytesSize);
        return byLitBytes;
    }

    /**
     * Same trimming as BigIntegerToBytes, but keeps big-endian order and adds no padding.
     */
    public static final byte[] BigIntegerToBigBytes(BigInteger bn) {
        byte[] byBigBytes = bn.toByteArray();

        int nBigSize = bn.bitLength();
        if (nBigSize == 0) {
            nBigSize = 1;
        }

        nBigSize = (nBigSize + 7 & ~7) / 8;
        int nBigOffset = byBigBytes.length - nBigSize;
        byte[] byBytes = new byte[nBigSize];
        System.arraycopy(byBigBytes, nBigOffset, byBytes, 0, nBigSize);
        return byBytes;
    }

    /**
     * Packs the little-endian bytes into ints, lowest byte first; a negative nSize uses the
     * minimal byte count. Example: 0x0102030405 gives bytes 05 04 03 02 01 and ints [0x02030405,
     * 0x01].
     */
    public static final int[] BigIntegerToInts(BigInteger bn, int nSize) {
        byte[] byBigBytes = bn.toByteArray();

        int nBigSize = bn.bitLength();
        if (nBigSize == 0) {
            nBigSize = 1;
        }

        nBigSize = (nBigSize + 7 & ~7) / 8;
        if (nSize < 0) {
            nSize = nBigSize;
        }

        int nBigOffset = byBigBytes.length - nBigSize;
        byte[] byLitBytes = reverseArray(byBigBytes, nBigOffset, nBigSize, nSize);

        int[] nInts = bytesToInts(byLitBytes, 0, -1);
        return nInts;
    }

    /**
     * Reads nSize bytes from nOffset as an unsigned little-endian number. A negative nSize takes
     * the whole array length, not the length after nOffset, so it fits only offset zero.
     */
    public static final BigInteger bytesToBigInteger(byte[] byData, int nOffset, int nSize) {
        if (nSize < 0) {
            nSize = byData.length;
        }

        byte[] byTemp = reverseArray(byData, nOffset, nSize, nSize);
        BigInteger bn = new BigInteger(1, byTemp);
        return bn;
    }

    /**
     * Inverse of BigIntegerToInts: [0x02030405, 0x01] becomes little-endian bytes, is reversed to
     * big-endian and gives 0x0102030405. A negative nSize takes nData.length regardless of
     * nOffset.
     */
    public static final BigInteger intsToBigInteger(int[] nData, int nOffset, int nSize) {
        if (nSize < 0) {
            nSize = nData.length;
        }

        nSize *= 4;
        byte[] byData = new byte[nSize];

        intsToBytes(nData, nOffset, nSize / 4, byData, 0);
        byte[] byTemp = reverseArray(byData, 0, nSize, nSize);
        BigInteger bn = new BigInteger(1, byTemp);
        return bn;
    }

    /**
     * Copies nSize bytes from nOffset in reverse order into the front of a new array of max(nSize,
     * nDestSize) bytes, leaving the tail zero. Example: [1, 2, 3] with nDestSize 5 gives [3, 2, 1,
     * 0, 0]; in a little-endian result the zero tail is the high bytes, so the value is unchanged.
     */
    public static final byte[] reverseArray(byte[] byData, int nOffset, int nSize, int nDestSize) {
        if (nSize < 0) {
            nSize = byData.length - nOffset;
        }

        if (nSize > nDestSize) {
            nDestSize = nSize;
        }

        byte[] bytes = new byte[nDestSize];
        fillArray(bytes, 0, -1, (byte) 0);

        for (int nIndex = 0; nIndex < nSize; ++nIndex) {
            bytes[nIndex] = byData[nSize - nIndex - 1 + nOffset];
        }

        return bytes;
    }

    /**
     * The loop stops at index nSize, so nSize acts as an end index rather than a count; a negative
     * value means the array end.
     */
    public static final void fillArray(byte[] bytes, int nOffset, int nSize, byte byValue) {
        if (nSize < 0) {
            nSize = bytes.length;
        }

        for (int nIndex = nOffset; nIndex < nSize; ++nIndex) {
            bytes[nIndex] = byValue;
        }
    }

    /**
     * Writes nSize ints as four little-endian bytes each, starting at nBytesOffset, so 0x11223344
     * becomes 44 33 22 11; the target must have nSize * 4 bytes of room.
     */
    public static final void intsToBytes(int[] ints, int nIntsOffset, int nSize, byte[] bytes, int nBytesOffset) {
        if (nSize < 0) {
            nSize = ints.length - nIntsOffset;
        }

        for (int j = 0; j < nSize * 4; ++j) {
            bytes[j + nBytesOffset] = (byte) (ints[j / 4 + nIntsOffset] >>> 8 * (j % 4) & 0xFF);
        }
    }

    public static final byte[] intsToBytes(int[] ints, int nIntsOffset, int nSize) {
        if (nSize < 0) {
            nSize = ints.length - nIntsOffset;
        }

        byte[] bytes = new byte[nSize * 4];
        for (int j = 0; j < nSize * 4; ++j) {
            bytes[j] = (byte) (ints[j / 4 + nIntsOffset] >>> 8 * (j % 4) & 0xFF);
        }

        return bytes;
    }

    /**
     * Each int takes up to four bytes, lowest first, and the count rounds up: 5 bytes give 2 ints,
     * the second holding one byte. Adding into zeroed ints acts as OR because each byte lands on
     * its own bits. A negative length ignores offset.
     */
    public static final int[] bytesToInts(byte[] bytes, int offset, int length) {
        if (length < 0) {
            length = bytes.length;
        }

        int[] retval = new int[(length + 3) / 4];

        for (int j = 0; j < length; ++j) {
            retval[j / 4] += (bytes[j + offset] & 0xFF) << 8 * (j % 4);
        }

        return retval;
    }

    /**
     * The same array or two nulls are equal, and a single null is not; otherwise the lengths and
     * every byte must match.
     */
    public static boolean equals(byte[] a, byte[] a2) {
        if (a == a2) {
            return true;
        }

        if (a == null || a2 == null) {
            return false;
        }

        int length = a.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Little-endian: 0x11223344 gives [0x44, 0x33, 0x22, 0x11], the layout readInt reads back.
     */
    public static final byte[] toBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) (value >>> 8 & 0xFF);
        bytes[2] = (byte) (value >>> 16 & 0xFF);
        bytes[3] = (byte) (value >>> 24 & 0xFF);
        return bytes;
    }

    public static final int readInt(InputStream is)
            throws IOException {
        byte[] bytes = new byte[4];
        // Keeps reading until four bytes arrive; end of stream before that fails here.
        int nRead = 0;
        while (nRead < bytes.length) {
            int n = is.read(bytes, nRead, bytes.length - nRead);
            if (n < 0)
                throw new IOException("Read incomplete.");
            nRead += n;
        }

        int value = (bytes[0] & 0xFF) << 0 | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;

        return value;
    }

    public static final String getUrlScheme(String url) {
        String scheme = null;

        if (url != null) {
            int scheme_end_index = url.indexOf("://");
            if (scheme_end_index >= 0)
                scheme = url.substring(0, scheme_end_index).toLowerCase();
            else {
                scheme = null;
            }
        } else {
            scheme = null;
        }
        return scheme;
    }
    
}
