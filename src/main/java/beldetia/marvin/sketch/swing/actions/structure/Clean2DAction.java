/*
 * Two-dimensional clean: supplies parameters for dimension 2 with the boolean flag true, which
 * AbstractCleanAction turns into a clean command and executes.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;

public class Clean2DAction extends AbstractCleanAction {

    public Clean2DAction() {
    }
    
    public Clean2DAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    CleanCommandParameters getParameters() {
        return CleanCommandParameters.createCleanParameters(getPanel(), 2, true);
    }
}
