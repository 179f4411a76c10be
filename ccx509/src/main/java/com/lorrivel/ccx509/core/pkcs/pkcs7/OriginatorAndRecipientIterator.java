/*
 * Flattens key-agreement recipient infos into originator/recipient pairs, built eagerly in the
 * constructor, and then iterates over that finished list. Every RecipientEncryptedKey inside an
 * info becomes one pair, and each pair shares the originator resolved for its enclosing info.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.OriginatorAndRecipientInfo;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Ітератор для перебору інформації про "відправника" та "одержувача" 
 * повідомлення з об'єкта PKCS7.
 * 
 */
class OriginatorAndRecipientIterator implements Iterator<OriginatorAndRecipientInfo> {
	
	private final Collection<OriginatorAndRecipientInfo> list = new ArrayList<OriginatorAndRecipientInfo>();
	private final Iterator<OriginatorAndRecipientInfo> it;
	
	public OriginatorAndRecipientIterator(Collection<KeyAgreeRecipientInfo> coll) {
		
		Iterator<KeyAgreeRecipientInfo> itRecipients = coll.iterator();
		
		while(itRecipients.hasNext()) {
			
			KeyAgreeRecipientInfo recInfo = itRecipients.next();
			
			// отправитель
			OriginatorIdentifierOrKey identifierOrKey = recInfo.getOriginator();
			// The originator is resolved by issuer and serial first, then by subject key ID. If
			// neither is present, originatorCertID stays null and the pairs are built with an
			// unknown originator.
			IssuerAndSerialNumber issuerAndSerial = identifierOrKey.getIssuerAndSerialNumber();
			CertificateIdentifier originatorCertID = null;
			if (issuerAndSerial != null) {
				originatorCertID = new CertificateIdentifier(issuerAndSerial); 
			} else {
				SubjectKeyIdentifier subjectKeyID = identifierOrKey.getSubjectKeyIdentifier();
				if (subjectKeyID != null) {
					originatorCertID = new CertificateIdentifier(subjectKeyID.getKeyIdentifier());
				}
			}
			
			ASN1Sequence encKeys = recInfo.getRecipientEncryptedKeys();
			
			// An info with no encrypted keys contributes no pairs.
			if (encKeys == null) {
				continue;
			}
			
			// For example, an info carrying three encrypted keys yields three pairs, all with the
			// same originator.
			for (int i=0; i < encKeys.size(); i++) {
				try {
					DEREncodable entry = encKeys.getObjectAt(i);
					RecipientEncryptedKey key = RecipientEncryptedKey.getInstance(entry);
					KeyAgreeRecipientIdentifier keyAgreeRecipientId = key.getIdentifier();
					// получить информацию о сертификате получателя
					issuerAndSerial = keyAgreeRecipientId.getIssuerAndSerialNumber();
					if (issuerAndSerial != null) {
						// Идентификация по издателю и серийному номеру.
						list.add(new OriginatorAndRecipient(originatorCertID, new CertificateIdentifier(issuerAndSerial)));
					} else {
						// Идентификация по Id ключа сертификата получателя
						RecipientKeyIdentifier kid = keyAgreeRecipientId.getRKeyID();
						// This branch is taken when the recipient is identified by a key
						// identifier rather than by issuer and serial.
						list.add(new OriginatorAndRecipient(originatorCertID,  new CertificateIdentifier(kid.getSubjectKeyIdentifier().getOctets())));
					}
				} catch (Exception e) {
					// A malformed entry is logged and skipped so the remaining entries still
					// produce pairs. The iterator can therefore hold fewer pairs than there are
					// keys.
					DebugHelper.println(e);
					DebugHelper.println("Exception while processing RecipientEncryptedKey in OriginatorAndRecipientIterator.");
				}
			}
		}
		
		// The iterator is taken only after the list is complete, and the list is never changed
		// afterwards.
		it = list.iterator();
	}

	// --- Implements Iterator<OriginatorAndRecipientInfo> ---
	
	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public OriginatorAndRecipientInfo next() {
		// Delegates to the ArrayList iterator, which throws NoSuchElementException once the pairs
		// run out.
		return it.next();
	}

}
