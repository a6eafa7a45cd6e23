package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An object (mostly an action) that works on a sketch panel and is handed it once created.
 */
public interface SketchPanelAware {

    /**
     * Called once after the object is created, before it works on the panel.
     */
    void setSketchPanel(SketchPanel panel);
}
