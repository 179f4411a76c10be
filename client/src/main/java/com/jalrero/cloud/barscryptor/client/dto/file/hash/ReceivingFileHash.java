package com.jalrero.cloud.barscryptor.client.dto.file.hash;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base file object
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReceivingFileHash {

    /**
     * Unique file id, need to simply bind to the original file
     */
    private String dataId;

    /**
     * Unique user id
     */
    private String userId;

    /**
     * File data
     */
    private String data;

    /**
     * If true, the signature will be in attached signature format (with original file data)
     * If false, then in detached signature format (only signature)
     */
    private Boolean attached;

    /**
     * Signature type
     */
    private Integer signatureType;

    /**
     * If true, signature with time stamp will be used
     */
    private Boolean signatureTimeStamp;

    /**
     * If true, signature with hash content and time stamp will be generated
     */
    private Boolean contentTimeStamp;

}
