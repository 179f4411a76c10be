/*
 * Controller of the key-generation FXML pane, which is reused as the content of a dialog on every
 * key-generation request. The FXML injects the labels and fields. localizationRoutine relabels
 * them from the controller's resources, and onContainerPathChooser fills the path from a save
 * dialog. getContainerPathAndPassword loops the dialog until the input passes its checks or the
 * user cancels. Everything must run on the JavaFX thread; App calls it through onFxThread.
 */
package com.lorrivel.sjwsa.ui;

import java.io.File;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.util.Pair;

/**
 * Asks where to write a new key container and its password (twice), for key generation.
 */
public class KeyGenerationCtrl extends GeneralCtrl {

    @FXML
    private Node keyGenerationPane;
    @FXML
    private Label titleLbl;
    @FXML
    private Label containerPathLbl;
    @FXML
    private TextField containerPath;
    @FXML
    private Label passwordLbl;
    @FXML
    private PasswordField password;
    @FXML
    private Label passwordConfirmLbl;
    @FXML
    private PasswordField passwordConfirm;

    @Override
    @FXML
    protected final void initialize() {
        super.initialize();
    }

    @Override
    public void localizationRoutine() {
        titleLbl.setText(getLocalizatedString("titleLbl"));
        containerPathLbl.setText(getLocalizatedString("containerPathLbl"));
        passwordLbl.setText(getLocalizatedString("passwordLbl"));
        passwordConfirmLbl.setText(getLocalizatedString("passwordConfirmLbl"));
    }

    /**
     * Wired from the FXML. A cancelled save dialog returns null and leaves the path field as it
     * was.
     */
    @FXML
    private void onContainerPathChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getLocalizatedString("containerPathLbl"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PFX", "*.pfx"));
        Optional.ofNullable(fileChooser.showSaveDialog(primaryStage)).map(File::getAbsolutePath).ifPresent(containerPath::setText);
    }

    /**
     * Shows the dialog (on the JavaFX thread) until the user cancels or enters a path and the same
     * non-empty password twice; the answer is the path and the password.
     */
    public Optional<Pair<String, String>> getContainerPathAndPassword() {
        // Both password fields are cleared so an earlier answer is never reused. The container
        // path keeps its previous value.
        password.clear();
        passwordConfirm.clear();
        ButtonType cancel = new ButtonType(getLocalizatedString("cancelLbl"), ButtonBar.ButtonData.CANCEL_CLOSE);
        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.initOwner(primaryStage);
        dlg.setTitle(UiHelper.getApplicationTitle());
        // The same pane is moved into each new dialog.
        dlg.getDialogPane().setContent(keyGenerationPane);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, cancel);
        // The loop repeats only while OK is pressed. Cancelling or closing the window yields an
        // empty result and leaves the loop.
        while (dlg.showAndWait().filter(b -> b == ButtonType.OK).isPresent()) {
            // The checks run in order, and the first one that fails names the localized message
            // key. An empty path together with an empty password reports only emptyContainerPath.
            // A password "a" with confirmation "b" reports passwordsDiffer.
            String error = containerPath.getText().isEmpty() ? "emptyContainerPath"
                    : password.getText().isEmpty() ? "emptyPassword"
                    : !password.getText().equals(passwordConfirm.getText()) ? "passwordsDiffer" : null;
            if (error == null) {
                return Optional.of(new Pair<>(containerPath.getText(), password.getText()));
            }
            // After the warning closes, the dialog reopens with the values the user entered.
            Alert alert = new Alert(Alert.AlertType.WARNING, getLocalizatedString(error));
            alert.initOwner(primaryStage);
            alert.setHeaderText(null);
            alert.showAndWait();
        }
        return Optional.empty();
    }
}
