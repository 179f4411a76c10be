/*
 * Shows a modal dialog that edits two stored settings: a path to a public keys table and a private
 * key identifier. The constructor builds the form first and then loads the stored values into its
 * text fields, so that order must stay. OK validates the trimmed inputs, saves them through
 * NbuPropertiesService and closes. Cancel, or Escape, closes without saving.
 */
package com.jalrero.cloud.barscryptor.client.ui.stage;

import com.jalrero.cloud.barscryptor.client.dto.NbuCertificate;
import com.jalrero.cloud.barscryptor.client.service.NbuPropertiesService;
import com.jalrero.cloud.barscryptor.client.service.impl.NbuPropertiesServiceImpl;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;
import com.jalrero.cloud.barscryptor.client.utils.FileUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SettingsDialogWindow {
    private Stage stage;
    private final double stageWidth = 400;
    private final double stageHeight = 200;
    private TextField nbuPublicKeysPath;
    private TextField nbuPrivateKeyName;
    private NbuPropertiesService nbuPropertiesService;

    public SettingsDialogWindow() {
        createStage();
        loadProperties();
    }

    /**
     * The service created here is also used by the OK handler. It is always set before any click,
     * because the constructor calls this method.
     */
    private void loadProperties() {
        nbuPropertiesService = new NbuPropertiesServiceImpl();
        NbuCertificate properties = nbuPropertiesService.loadProperties();
        nbuPublicKeysPath.setText(properties.getPublicKeyPath());
        nbuPrivateKeyName.setText(properties.getPrivateKeyName());
    }

    private void createStage() {
        stage = new Stage();
        stage.setWidth(stageWidth);
        stage.initStyle(StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setHeight(stageHeight);
        stage.setScene(new Scene(createFormPane()));
        stage.setTitle("Параметри підпису НБУ");
        stage.toFront();
        stage.setResizable(false);
    }

    private GridPane createFormPane() {
        GridPane gridPane = new GridPane();
        Label nbuPublicKeysPathLabel = new Label("Шлях до таблиці відкритих ключів");
        nbuPublicKeysPathLabel.setWrapText(true);
        nbuPublicKeysPath = new TextField();
        nbuPublicKeysPath.setPrefWidth(150);
        Label nbuPrivateKeyNameLabel = new Label("Ідентифікатор закритого ключа");
        nbuPrivateKeyNameLabel.setWrapText(true);
        nbuPrivateKeyName = new TextField();
        nbuPrivateKeyName.setPrefWidth(150);
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(new Insets(10, 10, 10, 10));
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        Button okButton = new Button("OK");
        okButton.setPrefSize(70, 20);
        okButton.setDefaultButton(true);
        // Invalid input keeps the dialog open after isFormValid shows its error. Valid input is
        // saved trimmed, so surrounding spaces are never stored.
        okButton.setOnAction(event -> {
            if (isFormValid()) {
                nbuPropertiesService.saveProperties(NbuCertificate.builder()
                        .privateKeyName(nbuPrivateKeyName.getText().trim())
                        .publicKeyPath(nbuPublicKeysPath.getText().trim())
                        .build());
                stage.close();
            }
        });
        Button cancelButton = new Button("Cancel");
        // As the cancel button it also responds to Escape, closing without saving.
        cancelButton.setCancelButton(true);
        cancelButton.setPrefSize(70, 20);
        cancelButton.setOnAction(event -> stage.close());
        HBox buttons = new HBox(okButton, cancelButton);
        buttons.setStyle("-fx-padding: 5 10 10 10");
        buttons.setSpacing(10);
        buttons.setAlignment(Pos.BASELINE_RIGHT);
        gridPane.add(nbuPublicKeysPathLabel, 0, 0);
        gridPane.add(nbuPublicKeysPath, 1, 0);
        gridPane.add(nbuPrivateKeyNameLabel, 0, 1);
        gridPane.add(nbuPrivateKeyName, 1, 1);
        gridPane.add(buttons, 1, 2);
        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(50);
        gridPane.getColumnConstraints().addAll(column1);
        ColumnConstraints column2 = new ColumnConstraints();
        column1.setPercentWidth(50);
        gridPane.getColumnConstraints().addAll(column1, column2);
        return gridPane;
    }

    private boolean isFormValid() {
        // The identifier must be non-null and at least 6 characters after trimming; for example, "
        // abc12 " trims to 5 characters and is rejected.
        if (nbuPrivateKeyName.getText() == null || nbuPrivateKeyName.equals("") || nbuPrivateKeyName.getText().trim().length() < 6) {
            DialogUtils.errorDialog("Не коректно заповнено Ідентифікатор таємного ключа");
            return false;
        }
        // The trimmed path goes to FileUtils.isPathValid; a false result shows an error and keeps
        // the dialog open.
        if (!FileUtils.isPathValid(nbuPublicKeysPath.getText().trim())) {
            DialogUtils.errorDialog("Введений шлях не знайдено");
            return false;
        }
        return true;
    }


    /**
     * Blocks the caller until OK or Cancel closes the modal stage.
     */
    public void showAndWait() {
        stage.showAndWait();
    }
}
