/*
 * Holds the settings used when a signature is created: whether duplicate signers are allowed,
 * timestamp settings, certificate embedding, signature type and four quirk flags. Most settings
 * are tri-state, so an unset value falls back at read time to the static defaults instance, whose
 * values are all explicitly FALSE or NONE. Instances come from Builder, which either takes a
 * signature type that then decides signature timestamping and embedding, or takes those two
 * settings directly. Quirk flags resolve in order: this options object, then the CCX509Config,
 * then defaults, then false.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.utils.TriState;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SignatureCreateOptions {

	/**
	 * Timestamp settings. The two timestamp flags are final, and the TSA fields have no setters,
	 * so an instance keeps its values once constructed.
	 */
	public static class TimestampOptions {

		private TriStateBoolean useTSAFromSigningCertificate;
		private Set<String> tsaServers;
		protected final TriStateBoolean addContentTimestamp;
		protected final TriStateBoolean addSignatureTimestamp;

		protected TimestampOptions(TriStateBoolean addContentTimestamp, TriStateBoolean addSignatureTimestamp,
				TriStateBoolean useTSAFromSigningCertificate, Set<String> tsaServers) {
			this.useTSAFromSigningCertificate = useTSAFromSigningCertificate;
			this.tsaServers = tsaServers;
			this.addContentTimestamp = addContentTimestamp;
			this.addSignatureTimestamp = addSignatureTimestamp;
		}

		/**
		 * Copies the flags and puts the servers into a new LinkedHashSet, which keeps the source
		 * set's iteration order; a null server set in params throws NullPointerException.
		 */
		public TimestampOptions(TimestampOptions params) {
			useTSAFromSigningCertificate = params.useTSAFromSigningCertificate;
			tsaServers = new LinkedHashSet<>(params.tsaServers);
			addContentTimestamp = params.addContentTimestamp;
			addSignatureTimestamp = params.addSignatureTimestamp;
		}

		public TriStateBoolean getUseTSAFromSigningCertificate() {
			return useTSAFromSigningCertificate;
		}

		/**
		 * Returns the held set itself, not a copy. From the builder it is a mutable HashSet; from
		 * defaults or the no-argument constructor it is an immutable empty set.
		 */
		public Collection<String> getTSAServers() {
			return tsaServers;
		}

		/**
		 * Unlike the flag getters of the outer class, no fallback to defaults applies here.
		 */
		public boolean isTSAServersDefined() {
			return !tsaServers.isEmpty();
		}

		public TriStateBoolean getAddContentTimestamp() {
			return addContentTimestamp;
		}

		public TriStateBoolean getAddSignatureTimestamp() {
			return addSignatureTimestamp;
		}

	}

	/**
	 * Four independent tri-state flags, one per QuirkType. Missing map entries become UNDEFINED,
	 * and the static ...EffectiveValue methods turn each flag into a plain boolean.
	 */
	public static class Quirks {

		public enum QuirkType {
			CACERT_REFS_IIT_QUIRKS,
			REVREFS_ADD_NULLS_IIT_QUIRKS,
			LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT,
			LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY
		}

		private TriStateBoolean caCertRefsIITQuirks;
		private TriStateBoolean revRefsAddNullsIITQuirks;
		private TriStateBoolean limitOCSPResponseCerts;
		private TriStateBoolean limitOcspResponsesToSignerOnly;


		/**
		 * A key mapped to null is treated the same as an absent key, so both read as UNDEFINED.
		 */
		private static TriStateBoolean getQuirkValueFromMap(Map<QuirkType, TriStateBoolean> quirks, QuirkType quirkType) {
			TriStateBoolean value = quirks.get(quirkType);
			if (null == value) {
				value = TriStateBoolean.UNDEFINED;
			}
			return value;
		}

		/**
		 * The map must be non-null. It is only read here, so later changes to it do not reach this
		 * object.
		 */
		public Quirks(Map<QuirkType, TriStateBoolean> quirks) {
			caCertRefsIITQuirks = getQuirkValueFromMap(quirks, QuirkType.CACERT_REFS_IIT_QUIRKS);
			revRefsAddNullsIITQuirks = getQuirkValueFromMap(quirks, QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS);
			limitOCSPResponseCerts = getQuirkValueFromMap(quirks, QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT);
			limitOcspResponsesToSignerOnly = getQuirkValueFromMap(quirks, QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY);
		}

		/**
		 * Always returns a fresh HashMap with all four keys, so callers such as
		 * Builder.setQuirks(Quirks) may change it freely.
		 */
		public Map<QuirkType, TriStateBoolean> getValues() {
			Map<QuirkType, TriStateBoolean> map = new HashMap<>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, caCertRefsIITQuirks);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, revRefsAddNullsIITQuirks);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, limitOCSPResponseCerts);
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, limitOcspResponsesToSignerOnly);
			return map;
		}

		public TriStateBoolean getCaCertRefsIITQuirks() {
			return caCertRefsIITQuirks;
		}

		/**
		 * Same lookup as the static overload but on this instance, so the null-quirks case cannot
		 * occur. Example: this flag UNDEFINED and config TRUE gives true, even though defaults
		 * hold FALSE.
		 */
		public boolean getCaCertRefsIITQuirksEffectiveValue(CCX509Config config) {
			// в настройках на момент создания CAdES
			if (caCertRefsIITQuirks.isDefined()){
				return caCertRefsIITQuirks.asBoolean();
			}

			// в настройках на уровне токена
			if (null != config && config.getCACertRefsIITQuirks().isDefined()){
				return config.getCACertRefsIITQuirks().asBoolean();
			}

			// в параметрах за умолчанию
			if (SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().isDefined()){
				return SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().asBoolean();
			}

			// Всегда false в любом случае
			return false;
		}

		/**
		 * A null quirks or null config skips that level. Because defaults set every quirk to
		 * FALSE, the defaults step already yields false, and the final return is reached only if
		 * defaults leave the flag undefined.
		 */
		public static boolean getCaCertRefsIITQuirksEffectiveValue(Quirks quirks, CCX509Config config){

			// в настройках на момент создания CAdES
			if (null != quirks && quirks.caCertRefsIITQuirks.isDefined()){
				return quirks.caCertRefsIITQuirks.asBoolean();
			}

			// в настройках на уровне токена
			if (null != config && config.getCACertRefsIITQuirks().isDefined()){
				return config.getCACertRefsIITQuirks().asBoolean();
			}

			// в параметрах за умолчанию
			if (SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().isDefined()){
				return SignatureCreateOptions.defaults.getQuirks().getCaCertRefsIITQuirks().asBoolean();
			}

			// Всегда false в любом случае
			return false;
		}

		/**
		 * Same four-step order as the CA-certificate variant, reading the revocation-references
		 * flag and the config's matching quirk.
		 */
		public static boolean getRevRefsAddNullsIITQuirksEffectiveValue(Quirks quirks, CCX509Config config){

			// в настройках на момент создания CAdES
			if (null != quirks && quirks.revRefsAddNullsIITQuirks.isDefined()){
				return quirks.revRefsAddNullsIITQuirks.asBoolean();
			}

			// в настройках на уровне токена
			if (null != config && config.getQuirkRevRefsAddNullsIIT().isDefined()){
				return config.getQuirkRevRefsAddNullsIIT().asBoolean();
			}

			// в параметрах за умолчанию
			if (SignatureCreateOptions.defaults.getQuirks().revRefsAddNullsIITQuirks.isDefined()){
				return SignatureCreateOptions.defaults.getQuirks().revRefsAddNullsIITQuirks.asBoolean();
			}

			// Всегда false в любом случае
			return false;
		}

		/**
		 * Same resolution order, applied to the OCSP response certificate limit.
		 */
		public static boolean getLimitOcspResponseCertsIITQuirksEffectiveValue(Quirks quirks, CCX509Config config){

			// в настройках на момент создания CAdES
			if (null != quirks && quirks.limitOCSPResponseCerts.isDefined()){
				return quirks.limitOCSPResponseCerts.asBoolean();
			}

			// в настройках на уровне токена
			if (null != config && config.getQuirkLimitOCSPResponseCerts().isDefined()){
				return config.getQuirkLimitOCSPResponseCerts().asBoolean();
			}

			// в параметрах за умолчанию
			if (SignatureCreateOptions.defaults.getQuirks().limitOCSPResponseCerts.isDefined()){
				return SignatureCreateOptions.defaults.getQuirks().limitOCSPResponseCerts.asBoolean();
			}

			// Всегда false в любом случае
			return false;
		}

		/**
		 * Same resolution order, applied to the signer-only OCSP response limit.
		 */
		public static boolean getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(Quirks quirks, CCX509Config config){

			// в настройках на момент создания CAdES
			if (null != quirks && quirks.limitOcspResponsesToSignerOnly.isDefined()){
				return quirks.limitOcspResponsesToSignerOnly.asBoolean();
			}

			// в настройках на уровне токена
			if (null != config && config.getQuirkLimitOcspResponsesToSignerOnly().isDefined()){
				return config.getQuirkLimitOcspResponsesToSignerOnly().asBoolean();
			}

			// в параметрах за умолчанию
			if (SignatureCreateOptions.defaults.getQuirks().limitOcspResponsesToSignerOnly.isDefined()){
				return SignatureCreateOptions.defaults.getQuirks().limitOcspResponsesToSignerOnly.asBoolean();
			}

			// Всегда false в любом случае
			return false;
		}

		/**
		 * Preset maps. The "enabled" preset still sets LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY to
		 * FALSE, so not all of its values are TRUE.
		 */
		private static final Map<QuirkType, TriStateBoolean> allIITEnabledValues;
		private static final Map<QuirkType, TriStateBoolean> allIITDisabledValues;

		static {
			Map<QuirkType, TriStateBoolean> map = new HashMap<>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.TRUE);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.TRUE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.TRUE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
			// Wrapped read-only because the getters hand out these shared static maps directly.
			allIITEnabledValues = Collections.unmodifiableMap(map);

			map = new HashMap<>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.FALSE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.FALSE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
			allIITDisabledValues = Collections.unmodifiableMap(map);
		}

		public static Map<QuirkType, TriStateBoolean> getAllIITQuirksEnabledMap(){
			return allIITEnabledValues;
		}

		/**
		 * Must stay below the static block. Static initializers run in source order, so placed
		 * earlier this would pass a still-null map to the constructor and throw.
		 */
		private static final Quirks allIITEnabled = new Quirks(allIITEnabledValues);

		public static Quirks getAllIITQuirksEnabled(){
			return allIITEnabled;
		}

		public static  Map<QuirkType, TriStateBoolean> getAllIITQuirksDisabledMap(){
			return allIITDisabledValues;
		}

		private static final Quirks allIITDisabled = new Quirks(allIITDisabledValues);

		public static Quirks getAllIITQuirksDisabled(){
			return allIITDisabled;
		}

		/**
		 * Reads the outer class's defaults, so it returns the same shared Quirks object on every
		 * call.
		 */
		public static Quirks getDefaults(){
			return SignatureCreateOptions.defaults.getQuirks();
		}
	}

	/**
	 * Each option settles three separate things: the signer certificate, the CA certificate
	 * references and the CA certificate values. For example, COMPLETE_CERT_REFS gives references
	 * but no signer certificate, while SIGNER_ONLY_CERT gives the signer certificate alone.
	 */
	public enum EmbedOption {
		NONE,
		SIGNER_ONLY_CERT,
		SIGNER_CERT_AND_CA_REFS,
		COMPLETE_CERT_REFS,
		COMPLETE_CERT_CHAIN;

		public boolean embedSignerCert() {
			// True for SIGNER_ONLY_CERT, SIGNER_CERT_AND_CA_REFS and COMPLETE_CERT_CHAIN.
			return this != NONE && this != COMPLETE_CERT_REFS;
		}

		public boolean embedCACertRefs() {
			switch (this) {
				case SIGNER_CERT_AND_CA_REFS:
				case COMPLETE_CERT_REFS:
				case COMPLETE_CERT_CHAIN:
					return true;
				default:
					return false;
			}
		}

		public boolean embedCACertValues() {
			return this == COMPLETE_CERT_CHAIN;
		}

	}

	/**
	 * Starts with every flag UNDEFINED, no embed option and no sigType, so an unchanged builder
	 * yields options that take every flag and the embed option from defaults.
	 */
	public static class Builder {
		protected TriStateBoolean enableDuplicateSigners = TriStateBoolean.UNDEFINED;
		protected TriStateBoolean addSignatureTimestamp = TriStateBoolean.UNDEFINED;
		protected TriStateBoolean addContentTimestamp = TriStateBoolean.UNDEFINED;
		private TriState<EmbedOption> embedCertificates = TriState.empty();
		private SignedDocumentSigType sigType = null;

		private TriStateBoolean useTSAFromSigningCertificate = TriStateBoolean.UNDEFINED;
		/**
		 * Shared immutable empty set until setTSAServers replaces it with the builder's own
		 * HashSet.
		 */
		private Set<String> tsaServers = Collections.emptySet();

		private Map<Quirks.QuirkType, TriStateBoolean> quirkValues = new HashMap<>();

		public Builder setUseTSAFromSigningCertificate(boolean enable){
			useTSAFromSigningCertificate = TriStateBoolean.valueOf(enable);
			return this;
		}

		public Builder setTSAServers(Collection<String> tsaServerList){
			// Копируем список в собственный набор
			tsaServers = new HashSet<>();
			// null вместо списка - просто оставляем набор пустым
			if (null != tsaServerList){

				// The target is a HashSet, so the order of the given collection is not kept and
				// duplicates collapse.
				tsaServers.addAll(tsaServerList);
			}

			return this;
		}

		public Builder enableDuplicateSigners(boolean enable) {
			this.enableDuplicateSigners = TriStateBoolean.valueOf(enable);
			return this;
		}

		/**
		 * Only guards against a type set earlier. Calling setSigType afterwards is allowed, and
		 * build then ignores this value in favour of the type.
		 */
		public Builder enableSignatureTimestamp(boolean enable) {
			addSignatureTimestamp = TriStateBoolean.valueOf(enable);
			if (null != sigType){
				throw new IllegalStateException("Використання методу не дозволяється оскільки вже встановлений тип ЕЦП.");
			}
			return this;
		}

		public Builder enableContentTimestamp(boolean enable) {
			this.addContentTimestamp = TriStateBoolean.valueOf(enable);
			return this;
		}

		/**
		 * As with the signature timestamp, a type set later overrides this choice in build.
		 */
		public Builder embedCertificates(EmbedOption embed) {
			this.embedCertificates = new TriState<>(embed);
			if (null != sigType){
				throw new IllegalStateException("Використання методу не дозволяється оскільки вже встановлений тип ЕЦП.");
			}
			return this;
		}

		/**
		 * Null passes the check and clears the type, which sends build back to the
		 * explicit-settings path.
		 */
		public Builder setSigType(SignedDocumentSigType sigType) {
			if (sigType == SignedDocumentSigType.CAdES_EPES || sigType == SignedDocumentSigType.CAdES_C) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + sigType);
			}

			this.sigType = sigType;
			return this;
		}

		/**
		 * Copies the map, so later changes to the caller's map do not reach the builder; a null
		 * map throws NullPointerException. Later setQuirk calls add to this copy.
		 */
		public Builder setQuirks(Map<Quirks.QuirkType, TriStateBoolean> quirkValues){
			this.quirkValues = new HashMap<>(quirkValues);
			return this;
		}

		public Builder setQuirks(Quirks quirks){
			// getValues returns a fresh map, so setQuirk can change it without touching the given
			// Quirks.
			this.quirkValues = quirks.getValues();
			return this;
		}

		/**
		 * Changes the builder's own map; a null enable is later read as UNDEFINED by Quirks.
		 */
		public Builder setQuirk(Quirks.QuirkType quirkType, TriStateBoolean enable){
			this.quirkValues.put(quirkType, enable);
			return this;
		}

		public SignatureCreateOptions build() {
			// Создаем структуру для квирков
			Quirks quirks = new Quirks(quirkValues);
			// В зависимости от варианта создаем экземпляр
			if (null != sigType){
				// The signature timestamp flag comes from the type, not from
				// enableSignatureTimestamp, and the type-taking constructor derives the embedding,
				// so embedCertificates is dropped.
				TimestampOptions timestampOptions = new TimestampOptions(addContentTimestamp, TriStateBoolean.valueOf(sigType.hasSigTimestamp()), useTSAFromSigningCertificate, tsaServers);
				return new SignatureCreateOptions(enableDuplicateSigners, timestampOptions, sigType, quirks);
			}
			else {
				// Without a type, the result keeps the caller's embed option and timestamp flag,
				// and its sigType is null.
				TimestampOptions timestampOptions = new TimestampOptions(addContentTimestamp, addSignatureTimestamp, useTSAFromSigningCertificate, tsaServers);
				return new SignatureCreateOptions(enableDuplicateSigners, timestampOptions, embedCertificates, quirks);
			}

		}

	}

	protected TriStateBoolean enableDuplicateSigners;
	protected TriState<EmbedOption> embedCertificates;
	protected SignedDocumentSigType sigType;
	protected Quirks quirks;
	protected TimestampOptions timestampOptions;

	/**
	 * sigType must be non-null because it is dereferenced at once. Example: a type with
	 * certificate references but no values gives COMPLETE_CERT_REFS; a type without references
	 * gives NONE whatever its values flag says.
	 */
	private SignatureCreateOptions(TriStateBoolean enableDuplicateSigners, TimestampOptions timestampOptions, SignedDocumentSigType sigType, Quirks quirks) {
		this.enableDuplicateSigners = enableDuplicateSigners;
		this.sigType = sigType;
		this.timestampOptions = timestampOptions;
		if (sigType.hasCertRefs()) {
			if (sigType.hasCertValues()) {
				embedCertificates = new TriState<>(EmbedOption.COMPLETE_CERT_CHAIN);
			} else {
				embedCertificates = new TriState<>(EmbedOption.COMPLETE_CERT_REFS);
			}
		} else {
			embedCertificates = new TriState<>(EmbedOption.NONE);
		}
		this.quirks = quirks;
	}

	/**
	 * Baseline read by the getters when an instance value is UNDEFINED or empty.
	 */
	protected static final SignatureCreateOptions defaults;

	static {
		// Все квирки по умолчанию явно выключены
		Map<Quirks.QuirkType, TriStateBoolean> quirks = new HashMap<>();
		quirks.put(Quirks.QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
		quirks.put(Quirks.QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.FALSE);
		quirks.put(Quirks.QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.FALSE);
		quirks.put(Quirks.QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);

		Set<String> serverList = Collections.emptySet();
		TimestampOptions timestampOptions = new TimestampOptions(TriStateBoolean.FALSE, TriStateBoolean.FALSE, TriStateBoolean.FALSE, serverList);

		// Built with the embed-option constructor, so defaults.sigType is null and embedding is
		// NONE.
		defaults = new SignatureCreateOptions(TriStateBoolean.FALSE, timestampOptions, new TriState<>(EmbedOption.NONE), new Quirks(quirks));
	}

	/**
	 * Unlike builder output, sigType is CAdES_BES while embedCertificates stays empty, so
	 * getEmbedCertificates falls back to NONE rather than deriving a value from the type. quirks
	 * is the shared defaults object.
	 */
	public SignatureCreateOptions() {
		enableDuplicateSigners = TriStateBoolean.UNDEFINED;
		Set<String> serverList = Collections.emptySet();
		// Параметры не заданы - значения берутся из defaults
		timestampOptions = new TimestampOptions(TriStateBoolean.UNDEFINED, TriStateBoolean.UNDEFINED, TriStateBoolean.UNDEFINED, serverList);
		embedCertificates = TriState.empty();
		sigType = SignedDocumentSigType.CAdES_BES;

		quirks = SignatureCreateOptions.defaults.getQuirks();

	}

	private SignatureCreateOptions(TriStateBoolean enableDuplicateSigners, TimestampOptions timestampOptions, TriState<EmbedOption> embedCertificates, Quirks quirks) {
		this.enableDuplicateSigners = enableDuplicateSigners;
		this.timestampOptions = timestampOptions;
		this.embedCertificates = embedCertificates;
		sigType = null;
		this.quirks = quirks;
	}

	public boolean duplicateSignersEnabled() {
		if (!enableDuplicateSigners.isDefined()) {
			// Example: UNDEFINED here reads defaults' FALSE, so the result is false.
			return defaults.enableDuplicateSigners.asBoolean();
		} else {
			return enableDuplicateSigners.asBoolean();
		}
	}

	public boolean signatureTimestampEnabled() {
		// Only the signature timestamp flag is resolved; the TSA fields in timestampOptions get no
		// fallback.
		TriStateBoolean addSignatureTimestamp = timestampOptions.getAddSignatureTimestamp();
		return addSignatureTimestamp.isDefined() ? addSignatureTimestamp.asBoolean() : defaults.timestampOptions.addSignatureTimestamp.asBoolean();
	}

	public boolean contentTimestampEnabled() {
		TriStateBoolean addContentTimestamp = timestampOptions.getAddContentTimestamp();
		return addContentTimestamp.isDefined() ? addContentTimestamp.asBoolean() : defaults.timestampOptions.addContentTimestamp.asBoolean();
	}

	/**
	 * Returns the raw tri-state holder; use the two ...Enabled methods for resolved booleans.
	 */
	public TimestampOptions getTimestampOptions(){
		return timestampOptions;
	}

	public EmbedOption getEmbedCertificates() {
		if (embedCertificates.isDefined()) {
			return embedCertificates.get();
		} else {
			// defaults holds NONE, so an empty option resolves to NONE.
			return defaults.embedCertificates.get();
		}
	}

	/**
	 * Null for defaults and for builder output made without setSigType.
	 */
	public SignedDocumentSigType getSigType() {
		return sigType;
	}

	public Quirks getQuirks(){
		return quirks;
	}

	/**
	 * Returns the shared instance itself, whose quirks object is also handed to every
	 * no-argument-constructed instance.
	 */
	public static SignatureCreateOptions getDefaults() {
		return defaults;
	}

	/**
	 * Each call returns a fresh builder with its own quirk map.
	 */
	public static Builder getBuilder() {
		return new Builder();
	}

}
