/*
 * Starts the desktop client by launching JavaFX with a preloader and building a non-web Spring
 * Boot context inside the JavaFX lifecycle. JavaFX calls init first, which creates the context, so
 * start can then fetch the StageManager bean and show the main scene.
 */
package com.jalrero.cloud.barscryptor.client;

import com.sun.javafx.application.LauncherImpl;
import com.jalrero.cloud.barscryptor.client.ui.config.ClientApplicationPreloader;
import com.jalrero.cloud.barscryptor.client.ui.config.StageManager;
import com.jalrero.cloud.barscryptor.client.ui.view.FxmlView;

import javafx.application.Application;
import javafx.application.Preloader;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.retry.annotation.EnableRetry;

@Slf4j
@SpringBootApplication
@EnableRetry
public class ClientApplication extends Application {

    protected ConfigurableApplicationContext springContext;
    private StageManager stageManager;

    @Override
    public void start(Stage stage) {
        // Passes the JavaFX stage as a constructor argument, so springContext must already exist;
        // init has to run before start.
        stageManager = springContext.getBean(StageManager.class, stage);
        displayInitialScene();
    }

    public static void main(String[] args) {
        LauncherImpl.launchApplication(ClientApplication.class, ClientApplicationPreloader.class, args);
    }

    protected void displayInitialScene() {
        stageManager.switchScene(FxmlView.MAIN);
    }

    @Override
    public void init() {
        // Raw command-line parameters are forwarded to Spring, so the same arguments can set
        // Spring properties.
        springContext = springBootApplicationContext();
        if (springContext != null) {
            // Reports full progress to the preloader only once the context exists.
            LauncherImpl.notifyPreloader(this, new Preloader.ProgressNotification(1.0));
        }
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // Forces the JVM to exit after JavaFX shutdown, so any threads left running in the Spring
        // context do not keep it alive.
        System.exit(0);
    }

    private ConfigurableApplicationContext springBootApplicationContext() {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(
                this.getClass());
        // Headless is off so AWT and desktop features stay usable alongside JavaFX, and
        // WebApplicationType.NONE starts no embedded web server.
        builder.headless(false);
        builder.web(WebApplicationType.NONE);
        String[] args = getParameters().getRaw().toArray(new String[0]);
        return builder.run(args);
    }
}
