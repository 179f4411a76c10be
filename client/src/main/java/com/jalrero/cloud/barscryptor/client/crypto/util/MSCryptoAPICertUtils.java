/*
 * Opens the current user's "MY" certificate store, shows Windows' certificate selection dialog and
 * returns the chosen certificate as this client's CERT_CONTEXT mapping. A failure to open the
 * store and a closed dialog are both raised as MCAPIException.
 */
package com.jalrero.cloud.barscryptor.client.crypto.util;

import com.jalrero.cloud.barscryptor.client.crypto.domain.Structures;
import com.jalrero.cloud.barscryptor.client.crypto.exception.MCAPIException;
import com.sun.jna.platform.win32.Crypt32;
import com.sun.jna.platform.win32.Cryptui;
import com.sun.jna.platform.win32.WinCrypt;

/**
 * Certificates of the Windows "MY" store, chosen in the system's certificate dialog.
 */
public class MSCryptoAPICertUtils {

    public static Structures.CERT_CONTEXT selectNotNullCert(String title, String msg) throws MCAPIException {
        WinCrypt.HCERTSTORE store = Crypt32.INSTANCE.CertOpenSystemStore(null, "MY");
        if (store == null) {
            throw new MCAPIException("CertOpenSystemStore");
        }
        WinCrypt.CERT_CONTEXT.ByReference cert =
                Cryptui.INSTANCE.CryptUIDlgSelectCertificateFromStore(store, null, title, msg, 0, 0, null);
        if (cert == null) {
            throw new MCAPIException("Certificate not selected");
        }
        // Maps the same native memory rather than copying it. Under CryptoAPI rules the caller
        // frees the context with CertFreeCertificateContext.
        return new Structures.CERT_CONTEXT(cert.getPointer());
    }
}
