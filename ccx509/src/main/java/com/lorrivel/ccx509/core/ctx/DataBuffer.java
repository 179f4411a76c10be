/*
 * Serializes a byte array as a length-prefixed field, with either a 1-byte length (small, at most
 * 255) or a 4-byte little-endian length (large), in plain or encrypted form. An optional
 * CryptoState is fed every length byte and payload byte in stream order, so reader and writer pass
 * the same bytes to it only if they handle the same fields in the same order. In the encrypted
 * variants only the length goes through update; the payload is handed to encrypt or decrypt and
 * takes len rounded up to a multiple of 8 bytes on the stream.
 */
package com.lorrivel.ccx509.core.ctx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBuffer
{
	/**
	 * The array is never copied: the one passed to the constructor is the one getData returns.
	 */
	byte[] data;

	public DataBuffer()
	{
		super();
		this.data = new byte[0];
	}

	public DataBuffer(byte[] data)
	{
		super();
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public static final DataBuffer readSmall(InputStream is, CryptoState cs) throws IOException
	{
		// Masking makes the length 0 to 255 rather than a negative byte.
		int len = 0xff & CtxUtils.readByte(is);
		byte[] data = new byte[len];
		int read = is.read(data);
		// The count actually read is fed to cs, and it equals the length byte whenever the read
		// succeeds.
		if(null != cs)
			cs.update((byte)read);
		if(read != data.length)
			throw new IOException("Ошибка чтения.");
		if(null != cs)
			cs.update(data, 0, data.length);
		return new DataBuffer(data);
	}
	
	public void writeSmall(OutputStream os, CryptoState cs) throws IOException
	{
		if(null != cs)
			cs.update((byte)data.length);
		// The prefix holds only the low 8 bits of the length, so a small field carries at most 255
		// bytes.
		os.write((byte)data.length);
		if(0 < data.length)
		{
			if(null != cs)
				cs.update(data);
			os.write(data);
		}
	}
	
	
	public static final DataBuffer readLarge(InputStream is, CryptoState cs) throws IOException
	{
		int b1 = CtxUtils.readByte(is);
		int b2 = CtxUtils.readByte(is);
		int b3 = CtxUtils.readByte(is);
		int b4 = CtxUtils.readByte(is);
		// The length bytes reach cs in raw stream order before the payload, the same order
		// writeLarge uses.
		if(null != cs)
		{
			cs.update((byte)b1);
			cs.update((byte)b2);
			cs.update((byte)b3);
			cs.update((byte)b4);
		}
		int len = (b4<<24)&0xff000000 | (b3<<16)&0x00ff0000 | (b2<<8)&0x0000ff00 | b1&0x000000ff;
		// A top bit set in the last length byte makes len negative, and that is rejected.
		if(len < 0)
			throw new IOException("Ошибка чтения.");
		byte[] data = readBytes(is, len);
		if(len != data.length)
			throw new IOException("Ошибка чтения.");
		if(null != cs)
			cs.update(data, 0, data.length);
		return new DataBuffer(data);
	}

	private static byte[] readBytes(InputStream is, int len) throws IOException
	{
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
	
	public void writeLarge(OutputStream os, CryptoState cs) throws IOException
	{
		byte[] b = new byte[4];
		b[0] = (byte) (data.length&0x000000ff);
		b[1] = (byte) ((data.length>>8)&0x000000ff);
		b[2] = (byte) ((data.length>>16)&0x000000ff);
		b[3] = (byte) ((data.length>>24)&0x000000ff);
		os.write(b);
		if(null != cs)
			cs.update(b);
		if(0 < data.length)
		{
			if(null != cs)
				cs.update(data);
			os.write(data);
		}
	}
	
	public static final DataBuffer readSmallEncrypted(InputStream is, CryptoState cs) throws IOException
	{
		int len = 0xff & CtxUtils.readByte(is);
		cs.update((byte)len);
		// Ciphertext is padded to 8-byte blocks: len 13 gives (13+7)&~7 = 16 bytes and len 0 gives
		// none, and decrypt receives the true len alongside.
		byte[] encData = new byte[((len+7)&0xfffffff8)];
		int read = is.read(encData);
		if(read != encData.length)
			throw new IOException("Ошибка чтения.");
		byte[] decData = cs.decrypt(encData, len);
		return new DataBuffer(decData);
	}
	
	public void writeSmallEncrypted(OutputStream os, CryptoState cs) throws IOException
	{
		cs.update((byte)data.length);
		// write(int) emits only the low byte, which matches the single length byte that
		// readSmallEncrypted reads.
		os.write(data.length);
		byte[] encData = cs.encrypt(data);
		os.write(encData);
	}
	
	public void writeLargeEncrypted(OutputStream os, CryptoState cs) throws IOException
	{
		byte[] b = new byte[4];
		b[0] = (byte) (data.length&0x000000ff);
		b[1] = (byte) ((data.length>>8)&0x000000ff);
		b[2] = (byte) ((data.length>>16)&0x000000ff);
		b[3] = (byte) ((data.length>>24)&0x000000ff);
		cs.update(b);
		os.write(b);
		// Only the length prefix is passed to update, while the payload goes through encrypt
		// instead.
		byte[] encData = cs.encrypt(data);
		os.write(encData);
	}
	
	public static final DataBuffer readLargeEncrypted(InputStream is, CryptoState cs) throws IOException
	{
		byte[] b = new byte[4];
		if(is.read(b)!= b.length)
			throw new IOException("Ошибка чтения.");
		cs.update(b);
		int len = (b[3]<<24)&0xff000000 | (b[2]<<16)&0x00ff0000 | (b[1]<<8)&0x0000ff00 | b[0]&0x000000ff;
		// The upper bound keeps len+7 from overflowing when it is rounded up to 8 bytes.
		if(len < 0 || len > Integer.MAX_VALUE - 7)
			throw new IOException("Ошибка чтения.");
		int encLen = ((len+7)&0xfffffff8);
		byte[] encData = readBytes(is, encLen);
		int read = encData.length;
		if(read != encLen)
			throw new IOException("Ошибка чтения.");
		byte[] decData = cs.decrypt(encData, len);
		return new DataBuffer(decData);
	}

}
