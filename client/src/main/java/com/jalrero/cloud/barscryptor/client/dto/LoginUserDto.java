/*
 * Lombok data holder for a logged-in user: identifier, certificate info, key container handle,
 * password with its last-set time, and device.
 */
package com.jalrero.cloud.barscryptor.client.dto;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginUserDto {

  private String userId;
  private CertificateInfo certificate;
  private CCX509KeyContainerIO ccx509KeyContainerIO;
  /**
   * Initialized final field, so Lombok generates only a getter and leaves it out of the builder
   * and constructors; every instance holds this same string.
   */
  public final String privateKeyStore = "ST:Avtor SecureToken 0";
  private String password;
  private LocalDateTime passwordLastSet;
  private String device;

}
