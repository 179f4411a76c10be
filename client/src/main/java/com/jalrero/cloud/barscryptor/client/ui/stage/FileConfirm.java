/*
 * Shows a modal window where the user picks a file and confirms signing it before a countdown runs
 * out. The chosen file's bytes and name are written onto the shared SignDataInfo, and the sign
 * button then runs a timestamp-server check, a PIN prompt and CryptoProviderManager.sign on that
 * same object. The constructor builds the stage, and showAndWait starts a one-second timer that
 * updates the countdown label and closes the stage at zero. The hide handler sets the final
 * status, clears unsigned data and cancels the timer, so showAndWait is meant to be called once
 * per instance.
 */
package com.jalrero.cloud.barscryptor.client.ui.stage;

import com.jalrero.cloud.barscryptor.client.config.properties.CertificatesProperties;
import com.jalrero.cloud.barscryptor.client.crypto.exception.SecLibException;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.service.CryptoProviderManager;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.service.impl.LocalizationServiceImpl;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

/**
 * Class that represents a stage to confirm signing file.
 */
@Slf4j
public class FileConfirm {
    private CertificatesProperties certificatesProperties;
    private SignDataInfo signDataInfo;
    private CryptoProviderManager cryptoProviderManager;
    private final double stageWidth = 500;
    private final double stageHeight = 270;
    /**
     * Largest accepted file in bytes: 20 * 1024 * 1024. It also keeps the (int) cast in readFile
     * within range.
     */
    private final int MAX_FILE_SIZE = 20_971_520;
    /**
     * Countdown in seconds (180 is three minutes). It is decremented on the Timer thread and read
     * on the FX thread, hence the atomic type.
     */
    private final AtomicInteger seconds = new AtomicInteger(180);
    private Label selectFileLabel;
    private Label timerLabel;
    private Label selectedFileName;
    private Stage stage;
    private Timer timer;
    private final LocalizationService localizationService;

    public void showAndWait() {
        // The first tick runs at once and then every 1000 ms; the timer only starts when the
        // window is shown, not when it is built.
        timer.scheduleAtFixedRate(getTask(), 0, 1000);
        stage.toFront();
        stage.setAlwaysOnTop(true);
        stage.showAndWait();
    }

