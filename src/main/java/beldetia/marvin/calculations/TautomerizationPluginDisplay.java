package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;
import java.util.Properties;

/**
 * This class is the visualization helper for TautomerizationPlugin. It sets the progress monitor so after 5 milliseconds it popups.
 *
 * The resultant structures should be cleaned.
 */
public class TautomerizationPluginDisplay extends MultipleMoleculeDisplay {

    @Override
    public void setParameters(Properties params)
    {
        // Cleaning is switched on each time parameters are set, after the superclass has applied
        // them, so displayed tautomers are cleaned.
        super.setParameters(params);
        ((TautomerizationPlugin)getPlugin()).setCleanResultStructures(true);
    }

    // show the progress monitor dialog after 5 millisec
    public MProgressMonitor getProgressMonitor(Component parent)
    {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // A 5 ms threshold makes the dialog appear almost at once for any run that is not instant.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }

    /**
     * The title comes from the plugin rather than from the display.
     */
    public String getTitle(){
        return ((TautomerizationPlugin)getPlugin()).getTitle();
    }

}
