package com.jalrero.cloud.barscryptor.client.dto.form.batch;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response for a file batch signing.
 * Contains data IDs and the signed data for each ID in the batch.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ResponseFormBatch implements Serializable
{

    /**
     * Keep this fixed, because a changed value makes previously serialized batches fail to
     * deserialize. Each element of signedData holds Base64 strings, not raw bytes.
     */
    private static final long serialVersionUID = -3244025971897268700L;
    /**
     * Group identifier
     */
    private String groupId;
    /**
     * Batch identifier
     */
    private String batchId;
    /**
     * Signature type
     */
    private Integer signatureType;
    /**
     * The IDs of the files and their signed data
     */
    private List<ExchangeFormData> signedData;
}
