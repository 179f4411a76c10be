/*
 * JavaFX controller for a login scene. The user picks a key container (a file or a token), an
 * optional certificate file, a password and a CA configuration. On OK these values are written
 * into the shared model from ServiceManager, the configured proxy is probed, a crypto context is
 * created and certificate maintenance runs; a successful outcome is reported through
 * performActionHandler. Up to five recent container and certificate paths are kept in text files
 * under "sjwsa" in java.io.tmpdir, and the last folder used in a file chooser is kept in user
 * preferences. updateScene derives which controls are enabled from the selected CA's manufacturer
 * and the certificate checkbox.
 */
package com.lorrivel.sjwsa.ui;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.certmaintenance.FxMaintenanceDialog;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificateMaintainer;
import com.lorrivel.x509.rest.common.certmaintenance.SimpleCertificateMaintainer;
import com.lorrivel.x509.rest.common.core.EManufacturer;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

public class LoginSceneCtrl extends GeneralCtrl {

  /**
   * Both file names are resolved inside the "sjwsa" folder under java.io.tmpdir, and each file
   * stores one path per line in display order.
   */
  private final static String CONTAINER_PATH_TMP_FILE = "container-paths.tmp";
  private final static String CERTIFICATE_PATH_TMP_FILE = "certificate-paths.tmp";
  /**
   * Preferences key for the parent folder of the last chosen file, shared by the container and
   * certificate choosers so both open in the same place.
   */
  private final static String LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER = "loginController.lastPickedContainerCertificateFolder";
  /**
   * Cap on remembered paths per combo box: new picks go to index 0 and anything beyond this count
   * is cut from the end.
   */
  private final static int MAX_ITEM_IN_LISTBOX = 5;

  /**
   * Raw combo box whose items are path strings; values are read back through toString.
   */
  @FXML
  private ComboBox containerPath;
  @FXML
  private ComboBox certificatePath;
  @FXML
  private Button certificatePathButton;
  @FXML
  private PasswordField containerPassword;
  @FXML
  private ComboBox<ContainerType> containerType;
  @FXML
  private ComboBox<INamedConfig> availableCa;
  @FXML
  private ImageView passwordEye;
  @FXML
  private Label centerTitleLbl;
  @FXML
  private Label containerPathLbl;
  @FXML
  private Label certificatePathLbl;
  @FXML
  private Label containerTypeLbl;
  @FXML
  private Label containerPasswordLbl;
  @FXML
  private Button containerPathBtn;
  @FXML
  private Label availableCaLbl;
  @FXML
  private Button cancelBtn;
  @FXML
  private Button showLogBtn;
  @FXML
  private CheckBox certificatePathFlag;

  private PasswordFieldSkin passwordFieldSkin;
  /**
   * Holds the chosen type apart from the combo box because adjustContainerTypeControl clears and
   * refills the items, which drops the selection; the selection is restored from this field.
   */
  private ContainerType currentContainerType;
  /**
   * Backing list for the token dialog, refilled from the connected tokens just before each
   * showing.
   */
  private final ObservableList<String> tokenPaths = FXCollections.observableArrayList();
  /**
   * Created lazily on the first token pick and reused afterwards.
   */
  private Dialog tokenPathDlg;
  /**
   * Mirrors the certificate checkbox, but updateScene applies it only when the selected CA's
   * manufacturer is IIT.
   */
  private boolean certificatePathEnabled = false;

  /**
   * Numeric codes handed to performActionHandler to tell the enclosing application what the scene
   * requests.
   */
  enum ActionId {
    LOGIN_SUCCESS(1), CANCEL_LOGIN(2), SHOW_SERVICE_LOG(3);

    private final int id;

    ActionId(int aId) {
      this.id = aId;
    }

    public int getId() {
      return id;
    }
  }

