/*
 * Shows molecular dynamics frames as 3D views, either animated or otherwise as the "display"
 * parameter chooses; only animated display gets a progress dialog, which pops up after 5 ms.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;
import java.util.Properties;

public class MolecularDynamicsPluginDisplay extends MultipleMoleculeDisplay {

    private String display = "animation";

    protected boolean isAnimated() {
        return display.equals("animation");
    }

    protected int getViewDim() {
        return 3;
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        // The match is case-sensitive, so any value other than exactly "animation" yields null.
        if (!isAnimated()) {
            return null;
        }
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }

    public void setParameters(Properties params) {
        // A missing "display" parameter keeps the current value.
        display = params.getProperty("display", display);
    }
}
