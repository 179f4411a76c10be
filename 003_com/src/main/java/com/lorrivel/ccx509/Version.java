/*
 * Holds the library's fixed version string behind a static getter.
 */
package com.lorrivel.ccx509;

public final class Version {
	private Version() {
	}
	
	private static final String version = "2.0.1.2039";
	
	public static final String getVersion() {
		return version;
	}
}
