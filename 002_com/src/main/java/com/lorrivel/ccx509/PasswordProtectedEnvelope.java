package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.config.CCX509ConfigFactory;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;
import com.lorrivel.ccx509.core.pkcs.pkcs12.PfxContainer;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.utils.ByteArrayContainerIO;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

/**
 * Конверт с запросами на сертификат, защищенный паролем пользователя.
 */
public class PasswordProtectedEnvelope {
    /**
     * Both fields are set to null by close. After that, getEncoded, addCertificateRequest and
     * getCertificateRequests dereference null and throw NullPointerException.
     */
    private ByteArrayContainerIO io;
    private PfxContainer pfx;

    private PasswordProtectedEnvelope(ByteArrayContainerIO io, PfxContainer pfx) {
        super();
        this.io = io;
        this.pfx = pfx;
    }

    /**
     * Закрывает контейнер. После этого метода контейнер больше не может использоваться.
     */
    public void close() {
        // The null check lets close be called more than once; later calls only clear the fields.
        if (null != pfx) pfx.close();
        io = null;
        pfx = null;
    }

    /**
     * Получение двоичного вида контейнера.
     *
     * @return двоичное представление контейнера
     * @throws CCX509Exception если контейнер не может быть записан
     */
    public byte[] getEncoded() throws CCX509Exception {
        try {
            // The container must be flushed before reading the bytes, or the byte array would not
            // include changes made since the last write.
            pfx.flush(true);
        } catch (CCX509Exception ex) {
            // The cause is written only to debug output. The thrown exception carries a fixed
            // message without it.
            DebugHelper.println(
                    "Помилка створення конверта: " + ex.getLocalizedMessage()
            );
            DebugHelper.println(ex);
            throw new CCX509Exception("Помилка створення конверта.");
        }
        byte[] rv = io.getBytes();
        return rv;
    }

    /**
     * Добавляет запрос на сертификат в конверт.
     *
     * @param req запрос на сертификат
     * @throws CCX509KeyContainerException         при ошибке добавления запроса в контейнер
     * @throws java.lang.IllegalArgumentException если тип запроса не PKCS10.
     */
    public void addCertificateRequest(CCX509CertificationRequestInfo req) throws
            CCX509KeyContainerException {
        // Only PKCS10 requests are accepted. IllegalArgumentException is unchecked, so it is not
        // in the throws clause.
        if (req.getType() != CCX509CertificateRequestType.PKCS10) {
            throw new IllegalArgumentException(
                    "Неприпустимий тип запиту на сертифікацію."
            );
        } else {
            byte[] data = req.get_bytes();
            PKCS10CertificateRequest pkcs10 = PKCS10CertificateRequest.getInstance(data);

            // Each request is stamped with the time it was added, not the time it was created.
            CertificateRequestContainer pfxCertReq = new CertificateRequestContainer(pkcs10, new Date());

            this.pfx.addCertificationRequest(pfxCertReq);
        }
    }

    /**
     * Возвращает неизменяемую коллекцию запросов на сертификат, добавленных к контейнеру.
     *
     * @return коллекция запросов на сертификат
     */
    public Collection<? extends CCX509CertificationRequestInfo> getCertificateRequests() {

        Collection<CertificateRequestContainer> requestContainerList = this.pfx
                .getCertificationRequests();
        // Callers cannot add to or remove from the returned collection. New requests must go
        // through addCertificateRequest.
        return Collections.unmodifiableCollection(requestContainerList);
    }

    /* **********************************************************************
     * Фабрика
     * *********************************************************************/

    /**
     * Создание нового контейнера с пустыми данными.
     *
     * @param password пароль для защиты контейнера
     * @return контейнер
     */
    public static PasswordProtectedEnvelope createNew(char[] password) {
        CryptoConfig cryptoConfig = CryptoConfig
                .getDefaultConfig();

        // A null password is rejected before any container or buffer is created.
        if (null == password) throw new NullPointerException("password");

        ByteArrayContainerIO io = new ByteArrayContainerIO();
        PfxContainer container
                = PfxContainer.createNew(cryptoConfig, io, password);

        return new PasswordProtectedEnvelope(io, container);
    }

    /**
     * Создание нового контейнера с пустыми данными.
     *
     * @param cfg      конфигурация
     * @param password пароль для защиты контейнера
     * @return контейнер
     * @throws com.lorrivel.ccx509.CCX509ConfigException если не удается создать конфигурацию
     */
    public static PasswordProtectedEnvelope createNew(Properties cfg, char[] password)
            throws CCX509ConfigException {
        CryptoConfig cryptoConfig
                = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();

        if (null == password) throw new NullPointerException("password");

        ByteArrayContainerIO io = new ByteArrayContainerIO();
        PfxContainer container
                = PfxContainer.createNew(cryptoConfig, io, password);

        return new PasswordProtectedEnvelope(io, container);
    }

    /**
     * Открытие существующего контейнера по его двоичному представлению.
     *
     * @param cfg         конфигурация
     * @param raw         двоичное представление данных контейнера
     * @param mediaSecret пароль для открытия контейнера
     * @return контейнер
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException  если неверный пароль для открытия контейнера
     * @throws com.lorrivel.ccx509.CCX509InvalidFormatException    при ошибке формата контейнера
     * @throws com.lorrivel.ccx509.CCX509ConfigException If unable to create configuration
     */
    public static PasswordProtectedEnvelope open(Properties cfg, byte[] raw, char[] mediaSecret) throws
            CCX509InvalidPasswordException, CCX509InvalidFormatException, CCX509ConfigException {

        CryptoConfig cryptoConfig
                = CCX509ConfigFactory.getInstance(cfg).getCryptoConfig();

        ByteArrayContainerIO io = new ByteArrayContainerIO(raw);

        try {
            // A wrong password surfaces as CCX509InvalidPasswordException. Read errors and
            // container decoding errors both become CCX509InvalidFormatException.
            PfxContainer container = PfxContainer.loadFrom(cryptoConfig, io, mediaSecret);
            return new PasswordProtectedEnvelope(io, container);
        } catch (IOException ex) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі конверта с запитом на сертифікацію."
            );
        } catch (CCX509KeyContainerException ex) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі конверта с запитом на сертифікацію."
            );
        }
    }

    /**
     * Открытие существующего контейнера по его двоичному представлению.
     *
     * @param raw         двоичное представление данных контейнера
     * @param mediaSecret пароль для открытия контейнера
     * @return контейнер
     * @throws com.lorrivel.ccx509.CCX509InvalidPasswordException  если неверный пароль для открытия контейнера
     * @throws com.lorrivel.ccx509.CCX509InvalidFormatException    при ошибке формата контейнера
     * @throws com.lorrivel.ccx509.CCX509ConfigException If unable to create configuration
     */
    public static PasswordProtectedEnvelope open(byte[] raw, char[] mediaSecret) throws
            CCX509InvalidPasswordException, CCX509InvalidFormatException, CCX509ConfigException {

        // Uses the default crypto configuration; no properties are read in this overload.
        CryptoConfig cryptoConfig
                = CryptoConfig.getDefaultConfig();

        ByteArrayContainerIO io = new ByteArrayContainerIO(raw);

        try {
            PfxContainer container = PfxContainer.loadFrom(cryptoConfig, io, mediaSecret);
            return new PasswordProtectedEnvelope(io, container);
        } catch (IOException ex) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі конверта с запитом на сертифікацію."
            );
        } catch (CCX509KeyContainerException ex) {
            throw new CCX509InvalidFormatException(
                    "Помилка у форматі конверта с запитом на сертифікацію."
            );
        }
    }

}
