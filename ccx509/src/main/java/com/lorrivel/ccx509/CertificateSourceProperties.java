package com.lorrivel.ccx509;

/**
 * Параметри джерела сертифікатів центру сертифікації (див. {@link CertificateAuthorityConfig}).
 */
public interface CertificateSourceProperties {
}
