/*
 * Logs the client version and build time from MavenUtils once Spring publishes
 * ApplicationStartedEvent, skipping any value that is null.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.utils.MavenUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SystemInitializer {

    private final MavenUtils mavenUtils;

    public SystemInitializer(MavenUtils mavenUtils) {
        this.mavenUtils = mavenUtils;
    }

    @EventListener
    public void applicationStartedEvent(ApplicationStartedEvent applicationStartedEvent) {
        String clientVersion = mavenUtils.getVersion();
        String buildTime = mavenUtils.getBuildTime();
        if (clientVersion != null) {
            log.info("Client version: '" + clientVersion + "'");
        }
        if (buildTime != null) {
            // The value logged here comes from a second getBuildTime call, not from the buildTime
            // variable checked above.
            log.info("Build time: " + mavenUtils.getBuildTime());
        }
    }
}
