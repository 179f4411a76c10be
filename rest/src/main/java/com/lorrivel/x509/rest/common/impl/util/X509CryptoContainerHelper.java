package com.lorrivel.x509.rest.common.impl.util;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmMediaEnumerator;

public class X509CryptoContainerHelper {

	/**
	 * The trailing space is part of each prefix, so "#. slot1" matches the passive prefix while
	 * "#.slot1" does not and falls through to the file container.
	 */
	static final String SCM_PASSIVE_PREFIX = "#. ";
	static final String SCM_ACTIVE_PREFIX = "@. ";
	static final String JAR_RESOURCE_PREFIX = "jar. ";

	/**
	 * Scans every available medium and keeps one whose prefixed slot name equals the given string,
	 * or returns null when none does. Because findAny is used, if two slots share a name either of
	 * them may be returned.
	 */
	private static ScmMediaAddress mediaAddressForTokenName(String aMediaName, boolean isActiveMode) throws ScmException {
		Collection<? extends ScmMediaAddress> scmMediaAddresses = ScmMediaEnumerator.getAllAvailable();
		ScmMediaAddress scmMediaAddress = scmMediaAddresses.stream()
				.filter(a -> aMediaName.equals(getTokenNameForSlot(a.getSlotId().get_name(), isActiveMode))).findAny()
				.orElse(null);
		return scmMediaAddress;
	}

	private static String getTokenNameForSlot(String aSlotName, boolean isActiveMode) {
		return (isActiveMode ? SCM_ACTIVE_PREFIX : SCM_PASSIVE_PREFIX) + aSlotName;
	}

	/**
	 * Files are the fallback kind: any non-null path without a known prefix, such as
	 * "/keys/key.dat", counts as a file. Because the other kinds are excluded here, the order of
	 * the checks in getKeyContainerIO does not change which branch is taken.
	 */
	private static boolean isFileContainer(String slotName) {
		return slotName != null && !isPkcs11ContainerActive(slotName) && !isPkcs11ContainerPassive(slotName)
				&& !isJarResourceFileContainer(slotName) && !isHttpResourceFileContainer(slotName);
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

	private static boolean isHttpResourceFileContainer(String slotName) {
		return slotName != null && (slotName.startsWith("http://") || slotName.startsWith("https://"));
	}

	private static CCX509FileContainerIO getFileContainer(String keyContainerPath) {
		return new CCX509FileContainerIO(keyContainerPath);
	}

	private static CCX509SecureMediaIO getPkcs11ContainerPassive(String keyContainerPath, char[] pinCode)
			throws ScmException, CCX509Exception {
		// A token name that matches no connected medium becomes a CCX509Exception carrying that
		// name.
		ScmMediaAddress scmMediaAddress = mediaAddressForTokenName(keyContainerPath, false);
		if (scmMediaAddress == null) {
			throw new CCX509Exception(keyContainerPath);
		}
		// The passive medium takes the PIN as a String, while the active one below takes the char
		// array unchanged.
		return new CCX509SecureMediaIO(scmMediaAddress.getProvider(), scmMediaAddress.getSlotId(), new String(pinCode));
	}

	private static CCX509SecureMediaIO getPkcs11ContainerActive(String keyContainerPath, char[] pinCode)
			throws ScmException, CCX509Exception {
		ScmMediaAddress scmMediaAddress = mediaAddressForTokenName(keyContainerPath, true);
		if (scmMediaAddress == null) {
			throw new CCX509Exception(keyContainerPath);
		}
		return new CCX509ActiveMediaIO(scmMediaAddress, pinCode);
	}

	private static ByteArrayContainerIO getJarResourceFileContainer(String keyContainerPath) throws IOException {
		// Strips the prefix, so "jar. keys/a.dat" loads the resource "keys/a.dat".
		// ClassLoader.getResourceAsStream returns null when no such resource exists.
		keyContainerPath = keyContainerPath.startsWith(JAR_RESOURCE_PREFIX) ?
				keyContainerPath.substring(JAR_RESOURCE_PREFIX.length()) : keyContainerPath;
		return new ByteArrayContainerIO(
				X509CryptoContainerHelper.class.getClassLoader().getResourceAsStream(keyContainerPath));
	}

	private static ByteArrayContainerIO getHttpResourceFileContainer(String keyContainerPath) throws IOException {
		URL url = new URL(keyContainerPath);
		URLConnection urlConnection = url.openConnection();
		// Waits up to 10 s to connect and up to 30 s per read. A timeout surfaces as a
		// SocketTimeoutException, which is an IOException and propagates to the caller.
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(30000);
		// try-with-resources closes the connection stream as soon as the container has been
		// constructed from it.
		try (InputStream is = urlConnection.getInputStream()) {
			return new ByteArrayContainerIO(is);
		}
	}

	/**
	 * Lists every connected medium's slot name with the mode prefix, in the format that
	 * getKeyContainerIO recognises. It returns an empty array when nothing is connected.
	 */
	public static String[] getConnectedTokenList(boolean isActiveMode) {
		Collection<? extends ScmMediaAddress> scmMediaAddresses = ScmMediaEnumerator.getAllAvailable();
		if (scmMediaAddresses.isEmpty()) {
			return new String[0];
		}
		String[] connectedTokenList = scmMediaAddresses.stream()
				.map(a -> getTokenNameForSlot(a.getSlotId().get_name(), isActiveMode)).toArray(String[]::new);
		return connectedTokenList;
	}

	public static CCX509KeyContainerIO getKeyContainerIO(String keyContainerPath, char[] pinCode)
			throws ScmException, CCX509Exception, IOException {
		// An empty path together with an empty PIN means no container is wanted, and null is
		// returned. An empty path with a non-empty PIN is not caught here: isFileContainer("") is
		// true, so a file container with an empty path is created.
		if (keyContainerPath.isEmpty() && pinCode.length == 0) {
			// container is null, is OK
			return null;
		}
		if (isFileContainer(keyContainerPath)) {
			return getFileContainer(keyContainerPath);
		}
		if (isPkcs11ContainerPassive(keyContainerPath)) {
			return getPkcs11ContainerPassive(keyContainerPath, pinCode);
		}
		if (isPkcs11ContainerActive(keyContainerPath)) {
			return getPkcs11ContainerActive(keyContainerPath, pinCode);
		}
		if (isJarResourceFileContainer(keyContainerPath)) {
			return getJarResourceFileContainer(keyContainerPath);
		}
		if (isHttpResourceFileContainer(keyContainerPath)) {
			return getHttpResourceFileContainer(keyContainerPath);
		}
		throw new CCX509Exception(keyContainerPath);
	}

}
