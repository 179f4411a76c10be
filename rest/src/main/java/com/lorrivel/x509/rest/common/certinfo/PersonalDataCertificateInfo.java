/*
 * Wraps five values from a parsed certificate in labeled CertificateInfoPrimitive fields. Each
 * label is looked up in this class's localized resources when the object is built. A later locale
 * change therefore does not relabel an existing instance, while getDescription looks up its
 * heading on every call.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

/**
 * The owner's registration codes and telephone numbers from the certificate's extensions.
 */
public class PersonalDataCertificateInfo
    implements IJsonComposite
{
    private final CertificateInfoPrimitive edrpou;
    private final CertificateInfoPrimitive drfou;
    private final CertificateInfoPrimitive eddrun;
    private final CertificateInfoPrimitive passport;
    private final CertificateInfoPrimitive telephoneNumbers;

    public PersonalDataCertificateInfo(CCX509CertificateInfo aCi)
    {
        edrpou = new CertificateInfoPrimitive(aCi.getEDRPOU(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "edrpou"));
        drfou = new CertificateInfoPrimitive(aCi.getDRFOU(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "drfou"));
        eddrun = new CertificateInfoPrimitive(aCi.getEDDRUN(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "eddrun"));
        passport = new CertificateInfoPrimitive(aCi.getPassport(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "passport"));
        // The telephone numbers are joined with ", ", so two numbers x and y give "x, y", and a
        // null list gives an empty string. The other getters are passed through unchanged, so any
        // null among them goes to CertificateInfoPrimitive as is.
        telephoneNumbers = new CertificateInfoPrimitive(
                aCi.getSubjectTelephoneNumbers() == null ? "" : String.join(", ", aCi.getSubjectTelephoneNumbers()),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "telephoneNumbers"));
    }

    @Override
    public String getDescription() { return ResourceHelper.getInstance().getLocalizedString(getClass(), "personalData"); }
}
