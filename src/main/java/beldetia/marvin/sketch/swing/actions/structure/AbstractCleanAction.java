/*
 * Base for the clean actions: on each activation it asks the subclass for its clean parameters and
 * reads whether the panel has automatic reaction calculation on. It wraps both in one CleanCommand
 * and hands that to the panel to execute.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;

import java.awt.event.ActionEvent;

public abstract class AbstractCleanAction extends AbstractSketchAction {

    public AbstractCleanAction() {
    }

    public AbstractCleanAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        CleanCommandParameters cleanParameters = getParameters();
        boolean automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
        CleanCommand cmd = new CleanCommand(cleanParameters, automaticReactionCalculation);
        getPanel().execute(cmd);
    }

    /**
     * Package-private hook; each subclass builds its parameters from the panel, for example with
     * dimension 2 or 3.
     */
    abstract CleanCommandParameters getParameters();
}
