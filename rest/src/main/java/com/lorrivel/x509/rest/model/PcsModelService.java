/*
 * Adds three replaceable callbacks to the shared model: one turns key-generation data into an
 * optional pair of strings, one performs advanced certificate maintenance, and one picks a key
 * container. Each callback sits in an AtomicReference, so a later registration replaces the
 * earlier one and readers on other threads see the latest value. Constructing the model also
 * switches on CCX509 debug output.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.IPcsModel;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.util.Pair;

/**
 * Extends the basic model adding functionality required for the PCS
 */
public class PcsModelService extends ModelService implements IPcsModel {

  private static class InstanceHolder {
    static final PcsModelService INSTANCE = new PcsModelService();
  }

  /**
   * The holder class creates the instance on the first call, and Java class initialization makes
   * that creation thread-safe.
   */
  public static PcsModelService getInstance1() {
    return InstanceHolder.INSTANCE;
  }

  private final AtomicReference<Function<IKeysGenerationData, Optional<Pair<String, String>>>> keysGenerationRequester = new AtomicReference<>();
  private final AtomicReference<Consumer<AdvancedMaintainerData>> advancedCertMaintenancePerformer = new AtomicReference<>();
  private final AtomicReference<Supplier<Optional<String>>> keyContainerChooser = new AtomicReference<>();

  protected PcsModelService() {
    CCX509Context.enableDebug(true);
  }

  @Override
  public void registerKeysGenerationRequester(
      Function<IKeysGenerationData, Optional<Pair<String, String>>> aRequester) {
    keysGenerationRequester.set(aRequester);
  }

  @Override
  public Function<IKeysGenerationData, Optional<Pair<String, String>>> getKeysGenerationRequester() {
    // With nothing registered, callers get a requester that always answers empty, so they need no
    // null check. The other two getters return null in that case.
    if (keysGenerationRequester.get() == null){
      return d->Optional.empty();
    }
    return keysGenerationRequester.get();
  }

  @Override
  public void registerAdvancedCertMaintenancePerformer(
      Consumer<AdvancedMaintainerData> aPerformer) {
    advancedCertMaintenancePerformer.set(aPerformer);
  }

  @Override
  public Consumer<AdvancedMaintainerData> getAdvancedCertMaintenancePerformer() {
    return advancedCertMaintenancePerformer.get();
  }

  @Override
  public void registerKeyContainerChooser(Supplier<Optional<String>> aChooser) {
    keyContainerChooser.set(aChooser);
  }

  @Override
  public Supplier<Optional<String>> getKeyContainerChooser() {
    return keyContainerChooser.get();
  }
}
