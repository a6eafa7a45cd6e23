package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/**
 * Receives the {@link SketchChangeEvent}s that a sketch panel fires when its state changes.
 */
public interface SketchChangeListener extends EventListener {

    /**
     * Called once for each change event the panel fires.
     */
    void stateChanged(SketchChangeEvent e);
}
