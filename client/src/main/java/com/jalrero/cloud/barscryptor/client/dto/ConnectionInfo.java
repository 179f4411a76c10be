/*
 * Built with Lombok's builder and passed to whatever shows the connection state to the user.
 */
package com.jalrero.cloud.barscryptor.client.dto;

import com.jalrero.cloud.barscryptor.client.dto.enums.ConnectionStates;

import lombok.Builder;
import lombok.Data;

/**
 * A connection state change with the text to show for it.
 */
@Data
@Builder
public class ConnectionInfo {
    private ConnectionStates connectionState;
    private String message;
}
