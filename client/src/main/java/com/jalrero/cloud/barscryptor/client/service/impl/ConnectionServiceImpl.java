/*
 * Manages the token-based connection to the server. It lists certificates, lets the user pick one,
 * fetches session info and opens the web socket. Connection and spinner states go to single
 * registered listeners. connect() toggles between doConnect and disconnect based on the
 * isConnected flag, and USB removal and insertion drive the same two methods. The web socket
 * client's own disconnect events are forwarded as Disconnected, and closeConnection shuts down the
 * shared send executor at exit.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SessionInfo;
import com.jalrero.cloud.barscryptor.client.dto.CertOptions;
import com.jalrero.cloud.barscryptor.client.dto.ConnectionInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.ConnectionStates;
import com.jalrero.cloud.barscryptor.client.dto.enums.SpinnerStates;
import com.jalrero.cloud.barscryptor.client.service.ConnectionService;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.service.SessionInfoService;
import com.jalrero.cloud.barscryptor.client.service.SignatureService;
import com.jalrero.cloud.barscryptor.client.service.UsbListenerService;
import com.jalrero.cloud.barscryptor.client.ui.stage.CertDialogWindow;
import com.jalrero.cloud.barscryptor.client.utils.FxUtils;
import com.jalrero.cloud.barscryptor.client.websocket.WebSocketClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConnectionServiceImpl implements ConnectionService {

	/**
	 * Set only after a successful socket connect and cleared in disconnect. connect(), doConnect
	 * and disconnect all consult it.
	 */
	private boolean isConnected;

	/**
	 * Only one listener is kept. Registering again replaces the previous one.
	 */
	private Consumer<ConnectionInfo> connectionInfoEvent;

	private final UsbListenerService usbListenerService;
	private SessionInfoService sessionRegistrationService;

	private final WebSocketClient webSocketClient;

	private LocalizationService localizationService;

	private List<SignatureService> signatureServices;

	private Consumer<SpinnerStates> spinnerEvent;

	public ConnectionServiceImpl(UsbListenerService usbListenerService,
								 SessionInfoService sessionRegistrationService,
								 WebSocketClient webSocketClient,
								 LocalizationService localizationService,
								 List<SignatureService> signatureServices) {
		this.usbListenerService = usbListenerService;
		this.sessionRegistrationService = sessionRegistrationService;
		this.webSocketClient = webSocketClient;
		this.localizationService = localizationService;
		this.signatureServices = signatureServices;

		// These forwarders are wired before any UI listener registers. The notify methods
		// null-check their targets, so early events are dropped rather than failing.
		webSocketClient.registerSocketDisconnectingListener(s -> notifyConnectionState(ConnectionStates.Disconnected, s));
		webSocketClient.registerSpinnerListener(this::notifySpinnerProgress);
	}

	@Override
	public void connect() {
		// Acts as a toggle: the same call connects when disconnected and disconnects when
		// connected.
		if (!isConnected)
			this.doConnect();
		else
			this.disconnect();
	}

	@Override
	public void registerConnectionListener(Consumer<ConnectionInfo> event) {
		this.connectionInfoEvent = event;
	}

	@Override
	public void registerSpinnerListener(Consumer<SpinnerStates> event) {
		this.spinnerEvent = event;
	}

	@Override
	public void registerUsbListener() {
		// Token removal runs disconnect and insertion runs doConnect. Both tolerate being called
		// in the wrong state, because each checks isConnected.
		usbListenerService.initUsbListener(this::disconnect, this::doConnect);
	}

	@Override
	public void closeConnection() {
		// The shared static send executor is shut down first so it takes no new tasks. The socket
		// is then closed, and the method waits at most two seconds for queued sends. An interrupt
		// is only logged.
		WebSocketClient.sendServiceExecutor.shutdown();
		try {
			webSocketClient.disconnect();
			WebSocketClient.sendServiceExecutor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			log.warn(ex.getMessage(), ex);
		}
	}

	private void notifySpinnerProgress(SpinnerStates progress) {
		if (spinnerEvent != null)
			spinnerEvent.accept(progress);
	}

	private void notifyConnectionState(ConnectionStates connectionState, String message) {
		if (connectionInfoEvent != null) {
			connectionInfoEvent.accept(ConnectionInfo.builder().connectionState(connectionState).message(message).build());
		}
		// Pauses the calling thread 100 ms after either Start state, once the listener has already
		// received it.
		if (connectionState == ConnectionStates.StartConnecting || connectionState == ConnectionStates.StartDisconnecting) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void doConnect() {
		try {
			if (isConnected)
				return;
			notifyConnectionState(ConnectionStates.StartConnecting, null);
			// Zero certificates ends with tokenNotConnected. Exactly one is applied directly. Two
			// or more open the selection dialog on the JavaFX thread and block until it closes.
			Map<CertificateInfo, String> devices = CertUtils.getAvailableCertificates();
			List<CertificateInfo> certificateList = new ArrayList<>(devices.keySet());
			if (certificateList.size() == 0) {
				notifyConnectionState(ConnectionStates.Disconnected, localizationService.getResourceBundle().getString("tokenNotConnected"));
				return;
			}
			if (certificateList.size() == 1) {
				// With a single entry, the only value is the device string that belongs to the
				// only key. If setUserInfo reports failure, the connection stops with
				// couldNotGetCertIds.
				boolean result = CertUtils.setUserInfo(certificateList.get(0), (String) devices.values().toArray()[0]);
				if (!result) {
					notifyConnectionState(ConnectionStates.Disconnected, localizationService.getResourceBundle().getString("couldNotGetCertIds"));
					return;
				}
			} else {
				FxUtils.runAndWait(() -> {
					CertDialogWindow userCertDialogWindow = new CertDialogWindow(devices, CertOptions.ID_AND_CERT);
					userCertDialogWindow.showAndWait();
				});
			}
			// Proceeds only if the dialog or setUserInfo left both a user id and a certificate.
			// Otherwise the method falls through to certNotChosen.
			if (CurrentUser.INSTANCE.get().getUserId() != null && CurrentUser.INSTANCE.get()
					.getCertificate() != null) {
					SessionInfo sessionInfo = sessionRegistrationService.getSessionInfo();
					log.info(sessionInfo.toString());

					webSocketClient.connect(sessionInfo, "token");
					// Set only after webSocketClient.connect returns, so a failure there leaves
					// the service disconnected.
					isConnected = true;
					notifyConnectionState(ConnectionStates.Connected, sessionInfo.getCertificateOwner());
				return;
			}
			notifyConnectionState(ConnectionStates.Disconnected, localizationService.getResourceBundle().getString("certNotChosen"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			notifyConnectionState(ConnectionStates.Disconnected, localizationService.getResourceBundle().getString("errorConnectToDispatcher"));
		}
	}

	private void disconnect() {
		// Clears the current user even when not connected, so a token removal while idle still
		// drops the selected certificate.
		CurrentUser.INSTANCE.Clear();
		if (!isConnected)
			return;

		notifyConnectionState(ConnectionStates.StartDisconnecting, null);
		webSocketClient.disconnect();
		// Each signature provider releases its resources before isConnected is reset and the final
		// Disconnected message is sent.
		signatureServices.forEach(SignatureService::releaseResources);
		isConnected = false;
		notifyConnectionState(ConnectionStates.Disconnected, localizationService.getResourceBundle().getString("switchedOff"));
	}
}
