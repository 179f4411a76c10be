/*
 * Controls the About window. FXMLLoader injects the labels and then calls initialize, which runs
 * the base-class localization and fills the version label. Localization fills five labels from
 * resource strings whose keys match the field names. Two handlers open fixed web pages in the
 * system browser.
 */
package com.lorrivel.sjwsa.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Контроллер окна справки о программе.
 */
public class HelpSceneCtrl extends GeneralCtrl {
    @FXML
    Label gpuTitleLbl;

    @FXML
    Label uizGpuLbl;

    //<версия приложения>
    @FXML
    Label version;

    //НАИМЕНОВАНИЕ ПРОГРАММНОГО ПРОДУКТА
    @FXML
    Label applicationTitleLbl;

    //Сведения об авторских правах
    @FXML
    Label copyrightLbl;

    //Описание программного продукта
    @FXML
    Label descriptionLbl;


    @Override
    @FXML
    protected final void initialize() {
        // The base initialize calls localizationRoutine, which works here because the FXML labels
        // are injected before initialize runs.
        super.initialize();

        // A null version is shown as an empty label rather than passed to setText.
        version.setText(Optional.ofNullable(UiHelper.getApplicationVersion()).orElse(""));
    }

    /**
     * Выполняет локализацию визульных компоненетов контроллера.
     */
    @Override
    public void localizationRoutine() {
        applicationTitleLbl.setText(getLocalizatedString("applicationTitleLbl"));
        copyrightLbl.setText(getLocalizatedString("copyrightLbl"));
        descriptionLbl.setText(getLocalizatedString("descriptionLbl"));
        gpuTitleLbl.setText(getLocalizatedString("gpuTitleLbl"));
        uizGpuLbl.setText(getLocalizatedString("uizGpuLbl"));
    }


    /**
     * Bound from the FXML. Browser or URI errors are only printed, and the window stays open.
     */
    @FXML
    private void onCipherLink () {
        try {
            Desktop.getDesktop().browse(new URI("https://www.vendor.example"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void onGpuLink () {
        try {
            Desktop.getDesktop().browse(new URI("https://ca.agency.example"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

}
