package beldetia.marvin.spi.ui;

import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.JComponent;

/**
 * Implementing classes provide a component of the status bar.
 */
public interface StatusBarComponent extends OrderedUIElement {
    /**
     * Status bar positions of the built-in components, compared with getOrder().
     */
    int ORDER_DIMENSION_FEEDBACK = 0;
    int ORDER_MODIFIED_FEEDBACK = 1;
    int ORDER_CHECKER_FEEDBACK = 2;
    
    JComponent getComponent(SketchPanel sketchPanel);
}
