/*
 * Gives access to cryptographic tokens through a native PKCS#11 library that is picked by media
 * type and host OS. A static table, built once at class load, maps each media type supported on
 * this OS to a ProviderConfig. That config loads one shared PKCS11 wrapper on first use and counts
 * its users: each table-based constructor adds one and close removes one. Slot listing, token info
 * and session opening all call through that wrapper and refuse to run after close. A second
 * constructor takes an explicit library path, loads it directly and skips the table and the
 * counting.
 */
package ua.lorrivel.scm;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Vector;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * The PKCS#11 standard specifies an API for devices which hold cryptographic
 * information and perform cryptographic functions.
 */
class ScmPKCS11Provider implements ScmProvider {

	/**
	 * Classifies the host OS by substring matches on the lowercased os.name, which is read once
	 * when the class initializes.
	 */
	public static class OSVersion {

		/**
		 * Reading the property inside doPrivileged checks it against this code's permissions
		 * rather than the caller's when a security manager is active.
		 */
		private static String OS = AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return System.getProperty("os.name").toLowerCase();
			}
		});

		public static String getOS() {
			return OS;
		}

		public static boolean isWindows() {
			return (OS.contains("win"));
		}

		public static boolean isMac() {
			return (OS.contains("mac"));
		}

		public static boolean isUnix() {
			// Any one of the three substrings is enough, e.g. "linux" matches on "nux".
			return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
		}
	}

	/**
	 * Singleton-like pkcs11-provider config structure.
	 */
	static class ProviderConfig {
		private final String dllName, dllNameX64;
		private final ScmMediaType mediaType;
		/**
		 * Number of getPKCS11 calls not yet matched by finalizePKCS11; the cached wrapper is
		 * cleared only when this drops back to zero.
		 */
		private int initCount;
		/**
		 * Wrapper shared by every provider built from this config, so one native library load
		 * serves them all.
		 */
		private PKCS11 pkcs11;
		/**
		 * True when os.arch contains "64", e.g. "amd64" or "x86_64", and it makes getDllName
		 * return the 64-bit library name.
		 */
		private static boolean x64Arch;

		static {
			final String arch = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					return System.getProperty("os.arch");
				}
			});
			if (arch.contains("64"))
				x64Arch = true;
			else
				x64Arch = false;
		}

		/**
		 * Uses the same library name for both architectures.
		 */
		public ProviderConfig(final ScmMediaType mediaType, final String dllName) {
			this(mediaType, dllName, dllName);
		}

		public ProviderConfig(final ScmMediaType mediaType, final String dllName, final String dllNameX64) {
			if (null == mediaType || null == dllName || null == dllNameX64)
				throw new NullPointerException();
			this.mediaType = mediaType;
			this.dllName = dllName;
			this.dllNameX64 = dllNameX64;
			initCount = 0;
			pkcs11 = null;
		}

		/**
		 * Example: a config built with ("plcpkcs11-x86", "plcpkcs11") returns "plcpkcs11" on an
		 * amd64 JVM and "plcpkcs11-x86" otherwise.
		 */
		public String getDllName() {
			if (x64Arch)
				return dllNameX64;
			return dllName;
		}

		public ScmMediaType getMediaType() {
			return mediaType;
		}

		/**
		 * Synchronized so that concurrent constructors share a single load; the count rises on
		 * every call, the first one included.
		 */
		public synchronized PKCS11 getPKCS11() throws IOException, PKCS11Exception {
			// create pkcs11 singleton and keep if for later
			// users...
			if (null == pkcs11) {
				final String dll = getDllName();
				CK_C_INITIALIZE_ARGS initArgs = null;
				initArgs = new CK_C_INITIALIZE_ARGS();
				// CKF_OS_LOCKING_OK lets the PKCS#11 library use native OS locking, because the
				// wrapper may be called from several threads.
				initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
				final boolean omitInitialization = initCount > 0;
				// C_GetFunctionList is the standard PKCS#11 entry point that the wrapper resolves
				// in the library.
				pkcs11 = PKCS11.getInstance(dll, "C_GetFunctionList", initArgs, omitInitialization);
			}
			// Example: two providers bring the count to 2, and closing both brings it to 0 and
			// drops the cached wrapper.
			initCount++;
			return pkcs11;
		}

		/**
		 * Calls made at zero are ignored, so the count never goes negative.
		 */
		public synchronized void finalizePKCS11() throws PKCS11Exception {
			if (initCount > 0) {
				initCount--;
				if (initCount == 0) { // last provider alive ?..
					pkcs11 = null;
				}
			}
		}
	}

	/**
	 * Read and written only under synchronized(this), so close and isClosed see the same value
	 * across threads.
	 */
	private boolean closed = false;
	protected PKCS11 p11;
	protected ScmMediaType media_type;
	/**
	 * Stays null when the provider is built from an explicit library path.
	 */
	private ProviderConfig providerConfig;

	/**
	 * Holds entries only for the media types that the OS branch below registers.
	 */
	private final static HashMap<ScmMediaType, ProviderConfig> config;

	static {
		HashMap<ScmMediaType, ProviderConfig> map = new HashMap<ScmMediaType, ProviderConfig>();
		// Mac is tested before Unix. Any other OS throws from this static block, which makes the
		// class fail to initialize.
		if (OSVersion.isWindows()) {
			map.put(ScmMediaType.ALADDIN_JACARTA_UA,
					new ProviderConfig(ScmMediaType.ALADDIN_JACARTA_UA, "jcPKCS11ua"));
			map.put(ScmMediaType.ATHENA_SMARTCARD_SYSTEM,
					new ProviderConfig(ScmMediaType.ATHENA_SMARTCARD_SYSTEM, "asepkcs"));
			map.put(ScmMediaType.EFIT_KEY, new ProviderConfig(ScmMediaType.EFIT_KEY, "efitkeynxt"));
			map.put(ScmMediaType.IIT_ALMAZ1K,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K, "PKCS11.EKeyAlmaz1C.dll"));
			map.put(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY, "PKCS11.Virtual.EKeyAlmaz1C.dll"));
			map.put(ScmMediaType.IIT_ALMAZ1K_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_VIRTUAL, "PKCS11.Virtual.EKeyAlmaz1C.dll"));
			map.put(ScmMediaType.IIT_CRYSTAL1,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1, "PKCS11.EKeyCrystal1.dll"));
			map.put(ScmMediaType.IIT_CRYSTAL1_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "PKCS11.Virtual.EKeyCrystal1.dll"));
			map.put(ScmMediaType.MEDIA_ALLADIN_ETOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_ALLADIN_ETOKEN, "etpkcs11"));
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "Av337CryptokiD"));
			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA,
					new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "avcryptokinxt"));
			map.put(ScmMediaType.MEDIA_GEMALTO_DOT_NET,
					new ProviderConfig(ScmMediaType.MEDIA_GEMALTO_DOT_NET, "gtop11dotnet", "gtop11dotnet64"));
			map.put(ScmMediaType.MEDIA_SAFESIGN_TOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_SAFESIGN_TOKEN, "aetpkss1"));
			map.put(ScmMediaType.MEDIA_UATOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_UATOKEN, "utpkcs11"));
			map.put(ScmMediaType.MEDIA_ARMORINO,
					new ProviderConfig(ScmMediaType.MEDIA_ARMORINO, "ArmorinoPkcs11"));
			map.put(ScmMediaType.BIFIT_ITOKEN,
					new ProviderConfig(ScmMediaType.BIFIT_ITOKEN, "itoken-pkcs11"));
			map.put(ScmMediaType.NOKK_PLASTICCARD_TELLIPSE,
					new ProviderConfig(ScmMediaType.NOKK_PLASTICCARD_TELLIPSE, "plcpkcs11-x86", "plcpkcs11"));
			map.put(ScmMediaType.CIPHER_HSM,
					new ProviderConfig(ScmMediaType.CIPHER_HSM, "cihsm", "cihsm"));
		} else if (OSVersion.isMac()) {
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "libav337p11d.dylib"));
		} else if (OSVersion.isUnix()) {
			map.put(ScmMediaType.MEDIA_ALLADIN_ETOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_ALLADIN_ETOKEN, "libeTPkcs11.so"));
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "libav337p11d.so"));
			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA,
					new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "libavcryptokinxt.so"));
			map.put(ScmMediaType.CIPHER_HSM,
					new ProviderConfig(ScmMediaType.CIPHER_HSM, "libcihsm.so", "libcihsm.so"));
		} else
			throw new IllegalStateException("Непідтримувана версія операційної системи: " + OSVersion.getOS());

		// Assigned only after the map is fully filled, so the final field never exposes a partly
		// built table.
		config = map;
	}

	/**
	 * PKCS#11 info fields are fixed-length char arrays padded with blanks. This trims trailing
	 * spaces and NULs, e.g. ['A','B',' ',0] gives "AB", and an array that is all padding or empty
	 * gives "".
	 */
	public static String unpad(char[] c) {
		int index = c.length - 1;
		while (index >= 0) {
			if ((c[index] != ' ') && (c[index] != 0))
				break;
			index--;
		}
		String s = new String(c, 0, index + 1);
		return (s);
	}

	/**
	 * Creates instance of pkcs11 provider based on default dll for specified
	 * media type.
	 * 
	 * @param media_type
	 *            one of ScmMediaType.MEDIA_XXX.
	 * @throws ScmException
	 */
	public ScmPKCS11Provider(ScmMediaType media_type) throws ScmException {
		this.media_type = media_type;
		String provider_dll_name = null;
		// get pkcs11 provider DLL
		providerConfig = config.get(media_type);
		// Covers both unknown types and types that have no library entry for the current OS.
		if (providerConfig == null)
			throw new ScmException("Непідтримуваний тип носія: " + media_type);
		provider_dll_name = providerConfig.getDllName();
		// try to initialize pkcs11 provider
		try {
			// Adds one to the shared user count, which this provider's close later releases.
			p11 = providerConfig.getPKCS11();
		} catch (IOException e) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": "
					+ e.getLocalizedMessage(), e);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": "
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Creates instance of pkcs11 provider based on custom dll for specified
	 * media type.
	 * 
	 * @param media_type
	 *            one of ScmMediaType.MEDIA_XXX.
	 * @throws ScmException
	 */
	public ScmPKCS11Provider(ScmMediaType media_type, String path_to_pkcs11_dll) throws ScmException {
		this.media_type = media_type;
		String provider_dll_name = path_to_pkcs11_dll;
		CK_C_INITIALIZE_ARGS initArgs = null;
		initArgs = new CK_C_INITIALIZE_ARGS();
		initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		try {
			// Passing false asks the wrapper to run library initialization, and the result is not
			// cached or counted in any ProviderConfig.
			p11 = PKCS11.getInstance(provider_dll_name, "C_GetFunctionList", initArgs, false);
		} catch (IOException e) {
			throw new ScmException("Помилка ініціалізації DLL '" + provider_dll_name + "' провайдера PKCS11.", e);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка ініціалізації DLL '" + provider_dll_name + "' провайдера PKCS11.", e);
		}
	}

	public ScmSlotId[] get_media_list() throws ScmException {
		assertClosed();
		Vector<ScmSlotId> slot_list = new Vector<ScmSlotId>();
		try {
			// Passing true asks only for slots that report a token present.
			long[] slot_ids = p11.C_GetSlotList(true);
			for (int index = 0; index < slot_ids.length; index++) {
				CK_SLOT_INFO slot_info = p11.C_GetSlotInfo(slot_ids[index]);
				// return only slots with tokens !
				if ((slot_info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0) {
					ScmSlotId id = new ScmSlotId(this.media_type, slot_ids[index], unpad(slot_info.slotDescription));
					slot_list.add(id);
				}
			}
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання списку слотів із носіями.", e);
		}
		// Returns an empty array when no slot holds a token.
		ScmSlotId[] slots = new ScmSlotId[slot_list.size()];
		return slot_list.toArray(slots);
	}

	public ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException {
		assertClosed();
		try {
			CK_TOKEN_INFO token_info = p11.C_GetTokenInfo(slot_id.get_id());
			// Text fields are unpadded, and numeric fields and flags are passed through unchanged
			// from the token info.
			ScmMediaInfo info = new ScmMediaInfo(token_info.ulFreePrivateMemory, token_info.ulFreePublicMemory,
					unpad(token_info.manufacturerID), unpad(token_info.model), unpad(token_info.label),
					unpad(token_info.serialNumber), token_info.flags, token_info.ulMinPinLen, token_info.ulMaxPinLen,
					slot_id.get_media_type());
			return info;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання інформації про носій.", e);
		}
	}

	public ScmSession open_session(ScmSlotId slot_id, boolean read_only) throws ScmException {
		assertClosed();
		try {
			// PKCS#11 requires CKF_SERIAL_SESSION on every C_OpenSession, and read-write access is
			// added only when read_only is false.
			long flags = PKCS11Constants.CKF_SERIAL_SESSION;
			if (!read_only)
				flags |= PKCS11Constants.CKF_RW_SESSION;
			// No application data or notify callback is registered with the library.
			long session_handle = p11.C_OpenSession(slot_id.get_id(), flags, null, null);
			// The session keeps a reference to this provider, so it can reach the same wrapper.
			return new ScmPKCS11Session(this, session_handle, slot_id);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка створення сесії роботи з носієм.", e);
		}
	}

	/**
	 * Throws the unchecked IllegalStateException when the provider is closed and does nothing
	 * otherwise.
	 */
	private void assertClosed() throws ScmException {
		if (isClosed())
			throw new IllegalStateException("Провайдер був закритий.");
	}

	public boolean isClosed() {
		synchronized (this) {
			return closed;
		}
	}

	/**
	 * Only the first call releases the shared wrapper count. Any error from that release is
	 * swallowed, and the provider is still marked closed.
	 */
	public void close() {
		synchronized (this) {
			if (!closed) {
				try {
					providerConfig.finalizePKCS11();
				} catch (Exception e) {
					// nothing...
				}
				closed = true;
			}
		}
	}
	
	public ScmMediaType get_media_type() {
		return media_type;
	}

	/**
	 * After close this throws IllegalStateException, and any checked exception is wrapped as a
	 * RuntimeException so the signature stays unchecked.
	 */
	public PKCS11 get_p11() {
		try {
			assertClosed();
		} catch (ScmException e) {
			throw new RuntimeException(e);
		}
		return p11;
	}

	public String toString() {
		return media_type.toString();
	}

	/**
	 * Returns the same value as get_media_type and satisfies the ScmProvider interface.
	 */
	@Override
	public ScmMediaType getMediaType() {
		return media_type;
	}
}
