/*
 * Loads FXML views so that their text keys resolve against the current localization bundle and
 * their controllers come from the Spring context. These controllers therefore share the
 * application's injected services rather than being plain instances.
 */
package com.jalrero.cloud.barscryptor.client.ui.config;

import com.jalrero.cloud.barscryptor.client.service.LocalizationService;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SpringFXMLLoader {

    private LocalizationService localizationService;

    private final ApplicationContext context;

    public SpringFXMLLoader(final LocalizationService localizationService, final ApplicationContext context) {
        this.localizationService = localizationService;
        this.context = context;
    }

    public Parent load(String fxmlPath) throws IOException {

        FXMLLoader loader = new FXMLLoader();
        loader.setResources(localizationService.getResourceBundle());
        // The FXML controller class is passed to getBean, so each controller must be a bean in the
        // context.
        loader.setControllerFactory(context::getBean);
        // The path is resolved as a resource relative to this class. If no resource is found, the
        // location stays null and load fails with an exception.
        loader.setLocation(getClass().getResource(fxmlPath));
        return loader.load();
    }
}
