/*
 * Lombok data holder pairing a SignDataInfo payload with a target endpoint string, settable by
 * builder, constructors or setters.
 */
package com.jalrero.cloud.barscryptor.client.dto;

import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SendInfo {
  private SignDataInfo signDataInfo;
  private String endpoint;
}