    public FileConfirm(SignDataInfo signDataInfo, CryptoProviderManager cryptoProviderManager, CertificatesProperties certificatesProperties) {

        this.signDataInfo = signDataInfo;
        this.timer = new Timer();
        this.cryptoProviderManager = cryptoProviderManager;
        this.certificatesProperties = certificatesProperties;
        this.localizationService = new LocalizationServiceImpl();
        stage = new Stage();
        stage.setWidth(stageWidth);
        stage.initStyle(StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setHeight(stageHeight);
        stage.setScene(new Scene(createRegistrationFormPane()));
        stage.setTitle("Підпис файлу");
        stage.toFront();
        stage.getIcons().add(new Image("img/certificate_icon.png"));
        stage.setResizable(false);
        // Centers within the primary screen's visual bounds; for example, a 1920-wide area gives X
        // = (1920 - 500) / 2 = 710.
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
        // Every close that does not end in SIGNED clears the data and file name, so the caller
        // never receives unconfirmed bytes. CERT_NOT_SELECTED and ERROR are kept rather than
        // overwritten with CANCELED.
        stage.setOnHidden(windowEvent -> {
            if (!OperationStatus.SIGNED.equals(signDataInfo.getStatus())) {
                if (!OperationStatus.CERT_NOT_SELECTED.equals(signDataInfo.getStatus())
                        && !OperationStatus.ERROR.equals(signDataInfo.getStatus())) {
                    signDataInfo.setStatus(OperationStatus.CANCELED);
                }
                signDataInfo.setDataToSign(null);
                signDataInfo.setFileName(null);
            }
            // This also runs when the countdown closes the stage; stopTimer's null check makes a
            // second call do nothing.
            stopTimer();
        });
    }

    private GridPane createRegistrationFormPane() {
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(new Insets(10, 10, 10, 10));
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        addUIControls(gridPane);
        return gridPane;
    }


    private void addUIControls(GridPane gridPane) {
        // Grid rows: 0 header, 1 description, 2 prompt and countdown, 3 file button and chosen
        // name, 4 sign and cancel buttons.
        Label headerLabel = new Label(this.localizationService.getResourceBundle().getString("reallyWantToSignFile"));
        headerLabel.setFont(Font.font("Myanmar Text", FontWeight.BOLD, 16));
        gridPane.add(headerLabel, 0, 0, 2, 1);
        GridPane.setHalignment(headerLabel, HPos.LEFT);
        GridPane.setMargin(headerLabel, new Insets(0));
        Label descriptionLabel = new Label(signDataInfo.getDescription());
        descriptionLabel.setFont(Font.font("Myanmar Text", FontWeight.BOLD, 14));
        GridPane.setHalignment(descriptionLabel, HPos.CENTER);
        gridPane.add(descriptionLabel, 0, 1, 2, 1);
        Font fontStyle = Font.font("Myanmar Text", FontWeight.NORMAL, 14);

        selectFileLabel = new Label(this.localizationService.getResourceBundle().getString("uploadFileRemain"));
        selectFileLabel.setFont(fontStyle);
        GridPane.setHalignment(selectFileLabel, HPos.LEFT);
        gridPane.add(selectFileLabel, 0, 2, 2, 1);
        timerLabel = new Label();
        timerLabel.setFont(Font.font("Myanmar Text", FontWeight.BOLD, 16));
        timerLabel.setTextFill(Color.web("#FF0000"));
        GridPane.setHalignment(timerLabel, HPos.RIGHT);
        gridPane.add(timerLabel, 1, 2, 2, 1);
        selectedFileName = new Label(this.localizationService.getResourceBundle().getString("fileNotChosen"));
        selectedFileName.setFont(fontStyle);
        GridPane.setHalignment(selectedFileName, HPos.LEFT);
        gridPane.add(selectedFileName, 1, 3, 1, 1);
        Button fileButton = new Button(this.localizationService.getResourceBundle().getString("chooseFile"));
        gridPane.add(fileButton, 0, 3, 1, 1);
        GridPane.setHalignment(fileButton, HPos.LEFT);
        HBox buttonPane = new HBox();
        buttonPane.setSpacing(90);
        Button signButton = new Button(this.localizationService.getResourceBundle().getString("sign"));
        signButton.setPrefHeight(20);
        signButton.setDefaultButton(true);
        signButton.setPrefWidth(80);
        Button cancelButton = new Button(this.localizationService.getResourceBundle().getString("cancel"));
        cancelButton.setPrefHeight(20);
        cancelButton.setPrefWidth(80);
        BorderPane borderPane = new BorderPane();
        buttonPane.getChildren().addAll(signButton, cancelButton);
        borderPane.setCenter(buttonPane);
        gridPane.add(buttonPane, 1, 4, 2, 1);
        signButton.setOnAction(event -> {
            // Signing needs bytes loaded by chooseFile. signData finishes on the FX thread before
            // close, so the hide handler sees its final status.
            if (signDataInfo.getDataToSign() != null) {
                signData();
                stage.close();
            } else {
                errorMessage(this.localizationService.getResourceBundle().getString("pleaseChoseFile"));
            }
        });
        fileButton.setOnAction(event -> chooseFile(signDataInfo));
        cancelButton.setOnAction(event -> stage.close());
    }

    /**
     * <p>Checks timestamp server availability when needed, asks for the PIN and signs the chosen data,
     * setting the resulting status on the DTO.</p>
     *
     */
    private void signData() {

        // The timestamp check applies only to signature type 2 with either timestamp flag set. If
        // no server answers, the status becomes NO_TSA, which the next check turns into
        // CERT_NOT_SELECTED.
        if (signDataInfo.getSignatureType().equals(2) && (signDataInfo.isSignatureTimeStamp() || signDataInfo.isContentTimeStamp())) {
            boolean isTsaAvailable = DialogUtils.checkAvailableTsa(certificatesProperties.getTsaListUrl());
            if (!isTsaAvailable) {
                errorMessage("Trusted timestamp authority servers are not available");
                signDataInfo.setStatus(OperationStatus.NO_TSA);
            }
        }
        // Example: an unreachable server gives NO_TSA, then CERT_NOT_SELECTED, and signing is
        // skipped. The hide handler keeps that status and clears the data.
        if (OperationStatus.CANCELED.equals(signDataInfo.getStatus())||OperationStatus.NO_TSA.equals(signDataInfo.getStatus())) {
            Platform.runLater(() -> DialogUtils.errorDialog("Select Certificate UI failed"));
            signDataInfo.setStatus(OperationStatus.CERT_NOT_SELECTED);
            return;
        }
        // If the PIN step leaves the status CANCELED, signing is skipped and the hide handler
        // keeps CANCELED.
        UserDialogWindow.askForPinIfNeeded(signDataInfo);
        if (!OperationStatus.CANCELED.equals(signDataInfo.getStatus())) {
            try {
                cryptoProviderManager.sign(signDataInfo);
            } catch (Exception e) {
                // Any failure sets ERROR, which the hide handler keeps. A SecLibException shows
                // only its message; other exceptions also print a stack trace and show their full
                // toString.
                signDataInfo.setStatus(OperationStatus.ERROR);
                if (e instanceof SecLibException) {
                    DialogUtils.errorDialog(e.getMessage());
                } else {
                    e.printStackTrace();
                    DialogUtils.errorDialog(e.toString());
                }
            }
        }

    }

    /**
     * <p>Will try to choose file and read its bytes into data on DTOS.</p>
     *
     * @param signDataInfo object that contains data and other info about it.
     */
    private void chooseFile(SignDataInfo signDataInfo) {
        FileChooser fileChooser = new FileChooser();
        // A null owner means the chooser has no parent window. A null result means the user closed
        // it without picking a file.
        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile != null) {
            try {
                // The name and label are set only after the whole file has been read. A read error
                // goes to the error path, which clears the bytes.
                signDataInfo.setDataToSign(readFile(selectedFile));
                signDataInfo.setFileName(selectedFile.getName());
                    selectedFileName.setText(this.localizationService.getResourceBundle().getString("fileNameChosen") + selectedFile.getName());
            } catch (IOException e) {
                errorMessageCleanFile(selectedFile, e.getMessage());
            }
        } else {
            errorMessage(this.localizationService.getResourceBundle().getString("noFilesChosen"));
        }
    }

