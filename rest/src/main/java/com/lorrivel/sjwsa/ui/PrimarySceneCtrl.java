/*
 * Controls the main window: it loads the login, operating, log, help and key-generation scenes and
 * places the login or operating scene in the window's centre according to the authorization state.
 * It switches between them on login, logout and model property changes. initialize must run
 * initScenes before tuneStage, because tuneStage uses the scene controllers that initScenes
 * creates; the task manager and web service start after that. Model callbacks that need the user,
 * such as approving an access token or choosing a key container, run on the FX application thread
 * through Platform.runLater while the calling thread waits for the answer. Locale changes are
 * passed on to every scene controller.
 */
package com.lorrivel.sjwsa.ui;

import com.lorrivel.sjwsa.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Pair;
import javafx.util.StringConverter;

public class PrimarySceneCtrl extends GeneralCtrl {

    //----- {{{: Fields
    public static KeyGenerationCtrl keyGenerationCtrl;

    private Node loginScene;
    private Node operatingScene;
    private Node helpScene;
    private OperationSceneCtrl operationCtrl;
    private LoginSceneCtrl loginCtrl;
    /**
     * Created on first use and reused. localizationRoutine retitles it while it is hidden, so the
     * next opening gets a title in the new language.
     */
    private Dialog helpDlg;
    /**
     * Changed only by onLogin and onLogout. The model listeners in initScenes read it to skip a
     * login when already authorized and a logout when already unauthorized.
     */
    private ApplicationState state = ApplicationState.UNAUTHORIZED;
    //----- }}}

    //----- {{{: FXML Controls
    @FXML
    private BorderPane sceletonPane;
    @FXML
    private Label applicationTitleLbl;
    @FXML
    private Label aboutLbl;
    @FXML
    ComboBox<Language> languageCb;
    //----- }}}

    @Override
    @FXML
    protected final void initialize() {
        super.initialize();
        // Shows the localized name for the language code and falls back to the bare code, e.g.
        // "uk", if the lookup throws; no selection (null, while the items are refilled) shows
        // nothing. fromString throws if called.
        languageCb.setConverter(new StringConverter<Language>() {

            @Override
            public String toString(Language object) {
                try {
                    return getLocalizatedString(object.toString());
                } catch (Exception e) {
                    return object == null ? "" : object.toString();
                }
            }

            @Override
            public Language fromString(String string) {
                throw new UnsupportedOperationException();
            }

        });
        // Switches the resource locale to the chosen language, always with country UA, e.g. ENG
        // gives en_UA. Nothing changes when no item is selected.
        languageCb.addEventHandler(ActionEvent.ACTION, (event) -> {
            if (languageCb.getSelectionModel().getSelectedItem() == null) {
                return;
            }
            ResourceHelper.getInstance().setLocale(new Locale(languageCb.getSelectionModel().getSelectedItem().toString(), "UA"));
        });
        // initScenes must come first, since tuneStage calls loginCtrl, which initScenes creates.
        initScenes(); // Initialize all scenes
        tuneStage(); // Set initial stage form
        // Until someone logs in, the task manager runs with the empty dedicated crypto context
        // flag set; onLogin clears it.
        ServiceManager.getModel().setEmptyDedicatedCryptoContextFlag(true);
        ServiceManager.getTaskManager().start();
        // When start returns false, the warning names the model's HTTPS port as busy, and the
        // window still opens.
        if (!RestWebService.getInstance().start()) {
            // Show warning
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(primaryStage);
            alert.setTitle(UiHelper.getApplicationTitle());
            alert.setHeaderText(getLocalizatedString("cantRunWebService"));
            Label contentText = new Label(String.format(getLocalizatedString("networkPortBusy"), ServiceManager.getModel().getHttpsPort()));
            contentText.setWrapText(true);
            alert.getDialogPane().setContent(contentText);
            alert.showAndWait();
        }
    }

    /**
     * The language list is refilled and the item for the current locale language is selected, e.g.
     * locale language en selects ENG. A language outside the three leaves the combo box without a
     * value.
     */
    @Override
    public final void localizationRoutine() {
        applicationTitleLbl.setText(getLocalizatedString("applicationTitleLbl"));
        aboutLbl.setText(getLocalizatedString("aboutLbl"));
        primaryStage.setTitle(UiHelper.getApplicationTitle());
        languageCb.getItems().clear();
        for (Language l : Language.values()) {
            languageCb.getItems().add(l);
        }
        Locale locale = ResourceHelper.getInstance().getLocale();
        Language lang = Language.getItemByString(locale.getLanguage());
        if (lang != null) {
            languageCb.setValue(lang);
        }
        // Only a hidden dialog is retitled; one that is still showing keeps its title.
        if (null != helpDlg) {
            if (!helpDlg.isShowing()) {
                helpDlg.setTitle(getLocalizatedString("aboutLbl"));
            }
        }
    }

