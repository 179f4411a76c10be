package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Arrays;
import java.util.Collections;

/**
 * Simple certificate maintenance component implementation. <p>
 * Special features:<br> - duplication request to CA; - strict requirements.
 *
 */
public class SimpleCertificateMaintainer implements ICertificateMaintainer {

    private final CCX509Context context;

    private final IMaintenanceAlert alerts;

    /**
     * Key generation warning offset (days).
     */
    private int DAYS_TO_SHOW_KEY_GENERATION_REQUEST = 14;

    /**
     * Constructor.
     *
     * @param aContext CC X509 context.
     */
    public SimpleCertificateMaintainer(CCX509Context aContext) {
        // With no alert sink, the expiry warning and the pending request notice are skipped.
        this(aContext, null);
    }

    /**
     * Constructor.
     *
     * @param aContext CC X509 context.
     * @param aMaintenanceAlert Maintenance alert.
     */
    public SimpleCertificateMaintainer(CCX509Context aContext, IMaintenanceAlert aMaintenanceAlert) {
        this.context = aContext;
        this.alerts = aMaintenanceAlert;
    }

    /**
     * @param aKeyType Key type.
     * @param aIsStrictRequired Is strict required.
     * @return if maintenance success then returns <code>true</code>, else - <code>false</code>
     */
    @Override
    public boolean performMaintenance(KeyType aKeyType, boolean aIsStrictRequired) {
        // generating all requested keys
        context.actualizeNewKeys();
        // Keys are actualized before the active certificate is looked up, so the lookup sees the
        // context after that step.
        CCX509CertificateInfo ci = context.getActiveCertificateInfo(aKeyType);
        // Stays empty for key types other than SIGNATURE and KEY_AGREEMENT, so a strict failure
        // for those types throws with an empty message.
        String lMessage = "";
        if (ci == null) {
            switch (aKeyType) {
                case SIGNATURE:
                    lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "missingSignatureKey");
                    break;
                case KEY_AGREEMENT:
                    lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "missingKeyAgreementKey");
                    break;
                default:
                    break;
            }
            // Without strict mode a missing certificate is reported only by returning false.
            if (aIsStrictRequired) {
                throw new IllegalStateException(lMessage);
            }
            return false;
        }
        // A temporary certificate always fails, whatever the strict flag.
        if (ci.isTemporary()) {
            throw new IllegalStateException(ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateIsStartAndChange"));
        }
        // check is signature certificate expire
        if (context.isKeyGenerationRequired(KeyType.SIGNATURE, 0)) {
            // This check and the warning below always use the SIGNATURE key, even when aKeyType is
            // KEY_AGREEMENT; an offset of 0 days marks it as already due.
            throw new IllegalStateException(ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateExpired"));
        }
        // check alerts exists
        if (alerts != null) {
            // check signature certificate expires within the warning offset
            if (context.isKeyGenerationRequired(KeyType.SIGNATURE, DAYS_TO_SHOW_KEY_GENERATION_REQUEST)) {
                // evaluating how many day lefts to expire
                int daysBeforeSignatureExpired = DAYS_TO_SHOW_KEY_GENERATION_REQUEST;
                while (context.isKeyGenerationRequired(KeyType.SIGNATURE, daysBeforeSignatureExpired) && daysBeforeSignatureExpired-- > 0);
                // The loop stops one step past the smallest offset that still needs key
                // generation, and this corrects it. If generation is needed at 5 days but not at
                // 4, the loop leaves 4 and the alert shows 5. If it is needed at every offset down
                // to 0, the loop leaves -1 and the alert shows 0.
                daysBeforeSignatureExpired++;
                // show alert
                alerts.information(String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "lessDaysBefore"), daysBeforeSignatureExpired),
                        Arrays.asList(String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "contactCaToGetNewKeys"), daysBeforeSignatureExpired)));
            }
            // check request exists
            if (context.getCertificationRequest(aKeyType) != null) {
                // print alert
                alerts.information(ResourceHelper.getInstance().getLocalizedString(getClass(), "requestAlreadyInKeyContainer"), 
                        Collections.singletonList(ResourceHelper.getInstance().getLocalizedString(getClass(), "contactCaAdminForDetail")));
            }
        }
        // Alerts are informational only, so the result is still true after they are shown.
        return true;
    }

    /**
     * @return if maintenance success then returns <code>true</code>, else - <code>false</code>
     */
    @Override
    public boolean performMaintenance() {
        // Missing signature certificates throw here instead of returning false.
        return performMaintenance(KeyType.SIGNATURE, true);
    }

    @Override
    public boolean isContainerPasswordChanged() {
        // Always false, since this maintainer never changes the container password.
        return false;
    }
}
