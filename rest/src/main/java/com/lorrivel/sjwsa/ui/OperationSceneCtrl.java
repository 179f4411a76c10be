/*
 * Fills the signed-in screen with the active signature certificate's details and wires its links
 * to actions. updateScene reads the certificate through the model's crypto context factory. It
 * stores the validity dates and the yes/no resource keys in fields, so localizationRoutine can
 * rebuild those texts in a new language without reading the certificate again. The logout and log
 * links go through performActionHandler with an ActionId number, while the restart link acts on
 * the web service, task manager and model directly.
 */
package com.lorrivel.sjwsa.ui;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.sjwsa.ws.RestWebService;
import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.text.SimpleDateFormat;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;

public class OperationSceneCtrl extends GeneralCtrl {

    //----- {{{: FXML Controls
    @FXML
    Label certSerialNumber;
    @FXML
    Label certCommonName;
    @FXML
    Label reinforcedFlag;
    @FXML
    Label temporaryFlag;
    @FXML
    Label validityPeriod;
    @FXML
    Label actionLbl;
    @FXML
    Label userLbl;
    @FXML
    Label serviceLbl;
    @FXML
    Label stateLbl;
    @FXML
    Label exitFromAuthorizedSessionLnk;
    @FXML
    Label restartLnk;
    @FXML
    Label showLogLnk;
    @FXML
    Label keyInformationLbl;
    @FXML
    Label certCommonNameLbl;
    @FXML
    Label certSerialNumberLbl;
    @FXML
    Label validityPeriodLbl;
    @FXML
    Label reinforcedFlagLbl;
    @FXML
    Label temporaryFlagLbl;
    @FXML
    Label noKeysLabel;
    @FXML
    Node keysInfoContainer;
    //----- }}}
    //----- {{{: Actions
    enum ActionId {

        TERMINATE_USE_PERSONAL_KEY(1),
        SHOW_SERVICE_LOG(2),
        RESTART_SERVICES(3);
        private final int id;

        private ActionId(int aId) {
            id = aId;
        }

        public int getId() {
            return id;
        }

    }
    //----- }}}

    private String notBeforeStr = "";
    /**
     * These fields hold formatted dates and resource keys, not translated text, so
     * localizationRoutine can translate them again; an empty value means there is nothing to show.
     */
    private String notAfterStr = "";
    private String reinforcedFlagStr = "";
    private String temporaryFlagStr = "";

    @FXML
    @Override
    protected final void initialize() {
        super.initialize();
    }

    @FXML
    private void onTerminateUsePersonalKey() {
        performActionHandler(ActionId.TERMINATE_USE_PERSONAL_KEY.getId());
    }

    @FXML
    private void showServiceLog() {
        performActionHandler(ActionId.SHOW_SERVICE_LOG.getId());
    }

    /**
     * The web service is stopped first and started last, so it is not running while the task
     * manager is stopped and the model restarts.
     */
    @FXML
    private void restartServices() {
        IModel m = ServiceManager.getModel();
        ITaskManager tm = ServiceManager.getTaskManager();
        RestWebService.getInstance().stop();
        tm.stop();
        m.restart();
        tm.start();
        RestWebService.getInstance().start();
    }

