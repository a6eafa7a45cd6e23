/*
 * Same chooser as the Save-as factory except for the dialog title "Save"; the approve button still
 * reads "Save as" from the inherited setup.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.struc.Molecule;

public class SaveFileChooserFactory extends SaveAsFileChooserFactory {

    public SaveFileChooserFactory(Molecule mol) {
        super(mol);
    }
    
    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        super.setUpChooser(chooser);
        chooser.setDialogTitle("Save");
    }
    
}
