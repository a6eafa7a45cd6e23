/*
 * Contract for a dialog that is given a molecule graph and then shown.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.struc.MoleculeGraph;

public interface RlogicDialog {

    public void show();

    public void setMol(MoleculeGraph mg);
}
