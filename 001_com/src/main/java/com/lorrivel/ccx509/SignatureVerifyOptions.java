/*
 * Holds the settings used when verifying signatures: how data and signature timestamps are
 * handled, whether embedded certificates and their status are ignored, used or required, and
 * several boolean switches. Each setting is stored as a possibly undefined value. Each getter
 * falls back to the matching entry of the static defaults instance when its own value is
 * undefined, so an options object only carries what differs. Instances come from Builder, which
 * gathers its fields into an OptionType-keyed map and passes it to the map constructor; the static
 * block at the end builds the defaults through the same constructor.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.utils.TriState;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.HashMap;
import java.util.Map;

public class SignatureVerifyOptions {
	
	/**
	 * Keys of the map read by the package-private constructor, one per field;
	 * USE_UNTRUSTED_SIG_TYPE feeds the useUntrustedSigTime field.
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
	
	public static class Quirks {
		public static enum QuirkTypes {
			/*
			 * This option if set limits the revocation check by OCSP only to signer certificates.
			 */
			LIMIT_OCSP_CHECK_TO_SIGNER_ONLY
		}
	}
	
	public static enum TimestampOption {
		IGNORE,
		VERIFY_IF_PRESENT,
		VERIFY_OR_FAIL_IF_NOT_PRESENT	
	}

	/**
	 * A TriState built with no argument is undefined, and any undefined field defers to defaults
	 * in its getter.
	 */
	private final TriState<TimestampOption> dataTimestampOption;
	private final TriState<TimestampOption> signatureTimestampOption;
	private final TriState<IgnoreUseRequire> embeddedCertsUsage;
	private final TriState<IgnoreUseRequire> embeddedCertStatusUsage;
	private final TriStateBoolean limitRevocationCheckToSignerOnly;
	private final TriStateBoolean skipCertValidityCheck;
	private final TriStateBoolean useUntrustedSigTime;
	private final TriStateBoolean allowDoubleEnvelopedSig;
	/**
	 * Null means unset, and getSigType then returns the defaults value, CAdES_BES.
	 */
	private final SignedDocumentSigType sigType;
	
	/**
	 * Copies the shared defaults, so every field is defined and each getter returns the same value
	 * as on getDefaults().
	 */
	public SignatureVerifyOptions() {
		this(defaults);
	}
	
	/**
	 * Shares the source's field objects rather than wrapping them again; fields undefined in the
	 * source stay undefined, so getters still fall back to defaults.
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
	 * A missing or null entry becomes an undefined value, or null for sigType, so a partial map is
	 * accepted. The casts are unchecked: a value of the wrong class fails here with
	 * ClassCastException, but a TriState with the wrong type argument only fails later, when its
	 * value is read.
	 */
	SignatureVerifyOptions(Map<OptionType, Object> options) {
		Object obj;
		
		obj = options.get(OptionType.DATA_TIMESTAMP);
		if (obj != null) {
			this.dataTimestampOption 		= (TriState<TimestampOption>)obj;
		} else {
			this.dataTimestampOption 		= new TriState<TimestampOption>();
		}
		obj = options.get(OptionType.SIG_TIMESTAMP);
		if (obj != null) {
			this.signatureTimestampOption 	= (TriState<TimestampOption>)obj;
		} else {
			this.signatureTimestampOption	= new TriState<TimestampOption>();
		}
		obj = options.get(OptionType.EMBEDDED_CERT_USAGE);
		if (obj != null) {
			this.embeddedCertsUsage 		= (TriState<IgnoreUseRequire>)obj;
		} else {
			this.embeddedCertsUsage 		= new TriState<IgnoreUseRequire>();
		}
		obj = options.get(OptionType.EMBEDDED_CERT_STATUS_USAGE);
		if (obj != null) {
			this.embeddedCertStatusUsage 	= (TriState<IgnoreUseRequire>)obj;
		} else {
			this.embeddedCertStatusUsage 	= new TriState<IgnoreUseRequire>();
		}
		obj = options.get(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY); 
		if (obj != null) {
			this.limitRevocationCheckToSignerOnly 	= (TriStateBoolean)obj;
		} else {
			this.limitRevocationCheckToSignerOnly 	= TriStateBoolean.UNDEFINED;
		}
		obj = options.get(OptionType.USE_UNTRUSTED_SIG_TYPE); 
		if (obj != null) {
			this.useUntrustedSigTime	= (TriStateBoolean)obj;
		} else {
			this.useUntrustedSigTime	= TriStateBoolean.UNDEFINED;
		}
		obj = options.get(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG);
		if (obj != null) {
			this.allowDoubleEnvelopedSig = (TriStateBoolean)obj;
		} else {
			this.allowDoubleEnvelopedSig = TriStateBoolean.UNDEFINED;			
		}
		obj = options.get(OptionType.SIG_TYPE);
		if (obj != null) {
			this.sigType = (SignedDocumentSigType)obj;
		} else {
			this.sigType = null;
		}
		obj = options.get(OptionType.SKIP_CERT_VALIDITY_CHECK); 
		if (obj != null) {
			this.skipCertValidityCheck = (TriStateBoolean)obj;
		} else {
			this.skipCertValidityCheck = TriStateBoolean.UNDEFINED;
		}
	}
	
	/**
	 * Returns this instance's value if it is defined, otherwise the default, IGNORE; the other
	 * getters follow the same pattern.
	 */
	public TimestampOption getDataTimestampOption() {
		return this.dataTimestampOption.isDefined() ? 
				this.dataTimestampOption.get() : 
				defaults.dataTimestampOption.get();
	}
	/**
	 * Example: a Builder that set only the data timestamp leaves this field undefined, so the
	 * result is VERIFY_IF_PRESENT from defaults.
	 */
	public TimestampOption getSignatureTimestampOption () {
		return this.signatureTimestampOption.isDefined() ?
				this.signatureTimestampOption.get() :
				defaults.signatureTimestampOption.get();
	}
	public IgnoreUseRequire getEmbeddedCertsUsage() {
		return this.embeddedCertsUsage.isDefined() ?
				this.embeddedCertsUsage.get() :
				defaults.embeddedCertsUsage.get();
	}
	public IgnoreUseRequire getEmbeddedCertStatusUsage() {
		return this.embeddedCertStatusUsage.isDefined() ?
				this.embeddedCertStatusUsage.get() :
				defaults.embeddedCertStatusUsage.get();
	}
	/**
	 * The fallback passes false to asBoolean, unlike the other boolean getters; defaults stores
	 * TRUE for this option.
	 */
	public boolean getLimitRevocationCheckToSignerOnly() {
		return this.limitRevocationCheckToSignerOnly.isDefined() ?
				this.limitRevocationCheckToSignerOnly.asBoolean() :
				defaults.limitRevocationCheckToSignerOnly.asBoolean(false);
	}
	/**
	 * Reads the useUntrustedSigTime field; with no value set it falls back to the defaults entry,
	 * FALSE.
	 */
	public boolean getUseUntrustedSigType() {
		return this.useUntrustedSigTime.isDefined() ?
				this.useUntrustedSigTime.asBoolean() :
				defaults.useUntrustedSigTime.asBoolean();
	}
	public boolean getAllowDoubleEnvelopedSig() {
		return this.allowDoubleEnvelopedSig.isDefined() ?
				this.allowDoubleEnvelopedSig.asBoolean() :
				defaults.allowDoubleEnvelopedSig.asBoolean();
	}
	/**
	 * Uses a null check instead of isDefined because sigType is a plain enum reference; an unset
	 * type yields CAdES_BES.
	 */
	public SignedDocumentSigType getSigType() {
		return this.sigType == null ? defaults.sigType : this.sigType;
	}
	public boolean getSkipCertValidityCheck() {
		return this.skipCertValidityCheck.isDefined() ?
				this.skipCertValidityCheck.asBoolean() :
				defaults.skipCertValidityCheck.asBoolean();
	}
	
	/**
	 * Returns the shared instance itself, not a copy.
	 */
	public static SignatureVerifyOptions getDefaults() {
		return defaults;
	}
	
	public static Builder getBuilder() {
		return new Builder();
	}
	
	/**
	 * Every field starts undefined, so build() with no setters gives an object whose getters all
	 * return the defaults. Setters return this for chaining, and a later setter overwrites an
	 * earlier one, including values written by setForSigType, so call order matters.
	 */
	public static class Builder {
		private TriState<TimestampOption> dataTimestampOption = new TriState<TimestampOption>();
		private TriState<TimestampOption> signatureTimestampOption = new TriState<TimestampOption>();
		private TriState<IgnoreUseRequire> embeddedCertsUsage = new TriState<IgnoreUseRequire>();
		private TriState<IgnoreUseRequire> embeddedCertStatusUsage = new TriState<IgnoreUseRequire>();
		private TriStateBoolean limitRevocationCheckToSignerOnly = TriStateBoolean.UNDEFINED;
		private TriStateBoolean useIntrustedSigTime = TriStateBoolean.UNDEFINED;
		private TriStateBoolean allowDoubleEnvelopedSig = TriStateBoolean.UNDEFINED;
		private TriStateBoolean skipCertValidityCheck = TriStateBoolean.UNDEFINED;
		private SignedDocumentSigType sigType = null;
		
		
		protected Builder() {}
		
		/**
		 * The two timestamp options are copied through the getters, so they arrive already
		 * resolved against defaults and become defined. The other fields are copied as stored, so
		 * values undefined in the source stay undefined and keep deferring to defaults.
		 */
		public Builder set(SignatureVerifyOptions options) {
			this.dataTimestampOption 				= new TriState<TimestampOption>(options.getDataTimestampOption());
			this.signatureTimestampOption 			= new TriState<TimestampOption>(options.getSignatureTimestampOption());
			this.embeddedCertsUsage 				= options.embeddedCertsUsage;
			this.embeddedCertStatusUsage 			= options.embeddedCertStatusUsage;
			this.limitRevocationCheckToSignerOnly 	= options.limitRevocationCheckToSignerOnly;
			this.useIntrustedSigTime 				= options.useUntrustedSigTime;
			this.sigType 							= options.sigType;
			this.allowDoubleEnvelopedSig 			= options.allowDoubleEnvelopedSig;
			this.skipCertValidityCheck 				= options.skipCertValidityCheck;
			return this;
		}
		
		public Builder setDataTimestampOption(TimestampOption option) {
			this.dataTimestampOption = new TriState<TimestampOption>(option);
			return this;
		}
		public Builder setSignatureTimestampOption(TimestampOption option) {
			this.signatureTimestampOption = new TriState<TimestampOption>(option);
			return this;
		}
		public Builder setEmbeddedCertsUsage(IgnoreUseRequire usage) {
			this.embeddedCertsUsage = new TriState<IgnoreUseRequire>(usage);
			return this;
		}
		public Builder setEmbeddedCertStatusUsage(IgnoreUseRequire usage){
			this.embeddedCertStatusUsage = new TriState<IgnoreUseRequire>(usage);
			return this;
		}
		public Builder setLimitRevocationCheckToSignerOnly(boolean limit) {
			this.limitRevocationCheckToSignerOnly = limit ? TriStateBoolean.TRUE : TriStateBoolean.FALSE; 
			return this;
		}
		public Builder setUseUntrustedSigTime(boolean enable) {
			this.useIntrustedSigTime = TriStateBoolean.valueOf(enable);
			return this;
		}
		public Builder setAllowDoubleEnvelopedSig(boolean enable) {
			this.allowDoubleEnvelopedSig = TriStateBoolean.valueOf(enable);
			return this;
		}
		public Builder setSkipValidityCheck(boolean enable) {
			this.skipCertValidityCheck = TriStateBoolean.valueOf(enable);
			return this;
		}
		
		// sets the sig type and overrides the embedded cert usage,
		// embedded cert status usage and signature timestamp options to fit it
		public Builder setForSigType(SignedDocumentSigType sigType) {
			// sigType must not be null, because compareTo is called on it next.
			this.sigType = sigType;
			// Enum compareTo follows declaration order, and CAdES_X_Long is the last
			// SignedDocumentSigType constant, so this branch is taken only for CAdES_X_Long.
			if (sigType.compareTo(SignedDocumentSigType.CAdES_X_Long) >= 0) {
				setEmbeddedCertsUsage(IgnoreUseRequire.REQUIRE);
				setEmbeddedCertStatusUsage(IgnoreUseRequire.REQUIRE);
				setSignatureTimestampOption(TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT);
			} else {
				// This branch covers CAdES_BES, CAdES_EPES, CAdES_T and CAdES_C. Only CAdES_T and
				// CAdES_C change the timestamp rule, so CAdES_T gives USE, IGNORE and
				// VERIFY_OR_FAIL_IF_NOT_PRESENT.
				setEmbeddedCertsUsage(IgnoreUseRequire.USE);
				setEmbeddedCertStatusUsage(IgnoreUseRequire.IGNORE);
				TimestampOption sigTimestampOption = TimestampOption.VERIFY_IF_PRESENT;
				if (   sigType == SignedDocumentSigType.CAdES_T 
					|| sigType == SignedDocumentSigType.CAdES_C ) {
					sigTimestampOption = TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT;
				}
				setSignatureTimestampOption(sigTimestampOption);
			}
			return this;
		}
		
		/**
		 * Every field is put under its key, including undefined values and a null sigType, which
		 * the constructor treats like a missing key. Each call makes a new instance that shares
		 * the builder's current TriState objects.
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
	
	/**
	 * The map constructor reads no static state, so the static block can use it before defaults is
	 * assigned.
	 */
	private static final SignatureVerifyOptions defaults;
	static {
		Map<OptionType, Object> options = new HashMap<OptionType, Object>();
		options.put(OptionType.DATA_TIMESTAMP, new TriState<TimestampOption>(TimestampOption.IGNORE));
		options.put(OptionType.SIG_TIMESTAMP, new TriState<TimestampOption>(TimestampOption.VERIFY_IF_PRESENT));
		options.put(OptionType.EMBEDDED_CERT_USAGE, new TriState<IgnoreUseRequire>(IgnoreUseRequire.USE));
		// The CAdES_BES default uses embedded certificate status, while setForSigType(CAdES_BES)
		// sets it to IGNORE, so the two routes resolve differently.
		options.put(OptionType.EMBEDDED_CERT_STATUS_USAGE, new TriState<IgnoreUseRequire>(IgnoreUseRequire.USE));
		options.put(OptionType.LIMIT_REVCHECK_TO_SIGNER_ONLY, TriStateBoolean.TRUE);
		options.put(OptionType.USE_UNTRUSTED_SIG_TYPE, TriStateBoolean.FALSE);
		options.put(OptionType.ALLOW_DOUBLE_ENVELOPED_SIG, TriStateBoolean.FALSE);
		options.put(OptionType.SIG_TYPE, SignedDocumentSigType.CAdES_BES);
		options.put(OptionType.SKIP_CERT_VALIDITY_CHECK, TriStateBoolean.FALSE);
		defaults = new SignatureVerifyOptions(options);
	}
}
