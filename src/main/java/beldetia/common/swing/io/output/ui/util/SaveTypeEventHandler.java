/*
 * Reacts to "saveTypeChangeEvent" from the save accessory by relabelling the chooser's approve
 * button with the text, mnemonic and tooltip carried by the new SaveType.
 */
package beldetia.common.swing.io.output.ui.util;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SaveTypeEventHandler implements PropertyChangeListener {
    
    private final MoleculeFileChooserComposit mfcc;
    
    public SaveTypeEventHandler(MoleculeFileChooserComposit mfcc) {
        this.mfcc = mfcc;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("saveTypeChangeEvent")) {
            handleSaveType((SaveType) evt.getNewValue());
        }
    }

    /**
     * OVERWRITE and APPEND share one branch, and any other SaveType constant throws
     * RuntimeException, so each new constant needs its own case here.
     */
    private void handleSaveType(SaveType st) {
        switch (st) {
            case OVERWRITE:
            case APPEND:
                mfcc.setApproveButtonText(st.getButtonText());
                mfcc.setApproveButtonMnemonic(st.getKeyEvent());
                mfcc.setApproveButtonToolTipText(st.getToolTip());
                break;
            default:
                throw new RuntimeException("SaveType: " + st + " is not supported!");    
        }
    }
}
