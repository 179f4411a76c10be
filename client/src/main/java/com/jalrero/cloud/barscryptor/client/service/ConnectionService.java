/*
 * Contract for toggling the token-backed server connection, publishing connection and spinner
 * states to one listener each, reacting to USB token events and shutting down.
 */
package com.jalrero.cloud.barscryptor.client.service;

import com.jalrero.cloud.barscryptor.client.dto.ConnectionInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.SpinnerStates;

import java.util.function.Consumer;

public interface ConnectionService {
	void connect();

	void registerConnectionListener(Consumer<ConnectionInfo> event);

	void registerSpinnerListener(Consumer<SpinnerStates> event);

	void registerUsbListener();

	void closeConnection();
}
