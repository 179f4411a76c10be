/*
 * Loads a certificate template from a stream by handing it to the PFX-based template parser in
 * CertificateTemplateImpl; the class only holds this static entry point.
 */
package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;

import java.io.IOException;
import java.io.InputStream;

public class CertificateTemplateLoader {
    private CertificateTemplateLoader() { }

    public static CertificateTemplate load(InputStream is) throws IOException, CCX509InvalidFormatException {
        return CertificateTemplateImpl.loadFromPfx(is);
    }
}
