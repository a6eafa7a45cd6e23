/*
 * Swing action for one element: its name and tooltip both show the element name from
 * PeriodicSystem, and firing it hands the stored number to pm.atomActionPerformed.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.PeriodicSystem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AtomAction extends AbstractAction  {
    private PeriodicSystemPM pm;
    private int atomNumber;

	public AtomAction(PeriodicSystemPM pm, int atomNumber) {
        this.pm = pm;
        this.atomNumber = atomNumber;
        this.putValue(Action.NAME, PeriodicSystem.getName(atomNumber));
        this.putValue(Action.SHORT_DESCRIPTION, PeriodicSystem.getName(atomNumber));
    }

    public void actionPerformed(ActionEvent e) {
        // The event itself is ignored; only the stored atom number is passed on.
        pm.atomActionPerformed(atomNumber);
    }

    public int getAtomNumber() {
        return atomNumber;
    }
}
