/*
 * Enumerates the supported crypto media kinds, each carrying a numeric id, and maps them to
 * display names through a static table. getName looks the constant up in that table and falls back
 * to the placeholder "н/д" when no name was registered.
 */
package ua.lorrivel.scm;

import java.util.HashMap;
import java.util.Map;

public enum ScmMediaType
{
    MEDIA_ALLADIN_ETOKEN(0x01),
    MEDIA_AUTHOR_LEGACY(0x02),
    MEDIA_SAFESIGN_TOKEN(0x03),
    MEDIA_AUTHOR(0x04),
    MEDIA_UATOKEN(0x05),
    MEDIA_ARMORINO(0x06),
    MEDIA_AVEST_KEY_UA(0x07),
    MEDIA_GEMALTO_DOT_NET(0x08),
    ATHENA_SMARTCARD_SYSTEM(0x09),
    ALADDIN_JACARTA_UA(0x0A),
    IIT_ALMAZ1K(0x0B),
    IIT_CRYSTAL1(0x0C),
    EFIT_KEY(0x0D),
    IIT_ALMAZ1K_PROPRIETARY(0x0E),
    IIT_ALMAZ1K_VIRTUAL(0x0E),
    IIT_CRYSTAL1_VIRTUAL(0x0F),
    BIFIT_ITOKEN(0x10),
    NOKK_PLASTICCARD_TELLIPSE(0x11),
    CIPHER_HSM(0x12),
    PLASTICCARD(0x14),
    IIT_CRYSTAL1_PROPRIETARY(0x15),
    MEDIA_PKCS11_GENERIC(0xFF),
    ;

    private final int id;
    private ScmMediaType(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return this.id;
    }

    /**
     * MEDIA_AUTHOR_LEGACY, MEDIA_AVEST_KEY_UA and MEDIA_PKCS11_GENERIC have no entry in descMap,
     * so for them this returns the placeholder.
     */
    public String getName()
    {
        String name = descMap.get(this);
        if(null == name)
            return "н/д";
        return name;
    }

    /**
     * Declared after the constants, so its static block runs once all constants exist and fills
     * the map before getName can be called from outside the enum.
     */
    private static final Map<ScmMediaType, String> descMap = new HashMap<ScmMediaType, String>();
    /**
     * Registers 19 of the 22 constants; a new constant added without a put here gets the
     * placeholder from getName.
     */
    static
    {
        descMap.put(MEDIA_ALLADIN_ETOKEN,           "Аладдин eToken");
        descMap.put(MEDIA_SAFESIGN_TOKEN,           "Safesign token");
        descMap.put(MEDIA_AUTHOR,                   "Автор 337,338");
        descMap.put(MEDIA_UATOKEN,                  "UAToken ");
        descMap.put(MEDIA_ARMORINO,                 "Арморино");
        descMap.put(MEDIA_GEMALTO_DOT_NET,          "Gemalto .NET");
        descMap.put(ATHENA_SMARTCARD_SYSTEM,        "Athena Smartcard System ASE");
        descMap.put(ALADDIN_JACARTA_UA,             "Aladdin JaCarta UA");
        descMap.put(IIT_ALMAZ1K,                    "ІІТ Алмаз-1К");
        descMap.put(IIT_CRYSTAL1,                   "ІІТ Кристал-1");
        descMap.put(EFIT_KEY,                       "EFIT KEY");

        descMap.put(IIT_ALMAZ1K_PROPRIETARY,        "ІІТ Алмаз-1К проприєтарний режим");
        descMap.put(IIT_ALMAZ1K_VIRTUAL,            "ІІТ Алмаз-1К режим PKCS#11");
        descMap.put(IIT_CRYSTAL1_VIRTUAL,           "ІІТ Кристал-1 режим PKCS#11");
        descMap.put(IIT_CRYSTAL1_PROPRIETARY,       "ІІТ Кристал-1 проприєтарний режим");

        descMap.put(BIFIT_ITOKEN,                   "ДБО Софт iToken");
        descMap.put(NOKK_PLASTICCARD_TELLIPSE,      "PlasticCard TEllipse3");
        descMap.put(CIPHER_HSM,                     "криптомодуль Сайфер Шифр-HSM");
        descMap.put(PLASTICCARD,                    "PlasticCard");
    }
}
