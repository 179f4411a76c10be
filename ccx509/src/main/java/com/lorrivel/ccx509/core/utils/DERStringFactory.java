package com.lorrivel.ccx509.core.utils;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERNumericString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERUTF8String;

public class DERStringFactory {

    private DERStringFactory() {
    }

    /**
     * Picks the first type whose check accepts s: numeric, then printable, then IA5. UTF8 is the
     * fallback for anything else.
     */
    public static ASN1Object getInstance(String s) {
        if (DERNumericString.isNumericString(s)) {
            return new DERNumericString(s);
        }

        if (DERPrintableString.isPrintableString(s)) {
            return new DERPrintableString(s);
        }

        if (DERIA5String.isIA5String(s)) {
            return new DERIA5String(s);
        }

        return new DERUTF8String(s);
    }
}
