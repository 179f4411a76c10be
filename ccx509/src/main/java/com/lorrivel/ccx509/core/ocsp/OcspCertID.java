/*
 * Builds OCSP certificate identifiers whose issuer name hash and key hash are computed with the
 * G3411Hash digest and labelled with G34311AlgorithmIdentifier. One factory takes a certificate
 * and its issuer certificate and hashes both fields. The other takes a principal, a serial number
 * and an optional key identifier, and hashes only the name. Both return a CertID that carries the
 * given serial number.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.ixrodor.security.G3411Hash;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Описує один об'єкт сертифікату OCSP
 * <pre>
 * CertID          ::=     SEQUENCE {
 *     hashAlgorithm       AlgorithmIdentifier,
 *     issuerNameHash      OCTET STRING, -- Hash of Issuer's DN
 *     issuerKeyHash       OCTET STRING, -- Hash of Issuers public key
 *     serialNumber        INTEGER }
 * </pre>
 */
public class OcspCertID extends CertID {

	public OcspCertID(AlgorithmIdentifier hashAlgorithm,
			ASN1OctetString issuerNameHash,ASN1OctetString issuerKeyHash,
			DERInteger serialNumber) {
		super(hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber);
	}
	
	public OcspCertID(ASN1Sequence seq) {
		super(seq);
	}

	public static OcspCertID getInstance(CCX509Certificate cert, CCX509Certificate issuer_cert) {
		// The key hash covers the issuer certificate's own subject public key, not any key from
		// the subject certificate.
		SubjectPublicKeyInfo pubKey = issuer_cert.getCertificate().getTBSCert().getSubjectPublicKeyInfo();
		G34311AlgorithmIdentifier algId = new G34311AlgorithmIdentifier();
		
		G3411Hash hash = new G3411Hash();
		// The name hash is taken from the DER of the subject certificate's issuer field, so it
		// equals the other factory's name hash only when X500Principal.getEncoded gives identical
		// bytes.
		byte[] data = cert.getCertificate().getTBSCert().getIssuer().getDEREncoded();
		hash.Begin();
        hash.Update(data, 0, data.length);
        hash.Final();

        byte[] hashValue = hash.GetHash();
        DEROctetString osIssuerDNHash = new DEROctetString(hashValue);
        
		// Begin is called again so the same hash object starts a fresh digest for the key, and
		// only the bit string's content bytes are hashed, not its ASN.1 tag and length.
		hash.Begin();
        data = pubKey.getPublicKeyData().getBytes();
        hash.Update(data, 0, data.length);
        hash.Final();

        hashValue = hash.GetHash();
        DEROctetString osPubKeyHash = new DEROctetString(hashValue);
        
        DERInteger serial = new DERInteger(cert.getCertificate().getSerial());
        
        OcspCertID certid = new OcspCertID(algId, osIssuerDNHash, osPubKeyHash, serial);
        
        return certid;
	}

	/**
	 * Створює цей об'єкт на підставі окремих атрибутів сертифікату
	 * @param issuer Видавець сертифікату
	 * @param serial_number Його серійний номер
	 * @param public_key_id Ідентифікатор відкритого ключа, або null
	 * @return Об'єкт
	 */
	public static OcspCertID getInstance(
			X500Principal issuer,
			BigInteger serial_number,
			KeyIdentifier public_key_id) {
		
		G34311AlgorithmIdentifier algId = new G34311AlgorithmIdentifier();
		
		G3411Hash hash = new G3411Hash();
		byte[] data = issuer.getEncoded();
		hash.Begin();
        hash.Update(data, 0, data.length);
        hash.Final();

        byte[] hashValue = hash.GetHash();
        DEROctetString ostrIssuerDNHash = new DEROctetString(hashValue);
        
        if(public_key_id != null) {
        	// The key identifier bytes are used as they are, without hashing, so they match the
        	// first factory's key hash only if the identifier is itself that digest.
        	hashValue = public_key_id.getBytes();
        } else {
        	// With no key identifier, the key hash field holds 32 zero bytes.
        	hashValue = new byte[32];
        }
        DEROctetString ostrPubKeyHash = new DEROctetString(hashValue);
        
        DERInteger derSerial = new DERInteger(serial_number);
        
        OcspCertID certid = new OcspCertID(
        		algId,
        		ostrIssuerDNHash,
        		ostrPubKeyHash,
        		derSerial);
        
        return certid;
	}
	
}
