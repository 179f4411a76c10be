/*
 * Builder-only Lombok holder for a public key path and private key name.
 */
package com.jalrero.cloud.barscryptor.client.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class NbuCertificate {

  private String publicKeyPath;
  private String privateKeyName;
  /**
   * Being transient, Lombok's equals and hashCode skip this constant.
   */
  public final transient String issuerName = "НБУ";
}
