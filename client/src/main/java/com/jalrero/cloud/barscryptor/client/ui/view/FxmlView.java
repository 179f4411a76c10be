/*
 * Each constant pairs an FXML resource path with the window title.
 */
package com.jalrero.cloud.barscryptor.client.ui.view;

import com.jalrero.cloud.barscryptor.client.ui.UIConst;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The views StageManager can show: the FXML file (an absolute class path resource) and the title.
 */
@Getter
@RequiredArgsConstructor
public enum FxmlView {
    /**
     * The path starts with "/", so it is resolved from the class path root.
     */
    MAIN("/fxml/main.fxml", UIConst.APP_NAME);

    private final String fxmlFile;
    private final String title;
}
