/*
 * Reads and writes a Java-keystore-style binary container. The layout is a magic/version header,
 * an entry count, then tagged private-key records (tag 1, an encrypted key plus its certificate
 * chain) and trusted-certificate records (tag 2). getInstance parses a stream into two alias-keyed
 * maps kept in file order and wraps them in an instance that hands out read-only views. write
 * emits the same layout, always as version 2. When a password is given, both directions seed a SHA
 * digest through getPreKeyedHash and pass every container byte through it, so the trailing digest
 * checks both the password and the data; a null password skips the digest entirely.
 * ProtectedEntry.recover decrypts a key later, with a password supplied at that time.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sun.security.pkcs.EncryptedPrivateKeyInfo;

public class JKSKeyStore {
	/**
	 * Compared with the first int of the stream; any other value rejects the container before
	 * anything else is read.
	 */
	public static final int MAGIC = 0xFEEDFEED;
	/**
	 * Version 1 records have no certificate type string; version 2 records put a UTF type string
	 * before each certificate encoding.
	 */
	private static final int VERSION_1 = 0x00000001;
	private static final int VERSION_2 = 0x00000002;
	/**
	 * Filled by getInstance in file order; a repeated alias replaces the earlier entry but keeps
	 * its original position in the LinkedHashMap.
	 */
	private Map<String, ProtectedEntry> keys;
	private Map<String, CertificateEntry> certificates;

	/**
	 * One private-key record; the key stays encrypted and is decrypted only when recover is
	 * called.
	 */
	public static final class ProtectedEntry {
		private final String alias;
		private final Date creationDate;
		private final EncryptedPrivateKeyInfo epki;
		private final ArrayList<CCX509Certificate> certChain;
		
		public ProtectedEntry(String alias, Date creationDate, EncryptedPrivateKeyInfo epki, List<? extends CCX509Certificate> certChain) {
			this.alias = alias;
			this.creationDate = creationDate;
			this.epki = epki;
			// Copies the chain into the entry's own list, so later changes to the caller's list do
			// not alter the entry.
			this.certChain = new ArrayList<CCX509Certificate>(certChain);
		}

		public String getAlias() {
			return alias;
		}
		
		public Date getCreationDate() {
			return creationDate;
		}
		
		public EncryptedPrivateKeyInfo getEncryptedPrivateKeyInfo() {
			return epki;
		}
		
		public List<? extends CCX509Certificate> getCertChain() {
			return certChain;
		}
		
		/**
		 * Rejects a null password before any work, then lets JKSKeyProtector decrypt the stored
		 * EncryptedPrivateKeyInfo; decryption failures surface as the declared exceptions.
		 */
		public byte[] recover(char [] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			if(password == null)
				throw new NullPointerException();
			JKSKeyProtector keyProtector = new JKSKeyProtector(password);
			//Recover private key from EncryptedPrivateKeyInfo.
			byte[] keyBytes = keyProtector.recoverKeyBytes(epki);
			return keyBytes;
		}
	}
	
	/**
	 * One trusted-certificate record; write emits certType exactly as stored here.
	 */
	public static class CertificateEntry {
		private final String alias;
		private final Date creationDate;
		private final String certType;
		private final CCX509Certificate cert;
		public CertificateEntry(String alias, Date creationDate, String certType, CCX509Certificate cert) {
			this.alias = alias;
			this.creationDate = creationDate;
			this.certType = certType;
			this.cert = cert;
		}
		public String getAlias() {
			return alias;
		}
		
		public Date getCreationDate() {
			return creationDate;
		}
		
		public String getCertType() {
			return certType;
		}
		
		public CCX509Certificate getCert() {
			return cert;
		}
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private JKSKeyStore(Map<String, ProtectedEntry> keys, Map<String, CertificateEntry> trustedCertificates) {
		this.keys = keys;
		this.certificates = trustedCertificates;
	}
	
	public Map<String, ProtectedEntry> getKeys() {
		// The map is read-only, but the entry objects are the ones stored.
		return Collections.unmodifiableMap(keys);
	}
	
	public Map<String, CertificateEntry> getTrustedCertificates() {
		return Collections.unmodifiableMap(certificates);
	}
	
	/*
	the store's integrity-checking mechanism is initialized 
	thus: the password is converted into a byte array and this byte array is used
	to seed the message digest. After all private keys have been saved, 
	the digest value is retrieved and stored at the end of the stream.*/
	private static MessageDigest getPreKeyedHash(char [] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA");
		// Each char becomes two bytes, high byte first, e.g. 'A' (0x0041) gives 0x00, 0x41, so a
		// password of n chars seeds the digest with 2n bytes.
		byte[] passwdBytes = new byte[password.length * 2];
		for (int i = 0, j = 0; i < password.length; i++) {
		    passwdBytes[j++] = (byte)(password[i] >> 8);
		    passwdBytes[j++] = (byte)password[i];
		}
		md.update(passwdBytes);
		// Clears the temporary byte copy once it is hashed, so the password bytes do not stay in
		// that array.
		for (int i = 0; i < passwdBytes.length; i++)
		   passwdBytes[i] = 0;
		// A fixed phrase follows the password; reader and writer both build the digest this way,
		// which is what lets the stored digest match.
		md.update("Mighty Aphrodite".getBytes("UTF8"));
		return md;
	}
	
	/**
	 * Reads exactly size bytes in chunks of at most 8192, so a large declared length is not
	 * allocated up front; e.g. 20000 is read as 8192, 8192, 3616. Size 0 returns an empty array,
	 * and a stream that ends early fails in readFully.
	 */
	private static byte[] readBytes(DataInputStream dis, int size) throws IOException {
		if(size < 0)
			throw new IOException("Неприпустима довжина запису: " + size);
		byte [] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while(remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			dis.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Any IOException, including a truncated stream, becomes CCX509InvalidKeyContainerException;
	 * only a digest mismatch is reported as a password error.
	 */
	public static JKSKeyStore getInstance(InputStream is, char [] passwordChars) throws CCX509InvalidPasswordException, CCX509InvalidKeyContainerException {
		try {
			DebugHelper.println("Loading .jks container");
			DataInputStream dis = null;
			MessageDigest md = null;
			Map<String, ProtectedEntry> keys = new LinkedHashMap<String, ProtectedEntry>();
			Map<String, CertificateEntry> trustedCertificates = new LinkedHashMap<String, CertificateEntry>();
			// With a null password no digest wrapper is installed and the trailing digest bytes
			// are neither read nor checked.
			if(passwordChars != null) {
				try { md = getPreKeyedHash(passwordChars); } catch (NoSuchAlgorithmException e) { throw new CCX509InvalidKeyContainerException(
						"Неможливо ініціалізувати гешування.", e); }
				catch (UnsupportedEncodingException e) { 
					throw new CCX509InvalidPasswordException("Неприпустиме значення пароля.", e); }
				// The digest wrapper sits below DataInputStream, so every byte read from here on,
				// header included, updates md.
				dis = new DataInputStream(new DigestInputStream(is, md));
			} else
				dis = new DataInputStream(is);
			int xMagic = dis.readInt();
			int xVersion = dis.readInt();
			if(DebugHelper.debugging()) {
				DebugHelper.println("xMagic:\t0x" + Integer.toHexString(xMagic));
				DebugHelper.println("xVersion:\t0x" + Integer.toHexString(xVersion));
			}
			if(xMagic != MAGIC)
				throw new CCX509InvalidKeyContainerException("Неприпустимий формат ключового контейнера.");
			if((xVersion != VERSION_1) && (xVersion != VERSION_2))
				throw new CCX509InvalidKeyContainerException("Непідтримувана версія ключового контейнера: " + xVersion);
			// A zero or negative count skips the loop and goes straight to the digest check.
			int count = dis.readInt();
			if(DebugHelper.debugging())
				DebugHelper.println("Entries:\t" + count);
			for(int i = 0; i < count; i++) {
				int tag = dis.readInt();
				if(DebugHelper.debugging()) DebugHelper.println("Tag:\t" + tag);
				// Tag 1 layout: alias, creation time, key length and bytes, certificate count,
				// then each certificate (type string only in version 2), length and DER bytes.
				if(tag == 1) {
					String alias = dis.readUTF();
					Date creationDate = new Date(dis.readLong());
					if(DebugHelper.debugging()) {
						DebugHelper.println("Alias:\t" + alias);
						DebugHelper.println("Date:\t" + creationDate);
					}
					int keySize = dis.readInt();
					if(DebugHelper.debugging()) DebugHelper.println("KeySize:\t" + keySize);
					byte [] protectedKey = readBytes(dis, keySize);
					if(DebugHelper.debugging()) DebugHelper.println("Key:\t" + DSTUUtils.toHex(protectedKey));
					// Only parses the DER structure; the key material stays encrypted.
					EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(protectedKey);
					int numOfCerts = dis.readInt();
					ArrayList<CCX509Certificate> certificates = new ArrayList<CCX509Certificate>();
					for(int certIndex = 0; certIndex < numOfCerts; certIndex++) {
						if(xVersion == VERSION_2) {
							String certType = dis.readUTF();
							if(!certType.equalsIgnoreCase("X.509"))
								throw new CCX509InvalidKeyContainerException("Непідтримуваний тип сертифіката: " + certType);
						}
						int certEncodingSize = dis.readInt();
						byte [] certEncoding = readBytes(dis, certEncodingSize);
						try {
							CCX509Certificate cert = CCX509Certificate.getInstance(certEncoding);
							certificates.add(cert);
						} catch( IllegalArgumentException e) {
							throw new CCX509InvalidKeyContainerException("Помилка у форматі сертифіката в ключовому контейнері.", e);
						}
					}
					ProtectedEntry entry = new ProtectedEntry(alias, creationDate, encrInfo, certificates);
					keys.put(alias, entry);
				} else if(tag == 2) {
					String alias = dis.readUTF();
					Date creationDate = new Date(dis.readLong());
					if(xVersion == VERSION_2) {
						String certType = dis.readUTF();
						if(!certType.equalsIgnoreCase("X.509"))
							throw new CCX509InvalidKeyContainerException("Непідтримуваний тип сертифіката у списку довірених сертифікатів: " + certType);
					}
					int certEncodingSize = dis.readInt();
					byte [] certEncoding = readBytes(dis, certEncodingSize);
					CCX509Certificate cert = CCX509Certificate.getInstance(certEncoding);
					// The type is stored as "X.509" for both versions, because version 1 records
					// carry no type field.
					trustedCertificates.put(alias, new CertificateEntry(alias, creationDate, "X.509", cert));
				}
				else
					throw new CCX509InvalidKeyContainerException("Непідтримуваний тип запису у ключовому контейнері: " + tag);
			}
			if(md != null) {
				// The digest is taken before the stored digest is read, so the comparison covers
				// everything except those trailing bytes; SHA-1 gives 20 bytes to read.
				byte [] computed = md.digest();
				byte [] actual = new byte[computed.length];
				dis.readFully(actual);
				if(!Arrays.equals(computed, actual)) {
					if(DebugHelper.debugging()) {
						DebugHelper.println("JKS digest mismatch.");
						DebugHelper.println("Supplied digest: " + DSTUUtils.toHex(actual));
						DebugHelper.println("Computed digest: " + DSTUUtils.toHex(computed));
					}
					// A wrong password and altered contents produce the same mismatch and cannot
					// be told apart.
					throw new CCX509InvalidPasswordException("Невірний пароль або порушено цілісність ключового контейнера.");
				}
			}
			return new JKSKeyStore(keys, trustedCertificates);
		} catch (IOException e) {
			throw new CCX509InvalidKeyContainerException("Помилка читання ключового контейнера або порушено його цілісність.", e);
		}
	}
	
	/**
	 * Writes all key entries first and then all trusted certificates, so reading back yields that
	 * grouping rather than any original interleaving.
	 */
	public static void write(OutputStream os, char [] password, 
			Collection<ProtectedEntry> pentries, Collection<CertificateEntry> trustedCertificates) throws NoSuchAlgorithmException, IOException {
		DataOutputStream dos;
		MessageDigest md = null;
		if(password != null) {
			md = getPreKeyedHash(password);
			dos = new DataOutputStream(new DigestOutputStream(os, md));
		} else
			dos = new DataOutputStream(os);
		dos.writeInt(MAGIC);
		dos.writeInt(VERSION_2);
		// The count covers both record kinds, e.g. 2 keys and 3 certificates write 5.
		int totalEntryCount = pentries.size() + trustedCertificates.size();
		dos.writeInt(totalEntryCount);
		for(ProtectedEntry pentry : pentries) {
			dos.writeInt(1);
			dos.writeUTF(pentry.getAlias());
			dos.writeLong(pentry.getCreationDate().getTime());
			byte [] encoded = pentry.getEncryptedPrivateKeyInfo().getEncoded();
			dos.writeInt(encoded.length);
			dos.write(encoded);
			Collection<? extends CCX509Certificate> certs = pentry.getCertChain();
			dos.writeInt(certs.size());
			for(CCX509Certificate cert : certs) {
				// Each certificate's own type is written; getInstance accepts only "X.509"
				// (ignoring case), so any other type will not load back.
				dos.writeUTF(cert.getType());
				encoded = cert.getDEREncoded();
				dos.writeInt(encoded.length);
				dos.write(encoded);
			}
		}
		for(CertificateEntry certEntry : trustedCertificates) {
			dos.writeInt(2);
			dos.writeUTF(certEntry.getAlias());
			dos.writeLong(certEntry.getCreationDate().getTime());
			dos.writeUTF(certEntry.getCertType());
			byte [] encoded = certEntry.getCert().getDEREncoded();
			dos.writeInt(encoded.length);
			dos.write(encoded);
		}
		if(md != null) {
			// The digest is finished before its bytes are written, which matches the reader, which
			// stops hashing before reading them.
			byte [] digest = md.digest();
			dos.write(digest);
		}
		// Flushes without closing; the caller keeps ownership of os.
		dos.flush();
	}
	
}
