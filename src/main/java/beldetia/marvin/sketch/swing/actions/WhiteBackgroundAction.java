package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} to turn on the white background.
 */
public class WhiteBackgroundAction extends AbstractSketchAction {

    private static final long serialVersionUID = 6366750046607416421L;

    /**
     * Creates a new instance of WhiteBackgroundAction
     */
    public WhiteBackgroundAction() {
    }

    /**
     * Creates a new instance of WhiteBackgroundAction.
     */
    public WhiteBackgroundAction(SketchPanel sketchPanel) {
        super(sketchPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Always sets white; there is no toggle back to the previous color.
        getPanel().doBg(Color.WHITE);
    }
}
