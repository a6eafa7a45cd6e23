package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class NaphthaleneAction extends TemplateAction {

    private static final String RESOURCE = "Naphthalene.t";
    
    public NaphthaleneAction() {
        super(RESOURCE);
    }
    
    public NaphthaleneAction(SketchPanel panel) {
        super(panel, RESOURCE);
    }
}
