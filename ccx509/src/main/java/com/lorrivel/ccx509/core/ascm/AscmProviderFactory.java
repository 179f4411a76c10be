/*
 * Picks the key-media provider that will wrap an already opened PKCS#11 session. getInstance logs
 * in through the media I/O object and writes token details to the debug log. It then finds the key
 * container with AscmHelper.findContainer and asks each specialised provider class in turn whether
 * it supports the media and container. If neither does, it falls back to the generic PKCS#11
 * provider. The PFX-capable provider is tried before the plain one, so a token that both accept
 * gets the PFX variant.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

/**
 * Фабрика создания экземпляров провайдера для различных носителей
 * секретных ключей ЭСП.
 */
public class AscmProviderFactory {

    /**
     * The constructor is private because the class only offers its static factory method.
     */
    private AscmProviderFactory() {
    }

    /**
     * Возвращает экземпляр провайдера, который будет использоваться для
     * чтения апаратным средством.
     */
    public static AscmProvider getInstance(CCX509ActiveMediaIO io)
            throws CCX509KeyContainerException,
                   CCX509InvalidPasswordException {
        String methodName = "AscmProviderFactory.getInstance: ";
        DebugHelper.println(methodName + "detecting media provider...");
        // Login runs before any media query or container lookup, so those calls work on an
        // authenticated session.
        ScmPKCS11Session session = io.get_session();

        // авторизоваться
        io.login();

        // вывод информации о токене
        DebugHelper.println(
                methodName + "MediaType: "
                + session.get_media_type());
        // Media details are read only for the debug log. An ScmException here is logged and
        // swallowed, so a token that cannot report its info still gets a provider.
        try {
            // The cast expects the session's provider to be an ScmProvider; any other type raises
            // ClassCastException, which this catch does not handle.
            ScmProvider scm_provider = (ScmProvider) session.get_provider();
            ScmSlotId sid = session.getSlotId();
            ScmMediaInfo media_info = scm_provider.get_media_info(sid);
            DebugHelper.println(
                    methodName + "Manufacturer: "
                    + media_info.get_manufacturer());
            DebugHelper.println(
                    methodName + "Model: "
                    + media_info.get_model());
            DebugHelper.println(
                    methodName + "Serial: "
                    + media_info.get_serial_number());
            DebugHelper.println(
                    methodName + "Label: "
                    + media_info.get_label());
            // Flags are printed in hex; for example, a value of 1037 shows as 0x40d.
            DebugHelper.println(
                    methodName + "Flags: 0x"
                    + Long.toHexString(media_info.get_flags()));
            DebugHelper.println(
                    methodName + "Free private memory: "
                    + media_info.get_free_private_memory());
            DebugHelper.println(
                    methodName + "Free public memory: "
                    + media_info.get_free_public_memory());
        } catch (ScmException err) {
            DebugHelper.println(
                    methodName + "error retrieving media information: "
                    + err.getLocalizedMessage());
            DebugHelper.println(err);
        }

        // получить контейнер с ключами ЭЦП
        AscmContainerName container = AscmHelper.findContainer(session);
        DebugHelper.println(methodName + "found container: " + container);

        // определить поддерживаемый тип носителя
        if (AscmIITPKCS11WithPfxProvider.isMediaSupported(io, container))
            return new AscmIITPKCS11WithPfxProvider(io, container);
        if (AscmIITPKCS11Provider.isMediaSupported(io, container))
            return new AscmIITPKCS11Provider(io, container);
        DebugHelper.println(methodName + "using default media provider.");
        return new AscmGenericPKCS11Provider(io, container);
    }

}
