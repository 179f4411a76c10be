package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.KeyContainerFactory;
import com.lorrivel.ccx509.core.ascm.AscmGenericPKCS11Provider;
import com.lorrivel.ccx509.core.ascm.AscmProviderFactory;
import com.lorrivel.ccx509.core.ctx.CipherKeyMedia;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;

import java.io.IOException;

/**
 * Фабрика носіїв ключової інформації користувача.
 */
public class KeyMediaFactory {

    private KeyMediaFactory() {
    }

    /**
     * Повернути носій ключової інформації користувача. Для активних носіїв
     * ({@link CCX509ActiveMediaIO}) постачальник визначається через {@link AscmProviderFactory},
     * для інших контейнерів - через {@link KeyContainerFactory}.
     * @param containerIO засіб доступу до носія або контейнера ключової інформації
     * @param userPassword пароль доступу до носія
     * @return інтерфейс носія ключової інформації користувача
     * @throws IOException помилка ініціалізації носія ключової інформації через помилку читання,
     *             запису або за невідповідністю формату для обраного виду контейнера або
     *             активного носія ключової інформації.
     * @throws CCX509InvalidPasswordException Вказаний пароль для розпакування ключового носія є невірним.
     * @throws CCX509KeyContainerException невідомий формат контейнера носія ключової інформації.
     */
    public static KeyMedia getInstance(CCX509KeyContainerIO containerIO, String userPassword) throws IOException,
        CCX509KeyContainerException, CCX509InvalidPasswordException
    {
        final KeyMediaProvider    provider;

        // Active media get their provider from the hardware-media factory without the password;
        // every other container is opened by the container factory with the password.
        if (containerIO instanceof CCX509ActiveMediaIO)
            provider = AscmProviderFactory.getInstance((CCX509ActiveMediaIO) containerIO);
        else
            provider = KeyContainerFactory.getInstance(containerIO, userPassword);

        // The user password also goes to CipherKeyMedia, not only to the provider factory.
        KeyMedia keyMedia = new CipherKeyMedia(containerIO, provider, userPassword);
        return keyMedia;
    }

    /**
     * Створити або ініціалізувати носій ключової інформації. Активний носій ініціалізується
     * через PKCS#11, для інших створюється новий контейнер PKCS#12.
     *
     * @param containerIO засіб доступу до носія або контейнера ключової інформації
     * @param userPassword пароль доступу до носія
     * @return інтерфейс носія ключової інформації користувача
     * @throws IOException відмова операцій читання або запису
     * @throws CCX509InvalidPasswordException початковий пароль носія вказаний неправильно.
     * @throws CCX509KeyContainerException відмова формату носія
     */
    public static KeyMedia createNew(CCX509KeyContainerIO containerIO, String userPassword)
        throws IOException, CCX509InvalidPasswordException, CCX509KeyContainerException
    {
        final KeyMediaProvider provider;

        if (containerIO instanceof CCX509ActiveMediaIO) {
            CCX509ActiveMediaIO active_media = (CCX509ActiveMediaIO) containerIO;
            provider = AscmGenericPKCS11Provider.initializeMedia(active_media);
        } else {
            // Secure media get a null container password, so the new PKCS#12 container is created
            // without one, while CipherKeyMedia still receives the user password.
            String containerPassword = mapContainerPassword(containerIO, userPassword);
            provider = PfxContainer.createNew(containerIO, containerPassword);
        }

        return new CipherKeyMedia(containerIO, provider, userPassword);
    }

    // Захищений носій не використовує пароль контейнера.
    public static String mapContainerPassword(CCX509KeyContainerIO io, String userPassword) {
        // A null io returns the user password unchanged.
        if (io == null)
            return userPassword;
        return io instanceof CCX509SecureMediaIO ? null : userPassword;
    }

    /**
     * Any I/O or container-format failure while opening leads to creating new media, not only
     * absence. A wrong password is not caught, so it propagates and never triggers creation.
     */
    public static KeyMedia createNewIfNotExistOrOpenExisting(CCX509KeyContainerIO containerIO, String userPassword)
        throws CCX509InvalidPasswordException, IOException, CCX509KeyContainerException
    {
        try {
            return getInstance(containerIO, userPassword);
        } catch (IOException | CCX509KeyContainerException e) {
            return createNew(containerIO, userPassword);
        }
    }
}
