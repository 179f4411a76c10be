package com.lorrivel.ccx509.core.utils;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERNumericString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * Утилітарний клас для створення екземплярів DERString.
 */
public class DERStringFactory {

    private DERStringFactory() {
    }

    /**
     * Picks the string type by checking numeric, then printable, then IA5, and falls back to
     * UTF-8. For example, "123" becomes a NumericString and "a@b" an IA5String. A null input gives
     * null. Reordering the checks changes the encoded type.
     */
    public static ASN1Object getInstance(String str) {
        if (null == str) {
            return null;
        }
        if (DERNumericString.isNumericString(str)) {
            return new DERNumericString(str);
        }
        if (DERPrintableString.isPrintableString(str)) {
            return new DERPrintableString(str);
        }
        if (DERIA5String.isIA5String(str)) {
            return new DERIA5String(str);
        } else {
            return new DERUTF8String(str);
        }
    }

}
