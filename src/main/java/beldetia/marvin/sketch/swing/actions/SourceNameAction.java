/*
 * Action that asks the panel from getPanel to run doSourcename when triggered, and holds no state
 * of its own.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

public class SourceNameAction extends AbstractSketchAction {

    private static final long serialVersionUID = -966303658677121168L;

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doSourcename();
    }
}
