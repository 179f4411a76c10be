/*
 * Defines the object identifiers for secure key media, each one the base arc extended by a single
 * number. Two lookup tables are built once in the static initializer: one from identifier to
 * display text, one from media type to identifier. The class has only static members and cannot be
 * instantiated. Every lookup returns null for a key it does not hold.
 */
package com.lorrivel.ccx509.core.certs;

import java.util.HashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObjectIdentifier;

import ua.lorrivel.scm.ScmMediaType;

public class IITExtendedKeyUsage {
    //IIT/secure media identifier
    public static final ASN1ObjectIdentifier id_secureMediaBase = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.8");
    /**
     * branch appends one arc, so "21" yields the base identifier followed by .21; arcs 32 and 33
     * are not defined here.
     */
    public static final ASN1ObjectIdentifier id_iitCrystal1 = id_secureMediaBase.branch("21");
    public static final ASN1ObjectIdentifier id_iitAlmaz1k = id_secureMediaBase.branch("22");
    public static final ASN1ObjectIdentifier id_avtor337 = id_secureMediaBase.branch("23");
    public static final ASN1ObjectIdentifier id_dboSoftIToken = id_secureMediaBase.branch("24");
    public static final ASN1ObjectIdentifier id_avestKey = id_secureMediaBase.branch("25");
    public static final ASN1ObjectIdentifier id_efitKey = id_secureMediaBase.branch("26");
    public static final ASN1ObjectIdentifier id_tellipse3 = id_secureMediaBase.branch("27");
    public static final ASN1ObjectIdentifier id_idCard = id_secureMediaBase.branch("28");
    public static final ASN1ObjectIdentifier id_iitGryada61 = id_secureMediaBase.branch("29");
    public static final ASN1ObjectIdentifier id_idHub = id_secureMediaBase.branch("30");
    public static final ASN1ObjectIdentifier id_iitGryada301 = id_secureMediaBase.branch("31");
    public static final ASN1ObjectIdentifier id_avtor338 = id_secureMediaBase.branch("34");
    public static final ASN1ObjectIdentifier id_cipherHsm = id_secureMediaBase.branch("35");


    /**
     * Holds all thirteen identifiers declared above, so each of them maps to a display text.
     */
    private static final Map<ASN1ObjectIdentifier, String> iitMediaOidToTextMap;
    /**
     * Several media types share one identifier: three variants map to id_iitAlmaz1k, and two each
     * to id_iitCrystal1 and id_tellipse3. No media type maps to id_idCard, id_iitGryada61,
     * id_idHub, id_iitGryada301 or id_avtor338.
     */
    private static final Map<ScmMediaType, ASN1ObjectIdentifier> scmMediaTypeToIITMediaOIDMap;
    static {
        Map<ASN1ObjectIdentifier, String> m = new HashMap<ASN1ObjectIdentifier, String>();
        m.put(id_iitCrystal1,   "е. ключ ІІТ Кристал-1");
        m.put(id_iitAlmaz1k,    "е. ключ ІІТ Алмаз-1К");
        m.put(id_avtor337,      "смарт-карта чи е. ключ Автор 337");
        m.put(id_dboSoftIToken, "смарт-карта чи е. ключ ДБО Софт iToken");
        m.put(id_avestKey,      "е. ключ Авест AvestKey");
        m.put(id_efitKey,       "е. ключ Ефіт");
        m.put(id_tellipse3,     "смарт-карта TEllipse3");
        m.put(id_idCard,        "ID-карта громадянина (БЕН)");
        m.put(id_iitGryada61,   "криптомодуль ІІТ Гряда-61");
        m.put(id_idHub,         "SIM-карта ID HUB (MobileID)");
        m.put(id_iitGryada301,  "криптомодуль ІІТ Гряда-301");
        m.put(id_avtor338,      "смарт-карта чи е. ключ Автор 338");
        m.put(id_cipherHsm,     "криптомодуль Сайфер Шифр-HSM");
        iitMediaOidToTextMap = m;

        Map<ScmMediaType, ASN1ObjectIdentifier> m1 = new HashMap<ScmMediaType, ASN1ObjectIdentifier>();
        m1.put(ScmMediaType.IIT_CRYSTAL1, id_iitCrystal1);
        m1.put(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, id_iitCrystal1);
        m1.put(ScmMediaType.IIT_ALMAZ1K, id_iitAlmaz1k);
        m1.put(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY, id_iitAlmaz1k);
        m1.put(ScmMediaType.IIT_ALMAZ1K_VIRTUAL, id_iitAlmaz1k);
        m1.put(ScmMediaType.MEDIA_AUTHOR, id_avtor337);
        m1.put(ScmMediaType.BIFIT_ITOKEN, id_dboSoftIToken);
        m1.put(ScmMediaType.MEDIA_AVEST_KEY_UA, id_avestKey);
        m1.put(ScmMediaType.EFIT_KEY, id_efitKey);
        m1.put(ScmMediaType.NOKK_PLASTICCARD_TELLIPSE, id_tellipse3);
        m1.put(ScmMediaType.PLASTICCARD, id_tellipse3);
        m1.put(ScmMediaType.CIPHER_HSM, id_cipherHsm);
        scmMediaTypeToIITMediaOIDMap = m1;
    }

    private IITExtendedKeyUsage() {
    }

    public static String iitMediaOidToText(DERObjectIdentifier mediaOid) {
        // Map keys are ASN1ObjectIdentifier, so the older identifier type is rebuilt from its
        // dotted string before the lookup to use the same key type as the map.
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(mediaOid.getId());
        String text = iitMediaOidToTextMap.get(oid);
        return text;
    }

    public static String iitMediaOidToText(ASN1ObjectIdentifier mediaOid) {
        String text = iitMediaOidToTextMap.get(mediaOid);//ciphermodule or card
        return text;
    }

    /**
     * Returns null for any media type not listed in the static block.
     */
    public static ASN1ObjectIdentifier scmMediaTypeToIITMediaOID(ScmMediaType mediaType) {
        ASN1ObjectIdentifier oid = scmMediaTypeToIITMediaOIDMap.get(mediaType);
        return oid;
    }

    /**
     * Hands out the shared map itself, not a copy; callers must treat it as read-only since every
     * text lookup reads from it.
     */
    public static Map<? extends ASN1ObjectIdentifier, String> getOidToStringMap() {
        return iitMediaOidToTextMap;
    }
}
