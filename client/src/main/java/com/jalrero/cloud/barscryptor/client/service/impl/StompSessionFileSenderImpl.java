/*
 * Gets each sign request confirmed by the user in a JavaFX dialog, then asks for a PIN if needed
 * and signs through CryptoProviderManager. It then puts the item, whatever its final status, on
 * ProcessedInfoSendService's queue with an endpoint suffix for its kind. The confirmation dialog
 * runs on the FX thread while the calling thread waits on a latch. The PIN prompt and signing also
 * run on the FX thread. Batch items share one decision per group id, kept in an expiring map. A
 * non-empty pin.silent property approves without showing the dialog.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.config.properties.CertificatesProperties;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.SendInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.service.CryptoProviderManager;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.service.StompSessionFileSender;
import com.jalrero.cloud.barscryptor.client.ui.stage.FileConfirm;
import com.jalrero.cloud.barscryptor.client.ui.stage.UserDialogWindow;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;
import com.jalrero.cloud.barscryptor.client.utils.FxUtils;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class StompSessionFileSenderImpl implements StompSessionFileSender {

    private final CryptoProviderManager cryptoProviderManager;
    private final CertificatesProperties certificatesProperties;
    /**
     * Created directly rather than injected, and declared before the title and message fields,
     * because field initializers run in order and those fields read its resource bundle at
     * construction.
     */
    private final LocalizationService localizationService = new LocalizationServiceImpl();
    /**
     * Time-to-live in milliseconds for groupIds entries: 600000 ms is ten minutes from each put,
     * after which the group's next item asks the user again.
     */
    private final long MAP_EXPIRING_TIME = 600000L;
    //group id -> whether the user approved signing for that batch group
    private Map<String, PermissionGranted> groupIds = Collections.synchronizedMap(new PassiveExpiringMap<>(MAP_EXPIRING_TIME));
    private final String FORM_TITLE = localizationService.getResourceBundle().getString("docSign");
    private final String FORM_MSG = localizationService.getResourceBundle().getString("confirmDocSign");
    private final String FORM_BATCH_TITLE = localizationService.getResourceBundle().getString("batchDocSign");
    private final String FORM_BATCH_MSG = localizationService.getResourceBundle().getString("confirmBatchDocSign");
    private final String HASH_TITLE = localizationService.getResourceBundle().getString("fileSign");
    private final String HASH_MSG = localizationService.getResourceBundle().getString("confirmFileSign");
    /**
     * Endpoint suffixes stored in each queued SendInfo so the send service knows which kind of
     * result it carries.
     */
    private final String FORM_ENDPOINT = "form/";
    private final String FORM_BATCH_ENDPOINT = "form/batch/";
    private final String FILE_ENDPOINT = "file/";
    private final String HASH_ENDPOINT = "hash/";
    /**
     * Cursor position inside the alert at mouse press, shared by every alert this bean shows and
     * used to drag the undecorated window.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Defaults to an empty string when the property is absent; any non-empty value makes
     * hasAccessAlert approve without a dialog.
     */
    @Value("${pin.silent:}")
    private String silent;

    /**
     * Blocks the caller for confirmation, then schedules the PIN prompt and signing on the FX
     * thread and returns before they finish. The item is queued under form/ as CANCELED if
     * refused, as ERROR if a step throws, otherwise with the status left by the PIN prompt or
     * signing.
     */
    @Override
    public void signAndSendForm(SignDataInfo signDataInfo) {
        try {
            if (isHasNoAccessToSignData(new TitleMessages(signDataInfo.getDescription(), FORM_TITLE, FORM_MSG))) {
                signDataInfo.setStatus(OperationStatus.CANCELED);
                addToQueue(FORM_ENDPOINT, signDataInfo);
                return;
            }
            Platform.runLater(() -> {
                UserDialogWindow.askForPinIfNeeded(signDataInfo);
                // askForPinIfNeeded may mark the item CANCELED; signing is then skipped, but the
                // item is still queued so the cancellation is reported.
                if (!OperationStatus.CANCELED.equals(signDataInfo.getStatus())) {
                    try {
                        cryptoProviderManager.sign(signDataInfo);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        signDataInfo.setStatus(OperationStatus.ERROR);
                        DialogUtils.errorDialog(e.getMessage());
                    }
                }
                addToQueue(FORM_ENDPOINT, signDataInfo);
            });
            return;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            signDataInfo.setStatus(OperationStatus.ERROR);
            DialogUtils.errorDialog(e.getMessage());
        }
        // Reached only after an exception, so the failed item is still sent with ERROR status.
        addToQueue(FORM_ENDPOINT, signDataInfo);
    }

    /**
     * Items of one batch share a group id: a cached approval signs directly, a cached refusal
     * cancels, and a missing entry shows the batch dialog.
     */
    @Override
    public void signAndSendFormBatch(SignDataInfo signDataInfo) {
        PermissionGranted permissions = groupIds.get(signDataInfo.getGroupId());
        try {
            if (permissions != null) {
                if (permissions.isApproved()) {
                    // With a cached approval, signing runs on the calling thread and no PIN prompt
                    // is shown here.
                    cryptoProviderManager.sign(signDataInfo);
                } else signDataInfo.setStatus(OperationStatus.CANCELED);
            } else {
                permissions = new PermissionGranted();
                if (isHasNoAccessToSignData(new TitleMessages(signDataInfo.getDescription(), FORM_BATCH_TITLE, FORM_BATCH_MSG))) {
                    signDataInfo.setStatus(OperationStatus.CANCELED);
                    // A refusal is cached at once, so the rest of the group is cancelled without
                    // asking until the entry expires.
                    permissions.setApproved(false);
                    groupIds.put(signDataInfo.getGroupId(), permissions);
                } else {
                    // The next item of the group is taken only once this one has recorded the approval.
                    FxUtils.runAndWait(() -> {
                        UserDialogWindow.askForPinIfNeeded(signDataInfo);
                        if (!OperationStatus.CANCELED.equals(signDataInfo.getStatus())) {
                            try {
                                cryptoProviderManager.sign(signDataInfo);
                                // Approval is cached only after signing succeeds. If the PIN
                                // prompt is cancelled or signing throws, nothing is stored and the
                                // group's next item shows the dialog again.
                                groupIds.put(signDataInfo.getGroupId(), PermissionGranted.builder().isApproved(true).build());
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                signDataInfo.setStatus(OperationStatus.ERROR);
                                DialogUtils.errorDialog(e.getMessage());
                            }
                        }
                        addToQueue(FORM_BATCH_ENDPOINT, signDataInfo);
                    });
                    // The FX task has already queued this item, so returning here avoids a second
                    // addToQueue.
                    return;
                }
            }
            // Reached after a cached approval or refusal and after a fresh refusal, but not after
            // the FX path above. It stamps the current time into CurrentUser's password-last-set
            // field.
            CurrentUser.INSTANCE.get().setPasswordLastSet(LocalDateTime.now());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            signDataInfo.setStatus(OperationStatus.ERROR);
            DialogUtils.errorDialog(e.getMessage());
        }
        addToQueue(FORM_BATCH_ENDPOINT, signDataInfo);
    }

    /**
     * Sets PENDING_SIGN first. Then, on the FX thread, it opens the file confirmation stage, waits
     * for it to close and queues the item under file/ with whatever status it then carries.
     */
    @Override
    public void signAndSendFile(SignDataInfo signDataInfo) {
        signDataInfo.setStatus(OperationStatus.PENDING_SIGN);
        Platform.runLater(() -> {
            selectAndSignFile(signDataInfo);
            addToQueue(FILE_ENDPOINT, signDataInfo);
        });
    }

    /**
     * Same flow as signAndSendForm, except that an exception from the confirmation step reaches
     * the caller instead of being queued as ERROR. Signing errors are still caught on the FX
     * thread and queued.
     */
    @Override
    public void signAndSendHash(SignDataInfo signDataInfo) throws Exception {
        if (isHasNoAccessToSignData(new TitleMessages(signDataInfo.getDescription(), HASH_TITLE, HASH_MSG))) {
            signDataInfo.setStatus(OperationStatus.CANCELED);
            addToQueue(HASH_ENDPOINT, signDataInfo);
            return;
        }
        Platform.runLater(() -> {
            UserDialogWindow.askForPinIfNeeded(signDataInfo);
            if (!OperationStatus.CANCELED.equals(signDataInfo.getStatus())) {
                try {
                    cryptoProviderManager.sign(signDataInfo);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    signDataInfo.setStatus(OperationStatus.ERROR);
                    DialogUtils.errorDialog(e.getMessage());
                }
            }
            addToQueue(HASH_ENDPOINT, signDataInfo);
        });

    }


    /**
     * If put is interrupted the item is not queued; the failure is logged and shown in an error
     * dialog instead.
     */
    private void addToQueue(String endpoint, SignDataInfo signDataInfo) {
        try {
            ProcessedInfoSendService.infoQueue.put(SendInfo.builder()
                    .signDataInfo(signDataInfo)
                    .endpoint(endpoint)
                    .build());
        } catch (InterruptedException e) {
            String errorText = "Can't add to the queue for sending";
            log.error(errorText, e);
            DialogUtils.errorDialog(errorText);
        }
    }

    /**
     * Blocks the calling thread on the latch until the alert on the FX thread returns. It must not
     * be called on the FX thread itself, since the queued alert could never start while that
     * thread waits. Returns true when the user did not approve.
     */
    private boolean isHasNoAccessToSignData(TitleMessages messages) throws Exception {
        AtomicBoolean access = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            access.set(hasAccessAlert(messages));
            latch.countDown();
        });
        latch.await();
        return !access.get();
    }

    /**
     * Returns true, meaning approved, when pin.silent is set or the alert closes with any button
     * other than CANCEL; an empty result counts as refusal.
     */
    private boolean hasAccessAlert(TitleMessages messages) {
        if (silent != null && silent.length() > 0) {
            return true;
        }
        Alert alert = new Alert(Alert.AlertType.NONE, "", ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(messages.getTitle());
        alert.setHeaderText(messages.getMsg());
        // TitleMessages.id carries the item's description, shown as body text below the header
        // message.
        alert.setContentText(messages.getId());
        // Undecorated, so there is no title bar; the mouse handlers below let the user drag the
        // window instead.
        alert.initStyle(StageStyle.UNDECORATED);
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(getClass().getResource("/style/style.css").toExternalForm());
        dialogPane.getStyleClass().add("custom-alert");
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getScene().getRoot().setOnMousePressed((MouseEvent mouseEvent) -> {
            xOffset = mouseEvent.getSceneX();
            yOffset = mouseEvent.getSceneY();
        });
        stage.getScene().getRoot().setOnMouseDragged((MouseEvent mouseEvent) -> {
            // Example: pressed at scene point (30, 10) and dragged to screen point (500, 300), the
            // window moves to (470, 290), keeping the grab point under the cursor.
            stage.setX(mouseEvent.getScreenX() - xOffset);
            stage.setY(mouseEvent.getScreenY() - yOffset);
        });
        // Kept on top so the prompt is not hidden behind other windows while the caller waits on
        // it.
        stage.setAlwaysOnTop(true);
        stage.toFront();
        Optional<ButtonType> option = alert.showAndWait();
        return option.isPresent() && option.get() != ButtonType.CANCEL;
    }

    /**
     * Blocks until the FileConfirm stage closes; this method signs nothing itself, and FileConfirm
     * receives the crypto manager and certificate settings.
     */
    private void selectAndSignFile(SignDataInfo signDataInfo) {
        FileConfirm fileConfirm = new FileConfirm(signDataInfo, cryptoProviderManager, certificatesProperties);
        fileConfirm.showAndWait();
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @Builder
    private static class PermissionGranted {
        private boolean isApproved;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    private static class TitleMessages {
        private String id;
        private String title;
        private String msg;
    }
}
