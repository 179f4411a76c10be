/*
 * Spring component that sends a CustomEvent through the application context.
 */
package com.jalrero.cloud.barscryptor.client.event;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes a CustomEvent, which SessionDisconnectEventListener answers with a reconnect.
 */
@Component
@RequiredArgsConstructor
public class CustomEventPublisher {
    private final ApplicationEventPublisher applicationEventPublisher;

    public void publish() {
        // The publisher itself is the event source. Spring delivers it to listeners on the calling
        // thread unless they are made asynchronous.
        applicationEventPublisher.publishEvent(new CustomEvent(this));
    }
}
