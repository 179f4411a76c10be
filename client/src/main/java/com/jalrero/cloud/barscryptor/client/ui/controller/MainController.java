/*
 * Drives the main window: when FXML loads it records the default text and colours of the
 * key-expiry labels, stops if another instance is running, adapts the layout to the platform and
 * registers two listeners on ConnectionService. Connection-state events switch the view between
 * connected and disconnected modes and show or hide a spinner in place of the connect button.
 * Button handlers start a connection, open the settings or certificate dialogs, hide the stage and
 * copy the current user id to the clipboard. The spinner methods post their changes with
 * Platform.runLater, so callers on any thread can use them.
 */
package com.jalrero.cloud.barscryptor.client.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jalrero.cloud.barscryptor.client.config.OperatingSystem;
import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.domain.CertificateTypes;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.dto.CertOptions;
import com.jalrero.cloud.barscryptor.client.service.ConnectionService;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.ui.config.StageManager;
import com.jalrero.cloud.barscryptor.client.ui.stage.CertDialogWindow;
import com.jalrero.cloud.barscryptor.client.ui.stage.SettingsDialogWindow;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;
import com.jalrero.cloud.barscryptor.client.utils.DateUtils;
import com.jalrero.cloud.barscryptor.client.utils.FileUtils;
import com.jalrero.cloud.barscryptor.client.utils.MavenUtils;
import com.jalrero.cloud.barscryptor.client.utils.PlatformDetector;

import java.awt.EventQueue;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Slf4j
@RequiredArgsConstructor
@Controller
public class MainController implements Initializable {
    /**
     * Used to hide the window, show tray messages and refresh the window after connecting.
     */
    private final StageManager stageManager;
    private ConnectionService connectionService;
    private LocalizationService localizationService;
    private PlatformDetector platformDetector;
    @FXML
    private Button connectBtn;
    @FXML
    private Button getIdBtn;
    @FXML
    private JFXButton certificateBtn;
    @FXML
    private ImageView noConnectionImage;
    @FXML
    private ImageView cloudImage;
    @FXML
    private Text connectionText;
    @FXML
    private Text uriText;
    @FXML
    private Text uriInfoText;
    @FXML
    private Button closeBtn;
    @FXML
    private Button closeBtnMac;
    @FXML
    private Text versionText;
    @FXML
    private HBox winPanel;
    @FXML
    private HBox macPanel;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Button settingsBtn;
    private ResourceBundle langBundle;
    /**
     * These three values are captured in initialize before anything changes the labels, so
     * prepareKeyMessage can restore them on every connect.
     */
    private String defaultUriText;
    private Paint defaultUriFill;
    private Paint defaultUriInfoFill;

    @Autowired
    public MainController(
            @Lazy final StageManager stageManager,
            final ConnectionService connectionService,
            final LocalizationService localizationService,
            final PlatformDetector platformDetector) {
        this.stageManager = stageManager;
        this.connectionService = connectionService;
        this.localizationService = localizationService;
        this.platformDetector = platformDetector;
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // The bundle that FXMLLoader was given; all localized messages in this controller come
        // from it, except in prepareKeyMessage.
        langBundle = resources;
        defaultUriText = uriText.getText();
        defaultUriFill = uriText.getFill();
        defaultUriInfoFill = uriInfoText.getFill();

        // When another instance is detected, the error is shown and exit is queued on the FX
        // thread. The return skips all layout setup and listener registration.
        if (FileUtils.isAnotherInstanceRunning()) {
            DialogUtils.errorDialog(langBundle.getString("appAlreadyRun"));
            Platform.runLater(Platform::exit);
            return;
        }
        // Settings are offered only on 32-bit x86; setManaged(false) also removes the button from
        // layout, so it leaves no gap.
        if (!platformDetector.getArch().equals(PlatformDetector.ARCH_X86_32)) {
            settingsBtn.setVisible(false);
            settingsBtn.setManaged(false);
        }
        // Clearing first drops the button's default style classes, so only the close style
        // applies.
        closeBtn.getStyleClass().clear();
        closeBtn.getStyleClass().add("button-close");
        closeBtnMac.getStyleClass().clear();
        closeBtnMac.getStyleClass().add("button-close-mac");
        // Shows "v", the Maven project version and the detected architecture name, separated by
        // spaces.
        versionText.setText(String.format("v %s %s", new MavenUtils(null).getVersion(), platformDetector.getArch()));
        // The mac panel is used on every OS except Windows, and the Windows panel takes the
        // opposite value, so exactly one panel is visible.
        macPanel.setVisible(OperatingSystem.CURRENT_OS != OperatingSystem.WINDOWS);
        winPanel.setVisible(!macPanel.visibleProperty().get());
        // Both start states only show the spinner. Connected and Disconnected update the view
        // first and then hide the spinner. Any other state is ignored.
        connectionService.registerConnectionListener(connectionInfo -> {
            switch (connectionInfo.getConnectionState()) {
                case StartConnecting:
                case StartDisconnecting:
                    showSpinner();
                    break;
                case Connected:
                    connectedMode(connectionInfo.getMessage());
                    hideSpinner();
                    break;
                case Disconnected:
                    disconnectedMode(connectionInfo.getMessage());
                    hideSpinner();
                    break;

                default:
                    break;

            }
        });
        // Lets the service toggle the spinner on its own, apart from connection-state changes.
        connectionService.registerSpinnerListener(progress -> {
            switch (progress) {
                case Show:
                    showSpinner();
                    break;
                case Hide:
                    hideSpinner();
                    break;
                default:
                    break;
            }
        });
    }