  @Override
  @FXML
  protected final void initialize() {
    // The base initialization runs first, so the inherited state used below, such as localized
    // string lookup, is set up before the controls are configured.
    super.initialize();
    // Shows the localized name of each container type, and falls back to the enum name if the
    // lookup throws; no selection (null, while the items are refilled) shows nothing.
    containerType.setConverter(new StringConverter<ContainerType>() {
      @Override
      public String toString(ContainerType object) {
        try {
          return getLocalizatedString(object.toString());
        } catch (Exception e) {
          return object == null ? "" : object.toString();
        }
      }

      @Override
      public ContainerType fromString(String string) {
        throw new UnsupportedOperationException();
      }
    });
    // Refilling the items fires actions with no selection; those are ignored so the remembered
    // type survives.
    containerType.addEventHandler(ActionEvent.ACTION, e -> {
      if (containerType.getSelectionModel().getSelectedItem() == null) {
        return;
      }
      currentContainerType = containerType.getSelectionModel().getSelectedItem();
    });
    // FILE is the starting type, and adjustContainerTypeControl restores it once the items are
    // rebuilt.
    currentContainerType = ContainerType.FILE;
    containerType.setValue(currentContainerType);

    // The CA list is filled once. Picking an entry switches the model's current CA and re-runs
    // updateScene, because the manufacturer decides whether the certificate controls are usable.
    availableCa.getItems().addAll(ServiceManager.getModel().getCaConfigCollection());

    availableCa.addEventHandler(ActionEvent.ACTION, e -> {
      INamedConfig c = availableCa.getSelectionModel().getSelectedItem();
      if (c == null) {
        return;
      }
      ServiceManager.getModel().setCurrentCaConfig(c.getId());
      updateScene();
    });
    availableCa.setValue(ServiceManager.getModel().getSelectedCaConfig());

    certificatePathFlag.addEventHandler(ActionEvent.ACTION, e -> {
      certificatePathEnabled = certificatePathFlag.isSelected();
      updateScene();
    });

    // The custom skin lets the eye icon switch masking on and off without replacing the field.
    passwordFieldSkin = new PasswordFieldSkin(containerPassword);
    containerPassword.setSkin(passwordFieldSkin);
    // Stored paths are loaded before the first updateScene, which may then clear the certificate
    // value.
    initializeContainerPath();
    initializeCertificatePath();
    updateScene();
  }

  /**
   * Sets every control's enabled state. For an IIT CA, the certificate path controls follow the
   * checkbox and the value is cleared when they are off. For any other CA, all certificate
   * controls are disabled and cleared. Clearing matters because isInputValid skips a disabled
   * field and onOkButton stores whatever value remains. The container type items are also rebuilt
   * on each call.
   */
  void updateScene() {
    IModel m = ServiceManager.getModel();
    adjustContainerTypeControl();
    if (m.getSelectedCaConfig().getManufacturer().equals(EManufacturer.IIT.toString())) {
      certificatePath.setDisable(!certificatePathEnabled);
      if (!certificatePathEnabled) {
        certificatePath.setValue("");
      }
      certificatePathLbl.setDisable(!certificatePathEnabled);
      certificatePathButton.setDisable(!certificatePathEnabled);
      certificatePathFlag.setDisable(false);
    } else {
      certificatePath.setDisable(true);
      certificatePath.setValue("");
      certificatePathLbl.setDisable(true);
      certificatePathButton.setDisable(true);
      certificatePathFlag.setDisable(true);
    }
    containerPassword.setDisable(false);
    containerPasswordLbl.setDisable(false);
    containerPath.setDisable(false);
    containerPathLbl.setDisable(false);
    containerPathBtn.setDisable(false);
    availableCa.setDisable(false);
    // Re-selects the model's current CA so the combo box matches the model after
    // setCurrentCaConfig.
    availableCa.setValue(ServiceManager.getModel().getSelectedCaConfig());
    availableCaLbl.setDisable(false);
    passwordEye.setDisable(false);
    centerTitleLbl.setDisable(false);
  }