    /**
     * <p>Show error dialog.</p>
     *
     * @param msg error message text
     */
    private void errorMessage(String msg) {
        // Clearing the bytes makes the sign button require a new file choice.
        signDataInfo.setDataToSign(null);
        selectedFileName.setText(this.localizationService.getResourceBundle().getString("fileNotChosen"));
        DialogUtils.errorDialog(msg);
    }

    /**
     * <p>Show error dialog and clean file.</p>
     *
     * @param selectedFile the file that failed.
     * @param msg          error message text
     */
    private void errorMessageCleanFile(File selectedFile, String msg) {
        selectedFile = null;
        errorMessage(msg);
    }

    /**
     * <p>Read file in binary format into byte array.</p>
     *
     * @param selectedFile file to read.
     * @return read file as byte array.
     * @throws IOException if file is larger than {@link #MAX_FILE_SIZE} or cannot be read
     */
    private byte[] readFile(@NonNull File selectedFile) throws IOException {
        // The size is checked before the array is allocated; for example, 20,971,521 bytes is
        // rejected, while exactly 20,971,520 is read.
        if (selectedFile.length() > MAX_FILE_SIZE)
            throw new IOException(this.localizationService.getResourceBundle().getString("fileSizeShouldNotExceed"));
        byte[] fileByteArray = new byte[(int) selectedFile.length()];
        try (InputStream inputStream = new FileInputStream(selectedFile)) {
            // readNBytes returns fewer bytes if the file ends early, for example when it shrinks
            // after its length was taken.
            if (inputStream.readNBytes(fileByteArray, 0, fileByteArray.length) != fileByteArray.length) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        }
        return fileByteArray;
    }

    /**
     * <p>The task to manage confirmation time.</p>
     * @return timer task for {@link #showAndWait()} method.
     */
    private TimerTask getTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so label updates go through runLater. The shown value
                // is the one before the decrement; for example, 125 is shown as "2 min and 5 sec".
                Platform.runLater(() -> timerLabel.setText(String.format("%d min and %d sec",
                        TimeUnit.SECONDS.toMinutes(seconds.get()),
                        (seconds.get() % 60))));
                seconds.getAndDecrement();
                // The tick that shows "0 min and 1 sec" decrements to 0 and schedules the close.
                // The status is set to CANCELED after the hide handler has run.
                if (seconds.get() == 0) {
                    Platform.runLater(() -> {
                        stopTimer();
                        stage.close();
                        signDataInfo.setDataToSign(null);
                        signDataInfo.setStatus(OperationStatus.CANCELED);
                    });
                }
            }
        };
    }
    private void stopTimer() {
        if (timer != null) {
            // cancel stops any further runs. Setting the field to null marks the timer as stopped,
            // so repeated calls do nothing.
            timer.purge();
            timer.cancel();
            timer = null;
        }

    }
}
