package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;

/**
 * This class used to create timestamp request
 * and verify already created timestamp request
 * hashes data that signs with time stamp authority
 */
public class TimestampContext {
	/**
	 * This field defines if timestamp context for signature creation
	 */
	protected boolean creating_ts;
	/**
	 * This variable defines if timestamp context already wrapped up
	 */
	protected boolean done;
	/**
	 * This value contains time stamp response
	 */
	protected TimestampImpl stamp;
	/**
	 * This value contains time stamp request
	 */
	protected CCX509TimeStampRequest request;
	/**
	 * Gost 28147-89 sblock in use
	 */
	protected G28147Sblock sblock;
	/**
	 * Instance of hash calculation
	 */
	protected G3411Hash hasher;
	
	private final boolean requestCertificates;
	
	/**
	 * Context for building a request: finalize_create is allowed and finalize_verify throws.
	 */
	TimestampContext(G28147Sblock sblock, boolean requestCertificates) {
		this.sblock = sblock;
		this.hasher = new G3411Hash();
		this.creating_ts = true;
		this.done = false;
		this.requestCertificates = requestCertificates;
	}
	
	/**
	 * Context for checking an existing stamp: finalize_verify is allowed and finalize_create
	 * throws. Certificates are never requested here.
	 */
	TimestampContext(G28147Sblock sblock, TimestampImpl stamp) {
		this.sblock = sblock;
		this.hasher = new G3411Hash();
		this.creating_ts = false;
		this.done = false;
		this.stamp = stamp;
		this.requestCertificates = false;
	}
	
	/**
	 * Adds data to the time stamp hash.
	 */
	public void update(byte[] data, int offset, int length) {
		// Once either finalize method has run, more data would not reach the hash, so it is
		// rejected.
		if (this.done) 
			throw new CCX509RuntimeException("Гешування даних позначки часу вже було завершено.");
		this.hasher.Update(data, offset, length);
	}
	
	/**
	 * Create Signing Request
	 */
	public CCX509TimeStampRequest finalize_create() {
		if (!this.creating_ts) 
			throw new CCX509RuntimeException("Спроба виробити запит на позначку часу під час перевірки позначки часу.");
		
		// Repeated calls return the same request without finalising the hash again.
		if (this.done) return this.request;
		this.done = true;

		this.hasher.Final();
		byte[] hash = this.hasher.GetHash();
		this.request = new CCX509TimeStampRequest(hash, this.requestCertificates);
		return this.request;
	}
	
	/**
	 * Checks that the hashed data matches the message imprint of the time stamp.
	 */
	public boolean finalize_verify () {
		if ( this.creating_ts )
			throw new CCX509RuntimeException("Спроба перевірити позначки часу під час вироблення запиту на позначку часу.");
		
		// The done flag keeps Final from running twice, so repeated verify calls compare the same
		// hash.
		if (!this.done) this.hasher.Final();
		
		this.done = true;
		byte[] hash = this.hasher.GetHash();
		
		byte[] msgHash = this.stamp.getMessageImprint().getHashedMessage();
		
		// True only when the hash of all updated data equals the stamp's message imprint byte for
		// byte.
		if (DSTUUtils.equals(hash, msgHash)) return true;
		return false;
	}
}
