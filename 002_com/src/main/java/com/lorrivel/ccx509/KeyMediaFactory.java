package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.ascm.AscmGenericProvider;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.CipherKeyMedia;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.NullKeyContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.IOException;
import java.util.Properties;

/**
 * Фабрика для создания и открытия хранилищ с ключами.
 */
public class KeyMediaFactory {
    /**
     * Only static factory methods are meant to be used; no instances are created.
     */
    private KeyMediaFactory() {
    }

    /**
     * Chooses the provider by media kind. A null media gets a NullKeyContainer, active media goes
     * to the ASCM provider without the password, and everything else is opened by
     * KeyContainerFactory with the password. The null check comes first so that a null media never
     * reaches KeyContainerFactory.
     */
    private static KeyMedia getInstance(
            CryptoConfig cryptoConfig, CCX509KeyContainerIO keyMedia, String password)
            throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {

        KeyMediaProvider containerProvider;
        if (null == keyMedia)
            containerProvider = new NullKeyContainer(cryptoConfig);
        else if (keyMedia instanceof CCX509ActiveMediaIO)
            containerProvider = AscmProviderFactory.getInstance(
                    cryptoConfig, (CCX509ActiveMediaIO) keyMedia);
        else
            containerProvider = KeyContainerFactory
                    .getInstance(cryptoConfig, keyMedia, password);

        // The wrapper always keeps the user's password as given, even when the provider received
        // none.
        KeyMedia cipherKeyMedia = new CipherKeyMedia(keyMedia, containerProvider, password);
        return cipherKeyMedia;
    }

    /**
     * Открывает хранилище с ключами, находящимися в файле (или байтовом массиве, или произвольном потоке данных).
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param cfg               properties с настройками
     * @param keyContainerIO данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws java.io.IOException                                 если данные по указанному пути не найдены или произошла ошибка ввода
     *                                                             вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     * @throws com.lorrivel.ccx509.CCX509ConfigException                     если properties содержат не валидные данные
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     */
    public static KeyMedia getInstance(
            Properties cfg, CCX509KeyContainerIO keyContainerIO, String password) throws IOException,
            CCX509KeyContainerException, CCX509ConfigException, CCX509InvalidPasswordException {
        // Configuration errors surface as CCX509ConfigException before any key media is touched.
        CryptoConfig cryptoConfig
                = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();
        return getInstance(cryptoConfig, keyContainerIO, password);
    }

    /**
     * Создает новое хранилище с ключами, находящимися в файле (или байтовом массиве, или произвольном потоке данных).
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param cryptoConfig      криптографические настройки
     * @param keyMedia          данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws java.io.IOException                                 если произошла ошибка ввода вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     */
    protected static KeyMedia createNew(
            CryptoConfig cryptoConfig, CCX509KeyContainerIO keyMedia, String password)
            throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
        KeyMediaProvider containerProvider;
        // There is no null-media branch here. A null keyMedia falls into the else branch and goes
        // to PfxContainer.createNew.
        if (keyMedia instanceof CCX509ActiveMediaIO) {
            containerProvider = AscmGenericProvider.initializeMedia(
                    cryptoConfig, (CCX509ActiveMediaIO) keyMedia);
        } else {
            // For CCX509SecureMediaIO the container is created with a null password. Other media
            // get the user's password unchanged.
            String containerPassword = mapContainerPassword(keyMedia, password);
            containerProvider = PfxContainer.createNew(cryptoConfig, keyMedia, containerPassword);
        }

