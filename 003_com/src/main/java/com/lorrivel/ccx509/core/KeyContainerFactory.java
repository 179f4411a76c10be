/*
 * Opens a key container from a CCX509KeyContainerIO and returns the KeyMediaProvider that matches
 * its format, found by peeking at the first four bytes. A leading 0x30 sends the data to DER
 * parsing. There, a sequence whose first element is the integer 3 becomes a PfxContainer, and any
 * other sequence becomes an IITKeyContainer. Otherwise the four bytes, read as a big-endian int,
 * must equal one fixed value to produce a JKSKeyProvider; every other value is rejected.
 */
package com.lorrivel.ccx509.core;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.IITKeyContainer;
import com.lorrivel.ccx509.core.ctx.JKSKeyProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;

public class KeyContainerFactory {

	private KeyContainerFactory() {}

	public static KeyMediaProvider getInstance(CryptoConfig cryptoConfig, CCX509KeyContainerIO io, String password) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
		// Secure-media IO discards any caller password, so every provider below receives null for
		// it.
		if (io instanceof CCX509SecureMediaIO) {
			password = null;
		}
		char[] pw = null == password ? null : password.toCharArray();

		try (InputStream is = io.get_input_stream();
				BufferedInputStream bis = new BufferedInputStream(is)) {
			// The mark allows reset after the four-byte peek, so the chosen parser reads the
			// container from its first byte.
			bis.mark(16);

			byte[] magic_bytes = new byte[4];
			// An empty or shorter-than-four-byte container fails here with an IOException before
			// any format check.
			if (bis.read(magic_bytes) != magic_bytes.length) {
				throw new IOException("Помилка читання контейнера.");
			}
			bis.reset();

			// A first byte of 0x30 is the DER SEQUENCE tag, so the whole container is parsed as
			// one ASN.1 object.
			if (0x30 == magic_bytes[0]) {
				ASN1InputStream ais = new ASN1InputStream(bis);
				DERObject obj = ais.readObject();
				ais.close();
				if (!(obj instanceof ASN1Sequence))
					throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера.");

				ASN1Sequence seq = (ASN1Sequence) obj;
				// Sequences with fewer than two elements are rejected before the version check.
				if (seq.size() < 2)
					throw new CCX509InvalidKeyContainerException("Непідтримуваний формат ключового контейнера.");


				// The PfxContainer path gets the password as a char array. The IIT path gets the
				// original String, which is null for secure media.
				if (seq.size() >= 2 && seq.getObjectAt(0) instanceof DERInteger
						&& DERInteger.getInstance(seq.getObjectAt(0)).getValue().intValue() == 3) {

					PfxContainer pfx = PfxContainer.createNew(cryptoConfig, io, pw);
					// The parsed sequence is re-encoded, so the loader sees exactly that object
					// and no trailing bytes from the stream.
					InputStream s = new ByteArrayInputStream(seq.getDEREncoded());
					pfx.load(s);
					return pfx;

				} else {
					InputStream s = new ByteArrayInputStream(seq.getDEREncoded());
					IITKeyContainer pfx = new IITKeyContainer(cryptoConfig, s, io, password);
					return pfx;
				}
			} else {
				// Bytes 0x01 0x02 0x03 0x04 give 0x01020304; masking with 0xFF stops negative
				// bytes from sign-extending into the higher bits.
				int magic = ((magic_bytes[0] & 0xFF) << 24) |
						((magic_bytes[1] & 0xFF) << 16) |
						((magic_bytes[2] & 0xFF) << 8) |
						((magic_bytes[3] & 0xFF) << 0);


				// Only this value is accepted outside the DER path; any other value throws with
				// error code 5.
				if (magic == -17957139) {
					return new JKSKeyProvider(cryptoConfig, io, pw);
				} else {
					throw new CCX509InvalidKeyContainerException(
							5,
							"Непідтримуваний формат ключового контейнера або він пошкоджений.");
				}
			}
		}
	}
}
