package com.lorrivel.ccx509.core.pkix;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.x509.KeyUsage;

/**
 * Key Usage extension OID=2.5.29.15.
 *
 *  The key usage extension defines the purpose (e.g., encipherment,
 *  signature, certificate signing) of the key contained in the
 *  certificate.  The usage restriction might be employed when a key
 *  that could be used for more than one operation is to be restricted.
 *
 *  <p><code><pre>
 *  id-ce-keyUsage OBJECT IDENTIFIER ::=  { id-ce 15 }
 *
 *  KeyUsage ::= BIT STRING {
 *       digitalSignature        (0),
 *       nonRepudiation          (1),
 *       keyEncipherment         (2),
 *       dataEncipherment        (3),
 *       keyAgreement            (4),
 *       keyCertSign             (5),
 *       cRLSign                 (6),
 *       encipherOnly            (7),
 *       decipherOnly            (8) }
 *
 *       The key usage extension may, at the option of the certificate
 *       issuer, be either critical or non-critical.
 *
 *  </pre></code>
 *
 */
public class X509KeyUsage extends ASN1Encodable {
    /**
     * Bit numbers as in the KeyUsage BIT STRING; each one indexes both the keyUsage array and
     * keyUsageNames.
     */
    public static final int digitalSignature = 0;
    public static final int contentCommitment = 1; // nonRepudiation
    public static final int keyEncipherment = 2;
    public static final int dataEncipherment = 3;
    public static final int keyAgreement = 4;
    public static final int keyCertSign = 5;
    public static final int cRLSign = 6;
    public static final int encipherOnly = 7;
    public static final int decipherOnly = 8;

    /**
     * Element i is true when bit i is set. It holds at least 9 elements, except after a null
     * argument, which leaves it empty.
     */
    private final boolean[] keyUsage;

    private static final String[] keyUsageNames = new String[] {
        "digitalSignature",
        "contentCommitment",
        "keyEncipherment",
        "dataEncipherment",
        "keyAgreement",
        "keyCertSign",
        "cRLSign",
        "encipherOnly",
        "decipherOnly"
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean commaFlag = false;

        sb.append("{ ");
        for(int i=0; i<keyUsage.length; i++ ) {
            if (keyUsage[i]) {
                if (commaFlag) sb.append(", ");
                // Bits past decipherOnly have no name and are printed as their index, e.g. "{
                // digitalSignature, 12 }".
                if (i < keyUsageNames.length)
                    sb.append(keyUsageNames[i]);
                else
                    sb.append(Integer.toUnsignedString(i));
                commaFlag=true;
            }
        }
        sb.append(" }");
        return sb.toString();
    }

    public X509KeyUsage() {
        this.keyUsage = new boolean[9]; // zero-filled
    }
    public X509KeyUsage(X509KeyUsage right) {
        // The array is cloned, so changing one object's flags never touches the other's.
        this.keyUsage = right.keyUsage.clone();
    }

    public X509KeyUsage(boolean[] keyUsage) {
        if (keyUsage == null) {
            // An empty array makes enabled(int) report every bit as enabled, because every index
            // is out of range.
            this.keyUsage = new boolean[0];
            return;
        }
        // keyUsage should have non-null values in each position up to index 8
        int length = keyUsage.length>9? keyUsage.length : 9;
        this.keyUsage = new boolean[length];
        for(int i=0; i<keyUsage.length; i++) {
            this.keyUsage[i] = keyUsage[i];
        }
    }

    public X509KeyUsage(KeyUsage keyUsage) {
        if (keyUsage == null) {
            this.keyUsage = new boolean[0];
            return;
        }
        byte[] buf = keyUsage.getBytes();
        int padding = keyUsage.getPadBits();
        // Example: 2 bytes with 7 pad bits give 16 - 7 = 9 meaningful bits.
        int length = buf.length*8 - padding;
        this.keyUsage = new boolean[length < 9 ? 9 : length];

        for(int i=0; i!=length; i++) {
            // Bit 0 is the most significant bit of the first byte; e.g. i = 9 tests buf[1] & 0x40.
            this.keyUsage[i] = (buf[i/8] & (0x80 >>> (i%8))) != 0;
        }
    }
    public X509KeyUsage(int... bitList) {
        int size = 0;
        for(int i=0; i<bitList.length; i++) {
            // The size is the highest listed bit plus one, e.g. (0, 5) gives 6, which is then
            // raised to 9. An empty list gives 9 cleared flags.
            if (bitList[i] >= size) size=bitList[i]+1;
        }
        // we always have 9 bits in key usage, so
        // minimal size of boolean array is 9.
        if (size < 9) size = 9;

        this.keyUsage = new boolean[size];
        for(int i=0; i<bitList.length; i++) {
            // A negative bit number throws ArrayIndexOutOfBoundsException here.
            keyUsage[bitList[i]] = true;
        }
    }

    /**
     * Returns true if the specified key usage bit is enabled in this key usage.
     * @param mask   - the number of the bit to be tested.
     * @return   true if the bit is set, or lies outside the stored range.
     */
    public boolean enabled(int mask) {
        if (keyUsage == null)
            return true;
        // A bit beyond the stored array counts as enabled, not disabled.
        if (mask >= keyUsage.length)
            return true; // ignore bits outside valid range.
        return keyUsage[mask];
    }
    public boolean[] getUsage() {
        // This is the internal array itself, so writing to it changes this object.
        return keyUsage;
    }

    /**
     * Returns true if the bits specified in the parameter are enabled in this KeyUsage instance.
     */
    public boolean enabled(X509KeyUsage keyUsage) {
        if (keyUsage == null || this.keyUsage == null)
            return true;
        // The parameter hides the field. Every bit set in the argument must be enabled here; bits
        // past this array's end pass, as in enabled(int).
        for (int i=0; i<keyUsage.keyUsage.length; i++) {
            if (keyUsage.keyUsage[i] && !enabled(i))
                return false;
        }

        return true;
    }

    public boolean enabled(int...keyList) {
        // An empty list returns true.
        for(int i=0; i<keyList.length; i++) {
            if (!enabled(keyList[i]))
                return false;
        }
        return true;
    }

    @Override
    public DERObject toASN1Object() {
        int val = 0;
        for(int i=0; i<keyUsage.length; i++) {
            if (keyUsage[i])
                val |= (0x80 >>> (i % 8)) << (8 * (i / 8));
        }
        KeyUsage ku = new KeyUsage(val);
        return ku.toASN1Object();
    }

}
