package com.lorrivel.ccx509.gen;

/**
 * Шаблон сертифікатів: набір профілів сертифікатів, за якими можна сформувати запит на
 * сертифікат (див. {@link CertificateTemplateLoader}).
 */
public interface CertificateTemplate {

	/**
	 * Повертає профілі сертифікатів шаблону.
	 *
	 * @return Профілі сертифікатів.
	 */
	public abstract CertificateProfile[] getProfiles();
}
