/*
 * Implements IMaintenanceAlert with a blocking JavaFX information alert owned by the given stage
 * and titled like it.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Maintenance information in an information dialog over the given window (on the JavaFX thread).
 */
public class FxMaintenanceDialog implements IMaintenanceAlert {

    private final Stage owner;

    public FxMaintenanceDialog(Stage aOwner) {
        owner = aOwner;
    }

    @Override
    public void information(String aHeader, List<String> aDetails) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle(owner.getTitle());
        alert.setHeaderText(aHeader);
        // Puts the details one per line in a wrapping label, so long lines wrap instead of
        // widening the dialog; an empty list gives an empty label.
        Label content = new Label(String.join("\n", aDetails));
        content.setWrapText(true);
        alert.getDialogPane().setContent(content);
        // Blocks the calling FX thread until the user closes the alert.
        alert.showAndWait();
    }
}
