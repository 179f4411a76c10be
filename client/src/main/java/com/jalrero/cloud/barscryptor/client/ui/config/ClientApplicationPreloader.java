/*
 * Shows a small transparent spinner window while the main application starts, and hides it once
 * the application is about to start. The scene is built in init and attached to the preloader
 * stage in start. The launcher's state notifications then close it.
 */
package com.jalrero.cloud.barscryptor.client.ui.config;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ClientApplicationPreloader extends Preloader {

    private static final double WIDTH = 70;
    private static final double HEIGHT = 70;


    private Stage preloaderStage;
    private Scene scene;

    @Override
    public void init() {
        // The scene and its controls are created inside runLater so that they are built on the
        // JavaFX application thread.
        Platform.runLater(() -> {
            ProgressIndicator pi = new ProgressIndicator();
            pi.setSkin(null);
            pi.setPrefWidth(50);
            scene = new Scene(pi, WIDTH, HEIGHT);
            // The transparent fill, together with the TRANSPARENT stage style, leaves only the
            // spinner visible on screen.
            scene.setFill(Color.TRANSPARENT);
            scene.getStylesheets().add("/style/preloader.css");
        });

    }

    @Override
    public void start(final Stage primaryStage) {
        this.preloaderStage = primaryStage;
        preloaderStage.setScene(scene);
        preloaderStage.initStyle(StageStyle.TRANSPARENT);
        preloaderStage.getIcons().add(new Image("img/icon.png"));
        preloaderStage.show();
    }

    @Override
    public void handleStateChangeNotification(final StateChangeNotification info) {
        StateChangeNotification.Type type = info.getType();

        // Only BEFORE_START has an effect: the preloader hides just before the main application's
        // start method runs, and every other notification type is ignored.
        switch (type) {
            case BEFORE_START:
                preloaderStage.hide();
                break;
            default:
                break;
        }
    }
}
