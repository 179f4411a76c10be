/*
 * Holds one labeled value: the public key bytes formatted by
 * CertificateHTMLFormatter.format_serial. The label is fixed when the object is built, while
 * getDescription looks up its heading anew on each call.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.core.certs.CertificateHTMLFormatter;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

/**
 * The subject's public key, in hexadecimal.
 */
public class PublicKeyCertificateInfo
    implements IJsonComposite
{
    private final CertificateInfoPrimitive publicKey;

    public PublicKeyCertificateInfo(CCX509CertificateInfo aCi)
    {
        publicKey = new CertificateInfoPrimitive(CertificateHTMLFormatter.format_serial(aCi.getPublicKeyBytes()),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "publicKey"));
    }

    @Override
    public String getDescription() { return ResourceHelper.getInstance().getLocalizedString(getClass(), "publicKeyInfo"); }
}
