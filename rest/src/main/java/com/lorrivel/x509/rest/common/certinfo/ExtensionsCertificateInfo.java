/*
 * Collects facts from the certificate's extensions into labelled values: key identifiers, profile,
 * key usage and several flags, plus a nested personal-data part. Everything is computed once in
 * the constructor from CCX509CertificateInfo and kept in final fields. IJsonComposite then reads
 * those fields by reflection. This is why issuerKeyId and isElectronicStamp, which have no
 * getters, still appear in the JSON under their field names.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class ExtensionsCertificateInfo
    implements IJsonComposite
{
    private final PersonalDataCertificateInfo personalData;
    private final CertificateInfoPrimitive alternativeOwnerName;
    private final CertificateInfoPrimitive subjectKeyId;
    private final CertificateInfoPrimitive issuerKeyId;
    private final CertificateInfoPrimitive subjectOwnerId;
    private final CertificateInfoPrimitive certificateProfile;
    private final CertificateInfoPrimitive keyUsage;
    private final CertificateInfoPrimitive isTemporary;
    private final CertificateInfoPrimitive isReinforced;
    private final CertificateInfoPrimitive isQualified;
    private final CertificateInfoPrimitive isPrivateKeyOnQSCD;
    private final CertificateInfoPrimitive qscdTypeName;
    private final CertificateInfoPrimitive isElectronicStamp;

    public ExtensionsCertificateInfo(CCX509CertificateInfo aCi)
    {
        personalData = new PersonalDataCertificateInfo(aCi);
        alternativeOwnerName = new CertificateInfoPrimitive(aCi.getEmail(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "alternativeOwnerName"));
        subjectKeyId = new CertificateInfoPrimitive(
            CertificateHTMLFormatter.format_serial(aCi.getSubjectKeyID()),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "subjectKeyId"));
        issuerKeyId = new CertificateInfoPrimitive(
                CertificateHTMLFormatter.format_serial(aCi.getIssuerSubjectKeyID()),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "issuerKeyId"));
        // A null user ID is replaced by a new one-byte array, so format_serial gets a non-null
        // array for this value.
        subjectOwnerId = new CertificateInfoPrimitive(
            CertificateHTMLFormatter.format_serial(aCi.getSubjectUserID() == null ? new byte[1] : aCi.getSubjectUserID()),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "subjectOwnerId"));
        String[] parts = new String[0];
        if(aCi.get_profile_id() != null)
            parts = aCi.get_profile_id().split("\\.");
        certificateProfile = new CertificateInfoPrimitive(parts.length > 0 ? parts[parts.length - 1] : "",
                ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateProfile"));
        keyUsage = new CertificateInfoPrimitive(getKeyUsage(aCi.getKeyUsage()),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "keyUsage"));
        // These flags are passed on as objects. CertificateInfoPrimitive emits each one as the
        // text of its toString(), such as "true", or as null if the call returned null.
        isTemporary = new CertificateInfoPrimitive(aCi.isTemporary(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "isTemporary"));
        isReinforced = new CertificateInfoPrimitive(aCi.is_reinforced(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "isReinforced"));
        isQualified = new CertificateInfoPrimitive(aCi.isQualifiedCert(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "isQualified"));
        isPrivateKeyOnQSCD = new CertificateInfoPrimitive(aCi.isPrivateKeyOnQSCD(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "isPrivateKeyOnQSCD"));
        qscdTypeName = new CertificateInfoPrimitive(aCi.getIITStylePrivateKeyMediaName(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "qscdTypeName"));
        isElectronicStamp = new CertificateInfoPrimitive(aCi.isForDigitalStamping(),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "isElectronicStamp"));


    }

    /**
     * Index i of aUsages maps to the i-th name below, in the order of the X.509 KeyUsage bits from
     * digitalSignature (0) to decipherOnly (8). aUsages must be non-null.
     */
    private String getKeyUsage(boolean[] aUsages) {
        String[] usagesDescriptions = {
                "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
                "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"
        };
        List<String> usages = new ArrayList<>();
        // Stopping at the shorter of the two arrays ignores any flags past index 8 and also
        // accepts a short array. For {true, false, true}, the localized names for digitalSignature
        // and keyEncipherment are collected.
        for(int i = 0; (i < aUsages.length) && (i < usagesDescriptions.length) ; i++) {
            if(aUsages[i])
                usages.add(ResourceHelper.getInstance().getLocalizedString(getClass(), usagesDescriptions[i]));
        }

        // With no flag set, the joined result is "", which CertificateInfoPrimitive emits as JSON
        // null.
        return String.join(", ", usages);
    }

    /**
     * This label becomes the description of the extensions object when CertificateInfo's
     * reflective walk wraps it.
     */
    @Override
    public String getDescription() { return ResourceHelper.getInstance().getLocalizedString(getClass(), "extensions"); }

    public PersonalDataCertificateInfo getPersonalData() {
        return personalData;
    }

    public CertificateInfoPrimitive getAlternativeOwnerName() {
        return alternativeOwnerName;
    }

    public CertificateInfoPrimitive getSubjectKeyId() {
        return subjectKeyId;
    }

    public CertificateInfoPrimitive getSubjectOwnerId() {
        return subjectOwnerId;
    }

    public CertificateInfoPrimitive getCertificateProfile() {
        return certificateProfile;
    }

    public CertificateInfoPrimitive getKeyUsage() {
        return keyUsage;
    }

    public CertificateInfoPrimitive getIsTemporary() {
        return isTemporary;
    }

    public CertificateInfoPrimitive getIsReinforced() {
        return isReinforced;
    }

    public CertificateInfoPrimitive getIsQualified() {
        return isQualified;
    }

    public CertificateInfoPrimitive getIsPrivateKeyOnQSCD() {
        return isPrivateKeyOnQSCD;
    }

    public CertificateInfoPrimitive getQscdTypeName() {
        return qscdTypeName;
    }
}
