/*
 * Data carrier passed between the dispatcher connection and the signing code. Lombok generates
 * accessors and both constructors.
 */
package com.jalrero.cloud.barscryptor.client.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dispatcher message: the compressed data and an optional control message (NEED_CLOSE,
 * USER_CONNECTED); also the result of a raw signature.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    /**
     * Compressed with ByteUtils while it travels.
     */
    private byte[] data;
    private String message;
}
