/*
 * Same as the Save factory, but the accessory is a ViewSaveMoleculeAccessory; all listeners and
 * titles come from the inherited setup.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.accessory.ViewSaveMoleculeAccessory;
import beldetia.struc.Molecule;

import javax.swing.JComponent;

public class ViewSaveFileChooserFactory extends SaveFileChooserFactory {

    public ViewSaveFileChooserFactory(Molecule mol) {
        super(mol);
    }
    
    @Override
    protected JComponent createAccessory() {
        return new ViewSaveMoleculeAccessory();
    }
   
    
}
