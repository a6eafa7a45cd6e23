package com.beldetia.calculations.tautomerization;

/**
 * Observer notified about testable events of {@code TautomerizationPlugin} instances.
 */
public interface TautomerizationObserver {

    /**
     * Called when a plugin instance is being constructed.
     */
    public void constructor();

}
