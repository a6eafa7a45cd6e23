/*
 * Toggles the panel's valence property visibility as a non-radio action; it has only a no-argument
 * constructor, so the panel is always reached through getPanel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ValencePropertyVisibleAction extends AbstractPropertyAction {

    public ValencePropertyVisibleAction() {
        super("valencePropertyVisible");
        AbstractExtendedAction.setRadio(this, false);
    }

    public void actionPerformed(ActionEvent ae) {
        // Writes the inverse of isValencePropertyVisible as read at trigger time, so true becomes
        // false.
        this.getPanel().setValencePropertyVisible(!this.getPanel().isValencePropertyVisible());
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.getPanel().isValencePropertyVisible());
    }
}
