/*
 * Controller of a non-modal log dialog. Each call of showServiceLogDlg reloads the log file into
 * the text area. The first call builds the dialog around the area's parent node, and later calls
 * only show it if it is hidden. localizationRoutine does nothing until that dialog exists.
 */
package com.lorrivel.sjwsa.ui;

import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;

/**
 * The service log window: the log of this run (LoggerHelper's file), read anew each time it opens.
 */
public class LogSceneCtrl extends GeneralCtrl {

    @FXML
    private TextArea logArea;

    private Dialog<ButtonType> logDlg;

    @Override
    @FXML
    protected final void initialize() {
        super.initialize();
    }

    @Override
    public void localizationRoutine() {
        if (logDlg != null) {
            logDlg.setTitle(getLocalizatedString("serviceLogTitle"));
        }
    }

    public void showServiceLogDlg() {
        try {
            // Reads the whole file as UTF-8; on an I/O error the area shows the exception message
            // instead.
            logArea.setText(new String(Files.readAllBytes(LoggerHelper.getLogFile()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            logArea.setText(e.getMessage());
        }
        // The caret moves to the end so the newest entries are in view.
        logArea.positionCaret(logArea.getLength());
        if (logDlg == null) {
            logDlg = new Dialog<>();
            logDlg.initOwner(primaryStage);
            logDlg.initModality(Modality.NONE);
            logDlg.setResizable(true);
            // Moves the area's parent node into the dialog pane.
            logDlg.getDialogPane().setContent(logArea.getParent());
            logDlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
            localizationRoutine();
        }
        // If the dialog is already open, only its text has been refreshed.
        if (!logDlg.isShowing()) {
            logDlg.show();
        }
    }
}
