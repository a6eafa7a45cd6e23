/*
 * Cleans in two dimensions like Clean2DAction but passes false as the third argument to
 * createCleanParameters; execution is inherited from AbstractCleanAction.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;

public class CleanAndArrange2DAction extends AbstractCleanAction {
    
    public CleanAndArrange2DAction() {
    }
    
    public CleanAndArrange2DAction(SketchPanel panel) {
        super(panel);
    }
    
    @Override
    CleanCommandParameters getParameters() {
        return CleanCommandParameters.createCleanParameters(getPanel(), 2, false);
    }
}
