/*
 * Hash algorithms, each tied to its object identifier string, which getOid returns.
 */
package com.lorrivel.x509.rest.common.core.task;

public enum EHashAlgorithm {

    GOST3411("1.2.804.2.1.1.1.1.2.1"),;

    private final String oid;

    EHashAlgorithm(String aOid) {
        oid = aOid;
    }

    public String getOid() {
        return oid;
    }
}
