package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class PyrroleAction extends TemplateAction {
    
    private static final String RESOURCE = "Pyrrole.t";

    public PyrroleAction() {
        super(RESOURCE);
    }
    
    public PyrroleAction(SketchPanel panel) {
        super(panel, RESOURCE);
    }
}
