package com.jalrero.cloud.barscryptor.client.dto.file;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO, returned after data signing operation, contain signature and signed data
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ResponseFile implements Serializable {

    /**
     * Java serialization compares this value on read, so changing it makes earlier serialized
     * instances, including ResponseFileHash ones, fail with InvalidClassException; keep it fixed
     * unless fields change incompatibly.
     */
    private static final long serialVersionUID = 8413263419696095874L;

    /**
     * Data id
     */
    private String dataId;

    /**
     * Signature type
     */
    private Integer signatureType;

    /**
     * Signed data
     */
    private String dataToSign;

    /**
     * Signature, if produced
     */
    private String signedData;

}
