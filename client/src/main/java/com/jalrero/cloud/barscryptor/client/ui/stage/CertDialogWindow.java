/*
 * Builds a modal, fixed-size utility window that lists certificates in an owner and issuer table
 * and, depending on CertOptions, either only shows them or lets the user pick one. The constructor
 * keeps the certificate-to-string map, builds the scene and fills the table from the map's keys.
 * Callers then call showAndWait. The Ok button and a double-click both go through processAndExit,
 * which requires a selected row. For ID_AND_CERT it passes that certificate and its mapped string
 * to CertUtils.setUserInfo before closing.
 */
package com.jalrero.cloud.barscryptor.client.ui.stage;

import com.jalrero.cloud.barscryptor.client.crypto.util.CertUtils;
import com.jalrero.cloud.barscryptor.client.domain.CertificateInfo;
import com.jalrero.cloud.barscryptor.client.dto.CertOptions;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.service.impl.LocalizationServiceImpl;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CertDialogWindow {
    /**
     * A separate LocalizationServiceImpl instance, created here, supplies the title and error
     * texts.
     */
    private final LocalizationService localizationService = new LocalizationServiceImpl();
    private Stage stage;
    private TableView<CertificateInfo> certTable;
    /**
     * Set to true by validateForm once a row is selected; nothing in this class sets it back to
     * false.
     */
    private boolean isValid = false;
    private CertOptions certOptions;
    /**
     * Maps each listed certificate to the string that goes with it to CertUtils.setUserInfo.
     */
    Map<CertificateInfo, String> devices;

    public CertDialogWindow(final Map<CertificateInfo, String> certificateList, final CertOptions certOptions) {
        this.devices = certificateList;
        // Table rows follow the iteration order of the map's key set.
        mainProperties(new ArrayList<>(certificateList.keySet()), certOptions);
    }

    private void mainProperties(final List<CertificateInfo> certificateList, final CertOptions certOptions) {
        stage = new Stage();
        stage.setResizable(false);
        stage.setTitle(localizationService.getResourceBundle().getString("certList"));
        // certOptions must be set before getGridPane runs, because the Ok button's visibility
        // reads it. getGridPane also creates certTable, so setItems can only run after the scene
        // is built.
        this.certOptions = certOptions;
        Scene scene = new Scene(getGridPane(), 400.0, 200.0);

        stage.setScene(scene);
        stage.getIcons().add(new Image("img/certificate_icon.png"));
        stage.initStyle(StageStyle.UTILITY);
        // Specifies the modality for new window.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.centerOnScreen();
        setItems(certificateList);
    }

    public void setItems(final List<CertificateInfo> items) {
        // The table shows the given list wrapped as an observable list.
        certTable.setItems(FXCollections.observableList(items));
    }

    private Pane getCertTable() {
        certTable = new TableView<>();
        // The two columns share the full table width, so no extra filler column appears.
        certTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn<CertificateInfo, String> ownerTableColumn = new TableColumn<>("Owner");

        // PropertyValueFactory finds the value by reflection through a subjectName property or
        // getter; if neither exists, the cells stay empty.
        ownerTableColumn.setCellValueFactory(new PropertyValueFactory<>("subjectName"));
        // Double click on a non-empty row acts like the Ok button
        certTable.setRowFactory(tv -> {
            TableRow<CertificateInfo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    processAndExit();
                }
            });
            return row;
        });
        // Empty or null cells clear their text and style, because cells are reused while
        // scrolling. Filled cells also get a tooltip with the same text, so a name cut off by the
        // column can be read in full.
        ownerTableColumn.setCellFactory(new Callback<TableColumn<CertificateInfo, String>, TableCell<CertificateInfo, String>>() {
            @Override
            public TableCell<CertificateInfo, String> call(TableColumn<CertificateInfo, String> param) {
                return new TableCell<CertificateInfo, String>() {
                    @Override
                    protected void updateItem(final String item, final boolean empty) {
                        super.updateItem(item, empty);

                        if ((item == null) || empty) {
                            setText("");
                            setStyle("");
                        } else {
                            String certInfo = item;
                            setText(certInfo);
                            Tooltip tooltip = new Tooltip(certInfo);
                            tooltip.setStyle("-fx-text-fill: #000000; -fx-background-color: #e6e9ee; -fx-font-size: 12; -fx-font-family: Roboto;");
                            setTooltip(tooltip);
                        }
                    }
                };
            }
        });
        // Same rendering as the owner column, but it reads the issuerName property.
        TableColumn<CertificateInfo, String> issuerTableColumn = new TableColumn<>("Issuer");
        issuerTableColumn.setCellValueFactory(new PropertyValueFactory<>("issuerName"));
        issuerTableColumn.setCellFactory(new Callback<TableColumn<CertificateInfo, String>, TableCell<CertificateInfo, String>>() {
            @Override
            public TableCell<CertificateInfo, String> call(TableColumn<CertificateInfo, String> param) {
                return new TableCell<CertificateInfo, String>() {
                    @Override
                    protected void updateItem(final String item, final boolean empty) {
                        super.updateItem(item, empty);

                        if ((item == null) || empty) {
                            setText("");
                            setStyle("");
                        } else {
                            String certInfo = item;
                            setText(certInfo);
                            Tooltip tooltip = new Tooltip(certInfo);
                            tooltip.setStyle("-fx-text-fill: #000000; -fx-background-color: #e6e9ee; -fx-font-size: 12; -fx-font-family: Roboto;");
                            setTooltip(tooltip);
                        }
                    }
                };
            }
        });
        certTable.getColumns().add(ownerTableColumn);
        certTable.getColumns().add(issuerTableColumn);
        return new VBox(certTable);
    }

    /**
     * Without a selection, validateForm shows an error and the window stays open. In CERT_VIEW the
     * Ok button is hidden, but a double-click still reaches this method and simply closes the
     * window. A failed setUserInfo shows an error and still closes the window.
     */
    private void processAndExit() {
        validateForm();
        if (isValid) {
            switch (certOptions) {
                case ID_AND_CERT:
                    CertificateInfo cert = certTable.getSelectionModel().getSelectedItem();
                    boolean result = CertUtils.setUserInfo(cert, devices.get(cert));
                    if (!result) {
                        DialogUtils.errorDialog(localizationService.getResourceBundle().getString("couldNotGetCertIds"));
                    }
                    stage.close();
                    break;
                case CERT_VIEW:
                    stage.close();
                    break;
                default:
                    log.error(String.format("certOptions %s is not supported", certOptions.toString()));
                    break;
            }
            // This runs after every branch, so an unsupported option also closes the window after
            // it is logged.
            stage.close();
        }
    }

    private Pane getGridPane() {
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(15, 10, 10, 15));
        final Button okButton = new Button("Ok");
        okButton.setPrefSize(100, 20);
        // Enter triggers Ok as the default button, and Escape triggers Cancel as the cancel
        // button.
        okButton.setDefaultButton(true);
        // Hidden in CERT_VIEW but still managed, so Cancel keeps its position.
        okButton.setVisible(!certOptions.equals(CertOptions.CERT_VIEW));
        okButton.setOnAction(event -> {
            processAndExit();
        });
        final Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setPrefSize(100, 20);
        cancelButton.setOnAction(event -> {
            stage.close();
        });
        final HBox hBox = new HBox(okButton, cancelButton);
        hBox.setSpacing(10);
        hBox.setAlignment(Pos.BASELINE_RIGHT);

        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(40);
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setPercentWidth(60);
        gridPane.getColumnConstraints().addAll(column1, column2);
        // This replaces the 15/10/10/15 padding set above with 10 on every side.
        gridPane.setPadding(new Insets(10));

        //Setting the vertical gap between the rows
        gridPane.setVgap(10);
        GridPane.setHalignment(hBox, HPos.RIGHT);
        //Arranging all the nodes in the grid
        int tableRowIndex = 0;
        // The table spans both grid columns (40% and 60% of the width) across rows 0 to 2. The
        // buttons sit in row 4 from the second column, aligned right.
        gridPane.add(getCertTable(), 0, tableRowIndex, 2, 3);
        gridPane.add(hBox, 1, 4, 2, 1);
        return gridPane;
    }

    private void validateForm() {
        if (certTable.getSelectionModel().getSelectedItem() == null) {
            DialogUtils.errorDialog("Please, select a certificate from the list");
            return;
        }
        isValid = true;
    }

    public void showAndWait() {
        // Combined with APPLICATION_MODAL, the dialog stays above other windows and blocks the
        // caller and the app's other windows until it closes.
        stage.setAlwaysOnTop(true);
        stage.showAndWait();
    }
}
