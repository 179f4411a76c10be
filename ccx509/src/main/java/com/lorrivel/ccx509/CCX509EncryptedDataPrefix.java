/*
 * Holds the header written before encrypted data: a fixed magic value, revision, timestamp, 8-byte
 * sync, sender key identifier, an optional S block identifier, and one entry per recipient. The
 * encrypting side builds it with the protected constructor and addRecipient, then serializes it
 * with write or getEncoded. The decrypting side parses it through init from a stream or a byte
 * array. write and init must keep the same field order, or headers will not parse.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CtxUtils;
import com.lorrivel.ccx509.core.ctx.DataBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CCX509EncryptedDataPrefix {
	/**
	 * Every header must begin with this value; init rejects any other.
	 */
	private static final int ccxeMagic = 0x45584343;

	private int magic;
	private int revision;
	private Date encryptionDate;
	private byte[] sync;
	private DataBuffer senderSubjectKeyID;
	private DataBuffer SblockID;
	
	/**
	 * Keeps insertion order, which write reproduces in the output.
	 */
	private Vector<Recipient> listRecipients;
	
	public class Recipient {
		public DataBuffer recpSubjectUserID;
		public DataBuffer recpSubjectKeyID;
		public byte[] sessionKey;
		
		/**
		 * Reads the user identifier, key identifier and a 32-byte session key in the order write
		 * emits them; the key must arrive in a single read call or an IOException is thrown.
		 */
		public Recipient(InputStream is) throws IOException {
			recpSubjectUserID = DataBuffer.readSmall(is, null);
			recpSubjectKeyID = DataBuffer.readSmall(is, null);
			sessionKey = new byte[32];
			if (is.read(sessionKey) != sessionKey.length)
				throw new IOException("Помилка читання.");
		}
		
		public Recipient(byte[] suid, byte[] skid, byte[] sessionKey) {
			// A null user identifier is stored as an empty buffer, so it is written as a
			// zero-length field.
			this.recpSubjectUserID = new DataBuffer(suid == null ? new byte[0] : suid);
			this.recpSubjectKeyID = new DataBuffer(skid);
			this.sessionKey = sessionKey;
		}
		
		public KeyIdentifier getSubjectUserID() {
			return new KeyIdentifier(recpSubjectUserID.getData());
		}
		
		public KeyIdentifier getSubjectKeyID() {
			return new KeyIdentifier(recpSubjectKeyID.getData());
		}
		
		public byte[] getSessionKey() {
			// Returns a copy, so the caller cannot change the stored key; the stored array must
			// hold at least 32 bytes.
			byte[] sk = new byte[32];
			System.arraycopy(this.sessionKey, 0, sk, 0, 32);
			return sk;
		}
		
		public void write(OutputStream os) throws IOException {
			recpSubjectUserID.writeSmall(os, null);
			recpSubjectKeyID.writeSmall(os, null);
			os.write(sessionKey);
		}
	}
	
	protected CCX509EncryptedDataPrefix(byte[] sync, CCX509Certificate senderCert, KeyIdentifier SblockID) {
		this.magic = ccxeMagic;
		this.revision = 0;
		this.encryptionDate = new Date();
		// Stored as given; init reads back exactly 8 bytes, so a sync of another length breaks
		// parsing.
		this.sync = sync;
		if (SblockID != null) {
			this.SblockID = new DataBuffer(SblockID.getBytes());  
		} else {
			// A null S block identifier becomes an empty buffer, which getSblockID maps back to
			// null.
			this.SblockID = new DataBuffer(new byte[0]);
		}
		this.senderSubjectKeyID = new DataBuffer(senderCert.getSubjectKeyID());
		this.listRecipients = new Vector<Recipient>();
	}

	protected void addRecipient(CCX509Certificate cert, byte[] sessionKey) {
		Recipient r = new Recipient(cert.getCertificate().getSubjectUID(), cert.getSubjectKeyID(), sessionKey);
		listRecipients.add(r);
	}
	
	protected byte[] getSync() {
		return sync;
	}
	
	protected Date getEncryptionDate() {
		return encryptionDate;
	}
	
	protected KeyIdentifier getSenderSubjectKeyID() {
		return new KeyIdentifier(senderSubjectKeyID.getData());
	}
	
	protected Enumeration<Recipient> getRecipients() {
		return listRecipients.elements();
	}
	
	protected KeyIdentifier getSblockID() {
		byte[] id = SblockID.getData();
		if (id == null || id.length == 0) {
			return null;
		}
		return new KeyIdentifier(SblockID.getData());
	}
	
	public CCX509EncryptedDataPrefix(InputStream is) throws CCX509InvalidEncryptedDataHeaderFormatException, IOException {
		init(is);
	}
	
	protected void init(InputStream is) throws CCX509InvalidEncryptedDataHeaderFormatException, IOException {		
		this.magic = CtxUtils.readInt(is);
		if (this.magic != ccxeMagic)
			throw new CCX509InvalidEncryptedDataHeaderFormatException("Неприпустимий заголовок повідомлення.");
		this.revision = CtxUtils.readShort(is);
		// The timestamp is held in whole seconds, so any milliseconds set before writing are lost.
		long date = CtxUtils.readInt(is);
		this.encryptionDate = new Date(date*1000L);
		this.sync = new byte[8];
		is.read(sync);
		this.senderSubjectKeyID = DataBuffer.readSmall(is, null);
		this.SblockID = DataBuffer.readSmall(is, null);
		// The count is one byte; a read at end of stream returns -1, so the loop reads no
		// recipients.
		int recipientCount = is.read();
		this.listRecipients = new Vector<Recipient>();
		for (int i = 0; i < recipientCount; i++) {
			Recipient r = new Recipient(is);
			this.listRecipients.add(r);
		}		
	}
	
	public CCX509EncryptedDataPrefix(byte[] byHdr) throws CCX509InvalidEncryptedDataHeaderFormatException {
		ByteArrayInputStream is = new ByteArrayInputStream(byHdr);
		try {
			init(is);
		} catch (IOException e) {
			// From a byte array, read errors become a header format exception, while the stream
			// constructor passes IOException through.
			throw new CCX509InvalidEncryptedDataHeaderFormatException("Неприпустимй формат заголовка повідомлення: " + e);
		} 
	}

	public void write(OutputStream os) throws IOException {
		CtxUtils.writeInt(os, ccxeMagic);
		CtxUtils.writeShort(os, 0);
		// Example: 1500 ms is written as 1 and read back as 1000 ms.
		int date = (int) (this.encryptionDate.getTime()/1000);
		CtxUtils.writeInt(os, date);
		os.write(sync);
		senderSubjectKeyID.writeSmall(os, null);
		SblockID.writeSmall(os, null);
		int recipientCount = listRecipients.size();
		// OutputStream.write keeps only the low 8 bits, matching the one-byte read in init.
		os.write(recipientCount);
		Enumeration<Recipient> elements = listRecipients.elements();
		while (elements.hasMoreElements()) {
			Recipient r = elements.nextElement();
			r.write(os);
		}
	}

	public byte[] getEncoded() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Any IOException while writing surfaces as an unchecked RuntimeException.
		try {
			this.write(os);				
		} catch(IOException e) {
			throw new RuntimeException("Помилка формування заголовка повідомлення.");
		}
		return os.toByteArray();
	}
	
	public byte[][] getUniqueCertIdList() {
		byte[][] ids = new byte[listRecipients.size()][]; 
		return ids;
	}
}
