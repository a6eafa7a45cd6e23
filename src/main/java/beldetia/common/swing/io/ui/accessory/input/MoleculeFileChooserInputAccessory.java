package beldetia.common.swing.io.ui.accessory.input;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;

/**
 * Interface for InputAccessories. These has got additionally informations about the selected Molecules.
 */
public interface MoleculeFileChooserInputAccessory extends MoleculeFileChooserAccessory{
    
    /**
     * Indices of the structures picked in the chooser.
     */
    public int[] getSelectedStructureIndicies();

    public void setAllMoleculeSelected();

    /**
     * Whether any structure is currently selected.
     */
    public boolean isSelected();

    public int getNumberOfMolecules();

}
