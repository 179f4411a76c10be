/*
 * Static helpers for the desktop UI: they look up localized labels through ResourceHelper, read
 * the version from this package's jar manifest, and build a dialog that lets the user pick one
 * token path from a list.
 */
package com.lorrivel.sjwsa.ui;

import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class UiHelper {
	private static class ServiceClass {
	}

	/**
	 * The instance exists only so that getApplicationVersion can reach this package through a
	 * class object.
	 */
	private static ServiceClass sc = new ServiceClass();

	public static String getApplicationTitle() {
		return ResourceHelper.getInstance().getLocalizedString(UiHelper.class, "applicationTitleLbl");
	}

	public static String getApplicationVersion() {
		// This gives null when the manifest that loaded this package has no Implementation-Version
		// attribute.
		return sc.getClass().getPackage().getImplementationVersion();
	}

	public static Dialog<String> getTokenPathDialog(final Stage aOwnerStage, final ObservableList<String> aAvailableTokens) {
		final int DLG_WIDTH = 200;
		final int DLG_HEIGHT = 200;

		ListView<String> listView = new ListView<>();
		listView.setItems(aAvailableTokens);

		AnchorPane pane = new AnchorPane();
		pane.getChildren().add(listView);
		// The -3 offsets on all four sides stretch the list three pixels past each edge of the
		// pane, so it fills the dialog content.
		AnchorPane.setBottomAnchor(listView, -3d);
		AnchorPane.setTopAnchor(listView, -3d);
		AnchorPane.setLeftAnchor(listView, -3d);
		AnchorPane.setRightAnchor(listView, -3d);

		Dialog<String> tokenPathDlg = new Dialog<>();
		tokenPathDlg.setTitle(ResourceHelper.getInstance().getLocalizedString(UiHelper.class, "deviceChoice"));
		tokenPathDlg.getDialogPane().setPrefSize(DLG_WIDTH, DLG_HEIGHT);
		ButtonType buttonTypeClose =
				new ButtonType(
						ResourceHelper.getInstance().getLocalizedString(UiHelper.class, "cancelLbl"),
						ButtonBar.ButtonData.CANCEL_CLOSE);
		tokenPathDlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, buttonTypeClose);
		tokenPathDlg.getDialogPane().setContent(pane);
		tokenPathDlg.initOwner(aOwnerStage);
		tokenPathDlg.initModality(Modality.NONE);

		// Only OK returns the selected entry, which is null if nothing is selected; Cancel or
		// closing the window gives null.
		tokenPathDlg.setResultConverter(buttonType -> {
			if (buttonType == ButtonType.OK) {
				return listView.getSelectionModel().getSelectedItem();
			} else {
				return null;
			}
		});

		return tokenPathDlg;
	}

}
