package com.beldetia.calculations.tautomerization;

import beldetia.struc.Molecule;

import java.util.function.Consumer;

/**
 * Factory for obtaining {@link TautomerizationPluginObserver} instances.
 * The supplier class name is read from the environment variable
 * {@value TautomerizationPluginObserverFactory#ENV_VARIABLE_NAME}; without it no observer is returned.
 */
public final class TautomerizationPluginObserverFactory {

    public static final String ENV_VARIABLE_NAME = "com_beldetia_calculations_tautomerization_plugin_observer_supplier_class_name";

    /**
     * The fallback supplier returns null from get() and inherits the null default for hasTautomer
     * observation, so with no variable set both getters return null.
     */
    private static final TautomerizationPluginObserverSupplier OBSERVER_SUPPLIER = ObserverFactories.fromEnvironmentVariable(
        TautomerizationPluginObserverSupplier.class, ENV_VARIABLE_NAME, () -> () -> null
    );

    private TautomerizationPluginObserverFactory() {
    }

    /**
     * Obtains the {@code TautomerizationPluginObserver} from singleton {@code TautomerizationPluginObserverSupplier}.
     * @return the {@code TautomerizationPluginObserver} instance
     * @see TautomerizationPluginObserverSupplier#get()
     */
    public static TautomerizationPluginObserver getObserverOrNull() {
        // Delegates on every call, so the supplier decides whether each plugin gets a fresh
        // observer; the result may be null.
        return OBSERVER_SUPPLIER.get();
    }

    /**
     * Obtains the object hasTautomer(Molecule) calls from singleton {@code TautomerizationPluginObserverSupplier}.
     * @return the consumer of molecules called by {@literal hasTautomer(Molecule)}
     * @see TautomerizationPluginObserverSupplier#getObserverForHasTautomersOrNull()
     */
    public static Consumer<Molecule> getObserverForHasTautomersOrNull() {
        // May be null; null means hasTautomer(Molecule) is not observed.
        return OBSERVER_SUPPLIER.getObserverForHasTautomersOrNull();
    }

}
