/*
 * Collects the inputs for a structure clean into one immutable object. The static factory reads
 * the clean options for the requested dimension, the user settings and the template handler from a
 * SketchPanel, and opens a new progress monitor titled "Cleaning..." on that panel; the private
 * constructor only stores the values, and the getters hand them back unchanged.
 */
package beldetia.marvin.sketch.swing.actions.structure.parameters;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.swing.MDialogProgressMonitor;

public class CleanCommandParameters {

    private final int cleanDim;
    private final boolean canFix;
    private final String cleanOpts;
    private final MDialogProgressMonitor progressMonitor;
    private final UserSettings settings;
    private final TemplateHandler templateHandler;
    
    private CleanCommandParameters(int cleanDim, boolean canFix, String cleanOpts,
        UserSettings settings, TemplateHandler templateHandler,
        MDialogProgressMonitor progressMonitor) {

    	this.cleanDim = cleanDim;
    	this.canFix = canFix;
    	this.cleanOpts = cleanOpts;
    	this.progressMonitor = progressMonitor;
    	this.settings = settings;
    	this.templateHandler = templateHandler;
    }

    public int getCleanDim() {
        return cleanDim;
    }

    public boolean isFixable() {
        return canFix;
    }

    public String getCleanOpts() {
        return cleanOpts;
    }

    public MDialogProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    public UserSettings getSettings() {
        return settings;
    }

    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }

    /**
     * Each call builds a new MDialogProgressMonitor, so callers get a separate monitor per clean
     * rather than a shared one.
     */
    public static CleanCommandParameters createCleanParameters(SketchPanel panel, int cleanDim, boolean canFix) {

    	// The options string depends on cleanDim, so a 2D and a 3D clean on the same panel can
    	// receive different options.
    	String cleanOpts = panel.getCleanOpts(cleanDim);
        UserSettings userSettings = panel.getUserSettings();
        TemplateHandler templateHandler = panel.getTemplateHandler();
        MDialogProgressMonitor progressMonitor = new MDialogProgressMonitor(
        		panel, "Cleaning...");
        return new CleanCommandParameters(
        		cleanDim, canFix, cleanOpts, userSettings, templateHandler, progressMonitor);
    }

}
