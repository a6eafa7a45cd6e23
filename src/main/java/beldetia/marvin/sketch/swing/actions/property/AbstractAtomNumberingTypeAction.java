/*
 * A radio action tied to one atom numbering type number. It selects that type on the panel when
 * clicked. It shows as selected whenever the panel's current type equals its number, and it
 * refreshes on the "atomNumberingType" property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AbstractAtomNumberingTypeAction extends AbstractPropertyAction {

    private int value;

    public AbstractAtomNumberingTypeAction(SketchPanel panel, int value) {
        super(panel, "atomNumberingType");
        init(value);
    }

    public AbstractAtomNumberingTypeAction(int value) {
        super("atomNumberingType");
        init(value);
    }

    private void init(int val) {
        value = val;
        AbstractExtendedAction.setRadio(this, true);
        // This runs from both constructors, including the one without a panel, which is why
        // propertyChanged guards against a null panel.
        propertyChanged();
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setAtomNumberingType(value);
    }

    @Override
    protected void propertyChanged() {
        if(getPanel() != null){
            // For example, with value 2 and a panel type of 2 this radio is checked; a panel type
            // of 0 or 1 unchecks it.
            AbstractExtendedAction.setSelected(this, getPanel().getAtomNumberingType() == value);
        }
    }
}