    /**
     * The value labels are cleared before the certificate is read, so a failed read never leaves
     * the previous certificate on screen. buildAuthorized calls this each time before the
     * operating scene is shown.
     */
    void updateScene() {
        notAfterStr = "";
        notAfterStr = "";
        reinforcedFlagStr = "";
        temporaryFlagStr = "";
        // Manually localization routine
        localizationRoutine();
        certSerialNumber.setText("");
        certCommonName.setText("");
        reinforcedFlag.setText("");
        temporaryFlag.setText("");
        validityPeriod.setText("");
        // Scene initialization
        noKeysLabel.setVisible(false);
        keysInfoContainer.setVisible(true);
        // Get ICryptoContextFactory instance
        ICryptoContextFactory ccf = ServiceManager.getModel().getCryptoContextFactory();
        try {
            ICryptoContext cc = ccf.createContext();
            // Any failure below, including a base instance that is not a CCX509Context (ctx is
            // then null), goes to the catch, which only logs a warning. Labels already filled keep
            // their text and the rest stay blank.
            CCX509Context ctx = (cc.getBaseInstance() instanceof CCX509Context) ? (CCX509Context) cc.getBaseInstance() : null;
            CCX509CertificateInfo activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
            // The serial number is shown as upper-case hex, e.g. 255 shows as FF.
            certSerialNumber.setText(activeCertInfo.get_subject_serial_number().toString(16).toUpperCase());
            certCommonName.setText(activeCertInfo.getCN());
            // The resource key is stored rather than its text, so a later locale change can
            // translate it again.
            reinforcedFlagStr = activeCertInfo.is_reinforced() ? "yesLbl" : "noLbl";
            reinforcedFlag.setText(getLocalizatedString(reinforcedFlagStr));
            temporaryFlagStr = (activeCertInfo.isTemporary()) ? "yesLbl" : "noLbl";
            temporaryFlag.setText(getLocalizatedString(temporaryFlagStr));
            // Dates are written as two-digit day, two-digit month and four-digit year separated by
            // dots. They fill the localized fromTo pattern as its first and second arguments.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            notBeforeStr = sdf.format(activeCertInfo.getNotBefore());
            notAfterStr = sdf.format(activeCertInfo.getNotAfter());
            validityPeriod.setText(String.format(getLocalizatedString("fromTo"), notBeforeStr, notAfterStr));
        } catch (Exception e) {
            LoggerHelper.getLogger().warn(getLocalizatedString("errorWhileObtainingCertInfo"));
        }
    }

    /**
     * Called from updateScene and, through PrimarySceneCtrl's locale listener, on each language
     * change. Value labels are rebuilt from the stored fields. An exception stops the remaining
     * relabeling and is only logged.
     */
    @Override
    public final void localizationRoutine() {
        try {
            // Pseudo-static labels
            actionLbl.setText(getLocalizatedString("actionLbl"));
            userLbl.setText(getLocalizatedString("userLbl"));
            serviceLbl.setText(getLocalizatedString("serviceLbl"));
            stateLbl.setText(getLocalizatedString("stateLbl"));
            noKeysLabel.setText(getLocalizatedString("noKeyLbl"));
            // Links
            exitFromAuthorizedSessionLnk.setText(getLocalizatedString("exitFromAuthorizedSessionLnk"));
            restartLnk.setText(getLocalizatedString("restartLnk"));
            showLogLnk.setText(getLocalizatedString("showLogLnk"));
            // Key information
            keyInformationLbl.setText(getLocalizatedString("keyInformationLbl"));
            certCommonNameLbl.setText(getLocalizatedString("certCommonNameLbl"));
            certSerialNumberLbl.setText(getLocalizatedString("certSerialNumberLbl"));
            validityPeriodLbl.setText(getLocalizatedString("validityPeriodLbl"));
            // The period is shown only when both dates were read; otherwise the label is cleared.
            if (!Util.isEmptyOrNull(notAfterStr) && !Util.isEmptyOrNull(notBeforeStr)) {
                validityPeriod.setText(String.format(getLocalizatedString("fromTo"), notBeforeStr, notAfterStr));
            } else {
                validityPeriod.setText("");
            }
            if (!Util.isEmptyOrNull(reinforcedFlagStr)) {
                reinforcedFlag.setText(getLocalizatedString(reinforcedFlagStr));
            } else {
                reinforcedFlag.setText("");
            }
            reinforcedFlagLbl.setText(getLocalizatedString("reinforcedFlagLbl"));
            if (!Util.isEmptyOrNull(temporaryFlagStr)) {
                temporaryFlag.setText(getLocalizatedString(temporaryFlagStr));
            } else {
                temporaryFlag.setText("");
            }
            temporaryFlagLbl.setText(getLocalizatedString("temporaryFlagLbl"));
        } catch (Exception e) {
            LoggerHelper.getLogger().error(e.getMessage());
        }
    }

}
