package com.lorrivel.ccx509;

/**
 * Параметри оновлення цифрового підпису до заданого типу (verifyAndUpgradeSigToType): параметри
 * перевірки підпису, нестандартні поведінки (quirks) та перевірки, які можна пропустити.
 */
public class UpgradeSigToTypeOptions {

	private final SignatureCreateOptions.Quirks quirks;
	private final SignatureVerifyOptions signatureVerifyOptions;
	private final boolean skipSignatureVerify;
	private final boolean skipSigTimestampVerify;
	private final boolean skipDataTimestampVerify;

	private static final UpgradeSigToTypeOptions defaults = getBuilder().build();

	protected UpgradeSigToTypeOptions(SignatureCreateOptions.Quirks quirks,
			SignatureVerifyOptions signatureVerifyOptions, boolean skipSignatureVerify,
			boolean skipSigTimestampVerify, boolean skipDataTimestampVerify) {
		this.quirks = quirks;
		this.signatureVerifyOptions = signatureVerifyOptions;
		this.skipSignatureVerify = skipSignatureVerify;
		this.skipSigTimestampVerify = skipSigTimestampVerify;
		this.skipDataTimestampVerify = skipDataTimestampVerify;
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
	 * Не перевіряти значення цифрового підпису.
	 */
	public boolean getSkipSignatureVerify() {
		return skipSignatureVerify;
	}

	/**
	 * Не перевіряти позначки часу на підпис.
	 */
	public boolean getSkipSigTimestampVerify() {
		return skipSigTimestampVerify;
	}

	/**
	 * Не перевіряти позначки часу на дані.
	 */
	public boolean getSkipDataTimestampVerify() {
		return skipDataTimestampVerify;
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
		private SignatureCreateOptions.Quirks quirks = SignatureCreateOptions.Quirks.getDefaults();
		private SignatureVerifyOptions signatureVerifyOptions = new SignatureVerifyOptions();
		private boolean skipSignatureVerify = false;
		private boolean skipSigTimestampVerify = false;
		private boolean skipDataTimestampVerify = false;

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

		public Builder setSkipSignatureVerify(boolean skip) {
			this.skipSignatureVerify = skip;
			return this;
		}

		public Builder setSkipSigTimestampVerify(boolean skip) {
			this.skipSigTimestampVerify = skip;
			return this;
		}

		public Builder setSkipDataTimestampVerify(boolean skip) {
			this.skipDataTimestampVerify = skip;
			return this;
		}

		public UpgradeSigToTypeOptions build() {
			return new UpgradeSigToTypeOptions(quirks, signatureVerifyOptions, skipSignatureVerify,
					skipSigTimestampVerify, skipDataTimestampVerify);
		}
	}
}
