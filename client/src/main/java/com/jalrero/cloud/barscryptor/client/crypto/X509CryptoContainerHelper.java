/*
 * Maps a key container path string to a container reader for a key file, a hardware token, or a
 * resource on the class path. The prefix chooses the kind: "@. " for an active token, "#. " for a
 * passive token, "jar. " for a class path resource, and anything else is a file path. Token paths
 * are matched against the tokens available at that moment, whose names are the slot names with the
 * prefix added. Names from getConnectedTokens are therefore accepted by getKeyContainerIO in
 * active mode.
 */
package com.jalrero.cloud.barscryptor.client.crypto;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.jalrero.cloud.barscryptor.client.crypto.token.TokenEnumerator;
import com.jalrero.cloud.barscryptor.client.crypto.token.model.TokenMediaAddress;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

public class X509CryptoContainerHelper {

    final static String SCM_PASSIVE_PREFIX = "#. ";
    final static String SCM_ACTIVE_PREFIX = "@. ";
    final static String JAR_RESOURCE_PREFIX = "jar. ";

    public static String[] getConnectedTokens() {
        Collection<? extends TokenMediaAddress> scmMediaAddresses = TokenEnumerator.getAllAvailable();
        if (scmMediaAddresses.isEmpty()) {
            return new String[0];
        }
        // Every available slot is named with the active prefix only, e.g. slot name S yields "@.
        // S".
        return scmMediaAddresses.stream().map(address -> getTokenNameForSlot(address.getSlotId().get_name(), true)).toArray(String[]::new);
    }

    private static TokenMediaAddress mediaAddressForTokenName(String aMediaName, boolean isActiveMode) {
        Collection<? extends TokenMediaAddress> scmMediaAddresses = TokenEnumerator.getAllAvailable();
        // Enumerates the tokens again on each lookup and returns null when no name matches; in
        // passive mode the comparison is against "#. " names.
        return scmMediaAddresses.stream().filter(address -> aMediaName.equals(getTokenNameForSlot(address.getSlotId().get_name(), isActiveMode))).findAny().orElse(null);
    }

    private static String getTokenNameForSlot(String aSlotName, boolean isActiveMode) {
        return (isActiveMode ? SCM_ACTIVE_PREFIX : SCM_PASSIVE_PREFIX) + aSlotName;
    }

    private static boolean isFileContainer(String slotName) {
        // Any non-null path without one of the three prefixes counts as a file container, the
        // empty string included.
        return (slotName != null && !isPkcs11ContainerActive(slotName) && !isPkcs11ContainerPassive(slotName) && !isJarResourceFileContainer(slotName));
    }

    private static boolean isPkcs11ContainerPassive(String slotName) {
        return slotName != null && slotName.startsWith(SCM_PASSIVE_PREFIX);
    }

    private static boolean isPkcs11ContainerActive(String slotName) {
        return slotName != null && slotName.startsWith(SCM_ACTIVE_PREFIX);
    }

    private static boolean isJarResourceFileContainer(String slotName) {
        return slotName != null && slotName.startsWith(JAR_RESOURCE_PREFIX);
    }


    /**
     * Returns null only when both the path and the PIN are empty; an empty path with a PIN falls
     * through to the file container branch. A null path throws NullPointerException at isEmpty.
     */
    public static CCX509KeyContainerIO getKeyContainerIO(String keyContainerPath, char[] pinCode) throws CCX509Exception, IOException {

        if (keyContainerPath.isEmpty() && pinCode.length == 0) {
            return null;
        } else if (isFileContainer(keyContainerPath)) {
            return getFileContainer(keyContainerPath);
        } else if (isPkcs11ContainerPassive(keyContainerPath)) {
            return getPkcs11ContainerPassive(keyContainerPath, pinCode);
        } else if (isPkcs11ContainerActive(keyContainerPath)) {
            return getPkcs11ContainerActive(keyContainerPath, pinCode);
        } else if (isJarResourceFileContainer(keyContainerPath)) {
            return getJarResourceFileContainer(keyContainerPath);
        } else {
            throw new CCX509Exception(keyContainerPath);
        }
    }

    private static CCX509FileContainerIO getFileContainer(String keyContainerPath) {
        return new CCX509FileContainerIO(keyContainerPath);
    }

    private static CCX509SecureMediaIO getPkcs11ContainerPassive(String keyContainerPath, char[] pinCode) throws CCX509Exception {
        TokenMediaAddress scmMediaAddress = mediaAddressForTokenName(keyContainerPath, false);
        if (scmMediaAddress == null) {
            throw new CCX509Exception(keyContainerPath);
        }
        // The passive reader takes the PIN as a String, while the active reader below receives the
        // char array itself.
        return new CCX509SecureMediaIO(scmMediaAddress.getProvider(), scmMediaAddress.getSlotId(), new String(pinCode));
    }

    private static CCX509SecureMediaIO getPkcs11ContainerActive(String keyContainerPath, char[] pinCode) throws CCX509Exception {
        TokenMediaAddress scmMediaAddress = mediaAddressForTokenName(keyContainerPath, true);
        if (scmMediaAddress == null) {
            throw new CCX509Exception(keyContainerPath);
        }
        // Returns a CCX509ActiveMediaIO, which the declared CCX509SecureMediaIO return type
        // accepts.
        return new CCX509ActiveMediaIO(scmMediaAddress.getProvider(), scmMediaAddress.getSlotId(), pinCode);
    }

    private static ByteArrayContainerIO getJarResourceFileContainer(String keyContainerPath) throws IOException {
        // Strips the "jar. " prefix, e.g. "jar. keys/k.dat" becomes "keys/k.dat", which the class
        // loader resolves from its root.
        keyContainerPath = keyContainerPath.startsWith(JAR_RESOURCE_PREFIX) ? keyContainerPath.substring(JAR_RESOURCE_PREFIX.length()) : keyContainerPath;
        // A resource that can't be found fails with NullPointerException from requireNonNull, not
        // with a CCX509Exception.
        return new ByteArrayContainerIO(Objects.requireNonNull(X509CryptoContainerHelper.class.getClassLoader().getResourceAsStream(keyContainerPath)));
    }
}
