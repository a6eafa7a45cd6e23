package beldetia.common.swing.io.ui.accessory.output;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.common.swing.io.util.SaveType;

/**
 * In addition to the mere {@link beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory}, its methods
 * deal with structure relevant informations.
 */
public interface MoleculeFileChooserOutputAccessory extends MoleculeFileChooserAccessory {

    /**
     * Gets the Structure type of molecules to save.
     */
    public SaveStructureType getStructureType();
    
    /**
     * Gets the SaveType for molecules to save.
     */
    public SaveType getSaveType();
    
    /**
     * The number of fragments which shall be saved.
     */
    public int getFragCount();
    
    /**
     * Tells whether the saver is able to append molecules to the file.
     */
    public boolean isAppendPossible();

    /**
     * Will set the prefered save type value.
     * @param st the prefered SaveType.
     */
    public void setPreferredSaveType(SaveType st);

    /**
     * Toggles between the plain and extended option views.
     */
    public boolean isAdvanced();
    public void setAdvanced(boolean advanced);
    /**
     * Marks the molecule being saved as needing special handling by the accessory.
     */
    public void setSpecialMolecule(boolean isSpecial);
}
