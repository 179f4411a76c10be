/*
 * Owns the primary window and the system-tray integration. switchScene loads an FXML view through
 * the Spring loader, places it in the single reused scene and shows an undecorated, draggable
 * window. When a tray is available, closing the window only hides it, and a popup menu can reopen
 * the window, open the log file or exit. Other callers use showTrayMessage, hide and
 * refreshWindow. Each of these posts its work to the JavaFX thread with runLater.
 */
package com.jalrero.cloud.barscryptor.client.ui.config;

import com.jalrero.cloud.barscryptor.client.config.OperatingSystem;
import com.jalrero.cloud.barscryptor.client.service.ConnectionService;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.ui.UIConst;
import com.jalrero.cloud.barscryptor.client.ui.tray.CustomTrayIcon;
import com.jalrero.cloud.barscryptor.client.ui.view.FxmlView;
import com.jalrero.cloud.barscryptor.client.utils.FileUtils;
import com.jalrero.cloud.barscryptor.client.utils.MavenUtils;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.Notifications;

@Slf4j
public class StageManager {

    /**
     * These offsets hold the point inside the scene where the last mouse press happened, and they
     * are used to drag the undecorated window.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * This flag is reset to true on every show of a scene, so the "still working" tray message
     * appears at most once after each scene switch.
     */
    private boolean firstTime;
    private CustomTrayIcon customTrayIcon;

    private final ConnectionService connectionService;
    private LocalizationService localizationService;

    private final Stage primaryStage;
    private final SpringFXMLLoader springFXMLLoader;

    public StageManager(final SpringFXMLLoader springFXMLLoader,
                        final Stage stage,
                        final ConnectionService connectionService,
                        final LocalizationService localizationService) throws IOException, AWTException {
        this.springFXMLLoader = springFXMLLoader;
        this.primaryStage = stage;
        this.connectionService = connectionService;
        this.localizationService = localizationService;
        // The tray icon exists only when the platform has a tray. Every use of it sits behind the
        // same isSupported check.
        if (SystemTray.isSupported()) {
            this.customTrayIcon = new CustomTrayIcon();
        }
    }

    public void switchScene(final FxmlView view) {
        Parent viewRootNodeHierarchy = loadViewNodeHierarchy(view.getFxmlFile());
        show(viewRootNodeHierarchy, view.getTitle());
    }

    private void show(final Parent rootNode, String title) {
        Scene scene = prepareScene(rootNode);

        scene.getStylesheets().add("style/style.css");
        // Implicit exit is turned off so that closing the last window does not end the JavaFX
        // runtime. This lets the app keep running in the tray after the window closes.
        Platform.setImplicitExit(false);
        if (SystemTray.isSupported()) {
            createTrayIcon();
        } else {
            // Without a tray there is nowhere to hide, so closing the window ends the whole
            // process.
            primaryStage.setOnCloseRequest(event -> System.exit(0));
        }
        firstTime = true;
        primaryStage.setTitle(String.format("%s %s", title, new MavenUtils(null).getVersion()));
        primaryStage.setResizable(false);
        primaryStage.getIcons().add(new Image("img/icon.png"));
        primaryStage.centerOnScreen();
        // initStyle is only allowed before the stage is first shown, so it is applied only while
        // the style is not yet set.
        if (primaryStage.getStyle() != StageStyle.UNDECORATED) {
            primaryStage.initStyle(StageStyle.UNDECORATED);
        }
        primaryStage.setScene(scene);
        // onShown fires on every showing, including restores from the tray, so the USB listener is
        // registered each time the window appears.
        primaryStage.setOnShown(event -> connectionService.registerUsbListener());
        primaryStage.getScene().getRoot().setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        primaryStage.getScene().getRoot().setOnMouseDragged(event -> {
            // Subtracting the press offset keeps the grabbed point under the cursor. For example,
            // a press at scene (20,10) followed by a drag to screen (500,300) moves the window to
            // (480,290).
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });
        try {
            primaryStage.show();
            Platform.runLater(primaryStage::toFront);
        } catch (Exception exception) {
            logAndExit("Unable to show scene", exception);
        }
    }

    private Scene prepareScene(Parent rootNode) {
        // The existing scene is reused with only its root swapped. This keeps the window at its
        // size, which is 360x570 the first time the scene is created.
        Scene scene = primaryStage.getScene();
        if (scene == null) {
            scene = new Scene(rootNode, 360, 570);
        }
        scene.setRoot(rootNode);
        return scene;
    }

