package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;

/**
 * This class is the visualization helper for ResonancePlugin. It sets the progress monitor so after 5 milliseconds it popups.
 *
 */
public class ResonancePluginDisplay extends MultipleMoleculeDisplay {

    /**
     * Cleaning is switched on before super.store, so the structures it fetches come out cleaned.
     */
    @Override
    public void store() throws PluginException
    {
        ((ResonancePlugin)getPlugin()).setCleanResultStructures(true);
        super.store();
    }

    public MProgressMonitor getProgressMonitor(Component parent)
    {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // A 5 ms threshold makes the dialog appear almost at once for any run that is not instant.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }

}
