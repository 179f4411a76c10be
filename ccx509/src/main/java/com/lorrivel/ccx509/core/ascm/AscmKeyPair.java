package com.lorrivel.ccx509.core.ascm;

/**
 * Контейнер для пары ключей у носителя.
 */
public class AscmKeyPair {

    protected AscmPublicKey pub_key;
    protected AscmPrivateKey pri_key;

    /**
     * Package-private, so only code in this package creates pairs. Neither key is checked, so
     * either may be null.
     */
    AscmKeyPair(AscmPrivateKey pri_key, AscmPublicKey pub_key) {
        this.pri_key = pri_key;
        this.pub_key = pub_key;
    }

    /**
     * Возвращает открытый ключ ЭЦП.
     */
    public AscmPublicKey get_pub_key() {
        return pub_key;
    }

    /**
     * Возвращает закрытый ключ ЭЦП.
     */
    public AscmPrivateKey get_pri_key() {
        return pri_key;
    }

}
