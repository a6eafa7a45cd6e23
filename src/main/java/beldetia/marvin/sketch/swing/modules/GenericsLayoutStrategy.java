package beldetia.marvin.sketch.swing.modules;

import javax.swing.JPanel;

/**
 * Builds the panel of the generic groups dialog from the actions of the factory.
 */
public interface GenericsLayoutStrategy {

    /**
     * Builds the dialog's panel from the actions the factory gives.
     */
    JPanel createPanel(GenericsActionFactory factory);
}
