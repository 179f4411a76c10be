package ua.lorrivel.scm;

/**
 * Provider types -- allows chose of two variant for handling SCM midedia
 * access. Provides access to media both in smartcard_crypto_manager service
 * mode and in PKCS11 mode withput any services.
 *
 */
public class ScmProviderFactory {

	/**
	 * set_default_provider_type checks the range PROVIDER_NATIVE..PROVIDER_PKCS11, so these values
	 * must stay consecutive.
	 */
	public final static int PROVIDER_NATIVE = 1; // use service mode only
	public final static int PROVIDER_PKCS11 = 2; // use PKCS no service needed

	protected static int default_provider_type = PROVIDER_PKCS11;

	public static int get_default_provider_type() {
		return default_provider_type;
	}

	public static void set_default_provider_type(int provider_type) {
		if ((provider_type < PROVIDER_NATIVE) || (provider_type > PROVIDER_PKCS11))
			throw new IllegalArgumentException("Непідтримуваний тип провайдера: " + provider_type);
		default_provider_type = provider_type;
	}

	/**
	 * Any other provider_type throws IllegalArgumentException. Each returned provider must be
	 * closed by the caller.
	 */
	public static ScmProvider getInstance(int provider_type, ScmMediaType media_type) throws ScmException {
		switch (provider_type) {
		case PROVIDER_NATIVE:
			return new ScmNativeProvider(media_type);
		case PROVIDER_PKCS11:
			return new ScmPKCS11Provider(media_type);
		default:
			throw new IllegalArgumentException("Непідтримуваний тип провайдера: " + provider_type);
		}
	}

	/**
	 * Uses whatever default was last set through set_default_provider_type.
	 */
	public static ScmProvider getInstance(ScmMediaType media_type) throws ScmException {
		return ScmProviderFactory.getInstance(default_provider_type, media_type);
	}

	/**
	 * The library path is passed to whichever provider type is chosen.
	 */
	public static ScmProvider getInstance(int provider_type, ScmMediaType media_type, String path_to_pkcs11_dll)
			throws ScmException {
		switch (provider_type) {
		case PROVIDER_NATIVE:
			return new ScmNativeProvider(media_type, path_to_pkcs11_dll);
		case PROVIDER_PKCS11:
			return new ScmPKCS11Provider(media_type, path_to_pkcs11_dll);
		default:
			throw new IllegalArgumentException("Непідтримуваний тип провайдера: " + provider_type);
		}
	}

}
