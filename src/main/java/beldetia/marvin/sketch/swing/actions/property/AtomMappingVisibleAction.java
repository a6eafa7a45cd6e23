/*
 * A check toggle for showing atom mapping that mirrors the panel's flag. It refreshes on the
 * "atomMappingVisible" property and inverts the flag when clicked.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Showing Atom Mapping.
 */
public class AtomMappingVisibleAction extends AbstractPropertyAction {
    private static final String ATOM_MAPPING_VISIBLE = "atomMappingVisible";

    public AtomMappingVisibleAction(SketchPanel panel) {
        super(panel, ATOM_MAPPING_VISIBLE);
        init();
        // The panel constructor syncs the check state immediately; the no-arg form does not.
        propertyChanged();
    }

    public AtomMappingVisibleAction() {
        super(ATOM_MAPPING_VISIBLE);
        init();
    }

    private void init(){
        // Passing false makes this an independent check toggle, not part of a radio group.
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAtomMappingVisible());
    }

    public void actionPerformed(ActionEvent e) {
        // The write goes through doSetAtomMappingVisible, using the inverse of the panel's current
        // value.
        getPanel().doSetAtomMappingVisible(!getPanel().isAtomMappingVisible());
    }
}