    @FXML
    private void connect() {
        // ConnectionService.connect runs on the AWT event thread rather than the JavaFX thread.
        // The click sound plays only after connect returns.
        EventQueue.invokeLater(() -> {
            connectionService.connect();
            playClick();
        });
    }

    @FXML
    private void closeWindow(final ActionEvent event) {
        stageManager.hide();
    }

    @FXML
    private void showSettings(final ActionEvent event) {
        SettingsDialogWindow window = new SettingsDialogWindow();
        window.showAndWait();
    }

    /**
     * Lists every available certificate in view-only mode. Any failure while loading or showing
     * them is logged and reported with a localized error dialog.
     */
    @FXML
    private void getCertificate(final ActionEvent event) {
        try {
            Map<CertificateInfo, String> certificates = CertUtils.getAvailableCertificates();
            CertDialogWindow userCertDialogWindow = new CertDialogWindow(certificates, CertOptions.CERT_VIEW);
            userCertDialogWindow.showAndWait();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DialogUtils.errorDialog(langBundle.getString("errorGettingCertList"));
        }
    }

    @FXML
    public void copyUserKeyToClipboard() {
        final ClipboardContent content = new ClipboardContent();
        // getIdBtn is made visible only in connected mode, so this normally runs with a user set.
        content.putString(CurrentUser.INSTANCE.get().getUserId());
        Clipboard.getSystemClipboard().setContent(content);
        stageManager.showTrayMessage(langBundle.getString("userIdCopiedToCB"), true);
    }

    /**
     * Hiding and disabling the connect button keeps it from being clicked while the spinner covers
     * its place.
     */
    public void showSpinner() {
        Platform.runLater(() -> {
            connectBtn.setDisable(true);
            connectBtn.setVisible(false);
            progressIndicator.setVisible(true);
        });
    }

    public void hideSpinner() {
        Platform.runLater(() -> {
            progressIndicator.setVisible(false);
            connectBtn.setVisible(true);
            connectBtn.setDisable(false);
        });
    }

    private void playClick() {
        try {
            // The sound is loaded from the classpath root; any failure, including a missing
            // resource, is logged and never reaches the caller.
            Media sound = new Media(this.getClass().getClassLoader().getResource("click.mp3").toExternalForm());
            MediaPlayer mediaPlayer = new MediaPlayer(sound);
            mediaPlayer.play();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Red text and the expiry message appear only when the key date has passed. Fewer than 30 days
     * left, as counted by DateUtils, shows the warning instead. Otherwise uriText shows its initial
     * text and colours, and the date is always written.
     */
    private void prepareKeyMessage(final SimpleDateFormat formatter, final Date keyDate) {
        Date currentDate = new Date();
        // Resetting first keeps red text or a warning from an earlier connection from carrying
        // over to this one.
        uriText.setText(defaultUriText);
        uriText.setFill(defaultUriFill);
        uriInfoText.setFill(defaultUriInfoFill);
        if (keyDate.before(currentDate)) {
            uriInfoText.setFill(Color.RED);
            uriText.setFill(Color.RED);
            uriText.setText(localizationService.getResourceBundle().getString("keyExpiredStartingFrom"));
        } else {
            // For example, a key that expires 10 days from now gives 10 < 30, so the warning text
            // replaces the default text.
            if (DateUtils.getDifferenceDays(currentDate, keyDate) < 30) {
                uriText.setText(localizationService.getResourceBundle().getString("keyIsAboutToExpire"));
            }
        }
        uriInfoText.setText(formatter.format(keyDate));
    }

    /**
     * Adds the connected style, locks settings while connected and shows the user info. Expiry
     * labels are filled only for certificate types other than NBU, using the X.509 notAfter date
     * formatted as dd.MM.yyyy.
     */
    private void connectedMode(final String userInfo) {
        connectBtn.getStyleClass().add("button-connected");
        settingsBtn.setDisable(true);
        connectionText.getStyleClass().clear();
        connectionText.getStyleClass().add("connected-label");
        connectionText.setText(userInfo);
        getIdBtn.setVisible(true);
        if (CurrentUser.INSTANCE.get().getCertificate().getCertificateType() != CertificateTypes.NBU) {
            uriText.setVisible(true);
            uriInfoText.setVisible(true);
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            Date keyDate = CurrentUser.INSTANCE.get().getCertificate().getCcx509Certificate().getNotAfter();
            prepareKeyMessage(formatter, keyDate);
        }
        stageManager.showTrayMessage(langBundle.getString("successfullyConnected"));
        stageManager.refreshWindow();
    }

    /**
     * Reverses connectedMode: restores the round button style, unlocks settings, hides the expiry
     * labels and the id button, and sends the same text as a tray message.
     */
    public void disconnectedMode(final String text) {
        connectBtn.getStyleClass().remove("button-connected");
        connectBtn.getStyleClass().add("button-circle");
        settingsBtn.setDisable(false);
        connectionText.getStyleClass().clear();
        connectionText.getStyleClass().add("disconnected-label");
        connectionText.setText(text);
        uriText.setVisible(false);
        uriInfoText.setVisible(false);
        getIdBtn.setVisible(false);
        stageManager.showTrayMessage(text);
    }
}
