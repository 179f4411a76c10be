package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * Параметри, що заносяться до сформованого запиту на сертифікат ключа перевірки електронного підпису.
 * Дані містять спільні, визначені користувачем, відомості про ключ суб'єкта, що заносяться до його сертифікатів.
 */
public class CertificateRequestParameters {
	/**
	 * Конструктор копіювання.
	 *
	 * @param right Параметри сертифікатів, що копіюються.
	 */
	public CertificateRequestParameters(CertificateRequestParameters right) {
		// The key-usage set and the extension map are rebuilt as new linked collections, so adding
		// or removing entries on the copy leaves the source untouched. Their elements, and the
		// subject, template and profile, are shared with the source.
		this.subject = right.subject;
		this.userExtendedKeyUsage = new LinkedHashSet<KeyPurposeId>(right.userExtendedKeyUsage);
		this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(right.getExtensions());
		this.attributes = new X509AttributeSet(right.getAttributes());
		this.digitalStamp = right.digitalStamp;
		this.certTemplate = right.certTemplate;
		this.profile = right.profile;
		this.keyGenAlgorithmMap = right.keyGenAlgorithmMap;
	}

	/**
	 * Key usages and extensions must not be null, because they are copied into new linked
	 * collections that keep the caller's order. Attributes may be null.
	 */
	CertificateRequestParameters(
			CertificateTemplateImpl template,
			CertificateTemplateImpl.ProfileDescriptor profile,
			X500Principal subject,
			Set<KeyPurposeId> userExtendedKeyUsage,
			LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions,
			X509AttributeSet attributes,
			boolean digitalStamp,
			Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap)
	{
		this.subject = subject;
		this.userExtendedKeyUsage = new LinkedHashSet<KeyPurposeId>(userExtendedKeyUsage);
		this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(extensions);
		// A null attribute set becomes an empty one, so getAttributes never returns null.
		this.attributes = new X509AttributeSet();
		if (attributes != null) {
			this.attributes.addAll(attributes);
		}
		this.digitalStamp = digitalStamp;
		this.certTemplate = template;
		this.profile = profile;
		this.keyGenAlgorithmMap = keyGenAlgorithmMap;
	}

	public CertificateTemplate getTemplate() { return this.certTemplate; }

	public CertificateProfile getProfile() { return this.profile; }

	/**
	 * Повертає ідентифікаційну інформацію щодо суб'єкта ключів підпису, представлену у форматі розрізненого найменування ідентифікатора X.500.
	 *
	 * @return Розрізнене найменування, однозначно ідентифікуюче суб'єкта ключів.
	 */
	public X500Principal getSubject() {
		return subject;
	}

	/**
	 * Повертає перелік розширень, рекомендованих до включення в проект сертифіката перевірки підпису.
	 *
	 * @return Список запитуваних розширень.
	 */
	public LinkedHashMap<ASN1ObjectIdentifier, X509Extension> getExtensions() {
		// Returns the live map, not a copy, so changes made by the caller alter these parameters.
		return extensions;
	}

	/**
	 * Повертає перелік цілей використання ключа, рекомендованих до включення в проект сертифіката перевірки підпису.
	 *
	 * @return Набір запитуваних цілей використання ключа.
	 */
	public Set<KeyPurposeId> getExtendedKeyUsage() {
		// Returns the live set, not a copy, just as getExtensions does.
		return userExtendedKeyUsage;
	}

	/**
	 * Повертає атрибути проекту сертифіката перевірки підпису.
	 *
	 * @return Атрибути проекту сертифіката.
	 */
	public X509AttributeSet getAttributes() {
		return attributes;
	}

	/**
	 * Повертає ознаку цифрової печатки.
	 *
	 * @return true, якщо параметри стосуються цифрової печатки.
	 */
	public boolean isDigitalStamp() { return digitalStamp; }

	/**
	 * @return the key generation algorithm chosen for the key type, null when none was chosen
	 */
	public KeyGenAlgorithm getKeyGenAlgorithm(KeyType keyType) {
		return keyGenAlgorithmMap == null ? null : keyGenAlgorithmMap.get(keyType);
	}

	/**
	 * Повертає новий об'єкт побудови параметрів запиту на сертифікат.
	 *
	 * @return Об'єкт побудови параметрів запиту.
	 */
	public static CertificateRequestParametersBuilder getBuilder() {
		return new CertificateRequestParametersBuilder();
	}

	// Ідентифікаційна інформація щодо суб'єкта ключів підпису, представлена у форматі розрізненого найменування ідентифікатора X.500.
	private X500Principal subject;
	private Set<KeyPurposeId> userExtendedKeyUsage;
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions;
	private X509AttributeSet attributes;
	/**
	 * No method here reassigns the non-final fields either, so only the returned collections can
	 * change.
	 */
	private final boolean digitalStamp;

	// Шаблон сертифікатів.
	private final CertificateTemplateImpl certTemplate;
	private final CertificateTemplateImpl.ProfileDescriptor profile;
	private final Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap;

}
