/*
 * Base for page actions that are enabled only when the document exists, its page settings are
 * enabled and multi-page mode is on.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractPageAction extends AbstractContextAction {

    private static final long serialVersionUID = 4026736969998728433L;

    protected AbstractPageAction() {
        super();    
    }

    protected AbstractPageAction(SketchPanel panel) {
        super(panel);
        update();
    }

    public void stateChanged(SketchChangeEvent e) {
        // Recomputes on a null event or event types 0 and 1; any other change type leaves the
        // enabled state as it was.
        if (e == null || e.getType() == 1
                || e.getType() == 0) {
            update();
        }
    }

    /**
     * Enables this action only if the document has multi-page support enabled.
     */
    private void update() {
        setEnabled(getDocument() != null &&
                getDocument().getPageSettings().isEnabled() &&
                getDocument().getPageSettings().isMultiPageEnabled());
    }
}