    /**
     * Shows a blocking confirmation and returns true only when OK is pressed. Because it calls
     * showAndWait, it must run on the FX application thread; the approver registered in initScenes
     * arranges this through a FutureTask.
     */
    public boolean approveAccessToken(IAccessTokenDescription aTokenDescription) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(primaryStage);
        alert.initStyle(StageStyle.DECORATED);
        // Set texts
        alert.setTitle(UiHelper.getApplicationTitle());
        alert.setHeaderText(aTokenDescription.getGeneralDescription());
        // Setup content area and resize dialog
        if (Util.isEmptyOrNull(aTokenDescription.getExtendedDescription())) {
            alert.getDialogPane().setPrefWidth(550);
            Label contentText = new Label(getLocalizatedString("personalKeyPermission"));
            contentText.setWrapText(true);
            alert.getDialogPane().setContent(contentText);
        } else {
            alert.getDialogPane().setPrefWidth(aTokenDescription.getPrefViewWidth());
            alert.getDialogPane().setPrefHeight(aTokenDescription.getPrefViewHeight());
            alert.getDialogPane().setMinWidth(aTokenDescription.getPrefViewWidth());
            alert.getDialogPane().setMinHeight(aTokenDescription.getPrefViewHeight());
            VBox vbox = new VBox(7);
            WebView webView = new WebView();
            String defaultStyle = "<style>\n"
                    + "body {\n"
                    + "    color: #888888;\n"
                    + "    font-family: Tahoma;\n"
                    + "    font-size: 10pt;\n"
                    + "}\n"
                    + "</style>";
            // JavaScript is turned off, so the description is rendered as markup only.
            webView.getEngine().setJavaScriptEnabled(false);
            webView.getEngine().loadContent(defaultStyle + aTokenDescription.getExtendedDescription());
            Label webViewLabel = new Label(getLocalizatedString("infoAboutSignedData"));
            Label contentTextLabel = new Label(getLocalizatedString("personalKeyPermission"));
            contentTextLabel.setMinHeight(50);
            contentTextLabel.setFont(Font.font("System", 12));
            contentTextLabel.setWrapText(true);
            vbox.getChildren().addAll(webViewLabel, webView, contentTextLabel);
            alert.getDialogPane().setContent(vbox);
        }
        ButtonType buttonTypeCancel = new ButtonType(getLocalizatedString("cancelLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(ButtonType.OK, buttonTypeCancel);
        ButtonBar buttonBar = (ButtonBar) alert.getDialogPane().lookup(".button-bar");
        // An empty button order lays the buttons out in the order they were added, so OK stays
        // before Cancel.
        buttonBar.setButtonOrder("");
        // Restore main window
        try {
            // Setting always-on-top around toFront raises the window over others without leaving
            // it pinned. The finally block minimizes the window again whatever the answer, and
            // also when an exception is thrown.
            primaryStage.setIconified(false);
            primaryStage.setAlwaysOnTop(true);
            primaryStage.toFront();
            primaryStage.setAlwaysOnTop(false);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() != ButtonType.OK) {
                return false;
            } else {
                return true;
            }
        } finally {
            primaryStage.setAlwaysOnTop(false);
            primaryStage.setIconified(true);
        }
    }

    /**
     * The task manager is stopped while the key storage, password and certificate are cleared and
     * the empty context flag is set, then restarted, so it resumes with no personal key. The login
     * scene is shown next. This also runs on the FX thread when the model reports an expired
     * uptime or an end to personal key use.
     */
    @FXML
    private void onLogout() {
        IModel m = ServiceManager.getModel();
        ITaskManager tm = ServiceManager.getTaskManager();
        tm.stop();
        m.setKeyStoragePassword("");
        m.setKeyStorage("");
        m.setKeyCertificate("");
        m.setEmptyDedicatedCryptoContextFlag(true);
        tm.start();
        // Rebuild stage
        state = ApplicationState.UNAUTHORIZED;
        tuneStage();
    }

    @FXML
    private void onShowHelp() {
        // The dialog is built once and takes the help scene's topContentVbox node as its content.
        if (helpDlg == null) {
            helpDlg = new Dialog();
            helpDlg.setTitle(getLocalizatedString("aboutLbl"));
            helpDlg.initOwner(primaryStage);
            helpDlg.getDialogPane().getStylesheets().clear();
            helpDlg.initModality(Modality.NONE);
            helpDlg.getDialogPane().setContent(helpScene.lookup("#topContentVbox"));
            helpDlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
        }
        // A non-modal showAndWait returns only when the dialog closes, and the main window stays
        // usable meanwhile; this check stops a second click from showing the dialog again.
        if (helpDlg.isShowing()) {
            return;
        }
        helpDlg.showAndWait();
    }

