package com.beldetia.calculations.tautomerization;

/**
 * Factory for obtaining {@link TautomerizationObserver} instance.
 * The observer class name is read from the environment variable
 * {@value TautomerizationObserverFactory#ENV_VARIABLE_NAME}; without it no observer is returned.
 */
public final class TautomerizationObserverFactory {

    public static final String ENV_VARIABLE_NAME = "com_beldetia_calculations_tautomerization_observer_class_name";

    /**
     * Resolved once at class load, so a change to the environment variable after that has no
     * effect; the fallback makes the observer null.
     */
    private static final TautomerizationObserver OBSERVER_OR_NULL = ObserverFactories.fromEnvironmentVariable(
        TautomerizationObserver.class, ENV_VARIABLE_NAME, () -> null
    );

    private TautomerizationObserverFactory() {
    }

    /**
     * @return the {@code OBSERVER_OR_NULL}
     */
    public static TautomerizationObserver getObserverOrNull() {
        // Can be null.
        return OBSERVER_OR_NULL;
    }

}
