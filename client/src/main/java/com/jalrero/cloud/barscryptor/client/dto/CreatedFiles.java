/*
 * Lombok data holder pairing two File references, dir and cfg, built by builder or either
 * constructor.
 */
package com.jalrero.cloud.barscryptor.client.dto;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreatedFiles {
  private File dir;
  private File cfg;
}
