package beldetia.marvin.view.modules.sketchbridge;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.Molecule;

/**
 * Implementation of the MoleculeProvider interface to be used with the sketcher.
 */
class ViewSketchBridgeMoleculeProvider implements MoleculeProvider {

    /**
     * Bound to one bridge and one cell index for its whole lifetime.
     */
    private MViewSketch bridge;
    private int index;

    public ViewSketchBridgeMoleculeProvider(MViewSketch bridge, int idx) {
        this.bridge = bridge;
        this.index = idx;
    }

    @Override
    public Molecule getMolecule() {
        return bridge.provideMolecule(index);
    }

    @Override
    public void setMolecule(Molecule mol) {
        // Selection is cleared before the molecule goes back to the view, so atoms selected in the
        // sketcher do not stay selected in the cell.
        clearSelection(mol);
        bridge.setBackMolecule(index, mol);
    }

    /**
     * Removes the selection from all atoms of the molecule.
     * @param mol the molecule to clear.
     */
    private void clearSelection(Molecule mol) {
        if (mol == null) {
            return;
        }
        for (Molecule m : getAllMolecules(mol)) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setSelected(false);
            }
        }
    }

    /**
     * If the molecule belongs to a document, every molecule of that document is cleared, not only
     * the given one.
     */
    private Molecule[] getAllMolecules(Molecule mol) {
        if (mol.getDocument() != null) {
            return mol.getDocument().getAllMolecules();
        }
        return new Molecule[]{ mol };
    }

    @Override
    public void editingFinished() {
        // Finishing editing closes the sketcher window of this index.
        bridge.close(index);
    }
}
