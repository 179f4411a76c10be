/*
 * Holds immutable verification settings, each either defined or left undefined, and every getter
 * resolves an undefined setting to the shared defaults instance. New values enter through the
 * package-private map constructor: the static initializer fills a map with default values, and
 * Builder fills one from its own fields, keyed by OptionType; the public constructors copy an
 * existing instance. The defaults instance is built through that same constructor, which never
 * reads defaults, so it can be created during class initialization, while the getters and the
 * no-argument constructor rely on it already being assigned.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.utils.TriState;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.HashMap;
import java.util.Map;

public class SignatureVerifyOptions {
	public enum TimestampOption {
		IGNORE,
		VERIFY_IF_PRESENT,
		VERIFY_OR_FAIL_IF_NOT_PRESENT,
	}
	
	public static class Quirks {
		public static enum QuirkTypes {
			LIMIT_OCSP_CHECK_TO_SIGNER_ONLY;
		}
	}
	
	/**
	 * Keys of the map read by the package-private constructor; each value is cast to the type of
	 * the field it fills, and USE_UNTRUSTED_SIG_TYPE fills useUntrustedSigTime.
	 */
	enum OptionType {
		DATA_TIMESTAMP,
		SIG_TIMESTAMP,
		EMBEDDED_CERT_USAGE,
		EMBEDDED_CERT_STATUS_USAGE,
		LIMIT_REVCHECK_TO_SIGNER_ONLY,
		USE_UNTRUSTED_SIG_TYPE,
		SIG_TYPE,
		ALLOW_DOUBLE_ENVELOPED_SIG,
	    SKIP_CERT_VALIDITY_CHECK
	}

	/**
	 * Prints the stored fields rather than the values the getters resolve, so an undefined setting
	 * appears in its stored form, not as its default.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("dataTimestampOption(" + dataTimestampOption + ")");
		sb.append(", ");
		sb.append("signatureTimestampOption(" + signatureTimestampOption + ")");
		sb.append(", ");
		sb.append("embeddedCertsUsage(" + embeddedCertsUsage + ")");
		sb.append(", ");
		sb.append("embeddedCertStatusUsage(" + embeddedCertStatusUsage + ")");
		sb.append(", ");
		sb.append("limitRevocationCheckToSignerOnly(" + limitRevocationCheckToSignerOnly + ")");
		sb.append(", ");
		sb.append("skipCertValidityCheck(" + skipCertValidityCheck + ")");
		sb.append(", ");
		sb.append("useUntrustedSigTime(" + useUntrustedSigTime + ")");
		sb.append(", ");
		sb.append("allowDoubleEnvelopedSig(" + allowDoubleEnvelopedSig + ")");
		sb.append(", ");
		sb.append("sigType(" + sigType + ")");
		return sb.toString();
	}

	/**
	 * TriState and TriStateBoolean let an unset value be told apart from a set one; sigType uses
	 * null for unset.
	 */
	private final TriState<TimestampOption> dataTimestampOption;
	private final TriState<TimestampOption> signatureTimestampOption;
	private final TriState<IgnoreUseRequire> embeddedCertsUsage;
	private final TriState<IgnoreUseRequire> embeddedCertStatusUsage;
	private final TriStateBoolean limitRevocationCheckToSignerOnly;
	private final TriStateBoolean skipCertValidityCheck;
	private final TriStateBoolean useUntrustedSigTime;
	private final TriStateBoolean allowDoubleEnvelopedSig;
	private final SignedDocumentSigType sigType;
	
	/**
	 * Copies every stored setting of the defaults instance.
	 */
	public SignatureVerifyOptions() {
		this(defaults);
	}

	/**
	 * Copies field references, so the copy shares the same TriState objects and keeps undefined
	 * settings undefined rather than resolving them.
	 */
	public SignatureVerifyOptions(SignatureVerifyOptions options) {
		this.dataTimestampOption = options.dataTimestampOption;
		this.signatureTimestampOption = options.signatureTimestampOption;
		this.embeddedCertsUsage = options.embeddedCertsUsage;
		this.embeddedCertStatusUsage = options.embeddedCertStatusUsage;
		this.limitRevocationCheckToSignerOnly = options.limitRevocationCheckToSignerOnly;
		this.useUntrustedSigTime = options.useUntrustedSigTime;
		this.allowDoubleEnvelopedSig = options.allowDoubleEnvelopedSig;
		this.sigType = options.sigType;
		this.skipCertValidityCheck = options.skipCertValidityCheck;
	}
	
	/**
	 * A missing key or null value leaves that setting undefined, or sigType null. A value of the
	 * wrong class fails with ClassCastException, but for the generic TriState fields only the raw
	 * class is checked, so the element type is not verified here.
	 */
	SignatureVerifyOptions(Map<OptionType, Object> options) {
		Object obj = options.get(OptionType.DATA_TIMESTAMP);
		if(null != obj) {
			dataTimestampOption = (TriState<TimestampOption>)obj;
		} else {
			dataTimestampOption = new TriState<TimestampOption>();
		}

		obj = options.get(OptionType.SIG_TIMESTAMP);
		if(null != obj) {
			signatureTimestampOption = (TriState<TimestampOption>)obj;
		} else {
			signatureTimestampOption = new TriState<TimestampOption>();
		}

		obj = options.get(OptionType.EMBEDDED_CERT_USAGE);
		if(null != obj) {
			embeddedCertsUsage = (TriState<IgnoreUseRequire>)obj;
		} else {
			embeddedCertsUsage = new TriState<IgnoreUseRequire>();
		}

		obj = options.get(OptionType.EMBEDDED_CERT_STATUS_USAGE);
		if(null != obj) {
			embeddedCertStatusUsage = (TriState<IgnoreUseRequire>)obj;
		} else {
			embeddedCertStatusUsage = new TriState<IgnoreUseRequire>();
		}

		obj = options.get(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY);
		if(null != obj) {
			limitRevocationCheckToSignerOnly = (TriStateBoolean)obj;
		} else {
			limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
		}

		obj = options.get(OptionType.USE_UNTRUSTED_SIG_TYPE);
		if(null != obj) {
			useUntrustedSigTime = (TriStateBoolean)obj;
		} else {
			useUntrustedSigTime = TriStateBoolean.UNDEFINED;
		}

		obj = options.get(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG);
		if(null != obj) {
			allowDoubleEnvelopedSig = (TriStateBoolean)obj;
		} else {
			allowDoubleEnvelopedSig = TriStateBoolean.UNDEFINED;
		}

		obj = options.get(OptionType.SIG_TYPE);
		if(null != obj) {
			sigType = (SignedDocumentSigType)obj;
		} else {
			sigType = null;
		}

		obj = options.get(OptionType.SKIP_CERT_VALIDITY_CHECK);
		if(null != obj) {
			skipCertValidityCheck = (TriStateBoolean)obj;
		} else {
			skipCertValidityCheck = TriStateBoolean.UNDEFINED;
		}
	}
	
	/**
	 * Each getter returns the stored value when defined and otherwise the value held by defaults;
	 * here that is IGNORE.
	 */
	public TimestampOption getDataTimestampOption() {
		return dataTimestampOption.isDefined() ? 
				dataTimestampOption.get() : (defaults.dataTimestampOption.get());
	}

	public TimestampOption getSignatureTimestampOption() {
		return signatureTimestampOption.isDefined() ? 
				signatureTimestampOption.get() : (defaults.signatureTimestampOption.get());
	}

	public IgnoreUseRequire getEmbeddedCertsUsage() {
		return embeddedCertsUsage.isDefined() ? 
				embeddedCertsUsage.get() : (defaults.embeddedCertsUsage.get());
	}

	public IgnoreUseRequire getEmbeddedCertStatusUsage() {
		return embeddedCertStatusUsage.isDefined() ? 
				embeddedCertStatusUsage.get() : (defaults.embeddedCertStatusUsage.get());
	}

	/**
	 * Falls back to the default of TRUE when undefined.
	 */
	public boolean getLimitRevocationCheckToSignerOnly() {
		return limitRevocationCheckToSignerOnly.isDefined() ?
				limitRevocationCheckToSignerOnly.asBoolean() : (defaults.limitRevocationCheckToSignerOnly.asBoolean(false));
	}

	public boolean getUseUntrustedSigType() {
		return useUntrustedSigTime.isDefined() ? useUntrustedSigTime.asBoolean() : (defaults.useUntrustedSigTime.asBoolean());
	}

	public boolean getAllowDoubleEnvelopedSig() {
		return allowDoubleEnvelopedSig.isDefined() ? allowDoubleEnvelopedSig.asBoolean() : (defaults.allowDoubleEnvelopedSig.asBoolean());
	}

	/**
	 * A null sigType falls back to CAdES_BES from the defaults.
	 */
	public SignedDocumentSigType getSigType() {
		return sigType == null ? defaults.sigType : sigType;
	}

	public boolean getSkipCertValidityCheck() {
		return skipCertValidityCheck.isDefined() ? skipCertValidityCheck.asBoolean() : (defaults.skipCertValidityCheck.asBoolean());
	}

	/**
	 * Defaults for every setting, built in the static block from a map that puts a value under
	 * every OptionType key.
	 */
	private static final SignatureVerifyOptions defaults;
	static {
		Map<OptionType, Object> options = new HashMap<OptionType, Object>();
		options.put(OptionType.DATA_TIMESTAMP, new TriState<TimestampOption>(TimestampOption.IGNORE));
		options.put(OptionType.SIG_TIMESTAMP, new TriState<TimestampOption>(TimestampOption.VERIFY_IF_PRESENT));
		options.put(OptionType.EMBEDDED_CERT_USAGE, new TriState<IgnoreUseRequire>(IgnoreUseRequire.USE));
		options.put(OptionType.EMBEDDED_CERT_STATUS_USAGE, new TriState<IgnoreUseRequire>(IgnoreUseRequire.USE));
		options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, TriStateBoolean.TRUE);
		options.put(OptionType.USE_UNTRUSTED_SIG_TYPE, TriStateBoolean.FALSE);
		options.put(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG, TriStateBoolean.FALSE);
		options.put(OptionType.SIG_TYPE, SignedDocumentSigType.CAdES_BES);
		options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, TriStateBoolean.FALSE);
		defaults = new SignatureVerifyOptions(options);
	}
	
	public static SignatureVerifyOptions getDefaults() {
		return defaults;
	}
	
	public static Builder getBuilder() {
		return new Builder();
	}
	
	/**
	 * Mutable collector whose fields start undefined, with sigType null, so any setting never set
	 * here resolves to the defaults when read from the built object.
	 */
	public static class Builder {
		private TriState<TimestampOption> dataTimestampOption = new TriState<TimestampOption>();
		private TriState<TimestampOption> signatureTimestampOption  = new TriState<TimestampOption>();
		private TriState<IgnoreUseRequire> embeddedCertsUsage = new TriState<IgnoreUseRequire>();
		private TriState<IgnoreUseRequire> embeddedCertStatusUsage = new TriState<IgnoreUseRequire>();
		private TriStateBoolean limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
		private TriStateBoolean useIntrustedSigTime = TriStateBoolean.UNDEFINED;
		private TriStateBoolean allowDoubleEnvelopedSig = TriStateBoolean.UNDEFINED;
		private TriStateBoolean skipCertValidityCheck = TriStateBoolean.UNDEFINED;
		private SignedDocumentSigType sigType = null;
		
		protected Builder() {
		}
		
		/**
		 * Both timestamp options are copied as resolved values, while every other setting is
		 * copied as stored. For example, if options left the data timestamp undefined, the builder
		 * now holds IGNORE for it, but an undefined embeddedCertsUsage stays undefined.
		 */
		public Builder set(SignatureVerifyOptions options) {
			dataTimestampOption = new TriState<TimestampOption>(options.getDataTimestampOption());
			signatureTimestampOption = new TriState<TimestampOption>(options.getSignatureTimestampOption());
			embeddedCertsUsage = options.embeddedCertsUsage;
			embeddedCertStatusUsage = options.embeddedCertStatusUsage;
			limitRevocationCheckToSignerOnly = options.limitRevocationCheckToSignerOnly;
			useIntrustedSigTime = options.useUntrustedSigTime;
			sigType = options.sigType;
			allowDoubleEnvelopedSig = options.allowDoubleEnvelopedSig;
			skipCertValidityCheck = options.skipCertValidityCheck;
			return this;
		}
		
		public Builder setDataTimestampOption(TimestampOption option) {
			dataTimestampOption = new TriState<TimestampOption>(option);
			return this;
		}

		public Builder setSignatureTimestampOption(TimestampOption option) {
			signatureTimestampOption = new TriState<TimestampOption>(option);
			return this;
		}

		public Builder setEmbeddedCertsUsage(IgnoreUseRequire usage) {
			embeddedCertsUsage = new TriState<IgnoreUseRequire>(usage);
			return this;
		}
		
		public Builder setEmbeddedCertStatusUsage(IgnoreUseRequire usage) {
			embeddedCertStatusUsage = new TriState<IgnoreUseRequire>(usage);
			return this;
		}

		public Builder setLimitRevocationCheckToSignerOnly(boolean limit) {
			limitRevocationCheckToSignerOnly = limit ? TriStateBoolean.TRUE : TriStateBoolean.FALSE;
			return this;
		}

		public Builder setUseUntrustedSigTime(boolean enable) {
			useIntrustedSigTime = TriStateBoolean.valueOf(enable);
			return this;
		}

		public Builder setAllowDoubleEnvelopedSig(boolean enable) {
			allowDoubleEnvelopedSig = TriStateBoolean.valueOf(enable);
			return this;
		}

		public Builder setSkipValidityCheck(boolean enable) {
			skipCertValidityCheck = TriStateBoolean.valueOf(enable);
			return this;
		}

		/**
		 * Встановлює тип підпису разом з відповідними параметрами використання
		 * вбудованих сертифікатів, їх статусів та позначки часу підпису.
		 */
		public Builder setForSigType(SignedDocumentSigType sigType){
			// Setters called after this method override the values it chooses, and its own choices
			// overwrite any made earlier.
			this.sigType = sigType;
			// compareTo follows the enum's declaration order, so every type declared at or after
			// CAdES_X_Long gets REQUIRE for both embedded settings and
			// VERIFY_OR_FAIL_IF_NOT_PRESENT for the signature timestamp. Lower types get USE and
			// IGNORE, with VERIFY_IF_PRESENT except for CAdES_T and CAdES_C, which get
			// VERIFY_OR_FAIL_IF_NOT_PRESENT. A null sigType throws NullPointerException here.
			if (sigType.compareTo(SignedDocumentSigType.CAdES_X_Long) >= 0){
				setEmbeddedCertsUsage(IgnoreUseRequire.REQUIRE);
				setEmbeddedCertStatusUsage(IgnoreUseRequire.REQUIRE);
				setSignatureTimestampOption(TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
			}else{
				setEmbeddedCertsUsage(IgnoreUseRequire.USE);
				setEmbeddedCertStatusUsage(IgnoreUseRequire.IGNORE);
				TimestampOption sigTimestampOption = TimestampOption.VERIFY_IF_PRESENT;
				if (sigType == SignedDocumentSigType.CAdES_T || sigType == SignedDocumentSigType.CAdES_C)
					sigTimestampOption = TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT;
				setSignatureTimestampOption(sigTimestampOption);
			}
			return this;
		}

		/**
		 * Puts every key, including undefined states and a null sigType, into the map; the map
		 * constructor treats a null value like a missing key.
		 */
		public SignatureVerifyOptions build() {
			Map<OptionType, Object> options = new HashMap<OptionType, Object>();
			options.put(OptionType.DATA_TIMESTAMP, dataTimestampOption);
			options.put(OptionType.SIG_TIMESTAMP, signatureTimestampOption);
			options.put(OptionType.EMBEDDED_CERT_USAGE, embeddedCertsUsage);
			options.put(OptionType.EMBEDDED_CERT_STATUS_USAGE, embeddedCertStatusUsage);
			options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, limitRevocationCheckToSignerOnly);
			options.put(OptionType.USE_UNTRUSTED_SIG_TYPE, useIntrustedSigTime);
			options.put(OptionType.SIG_TYPE, sigType);
			options.put(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG, allowDoubleEnvelopedSig);
			options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, skipCertValidityCheck);
			return new SignatureVerifyOptions(options);
		}
	}
}
