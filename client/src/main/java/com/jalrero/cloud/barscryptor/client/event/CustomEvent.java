/*
 * Spring application event that carries nothing beyond its source object.
 */
package com.jalrero.cloud.barscryptor.client.event;

import org.springframework.context.ApplicationEvent;

public class CustomEvent extends ApplicationEvent {
    public CustomEvent(Object source) {
        super(source);
    }
}
