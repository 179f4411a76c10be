/*
 * Holds a CA connector's display name, id and manufacturer together with the raw properties they
 * were read from. The constructor sets fallback values. load reads a classpath properties resource
 * into config and overrides each field only when its key is present. On any failure it logs the
 * path and returns false, and the fields keep their earlier values.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.io.IOException;
import java.util.Properties;

/**
 * Class to encapsulate CA connector specific data.
 *
 */
public class CaConfig implements INamedConfig{
  private static final String EMPTY_CA_CONFIG_ID = "emptyCaConfig";
  private String name;
  private String id;
  private String manufacturer;
  protected Properties config = new Properties();

  public CaConfig() {
    name = "Noname CA";
    id = EMPTY_CA_CONFIG_ID;
    manufacturer = "CIPHER";
  }

  /**
   * Resolves the path with this class's class loader. A missing resource gives a null stream,
   * which Properties.load rejects, so load reports it as a failure.
   */
  protected void loadRoutine(String aPathToConfig) throws IOException{
    ClassLoader cl = getClass().getClassLoader();
    config.load(cl.getResourceAsStream(aPathToConfig));
  }

  @Override
  public boolean load(String aPathToConfig) {
    try {
      loadRoutine(aPathToConfig);
      name = config.getProperty("caConfigName", name);
      id = config.getProperty("caConfigId", id);
      manufacturer = config.getProperty("caManufacturer", manufacturer);

      return true;
    }
    catch (Exception e){
      String message = ResourceHelper.getInstance()
          .getLocalizedString(ModelService.class, "cantReadConfiguration");
      LoggerHelper.getLogger().error(message + " " + aPathToConfig + ". ", e);
      return false;
    }
  }

  @Override
  public Properties getConfig() {
    return config;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public String getManufacturer() {
    return this.manufacturer;
  }

  @Override
  public String toString() {
    return this.name;
  }
}