    /**
     * Refreshes the model's uptime timeout and restarts the task manager with the empty context
     * flag cleared, then shows the operating scene. Called after a successful login on the login
     * scene and when the model raises startUsingPersonalKeysProp.
     */
    private void onLogin() {
        ISjwsaModel sjwsaModel = (ISjwsaModel) ServiceManager.getModel();
        ITaskManager tm = ServiceManager.getTaskManager();
        sjwsaModel.updateUptimeTimeout();
        tm.stop();
        sjwsaModel.setEmptyDedicatedCryptoContextFlag(false);
        tm.start();
        state = ApplicationState.AUTHORIZED;
        tuneStage();
    }

    /**
     * Show the scene matching the current application state
     */
    private void tuneStage() {
        switch (state) {
            case AUTHORIZED:
                buildAuthorized();
                break;
            case UNAUTHORIZED:
                buildUnauthorized();
                break;
            default:
                break;
        }
    }

    /**
     * updateScene runs before the scene is placed, so the certificate details are read again each
     * time the operating scene is shown.
     */
    private void buildAuthorized() {
        operationCtrl.updateScene();
        sceletonPane.setCenter(operatingScene);
    }

    private void buildUnauthorized() {
        loginCtrl.updateScene();
        sceletonPane.setCenter(loginScene);
    }

