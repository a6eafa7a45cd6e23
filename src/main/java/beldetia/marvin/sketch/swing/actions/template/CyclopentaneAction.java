/*
 * Template action that loads the Cyclopentane.t resource next to TemplateAction, with or without a
 * sketch panel.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class CyclopentaneAction extends TemplateAction {

    private static final String RESOURCE = "Cyclopentane.t";
    
    public CyclopentaneAction(SketchPanel panel) {
        super(panel, RESOURCE);
    }
    
    public CyclopentaneAction() {
        super(RESOURCE);
    }
}
