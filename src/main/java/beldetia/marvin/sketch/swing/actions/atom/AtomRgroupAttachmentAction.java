package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Meta action creating a menu with AtomRgroupAttachmentListAction.
 *
 */
public class AtomRgroupAttachmentAction extends CustomMenuAction {
    /**
     * Row limit so the attachment point menu is split into columns.
     */
    private static final int MAX_ROW = 20;

    /**
     * Default constructor.
     */
    public AtomRgroupAttachmentAction() {
        super(new AtomRgroupAttachmentListAction(), MAX_ROW);
    }

    /**
     * Called for setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomRgroupAttachmentAction(SketchPanel panel) {
        super(panel, new AtomRgroupAttachmentListAction(panel), MAX_ROW);
    }

}
