/*
 * Carries the options for creating an XAdES signature: a required signature level plus timestamp
 * settings made of a tri-state flag and a set of server strings. Callers either take the shared
 * defaults (LEVEL_B_B, TRUE flag, no servers) or call getBuilder, set values and call build, which
 * wraps the flag and servers in a TimestampOptions before the outer constructor checks the level.
 */
package com.lorrivel.ccx509.xades;

import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class XAdESSignatureCreateOptions {

	private final SignatureLevel sigLevel;
	private final TimestampOptions timestampOptions;
	/**
	 * Created once in the static block and handed to every caller of getDefaults.
	 */
	private static final XAdESSignatureCreateOptions defaults;

	static {
		defaults = new XAdESSignatureCreateOptions(SignatureLevel.LEVEL_B_B,
				new TimestampOptions(TriStateBoolean.TRUE, Collections.emptySet()));
	}

	public static final XAdESSignatureCreateOptions getDefaults() {
		return defaults;
	}

	public static class TimestampOptions {

		private TriStateBoolean useTSAFromSigningCertificate;
		private Set<String> tsaServers;

		protected TimestampOptions(TriStateBoolean useTSAFromSigningCertificate, Set<String> tsaServers) {
			super();
			this.useTSAFromSigningCertificate = Objects.requireNonNull(useTSAFromSigningCertificate);
			// Copies the given set into insertion-ordered storage, so later edits to the caller's
			// set do not reach these options; a null set throws.
			this.tsaServers = new LinkedHashSet<>(tsaServers);
		}

		public TimestampOptions(TimestampOptions right) {
			super();
			this.useTSAFromSigningCertificate = right.useTSAFromSigningCertificate;
			// Reuses right's own set object, so both instances see the same servers.
			this.tsaServers = right.tsaServers;

		}

		/**
		 * Defines if a TSA value from signing certificate is accepted or not
		 * 
		 * @return {@link TriStateBoolean} trigger value
		 */
		public TriStateBoolean getUseTSAFromSigningCertificate() {
			return useTSAFromSigningCertificate;
		}

		/**
		 * Gets a list of TSA servers
		 * 
		 * @return collection of TSA server addresses
		 */
		public Collection<String> getTSAServers() {
			return tsaServers;
		}

		/**
		 * Checks if TSA servers List is defined and non-empty
		 * 
		 * @return true if TSA servers are defined
		 */
		public boolean isTSAServerListDefined() {
			return !tsaServers.isEmpty();
		}

	}

	protected XAdESSignatureCreateOptions(SignatureLevel sigLevel, TimestampOptions timestampOptions) {
		super();
		this.sigLevel = Objects.requireNonNull(sigLevel);
		// Unlike sigLevel this is not null-checked; the builder always supplies one, and
		// getTSAServers and isTSAServerListDefined read through it.
		this.timestampOptions = timestampOptions;
	}

	public SignatureLevel getSignatureLevel() {
		return sigLevel;
	}

	public TimestampOptions getTimestampOptions() {
		return timestampOptions;
	}

	/**
	 * Gets a list of TSA servers
	 * 
	 * @return collection of TSA server addresses
	 */
	public Collection<String> getTSAServers() {
		return timestampOptions.tsaServers;
	}

	/**
	 * Checks if TSA servers List is defined and non-empty
	 * 
	 * @return true if TSA servers are defined
	 */
	public boolean isTSAServerListDefined() {
		// An empty set, as in the defaults or a builder never given servers, yields false.
		return !timestampOptions.tsaServers.isEmpty();
	}

	/**
	 * Creates a default builder
	 * 
	 * @return {@link Builder}
	 */
	public static Builder getBuilder() {
		return new Builder();
	}

	public static class Builder {

		private SignatureLevel sigLevel = SignatureLevel.LEVEL_B_B;
		/**
		 * Starts UNDEFINED, unlike the TRUE in the shared defaults, until
		 * setUseTSAFromSigningCertificate replaces it.
		 */
		private TriStateBoolean useTSAFromSigningCertificate = TriStateBoolean.UNDEFINED;
		private Set<String> tsaServers = Collections.emptySet();

		protected Builder() {
			super();
		}

		public Builder setUseTSAFromSigningCertificate(boolean enable) {
			this.useTSAFromSigningCertificate = TriStateBoolean.valueOf(enable);
			return this;
		}

		public Builder setTSAServers(Collection<String> tsaServerList) {
			// Each call replaces the whole set rather than adding to it; null leaves it empty and
			// duplicates collapse.
			tsaServers = new HashSet<>();
			if (null != tsaServerList)
				tsaServers.addAll(tsaServerList);
			return this;
		}

		public Builder setSignatureLevel(SignatureLevel sigLevel) {
			// A null level is accepted here but makes build throw NullPointerException.
			this.sigLevel = sigLevel;
			return this;
		}

		public XAdESSignatureCreateOptions build() {
			TimestampOptions timestampOptions = new TimestampOptions(useTSAFromSigningCertificate, tsaServers);
			return new XAdESSignatureCreateOptions(sigLevel, timestampOptions);
		}
	}

}
