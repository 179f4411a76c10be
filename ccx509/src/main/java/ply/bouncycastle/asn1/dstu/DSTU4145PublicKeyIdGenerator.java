package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;
import com.ixrodor.util.PLYUtils;

import ply.bouncycastle.asn1.DEROctetString;

/**
 * генератор идентификаторов ключей ДСТУ 4145.
 * Идентификатор вычисляется от публичного ключа:
 *
 *      H = Hash (pub_key)
 *
 *      где
 *      Hash - функция хеширования ГОСТ 34.11-94
 *      pub_key - публичный ключ, закодированный как OCTET STRING
 */
public final class DSTU4145PublicKeyIdGenerator
{
    private DSTU4145PublicKeyIdGenerator() {}

    /**
     * сгенерировать идентификатор публичного ключа с использованием функции хеширования ГОСТ 34.11-94 
     * @param pubKey - публичный ключ ДСТУ 4145
     * @return идентификатор публичного ключа
     */
    public static final byte[] generate(DSTUPublicKey pubKey)
    {
        // The curve parameters decide both the byte order and the substitution table used for
        // hashing.
        DSTUSignParams params = pubKey.getParams();//параметры кривой
        byte[] pub_key_bytes = pubKey.getEncoded();

        // Key bytes are brought to big-endian order before hashing. The same key therefore gets
        // the same id whatever order its curve uses.
        if (!params.is_big_endian()) //если от младшего к старшему, то надо перевернуть
            pub_key_bytes = PLYUtils.reverseArray(pub_key_bytes, 0, pub_key_bytes.length, pub_key_bytes.length);

        // The hash covers the full DER OCTET STRING with tag and length, not just the raw key
        // bytes.
        DEROctetString ostr = new DEROctetString(pub_key_bytes);

        byte[] encoded_pub_key = ostr.getDEREncoded();

        return generate(encoded_pub_key, params);
    }

    /**
     * вычислить хеш ГОСТ 34.11-94 от данных
     * @param data - данные для хеширования
     * @param params - параметры, из которых берется таблица замен (может быть null)
     * @return значение хеша
     */
    public static final byte[] generate(byte[] data, DSTUDomainParams params)
    {
        // params may be null. Then, or when it has no table, a default G28147Sblock is used.
        G28147Sblock sblock = null;

        if (params != null)
            sblock = params.getSblock();
        
        if (sblock == null)
            sblock = new G28147Sblock();
        
        // A fresh hash object per call keeps calls independent. data must be non-null.
        G3411Hash hash = new G3411Hash(sblock);
        hash.Begin();
        hash.Update(data, 0, data.length);
        hash.Final();
        byte[] hash_bytes = hash.GetHash();

        return hash_bytes;
    }
}
