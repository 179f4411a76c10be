package com.lorrivel.x509.rest.common.core;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.util.Pair;

/**
 * The model of an agent that also generates keys and lets the user choose a key container: the UI
 * registers the dialogs that do it.
 */
public interface IPcsModel extends IModel {

    /**
     * Data handed to the key-generation requester.
     */
    interface IKeysGenerationData {
    }

    /**
     * Data handed to the certificate-maintenance performer.
     */
    class AdvancedMaintainerData {
    }

    /**
     * The requester answers the key container path and its password, or nothing when cancelled.
     */
    void registerKeysGenerationRequester(Function<IKeysGenerationData, Optional<Pair<String, String>>> aRequester);

    Function<IKeysGenerationData, Optional<Pair<String, String>>> getKeysGenerationRequester();

    void registerAdvancedCertMaintenancePerformer(Consumer<AdvancedMaintainerData> aPerformer);

    Consumer<AdvancedMaintainerData> getAdvancedCertMaintenancePerformer();

    void registerKeyContainerChooser(Supplier<Optional<String>> aChooser);

    Supplier<Optional<String>> getKeyContainerChooser();
}
