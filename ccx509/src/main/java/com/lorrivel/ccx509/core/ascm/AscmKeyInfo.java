/*
 * Holds one PKCS#11 key's label, object handle and two identifiers: the ID read from the media and
 * a replaceable key ID.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;

/**
 * Label, object handle and identifiers of a single key on PKCS#11 media.
 *
 */
public class AscmKeyInfo 
{
	KeyIdentifier hwKeyId;
	KeyIdentifier keyId;
	String label;
	long handle;
	
	public AscmKeyInfo(String label, 
				KeyIdentifier key_id,
				long handle)
	{
		// Both IDs start equal; setKeyId later changes only keyId, so hwKeyId keeps the media
		// value.
		this.keyId = key_id;
		this.hwKeyId = key_id;
		this.handle = handle;
		this.label = label;
	}

	public KeyIdentifier getHwKeyId() {
		return hwKeyId;
	}

	public KeyIdentifier getKeyId() {
		return keyId;
	}

	public void setKeyId(KeyIdentifier keyId) {
		this.keyId = keyId;
	}

	public long get_handle() {
		return handle;
	}

	public String getLabel() {
		return label;
	}
}
