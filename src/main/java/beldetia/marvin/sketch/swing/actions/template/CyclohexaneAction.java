/*
 * Template action that loads the Cyclohexane.t resource next to TemplateAction, with or without a
 * sketch panel.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class CyclohexaneAction extends TemplateAction {

    private static final String RESOURCE = "Cyclohexane.t";
    
    public CyclohexaneAction() {
        super(RESOURCE);
    }
    
    public CyclohexaneAction(SketchPanel panel) {
        super(panel, RESOURCE);
    }
    
}
