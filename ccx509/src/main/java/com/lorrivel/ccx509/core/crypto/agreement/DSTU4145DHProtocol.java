package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Представляет протокол согласования несекретного общего ключа на основе ключей ДСТУ 4145.
 *
 */
public class DSTU4145DHProtocol {

    /**
     * Kept by reference, not copied, and used both for the scalar and for the parameter check.
     */
    protected final DSTUPrivateKey pri_key;
    protected final boolean use_cofactor;

    /**
     *
     * @param pri_key собственный закрытый ключ ДСТУ 4145-2002
     * @param use_cofactor если true, при согласовании общего ключа закрытый ключ умножается на кофактор кривой,
     * иначе используется непосредственно закрытый ключ
     */
    public DSTU4145DHProtocol(DSTUPrivateKey pri_key, boolean use_cofactor)
    {
        this.pri_key = pri_key;
        this.use_cofactor = use_cofactor;
    }


    /**
     * Методом Диффи-Хеллмана вычисляет несекретный общий ключ, соответствующий ключам данной стороны
     * и стороны, владеющей pub_key.
     *
     * @param pub_key открытый ключ стороны, с которой согласовывается общий ключ
     * @return несекретное общее значение Z согласованного ключа
     * @throws java.security.InvalidKeyException в случае несоответствия системных параметров ключей сторон.
     */
    public byte[] generate_secret(DSTUPublicKey pub_key) throws InvalidKeyException {

        // Both keys must share system parameters before any point arithmetic is done.
        if (!pub_key.getParams().equals(pri_key.getParams()))
            throw new InvalidKeyException("Ключи сторон имеют различные системные параметры.");

        // вычисляем эллиптический вектор, соответствующий общему ключу
        ECPoint k;

        if (use_cofactor)
        {
            // если коэффициент эллиптической кривой a=1, то cofactor=2  иначе cofactor=4
            int cofactor = pub_key.getParams().getA().intValue() == 1 ? 2 : 4;

            // The cofactor is 2 when A equals 1 and 4 otherwise. For example, a private key d with
            // A = 0 gives the scalar 4d.
            k = pub_key.toECPoint().multiply(pri_key.getPrivateKey().multiply(BigInteger.valueOf(cofactor)));

        }
        else
            k = pub_key.toECPoint().multiply(pri_key.getPrivateKey());

        //согласно ДСТУ 4145 z = x(k)

        BigInteger z = k.getX().toBigInteger();

        //преобразуем z в строку байтов
        byte[] zz = PLYUtils.BigIntegerToBigBytes(z);

        // Z is the x coordinate of the product as big-endian bytes, and the caller feeds it to the
        // KDF.
        return zz;
    }
}
