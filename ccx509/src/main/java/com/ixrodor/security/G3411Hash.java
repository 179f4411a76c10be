/*
 * Computes a 256-bit hash by buffering input into 32-byte blocks and compressing each block into
 * the chaining value m_byH, while keeping a running bit count and a running arithmetic sum of the
 * blocks. Callers run Begin (or a constructor), feed bytes through the Update overloads, finish
 * with Final or, for input measured in bits, FinalEx, then read the result with GetHash,
 * get_hash_be or GetHashAsBigInt. Update never compresses a buffered block until more data follows
 * it, so the final block reaches hash_block with the last flag set. Each compression in
 * convert_step_X derives four keys from H and the block, runs four 8-byte pieces of H through
 * G28147.CoderSS_N, then mixes the result with the block and the old H.
 */
package com.ixrodor.security;

import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;

public class G3411Hash implements Cloneable {

	public Object clone() {
        return new G3411Hash(this);
    }


	public G3411Hash()
	{
		this.m_Sblock = new G28147Sblock();
		this.doReset();
	}

	public G3411Hash(final G28147Sblock Sblock)
	{
		this.m_Sblock = Sblock != null ? Sblock : new G28147Sblock();
		this.doReset();
	}

	/**
	 * Copies every array element by element, so the copy and the source evolve independently
	 * afterwards; only the S-block object is shared between them.
	 */
	public G3411Hash(final G3411Hash right)
	{
		System.arraycopy(right.m_byH, 0, this.m_byH, 0, this.m_byH.length);
		System.arraycopy(right.m_byU, 0, this.m_byU, 0, this.m_byU.length);
		System.arraycopy(right.m_byV, 0, this.m_byV, 0, this.m_byV.length);
		System.arraycopy(right.m_byW, 0, this.m_byW, 0, this.m_byW.length);
		System.arraycopy(right.key1, 0, this.key1, 0, this.key1.length);
		System.arraycopy(right.key2, 0, this.key2, 0, this.key2.length);
		System.arraycopy(right.key3, 0, this.key3, 0, this.key3.length);
		System.arraycopy(right.key4, 0, this.key4, 0, this.key4.length);
		this.m_bnKS = right.m_bnKS.add(BigInteger.ZERO);
		this.m_bnLength = right.m_bnLength.add(BigInteger.ZERO);
		System.arraycopy(right.m_byRemainder, 0, this.m_byRemainder, 0, this.m_byRemainder.length);
		this.m_nRemainderSize = right.m_nRemainderSize;
		this.m_Sblock =  right.m_Sblock;
	}

	/**
	 * Key arrays and remainder bytes are not cleared because every compression rewrites the keys
	 * and only the first m_nRemainderSize buffered bytes are ever read.
	 */
	private void doReset()
	{
		PLYUtils.fillArray(this.m_byH, 0, this.m_byH.length, (byte)0);
		PLYUtils.fillArray(this.m_byU, 0, this.m_byU.length, (byte)0);
		PLYUtils.fillArray(this.m_byV, 0, this.m_byV.length, (byte)0);
		PLYUtils.fillArray(this.m_byW, 0, this.m_byW.length, (byte)0);
		this.m_bnLength = BigInteger.valueOf(0);
		this.m_bnKS = BigInteger.valueOf(0);
		this.m_nRemainderSize = 0;
	}

	public byte[] GetHash()
	{
		final byte[] byHash = new byte[32];
		System.arraycopy(this.m_byH, 0, byHash, 0, 32);
		return byHash;
	}

	/**
	 * Returns a reversed copy of the 32 hash bytes, so the byte in H[31] comes first.
	 */
	public byte[] get_hash_be()
	{	
		final byte[] hash = PLYUtils.reverseArray(this.m_byH, 0, 32, 32);
		return hash;
	}

	/**
	 * byHash must hold at least 32 bytes; setting H lets hashing continue from a chosen starting
	 * value instead of zeros.
	 */
	public void SetHash(final byte[] byHash)
	{
		System.arraycopy(byHash, 0, this.m_byH, 0, 32);
	}

	public void SetHash(final int[] nHash)
	{
		final byte[] byHash = new byte[32];
		PLYUtils.intsToBytes(nHash, 0, -1, byHash, 0);
		System.arraycopy(byHash, 0, this.m_byH, 0, 32);
	}

	public BigInteger GetHashAsBigInt()
	{
		// The reversal makes H[31] the most significant byte of the unsigned value.
		final BigInteger bnHash = new BigInteger(1, PLYUtils.reverseArray(this.m_byH, 0, 32, 32));
		return bnHash;
	}

