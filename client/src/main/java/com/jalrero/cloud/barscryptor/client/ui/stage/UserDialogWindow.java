/*
 * Shows a modal, undecorated PIN prompt for signing and stores the entered PIN on the shared
 * current user before calling CertUtils.getContainer. askForPinIfNeeded is the entry point: it
 * first takes a PIN from the silent property, then reuses a cached PIN set at most
 * FORGOT_PIN_TIMEOUT minutes ago, and only otherwise builds the window and blocks in showAndWait.
 * The constructor builds the layout through getGridPane, which reads the incoming signature type
 * and wires up OK and Cancel. OK runs validateForm, whose isValid flag decides whether the PIN is
 * stored; Cancel, or a close request before a valid form, marks the SignDataInfo as CANCELED.
 */
package com.jalrero.cloud.barscryptor.client.ui.stage;

import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.DigitalSignatureType;
import com.jalrero.cloud.barscryptor.client.dto.enums.KeyStoreType;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.service.impl.LocalizationServiceImpl;
import com.jalrero.cloud.barscryptor.client.utils.PropertiesLoader;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserDialogWindow {
  /**
   * Minutes a stored PIN stays reusable; the comparison is inclusive, so a PIN set exactly 5
   * minutes ago still counts.
   */
  private static final long FORGOT_PIN_TIMEOUT = 5;

  /**
   * Request being prompted for; the dialog writes CANCELED or ERROR into its status.
   */
  private SignDataInfo signDto;
  private Stage stage;

  private TextField keyIdTextField;
  private PasswordField keyPasswordTextField;
  private ComboBox<DigitalSignatureType> signatureTypeComboBox;
  private ComboBox<KeyStoreType> keyStoreTypeComboBox;

  /**
   * Set only by validateForm once every check passes and never cleared afterwards; the OK handler
   * and the close handler both read it.
   */
  private boolean isValid = false;
  private LocalizationService localizationService;
  /**
   * Scene coordinates of the last mouse press, used to keep the grabbed point under the cursor
   * while dragging.
   */
  private double xOffset = 0;
  private double yOffset = 0;

  /**
   * Building the grid first fills the field references used by the handlers and showAndWait; an
   * invalid signature type throws from here, so no window is shown.
   */
  private UserDialogWindow(SignDataInfo signDto) {
    localizationService = new LocalizationServiceImpl();
    this.signDto = signDto;
    stage = new Stage();
    stage.setResizable(false);

    Pane pane = getGridPane();
    Scene scene = new Scene(pane, 250, 135);
    stage.setScene(scene);
    stage.getIcons().add(new Image("bcc-small.jpg"));
    stage.initStyle(StageStyle.UNDECORATED);
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.centerOnScreen();
    /* drag the undecorated window by its x and y coordinates */
    stage.getScene().getRoot().setOnMousePressed(event -> {
      xOffset = event.getSceneX();
      yOffset = event.getSceneY();
    });

    stage.getScene().getRoot().setOnMouseDragged(event -> {
      // Example: a press at scene (40, 10) followed by a drag to screen (500, 300) moves the stage
      // to (460, 290).
      stage.setX(event.getScreenX() - xOffset);
      stage.setY(event.getScreenY() - yOffset);
    });
    // Stage.close() called by the buttons does not raise this event, so Cancel sets CANCELED
    // itself; this handler covers closes requested from outside the dialog.
    stage.setOnCloseRequest(event -> {
      if (!this.isValid) {
        signDto.setStatus(OperationStatus.CANCELED);
      }}
    );
    pane.getStylesheets().add(getClass().getResource("/style/style.css").toExternalForm());
    pane.getStyleClass().add("custom-dialog");
  }

  /**
   * Blocks the caller until a PIN is available or the dialog closes; the outcome reaches other
   * code only through CurrentUser and the status of signDataInfo.
   */
  public static void askForPinIfNeeded(SignDataInfo signDataInfo) {
    LocalDateTime now = LocalDateTime.now();
    Properties properties = PropertiesLoader.loadProperties();
    String silent = properties.getProperty("silent");
    String pin = silent != null ? silent.trim() : null;
    // A non-blank silent property skips all prompting; blankness is judged on the trimmed value,
    // while the raw property value is what gets stored.
    if (pin != null && pin.length() > 0) {
      CurrentUser.INSTANCE.get().setPassword(silent);
      CurrentUser.INSTANCE.get().setPasswordLastSet(LocalDateTime.now());
      CertUtils.getContainer();
      return;
    }
    // Example: a PIN set at 10:00:00 is reused at 10:05:59, since the whole minutes between are 5,
    // but at 10:06:00 the count is 6 and the dialog opens. A missing PIN or timestamp also opens
    // it.
    if (CurrentUser.INSTANCE.get().getPassword() != null
            && CurrentUser.INSTANCE.get().getPasswordLastSet() != null
            && ChronoUnit.MINUTES.between(CurrentUser.INSTANCE.get().getPasswordLastSet(), now) <= FORGOT_PIN_TIMEOUT) {
      CertUtils.getContainer();
    } else {
      // Clearing first means a cancelled or closed dialog leaves no earlier PIN on the user.
      CurrentUser.INSTANCE.get().setPassword(null);
      UserDialogWindow userDialogWindow = new UserDialogWindow(signDataInfo);
      userDialogWindow.showAndWait();
    }
  }

  private Pane getGridPane() {
    GridPane gridPane = new GridPane();

    Label keyIdTextFieldLabel;
    keyIdTextField = new TextField();
    keyIdTextField.setPrefWidth(150);
    // Starts disabled; only a later switch to NBU_PUBLIC_KEY in the listener below enables it.
    keyIdTextField.setDisable(true);
    keyIdTextFieldLabel = new Label("Key identifier:");

    Label keyPasswordTextFieldLabel;
    keyPasswordTextField = new PasswordField();
    keyPasswordTextField.setPrefWidth(150);
    keyPasswordTextFieldLabel = new Label(localizationService.getResourceBundle().getString("enterPin"));

    Label signatureTypeComboBoxLabel;
    signatureTypeComboBox = new ComboBox<>();
    DigitalSignatureType signatureType = getIncomingDigitalSignatureType();

    // The list always holds exactly one type, taken from the request, so the selection below
    // always happens.
    signatureTypeComboBox.setItems(FXCollections.observableArrayList(Collections.singletonList(signatureType)));
    if (signatureTypeComboBox.getItems().size() > 0) {
      signatureTypeComboBox.getSelectionModel().select(0);
    }
    signatureTypeComboBox.setPrefWidth(200);
    signatureTypeComboBoxLabel = new Label("Signature type:");

    Label keyStoreTypeComboBoxLabel;
    keyStoreTypeComboBox = new ComboBox<>();
    // Lists every KeyStoreType with the first one preselected; validateForm only requires that
    // something is selected.
    keyStoreTypeComboBox.setItems(FXCollections.observableArrayList(KeyStoreType.values()));
    if (keyStoreTypeComboBox.getItems().size() > 0) {
      keyStoreTypeComboBox.getSelectionModel().select(0);
    }
    keyStoreTypeComboBox.setPrefWidth(200);
    keyStoreTypeComboBoxLabel = new Label("Token type:");

    // Attached after the initial selection, so it reacts only to later changes, not to the
    // preselected type.
    signatureTypeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        boolean disabled = true;
        if (DigitalSignatureType.NBU_PUBLIC_KEY.equals(newValue)) {
          disabled = false;
        }
        keyIdTextField.setDisable(disabled);
      }
    });

    Button okButton;
    okButton = new Button("OK");
    okButton.setPrefSize(70, 20);
    okButton.setDefaultButton(true);
    // The PIN is stored and the stage closed only when validation passes; otherwise the click does
    // nothing and the dialog stays open.
    okButton.setOnAction(event -> {
      validateForm();
      if (isValid) {
        CurrentUser.INSTANCE.get().setPassword(keyPasswordTextField.getText());
        CurrentUser.INSTANCE.get().setPasswordLastSet(LocalDateTime.now());
        CertUtils.getContainer();
        stage.close();
      }
    });

    Button cancelButton;
    cancelButton = new Button("Cancel");
    cancelButton.setCancelButton(true);
    cancelButton.setPrefSize(70, 20);
    cancelButton.setOnAction(event -> {
      signDto.setStatus(OperationStatus.CANCELED);
      stage.close();
    });

    HBox buttons;

    buttons = new HBox(okButton, cancelButton);
    buttons.setStyle("-fx-padding: 5 10 10 10");
    buttons.setSpacing(10);
    buttons.setAlignment(Pos.BASELINE_RIGHT);

    ColumnConstraints column1 = new ColumnConstraints();
    column1.setPercentWidth(100);
    // A single column at full width, so each row added below spans the whole dialog.
    gridPane.getColumnConstraints().addAll(column1);
    GridPane.setHalignment(buttons, HPos.RIGHT);

    Label titleLabel = new Label(localizationService.getResourceBundle().getString("enterPin"));
    titleLabel.setStyle("-fx-text-fill: white");
    HBox title = new HBox(titleLabel);
    title.getStyleClass().add("custom-dialog-title");

    gridPane.add(title, 0, 1);

    HBox passwordBox = new HBox(keyPasswordTextField);
    passwordBox.setStyle("-fx-padding: 10");
    keyPasswordTextField.setStyle("-fx-padding: 10");
    keyPasswordTextField.setPrefWidth(230);

    gridPane.add(passwordBox, 0, 2);
    gridPane.add(buttons, 0, 3);

    return gridPane;
  }

  /**
   * Maps the numeric type from the request: 0 gives NBU_PUBLIC_KEY, 1 and 2 give PKCS11. Any other
   * value marks the request ERROR before throwing, so the failure is also visible in its status.
   */
  private DigitalSignatureType getIncomingDigitalSignatureType() {
    DigitalSignatureType signatureType;
    switch (signDto.getSignatureType()) {
      case 0:
        signatureType = DigitalSignatureType.NBU_PUBLIC_KEY;
        break;
      case 1:
      case 2:
        signatureType = DigitalSignatureType.PKCS11;
        break;
      default:
        signDto.setStatus(OperationStatus.ERROR);
        throw new RuntimeException("A signature type is not correct");
    }
    return signatureType;
  }

  /**
   * Each failed check returns early and leaves isValid untouched; the key identifier is required
   * only while its field is enabled, and an empty PIN always fails.
   */
  private void validateForm() {
    if (!keyIdTextField.isDisable() && (keyIdTextField.getText() == null || keyIdTextField.getText().equals(""))) {
      return;
    }

    if (keyPasswordTextField.getText() == null || keyPasswordTextField.getText().equals("")) {
      return;
    }

    if (signatureTypeComboBox.getSelectionModel().getSelectedItem() == null) {
      return;
    }

    if (keyStoreTypeComboBox.getSelectionModel().getSelectedItem() == null) {
      return;
    }

    isValid = true;
  }

  /**
   * Focus is requested before showing so the PIN field is ready for typing; stage.showAndWait
   * blocks until OK, Cancel or a close request ends the dialog.
   */
  public void showAndWait() {
    keyPasswordTextField.requestFocus();
    stage.toFront();
    stage.setAlwaysOnTop(true);
    stage.showAndWait();
  }
}
