/*
 * Little-endian binary read and write helpers for a stream format, plus hashing, a self-keyed MAC
 * and password-to-key derivation. Each integer read goes through readByte, which turns end of
 * stream into an IOException. Multi-byte values are stored least significant byte first, and a
 * long is two ints with the low half first. read_buffer and write_buffer pair up: a 4-byte length,
 * then that many bytes.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G3411Hash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

public class CtxUtils
{
	public static final byte readByte(InputStream is) throws IOException
	{
		int val;
		// read returns -1 at end of stream and 0..255 otherwise, so the check must come before the
		// cast to byte.
		if(-1 == (val = is.read()))
			throw new IOException("Спроба читання після кінця файла (файл можливо пошкоджено).");
		return (byte) val;
	}
	public static final int readShort(InputStream is) throws IOException
	{
		int i1 = readByte(is);
		int i2 = readByte(is);
		// The masks undo sign extension of the signed bytes: for bytes 0x34 then 0x80, i2<<8 would
		// otherwise be 0xffff8000, but the result is 0x8034.
		int i = (i2<<8)&0xff00 | i1&0x00ff;
		return i;
	}
	
	public static final int readInt(InputStream is) throws IOException
	{
		int i1 = readByte(is);
		int i2 = readByte(is);
		int i3 = readByte(is);
		int i4 = readByte(is);
		int i = (i4<<24)&0xff000000 | (i3<<16)&0x00ff0000 | (i2<<8)&0x0000ff00 | i1&0x000000ff;
		return i;
	}
	
	public static final long readLong(InputStream is) throws IOException
	{
		int i1 = readInt(is);
		int i2 = readInt(is);
		// Masking i1 keeps a negative low int from filling the upper 32 bits with ones.
		long l = ((long)i2<<32)&0xffffffff00000000L | i1&0x00000000ffffffffL;
		return l;
	}

	
	public static final byte[] read_buffer(InputStream is) throws IOException
	{
		int len = readInt(is);
		// A negative length can only come from corrupt input, so it is rejected before any
		// allocation.
		if(len < 0)
		{
			throw new IOException("Помилка читання даних із потоку.");
		}
		byte[] buffer = readBytes(is, len);
		// readBytes stops early at end of stream, so a shorter array means the input was
		// truncated.
		if(len != buffer.length)
		{
			throw new IOException("Помилка читання даних із потоку.");
		}
		return buffer;
	}

	private static byte[] readBytes(InputStream is, int len) throws IOException
	{
		// The initial capacity is capped at 8192, so a huge length in a corrupt file is not
		// allocated up front and the buffer only grows as bytes arrive.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		while(remaining > 0)
		{
			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n < 0)
				break;
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	public static final void writeShort(OutputStream os, int val) throws IOException
	{
		byte[] b = new byte[2];
		b[0] = (byte) (val&0x000000ff);
		b[1] = (byte) ((val>>8)&0x000000ff);
		os.write(b);
	}
	
	
	public static final void writeInt(OutputStream os, int val) throws IOException
	{
		byte[] b = new byte[4];
		b[0] = (byte) (val&0x000000ff);
		b[1] = (byte) ((val>>8)&0x000000ff);
		b[2] = (byte) ((val>>16)&0x000000ff);
		b[3] = (byte) ((val>>24)&0x000000ff);
		os.write(b);
	}
	
	public static final void writeLong(OutputStream os, long val) throws IOException
	{
		// The unsigned shift takes the high half; it is written second to match readLong.
		int i1 = (int) (val>>>32);
		int i2 = (int) (val&0x00000000ffffffffL);
		
		writeInt(os, i2);
		writeInt(os, i1);
	}
	
	public static void write_buffer(OutputStream os, byte[] data) throws IOException
	{
		// A null array throws before anything is written.
		writeInt(os, data.length);
		os.write(data);
	}

	public static final byte[] dataHash(byte[] data)
	{
		G3411Hash hash = new G3411Hash();
		hash.Update(data, 0, data.length);
		hash.Final();
		return hash.GetHash();
	}
	
	public static final byte[] dataSelfImit(byte[] data)
	{
		try
		{
			byte[] password = new byte[32];
			// The key is the data's first 32 bytes, zero-padded: 10-byte data gives its 10 bytes
			// followed by 22 zeros.
			int copyLen = data.length>32?32:data.length;
			System.arraycopy(data, 0, password, 0, copyLen);
			Utils.fillArray(password, copyLen, password.length-copyLen, (byte)0);
			
			G28147Key key = new G28147Key(password);
			G28147ParameterSpec spec = new G28147ParameterSpec(TCSblock.getDefaultSblock());
			G28147MacSpi mac = new G28147MacSpi();
			mac.engineInit(key, spec);
			mac.engineUpdate(data, 0, data.length);
			byte[] imit = mac.engineDoFinal();
			
			return imit;
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}
		// Returns null when key or parameter initialisation fails, so callers must check for null.
		return null;
	}

	public static final G28147Key deriveKey(String password)
	{
		byte[] pass = new byte[password.length()];
		for(int i=0; i<pass.length; i++)
		{
			// The cast keeps only the low 8 bits of each char, so characters above 0xFF lose
			// information before hashing.
			pass[i] = (byte) password.charAt(i);
		}
		try
		{
			G3411Hash hasher = new G3411Hash(TCSblock.getDefaultSblock());
			hasher.Update(pass, 0, pass.length);
			hasher.Final();
			byte[] hashVal = hasher.GetHash();
			
			G28147Key key = new G28147Key(hashVal);
			return key;
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException("Помилка вироблення ключа з паролю.", e);
		}
	}

	public static final boolean equals(byte[] array1, byte[] array2)
	{
		// Arrays of different length are unequal; null arguments throw NullPointerException.
		if(array1.length != array2.length)
			return false;
		for(int i=0; i<array1.length; i++)
			if(array1[i] != array2[i])
				return false;
		return true;
	}
}
