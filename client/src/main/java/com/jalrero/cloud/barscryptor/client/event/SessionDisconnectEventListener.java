/*
 * Handles every CustomEvent published in the Spring context by asking the shared WebSocketClient
 * to reconnect, unless that client's user-exit flag says the disconnect was deliberate.
 */
package com.jalrero.cloud.barscryptor.client.event;

import com.jalrero.cloud.barscryptor.client.websocket.WebSocketClient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SessionDisconnectEventListener implements ApplicationListener<CustomEvent> {
    private final WebSocketClient socketClient;

    @Override
    public void onApplicationEvent(CustomEvent event) {
        log.debug("onApplicationEvent fired");
        // The flag is read anew for each event, so setting it before the event fires is what
        // suppresses the reconnect.
        if (!socketClient.isUserExit.get()) {
            socketClient.reconnect();
        }
    }
}
