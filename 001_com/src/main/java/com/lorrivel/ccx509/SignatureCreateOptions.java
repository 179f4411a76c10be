package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.utils.TriState;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Опції генерації цифрового підпису.
 * 
 * Клас містить набір значень, що можна використовувати для уточнення типу підпису. Набір опцій є оболонкою наступних опцій:
 * <ul>
 * 	<li>створення паралельного підпису</li>
 * 	<li>включення в підпис позначки часу</li>
 * 	<li>включення в підпис сертифікатів та посилань на сертифікати, що дають змогу побудувати цепочку сертфікатів від центра сертифіції до підписувача</li>
 * 	<li>тип підпису</li>
 * 	<li>набір <em>особливостей реалізації IIT</em></li>
 * </ul>
 */
public class SignatureCreateOptions {
	
	/**
	 * Значення опцій за замовчуванням.
	 */
	protected static final SignatureCreateOptions defaults;
	static {
		// Every quirk is defined here. The effective-value methods then always end at step 3 with
		// false.
		HashMap<Quirks.QuirkType, TriStateBoolean> quirksMap = new HashMap<Quirks.QuirkType, TriStateBoolean>();
		quirksMap.put(Quirks.QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
		quirksMap.put(Quirks.QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.FALSE);
		quirksMap.put(Quirks.QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.FALSE);
		quirksMap.put(Quirks.QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
		// Every field of defaults is defined, and the getters below read it without an isDefined
		// check. This object is built through the five-argument constructor, so its sigType is
		// null.
		defaults = new SignatureCreateOptions(
			TriStateBoolean.FALSE,			// enableDuplicateSigners
			TriStateBoolean.FALSE,			// addSignatureTimestamp
			TriStateBoolean.FALSE,			// addContentTimestamp
			new TriState<EmbedOption>(EmbedOption.NONE),	// embedCertificates
			new Quirks(quirksMap) 			// quirks
		);
	}

	protected TriStateBoolean enableDuplicateSigners;
	protected TriStateBoolean addSignatureTimestamp;
	protected TriStateBoolean addContentTimestamp;
	protected TriState<EmbedOption> embedCertificates;		// Вказує, чи вставляти в підпис сертифікат підписувача, посилання на сертифікати ЦС або всю ланку сертифікатів
	protected SignedDocumentSigType sigType;
	protected Quirks quirks;

	/**
	 * Опція, що відповідає за вбудовані в підпис сертифікати.
	 * 
	 * {@link SignatureCreateOptions}
	 */
	public enum EmbedOption {
		/**
		 * Не вбудовувати сертифікати та їх посилання.
		 */
		NONE,
		/**
		 * В підпис вставити лише сертифікати підписувача.
		 */
		SIGNER_ONLY_CERT,
		/**
		 * В підпис вставити сертифікати підписувача, а також посилання на сертифікати всіх ЦС, що підписали сертифікати, що потрібні в підписі.
		 */
		SIGNER_CERT_AND_CA_REFS,
		/**
		 * В підпис вставити посилання на сертифікати всіх ЦС, що підписали сертифікати, що потрібні в підписі, без самого сертифіката підписувача.
		 */
		COMPLETE_CERT_REFS,
		/**
		 * В підпис вставити сертифікати підписувачів, посилання на сертифікати ЦС, а також значення сертифікатів ЦС.
		 */
		COMPLETE_CERT_CHAIN;
		
		/**
		 * Визначити, чи до підпису будуть включені значення сертифікатів підписувачів.
		 * 
		 * @return {@code true} якщо сертифікати підписувачів будуть включені до підпису.
		 */
		public boolean embedSignerCert() {
			// This is true for SIGNER_ONLY_CERT, SIGNER_CERT_AND_CA_REFS and COMPLETE_CERT_CHAIN.
			return this == NONE || this == COMPLETE_CERT_REFS ? false : true;
		}
		
		/**
		 * Визначити, чи до підпису будуть включені значення сертифікатів ЦС.
		 * 
		 * @return {@code true} якщо сертифікати ЦС будуть включені до підпису.
		 * 
		 * @see #COMPLETE_CERT_CHAIN
		 * @see #embedCACertRefs()
		 */
		public boolean embedCACertValues() {
			return this == COMPLETE_CERT_CHAIN ? true : false; 
		}
		
		/**
		 * Визначити, чи до підпису будуть включені посилання на нобхідні сертифікати.
		 * 
		 * @return {@code true} якщо посилання на сертифікати будуть включені до підпису.
		 * 
		 * @see #SIGNER_CERT_AND_CA_REFS
		 * @see #COMPLETE_CERT_REFS
		 * @see #COMPLETE_CERT_CHAIN
		 */
		public boolean embedCACertRefs() {
			// There is no default branch, so NONE and SIGNER_ONLY_CERT fall through to false.
			switch (this) {
				case SIGNER_CERT_AND_CA_REFS:
				case COMPLETE_CERT_REFS:
				case COMPLETE_CERT_CHAIN:
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Набір значань, що задіють особливі режими роботи, що можуть бути реалізовані по різному або не підтримуватись.
	 */
	public static class Quirks{
		
		/**
		 * Тип особливостей, що можуть бути зміненими.
		 * 
		 * @see Quirks
		 */
		public static enum QuirkType {
			/**
			 * Посилання на сертифікати ЦС формуються відповідно до особливостей реалізації IIT.
			 */
			CACERT_REFS_IIT_QUIRKS,
			/**
			 * До посилань на статуси відкликання сертифікатів додаються значення null.
			 */
			REVREFS_ADD_NULLS_IIT_QUIRKS,
			/**
			 * Обмежити сертифікати у відповідях OCSP лише сертифікатом сервера.
			 */
			LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT,
			/**
			 * Включати відповіді OCSP лише для сертифіката підписувача.
			 */
			LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY
		}
		
		private TriStateBoolean caCertRefsIITQuirks;
		private TriStateBoolean revRefsAddNullsIITQuirks;
		private TriStateBoolean limitOCSPResponseCerts;
		private TriStateBoolean limitOcspResponsesToSignerOnly;
		
		/**
		 * A missing key or a null value becomes UNDEFINED, so partial maps are accepted.
		 */
		private static TriStateBoolean getQuirkValueFromMap(Map<QuirkType, TriStateBoolean> quirks, QuirkType quirkType) {
			TriStateBoolean value = quirks.get(quirkType);
			if (value == null) {
				value = TriStateBoolean.UNDEFINED;
			}
			return value;
		}

		/**
		 * Створює об'єкт, що зберігає значення особливостей реалізації.
		 * 
		 * @param values значення особливостей реалізації.
		 */
		public Quirks(Map<QuirkType, TriStateBoolean> values) {
			// The values are copied into fields, so later changes to the map do not reach this
			// object.
			caCertRefsIITQuirks = Quirks.getQuirkValueFromMap(values, QuirkType.CACERT_REFS_IIT_QUIRKS);
			revRefsAddNullsIITQuirks = Quirks.getQuirkValueFromMap(values, QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS);
			limitOCSPResponseCerts = Quirks.getQuirkValueFromMap(values, QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT);
			limitOcspResponsesToSignerOnly = Quirks.getQuirkValueFromMap(values, QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY);
		}
		
		/**
		 * Повертає набір значень, що зберігаються в об'єкті.
		 * 
		 * @return набір значень, що зберігаються в об'єкті.
		 */
		public Map<QuirkType, TriStateBoolean> getValues() {
			// This returns a fresh map with all four keys, including UNDEFINED ones, so passing it
			// to Builder.setQuirks reproduces the same state.
			Map<QuirkType, TriStateBoolean> map = new HashMap<QuirkType, TriStateBoolean>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, this.caCertRefsIITQuirks);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, this.revRefsAddNullsIITQuirks);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, this.limitOCSPResponseCerts);
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, this.limitOcspResponsesToSignerOnly);
			return map;
		}

		/**
		 * Повертає стан особливості реалізації посилань на сертифікати ЦС.
		 * 
		 * Див. також {@link CCX509Config#getCACertRefsIITQuirks()}.
		 * 
		 * @return стан опції в об'єкті або <em>undefined</em>, якщо значення не встановлено.
		 */
		public TriStateBoolean getCaCertRefsIITQuirks() {
			return this.caCertRefsIITQuirks;
		}
		
		/**
		 * Отримати дійсне значення особливостей щодо використання сертифікатів ЦС в підпису.
		 * 
		 * Логика вибору значення виступає таким чином:
		 * 1. Якщо параметр вже є в цьому об'єкті, то використовується це значення
		 * 2. Якщо {@code config} включає параметр, значення використовується із {@code config}
		 * 3. Використовується необхідне значення з {@code defaults}, якщо воно задіяне.
		 * 4. В цьому випадку повертаєтсья {@code false}.
		 * 
		 * @param config the configuration to read defaults values from.
		 * @return the effective value i.e. {@code true} or {@code false}
		 */
		public boolean getCaCertRefsIITQuirksEffectiveValue(CCX509Config config) {
			// The precedence is: this object, then config, then the static defaults, then false. A
			// null config is skipped.
			if (this.caCertRefsIITQuirks.isDefined()) return this.caCertRefsIITQuirks.asBoolean();
			if (config != null && config.getCACertRefsIITQuirks().isDefined()) return config.getCACertRefsIITQuirks().asBoolean();
			if (defaults.getQuirks().getCaCertRefsIITQuirks().isDefined()) return defaults.getQuirks().getCaCertRefsIITQuirks().asBoolean();
			return false;
		}

		/**
		 * Аналогічно методу {@link #getCaCertRefsIITQuirksEffectiveValue(CCX509Config)}, однак значення особливостей передаються параметром.
		 * 
		 * @param optionalUserQuirks значення особливостей реалізації або {@code null}
		 * @param config конфігурація або {@code null}
		 * @return дійсне значення особливості
		 */
		public static boolean getCaCertRefsIITQuirksEffectiveValue(Quirks optionalUserQuirks, CCX509Config config) {
			// This is the same chain as above, but the user quirks may be null.
			if (optionalUserQuirks != null && optionalUserQuirks.caCertRefsIITQuirks.isDefined()) return optionalUserQuirks.caCertRefsIITQuirks.asBoolean();
			if (config != null && config.getCACertRefsIITQuirks().isDefined()) return config.getCACertRefsIITQuirks().asBoolean();
			if (defaults.getQuirks().getCaCertRefsIITQuirks().isDefined()) return defaults.getQuirks().getCaCertRefsIITQuirks().asBoolean();
			return false;
		}
		
		public static boolean getRevRefsAddNullsIITQuirksEffectiveValue(Quirks optionalUserQuirks, CCX509Config config) {
			if (optionalUserQuirks != null && optionalUserQuirks.revRefsAddNullsIITQuirks.isDefined()) return optionalUserQuirks.revRefsAddNullsIITQuirks.asBoolean();
			if (config != null && config.getQuirkRevRefsAddNullsIIT().isDefined()) return config.getQuirkRevRefsAddNullsIIT().asBoolean();
			if (defaults.getQuirks().revRefsAddNullsIITQuirks.isDefined()) return defaults.getQuirks().revRefsAddNullsIITQuirks.asBoolean();
			return false;
		}
		
		
		public static boolean getLimitOcspResponseCertsIITQuirksEffectiveValue(Quirks optionalUserQuirks, CCX509Config config) {
			if (optionalUserQuirks != null && optionalUserQuirks.limitOCSPResponseCerts.isDefined()) return optionalUserQuirks.limitOCSPResponseCerts.asBoolean();
			if (config != null && config.getQuirkLimitOCSPResponseCerts().isDefined()) return config.getQuirkLimitOCSPResponseCerts().asBoolean();
			if (defaults.getQuirks().limitOCSPResponseCerts.isDefined()) return defaults.getQuirks().limitOCSPResponseCerts.asBoolean();
			return false;
		}
		
		public static boolean getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(Quirks optionalUserQuirks, CCX509Config config) {
			if (optionalUserQuirks != null && optionalUserQuirks.limitOcspResponsesToSignerOnly.isDefined()) return optionalUserQuirks.limitOcspResponsesToSignerOnly.asBoolean();
			if (config != null && config.getQuirkLimitOcspResponsesToSignerOnly().isDefined()) return config.getQuirkLimitOcspResponsesToSignerOnly().asBoolean();
			if (defaults.getQuirks().limitOcspResponsesToSignerOnly.isDefined()) return defaults.getQuirks().limitOcspResponsesToSignerOnly.asBoolean();
			return false;
		}

		private static final Map<QuirkType, TriStateBoolean> allIITEnabledValues;
		private static final Map<QuirkType, TriStateBoolean> allIITDisabledValues;
		
		static {
			Map<QuirkType, TriStateBoolean> map = new HashMap<QuirkType, TriStateBoolean>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.TRUE);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.TRUE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.TRUE);
			// This quirk stays FALSE even in the enabled set.
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
			// The map is read-only because getAllIITQuirksEnabledMap hands it out directly.
			allIITEnabledValues = Collections.unmodifiableMap(map);
			// The field is declared further down. Being static final, it must be assigned exactly
			// once in this block.
			allIITEnabled = new Quirks(allIITEnabledValues);
			
			map = new HashMap<QuirkType, TriStateBoolean>();
			map.put(QuirkType.CACERT_REFS_IIT_QUIRKS, TriStateBoolean.FALSE);
			map.put(QuirkType.REVREFS_ADD_NULLS_IIT_QUIRKS, TriStateBoolean.FALSE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSE_CERTS_TO_SERVER_CERT, TriStateBoolean.FALSE);
			map.put(QuirkType.LIMIT_OCSP_RESPONSES_TO_SIGNER_ONLY, TriStateBoolean.FALSE);
			allIITDisabledValues = Collections.unmodifiableMap(map);
			allIITDisabled = new Quirks(allIITDisabledValues);
		}
		
