package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;

/**
 * Контейнер для закрытого ключа ЭЦП, расположенного у носителя.
 */
public class AscmPrivateKey extends AscmKeyInfo {

    /**
     * Параметры секретного ключа ЭЦП (порядок little-endian).
     */
    byte[] params_le;

    /**
     * Структура, содержащая параметры секретного ключа ЭЦП.
     * Создаётся ленивым образом при первом запросе.
     */
    DSTU4145AlgorithmIdentifier alg_id;

    /**
     * Возвращает параметры ключа (порядок little-endian).
     */
    public byte[] get_params_le() {
        return params_le;
    }

    /**
     * Parses params_le once and caches the identifier. Each call clones the parameters, so the
     * byte-order flag is set on the copy and never on the cached object.
     */
    public DSTUSignParams get_params(boolean little_endian) {
        if (alg_id == null) {
            // Unsynchronized lazy init: concurrent first calls may each parse, and the last
            // assignment wins.
            alg_id = DSTU4145AlgorithmIdentifier.getInstance(true, params_le);
        }
        DSTUSignParams params = (DSTUSignParams) alg_id.get_parameters().clone();
        params.set_big_endian(!little_endian);
        return params;
    }

    /**
     * Конструктор.
     */
    public AscmPrivateKey(
            String label,
            KeyIdentifier key_id,
            long handle,
            byte[] params_le) {
        super(label, key_id, handle);
        this.params_le = params_le;
        this.alg_id = null;
    }

};
