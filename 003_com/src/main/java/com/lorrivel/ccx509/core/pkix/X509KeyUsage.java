/*
 * Holds the X.509 key usage flags as a boolean array indexed by the bit positions declared below.
 * It can be built from a boolean array, a list of bit indices, a copy, or a decoded KeyUsage
 * extension, and is encoded back through KeyUsage. Except for null input, which yields an empty
 * array, every constructor sizes the array to at least nine entries. The enabled checks treat any
 * bit past the end of the array as granted, so an empty set permits every usage.
 */
package com.lorrivel.ccx509.core.pkix;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.x509.KeyUsage;

public class X509KeyUsage extends ASN1Encodable {
    public static final int digitalSignature  = 0;
    public static final int contentCommitment = 1;
    public static final int keyEncipherment   = 2;
    public static final int dataEncipherment  = 3;
    public static final int keyAgreement      = 4;
    public static final int keyCertSign       = 5;
    public static final int cRLSign           = 6;
    public static final int encipherOnly      = 7;
    public static final int decipherOnly      = 8;

    /**
     * Element i mirrors bit i of the KeyUsage bit string, bit 0 being the most significant bit of
     * the first byte.
     */
    private final boolean [] keyUsage;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        boolean needComma = false;
        for (int i = 0; i < keyUsage.length; i++) {
            if (keyUsage[i]) {
                if (needComma) {
                    sb.append(", ");
                }
                if (i < keyUsageNames.length) {
                    sb.append(keyUsageNames[i]);
                } else {
                    sb.append(Integer.toUnsignedString(i));
                }
                needComma = true;
            }
        }
        sb.append(" }");
        return sb.toString();
    }

    public X509KeyUsage() {
        keyUsage = new boolean [decipherOnly + 1];
    }
    public X509KeyUsage(X509KeyUsage right) {
        keyUsage = right.keyUsage.clone();
    }
    public X509KeyUsage(boolean [] keyUsage) {
        if (null == keyUsage) {
            this.keyUsage = new boolean[0];
            return;
        }

        int length = (keyUsage.length > decipherOnly + 1 ? (keyUsage.length) : (decipherOnly + 1));
        this.keyUsage = new boolean[length];
        for (int i = 0; i < keyUsage.length; i++) {
            this.keyUsage[i] = keyUsage[i];
        }
    }
    public X509KeyUsage(KeyUsage keyUsage) {
        if (null == keyUsage) {
            this.keyUsage = new boolean[0];
            return;
        }

        byte [] bytes = keyUsage.getBytes();
        // Bits are read most significant first; for one byte 0x84 with 2 pad bits, bitLength is 6
        // and bits 0 and 5 are set, giving digitalSignature and keyCertSign.
        int bitLength = bytes.length*8 - keyUsage.getPadBits();
        this.keyUsage = new boolean [(bitLength < decipherOnly + 1 ? (decipherOnly + 1) : (bitLength))];
        for (int i = 0; i != bitLength; i++) {
            this.keyUsage[i] = (bytes[i/8] & (0x80 >>> (i % 8))) != 0;
        }
    }
    public X509KeyUsage(int ... usages) {
        int length = 0;
        for (int i = 0; i < usages.length; i++) {
            // length ends one past the largest index, so (keyCertSign, cRLSign) gives 7 before the
            // minimum of nine is applied.
            if (usages[i] >= length) {
                length = usages[i] + 1;
            }
        }

        if (length < decipherOnly + 1) {
            length = decipherOnly + 1;
        }

        keyUsage = new boolean [length];
        for (int i = 0; i < usages.length; i++) {
            keyUsage[usages[i]] = true;
        }
    }

    public boolean enabled(int usage) {
        if (null == keyUsage) {
            return true;
        }
        if (usage >= keyUsage.length) {
            return true;
        }
        return keyUsage[usage];
    }
    /**
     * Returns the internal array itself, so changes made through it alter this object.
     */
    public boolean[] getUsage() {
        return keyUsage;
    }
    /**
     * True when every usage set in the argument is also enabled here; a null argument is satisfied
     * trivially.
     */
    public boolean enabled(X509KeyUsage usages) {
        if (null == usages || null == keyUsage) {
            return true;
        }

        for (int i = 0; i < usages.keyUsage.length; i++) {
            if (usages.keyUsage[i] && !enabled(i)) {
                return false;
            }
        }
        return true;
    }
    public boolean enabled(int ... usages) {
        for (int i = 0; i < usages.length; i++) {
            if (!enabled(usages[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DERObject toASN1Object() {
        int usages = 0x00;
        for (int i = 0; i < keyUsage.length; i++) {
            if (keyUsage[i]) {
                // Packs bit i into the integer form KeyUsage takes: the first eight bits fill the
                // low byte from 0x80 downward, so digitalSignature gives 0x80 and decipherOnly
                // gives 0x80 << 8 = 0x8000.
                usages |= (0x80 >>> (i % 8)) << (8 * (i / 8));
            }
        }
        KeyUsage keyUsage = new KeyUsage(usages);
        return keyUsage.toASN1Object();
    }

    private static final String [] keyUsageNames = {
            // bitwise
            "digitalSignature", "contentCommitment", "keyEncipherment", "dataEncipherment",
            "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly",
    };
}
