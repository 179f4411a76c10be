package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.security.InvalidKeyException;

import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;

/**
 * Контейнер для открытого ключа ЭЦП, расположенного у носителя.
 */
public class AscmPublicKey extends AscmKeyInfo {

    /**
     * Значение открытого ключа (порядок little-endian).
     */
    byte[] pub_key_bytes;

    /**
     * Параметры открытого ключа ЭЦП (порядок little-endian).
     */
    byte[] pub_key_params;

    /**
     * Ранее созданные значения DSTUPublicKey.<b/>
     * Если значение равно null - ключ в этом порядке байтов не создавался.<b/>
     * pubKeyBE содержит ключ, созданный в big-endian.<b/>
     * pubKeyLE содержит ключ, созданный в little-endian.
     */
    private DSTUPublicKey pubKeyLE;
    /**
     * One cache per byte order, because a key built for one order is not returned for the other.
     */
    private DSTUPublicKey pubKeyBE;

    /**
     * Структура, содержащая параметры открытого ключа ЭЦП.
     * Создаётся ленивым образом при первом запросе.
     */
    DSTU4145AlgorithmIdentifier alg_id;

    /**
     * Возвращает значение открытого ключа (порядок little-endian).
     */
    public byte[] get_key_bytes_le() {
        return pub_key_bytes;
    }

    /**
     * Returns the cached key for the requested byte order and builds it on first use. Returns null
     * after logging if the bytes are not a DER OCTET STRING or key creation throws
     * InvalidKeyException. Failures are not cached, so later calls try again.
     */
    public DSTUPublicKey get_pub_key(boolean little_endian) {
        // проверить, был ли создан ключ ранее
        DSTUPublicKey pub_key = (little_endian ?
                pubKeyLE : pubKeyBE);
        if (pub_key != null) return pub_key;

        // создаём ключ в указанном порядке байтов
        try {
            DSTUSignParams params = get_params(little_endian);
            DEROctetString ostr;
            try {
                // pub_key_bytes must hold a DER OCTET STRING that wraps the point. Any parse or
                // cast error ends in null.
                ostr = (DEROctetString)DEROctetString.fromByteArray(pub_key_bytes);
            } catch (Exception err) {
                DebugHelper.println(
                        "Недопустимое DER-кодированное представление открытого ключа.");
                DebugHelper.println(err);
                return null;
            }
            // The octets are always reversed, whatever byte order was requested. Only the
            // parameters carry the requested order.
            byte[] point_le = DSTUUtils.reverseArray(
                    ostr.getOctets());
            DSTUPoint pt = new DSTUPoint(point_le);
            boolean bVal =
                    DebugHelper.debugging();
            pub_key = new DSTUPublicKey(params, pt, bVal);
            // запомнить значение и вернуть результат
            if (little_endian) {
                pubKeyLE = pub_key;
            } else {
                pubKeyBE = pub_key;
            }
        } catch (InvalidKeyException err) {
            DebugHelper.println(
                    "Ошибка преобразования открытого ключа.");
            DebugHelper.println(err);
            return null;
        }
        return pub_key;
    }

    /**
     * Возвращает параметры ключа (порядок little-endian).
     */
    public byte[] get_params_le() {
        return pub_key_params;
    }

    /**
     * Same scheme as in AscmPrivateKey: parsed once from pub_key_params, then cloned per call so
     * the byte-order flag never touches the cached identifier.
     */
    public DSTUSignParams get_params(boolean little_endian) {
        if (alg_id == null) {
            alg_id = DSTU4145AlgorithmIdentifier.getInstance(true, pub_key_params);
        }
        DSTUSignParams params = (DSTUSignParams) alg_id.get_parameters().clone();
        params.set_big_endian(!little_endian);
        return params;
    }

    /**
     * Конструктор.
     */
    public AscmPublicKey(
            String label,
            KeyIdentifier key_id,
            long handle,
            byte[] pub_key_bytes_le,
            byte[] pub_key_params_le) {
        super(label, key_id, handle);
        this.pub_key_bytes = pub_key_bytes_le;
        this.pub_key_params = pub_key_params_le;
        this.alg_id = null;
    }

};
