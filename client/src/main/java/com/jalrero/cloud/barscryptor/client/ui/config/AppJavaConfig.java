/*
 * Defines the Spring bean that builds the application's StageManager, handing it the FXML loader,
 * connection service and localization service that Spring injects through the setters. Because the
 * bean is lazy, Spring builds it only on first request and then needs a Stage it can resolve from
 * the context.
 */
package com.jalrero.cloud.barscryptor.client.ui.config;

import com.jalrero.cloud.barscryptor.client.service.ConnectionService;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;

import java.awt.AWTException;
import java.io.IOException;

import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class AppJavaConfig {

    private SpringFXMLLoader springFXMLLoader;
    private ConnectionService connectionService;
    private LocalizationService localizationService;


    @Autowired
    public void setWebSocketClient(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Autowired
    public void setSpringFXMLLoader(SpringFXMLLoader springFXMLLoader) {
        this.springFXMLLoader = springFXMLLoader;
    }

    @Autowired
    public void setLocalizationService(final LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

    /**
     * Each StageManager dependency is read from a field at call time, so the injected setters must
     * have run before the first request for this bean.
     */
    @Bean
    @Lazy
    public StageManager stageManager(final Stage stage) throws IOException, AWTException {
        return new StageManager(springFXMLLoader, stage, connectionService, localizationService);
    }

}
