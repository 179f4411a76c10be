/*
 * Loads PKCS#11 token libraries for the supported media types and offers slot listing, token info,
 * sessions, HSM slot creation and PIN reset over the loaded module. A static table, built once for
 * the running OS, maps each media type to a ProviderConfig that holds its library name. Providers
 * built from an explicit library path take their ProviderConfig from a cache keyed by media type
 * and path. Each ProviderConfig loads its module on the first getPKCS11 call, hands the same
 * PKCS11 object to every provider sharing it, and counts those users. After close(),
 * get_media_list, get_media_info, open_session and get_p11 throw IllegalStateException.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.CK_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Провайдер носителей для PKCS#11-устройств.
 */
class ScmPKCS11Provider implements ScmProvider {
	/**
	 * Класс для проверки версии операционной системы
	 */
	public static class OSVersion {
		/**
		 * Read once, when the class is initialised, and lowercased so that the substring checks
		 * below ignore case. For example, "Windows 10" becomes "windows 10", which matches "win".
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
			// "linux" matches "nux". A name that matches none of the three checks makes the outer
			// static initialiser throw.
			return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
		}
	}


	/**
	 * Cache key that pairs a media type with a library path, so that one type loaded from
	 * different paths gets a separate ProviderConfig.
	 */
	static class ScmMediaTypeAndLibPath {
		private final ScmMediaType mediaType;
		private final String libPath;
		/**
		 * Precomputed because both fields are final and never null, so the hash cannot change
		 * after construction.
		 */
		private final int hashValue;

		public ScmMediaTypeAndLibPath(ScmMediaType mediaType, String libPath) {
			super();
			if (null == mediaType) {
				throw new NullPointerException("mediaType");
			}
			if (null == libPath) {
				throw new NullPointerException("libPath");
			}
			this.mediaType = mediaType;
			this.libPath = libPath;
			// For example, with type hash 7 and path hash 100, the key hash is 7*31+100 = 317.
			this.hashValue = mediaType.hashCode() * 31 + libPath.hashCode();
		}

		public ScmMediaType getMediaType() {
			return mediaType;
		}

		public String getLibPath() {
			return libPath;
		}

		@Override
		public int hashCode() {
			return this.hashValue;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof ScmMediaTypeAndLibPath)) {
				return false;
			}

			ScmMediaTypeAndLibPath right = (ScmMediaTypeAndLibPath) obj;

			// Media types are compared by reference, while paths are compared by string content.
			if (this.mediaType != right.mediaType) {
				return false;
			}

			if (!this.libPath.equals(right.libPath)) {
				return false;
			}

