/*
 * Radio action for atom numbering type 1, built on the shared numbering base with or without a
 * panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Selects the default atom numbering type (1).
 */
public class AtomNumberingTypeDefaultAction extends AbstractAtomNumberingTypeAction {
    public AtomNumberingTypeDefaultAction() {
        super(1);
    }

    public AtomNumberingTypeDefaultAction(SketchPanel panel) {
        super(panel, 1);
    }
}
