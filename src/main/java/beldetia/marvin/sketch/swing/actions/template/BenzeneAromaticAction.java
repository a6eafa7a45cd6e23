/*
 * Template action that passes the resource name "BenzeneAromatic.t" to TemplateAction, with or
 * without a panel.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;

public class BenzeneAromaticAction extends TemplateAction {

    private static final String RESOURCE = "BenzeneAromatic.t";

    public BenzeneAromaticAction() {
        super(RESOURCE);
    }

    public BenzeneAromaticAction(SketchPanel panel) {
        super(panel, RESOURCE);
    }
}
