/*
 * Radio action for atom numbering type 2, built on the shared numbering base with or without a
 * panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Selects the IUPAC atom numbering type (2).
 */
public class AtomNumberingTypeIUPACAction extends AbstractAtomNumberingTypeAction {
    public AtomNumberingTypeIUPACAction() {
        super(2);
    }

    public AtomNumberingTypeIUPACAction(SketchPanel panel) {
        super(panel, 2);
    }
}