    private Parent loadViewNodeHierarchy(String fxmlFilePath) {
        Parent rootNode = null;
        try {
            rootNode = springFXMLLoader.load(fxmlFilePath);
            Objects.requireNonNull(rootNode, "A Root FXML node must not be null");
        } catch (Exception exception) {
            logAndExit("Unable to load FXML view" + fxmlFilePath, exception);
        }
        return rootNode;
    }

    private void logAndExit(String errorMsg, Exception exception) {
        log.error(errorMsg, exception, exception.getCause());
        Platform.exit();
    }

    private void createTrayIcon() {
        // When a tray exists, the close button hides the window instead of ending the app.
        primaryStage.setOnCloseRequest(event -> {
            log.info("Event on closing window, hide in tray");
            hide();
        });

        // The Close menu item closes the connection first and then ends the process.
        ActionListener closeListener = e -> {
            connectionService.closeConnection();
            System.exit(0);
        };

        ActionListener showListener = e -> Platform.runLater(this::show);

        ActionListener viewLogsListener = e -> {
            try {
                FileUtils.openLogFile();
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
            }
        };

        PopupMenu popup = new PopupMenu();

        MenuItem showItem = new MenuItem(localizationService.getResourceBundle().getString("open"));
        showItem.addActionListener(showListener);
        popup.add(showItem);

        popup.addSeparator();

        MenuItem logsItem = new MenuItem(localizationService.getResourceBundle().getString("viewLogFiles"));
        logsItem.addActionListener(viewLogsListener);
        popup.add(logsItem);

        popup.addSeparator();

        MenuItem closeItem = new MenuItem(localizationService.getResourceBundle().getString("close"));
        closeItem.addActionListener(closeListener);
        popup.add(closeItem);

        customTrayIcon.addActionListener(e -> show());
        customTrayIcon.setPopupMenu(popup);
    }

    private void show() {
        Platform.runLater(() -> {
            // Turning always-on-top on and then off again brings the window in front of other
            // windows without leaving it pinned there.
            primaryStage.setAlwaysOnTop(true);
            primaryStage.show();
            primaryStage.toFront();
            primaryStage.setAlwaysOnTop(false);
        });
    }

    private void showProgramIsMinimizedMsg() {
        if (firstTime) {
            showTrayMessage(String.format("%s %s", UIConst.TRAY_HEADER, localizationService.getResourceBundle().getString("isStillWorking")));
        }
        firstTime = false;
    }

    public void showTrayMessage(String text) {
        showTrayMessage(text, false);
    }

    public void showTrayMessage(String text, boolean showIfNotFocused) {

        // The message is skipped when the window has focus, unless the caller passes
        // showIfNotFocused as true.
        if (primaryStage.isFocused() && !showIfNotFocused) {
            return;
        }
        // On Windows the message uses the native tray balloon, and it shows nothing if no tray
        // exists. On every other system it uses a ControlsFX popup instead.
        if (OperatingSystem.is(OperatingSystem.WINDOWS)) {
            if (SystemTray.isSupported()) {
                Platform.runLater(() -> customTrayIcon.displayMessage(UIConst.TRAY_HEADER, text, TrayIcon.MessageType.INFO));
            }
        } else {
            Platform.runLater(() -> showCustomNotification(text));
        }
    }

    public void refreshWindow() {
        // This assigns the root's current layoutX back to the root on the JavaFX thread, which
        // leaves the position unchanged.
        Platform.runLater(() -> primaryStage.getScene().getRoot().setLayoutX(primaryStage.getScene().getRoot().getLayoutX()));
    }

    private void showCustomNotification(String text) {

        Notifications notification = Notifications.create()
                .onAction(event -> show())
                .text(text);
        // When this method is reached through showTrayMessage, the system is never Windows, so the
        // popup is placed at the top right.
        notification.position(!OperatingSystem.is(OperatingSystem.WINDOWS) ? Pos.TOP_RIGHT : Pos.BOTTOM_RIGHT);
        notification.graphic(new ImageView(this.getClass().getClassLoader().getResource("bcc-small.jpg").toExternalForm()));
        notification.show();
    }


    public void hide() {
        Platform.runLater(() -> {
            if (SystemTray.isSupported()) {
                // On systems other than macOS, the window is closed and relies on the tray to
                // reopen it. On macOS it is only minimized.
                if (!OperatingSystem.is(OperatingSystem.MAC)) {
                    primaryStage.setIconified(false);
                    primaryStage.close();
                } else {
                    primaryStage.setIconified(true);
                }
                showProgramIsMinimizedMsg();
            } else {
                primaryStage.setIconified(true);
            }
        });
    }

}
