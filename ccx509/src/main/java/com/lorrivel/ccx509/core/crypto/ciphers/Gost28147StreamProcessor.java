/*
 * Encrypts or decrypts a stream with GOST 28147, using the feedback gamma coder for the CFB OID or
 * the plain gamma coder for the OFB OID. cryptData reads the input in 64 KB chunks through
 * readFully and transforms each chunk in place with the G28147 coder. It then writes the chunk out
 * and carries the gamma array between calls, so the keystream continues across chunks.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

public class Gost28147StreamProcessor {
	private Gost28147StreamProcessor() {
		super();
	}
	
	/**
	 * Fills buffer until it is full or read yields no bytes, and returns the count, so a count
	 * below buffer.length means read stopped yielding data.
	 */
	private static int readFully(InputStream stream, byte[] buffer) throws IOException {
        int len;

        for (len = 0; (stream.available() >= 0) && (len < buffer.length); ) {
            int l = stream.read(buffer, len, buffer.length - len);
            if (l <= 0) break;
            len += l;
        }

        return len;
	}


	public static long cryptData(boolean encrypt, InputStream plainDataStream, OutputStream encryptedDataStream, Gost28147AlgorithmIdentifier algId, G28147Key key) throws IOException {
		long totalBytesProcessed = 0;
		
		boolean feedbackMode;
		if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb)) {
            feedbackMode = true;
		} else if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_ofb)) {
            feedbackMode = false;
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Непідтримуваний алгоритм шифрування: {0}.", algId.getAlgorithm().getId()));
		}

		Gost28147AlgorithmParameterSpec spec = algId.get_spec();
		// The IV becomes the gamma state array that each coder call updates and the next call
		// continues from.
		int gamma[] = PLYUtils.bytesToInts(spec.get_IV(), 0, spec.get_IV().length);
		G28147Sblock sbox = spec.get_sbox();
		
		byte buffer[] = new byte[64 * 1024]; //64KB
		// 0 encrypts and 1 decrypts; the value 2 is ORed in after the first coder call.
		int initMode = encrypt ? 0 : 1;
		
		while (true) {
			int len = readFully(plainDataStream, buffer);

			if (len <= 0) {
				break; //exit readAvailable loop
			}
			
			//кількість повних блоків, без урахування останнього блоку, що може бути неповним
			int fullLen = len / 8;
			
			if (feedbackMode) {
				G28147.CoderGammaFB(initMode, buffer, buffer, 0, fullLen, 0, gamma, key, sbox);
			} else {
				G28147.CoderGamma(initMode, buffer, buffer, 0, fullLen, 0, gamma, key, sbox);
			}
			
			//наступні блоки обробляються з прапорцем 2, gamma продовжується з попереднього виклику
			initMode |= 2;

			// Example: len 20 gives fullLen 2 and tail 4, so bytes 20 to 23 are zeroed and the
			// block at offset 16 is processed alone.
			int tail = len - fullLen * 8;
			if (tail > 0) {
				//шифрування виконується лише повними блоками, тому хвостовий блок доповнюється нулями
				Arrays.fill(buffer, len, (fullLen + 1) * 8, (byte)0);
				if (feedbackMode) {
					G28147.CoderGammaFB(initMode, buffer, buffer, fullLen * 8, 1, fullLen * 8, gamma, key, sbox);
				} else {
					G28147.CoderGamma(initMode, buffer, buffer, fullLen * 8, 1, fullLen * 8, gamma, key, sbox);
				}
			}

			// Only len bytes are written, so the zero padding never reaches the output and output
			// length equals input length.
			encryptedDataStream.write(buffer, 0, len);
			
			totalBytesProcessed += len;
			
			// A tail only appears when readFully returned a short count, so the input has ended.
			if (tail > 0) {
				break; //exit readAvailable loop
			}
		}

		return totalBytesProcessed;
	}
}
