package beldetia.marvin.spi.ui;

/**
 * Marks elements that require activation and deactivation lifecycle.
 */
public interface Activatable {
    /**
     * Called when the element is shown or hidden. Implementations may ignore input while inactive.
     */
    void activate();
    void deactivate();
}