	public void Begin()
	{
		this.doReset();
	}

	/**
	 * A negative nDataSize means the rest of the array from nOffset. Example with 10 buffered
	 * bytes and 100 new ones: 22 fill the buffer, it is flushed, 78 % 32 gives 14 bytes to keep,
	 * and the middle 64 bytes go to hashBlocks.
	 */
	public void Update(final byte[] byData, int nOffset, int nDataSize)
	{
		if (nDataSize < 0)
			nDataSize = byData.length - nOffset;

		int nDataIndex = nOffset;
		int nSize = nDataSize;
		int nBytesToAdd = 32 - this.m_nRemainderSize;
		if (nSize < nBytesToAdd)
			nBytesToAdd = nSize;

		if (nBytesToAdd != 0)
		{
			System.arraycopy(byData, nDataIndex, this.m_byRemainder, this.m_nRemainderSize, nBytesToAdd);
			nDataIndex += nBytesToAdd;
			nSize -= nBytesToAdd;
			this.m_nRemainderSize += nBytesToAdd;
		}

		if (nSize != 0)
		{
			if (32 == this.m_nRemainderSize)
			{
				this.hashBlocks(this.m_byRemainder, 0, 32, false);
				this.m_nRemainderSize = 0;
			}

			// A zero tail becomes 32 so at least one full block stays buffered, e.g. 64 remaining
			// bytes hash 32 and keep 32.
			nBytesToAdd = nSize % 32;
			if (nBytesToAdd == 0)
				nBytesToAdd = 32;

			nSize -= nBytesToAdd;
			if (nSize != 0)
			{
				this.hashBlocks(byData, nDataIndex, nSize, false);
				nDataIndex += nSize;
			}
			
			System.arraycopy(byData, nDataIndex, this.m_byRemainder, this.m_nRemainderSize, nBytesToAdd);
			this.m_nRemainderSize += nBytesToAdd;
		}
	}

	public void update(byte[] data) {
		Update(data, 0, data.length);
	}
	
	/**
	 * The buffer is flushed only when full and another byte arrives, matching the hold-back rule
	 * of the array overload.
	 */
	public void Update(byte data) {
		if (this.m_nRemainderSize == m_byRemainder.length) {
			this.hashBlocks(this.m_byRemainder, 0, this.m_byRemainder.length, false);
			this.m_nRemainderSize = 0;
		}
		
		m_byRemainder[this.m_nRemainderSize++] = data;
	}
	
	/**
	 * Compresses the last block (none for an empty message), the bit length and the sum, in that
	 * order.
	 */
	public void Final()
	{
		this.hash_block(this.m_byRemainder, 0, this.m_nRemainderSize, true);
		// Only the buffer count is cleared; H keeps the digest for GetHash, and the length and sum
		// stay as they are, so Begin must run before hashing another message.
		this.m_nRemainderSize = 0;
	}

	/**
	 * Example with 20 bits: 2 whole bytes go through Update, then the low 4 bits of byData[nOffset
	 * + 2] are kept with mask 0x0F and 2 * 8 + 4 bits are hashed.
	 */
	public void FinalEx(final byte[] byData, final int nOffset, final int nDataSizeInBits)
	{
		if (nDataSizeInBits >= 8)
			this.Update(byData, nOffset, nDataSizeInBits / 8);

		if ((nDataSizeInBits & 7) != 0)
		{
			if (32 == this.m_nRemainderSize)
			{
				this.hash_block(this.m_byRemainder, 0, 32, false);
				this.m_nRemainderSize = 0;
			}

			final byte byBitMask = (byte) (0xFF >>> 8 - (nDataSizeInBits & 7));
			// The partial byte is written just past the buffered bytes without raising the count;
			// hash_blockBits picks it up through the bit total.
			this.m_byRemainder[this.m_nRemainderSize] = (byte) (byData[nDataSizeInBits / 8 + nOffset] & byBitMask);
		}

		this.hash_blockBits(this.m_byRemainder, 0, this.m_nRemainderSize * 8 + (nDataSizeInBits & 7), true);
		this.m_nRemainderSize = 0;
	}

