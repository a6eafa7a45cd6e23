/*
 * Template action that passes the resource name "Benzene.t" to TemplateAction, with or without a
 * panel.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class BenzeneAction extends TemplateAction {

    private static final String RESOURCE = "Benzene.t";

    public BenzeneAction() {
        super(RESOURCE);
    }

    public BenzeneAction(SketchPanel panel) {
        super(panel, RESOURCE);
    }

}
