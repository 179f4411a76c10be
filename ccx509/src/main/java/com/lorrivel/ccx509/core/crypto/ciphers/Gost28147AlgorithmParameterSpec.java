package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.security.InvalidKeyException;

/**
 * Спецификация параметров шифрования ДСТУ ГОСТ 28147-89: блок подстановок (ДКЕ) и синхропосылка.
 *
 */
public final class Gost28147AlgorithmParameterSpec {

    protected G28147Sblock sbox;
    /**
     * Either null or 8 bytes when set through the byte-array constructors. The array is stored by
     * reference, not copied.
     */
    protected byte[] IV;

    /**
     * Создает спецификацию на основании стандартных блоков подстановок и значений проверности.
     */
    public Gost28147AlgorithmParameterSpec()
    {
        sbox = new G28147Sblock();
        IV = null;
    }

    /**
     * Создает спецификацию на основании заданных блока подстановок sbox, и значений проверности IV.
     * @param sbox блок замен
     * @param IV значения проверности (либо null, если используются значения проверности по умолчанию).
     */
    public Gost28147AlgorithmParameterSpec(G28147Sblock sbox, byte[] IV)
    {
        this.sbox = sbox;
        // Stored as given, without the 8-byte length check of the byte-array constructor.
        this.IV = IV;
    }

    /**
     * Создает спецификацию на основании заданных блока подстановок sbox, и значений проверности IV, представленного
     * в виде двух 32-битных чисел.
     * @param sbox блок замен
     * @param IV значения проверности (либо null, если используются значения проверности по умолчанию).
     */
    public Gost28147AlgorithmParameterSpec(G28147Sblock sbox, int[] IV) {
        // Two ints make the 8-byte IV, and a null array keeps the IV null.
        this(sbox, IV != null ? PLYUtils.intsToBytes(IV, 0, 2) : null);
    }

    /**
     * Создает спецификацию на основании заданных блока подстановок sbox_bytes, и значений проверности IV, представленного
     * в виде двух 32-битных чисел.
     * @param sbox_bytes блок замен
     * @param IV значения проверности (либо null, если используются значения проверности по умолчанию).
     */
    public Gost28147AlgorithmParameterSpec(byte[] sbox_bytes, int[] IV) {
        // Delegates to the byte-array constructor, so its IV length check and s-box parsing apply.
        this(sbox_bytes, IV != null ? PLYUtils.intsToBytes(IV, 0, 2) : null);
    }

    /**
     * Создает спецификацию на основании заданных блока подстановок sbox_bytes, и значений проверности IV_bytes.
     * @param sbox_bytes блок подстановок, либо null, если используется стандартный блок.
     * @param IV_bytes значения проверности (либо null, если используются значения проверности по умолчанию).
     * @throws IllegalArgumentException - если IV != null и длина IV не равна 8 байтам.
     */
    public Gost28147AlgorithmParameterSpec(byte[] sbox_bytes, byte[] IV_bytes)
    {
        //проверяем длину
        if (IV_bytes != null && IV_bytes.length != 8)
            throw new IllegalArgumentException("Недопустимая длина синхропосылки: " + IV_bytes.length);

        // Null selects the default s-box. The length check above runs first, so a bad IV fails
        // even with a valid s-box.
        if (sbox_bytes == null)
            sbox = new G28147Sblock();
        else
        {
            try {
                sbox = new G28147Sblock(sbox_bytes);
            } catch (InvalidKeyException ex) {
                // The checked InvalidKeyException for a bad s-box is rethrown unchecked, so the
                // constructor declares no checked exceptions.
                throw new IllegalArgumentException(ex);
            }
        }

        IV = IV_bytes;
    }

    /**
     * Создает спецификацию на основании заданных блока подстановок sbox_bytes, и стандартных значений проверности.
     * @param sbox_bytes блок подстановок (или null, если используется стандартный блок)
     */
    public Gost28147AlgorithmParameterSpec(byte[] sbox_bytes)
    {
        if (sbox_bytes == null)
            sbox = new G28147Sblock();
        else
            try {
                sbox = new G28147Sblock(sbox_bytes);
            } catch (InvalidKeyException ex) {
                throw new IllegalArgumentException(ex);
            }

        // This constructor never sets an IV, so the default values apply.
        IV = null;
    }

    /**
     * Возвращает байты блока подстановок, используемых в данной спецификации параметров шифрования ГОСТ 28147-89.
     * @return байты блока подстановок
     */
    public byte[] get_sbox_bytes()
    {
        return sbox.GetSblock();
    }

    /**
     * Возвращает блок подстановок, используемых в данной спецификации параметров шифрования ГОСТ 28147-89.
     * @return блок подстановок
     */
    public G28147Sblock get_sbox()
    {
        return sbox;
    }

    /**
     * Возвращает значения проверности (синхропосылку) данной спецификации.
     *
     * @return значения проверности или null, если они не заданы.
     */
    public byte[] get_IV()
    {
        // Returns the same array that was stored, not a copy.
        return IV;
    }

    /**
     * Возвращает значение true, если данное шифрование использует стандартный блок подстановок, и значение false
     * в противном случае.
     * @return true, если используется стандартный блок подстановок
     */
    public boolean is_default_sbox()
    {
        // The encoder uses this to choose between the default table and the configured one.
        return sbox.is_default();
    }
}
