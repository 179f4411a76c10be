/*
 * A CCX509Exception subtype carrying a reason and, optionally, the causing throwable.
 */
package com.lorrivel.ccx509;

public class CCX509TimeStampException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509TimeStampException( String reason ) {
		super( reason );
	}

	public CCX509TimeStampException( String reason, Throwable obj ) {
		super( reason, obj );
	}
}