		/**
		 * Отримати незмінний набір значень з увімкненими особливостями реалізації IIT.
		 * 
		 * @return набір значень особливостей.
		 */
		public static Map<QuirkType, TriStateBoolean> getAllIITQuirksEnabledMap() {
			return allIITEnabledValues;
		}
		

		
		private static final Quirks allIITEnabled;

		/**
		 * Отримати об'єкт з увімкненими особливостями реалізації IIT.
		 * 
		 * @return набір особливостей реалізації.
		 */
		public static Quirks getAllIITQuirksEnabled() {
			return allIITEnabled;
		}

		/**
		 * Отримати незмінний набір значень з вимкненими особливостями реалізації IIT.
		 * 
		 * @return набір значень особливостей.
		 */
		public static Map<QuirkType, TriStateBoolean> getAllIITQuirksDisabledMap() {
			return allIITDisabledValues;
		}

		private static final Quirks allIITDisabled;

		/**
		 * Отримати об'єкт з вимкненими особливостями реалізації IIT.
		 * 
		 * @return набір особливостей реалізації.
		 */
		public static Quirks getAllIITQuirksDisabled() {
			return allIITDisabled;
		}

		/**
		 * Повертає значення особливостей реалізації за замовчуванням.
		 * 
		 * @return набір особливостей реалізації за замовчуванням.
		 */
		public static Quirks getDefaults() {
			return defaults.getQuirks();
		}
		
	}
	
	/**
	 * Клас-побудовник об'єкта {@link SignatureCreateOptions}.
	 */
	public static class Builder {
		protected TriStateBoolean enableDuplicateSigners = TriStateBoolean.UNDEFINED;
		protected TriStateBoolean addSignatureTimestamp = TriStateBoolean.UNDEFINED;
		protected TriStateBoolean addContentTimestamp = TriStateBoolean.UNDEFINED;
		/**
		 * Left empty, getEmbedCertificates falls back to the NONE from defaults.
		 */
		private TriState<EmbedOption> embedCertificates = TriState.empty();
		private SignedDocumentSigType sigType = null;
		private Map<Quirks.QuirkType, TriStateBoolean> quirkValues = new HashMap<Quirks.QuirkType, TriStateBoolean>();

		/**
		 * Ввімкнути або вимкнути паралельний підпис.
		 * 
		 * @param enable new boolean value
		 */
		public Builder enableDuplicateSigners( boolean enable ) {
			this.enableDuplicateSigners = TriStateBoolean.valueOf( enable );
			return this;
		}
		
		/**
		 * Вставити або вирізати позначку часу підпису.
		 * 
		 * @param enable нове булеве значення
		 */
		public Builder enableSignatureTimestamp( boolean enable ) {
			this.addSignatureTimestamp = TriStateBoolean.valueOf( enable );
			// The value is stored before the check. After setSigType, build uses the sigType
			// constructor, which ignores this field.
			if ( sigType != null ) throw new IllegalStateException( "Використання методу не дозволяється оскільки вже встановлений тип ЕЦП." );
			return this;
		}
		
		/**
		 * Вставити або вирізати позначку часу вмісту.
		 * 
		 * @param enable нове булеве значення
		 */
		public Builder enableContentTimestamp( boolean enable ) {
			this.addContentTimestamp = TriStateBoolean.valueOf( enable );
			return this;
		}
		
		/**
		 * Встановити, які сертифікати та посилання на сертифікати вбудовувати в підпис.
		 * 
		 * @param embed {@link EmbedOption} 
		 */
		public Builder embedCertificates( EmbedOption embed ) {
			this.embedCertificates = new TriState<EmbedOption>( embed );
			// The value is stored before the check. After setSigType, build derives embedding from
			// the type instead.
			if ( sigType != null ) throw new IllegalStateException( "Використання методу не дозволяється оскільки вже встановлений тип ЕЦП." );
			return this;
		}
		
		/**
		 * Встановлює тип підпису замість окремих значень параметрів підпису.
		 * 
		 * Позначка часу підпису та вбудовування сертифікатів визначаються типом підпису.
		 * Після встановлення типу підпису методи {@link #enableSignatureTimestamp} та {@link #embedCertificates} викидають {@link IllegalStateException}.
		 * 
		 * @param sigType новий тип підпису
		 * @return this
		 * @throws IllegalArgumentException якщо тип підпису не підтримується.
		 */
		public Builder setSigType( SignedDocumentSigType sigType ) {
			// Only CAdES_EPES and CAdES_C are rejected. A null passes and clears a type set
			// earlier, which returns build to the separate-options path.
			if ( sigType != SignedDocumentSigType.CAdES_EPES && sigType != SignedDocumentSigType.CAdES_C )this.sigType = sigType;
			else throw new IllegalArgumentException( "Непідтримуваний тип цифрового підпису: "+sigType );
			return this;
		}
		
		public Builder setQuirks( Map<Quirks.QuirkType, TriStateBoolean> quirkValues ) {
			// The caller's map is copied, so later setQuirk calls do not change it. A null map
			// throws NullPointerException.
			this.quirkValues = new HashMap<Quirks.QuirkType, TriStateBoolean>(quirkValues);
			return this;
		}
		public Builder setQuirks( Quirks quirks ) {
			// getValues returns a new map, so setQuirk afterwards changes only the builder's copy.
			this.quirkValues = quirks.getValues();
			return this;
		}
		public Builder setQuirk( Quirks.QuirkType quirkType, TriStateBoolean enable ) {
			// A null value is stored as is and later read as UNDEFINED.
			this.quirkValues.put(quirkType, enable);
			return this;
		}
		
		/**
		 * Вертає новий об'єкт {@link SignatureCreateOptions} з вибраними параметрами.
		 * 
		 * @see SignatureCreateOptions
		 * @return new {@link SignatureCreateOptions} with the chosen parameters.
		 */
		public SignatureCreateOptions build() {
			// Quirks copies the values, so calling the builder again does not affect objects
			// already built.
			SignatureCreateOptions.Quirks quirks = new SignatureCreateOptions.Quirks(quirkValues); // Copy the map
			
			// When a type is set, addSignatureTimestamp and embedCertificates from the builder are
			// dropped and derived from the type.
			if ( sigType != null ) {
				return new SignatureCreateOptions( 
					enableDuplicateSigners, 
					addContentTimestamp,
					sigType, 
					quirks 
				);
			} else return new SignatureCreateOptions( 
				enableDuplicateSigners, 
				addSignatureTimestamp, 
				addContentTimestamp, 
				embedCertificates,
				quirks 
			);
		}
	}
	
	/**
	 * Both the signature timestamp and the certificate embedding come from sigType. Refs plus
	 * values gives COMPLETE_CERT_CHAIN, refs alone gives COMPLETE_CERT_REFS, and no refs gives
	 * NONE. A type therefore never selects SIGNER_ONLY_CERT or SIGNER_CERT_AND_CA_REFS.
	 */
	private SignatureCreateOptions(TriStateBoolean enableDuplicateSigners, TriStateBoolean addContentTimestamp, SignedDocumentSigType sigType, SignatureCreateOptions.Quirks quirks) {
		this.enableDuplicateSigners = enableDuplicateSigners;
		this.addContentTimestamp = addContentTimestamp;
		this.sigType = sigType;
		
		this.addSignatureTimestamp = TriStateBoolean.valueOf(sigType.hasSigTimestamp());
		if ( sigType.hasCertRefs()) {
			if (sigType.hasCertValues()) {
				this.embedCertificates = new TriState<SignatureCreateOptions.EmbedOption>(EmbedOption.COMPLETE_CERT_CHAIN);
			} else {
				this.embedCertificates = new TriState<SignatureCreateOptions.EmbedOption>(EmbedOption.COMPLETE_CERT_REFS);
			}
		} else {
			this.embedCertificates = new TriState<SignatureCreateOptions.EmbedOption>(EmbedOption.NONE);
		}

		this.quirks = quirks;
	}

	/**
	 * Конструює новий об'єкт опцій з невизначеними значеннями параметрів, типом підпису CAdES-BES та особливостями реалізації за замовчуванням.
	 */
	public SignatureCreateOptions() {
		this.enableDuplicateSigners = TriStateBoolean.UNDEFINED;
		this.addSignatureTimestamp = TriStateBoolean.UNDEFINED;
		this.addContentTimestamp = TriStateBoolean.UNDEFINED;
		this.embedCertificates = TriState.empty();
		// Unlike the Builder without setSigType, which leaves the type null, this constructor
		// fixes it to CAdES_BES.
		this.sigType = SignedDocumentSigType.CAdES_BES;
		// The Quirks instance is shared with defaults, not copied.
		this.quirks = defaults.getQuirks();
	}
	
	private SignatureCreateOptions(
			TriStateBoolean enableDuplicateSigners,
			TriStateBoolean addSignatureTimestamp,
			TriStateBoolean addContentTimestamp,
		TriState<EmbedOption> embedCertificates,
		SignatureCreateOptions.Quirks quirks
	) {
		this.enableDuplicateSigners = enableDuplicateSigners;
		this.addSignatureTimestamp = addSignatureTimestamp;
		this.addContentTimestamp = addContentTimestamp;
		this.embedCertificates = embedCertificates;
		this.sigType = null;
		this.quirks = quirks;
	}
	
	/**
	 * Повертає {@code true}, якщо режим паралельного підпису ввімкнений.
	 * 
	 * @return {@code true}, якщо режим паралельного підпису ввімкнений.
	 */
	public boolean duplicateSignersEnabled() {
		// An UNDEFINED value falls back to the defaults, which are always defined.
		if (!enableDuplicateSigners.isDefined()) return defaults.enableDuplicateSigners.asBoolean();
		return enableDuplicateSigners.asBoolean();
	}
	
	/**
	 * Повертає {@code true}, якщо позначка часу підпису ввімкнена.
	 * 
	 * @return {@code true}, якщо позначка часу підпису ввімкнена.
	 */
	public boolean signatureTimestampEnabled() {
		return this.addSignatureTimestamp.isDefined() ? this.addSignatureTimestamp.asBoolean() : defaults.addSignatureTimestamp.asBoolean();
	}
	
	/**
	 * Повертає {@code true}, якщо позначка часу вмісту ввімкнена.
	 * 
	 * @return {@code true}, якщо позначка часу вмісту ввімкнена.
	 */
	public boolean contentTimestampEnabled() {
		return this.addContentTimestamp.isDefined() ? this.addContentTimestamp.asBoolean() : defaults.addContentTimestamp.asBoolean();
	}
	
	/**
	 * Повертає значення, що відповідає за вставку <em>сертифікатів та/або посилань</em> до підпису.
	 * 
	 * @return {@link EmbedOption} that is used for the signature generation.
	 */
	public EmbedOption getEmbedCertificates() {
		// get is called only on a defined value. The defaults always hold NONE here.
		if (this.embedCertificates.isDefined()) return this.embedCertificates.get();
		return defaults.embedCertificates.get();
	}
	
	/**
	 * Повертає встановлений тип підпису.
	 * 
	 * @return {@link SignedDocumentSigType} або {@code null}, якщо опції задані окремими параметрами.
	 */
	public SignedDocumentSigType getSigType() {
		// This is null for options built from separate parameters, including defaults.
		return this.sigType;
	}
	
	/**
	 * Повертає значення для особливостей реалізації.
	 * 
	 * @return набір значень особливостей реалізації.
	 */
	public SignatureCreateOptions.Quirks getQuirks() {
		return this.quirks;
	}
	
	/**
	 * Повертає значення за замовчуванням для параметрів підпису.
	 * 
	 * @return опції підпису за замовчуванням.
	 */
	public static SignatureCreateOptions getDefaults() {
		return defaults;
	}
	
	/**
	 * Повертає новий побудовник опцій підпису.
	 * 
	 * @return {@link Builder} щоб створити опції підпису. 
	 */
	public static Builder getBuilder() {
		return new Builder();
	}
}