	/**
	 * Takes four 8-byte words y1..y4, writes y1 XOR y2 into bytes 32..39, then shifts everything
	 * down 8 bytes, giving y2, y3, y4, y1^y2; this is why U and V are 40 bytes long.
	 */
	private final void convert_A(final byte[] byData)
	{
		byData[32] = (byte) (byData[0] ^ byData[0 + 8]);
		byData[33] = (byte) (byData[1] ^ byData[1 + 8]);
		byData[34] = (byte) (byData[2] ^ byData[2 + 8]);
		byData[35] = (byte) (byData[3] ^ byData[3 + 8]);
		byData[36] = (byte) (byData[4] ^ byData[4 + 8]);
		byData[37] = (byte) (byData[5] ^ byData[5 + 8]);
		byData[38] = (byte) (byData[6] ^ byData[6 + 8]);
		byData[39] = (byte) (byData[7] ^ byData[7 + 8]);
		for (int i = 0; i < 32; i += 4)
		{
			byData[i] = byData[i + 8];
			byData[i + 1] = byData[i + 8 + 1];
			byData[i + 2] = byData[i + 8 + 2];
			byData[i + 3] = byData[i + 8 + 3];
		}
	}

	/**
	 * Gathers the bytes W[k], W[k+8], W[k+16], W[k+24] into key[k], lowest first; the masks drop
	 * sign extension, e.g. W[0] = -1 shifted by 0 is 0xFFFFFFFF, masked to 0xFF.
	 */
	private void convert_P(final int[] key)
	{
		key[0] =
			(m_byW[0] << 0 & 0xFF) | (m_byW[0 + 8] << 8 & 0xFF00) | (m_byW[0 + 16] << 16 & 0xFF0000) | (m_byW[0 + 24] << 24 & 0xFF000000);

		key[1] =
			(m_byW[1] << 0 & 0xFF) | (m_byW[1 + 8] << 8 & 0xFF00) | (m_byW[1 + 16] << 16 & 0xFF0000) | (m_byW[1 + 24] << 24 & 0xFF000000);

		key[2] =
			(m_byW[2] << 0 & 0xFF) | (m_byW[2 + 8] << 8 & 0xFF00) | (m_byW[2 + 16] << 16 & 0xFF0000) | (m_byW[2 + 24] << 24 & 0xFF000000);
			
		key[3] =
			(m_byW[3] << 0 & 0xFF) | (m_byW[3 + 8] << 8 & 0xFF00) | (m_byW[3 + 16] << 16 & 0xFF0000) | (m_byW[3 + 24] << 24 & 0xFF000000);
			
		key[4] =
			(m_byW[4] << 0 & 0xFF) | (m_byW[4 + 8] << 8 & 0xFF00) | (m_byW[4 + 16] << 16 & 0xFF0000) | (m_byW[4 + 24] << 24 & 0xFF000000);
			
		key[5] =
			(m_byW[5] << 0 & 0xFF) | (m_byW[5 + 8] << 8 & 0xFF00) | (m_byW[5 + 16] << 16 & 0xFF0000) | (m_byW[5 + 24] << 24 & 0xFF000000);
		
		key[6] =
			(m_byW[6] << 0 & 0xFF) | (m_byW[6 + 8] << 8 & 0xFF00) | (m_byW[6 + 16] << 16 & 0xFF0000) | (m_byW[6 + 24] << 24 & 0xFF000000);
		
		key[7] =
			(m_byW[7] << 0 & 0xFF) | (m_byW[7 + 8] << 8 & 0xFF00) | (m_byW[7 + 16] << 16 & 0xFF0000) | (m_byW[7 + 24] << 24 & 0xFF000000);		
	}

	/**
	 * Produces four keys in sequence: key1 from H XOR block, then each next key after applying A
	 * once to U and twice to V; the order matters because each key depends on the transforms
	 * before it.
	 */
	private void gen_key_H(final byte[] byData)
	{
		System.arraycopy(this.m_byH, 0, this.m_byU, 0, 32);
		System.arraycopy(byData, 0, this.m_byV, 0, 32);
		int i = 0;
		for (; i < 32; i++)
			this.m_byW[i] = (byte) (this.m_byU[i] ^ this.m_byV[i]);

		this.convert_P(this.key1);
		this.convert_A(this.m_byU);
		this.convert_A(this.m_byV);
		this.convert_A(this.m_byV);
		for (i = 0; i < 32; i++)
			this.m_byW[i] = (byte) (this.m_byU[i] ^ this.m_byV[i]);

		this.convert_P(this.key2);
		this.convert_A(this.m_byU);
		for (i = 0; i < 32; i++)
			this.m_byU[i] = (byte) (this.m_byU[i] ^ m_byC_3[i]);

		this.convert_A(this.m_byV);
		this.convert_A(this.m_byV);
		for (i = 0; i < 32; i++)
			this.m_byW[i] = (byte) (this.m_byU[i] ^ this.m_byV[i]);

		this.convert_P(this.key3);
		this.convert_A(this.m_byU);
		this.convert_A(this.m_byV);
		this.convert_A(this.m_byV);
		for (i = 0; i < 32; i++)
			this.m_byW[i] = (byte) (this.m_byU[i] ^ this.m_byV[i]);

		this.convert_P(this.key4);
	}

