/*
 * Binds a toggle action to the sketch panel's atom-properties visibility: the panel's flag decides
 * whether the action shows as selected, and a trigger writes the opposite value back.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomPropertiesVisibleAction extends AbstractPropertyAction{
    private static final String ATOM_PROPERTIES_VISIBLE = "atomPropertiesVisible";

    public AtomPropertiesVisibleAction(SketchPanel panel) {
        super(panel, ATOM_PROPERTIES_VISIBLE);
        // With a panel given, init first marks the action non-radio, and then propertyChanged
        // copies the panel's current flag into the selected state.
        init();
        propertyChanged();
    }

    /**
     * Constructor.
     */
    public AtomPropertiesVisibleAction() {
        super(ATOM_PROPERTIES_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.getPanel().isAtomPropertiesVisible());
    }

    public void actionPerformed(ActionEvent ae) {
        // The write goes through doSetAtomPropertiesVisible, and the current flag is read at
        // trigger time, so true becomes false.
        this.getPanel().doSetAtomPropertiesVisible(!this.getPanel().isAtomPropertiesVisible());
    }
}
