package com.lorrivel.ccx509.core;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.IITKeyContainer;
import com.lorrivel.ccx509.core.ctx.JKSKeyProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;

/**
 * Завод ключових контейнерів.
 *
 * Підтримуються ключові контейнери IIT, PFX (стандартний, PKCS#12),
 * {@link CryptoContext} та JKS.
 */
public class KeyContainerFactory {

    /**
     * Не дозволяемо створювати екзємпляри завода, оскільки він містять лише
     * статичні методи.
     */
    private KeyContainerFactory() {
    }

    /**
     * Створює або завантажує ключовий контейнер, залежно від його типу.
     *
     * Повертається об'єкт {@link PfxContainer}, {@link IITKeyContainer},
     * {@link CryptoContext} або {@link JKSKeyProvider}, приведений до
     * {@link KeyMediaProvider}.
     *
     * @param keyContainer файл ключового контейнера або носій.
     * @param pass пароль, може передаватись null; для захищених носіїв пароль
     * не використовується.
     * @return ключовий контейнер як {@link KeyMediaProvider}.
     *
     * @throws IOException
     * @throws CCX509KeyContainerException
     * @throws CCX509InvalidPasswordException
     */
    public static KeyMediaProvider getInstance(CCX509KeyContainerIO keyContainer, String pass) throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
        // Secure media do not take a password here, so any password passed for them is dropped
        // before it reaches a container.
        String clearPass = pass;
        if (keyContainer instanceof CCX509SecureMediaIO) {
            clearPass = null;
        }
        // PFX and JKS take the password as char[], IIT and CryptoContext as String; both are null
        // when no password applies.
        char[] chrs = clearPass == null ? null : clearPass.toCharArray();
        try (InputStream is = keyContainer.get_input_stream()) {
            try (BufferedInputStream bis = new BufferedInputStream(is)) {

                // Peek at the first four bytes and rewind, so each parser below starts from the
                // first byte. A stream shorter than four bytes is rejected.
                bis.mark(16);
                byte[] m = new byte[4];
                if (bis.read(m) != m.length) {
                    throw new IOException("Помилка читання контейнера.");
                }
                bis.reset();

                // Перший байт має бути SEQUENCE.
                if (0x30 == m[0]) {
                    // Завантажимо ASN-контейнери обраного типа (PFX або ключовий IIT).
                    DERObject obj;
                    try (ASN1InputStream ais = new ASN1InputStream(bis)) {
                        obj = ais.readObject();
                    }
                    if (!(obj instanceof ASN1Sequence)) {
                        throw new CCX509InvalidKeyContainerException("Помилка у форматі ключового контейнера.");
                    }

                    ASN1Sequence seq = (ASN1Sequence) obj;
                    if (seq.size() < 2) {
                        throw new CCX509InvalidKeyContainerException("Непідтримуваний формат ключового контейнера.");
                    }

                    // Визначимо контейнер PKCS#12 та завантажу його.
                    if (seq.size() >= 2
                            && seq.getObjectAt(0) instanceof DERInteger) {
                        DERInteger ver = DERInteger.getInstance(seq.getObjectAt(0));
                        // A leading INTEGER 3 is the PKCS#12 PFX version; any other SEQUENCE of
                        // two or more elements is treated as an IIT container.
                        if (ver.getValue().intValue() == 3) {
                            PfxContainer pfx = PfxContainer.createNew(keyContainer, chrs);
                            // The ASN.1 reader has consumed the stream, so the parsed sequence is
                            // re-encoded as DER for the container to load.
                            InputStream pfxStream = new ByteArrayInputStream(seq.getDEREncoded());
                            pfx.load(pfxStream);
                            return pfx;
                        }
                    }

                    // Інакше зчитаємо як ключовий контейнер.
                    InputStream pfxStream = new ByteArrayInputStream(seq.getDEREncoded());
                    return new IITKeyContainer(pfxStream, keyContainer, clearPass);
                }

                // Якщо не SEQUENCE, перевіримо сигнатуру контейнера CryptoContext (little-endian).
                int intMagic = (m[3] << 24) & 0xFF000000
                        | (m[2] << 16) & 0xFF0000
                        | (m[1] << 8) & 0xFF00
                        | (m[0]) & 0xFF;

                // Example: bytes 01 02 03 04 give 0x04030201 here, and 0x01020304 in the
                // big-endian read below.
                if (1129663299 == intMagic) {
                    // bis is rewound to the signature and is closed when this method returns, so
                    // CryptoContext must finish reading in its constructor.
                    return new CryptoContext(bis, keyContainer, clearPass);
                }

                // Reread big-endian; masking with 0xff keeps negative bytes from sign-extending
                // into the upper bits.
                intMagic = (((m[0] & 0xff) << 24)
                        | ((m[1] & 0xff) << 16)
                        | ((m[2] & 0xff) << 8)
                        | ((m[3] & 0xff) << 0));

                // Сигнатура Java KeyStore (0xFEEDFEED).
                if (-17957139 == intMagic) {
                    return new JKSKeyProvider(keyContainer, chrs);
                }

            }
        }
        // Reached when the leading bytes match none of the known formats.
        throw new CCX509InvalidKeyContainerException(5, "Непідтримуваний формат ключового контейнера або він пошкоджений.");
    }

}
