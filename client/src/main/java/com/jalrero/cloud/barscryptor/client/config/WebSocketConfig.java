/*
 * Sets up a STOMP messaging endpoint, transport size and time limits, and destination routing for
 * a simple in-memory broker.
 */
package com.jalrero.cloud.barscryptor.client.config;

import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, used as both the inbound message limit and the outbound
     * send buffer limit.
     */
    private final Integer MAX_TEXT_MESSAGE_BUFFER_SIZE = 20 * 1024 * 1024;

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Clients connect at "/message", and the "*" allowed-origins pattern accepts connections
        // from any origin.
        registry.addEndpoint("/message").setAllowedOrigins("*");
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registry) {
        // A send that exceeds 60,000 ms (60 seconds) or overflows the buffer limit hits the
        // transport limits.
        registry.setMessageSizeLimit(MAX_TEXT_MESSAGE_BUFFER_SIZE)
                .setSendBufferSizeLimit(MAX_TEXT_MESSAGE_BUFFER_SIZE)
                .setSendTimeLimit(60_000);
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // Messages sent to "/app" destinations go to application message handlers, while "/queue"
        // and "/client" destinations are handled directly by the simple broker.
        config.setApplicationDestinationPrefixes("/app");
        config.enableSimpleBroker("/queue", "/client");
    }
}