			return true;
		}

	}

	// ***************************************************************************
	static class ProviderConfig {
		private final String dllName;
		private final String dllNameX64;
		private final ScmMediaType mediaType;
		/**
		 * Counts the providers currently holding this config's module. getPKCS11 raises it and
		 * finalizePKCS11 lowers it, never below zero.
		 */
		private int initCount;

		private PKCS11 pkcs11;
		/**
		 * Stays true until C_Initialize succeeds once, so the module is never initialised twice
		 * through this config.
		 */
		private boolean mustBeInitialized;
		/**
		 * Set once for the whole JVM. It decides which of the two library names getDllName
		 * returns.
		 */
		private static boolean x64Arch;

		static {
			String arch = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					return System.getProperty("os.arch");
				}
			});
			// Any os.arch that contains "64" counts as 64-bit. For example, "amd64" gives true and
			// "x86" gives false.
			if (arch.contains("64")) {
				x64Arch = true;
			} else {
				x64Arch = false;
			}
		}

		public ProviderConfig(ScmMediaType mediaType, String dllName) {
			// Uses the same library name for both architectures.
			this(mediaType, dllName, dllName);
		}

		public ProviderConfig(ScmMediaType mediaType, String dllName, String dllNameX64) {
			if ((null == mediaType) || (null == dllName) || (null == dllNameX64))
				throw new NullPointerException();
			this.mediaType = mediaType;
			this.dllName = dllName;
			this.dllNameX64 = dllNameX64;
			this.initCount = 0;
			this.pkcs11 = null;
			this.mustBeInitialized = true;
		}

		/**
		 * @return the dllName
		 */
		public String getDllName() {
			// With the single-name constructor both fields are equal, so the architecture only
			// matters for configs given two names.
			if (x64Arch) {
				return dllNameX64;
			} else {
				return dllName;
			}
		}

		public ScmMediaType getMediaType() {
			return this.mediaType;
		}

		// Библиотека подключается и инициализируется один раз, остальные вызовы
		// только увеличивают счётчик инициализаций.
		public synchronized PKCS11 getPKCS11() throws IOException, PKCS11Exception {
			// If connecting or C_Initialize throws, pkcs11 stays null and the count is not raised,
			// so the next call tries to load the library again.
			if (pkcs11 == null) {
				String dll = getDllName();
				CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
				initArgs.flags = 0x00000002L;

				boolean omitInitialization = !mustBeInitialized;
				PKCS11 rawpkcs11 = PKCS11Connector.connectToPKCS11Module(dll);
				PKCS11 module;
				// Only the HSM module is wrapped in PKCS11Restartable. Every other type uses the
				// raw connected module as is.
				if (this.mediaType == ScmMediaType.CIPHER_HSM) {
					module = new PKCS11Restartable(rawpkcs11, true);
				} else {
					module = rawpkcs11;
				}
				// mustBeInitialized is cleared only after C_Initialize returns, so a failed
				// initialisation is retried on the next call.
				if (!omitInitialization) {
					module.C_Initialize(initArgs, true);
					mustBeInitialized = false;
				}
				this.pkcs11 = module;
			}
			// Raised on every successful call, including the first one that loads the module.
			initCount++;
			return this.pkcs11;
		}

		public synchronized void finalizePKCS11() throws PKCS11Exception {
			// Only lowers the counter. The module stays loaded and cached in pkcs11 for later
			// providers.
			if (initCount > 0)
				initCount--;
		}

	}

	// ***************************************************************************

	/**
	 * Признак того, что провайдер был закрыт.
	 */
	private boolean closed = false;

	/**
	 * Интерфейс PKCS#11
	 */
	protected PKCS11 p11;

	/**
	 * Тип носителя провайдера.
	 */
	protected ScmMediaType media_type;
	/**
	 * Shared with every other provider of the same media type, or of the same type and path. All
	 * of them therefore use one PKCS11 object and one counter.
	 */
	private ProviderConfig providerConfig;

	/**
	 * Кэш конфигураций провайдеров. Ключ - пара (тип носителя, путь к библиотеке).
	 */
	private static HashMap<ScmMediaTypeAndLibPath, ProviderConfig> providerConfigCache = new HashMap<ScmMediaTypeAndLibPath, ProviderConfig>();

	/**
	 * Библиотеки PKCS#11 для типов носителей на текущей операционной системе.
	 */
	private static final HashMap<ScmMediaType, ProviderConfig> config;

	static {
		// Built into a local map and assigned to the final field only once every entry is in
		// place. Types with no entry for the running OS are rejected by the one-argument
		// constructor.
		HashMap<ScmMediaType, ProviderConfig> map = new HashMap<ScmMediaType, ProviderConfig>();

		// Windows is checked first, then Mac, then Unix. Bare names without an extension are left
		// to the connector to resolve.
		if (OSVersion.isWindows()) {
			map.put(ScmMediaType.ALADDIN_JACARTA_UA, new ProviderConfig(ScmMediaType.ALADDIN_JACARTA_UA, "jcPKCS11ua"));

			map.put(ScmMediaType.ATHENA_SMARTCARD_SYSTEM, new ProviderConfig(ScmMediaType.ATHENA_SMARTCARD_SYSTEM, "asepkcs"));

			map.put(ScmMediaType.EFIT_KEY, new ProviderConfig(ScmMediaType.EFIT_KEY, "efitkeynxt"));

			map.put(ScmMediaType.IIT_ALMAZ1K, new ProviderConfig(ScmMediaType.IIT_ALMAZ1K, "PKCS11.EKeyAlmaz1C.dll"));

			map.put(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY, "PKCS11.Virtual.EKeyAlmaz1C.dll"));

			map.put(ScmMediaType.IIT_ALMAZ1K_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_VIRTUAL, "PKCS11.Virtual.EKeyAlmaz1C.dll"));

			map.put(ScmMediaType.IIT_CRYSTAL1, new ProviderConfig(ScmMediaType.IIT_CRYSTAL1, "PKCS11.EKeyCrystal1.dll"));

			map.put(ScmMediaType.IIT_CRYSTAL1_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "PKCS11.Virtual.EKeyCrystal1.dll"));

			map.put(ScmMediaType.IIT_CRYSTAL1_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "PKCS11.Virtual.EKeyCrystal1.dll"));

			map.put(ScmMediaType.MEDIA_ALLADIN_ETOKEN, new ProviderConfig(ScmMediaType.MEDIA_ALLADIN_ETOKEN, "etpkcs11"));

			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "Av337CryptokiD"));

			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA, new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "avcryptokinxt"));

			// разные библиотеки для 32- и 64-битных систем
			map.put(ScmMediaType.MEDIA_GEMALTO_DOT_NET,
					new ProviderConfig(ScmMediaType.MEDIA_GEMALTO_DOT_NET, "gtop11dotnet", "gtop11dotnet64"));

			map.put(ScmMediaType.MEDIA_SAFESIGN_TOKEN, new ProviderConfig(ScmMediaType.MEDIA_SAFESIGN_TOKEN, "aetpkss1"));

			map.put(ScmMediaType.MEDIA_UATOKEN, new ProviderConfig(ScmMediaType.MEDIA_UATOKEN, "utpkcs11"));

			map.put(ScmMediaType.MEDIA_ARMORINO, new ProviderConfig(ScmMediaType.MEDIA_ARMORINO, "ArmorinoPkcs11"));

			map.put(ScmMediaType.BIFIT_ITOKEN, new ProviderConfig(ScmMediaType.BIFIT_ITOKEN, "itoken-pkcs11"));

			// отдельные провайдеры для 32- и 64-битных систем
			map.put(ScmMediaType.NOKK_PLASTICCARD_TELLIPSE,
					new ProviderConfig(ScmMediaType.NOKK_PLASTICCARD_TELLIPSE, "plcpkcs11-x86", "plcpkcs11"));

			// Restartable PKCS#11 - HSM
			map.put(ScmMediaType.CIPHER_HSM, new ProviderConfig(ScmMediaType.CIPHER_HSM, "cihsm", "cihsm"));

			// Пластиковая карта
			map.put(ScmMediaType.PLASTICCARD, new ProviderConfig(ScmMediaType.PLASTICCARD, "cardtoki", "cardtoki"));
		} else if (OSVersion.isMac()) {
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "libav337p11d.dylib"));
			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA,
					new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "libavcryptokinxt.dylib"));

			map.put(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY, "pkcs11.eka1c.dylib"));

			map.put(ScmMediaType.IIT_ALMAZ1K_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_VIRTUAL, "pkcs11.eka1c.dylib"));

			map.put(ScmMediaType.IIT_CRYSTAL1_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "pkcs11.ekc1.dylib"));

			map.put(ScmMediaType.IIT_CRYSTAL1_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "pkcs11.ekc1.dylib"));
		} else if (OSVersion.isUnix()) {
			map.put(ScmMediaType.IIT_ALMAZ1K, new ProviderConfig(ScmMediaType.IIT_ALMAZ1K, "pkcs11.eka1c.so"));

			map.put(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_PROPRIETARY, "pkcs11.v.eka1c.so"));

			map.put(ScmMediaType.IIT_ALMAZ1K_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_ALMAZ1K_VIRTUAL, "pkcs11.v.eka1c.so"));

			map.put(ScmMediaType.IIT_CRYSTAL1, new ProviderConfig(ScmMediaType.IIT_CRYSTAL1, "pkcs11.ekc1.so"));

			map.put(ScmMediaType.IIT_CRYSTAL1_VIRTUAL,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "pkcs11.v.ekc1.so"));

			map.put(ScmMediaType.IIT_CRYSTAL1_PROPRIETARY,
					new ProviderConfig(ScmMediaType.IIT_CRYSTAL1_VIRTUAL, "pkcs11.v.ekc1.so"));

			map.put(ScmMediaType.MEDIA_ALLADIN_ETOKEN, new ProviderConfig(ScmMediaType.MEDIA_ALLADIN_ETOKEN, "libeTPkcs11.so"));

			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "libav337p11d.so"));

			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA, new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "libavcryptokinxt.so"));

			// Restartable PKCS#11 - HSM
			map.put(ScmMediaType.CIPHER_HSM, new ProviderConfig(ScmMediaType.CIPHER_HSM, "libcihsm.so", "libcihsm.so"));

			// Пластиковая карта
			map.put(ScmMediaType.PLASTICCARD, new ProviderConfig(ScmMediaType.PLASTICCARD, "libcardtoki.so", "libcardtoki.so"));
		} else {
			// Thrown from a static initialiser, so the class fails to initialise and no provider
			// can be created on that OS.
			throw new IllegalStateException("Непідтримувана версія операційної системи: " + OSVersion.getOS());
		}

		config = map;
	}

	/**
	 * Отсекает завершающие пробелы и нулевые символы.
	 * 
	 * @param c
	 *            Массив символов
	 * @return Строка без завершающих пробелов и нулевых символов.
	 */
	public static String unpad(char[] c) {
		// Scans backwards for the last character that is neither a space nor NUL and keeps
		// everything up to it. For example, {'A','B',' ',0} gives "AB". An empty array or one that
		// is all padding gives "".
		for (int i = c.length - 1; i >= 0; i--) {
			if ((c[i] != ' ') && (c[i] != 0)) {
				String s = new String(c, 0, i + 1);
				return s;
			}
		}
		return "";
	}

	/**
	 * Получает конфигурацию PKCS#11 провайдера из кэша, создавая её при отсутствии.
	 * 
	 * @param mediaType
	 *            Тип носителя. Не должен быть <code>null</code>.
	 * @param libPath
	 *            Путь к библиотеке. Не должен быть <code>null</code>.
	 * @return Конфигурация провайдера
	 */
	private static final ProviderConfig getProviderConfig(ScmMediaType mediaType, String libPath) {
		// Locking the cache makes lookup and insert atomic, so two threads asking for the same
		// type and path get the same ProviderConfig.
		synchronized (providerConfigCache) {
			ScmMediaTypeAndLibPath scmAndPath = new ScmMediaTypeAndLibPath(mediaType, libPath);
			ProviderConfig config = providerConfigCache.get(scmAndPath);
			// A path seen for the first time gets a single-name config, so that path is used
			// whatever the architecture.
			if (null == config) {
				config = new ProviderConfig(mediaType, libPath);
				providerConfigCache.put(scmAndPath, config);
			}
			return config;
		}

	}

	/**
	 * Создание провайдера по стандартной библиотеке для типа носителя.
	 * 
	 * @param media_type
	 *            Тип носителя.
	 * @throws ScmException
	 *             Если тип носителя не поддерживается или библиотеку не удалось инициализировать.
	 */
	public ScmPKCS11Provider(ScmMediaType media_type) throws ScmException {
		this.media_type = media_type;
		String provider_dll_name = null;
		// A null or unlisted type finds no entry and leads to the ScmException below.
		providerConfig = config.get(media_type);

		if (null == providerConfig) {
			throw new ScmException("Непідтримуваний тип носія: " + media_type);
		}

		provider_dll_name = providerConfig.getDllName();

		try {
			// Loads and initialises the library on first use; later providers of the same type
			// only raise the shared counter.
			this.p11 = providerConfig.getPKCS11();
		} catch (IOException e) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": " + e.getLocalizedMessage(),
					e);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": " + e.getLocalizedMessage(),
					e);
		}
	}

	/**
	 * Создание провайдера по заданной библиотеке PKCS#11.
	 * 
	 * @param media_type
	 *            Тип носителя.
	 * @param path_to_pkcs11_dll
	 *            Имя библиотеки PKCS#11
	 * @throws ScmException
	 *             Если библиотеку не удалось инициализировать.
	 */
	public ScmPKCS11Provider(ScmMediaType media_type, String path_to_pkcs11_dll) throws ScmException {
		this.media_type = media_type;
		String provider_dll_name = path_to_pkcs11_dll;
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		initArgs.flags = 0x00000002L;

		// A null type or path throws NullPointerException from the key constructor before any
		// library is touched.
		this.providerConfig = getProviderConfig(media_type, path_to_pkcs11_dll);

		try {
			this.p11 = providerConfig.getPKCS11();
		} catch (IOException e) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": " + e.getLocalizedMessage(),
					e);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": " + e.getLocalizedMessage(),
					e);
		}
	}

	/**
	 * Список слотов с присутствующими носителями. Для HSM список пуст.
	 */
	public ScmSlotId[] get_media_list() throws ScmException {
		assertClosed();
		// HSM slots are not listed here; they are created through createNewSlot instead.
		if (get_media_type() == ScmMediaType.CIPHER_HSM) {
			return new ScmSlotId[] {};
		}
		ScmSlotId id;
		ArrayList<ScmSlotId> slot_list = new ArrayList<ScmSlotId>();

		try {
			// Asks only for slots that have a token. The flag is then checked again on each slot's
			// info before the slot is added.
			long[] slot_ids = this.p11.C_GetSlotList(true);
			for (int i = 0; i < slot_ids.length; i++) {
				CK_SLOT_INFO slot_info = this.p11.C_GetSlotInfo(slot_ids[i]);

				// The slot description is unpadded, because PKCS#11 text fields are fixed-length
				// and padded with blanks.
				if ((slot_info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0) {
					id = new ScmSlotId(this.media_type, slot_ids[i], unpad(slot_info.slotDescription));
					slot_list.add(id);
				}
			}
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання списку слотів із носіями.", e);
		}

		ScmSlotId[] slots = new ScmSlotId[slot_list.size()];
		return slot_list.toArray(slots);
	}

	/**
	 * Информация о носителе в слоте.
	 */
	public ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException {
		assertClosed();
		try {
			CK_TOKEN_INFO token_info = this.p11.C_GetTokenInfo(slot_id.get_id());
			// The media type comes from the slot id rather than from this provider. Every text
			// field is unpadded before it is stored.
			ScmMediaInfo info = new ScmMediaInfo(token_info.ulFreePrivateMemory, token_info.ulFreePublicMemory,
					unpad(token_info.manufacturerID), unpad(token_info.model), unpad(token_info.label), unpad(token_info.serialNumber),
					token_info.flags, token_info.ulMinPinLen, token_info.ulMaxPinLen, slot_id.get_media_type());
			return info;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання інформації про носій.", e);

		}
	}

	/**
	 * Создание сессии с носителем.
	 */
	public ScmSession open_session(ScmSlotId slot_id, boolean read_only) throws ScmException {
		assertClosed();
		try {
			// A serial session is always requested; read-write is added unless read_only is set.
			long flags = PKCS11Constants.CKF_SERIAL_SESSION;
			if (!read_only) {
				flags |= PKCS11Constants.CKF_RW_SESSION;
			}
			// The session object keeps this provider, so it works through the same shared module.
			long session_handle = this.p11.C_OpenSession(slot_id.get_id(), flags, null, null);
			return new ScmPKCS11Session(this, session_handle, slot_id);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка створення сесії роботи з носієм.", e);
		}
	}

	/**
	 * Despite its name, it throws IllegalStateException when the provider is closed and returns
	 * normally while it is open.
	 */
	private void assertClosed() throws ScmException {
		if (isClosed()) {
			throw new IllegalStateException("Провайдер був закритий.");
		}
	}

	public boolean isClosed() {
		synchronized (this) {
			return this.closed;
		}
	}

	public void close() {
		synchronized (this) {
			// Calling close again is a no-op, so the shared counter is lowered at most once per
			// provider.
			if (!this.closed) {
				try {
					providerConfig.finalizePKCS11();
				} catch (Exception e) {
					// ничего не делать.

				}
				// Set even if finalizePKCS11 threw, so the provider is closed either way.
				this.closed = true;
			}
		}

	}

	public ScmMediaType get_media_type() {
		return this.media_type;
	}

	public PKCS11 get_p11() {
		try {
			// On a closed provider the IllegalStateException from assertClosed passes through as
			// is. The catch only wraps a checked ScmException.
			assertClosed();
			return p11;
		} catch (ScmException e) {
			throw new RuntimeException(e);
		}
	}

	public String toString() {
		return media_type.toString();
	}

	@Override
	public ScmMediaType getMediaType() {
		return media_type;
	}

	/**
	 * Создаёт и инициализирует новый слот на носителе.
	 * 
	 * @param soPin
	 *            ПИН-код с ролью офицера безопасности.
	 * @param userPin
	 *            ПИН-код пользователя.
	 * @param label
	 *            Название носителя.
	 * @return идентификатор созданного слота
	 * @throws ScmException
	 *             Ошибка создания слота.
	 */
	public ScmSlotId createNewSlot(char[] soPin, char[] userPin, String label) throws ScmException {
		// Slot creation works only with the HSM type. Every other type is rejected before any
		// PKCS#11 call.
		if (getMediaType() != ScmMediaType.CIPHER_HSM) {
			throw new IllegalStateException("Носій не підтримує створення нового слота.");
		}

		long newSlotNo, tempSlotNo;
		char[] labelChars;

		// A null label becomes an empty character array before it is passed to C_InitToken.
		if (label == null) {
			labelChars = "".toCharArray();
		} else {
			labelChars = label.toCharArray();
		}

		try {
			CK_INFO info = this.p11.C_GetInfo();
			// libraryDescription содержит число слотов; последний из них используется как временный
			String slotCountStr = String.copyValueOf(info.libraryDescription).trim();
			try {
				// For example, a libraryDescription of "4" gives 3 as the temporary slot. Text
				// that is not a decimal number becomes an ScmException.
				tempSlotNo = Long.valueOf(slotCountStr) - 1;
			} catch (NumberFormatException e) {
				throw new ScmException(
						"Помилка у форматі поля 'libraryDescription' структури CK_INFO: " + e.getLocalizedMessage(), e);
			}

			// Initialises the token in the temporary slot with the SO PIN and the label. The
			// serial number read next belongs to this new token.
			this.p11.C_InitToken(tempSlotNo, soPin, labelChars, true);

			CK_TOKEN_INFO tokenInfo = this.p11.C_GetTokenInfo(tempSlotNo);
			String serialNoStr = String.copyValueOf(tokenInfo.serialNumber).trim();
			// интерпретируем серийный
			try {
				if (serialNoStr.length() > 8) {
					// Only the last 8 characters are parsed as hex, so the value fits in 32 bits.
					// Masking with 0x7FFFFFFF then clears the top bit. For example, serial
					// "00A1B2C3D4E5" gives "B2C3D4E5", which is 0xB2C3D4E5, then 0x32C3D4E5.
					String s = serialNoStr.substring(serialNoStr.length() - 8); // если длина серийника больше 8 символов, то
																				// берем последние 8 для
																				// конвертирования в long
					newSlotNo = Long.valueOf(s, 16) & 0x7FFFFFFF;
				} else {
					newSlotNo = Long.valueOf(serialNoStr, 16) & 0x7FFFFFFF;
				}
			} catch (NumberFormatException e) {
				throw new ScmException(
						String.format("Помилка у форматі серійного номера створеного слота (%s): %s", serialNoStr, e.getLocalizedMessage()), e);
			}

			// создание сессии на носителе
			long flags = PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION;
			// The session is opened on the temporary slot, not on the derived slot number, because
			// the token was just initialised there.
			long sessionHandle = this.p11.C_OpenSession(tempSlotNo, flags, null, null);

			// проверка ПИН-кода офицера безопасности (инициализация PIN'а пользователя)
			try {
				// The SO must be logged in before C_InitPIN can set the user PIN.
				this.p11.C_Login(sessionHandle, PKCS11Constants.CKU_SO, soPin, true);
			} catch (PKCS11Exception e) {
				throw new ScmException("Помилка перевірки ПІН-кода офіцера безпеки: " + e.getLocalizedMessage(), e);
			}

			// назначение ПИН-кода пользователя
			this.p11.C_InitPIN(sessionHandle, userPin, true);

			// The session is closed before the id is built. The returned id uses the number
			// derived from the serial.
			this.p11.C_CloseSession(sessionHandle);
			ScmSlotId newSlotId = ScmSlotId.getInstance(this, newSlotNo);
			return newSlotId;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка створення нового слота: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Переустановить значение ПИН-кода пользователя на слоте.
	 * 
	 * @param slotId
	 *            Номер слота.
	 * @param soPin
	 *            ПИН-код с ролью офицера безопасности.
	 * @param userPin
	 *            ПИН-код пользователя.
	 * @throws ScmException
	 *             Ошибка переинициализации ПИН-кода.
	 */
	public void resetPin(ScmSlotId slotId, char[] soPin, char[] userPin) throws ScmException {
		long slotIdNo = slotId.get_id();

		try {
			long flags = PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION;

			// A read-write session is needed, because C_InitPIN changes the token.
			long sessionHandle = this.p11.C_OpenSession(slotIdNo, flags, null, null);
			// выход на случай, если существует логин на носитель.
			try {
				// Any error here is ignored, so a slot that has no active login still proceeds to
				// the SO login.
				this.p11.C_Logout(sessionHandle);
			} catch (Exception e) {
			}

			// Errors from the SO login or from setting the user PIN become the ScmException below.
			// That exception is not a PKCS11Exception, so the outer catch lets it through
			// unchanged.
			try {
				// проверка ПИН-кода офицера безопасности
				this.p11.C_Login(sessionHandle, PKCS11Constants.CKU_SO, soPin, true);
				// назначение ПИН-кода пользователя
				this.p11.C_InitPIN(sessionHandle, userPin, true);
			} catch (PKCS11Exception e) {
				throw new ScmException("Помилка перевірки ПІН-кода офіцера безпеки: " + e.getLocalizedMessage(), e);
			} finally {
				// Runs whether or not the login and PIN change succeed. A failure here is reported
				// by the outer catch as a session error.
				this.p11.C_CloseSession(sessionHandle);
			}

		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка відкриття сесії з носієм: " + e.getLocalizedMessage(), e);
		}
	}

}
