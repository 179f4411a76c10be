package com.lorrivel.ccx509.core.ctx;

/**
 * Capability flags reported by getFeatures; a provider may report several at once.
 */
public enum KeyMediaProviderFeature {
	/** Активний носій ключів. */
	ACTIVE_MEDIA,
	/** Підтримка генерації ключів цифрового підпису. */
	SIG_KEYGEN_SUPPORTED,
	/** Підтримка генерації ключів узгодження (DH). */
	DH_KEYGEN_SUPPORTED,
	/** Носій ключів, який підтримує лише операції читання. */
	READ_ONLY,
	/** Фіктивний носій ключів. */
	DUMMY;
}
