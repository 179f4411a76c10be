/*
 * A named CA configuration that loads from a resource, reports whether that succeeded, and exposes
 * its properties, name, id and manufacturer.
 */
package com.lorrivel.x509.rest.common.core;

import java.util.Properties;

public interface INamedConfig {

    boolean load(String aResource);

    Properties getConfig();

    String getName();

    String getId();

    String getManufacturer();
}
