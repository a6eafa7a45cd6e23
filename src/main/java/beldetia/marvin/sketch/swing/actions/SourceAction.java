package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} that shows the molecule source of the sketched molecule.
 */
public class SourceAction extends AbstractSketchAction {

    private static final long serialVersionUID = -4217803501360242712L;


    /**
     * Creates a new instance of SourceAction
     */
    public SourceAction() {
    }

    /**
     * Creates a new instance of SourceAction.
     */
    public SourceAction(SketchPanel sketchPanel) {
        // The no-argument constructor leaves the panel unset, so actionPerformed needs a panel
        // assigned before it runs.
        super(sketchPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates entirely to the panel; nothing is checked for a missing panel here.
        getPanel().doSource();
    }
}
