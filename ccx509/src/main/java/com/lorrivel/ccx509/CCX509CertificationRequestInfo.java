/*
 * Describes a certification request: its encoded bytes, format, key type and date, an HTML
 * rendering, and an integer type for which REQUEST_INITIAL and REQUEST_NEXT are defined.
 */
package com.lorrivel.ccx509;

import java.util.Date;

public interface CCX509CertificationRequestInfo extends CCX509SubjectInfo {
	public static final int REQUEST_INITIAL = 0;  
    public static final int REQUEST_NEXT = 1;
    
	public abstract byte[] get_bytes();
	public abstract int get_type();
	public abstract CCX509CertificateRequestType getType();
	public KeyType getKeyType();
	public abstract Date get_date();
	String toHTML();
}
