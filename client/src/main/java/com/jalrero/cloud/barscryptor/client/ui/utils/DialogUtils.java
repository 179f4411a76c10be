/*
 * Static dialog helpers: a blocking error alert, an asynchronous question whose answer comes back
 * through an AtomicBoolean, and a reachability check over timestamp-authority URLs.
 */
package com.jalrero.cloud.barscryptor.client.ui.utils;

import com.jalrero.cloud.barscryptor.client.crypto.util.NetworkUtils;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DialogUtils {
  /**
   * Logs the message at warn level, then blocks in showAndWait, which JavaFX allows only on its
   * application thread.
   */
  public static void errorDialog(String error) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setTitle("Помилка");
    alert.setHeaderText(null);
    alert.setContentText(error);
    alert.initStyle(StageStyle.UTILITY);
    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
    stage.setAlwaysOnTop(true);
    stage.toFront();
    log.warn(error);
    alert.showAndWait();
  }

  /**
   * Returns at once and shows the alert later on the JavaFX thread; the flag becomes true only
   * when a button other than CANCEL is chosen, so callers see the change only after the user
   * answers.
   */
  public static void processInfoDialog(AtomicBoolean atomicBoolean) {
    Platform.runLater(() -> {
      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setHeaderText(null);
      alert.setContentText("Sending a message is not yet completed.\n\nDo you want to terminate this process?");
      alert.setGraphic(new ImageView(new Image("img/email_icon.png")));
      alert.initStyle(StageStyle.UTILITY);
      alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
      Optional<ButtonType> option = alert.showAndWait();
      atomicBoolean.getAndSet(option.isPresent() && option.get() != ButtonType.CANCEL);
    });
  }

  /**
   * Pings every URL with a 3_000 timeout rather than stopping at the first hit; returns true when
   * any one answers and false for an empty list.
   */
  public static boolean checkAvailableTsa(Iterable<String> tsaUrlList) {
    String availableTSA = null;
    for (String tsa : tsaUrlList) {
      if (NetworkUtils.pingURL(tsa, 3_000)) {
        availableTSA = tsa;
      }
    }
    return availableTSA != null;
  }
}
