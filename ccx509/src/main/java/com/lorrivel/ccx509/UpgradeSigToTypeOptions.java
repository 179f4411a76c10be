/*
 * Carries the settings used when a signature is verified and then upgraded: the quirks applied
 * when building signature additions and the verification options, with every skip flag fixed at
 * false. Instances come from Builder, whose build call puts the builder's current references into
 * a new options object. getDefaults returns one shared instance, built from a fresh builder when
 * the class loads.
 */
package com.lorrivel.ccx509;

/**
 * Параметри оновлення цифрового підпису до заданого типу (verifyAndUpgradeSigToType): параметри
 * перевірки підпису, нестандартні поведінки (quirks) та перевірки, які можна пропустити.
 */
public class UpgradeSigToTypeOptions {

	private final SignatureCreateOptions.Quirks quirks;
	private final SignatureVerifyOptions signatureVerifyOptions;

	/**
	 * Built once during class initialisation, so every getDefaults caller receives this same
	 * object and the Quirks and SignatureVerifyOptions instances it holds.
	 */
	private static final UpgradeSigToTypeOptions defaults = getBuilder().build();

	protected UpgradeSigToTypeOptions(SignatureCreateOptions.Quirks quirks,
			SignatureVerifyOptions signatureVerifyOptions) {
		this.quirks = quirks;
		this.signatureVerifyOptions = signatureVerifyOptions;
	}

	/**
	 * Нестандартні поведінки при формуванні доповнень підпису.
	 */
	public SignatureCreateOptions.Quirks getQuirks() {
		return quirks;
	}

	/**
	 * Параметри перевірки цифрового підпису.
	 */
	public SignatureVerifyOptions getSignatureVerifyOptions() {
		return signatureVerifyOptions;
	}

	/**
	 * Не перевіряти значення цифрового підпису. Жоден виклик не пропускає перевірок, тож три
	 * ознаки пропуску завжди false.
	 */
	public boolean getSkipSignatureVerify() {
		return false;
	}

	/**
	 * Не перевіряти позначки часу на підпис.
	 */
	public boolean getSkipSigTimestampVerify() {
		return false;
	}

	/**
	 * Не перевіряти позначки часу на дані.
	 */
	public boolean getSkipDataTimestampVerify() {
		return false;
	}

	/**
	 * Параметри за промовчанням: quirks і параметри перевірки за промовчанням, жодна перевірка не
	 * пропускається.
	 */
	public static UpgradeSigToTypeOptions getDefaults() {
		return defaults;
	}

	public static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * Будівник {@link UpgradeSigToTypeOptions}. Не потокобезпечний.
	 */
	public static class Builder {
		/**
		 * Starts from Quirks.getDefaults() and a new SignatureVerifyOptions, matching how the
		 * shared defaults were made. Calling build repeatedly on one builder hands the same two
		 * objects to each result.
		 */
		private SignatureCreateOptions.Quirks quirks = SignatureCreateOptions.Quirks.getDefaults();
		private SignatureVerifyOptions signatureVerifyOptions = new SignatureVerifyOptions();

		protected Builder() {
		}

		public Builder setQuirks(SignatureCreateOptions.Quirks quirks) {
			this.quirks = quirks;
			return this;
		}

		public Builder setSignatureVerifyOptions(SignatureVerifyOptions signatureVerifyOptions) {
			this.signatureVerifyOptions = signatureVerifyOptions;
			return this;
		}

		public UpgradeSigToTypeOptions build() {
			return new UpgradeSigToTypeOptions(quirks, signatureVerifyOptions);
		}
	}
}
