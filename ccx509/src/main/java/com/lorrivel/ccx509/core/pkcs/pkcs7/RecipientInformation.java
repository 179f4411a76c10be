/*
 * Holds everything needed to decrypt data for one key-agreement recipient: the recipient info,
 * that recipient's encrypted key, and the matching certificate and private key. The class is
 * package-private and its fields are final, set once in the constructor.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;

/**
 * Вспомогательный класс, содержащий всю необходимую для расшифрования данных информацию.
 */
class RecipientInformation
{
	public final KeyAgreeRecipientInfo keyAgreeRecipientInfo;
	public final RecipientEncryptedKey recipientEncryptedKey;
	public final CCX509Certificate recipientCertificate;
	public final DSTUPrivateKey recipientPrivateKey;
	/**
	 * Stores the four references as given, with no null checks.
	 */
	public RecipientInformation(KeyAgreeRecipientInfo keyAgreeRecipientInfo, RecipientEncryptedKey recipientEncryptedKey, CCX509Certificate recipientCertificate, DSTUPrivateKey recipientPrivateKey)
	{
		this.keyAgreeRecipientInfo = keyAgreeRecipientInfo;
		this.recipientEncryptedKey = recipientEncryptedKey;
		this.recipientCertificate = recipientCertificate;
		this.recipientPrivateKey = recipientPrivateKey;
	}
}