  /**
   * Uses the saved folder only if it is non-empty and still a directory; a deleted or never-saved
   * folder falls back to user.home.
   */
  private File getInitialCertContainerDirectory() {
    final Preferences pref = ServiceManager.getModel().getUserPreferencesNode();
    final String dir = pref.get(LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER, "");
    final boolean isGivenPathCorrect = !Util.isEmptyOrNull(dir)
        && Files.isDirectory(Paths.get(dir));
    return isGivenPathCorrect ? new File(dir) : new File(System.getProperty("user.home"));
  }

  /**
   * Returns the chosen file's absolute path, or empty if the dialog is cancelled; the parent
   * folder is remembered only when a file was chosen.
   */
  private Optional<String> getFilePath() {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(getLocalizatedString("openContainer"));
    fileChooser.setInitialDirectory(getInitialCertContainerDirectory());
    fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(getLocalizatedString("fileContainers"), "*.nctx", "*.NCTX",
            "*.dat",
            "*.DAT", "*.pfx", "*.PFX", "*.p12", "*.P12", "*.jks", "*.JKS", "*.zs2", "*.ZS2"),
        new FileChooser.ExtensionFilter(getLocalizatedString("allFiles"), "*.*"));
    Optional<File> file = Optional.ofNullable(fileChooser.showOpenDialog(primaryStage));
    file.ifPresent((f) -> {
      final Preferences pref = ServiceManager.getModel().getUserPreferencesNode();
      final String folder = f.getParent();
      if (folder != null) {
        pref.put(LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER, folder);
      }
    });
    return file.map(File::getAbsolutePath);
  }

  /**
   * The token list is re-queried on every call. The mode flag is true only for PKCS11A, and this
   * relies on a container type being selected because equals is called on the selection.
   */
  private Optional<String> getTokenPath() {
    if (tokenPathDlg == null) {
      tokenPathDlg = UiHelper.getTokenPathDialog(primaryStage, tokenPaths);
    }
    tokenPaths.clear();
    final boolean isActivePKCS11Mode = containerType.getSelectionModel().getSelectedItem()
        .equals(ContainerType.PKCS11A);
    tokenPaths.addAll(X509CryptoContainerHelper.getConnectedTokenList(isActivePKCS11Mode));
    return tokenPathDlg.showAndWait();
  }

  @FXML
  private void onContainerPathChooser() {
    Optional<String> resultPath = Optional.empty();
    // Any other container type leaves the result empty, so the path field is left unchanged.
    switch (currentContainerType) {
      case FILE:
        resultPath = getFilePath();
        break;
      case PKCS11P:
      case PKCS11A:
        resultPath = getTokenPath();
        break;
      default:
        break;
    }
    // A new path goes on top and the list is trimmed: with five items, a sixth makes six and
    // remove(5, 6) drops the oldest. An already listed path is only selected, with no reordering
    // or save. The save is deferred with runLater so it runs after this handler returns.
    resultPath.ifPresent(s -> {
      if (!containerPath.getItems().contains(s)) {
        containerPath.getItems().add(0, s);
        if (containerPath.getItems().size() > MAX_ITEM_IN_LISTBOX) {
          containerPath.getItems().remove(MAX_ITEM_IN_LISTBOX, containerPath.getItems().size());
        }
        Platform.runLater(this::saveContainerPaths);
      }
      containerPath.setValue(s);
    });
  }

  @FXML
  private void onCertificatePathChooser() {
    Optional<String> resultPath = Optional.empty();
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(getLocalizatedString("openCertificate"));
    fileChooser.setInitialDirectory(getInitialCertContainerDirectory());
    fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(getLocalizatedString("fileCertificate"), "*.cer", "*.CER",
            "*.crt", "*.CRT", "*.p7b", "*.P7B"),
        new FileChooser.ExtensionFilter(getLocalizatedString("allFiles"), "*.*"));
    Optional<File> file = Optional.ofNullable(fileChooser.showOpenDialog(primaryStage));
    resultPath = file.map(File::getAbsolutePath);
    resultPath.ifPresent(s -> {
      if (!certificatePath.getItems().contains(s)) {
        certificatePath.getItems().add(0, s);
        if (certificatePath.getItems().size() > MAX_ITEM_IN_LISTBOX) {
          certificatePath.getItems().remove(MAX_ITEM_IN_LISTBOX,
              certificatePath.getItems().size());
        }
        Platform.runLater(this::saveCertificatePaths);
      }
      certificatePath.setValue(s);

      final Preferences pref = ServiceManager.getModel().getUserPreferencesNode();
      final String folder = file.get().getParent();
      if (folder != null) {
        pref.put(LAST_PICKED_CONTAINER_CERTIFICATE_FOLDER, folder);
      }
    });
  }

  /**
   * Validates the input, copies the fields into the model, probes the proxy, builds the crypto
   * context and runs maintenance. Login is reported only when all of that succeeds, and the
   * password field is cleared afterwards in every case past validation.
   */
  @FXML
  private void onOkButton() {
    if (!isInputValid()) {
      return;
    }
    IModel m = ServiceManager.getModel();
    // isInputValid has already guaranteed a non-empty value here.
    m.setKeyStorage(containerPath.getValue().toString());
    m.setKeyStoragePassword(containerPassword.getText());
    // A certificate combo box that never received a value yields null, and that is stored as an
    // empty string.
    if (certificatePath.getValue() == null) {
      m.setKeyCertificate("");
    } else {
      m.setKeyCertificate(certificatePath.getValue().toString());
    }
    // The flag is cleared before the context is built; the failure branch sets it back to true.
    m.setEmptyDedicatedCryptoContextFlag(false);
    ICryptoContextFactory ccf = m.getCryptoContextFactory();
    boolean allowLogin = true;
    boolean proxyAvailable = false;
    try {
      // Probe the configured proxy; an unreachable proxy only produces a warning
      if (m.getProxy().isPresent()) {
        try (Socket socket = new Socket()) {
          URL url = m.getProxy().get();
          // A URL with no explicit port reports -1 and falls back to its scheme's default, for
          // example 80 for http. The connect attempt waits up to 3000 ms.
          socket.connect(
              new InetSocketAddress(url.getHost(),
                  url.getPort() == -1 ? url.getDefaultPort() : url.getPort()),
              3000);
          proxyAvailable = true;
        } catch (Exception e) {
          final String message = getLocalizatedString("proxyIsUnavailable");
          final Alert alert = new Alert(Alert.AlertType.WARNING);
          alert.initOwner(primaryStage);
          alert.setTitle(UiHelper.getApplicationTitle());
          alert.setContentText(message);
          alert.setHeaderText(null);
          alert.showAndWait();
          LoggerHelper.getLogger().warn(message);
        }
      }

      // Assumes the factory's base instance is a CCX509Context; any other type throws, which lands
      // in the catch below.
      CCX509Context cc = (CCX509Context) ccf.createContext().getBaseInstance();
      ICertificateMaintainer cm = new SimpleCertificateMaintainer(cc,
          new FxMaintenanceDialog(primaryStage));
      // Login goes ahead only when maintenance succeeds and did not change the container password.
      // After a change, reset clears the field, so the user must sign in again.
      if (!cm.performMaintenance()) {
        allowLogin = false;
      } else {
        allowLogin = !cm.isContainerPasswordChanged();
      }
    } catch (Exception e) {
      Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.initOwner(primaryStage);
      alert.setTitle(UiHelper.getApplicationTitle());
      alert.setHeaderText(getLocalizatedString("cantCreateCryptoContext"));
      final Label contentText = new Label();
      contentText.setWrapText(true);
      // A message made only of lowercase letters and . , ; ! (for example "timeout.") is replaced
      // by the generic network error text, as is a malformed URL. Any other message is shown as it
      // is and its stack trace printed.
      if (e instanceof MalformedURLException
          || (e.getMessage() != null
              && e.getMessage().matches("[a-z\\.,;!]+"))) {
        contentText.setText(getLocalizatedString("undefinedNetworkError"));
      } else {
        e.printStackTrace();
        contentText.setText(e.getMessage() == null ? "" : e.getMessage());
      }
      alert.getDialogPane().setContent(contentText);
      alert.showAndWait();
      // A failed attempt wipes the credentials from the model and marks the dedicated context as
      // empty.
      m.setKeyStoragePassword("");
      m.setKeyStorage("");
      m.setKeyCertificate("");
      m.setEmptyDedicatedCryptoContextFlag(true);
      allowLogin = false;
    }
    if (allowLogin) {
      performActionHandler(ActionId.LOGIN_SUCCESS.getId());
    }
    // Reached whether or not login succeeded; only a validation failure returns earlier and keeps
    // the typed password.
    reset();
  }

  @FXML
  private void onCancelButton() {
    // Fires a close request on the stage instead of closing it directly, so the stage's
    // close-request handling decides what happens.
    primaryStage.fireEvent(new WindowEvent(primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST));
  }

  /**
   * Reveals the password while the pointer is over the eye icon. Setting the same text again makes
   * the skin redraw with the new mask flag, and the caret is saved and restored because replacing
   * the text can move it.
   */
  @FXML
  private void onPasswordEyeEnter() {
    passwordFieldSkin.setCovertFlag(false);
    final String t = containerPassword.getText();
    final int cp = containerPassword.getCaretPosition();
    passwordEye.setOpacity(1);
    containerPassword.setText(t);
    containerPassword.positionCaret(cp);
  }

  @FXML
  private void onPasswordEyeExit() {
    // Re-masks the text by the same resend-text step used when revealing it.
    passwordFieldSkin.setCovertFlag(true);
    final String t = containerPassword.getText();
    final int cp = containerPassword.getCaretPosition();
    passwordEye.setOpacity(0.5);
    containerPassword.setText(t);
    containerPassword.positionCaret(cp);
  }

  @FXML
  private void showServiceLog() {
    performActionHandler(ActionId.SHOW_SERVICE_LOG.getId());
  }

  /**
   * Collects every problem and shows them in one alert, one per line. The certificate path counts
   * only while its combo box is enabled.
   */
  private boolean isInputValid() {
    List<String> errorItem = new ArrayList<>();

    if (containerPath.getValue() == null || containerPath.getValue().toString().isEmpty()) {
      errorItem.add(getLocalizatedString("emptyContainerPath"));
    }
    if (!certificatePath.isDisable()
        && (certificatePath.getValue() == null || certificatePath.getValue().toString().isEmpty())) {
      errorItem.add(getLocalizatedString("emptyCertificatePath"));
    }
    if (errorItem.size() == 0) {
      return true;
    } else {
      Alert alert = new Alert(Alert.AlertType.WARNING);
      alert.initOwner(primaryStage);
      alert.setTitle(UiHelper.getApplicationTitle());
      alert.setHeaderText(getLocalizatedString("someFailedFields"));
      final Label contentText = new Label(errorItem.stream().collect(Collectors.joining("\n")));
      contentText.setWrapText(true);
      alert.getDialogPane().setContent(contentText);
      alert.showAndWait();
      return false;
    }
  }

  /**
   * Only the password is cleared; the chosen paths, type and CA stay for the next attempt.
   */
  private void reset() {
    containerPassword.setText("");
  }

  /**
   * Creates the folder and file if they are missing, then adds each stored line as an item.
   * Loading does not apply the five-item cap, and an I/O error is only logged, leaving the list
   * empty.
   */
  private void initializeContainerPath() {
    Path tmpFolderPath = Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa");
    Path tmpContainerFilePath = tmpFolderPath.resolve(CONTAINER_PATH_TMP_FILE);
    try {
      if (Files.notExists(tmpFolderPath)) {
        Files.createDirectory(tmpFolderPath);
      }
      if (Files.notExists(tmpContainerFilePath)) {
        Files.createFile(tmpContainerFilePath);
      }
      List<String> pathItems = Files.readAllLines(tmpContainerFilePath);
      containerPath.getItems().addAll(pathItems);
    } catch (IOException e) {
      LoggerHelper.getLogger().warn(e.getMessage());
    }
  }

  /**
   * Works like initializeContainerPath, but reads the certificate list file.
   */
  private void initializeCertificatePath() {
    Path tmpFolderPath = Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa");
    Path tmpCertificateFilePath = tmpFolderPath.resolve(CERTIFICATE_PATH_TMP_FILE);
    try {
      if (Files.notExists(tmpFolderPath)) {
        Files.createDirectory(tmpFolderPath);
      }
      if (Files.notExists(tmpCertificateFilePath)) {
        Files.createFile(tmpCertificateFilePath);
      }
      List<String> pathItems = Files.readAllLines(tmpCertificateFilePath);
      certificatePath.getItems().addAll(pathItems);
    } catch (IOException e) {
      LoggerHelper.getLogger().warn(e.getMessage());
    }
  }

  /**
   * Overwrites the file with the current items in order, creating the folder and file first if
   * they were removed since startup.
   */
  private void saveContainerPaths() {
    Path tmpFolderPath = Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa");
    Path tmpContainerFilePath = tmpFolderPath.resolve(CONTAINER_PATH_TMP_FILE);
    try {
      if (Files.notExists(tmpFolderPath)) {
        Files.createDirectory(tmpFolderPath);
      }
      if (Files.notExists(tmpContainerFilePath)) {
        Files.createFile(tmpContainerFilePath);
      }
      // The raw combo box forces an unchecked cast to List<String>.
      List<String> pathItems = (List) containerPath.getItems().stream().map(Object::toString)
          .collect(Collectors.toList());
      Files.write(tmpContainerFilePath, pathItems);
    } catch (IOException e) {
      LoggerHelper.getLogger().warn(e.getMessage());
    }
  }

  /**
   * Works like saveContainerPaths, but writes the certificate list file.
   */
  private void saveCertificatePaths() {
    Path tmpFolderPath = Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa");
    Path tmpCertificateFilePath = tmpFolderPath.resolve(CERTIFICATE_PATH_TMP_FILE);
    try {
      if (Files.notExists(tmpFolderPath)) {
        Files.createDirectory(tmpFolderPath);
      }
      if (Files.notExists(tmpCertificateFilePath)) {
        Files.createFile(tmpCertificateFilePath);
      }
      List<String> pathItems = (List) certificatePath.getItems().stream().map(Object::toString)
          .collect(Collectors.toList());
      Files.write(tmpCertificateFilePath, pathItems);
    } catch (IOException e) {
      LoggerHelper.getLogger().warn(e.getMessage());
    }
  }

  @Override
  public final void localizationRoutine() {
    try {
      centerTitleLbl.setText(getLocalizatedString("centerTitleLbl"));
      containerPathLbl.setText(getLocalizatedString("containerPathLbl"));
      containerTypeLbl.setText(getLocalizatedString("containerTypeLbl"));
      certificatePathLbl.setText(getLocalizatedString("certificatePathLbl"));
      containerPasswordLbl.setText(getLocalizatedString("containerPasswordLbl"));
      cancelBtn.setText(getLocalizatedString("cancelLbl"));
      showLogBtn.setText(getLocalizatedString("showLogBtn"));
      certificatePathFlag.setText(getLocalizatedString("specifyCertificatePath"));
      availableCaLbl.setText(getLocalizatedString("availableCa"));
      adjustContainerTypeControl();
    } catch (Exception e) {
      LoggerHelper.getLogger().error(e.getMessage());
    }
  }

  /**
   * Rebuilds the items from every ContainerType value, then re-selects the remembered type, or
   * FILE if it is no longer among them.
   */
  private final void adjustContainerTypeControl() {
    containerType.getItems().clear();
    Arrays.stream(ContainerType.values()).forEach(containerType.getItems()::add);
    if (!containerType.getItems().contains(currentContainerType)) {
      currentContainerType = ContainerType.FILE;
    }
    containerType.setValue(currentContainerType);
  }

}
