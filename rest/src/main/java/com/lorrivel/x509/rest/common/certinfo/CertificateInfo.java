/*
 * Builds the root of a certificate's JSON view from one CCX509CertificateInfo. The constructor
 * creates the owner, issuer, public-key and extensions parts and three single values (serial
 * number, validity start and validity end), each paired with a label that ResourceHelper looks up
 * for this class. Serialization happens later in IJsonComposite.getJsonValue, which walks these
 * fields by reflection. Each field name therefore becomes a JSON key, and renaming a field changes
 * the output.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import javax.json.JsonObject;

public class CertificateInfo
    implements IJsonComposite
{
    private final OwnerCertificateInfo ownerCertificateInfo;
    private final IssuerCertificateInfo issuerCertificateInfo;
    private final PublicKeyCertificateInfo publicKeyCertificateInfo;
    private final CertificateInfoPrimitive certificateSerialNumber;
    private final CertificateInfoPrimitive notBefore;
    private final CertificateInfoPrimitive notAfter;
    private final ExtensionsCertificateInfo extensionsCertificateInfo;

    public CertificateInfo(CCX509CertificateInfo aCi)
    {
        ownerCertificateInfo = new OwnerCertificateInfo(aCi);
        issuerCertificateInfo = new IssuerCertificateInfo(aCi);
        publicKeyCertificateInfo = new PublicKeyCertificateInfo(aCi);
        extensionsCertificateInfo = new ExtensionsCertificateInfo(aCi);

        // The serial is rendered with toString(16) and then upper-cased, so a value of 255 becomes
        // FF.
        certificateSerialNumber = new CertificateInfoPrimitive(
            aCi.get_subject_serial_number().toString(16).toUpperCase(),
            ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateSerialNumber"));
        // Both validity dates are formatted by Util.getIso8601Date, and each one gets its label
        // from its own key under this class.
        notBefore = new CertificateInfoPrimitive(Util.getIso8601Date(
            aCi.getNotBefore()), ResourceHelper.getInstance().getLocalizedString(getClass(), "notBefore"));
        notAfter = new CertificateInfoPrimitive(
            Util.getIso8601Date(aCi.getNotAfter()),
            ResourceHelper.getInstance().getLocalizedString(getClass(), "notAfter"));
    }

    @Override
    public String getDescription() { return ""; }

    /**
     * Nested parts are wrapped in a description/value pair by IJsonPrimitive, but the root is not:
     * it returns the field map itself, so this empty description never reaches the JSON.
     */
    @Override
    public JsonObject getJsonObject() { return (JsonObject) getJsonValue(); }

    public OwnerCertificateInfo getOwnerCertificateInfo() {
        return ownerCertificateInfo;
    }
    public IssuerCertificateInfo getIssuerCertificateInfo() {
        return issuerCertificateInfo;
    }
    public PublicKeyCertificateInfo getPublicKeyCertificateInfo() {
        return publicKeyCertificateInfo;
    }
    public CertificateInfoPrimitive getCertificateSerialNumber() {
        return certificateSerialNumber;
    }
    public CertificateInfoPrimitive getNotBefore() {
        return notBefore;
    }
    public CertificateInfoPrimitive getNotAfter() {
        return notAfter;
    }
    public ExtensionsCertificateInfo getExtensionsCertificateInfo() { return extensionsCertificateInfo; }
}
