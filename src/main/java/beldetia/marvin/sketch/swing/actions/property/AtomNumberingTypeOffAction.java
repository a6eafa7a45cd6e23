/*
 * Radio action for atom numbering type 0, built on the shared numbering base with or without a
 * panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Turns atom numbering off (0).
 */
public class AtomNumberingTypeOffAction extends AbstractAtomNumberingTypeAction {
    public AtomNumberingTypeOffAction() {
        super(0);
    }

    public AtomNumberingTypeOffAction(SketchPanel panel) {
        super(panel, 0);
    }
}