	private final void convert_step_X(final byte[] byData)
	{
		// Two extra bytes hold the 16-bit word shifted out of the front during each shuffle round.
		final byte[] byS = new byte[34];
		int[] nS1 = new int[2], nS2 = new int[2], nS3 = new int[2], nS4 = new int[2];
		
		this.gen_key_H(byData);
		
		// Each 8-byte quarter of H is processed under its own key from gen_key_H.
		try {
			nS1 = PLYUtils.bytesToInts(m_byH, 0, 8);
			G28147Key key = new G28147Key(key1);
			G28147.CoderSS_N(0, nS1, key, m_Sblock);
			
			nS2 = PLYUtils.bytesToInts(m_byH, 8, 8);
			key = new G28147Key(key2);
			G28147.CoderSS_N(0, nS2, key, m_Sblock);
			
			nS3 = PLYUtils.bytesToInts(m_byH, 16, 8);
			key = new G28147Key(key3);
			G28147.CoderSS_N(0, nS3, key, m_Sblock);
			
			nS4 = PLYUtils.bytesToInts(m_byH, 24, 8);
			key = new G28147Key(key4);
			G28147.CoderSS_N(0, nS4, key, m_Sblock);
		} catch (InvalidKeyException e) {
            // Wrapping the checked exception keeps Update and Final free of a throws clause.
            throw new RuntimeException(e);
		}
		PLYUtils.fillArray(byS, 0, -1, (byte)0);
		
		PLYUtils.intsToBytes(nS1, 0, -1, byS, 0);
		PLYUtils.intsToBytes(nS2, 0, -1, byS, 8);
		PLYUtils.intsToBytes(nS3, 0, -1, byS, 16);
		PLYUtils.intsToBytes(nS4, 0, -1, byS, 24);

		// Each round XORs 16-bit words 1, 2, 3, 12 and 15 into word 0, moves it to the end and
		// shifts all words down by one.
		for (int i = 0; i < 12; i++)
		{
			byS[0] ^= byS[0 + 2] ^ byS[0 + 4] ^ byS[0 + 6] ^ byS[0 + 24] ^ byS[0 + 30];
			byS[1] ^= byS[1 + 2] ^ byS[1 + 4] ^ byS[1 + 6] ^ byS[1 + 24] ^ byS[1 + 30];
			byS[32] = byS[0];
			byS[33] = byS[1];
			System.arraycopy(byS, 2, byS, 0, 32);
		}

		// After 12 rounds the block is mixed in, one more round runs, then the old H, then 61
		// rounds before the result replaces H.
		for (int i = 0; i < 16; i++) {
			byS[i * 2] ^= byData[i * 2];
			byS[i * 2 + 1] ^= byData[i * 2 + 1];
		}
		byS[0] ^= byS[0 + 2] ^ byS[0 + 4] ^ byS[0 + 6] ^ byS[0 + 24] ^ byS[0 + 30];
		byS[1] ^= byS[1 + 2] ^ byS[1 + 4] ^ byS[1 + 6] ^ byS[1 + 24] ^ byS[1 + 30];
		byS[32] = byS[0];
		byS[33] = byS[1];
		System.arraycopy(byS, 2, byS, 0, 32);
		for (int i = 0; i < 16; i++) {
			byS[i * 2] ^= this.m_byH[i * 2];
			byS[i * 2 + 1] ^= this.m_byH[i * 2 + 1];
		}
		for (int i = 0; i < 61; i++)
		{
			byS[0] ^= byS[0 + 2] ^ byS[0 + 4] ^ byS[0 + 6] ^ byS[0 + 24] ^ byS[0 + 30];
			byS[1] ^= byS[1 + 2] ^ byS[1 + 4] ^ byS[1 + 6] ^ byS[1 + 24] ^ byS[1 + 30];
			byS[32] = byS[0];
			byS[33] = byS[1];
			System.arraycopy(byS, 2, byS, 0, 32);
		}

		System.arraycopy(byS, 0, this.m_byH, 0, 32);
	}

