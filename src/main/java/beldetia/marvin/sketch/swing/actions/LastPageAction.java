package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Moves to the last page through the panel.
 */
public final class LastPageAction extends AbstractPageAction {

    private static final long serialVersionUID = -6759868494895461106L;

    public LastPageAction() {
        
    }
    public LastPageAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doLastPage();
    }



}
