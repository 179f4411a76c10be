/*
 * Contract for key checks: one overload takes a key type and a strictness flag, the other takes no
 * arguments. A separate query reports whether the container password changed. App calls the
 * no-argument form and discards its result.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import com.lorrivel.ccx509.KeyType;

/**
 * Checks the keys of a context before they are used (and tells the user what needs doing).
 */
public interface ICertificateMaintainer {

    /**
     * False when the key of aKeyType is missing and not strictly required; throws when the key
     * can't be used.
     */
    boolean performMaintenance(KeyType aKeyType, boolean aIsStrictRequired);

    boolean performMaintenance();

    boolean isContainerPasswordChanged();
}
