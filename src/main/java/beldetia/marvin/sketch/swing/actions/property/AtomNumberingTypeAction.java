/*
 * An enumerated selection toggle over the three atom numbering type numbers 0, 1 and 2. The value
 * set by the action manager is held in a field and returned as the selection. A candidate counts
 * as selected when it equals that field. The action is enabled for every selection.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

public class AtomNumberingTypeAction extends AbstractSelectionToggleAction implements EnumeratedAction<Integer> {

    private static final int ATOM_NUMBERS_OFF = 0;
    private static final int ATOM_NUMBERS_DEFAULT = 1;
    private static final int ATOM_NUMBERS_IUPAC = 2;

    /**
     * Starts at 0 until setValue is called.
     */
    private int value = ATOM_NUMBERS_OFF;

    public AtomNumberingTypeAction(SketchPanel panel) {
        super(panel, true);
    }

    public AtomNumberingTypeAction() {
        super(true);
    }

    @Override
    public Integer[] getValues() {
        // A new array is built on each call, in the order 0, 1, 2.
        return new Integer[]{ATOM_NUMBERS_OFF, ATOM_NUMBERS_DEFAULT, ATOM_NUMBERS_IUPAC};
    }

    @Override
    public void setValue(Integer v) {
        this.value = v;
    }

    @Override
    protected boolean isSelected(Object v) {
        // The candidate is unboxed for the comparison, so a null v throws NullPointerException and
        // a non-Integer throws ClassCastException.
        return value == (Integer) v;
    }

    @Override
    protected Object getSelection() {
        // Autoboxed, so the selection is an Integer matching what isSelected expects.
        return value;
    }

    @Override
    protected void actionPerformed(Object selection) {
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        // Enablement does not depend on the selection.
        return true;
    }
}
