package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.DSTU4145Core.DSTU4145Rnd;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

/**
* Реализация генератора псевдо-случайной последовательности <code>DSTU4145Rnd</code>.
*/
public class DSTUSecureRandom extends SecureRandom {

    private static final long serialVersionUID = 9029152766907018167L;

    /** DSTU4145Rnd */
    protected static DSTU4145Rnd random;

    /**
     * Конструктор генератора псевдо-случайной последовательности <code>DSTU4145Rnd</code>.
     */
    public DSTUSecureRandom() {

        // The generator is static, so only the first instance constructed initializes it, and
        // every later instance shares its state.
        synchronized (DSTUSecureRandom.class) {
        if (random == null) {
            /* Инициализируем RND с помощью Java-генератора случайных чисел */
            try {
                /* -- Инициализация генератора случайной последовательности (ключ) --*/
                byte key_bytes[] = new byte[32];
                // The 32-byte key comes from the platform SecureRandom, and the 8-byte
                // synchronization message from SecureRandom.getSeed.
                SecureRandom rnd = new SecureRandom();

                rnd.nextBytes(key_bytes);

                G28147Key key = new G28147Key(key_bytes);

                /* Это - синхропосылка */
                byte[] S = SecureRandom.getSeed(8);

                // Тип таблицы замен
                G28147Sblock sbox = new G28147Sblock();

                // Генератор псевдо-случайной последовательности
                random = new DSTU4145Rnd(sbox, key, S);
            } catch (InvalidKeyException e) {

                // A rejected key is rethrown unchecked, since the constructor declares no checked
                // exception.
                throw new RuntimeException(
                        "Помилка ініціалізації генератора випадкової послідовності.",
                        e);
            }
        }
        }
    }

    /**
     * Конструктотор генератора псевдо-случайной последовательности <code>DSTU4145Rnd</code>.
     *
     * @param seed <code>byte [] seed</code>
     */
    protected DSTUSecureRandom(byte[] seed) {

        // This shares the generator with the no-argument constructor; when it is already set,
        // nothing is initialized.
        synchronized (DSTUSecureRandom.class) {
        if (random == null) {
            /* Инициализируем RND с помощью Java-генератора случайных чисел */
            try {
                /* -- Инициализация генератора случайной последовательности (ключ) --*/
                byte key_bytes[] = new byte[32];
                SecureRandom rnd = new SecureRandom();
                rnd.nextBytes(key_bytes);
                G28147Key key = new G28147Key(key_bytes);

                /* Это - синхропосылка */
                byte[] S = SecureRandom.getSeed(8);

                // Тип таблицы замен
                G28147Sblock sbox = new G28147Sblock();

                // Генератор псевдо-случайной последовательности
                random = new DSTU4145Rnd(sbox, key, S);
            } catch (InvalidKeyException e) {

                throw new RuntimeException(
                        "Помилка ініціалізації генератора випадкової послідовності.",
                        e);
            }
        }
        }
    }

    /**
     * Генерация случайного бита заданной битовой последовательности <code>DSTU4145Rnd</code>.
     *
     * @return byte nextBit()
     */
    public byte nextBit() {

        // Locking on the shared static generator serializes calls across all instances, not only
        // this one.
        synchronized (this.random) {

            return this.random.nextBit();
        }
    }

    /**
     * Генерация случайного байта последовательности <code>DSTU4145Rnd</code>.
     *
     * @return byte nextByte()
     */
    public byte nextByte() {

        synchronized (this.random) {

            return this.random.nextByte();
        }
    }

    /**
     * Генерация последовательности случайных байтов, длина которой задана входным параметром.
     *
     * @param bytes массив байт
     */
    @Override
    public void nextBytes(byte[] bytes) {

        // Each byte takes the lock separately. An empty array is left unchanged and a null one
        // throws NullPointerException.
        for (int i = 0; i < bytes.length; i++) {

            bytes[i] = nextByte();
        }
    }

    /**
     * Возвращает следующий псевдослучайный <code>BigInteger</code>, равномерно выбированный
     * из диапазона от <code>0</code> до <code>(2@sup{numBits} - 1)</code>, включительно.
     *
     * @param numBits максимальная длина <code>BigInteger</code>-а получаемого при вызове метода
     * @return BigInteger
     */
    public BigInteger nextBigInteger(int numBits) {

        // BigInteger's random constructor draws its bits through nextBytes, so the value comes
        // from DSTU4145Rnd. With numBits 8 the range is 0..255; a negative numBits throws
        // IllegalArgumentException.
        return new BigInteger(numBits, this);
    }
}
