/*
 * Holds the settings for a time-stamp request: a tri-state flag asking the server to include its
 * certificate, UNDEFINED unless set, and an ordered set of server addresses. Instances are made
 * only through Builder, where deriveFrom can seed values from existing options before further
 * calls add to or override them.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class TimestampRequestOptions {
	
	private TriStateBoolean requestServerCertificate;
	/**
	 * Built from a LinkedHashSet, so servers keep the order they were added and duplicates are
	 * dropped.
	 */
	private Set<String> serverList;
	
	private TimestampRequestOptions(TriStateBoolean requestServerCertificate, Set<String> serverList) {
		this.requestServerCertificate = requestServerCertificate;
		this.serverList = serverList;
	}
	
	public TriStateBoolean getRequestServerCertificate() {
		return this.requestServerCertificate;
	}
	
	public Set<? extends String> getServerList() {
		return this.serverList;
	}

	public static final Builder getBuilder() {
    return new Builder();
  }
	
	public static class Builder {
		
		private TriStateBoolean requestServerCertificate;
		private Set<String> serverList = new LinkedHashSet<String>();
		
		protected Builder() {
			this.requestServerCertificate = TriStateBoolean.UNDEFINED;
		}
		
		/**
		 * Servers are appended to those already added, while the flag is overwritten; for example,
		 * adding A then deriving from options holding B, A gives A, B.
		 */
		public Builder deriveFrom(final TimestampRequestOptions options) {
			this.serverList.addAll(options.getServerList());
			this.requestServerCertificate = options.getRequestServerCertificate();
			return this;
		}
		
		public Builder enableRequestServerCertificate(boolean enable) {
			this.requestServerCertificate = TriStateBoolean.valueOf(enable);
			return this;
		}
		
		/**
		 * A null collection is ignored, like a null server in addServer.
		 */
		public Builder addServerList(Collection<? extends String> serverList) {
			if(null != serverList) {
				this.serverList.addAll(serverList);
			}
			return this;
		}
		
		public Builder addServer(String server) {
			if(null != server) {
				serverList.add(server);
			}
			return this;
		}
		
		public TimestampRequestOptions build() {
			return new TimestampRequestOptions(this.requestServerCertificate, this.serverList);
		}
		
	}

}
