/*
 * Watches USB plug events through javax.usb and runs callbacks when the current user's token is
 * removed or a first token appears. Both listener methods pass their work to the AWT event queue,
 * so the handlers and the shared devices list are used on one thread. After each non-hub event,
 * the list is rebuilt from X509CryptoContainerHelper.getConnectedTokens() rather than tracked from
 * the event's device.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.crypto.X509CryptoContainerHelper;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.service.UsbListenerService;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UsbListenerServiceImpl implements UsbListenerService {

    /**
     * This list is always replaced whole and never changed in place; it starts empty, so the first
     * attach compares against zero.
     */
    private List<String> devices = new ArrayList<>();

    @Override
    public void initUsbListener(Runnable tokenDetached, Runnable tokenAttached) {
        // If getUsbServices fails, the error is only logged and no listener is registered, so
        // neither callback ever runs.
        UsbServices services = null;
        try {
            services = UsbHostManager.getUsbServices();
            services.addUsbServicesListener(new UsbServicesListener() {
                public void usbDeviceAttached(final UsbServicesEvent usbServicesEvent) {
                    EventQueue.invokeLater(() -> handleAttachedEvent(usbServicesEvent, tokenAttached));
                }

                public void usbDeviceDetached(final UsbServicesEvent usbServicesEvent) {
                    EventQueue.invokeLater(() -> handleDetachedEvent(usbServicesEvent, tokenDetached));
                }
            });
        } catch (UsbException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void handleDetachedEvent(UsbServicesEvent usbServicesEvent, Runnable tokenDetached) {
        log.info("Device detached ");
        updateDevices(usbServicesEvent.getUsbDevice());
        // This runs whenever the user's device is not among the connected tokens, so removing some
        // other device also triggers it once the user's token is gone.
        if (tokenDetached != null && !devices.contains(CurrentUser.INSTANCE.get().getDevice())) {
            tokenDetached.run();
        }
    }

    private void handleAttachedEvent(UsbServicesEvent usbServicesEvent, Runnable tokenAttached) {
        log.info("Device " + usbServicesEvent.getUsbDevice().toString() + " attached ");
        // The count is taken before the pause and refresh, so the check below compares the lists
        // from before and after this event.
        int deviceCount = devices.size();
        try {
            // This pause of 100 ms blocks the AWT event thread before the token list is read.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        }
        updateDevices(usbServicesEvent.getUsbDevice());
        // Example: 0 tokens before and 1 after runs the callback; going from 1 to 2, or straight
        // from 0 to 2, does not.
        if (tokenAttached != null && devices.size() == 1 && devices.size() > deviceCount) {
            tokenAttached.run();
        }
    }

    private void updateDevices(UsbDevice device) {
        // Hub events leave the list unchanged, so the checks that follow use the previous list.
        if (device.isUsbHub()) {
            return;
        }
        devices = Arrays.asList(X509CryptoContainerHelper.getConnectedTokens());
    }
}
