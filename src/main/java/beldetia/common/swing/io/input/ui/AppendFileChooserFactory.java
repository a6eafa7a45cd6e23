/*
 * Builds the chooser for inserting molecules into the canvas, reusing the open chooser's setup and
 * filters.
 */
package beldetia.common.swing.io.input.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;

public class AppendFileChooserFactory extends OpenFileChooserFactory {

    public AppendFileChooserFactory(String preferedFileFilterName) {
        super(preferedFileFilterName);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // The parent sets the open title and button first, so these calls must come after it to
        // override them.
        super.setUpChooser(chooser);
        chooser.setDialogTitle("Insert molecule to canvas");
        chooser.setApproveButtonText("Insert");
        chooser.setApproveButtonMnemonic('I');
    }

}
