/*
 * Swing action that forwards every firing to the attached SketchPanel's doGenerics and leaves the
 * enabled state to AbstractSketchAction.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class GenericsAction extends AbstractSketchAction {

    private static final long serialVersionUID = -5300374688266005237L;

    public GenericsAction() {
        
    }
    
    public GenericsAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's contents are not used.
        getPanel().doGenerics();
    }

}
