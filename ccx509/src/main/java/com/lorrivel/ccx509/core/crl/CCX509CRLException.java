/*
 * Signals CRL failures, passing a message and, optionally, the underlying cause up to
 * CCX509Exception.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509Exception;

public class CCX509CRLException extends CCX509Exception {

    public CCX509CRLException(String reason) {
        super(reason);
    }

    public CCX509CRLException(String reason, Throwable obj) {
        super(reason, obj);
    }
}
