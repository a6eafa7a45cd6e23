/*
 * Shows the choices of AtomLinkNodeListAction in a custom menu, passing it a row limit of 20.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Meta action creating a menu with AtomLinkNodeListAction.
 *
 */
public class AtomLinkNodeAction extends CustomMenuAction {
    private static final int MAX_ROW = 20;

    public AtomLinkNodeAction() {
        super(new AtomLinkNodeListAction(), MAX_ROW);
    }

    public AtomLinkNodeAction(SketchPanel panel) {
        super(panel, new AtomLinkNodeListAction(panel), MAX_ROW);
    }
}
