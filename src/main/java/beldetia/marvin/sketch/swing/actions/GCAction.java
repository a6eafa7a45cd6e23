/*
 * Action with no enabled-state logic that, when fired, asks the JVM through System.gc to run
 * garbage collection, which is only a request.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class GCAction extends AbstractAction {

	private static final long serialVersionUID = -1838560222744545530L;

	public void actionPerformed(ActionEvent e) {
        System.gc();

    }

}
