/*
 * Action with no state or enabling logic of its own; each activation simply asks the panel to
 * clean 2D wedge bonds through doClean2dWedgeBonds.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class Clean2DWedgeBonds extends AbstractSketchAction {

    public Clean2DWedgeBonds() {
    }
    
    public Clean2DWedgeBonds(SketchPanel panel) {
        super(panel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doClean2dWedgeBonds();
    }
}
