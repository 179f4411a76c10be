package com.jalrero.cloud.barscryptor.client.dto.file.local;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A POJO class holding the data of a received file.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReceivingFile
{
    /**
     * File ID
     */
    private String dataId;

    /**
     * User ID
     */
    private String userId;

    /**
     * Attached signature flag
     */
    private Boolean attached;

    /**
     * Signature type
     */
    private Integer signatureType;

    /**
     * Signature timestamp flag
     */
    private Boolean signatureTimeStamp;

    /**
     * Content timestamp flag
     */
    private Boolean contentTimeStamp;
}
