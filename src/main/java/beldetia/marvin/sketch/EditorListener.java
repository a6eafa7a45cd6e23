package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

/**
 * Listeners to MolEditor events.
 */
public interface EditorListener {
    /**
     * Called when the selection changes.
     */
    public void selectionChanged(String plugin, boolean structure);

    
    /**
     * Occurs when the molecule changes.
     *
     * @param what shows the cause of the change
     * @param mol  source molecule
     */
    public void moleculeChanged(String what, Molecule mol);

    /**
     * Second form that passes both the source and the resulting molecule.
     */
    public void moleculeChanged(Molecule mol, Molecule result);

    /**
     * Occurs after creating a new R-group
     */
    public void rgroupCreated();
}
