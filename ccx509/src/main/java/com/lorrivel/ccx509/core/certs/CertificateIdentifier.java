/*
 * Identifies a certificate in one of two CMS forms: by issuer name plus serial number, or by
 * subject key identifier. It can be built from a CMS SignerIdentifier, from either form directly,
 * from both, or from the issuer and serial of a certificate. The hash code is fixed at
 * construction from the issuer-and-serial form when present, otherwise from the key identifier.
 * The issuer principal and the positive serial are worked out on first request and kept in fields.
 * Two identifiers are equal when both carry issuer and serial and these match, or when both carry
 * key identifiers and these match.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CertificateIdentifierInfo;

import java.math.BigInteger;
import java.text.MessageFormat;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

public class CertificateIdentifier implements CertificateIdentifierInfo {
	protected IssuerAndSerialNumber issuerAndSerial;
	protected KeyIdentifier subjectKeyId;
	final protected int hashCodeValue;
	protected X500Principal issuer;
	protected BigInteger serial;

	public CertificateIdentifier(SignerIdentifier sid) {
		DEREncodable sid_obj = sid.getId();
		// In the SignerIdentifier choice a tagged value carries the subjectKeyIdentifier octet
		// string, while an untagged value is an IssuerAndSerialNumber structure.
		if (sid.isTagged()) {
			if (!(sid_obj instanceof ASN1OctetString)) {
				throw new IllegalArgumentException(
						"Неприпустимий формат ідентифікатора підписувача sid: " + sid_obj.getClass().getName());
			}
			ASN1OctetString skid_ostr = (ASN1OctetString) sid_obj;
			subjectKeyId = new KeyIdentifier(skid_ostr.getOctets());
			issuerAndSerial = null;
			this.hashCodeValue = subjectKeyId.hashCode();
		} else {
			try {
				issuerAndSerial = IssuerAndSerialNumber.getInstance(sid_obj);
				subjectKeyId = null;
				this.hashCodeValue = issuerAndSerial.hashCode();
			} catch (IllegalArgumentException ie) {
				// A parse failure is rethrown with the class of the bad element and the original
				// exception as cause.
				throw new IllegalArgumentException(
						"Неприпустимий формат ідентифікатора підписувача IssuerAndSerialNumber: "
								+ sid_obj.getClass().getName(), ie);
			}

		}
	}

	public CertificateIdentifier(IssuerAndSerialNumber issuerAndSerial) {
		this.issuerAndSerial = issuerAndSerial;
		this.subjectKeyId = null;
		this.hashCodeValue = issuerAndSerial.hashCode();
	}

	public CertificateIdentifier(KeyIdentifier subjectKeyId) {
		this.issuerAndSerial = null;
		this.subjectKeyId = subjectKeyId;
		this.hashCodeValue = subjectKeyId.hashCode();
	}

	/**
	 * The hash comes from issuer and serial here, so the key identifier rides along without
	 * changing hashCode, and getType reports ISSUER_AND_SERIAL_NUMBER.
	 */
	public CertificateIdentifier(IssuerAndSerialNumber issuerAndSerial, KeyIdentifier subjectKeyId) {

		this.issuerAndSerial = issuerAndSerial;
		this.subjectKeyId = subjectKeyId;
		this.hashCodeValue = issuerAndSerial.hashCode();
	}

	public CertificateIdentifier(byte[] subjectKeyId) {
		this(new KeyIdentifier(subjectKeyId));
	}

	public CertificateIdentifier(CCX509Certificate cert) {
		this(cert.get_issuer_and_serial_number());
	}

	/**
	 * Создает ключ по имени издателя и серийному номеру
	 * 
	 * @param name
	 *            Имя издателя сертификата
	 * @param serial
	 *            Серийный номер сертификата
	 */
	public CertificateIdentifier(X509Name name, BigInteger serial) {
		this(new IssuerAndSerialNumber(name, serial));
	}

	public CertificateIdentifier(X500Name name, BigInteger serial) {
		this(new IssuerAndSerialNumber(name, serial));
	}

	/**
	 * Получить содержимое ключа
	 * 
	 * @return Содержимое ключа
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerial;
	}

	/**
	 * Возвращает имя издателя
	 * 
	 * @return имя издателя
	 * @see ply.bouncycastle.asn1.x500.X500Name().
	 */
	public X500Name getName() {
		if (issuerAndSerial != null) {
			return issuerAndSerial.getName();
		} else {
			return null;
		}
	}

	/**
	 * Gets certificate issuer
	 * 
	 * @return certificate issuer
	 * @see java.security.cert.X509Certificate.getIssuerDN()
	 */
	public X500Principal getIssuer() {
		// The principal is built once from the DER encoding of the issuer name and then reused
		// from the field; null means either not yet built or no issuer form.
		if (issuer != null) {
			return issuer;
		}
		X500Name x500Issuer = getName();
		if (x500Issuer == null) {
			return null;
		} else {
			X500Principal issuerX500Principal = new X500Principal(x500Issuer.getDEREncoded());
			issuer = issuerX500Principal;
			return issuerX500Principal;
		}
	}

	/**
	 * Получить серийный номер сертификата ключа
	 * 
	 * @return Серийный номер сертификата
	 */
	public BigInteger getSerial() {
		return getSerialNumber();
	}

	/**
	 * Получить атрибут SubjectKeyIdentifier
	 * 
	 * @return атрибут SubjectKeyIdentifier
	 */
	public KeyIdentifier getSubjectKeyIdentifier() {
		return subjectKeyId;
	}

	/**
	 * Проверяет на равенство ключей
	 * 
	 * @param o
	 *            ключ для сравнения
	 * @return true в случае равенства ключей
	 */

	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof CertificateIdentifier) {
			CertificateIdentifier right = (CertificateIdentifier) o;
			if (issuerAndSerial != null && right.issuerAndSerial != null) {
				// Comparison goes through X500Principal and the positive serial rather than the
				// raw ASN.1 objects. For example, a serial whose single content byte is 0x80
				// compares as 128 and not as -128.
				if (getIssuer().equals(right.getIssuer()) && getSerialNumber().equals(right.getSerialNumber())) {
					return true;
				} else {
					return false;
				}
			} else if (subjectKeyId != null && right.subjectKeyId != null) {
				return subjectKeyId.equals(right.subjectKeyId);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Hash code of certificate identifier
	 * 
	 * @return Hash sum of certificate identifier
	 */
	public int hashCode() {
		return this.hashCodeValue;
	}

	@Override
	public CertificateIdentifierInfo.CertificateIdentifierType getType() {
		// When both forms are set, issuer and serial win.
		if (issuerAndSerial != null) {
			return CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER;
		} else if (subjectKeyId != null) {
			return CertificateIdentifierType.SUBJECT_KEY_IDENTIFIER;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Получить серийный номер сертификата ключа
	 * 
	 * @return Серийный номер сертификата
	 */
	public BigInteger getSerialNumber() {
		if (serial != null) {
			return serial;
		} else {
			if (issuerAndSerial != null) {
				// getPositiveValue reads the integer bytes as unsigned, and the result is cached
				// so the conversion runs once.
				serial = issuerAndSerial.getSerialNumber().getPositiveValue();
				return serial;
			} else {
				return null;
			}
		}
	}

	/**
	 * Строковое представление ключа
	 * 
	 * @return строковое представление ключа
	 * @see java.lang.Object.toString()
	 */
	public String toString() {
		// The issuer form is described through the cached principal and serial; the key form
		// prints the identifier's hex string.
		if (issuerAndSerial != null) {
			return MessageFormat.format("Видавець: {0}, серійний номер: {1}", this.getIssuer().toString(),
					this.getSerialNumber().toString());
		} else if (subjectKeyId != null) {
			return MessageFormat.format("subjectKeyId: {0}", subjectKeyId.toString());
		} else {
			return "неприпустиме значення";
		}
	}

	public byte[] getSubjectKeyIdBytes() {
		return subjectKeyId.getBytes();
	}

}
