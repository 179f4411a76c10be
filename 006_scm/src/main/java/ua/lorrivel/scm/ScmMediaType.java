/*
 * Lists the media types as enum constants, each carrying a fixed integer id that getId returns.
 * The ids mostly rise from 1 in declaration order, and the last constant uses 255.
 */
package ua.lorrivel.scm;

/**
 * A set of supported Media Types
 */
public enum ScmMediaType {
    MEDIA_ALLADIN_ETOKEN(1),
    MEDIA_AUTHOR_LEGACY(2),
    MEDIA_SAFESIGN_TOKEN(3),
    MEDIA_AUTHOR(4),
    MEDIA_UATOKEN(5),
    MEDIA_ARMORINO(6),
    MEDIA_AVEST_KEY_UA(7),
    MEDIA_GEMALTO_DOT_NET(8),
    ATHENA_SMARTCARD_SYSTEM(9),
    ALADDIN_JACARTA_UA(10),
    IIT_ALMAZ1K(11),
    IIT_CRYSTAL1(12),
    EFIT_KEY(13),
    IIT_ALMAZ1K_PROPRIETARY(14),
    IIT_ALMAZ1K_VIRTUAL(14),
    IIT_CRYSTAL1_VIRTUAL(15),
    BIFIT_ITOKEN(16),
    NOKK_PLASTICCARD_TELLIPSE(17),
    CIPHER_HSM(18),
    MEDIA_PKCS11_GENERIC(255)
    ;
    /**
     * Set once by the constructor from the number in parentheses on each constant.
     */
    private final int id;

    ScmMediaType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

}
