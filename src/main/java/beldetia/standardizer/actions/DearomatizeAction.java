/*
 * A standardizer step that passes the molecule to its own dearomatize call, changing it in place;
 * the base class keeps the identifier.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.struc.Molecule;

/**
 * Converts aromatic rings into Kekule form.
 */
public class DearomatizeAction extends AbstractStandardizerAction {

    public DearomatizeAction(String id) {
        super(id);
    }

    @Override
    public void standardize(Molecule molecule) {
        // The Standardizer rebuilds its atom index maps after all actions, so this call need not
        // report changes.
        molecule.dearomatize();
    }
}
