package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Meta action creating a menu with AtomIsotopeListAction.
 *
 */
public class AtomIsotopeAction extends CustomMenuAction {

    /**
     * Row limit passed to the menu so the long isotope list is laid out in columns.
     */
    private static final int MAX_ROW = 20;

    /**
     * Default constructor.
     */
    public AtomIsotopeAction() {
        super(new AtomIsotopeListAction(), MAX_ROW);
    }

    /**
     * Called for setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomIsotopeAction(SketchPanel panel) {
        super(panel, new AtomIsotopeListAction(panel), MAX_ROW);
    }
}
