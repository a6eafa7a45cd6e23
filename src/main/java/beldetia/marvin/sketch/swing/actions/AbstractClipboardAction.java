/*
 * Base for clipboard actions whose enabled state tracks the panel's "selectionChanged" and
 * "sketchMode" properties: the inherited property listener calls propertyChanged, which enables
 * the action only when a panel is set, the editor has a selection and the current tool allows
 * clipboard use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractClipboardAction extends AbstractPropertyAction {

    private static final long serialVersionUID = -1831522087413714920L;

    private static final String SKETCH_MODE = "sketchMode";

    private static final String[] PROPERTIES =
        new String[] { "selectionChanged", SKETCH_MODE };

    public AbstractClipboardAction() {
        super(PROPERTIES);
        init();
    }

    public AbstractClipboardAction(SketchPanel panel) {
        super(panel, PROPERTIES);
        init();
    }

    /**
     * Initializes this action.
     */
    private void init() {
        putValue("DisabledActionVisibleInPopup", Boolean.FALSE);
    }

    protected void propertyChanged() {
        setEnabled((getPanel() != null)
                   && getPanel().getEditor().hasSelection() &&
                   getPanel().getTool().isClipboardEnabled());
    }
}