    /**
     * Handles a window close request. Complete stops the web service, task manager and model in
     * that order and ends the process; Cancel consumes the event so the window stays open.
     */
    void preCloseApplication(WindowEvent aEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(primaryStage);
        alert.initStyle(StageStyle.DECORATED);
        // Set texts
        alert.setTitle(UiHelper.getApplicationTitle());
        alert.setHeaderText(getLocalizatedString("appExitAlertMsg1"));
        Label contentText = new Label(getLocalizatedString("appExitAlertMsg2"));
        contentText.setWrapText(true);
        alert.getDialogPane().setContent(contentText);
        ButtonType buttonTypeComplete = new ButtonType(getLocalizatedString("completeLbl"));
        ButtonType buttonTypeCancel = new ButtonType(getLocalizatedString("cancelLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(buttonTypeComplete, buttonTypeCancel);
        ButtonBar buttonBar = (ButtonBar) alert.getDialogPane().lookup(".button-bar");
        buttonBar.setButtonOrder("");
        alert.showAndWait().ifPresent(response -> {
            if (response == buttonTypeComplete) {
                RestWebService.getInstance().stop();
                ServiceManager.getTaskManager().stop();
                ServiceManager.getModel().stop();
                Platform.exit();
                System.exit(0);
            } else {
                aEvent.consume();
            }
        });
    }

    /**
     * Each scene is loaded from an FXML file on the classpath. An IOException becomes a
     * RuntimeException, so a failed load stops initialize. For the log and key-generation scenes
     * only the controllers are kept.
     */
    private void initScenes() {
        // Log
        FXMLLoader logSceneLoader = new FXMLLoader();
        ISjwsaModel m = (ISjwsaModel) ServiceManager.getModel();
        logSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/log-scene.fxml"));
        try {
            logSceneLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        LogSceneCtrl logCtrl = logSceneLoader.getController();
        // Login
        FXMLLoader loginSceneLoader = new FXMLLoader();
        loginSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/login-scene.fxml"));
        try {
            loginScene = loginSceneLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        loginCtrl = loginSceneLoader.getController();
        // The login and operating scenes report back through handlers keyed by their ActionId
        // numbers.
        loginCtrl.setActionHandler(LoginSceneCtrl.ActionId.LOGIN_SUCCESS.getId(), () -> {
            PrimarySceneCtrl.this.onLogin();
        });
        loginCtrl.setActionHandler(LoginSceneCtrl.ActionId.SHOW_SERVICE_LOG.getId(), () -> {
            logCtrl.showServiceLogDlg();
        });
        // Operating
        FXMLLoader operationSceneLoader = new FXMLLoader();
        operationSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/operating-scene.fxml"));
        try {
            operatingScene = operationSceneLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        operationCtrl = operationSceneLoader.getController();
        operationCtrl.setActionHandler(OperationSceneCtrl.ActionId.TERMINATE_USE_PERSONAL_KEY.getId(), () -> {
            PrimarySceneCtrl.this.onLogout();
        });
        operationCtrl.setActionHandler(OperationSceneCtrl.ActionId.SHOW_SERVICE_LOG.getId(), () -> {
            logCtrl.showServiceLogDlg();
        });
        // Help
        FXMLLoader helpSceneLoader = new FXMLLoader();
        helpSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/help-scene.fxml"));
        try {
            helpScene = helpSceneLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        HelpSceneCtrl helpSceneCtrl = helpSceneLoader.getController();
        // KeyGeneration
        FXMLLoader keyGenerationSceneLoader = new FXMLLoader();
        keyGenerationSceneLoader.setLocation(getClass().getClassLoader().getResource("ui-fx-ctrl/keygeneration-scene.fxml"));
        try {
            keyGenerationSceneLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        keyGenerationCtrl = keyGenerationSceneLoader.getController();
        // Register access token approver
        m.registerAccessTokenApprover((tokendescription) -> {
            FutureTask<Boolean> f = new FutureTask<>(() -> {
                return approveAccessToken(tokendescription);
            });
            Platform.runLater(f); // UI elements must be manipulated on the FX application thread
            try {
                // Blocks until the task is finished
                return f.get();
            } catch (Exception e) {
                LoggerHelper.getLogger().error(e.getMessage());
                return false;
            }
        });
        // Works like the approver: the calling thread waits for the path and password pair and
        // gets an empty Optional if the task fails.
        m.registerKeysGenerationRequester((data) -> {
            FutureTask<Optional<Pair<String, String>>> f = new FutureTask<>(() -> {
                try {
                    // Restore main window
                    primaryStage.setIconified(false);
                    primaryStage.setAlwaysOnTop(true);
                    primaryStage.toFront();
                    primaryStage.setAlwaysOnTop(false);
                    return keyGenerationCtrl.getContainerPathAndPassword();
                } finally {
                    primaryStage.setAlwaysOnTop(false);
                    primaryStage.setIconified(true);
                }
            });
            Platform.runLater(f); // UI elements must be manipulated on the FX application thread
            Optional<Pair<String, String>> result = Optional.empty();
            try {
                result = f.get();
            } catch (Exception e) {
                LoggerHelper.getLogger().error(e.getMessage());
            }
            return result;
        });
        // Add state synchronization mechanism
        m.addStateChangeListener("serviceUptimeExpiredProp", (e) -> {
            if ((boolean) e.getNewValue() && (state == ApplicationState.AUTHORIZED)) {
                Platform.runLater(() -> {
                    onLogout();
                });
            }
        });
        m.addStateChangeListener("terminateUsingPersonalKeysProp", (e) -> {
            if ((boolean) e.getNewValue() && (state == ApplicationState.AUTHORIZED)) {
                Platform.runLater(() -> {
                    onLogout();
                });
            }
        });
        m.addStateChangeListener("startUsingPersonalKeysProp", (e) -> {
            if ((boolean) e.getNewValue() && (state == ApplicationState.UNAUTHORIZED)) {
                Platform.runLater(() -> {
                    onLogin();
                });
            }
        });
        // Add locale external controllers to locale change listener
        ResourceHelper.getInstance().addLocaleChangeListener((e) -> {
            Platform.runLater(() -> {
                loginCtrl.localizationRoutine();
                logCtrl.localizationRoutine();
                operationCtrl.localizationRoutine();
                helpSceneCtrl.localizationRoutine();
                keyGenerationCtrl.localizationRoutine();
                localizationRoutine();
            });
        });
        // A true popupUi value restores the window and raises it to the front, in the same way as
        // the approval dialog does.
        m.addStateChangeListener("popupUi", (e) -> {
            if ((boolean) e.getNewValue()) {
                Platform.runLater(() -> {
                    primaryStage.setIconified(false);
                    primaryStage.setAlwaysOnTop(true);
                    primaryStage.toFront();
                    primaryStage.setAlwaysOnTop(false);
                });
            }
        });
    }

    //----- {{{: Enumerations
    enum ApplicationState {

        UNAUTHORIZED,
        AUTHORIZED;
    }

    /**
     * Languages offered in the combo box. toString gives the code, which serves both as the locale
     * language and as the resource key for the displayed name.
     */
    enum Language {

        UKR(1, "uk"),
        RUS(2, "ru"),
        ENG(3, "en");

        private final int id;
        private final String text;

        private Language(int aId, String aCaption) {
            id = aId;
            text = aCaption;
        }

        @Override
        public String toString() {
            return text;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns the item whose code equals aString, e.g. ru gives RUS, or null when none
         * matches; aString must not be null.
         */
        public static Language getItemByString(String aString) {
            for (Language item : values()) {
                if (aString.equals(item.toString())) {
                    return item;
                }
            }
            return null;
        }

    }
    //----- }}}

}
