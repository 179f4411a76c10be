/*
 * Carries one running GOST 28147-89 MAC and the key material that encrypts the secret fields of a
 * key container. The writer and the reader must pass the same fields through update, encrypt and
 * decrypt in the same order, because every call extends one MAC stream. finalizeMac then yields
 * the value that is compared with the header. The compat flag changes only how much of each
 * encrypted field feeds the MAC.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * Стан шифрування і контролю цілісності даних ключового контейнера (CryptoContext).
 * <p>
 * Усі поля контейнера після заголовка проходять через один об'єкт у порядку запису: відкриті
 * поля додаються до імітовставки ГОСТ 28147-89 методами update, зашифровані поля (особисті
 * ключі, S-блоки) шифруються encrypt і розшифровуються decrypt. Шифрування виконується в режимі
 * простої заміни (заголовок контейнера не містить синхропосилки) блоками по 8 байтів, останній
 * блок доповнюється нулями. Імітовставка обчислюється над відкритими даними, тож і зашифровані
 * поля входять до неї у відкритому вигляді. Її значення (8 байтів) повертає finalizeMac і
 * зберігається в заголовку контейнера.
 * <p>
 * Режим сумісності (compat) використовується лише для повторного читання контейнера після
 * невідповідності імітовставки: у ньому до імітовставки зашифрованого поля входять усі
 * розшифровані блоки разом із доповненням, а не лише байти самого поля.
 */
public class CryptoState
{
    protected final G28147Key key;
    protected final G28147Sblock sblock;
    protected final boolean compat;
    /**
     * The MAC is keyed once, in the constructor, with the same key and S-block as the cipher. It
     * is never re-initialised, so one instance covers one pass over a container.
     */
    protected final G28147MacSpi mac;


    public CryptoState(
        G28147Sblock sblock,
        G28147Key key,
        boolean compat
        ) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        this.sblock = sblock;
        this.key = key;
        this.compat = compat;

        this.mac = new G28147MacSpi();
        this.mac.engineInit(key, new G28147ParameterSpec(sblock));
    }


    /**
     * Додає до імітовставки один байт: молодші 8 біт значення.
     */
    public void update(int b)
    { mac.engineUpdate((byte) b); }


    public void update(byte[] data)
    { mac.engineUpdate(data, 0, data.length); }


    public void update(byte[] data, int offset, int length)
    { mac.engineUpdate(data, offset, length); }


    /**
     * Два байти, молодший першим, як їх пише CtxUtils.writeShort.
     */
    public void updateShort(int value)
    {
        // Bytes go low first: 0x1234 feeds 0x34 and then 0x12, because update(int) keeps only the
        // low 8 bits of each shifted value.
        update(value);
        update(value >>> 8);
    }


    /**
     * Чотири байти, молодший першим, як їх пише CtxUtils.writeInt.
     */
    public void updateInt(int value)
    {
        update(value);
        update(value >>> 8);
        update(value >>> 16);
        update(value >>> 24);
    }


    /**
     * Шифрує data і додає її до імітовставки. Результат має довжину data.length, округлену
     * вгору до кратної 8.
     */
    public byte[] encrypt(byte[] data)
    {
        // Data is rounded up to whole 8-byte blocks: 13 bytes give 2 blocks, so plain is 16 bytes
        // with three zero bytes of padding. Empty data gives an empty result and feeds nothing to
        // the MAC.
        int blocks = (data.length + 7) / 8;
        byte[] plain = Arrays.copyOf(data, blocks * 8);
        byte[] encData = new byte[plain.length];

        G28147.CoderSS(0, plain, encData, 0, blocks, 0, key, sblock);
        // The MAC takes the plaintext rather than encData, so a reader that decrypts feeds it the
        // same input. Normally that is 13 of the 16 bytes; in compat mode it is all 16.
        updateDecrypted(plain, data.length);

        return encData;
    }


    /**
     * Розшифровує encData (довжина кратна 8), додає відкриті дані до імітовставки і повертає
     * перші length байтів.
     */
    public byte[] decrypt(byte[] encData, int length)
    {
        // Any bytes after the last full 8-byte block of encData are not decrypted.
        int blocks = encData.length / 8;
        byte[] plain = new byte[blocks * 8];

        G28147.CoderSS(1, encData, plain, 0, blocks, 0, key, sblock);
        updateDecrypted(plain, length);

        return Arrays.copyOf(plain, length);
    }


    /**
     * Повертає імітовставку над усіма даними, переданими з моменту створення.
     */
    public byte[] finalizeMac()
    { return mac.engineDoFinal(); }


    private void updateDecrypted(byte[] plain, int length)
    {
        if (compat)
          { mac.engineUpdate(plain, 0, plain.length); }
        else
          { mac.engineUpdate(plain, 0, length); }
    }
}
