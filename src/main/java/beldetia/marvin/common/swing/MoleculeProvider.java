package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * An object that provides molecules.
 */
public interface MoleculeProvider {

    public Molecule getMolecule();

    public void setMolecule(Molecule mol);

    /**
     * Signals that editing of the provided molecule has ended.
     */
    public void editingFinished();
}
