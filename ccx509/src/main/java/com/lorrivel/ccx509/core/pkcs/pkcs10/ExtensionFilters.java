/*
 * Holds two fixed sets of object identifiers used when a PKCS#10 request is built from an existing
 * certificate. The first set lists whole extensions to drop, and the second lists extended key
 * usage purposes that are not carried over. Both sets are wrapped by Collections.unmodifiableSet,
 * so add or remove on them throws UnsupportedOperationException. Membership tests rely on
 * ASN1ObjectIdentifier equality.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * Фільтри розширень, які не переносяться з діючого сертифіката до запиту на сертифікацію
 * нового ключа (PKCS#10).
 */
public class ExtensionFilters {

	/**
	 * The constructor is private, so no instances are made; only the static sets are used.
	 */
	private ExtensionFilters() {}

	/**
	 * Розширення сертифіката, які не копіюються до запиту: ті, що встановлює ЦС (ідентифікатор
	 * ключа ЦС, точки розповсюдження СВС, доступ до інформації ЦС і суб'єкта, строк дії
	 * особистого ключа), і ті, що формуються для нового ключа заново (ідентифікатор ключа
	 * суб'єкта, використання ключа, розширене використання ключа, відомості про захищений
	 * носій).
	 */
	public static final Set<ASN1ObjectIdentifier> pkcs10FromCertificateExcludedOids =
		Collections.unmodifiableSet(new HashSet<ASN1ObjectIdentifier>(Arrays.asList(
			X509Extension.authorityKeyIdentifier,
			X509Extension.subjectKeyIdentifier,
			X509Extension.keyUsage,
			X509Extension.extendedKeyUsage,
			X509Extension.privateKeyUsagePeriod,
			X509Extension.cRLDistributionPoints,
			X509Extension.freshestCRL,
			X509Extension.authorityInfoAccess,
			X509Extension.subjectInfoAccess,
			DSTUObjectIdentifiers.ext_secure_media_info
		)));

	/**
	 * Призначення розширеного використання ключа, які надає лише тимчасовий сертифікат і які
	 * не переносяться до запиту на сертифікацію нового ключа.
	 */
	public static final Set<ASN1ObjectIdentifier> pkcs10FromCertificateExcludedExtendedKeyUsage =
		Collections.unmodifiableSet(new HashSet<ASN1ObjectIdentifier>(Arrays.asList(
			DSTUObjectIdentifiers.tempCertificate,
			DSTUObjectIdentifiers.dstu_dh_ext_tempCert,
			DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys
		)));
}
