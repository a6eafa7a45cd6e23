/*
 * Shows conformer results in 3D and supplies a dialog progress monitor titled with the display
 * title.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;

public class ConformerPluginDisplay extends MultipleMoleculeDisplay {

    protected int getViewDim() {
        return 3;
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // Both popup delays are set to 5, so the wait before the dialog appears stays short.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
