/*
 * A one-method callback taking a header and detail lines; FxMaintenanceDialog shows them in a
 * dialog.
 */
package com.lorrivel.x509.rest.common.certmaintenance;

import java.util.List;

/**
 * Tells the user about the state of the keys.
 */
public interface IMaintenanceAlert {

    void information(String aHeader, List<String> aDetails);
}
