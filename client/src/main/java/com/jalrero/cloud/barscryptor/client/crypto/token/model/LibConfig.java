/*
 * Describes the native library layout for one OS: the subfolder under lib and the extension
 * appended to each library name.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.NonNull;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class LibConfig {
    @NonNull private String folderName;
    @NonNull private String libExtension;
}
