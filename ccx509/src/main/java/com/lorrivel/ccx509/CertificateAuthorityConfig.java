/*
 * Holds the trusted names, certificate sources and OCSP address for one certificate authority,
 * built through the CertificateAuthorityConfigBuilder returned by getBuilder. The builder gathers
 * names and sources in HashSets, so equal entries collapse. build passes those same set objects to
 * the config, not copies, so adding to a builder after build also changes configs it already
 * built.
 */
package com.lorrivel.ccx509;

import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/** Конфигурация ключа (открытого ключа и/или сертификата) центра сертификации */
public class CertificateAuthorityConfig {
  private Set<? extends X500Principal> authorityNames;
  private Set<? extends CertificateSourceProperties> certificateSources;
  private String ocsp;
  
  /** Конфигуратор */
  public static class CertificateAuthorityConfigBuilder {
    private Set<X500Principal> authorityNames = new HashSet<X500Principal>();
    private Set<CertificateSourceProperties> certificateSources = new HashSet<CertificateSourceProperties>();
    private String ocsp = null;
    
    CertificateAuthorityConfigBuilder() {}
    
    /** Добавляет имя ЦС */
    public CertificateAuthorityConfigBuilder addName(X500Principal name) {
      // Nulls are rejected when added, so the sets never hold null.
      if (name == null) throw new NullPointerException();
      authorityNames.add(name);
      return this;
    }
    
    /** Добавляет имя ЦС */
    public CertificateAuthorityConfigBuilder addName(String name) {
      if (name == null) throw new NullPointerException();
      // The string is parsed by X500Principal, so a malformed name fails here rather than at build
      // time.
      authorityNames.add(new X500Principal(name));
      return this;
    }
    
    /** Добавляет источник сертификатов ключа ЦС */
    public CertificateAuthorityConfigBuilder addCertificateSource(CertificateSourceProperties certSource) {
      if (certSource == null) throw new NullPointerException();
      certificateSources.add(certSource);
      return this;
    }
    
    /** Установить адрес сервера OCSP для проверки актуальности сертификата */
    public CertificateAuthorityConfigBuilder setOcspUrl(String ocspUrl) {
      // Accepts null, which clears an address set earlier.
      this.ocsp = ocspUrl;
      return this;
    }
    
    /** Создает конфигурацию ключа ЦС с указанными параметрами */
    public CertificateAuthorityConfig build() {
      // At least one certificate source or an OCSP address is required; the name set may stay
      // empty.
      if (certificateSources.isEmpty() && ocsp == null)
        throw new IllegalStateException("Не вказано жодного джерела сертифікатів та адресу сервера OCSP.");
      
      return new CertificateAuthorityConfig(authorityNames, certificateSources, ocsp);
    }
  }
  
  /**
   * Package-private, so outside code creates instances only through the builder.
   */
  CertificateAuthorityConfig(Set<? extends X500Principal> authorityNames, 
                             Set<? extends CertificateSourceProperties> certificateSource,
                             String ocsp) {
    this.authorityNames = authorityNames;
    this.certificateSources = certificateSource;
    this.ocsp = ocsp;
  }
  
  /** Возвращает доверяемые имена ключа*/
  public Set<? extends X500Principal> getNames() {
    return authorityNames;
  }
  
  /** Возвращает источники сертификатов */
  public Set<? extends CertificateSourceProperties> getCertificateSources() {
    return certificateSources;
  }
  
  /** Создает конфигуратор конфигурации */
  public static CertificateAuthorityConfigBuilder getBuilder() {
    return new CertificateAuthorityConfigBuilder();
  }
  
}