	private final void hash_block(final byte[] byData, final int nOffset, final int nSize, final boolean bLast)
	{
		// The reversal lets BigInteger, which reads big-endian, treat the block's last byte as
		// most significant when adding it to the sum.
		byte[] byTemp = PLYUtils.reverseArray(byData, nOffset, nSize, nSize);
		final BigInteger bnData = new BigInteger(1, byTemp);
		
		this.m_bnLength = this.m_bnLength.add(BigInteger.valueOf(nSize * 8));
		this.m_bnKS = this.m_bnKS.add(bnData);

		byTemp = new byte[32];
		PLYUtils.fillArray(byTemp, 0,  -1, (byte)0);
		// Short blocks are zero-padded to 32 bytes; an empty block is counted but not compressed.
		System.arraycopy(byData, nOffset, byTemp, 0, nSize);
		
		if (nSize != 0)
			this.convert_step_X(byTemp);
		if (bLast)
		{
			// Length and sum are compressed last, in that order, as extra blocks.
			byte[] byBytes = PLYUtils.BigIntegerToBytes(this.m_bnLength, 32);
			this.convert_step_X(byBytes);
			byBytes = PLYUtils.BigIntegerToBytes(this.m_bnKS, 32);
			this.convert_step_X(byBytes);
		}
	}

	/**
	 * Example with 13 bits: nSize is 2 and the mask is 0xFF >>> 3 = 0x1F, keeping 5 bits of the
	 * top byte both in the sum and in the compressed block.
	 */
	private final void hash_blockBits(final byte[] byData, final int nOffset, final int nBitSize, final boolean bLast)
	{
		final int nSize = nBitSize / 8 + ((nBitSize & 7) != 0 ? 1 : 0);
		final byte byMask = (byte) (0xFF >>> 8 - (nBitSize & 7) & 0xFF);

		this.m_bnLength = this.m_bnLength.add(BigInteger.valueOf(nBitSize));
		byte[] byTemp = PLYUtils.reverseArray(byData, nOffset, nSize, nSize);
		if ((nBitSize & 7) != 0)
			byTemp[0] &= byMask;
		final BigInteger bnData = new BigInteger(1, byTemp);
		this.m_bnKS = this.m_bnKS.add(bnData);

		byTemp = new byte[32];
		PLYUtils.fillArray(byTemp, 0, -1, (byte)0);
		System.arraycopy(byData, nOffset, byTemp, 0, nSize);
		
		// only a partial last byte needs masking; a full 32-byte block has no byte after it
		if ((nBitSize & 7) != 0)
			byTemp[nBitSize / 8] &= byMask;
		if (nSize != 0)
			this.convert_step_X(byTemp);
		if (bLast)
		{
			byte[] byBytes = PLYUtils.BigIntegerToBytes(this.m_bnLength, 32);
			this.convert_step_X(byBytes);
			byBytes = PLYUtils.BigIntegerToBytes(this.m_bnKS, 32);
			this.convert_step_X(byBytes);
		}
	}

	/**
	 * With bLastBlock and an exact multiple of 32, the last full block is split off so it carries
	 * the final flag.
	 */
	private void hashBlocks(final byte[] byData, final int nOffset, final int nDataSize, final boolean bLastBlock)
	{
		int nFullBlocks = nDataSize / 32;
		int nLastBlockSize = nDataSize % 32;
		if (bLastBlock && nLastBlockSize == 0)
		{
			nLastBlockSize = 32;
			nFullBlocks--;
		}
		int nIndex = nOffset;
		while (nFullBlocks-- > 0)
		{
			this.hash_block(byData, nIndex, 32, false);
			nIndex += 32;
		}

		if (nLastBlockSize != 0)
			this.hash_block(byData, nIndex, nLastBlockSize, bLastBlock);
	}

	/**
	 * U and V use all 40 bytes as scratch for convert_A.
	 */
	private byte[] m_byH = new byte[40];
	private byte[] m_byU = new byte[40];
	private byte[] m_byV = new byte[40];
	private byte[] m_byW = new byte[40];
	private int[] key1 = new int[8], key2 = new int[8], key3 = new int[8], key4 = new int[8];
	private BigInteger m_bnKS, m_bnLength;
	private G28147Sblock m_Sblock;

	private byte[] m_byRemainder = new byte[32];
	/**
	 * Holds 0 to 32, the number of buffered bytes in m_byRemainder.
	 */
	int m_nRemainderSize;
	/**
	 * XORed into U while deriving the third key in gen_key_H.
	 */
	private static final byte[] m_byC_3 =
	{
		0, -1, 0, -1, 0, -1, 0, -1,
		-1, 0, -1, 0, -1, 0, -1, 0,
		0, -1, -1, 0, -1, 0, 0, -1,
		-1, 0, 0, 0, -1, -1, 0, -1
	};
}
