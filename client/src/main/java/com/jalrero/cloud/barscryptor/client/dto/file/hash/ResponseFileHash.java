package com.jalrero.cloud.barscryptor.client.dto.file.hash;

import com.jalrero.cloud.barscryptor.client.dto.file.ResponseFile;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * DTO, returned after data signing operation, contain signature and signed data
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ResponseFileHash extends ResponseFile implements Serializable {

    /**
     * Adds no fields, but this value is checked separately from the parent's, so both must stay
     * unchanged to read stored instances.
     */
    private static final long serialVersionUID = -3516486102260649311L;

}
