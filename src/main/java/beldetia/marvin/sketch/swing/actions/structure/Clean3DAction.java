/*
 * Three-dimensional counterpart of Clean2DAction: it passes dimension 3 and a true flag to
 * createCleanParameters, and the inherited logic builds and executes the clean command.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;

public class Clean3DAction extends AbstractCleanAction {

    public Clean3DAction() {
    }

    public Clean3DAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CleanCommandParameters getParameters() {
        return CleanCommandParameters.createCleanParameters(getPanel(), 3, true);
    }

}
