/*
 * Template action that loads the CyclopentaneHouse.t resource next to TemplateAction, with or
 * without a sketch panel.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class CyclopentaneHouseAction extends TemplateAction {
    
    private static final String PATH = "CyclopentaneHouse.t";
    
    public CyclopentaneHouseAction(SketchPanel panel) {
        super(panel, PATH);
    }
    
    public CyclopentaneHouseAction() {
        super(PATH);
    }
    
}