        // The wrapper receives the unmapped user password, as in getInstance, so opening and
        // creating hold the same value.
        KeyMedia cipherKeyMedia = new CipherKeyMedia(keyMedia, containerProvider, password);
        return cipherKeyMedia;
    }

    /**
     * Создает новое хранилище с ключами, находящимися в файле (или байтовом массиве, или произвольном потоке данных).
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param keyMedia          данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws java.io.IOException                                 если произошла ошибка ввода вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     */
    public static KeyMedia createNew(CCX509KeyContainerIO keyMedia, String password)
            throws IOException, CCX509KeyContainerException, CCX509InvalidPasswordException {
        // This overload always uses the default crypto configuration, ignoring any properties.
        CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
        return createNew(cryptoConfig, keyMedia, password);
    }

    /**
     * Создает новое хранилище с ключами, находящимися в файле (или байтовом массиве, или произвольном потоке данных).
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param cfg               properties с настройками
     * @param keyContainerIO данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws java.io.IOException                                 если произошла ошибка ввода вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     * @throws com.lorrivel.ccx509.CCX509ConfigException                     если properties содержат не валидные данные
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     */
    public static KeyMedia createNew(
            Properties cfg, CCX509KeyContainerIO keyContainerIO, String password) throws IOException,
            CCX509KeyContainerException, CCX509ConfigException, CCX509InvalidPasswordException {
        CryptoConfig cryptoConfig
                = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();
        return createNew(cryptoConfig, keyContainerIO, password);
    }

    /**
     * Возвращает пароль, передаваемый контейнеру с ключами.
     * Для {@link CCX509SecureMediaIO} возвращается {@code null},
     * в остальных случаях (в том числе при {@code null} хранилище) &mdash; пароль {@code password}.
     *
     * @param ctx      хранилище с ключами
     * @param password пароль пользователя
     * @return пароль для хранилища с ключами или {@code null}.
     */
    public static String mapContainerPassword(CCX509KeyContainerIO ctx, String password) {
        // A null media is passed through with the password unchanged rather than treated as secure
        // media.
        if (null == ctx) {
            return password;
        }
        // Only CCX509SecureMediaIO drops the password. Every other media type gets it as is.
        String containerPassword = (ctx instanceof CCX509SecureMediaIO) ? null : password;
        return containerPassword;
    }

    /**
     * Открывает существующее хранилище с ключами или, если его не удается открыть, создает новое.
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param keyContainerIO данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     * @throws java.io.IOException                                 если произошла ошибка ввода вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     */
    public static KeyMedia createNewIfNotExistOrOpenExisting(
            CCX509KeyContainerIO keyContainerIO, String password)
            throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException {

        CryptoConfig cryptoConfig = CryptoConfig.getDefaultConfig();
        // Only IOException and CCX509KeyContainerException lead to creating a new store.
        // CCX509InvalidPasswordException propagates, so a wrong password never replaces an
        // existing container with a new one. Exceptions from createNew are not caught.
        try {
            KeyMedia keyMedia = getInstance(cryptoConfig, keyContainerIO, password);
            return keyMedia;
        } catch (IOException | CCX509KeyContainerException ex) {
            return createNew(cryptoConfig, keyContainerIO, password);
        }
    }

    /**
     * Открывает существующее хранилище с ключами или, если его не удается открыть, создает новое.
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param cryptoConfig      криптографические настройки
     * @param keyMedia          данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     * @throws java.io.IOException                                 если произошла ошибка ввода вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     */
    public static KeyMedia createNewIfNotExistOrOpenExisting(CryptoConfig cryptoConfig,
                                                             CCX509KeyContainerIO keyMedia, String password)
            throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException {
        // Same fallback rule as the overload above. A wrong password is rethrown instead of
        // triggering creation.
        try {
            KeyMedia keyMediaObject = getInstance(cryptoConfig, keyMedia, password);
            return keyMediaObject;
        } catch (IOException | CCX509KeyContainerException ex) {
            return createNew(cryptoConfig, keyMedia, password);
        }
    }

    /**
     * Открывает существующее хранилище с ключами или, если его не удается открыть, создает новое.
     * <p>
     * В качестве пароля передается пароль пользователя (без преобразований).
     *
     * @param cfg               properties с настройками
     * @param keyMedia          данные контейнера с ключами
     * @param password          пароль пользователя к контейнеру с ключами
     * @return хранилище с ключами
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException     если пароль для защиты ключей введен не верно
     * @throws java.io.IOException                                 если произошла ошибка ввода вывода данных.
     * @throws com.lorrivel.ccx509.CCX509KeyContainerException               если произошла ошибка декодирования параметров
     * @throws com.lorrivel.ccx509.CCX509ConfigException                     если properties содержат не валидные данные
     */
    public static KeyMedia createNewIfNotExistOrOpenExisting(
            Properties cfg, CCX509KeyContainerIO keyMedia, String password)
            throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException, CCX509ConfigException {
        // The configuration is built first, so invalid properties fail with CCX509ConfigException
        // before any open or create attempt.
        CryptoConfig cryptoConfig
                = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();
        return createNewIfNotExistOrOpenExisting(cryptoConfig, keyMedia, password);
    }
}
