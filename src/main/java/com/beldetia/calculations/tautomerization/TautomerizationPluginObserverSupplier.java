package com.beldetia.calculations.tautomerization;

import beldetia.struc.Molecule;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Supplies observers for {@code TautomerizationPlugin} instances.
 */
public interface TautomerizationPluginObserverSupplier extends Supplier<TautomerizationPluginObserver> {

    /**
     * Whether the method hasTautomer(Molecule) must be observed.
     *
     * @return the consumer of molecules called by {@literal hasTautomer(Molecule)}
     */
    default Consumer<Molecule> getObserverForHasTautomersOrNull() {
        // Null means hasTautomer(Molecule) calls are not observed; implementations override this
        // to observe them.
        return null;
    }
}
