package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Moves to the next page through the panel.
 */
public final class NextPageAction extends AbstractPageAction {

    private static final long serialVersionUID = -6170150675827461475L;

    public NextPageAction() {
        
    }
    public NextPageAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doNextPage();
    }

}
