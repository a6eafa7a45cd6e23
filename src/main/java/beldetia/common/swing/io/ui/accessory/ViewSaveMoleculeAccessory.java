package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.ViewSaveOptionComposit;

import javax.swing.JPanel;

/**
 * Same as the DefaultSaveMoleculeAccessory
 * with a different getSaveMethodPanel() method.
 */
public class ViewSaveMoleculeAccessory extends DefaultSaveMoleculeAccessory {

    private static final long serialVersionUID = -5002117056834909364L;

    /* (non-Javadoc)
     * @see beldetia.common.swing.io.ui.accessory.DefaultSaveMoleculeAccessory#getSaveMethodPanel()
     */
    @Override
    protected JPanel getSaveMethodPanel() {
        // The options panel is swapped in through the factory method, which the superclass
        // constructor calls before this class's fields are initialised.
        return new ViewSaveOptionComposit();
    }
    
}
