/*
 * A command-line tool that opens a key container file with a password and copies every private key
 * and every listed certificate into a new PFX container protected by the same password. It writes
 * the resulting bytes to the output path. The PFX is built in memory through a
 * ByteArrayContainerIO, then flushed, read back as bytes and saved. The exit status is 1 for a
 * wrong argument count, 0 on success and -1 when any exception is caught.
 */
package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Set;

public class MigrateToPfx {

    public static void main(String[] args) {
        CCX509Context.get_version();

        if (args.length != 3) {
            System.out.println("Usage: MigrateToPfx <key file> <pfx file> <password>");
            System.exit(1);
            return;
        }

        final String jksFilePath = args[0];
        final String pfxFilePath = args[1];
        final String password = args[2];

        try {
            final CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
            final CCX509FileContainerIO io = new CCX509FileContainerIO(jksFilePath);
            final ByteArrayContainerIO pfxIo = new ByteArrayContainerIO();

            // The one password both protects the new PFX and opens the source container.
            PfxContainer pfxCont = PfxContainer.createNew(cryptoConfig, pfxIo, password);

            final KeyMediaProvider srcKeyMedia = KeyContainerFactory
                    .getInstance(cryptoConfig, io, password);

            Set<KeyIdentifier> priKeyIds = srcKeyMedia.getPrivateKeyIds();

            // Used only to number the printed keys, starting at [0].
            int index = 0;
            for (KeyIdentifier keyId : priKeyIds) {
                final PrivateKeyWithId priKeyWithId = srcKeyMedia.getPrivateKey(keyId);
                System.out.println(String.format("[%d]: keyId=%s", index++, priKeyWithId.getKeyId()));
                // Each key is added whether or not a certificate matches it. The certificate
                // lookup below only affects what is printed.
                pfxCont.addPrivateKey(priKeyWithId);

                final CCX509Certificate cert = srcKeyMedia.getCertificate(keyId);
                if (null != cert) {
                    System.out.println(cert);
                } else {
                    System.out.println("--- no certificate for the key ---");
                }
            }
            final Collection<CCX509Certificate> certList = srcKeyMedia.getCertificateList();
            for (CCX509Certificate cert : certList) {
                // Certificates come from the source's own list, separately from the key loop, so a
                // certificate with no key is copied too.
                pfxCont.addCertificate(cert, true);
            }
            // Comes after every key and certificate has been added and before getBytes reads what
            // the flush produced.
            pfxCont.flush(true);

            byte[] pfxEncoded = pfxIo.getBytes();
            // FileOutputStream replaces an existing file, and try-with-resources closes it even if
            // the write fails.
            try (FileOutputStream os = new FileOutputStream(pfxFilePath)) {
                os.write(pfxEncoded);
            }

            System.out.println("Done.");
            System.exit(0);

        } catch (Exception e) {
            // Standard output is flushed first so that earlier progress lines appear before the
            // stack trace.
            System.out.flush();
            e.printStackTrace();
            System.err.flush();
            System.exit(-1);
        }
    }
}
