/*
 * Extends IModel with three callbacks, each stored by its register method and read back by its get
 * method. The first maps data to an optional pair of path and password, the second consumes
 * AdvancedMaintainerData for certificate maintenance, and the third supplies an optional container
 * path. App registers all three in start, before it starts the web service that uses them.
 */
package com.lorrivel.x509.rest.common.core;

import com.lorrivel.ccx509.CCX509Context;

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
     * Data handed to the certificate-maintenance performer: the context of the keys to maintain.
     */
    class AdvancedMaintainerData {

        /**
         * Set once by the constructor without a null check and never changed.
         */
        private final CCX509Context context;

        public AdvancedMaintainerData(CCX509Context aContext) {
            context = aContext;
        }

        public CCX509Context getContext() {
            return context;
        }
    }

    /**
     * The requester answers the key container path and its password, or nothing when cancelled.
     */
    void registerKeysGenerationRequester(Function<IKeysGenerationData, Optional<Pair<String, String>>> aRequester);

    /**
     * The pair's key is the container path and its value is the password, as KeyGenerationCtrl
     * builds it.
     */
    Function<IKeysGenerationData, Optional<Pair<String, String>>> getKeysGenerationRequester();

    void registerAdvancedCertMaintenancePerformer(Consumer<AdvancedMaintainerData> aPerformer);

    Consumer<AdvancedMaintainerData> getAdvancedCertMaintenancePerformer();

    void registerKeyContainerChooser(Supplier<Optional<String>> aChooser);

    Supplier<Optional<String>> getKeyContainerChooser();
}
