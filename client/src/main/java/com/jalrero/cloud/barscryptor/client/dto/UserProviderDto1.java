/*
 * Lombok data holder describing a user's signing setup: user id, signature type, key id, key store
 * kind, password and device.
 */
package com.jalrero.cloud.barscryptor.client.dto;

import com.jalrero.cloud.barscryptor.client.dto.enums.DigitalSignatureType;
import com.jalrero.cloud.barscryptor.client.dto.enums.KeyStoreType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserProviderDto1 {

  private String userId;
  private DigitalSignatureType signatureType;
  private String keyId;
  /**
   * Typed as the KeyStoreType enum here, whereas LoginUserDto keeps its key store as a fixed
   * string.
   */
  private KeyStoreType privateKeyStore;
  private String password;
  private String device;

}
