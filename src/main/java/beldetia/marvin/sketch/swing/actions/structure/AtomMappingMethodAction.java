/*
 * Radio item for one atom-mapping method, whose value is meant to be one of the entries from
 * getValues. propertyChanged shows the item selected while its value equals the stored user
 * setting, and triggering it writes that value to the panel.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action to change the method for mapping atoms in reactions
 */
public final class AtomMappingMethodAction extends AbstractPropertyAction implements EnumeratedAction<Integer> {

    private static final String ATOMMAP_METHOD = "atomMappingMethod";

    /**
     * Method index
     */
    private int value;

    public AtomMappingMethodAction() {
        super(ATOMMAP_METHOD);
        AbstractExtendedAction.setRadio(this, true);
    }

    @Override
    public void setValue(Integer value) {
        // Unboxes the value, so passing null throws NullPointerException.
        this.value = value.intValue();
    }

    @Override
    public Integer[] getValues() {
        return new Integer[] {
                Integer.valueOf(28),
                Integer.valueOf(27),
                Integer.valueOf(29)};
    }

    @Override
    protected void propertyChanged() {
        // An instance is selected only while its value equals the method stored in the user
        // settings.
        AbstractExtendedAction.setSelected(this, getPanel().getUserSettings().getAtomMappingMethod() == value);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().setAtomMappingMethod(value);
    }
}
