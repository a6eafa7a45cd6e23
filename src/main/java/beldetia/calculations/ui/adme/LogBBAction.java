/*
 * Menu action that runs a logBB prediction on the molecule of a sketch panel, building a fresh
 * LogBBPrediction, and so a fresh result frame, each time it fires.
 */
package beldetia.calculations.ui.adme;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

public class LogBBAction extends AbstractAction implements SketchPanelAware {

    private SketchPanel parent;

    /**
     *
     * @param parent calculation parent
     */
    public LogBBAction(SketchPanel parent) {
        super("logBB");
        this.parent = parent;
        this.putValue(MNEMONIC_KEY, KeyEvent.VK_H);
    }

    /**
     * Leaves the panel unset; setSketchPanel must provide it before the action fires.
     */
    public LogBBAction() {
        this(null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LogBBPrediction prediction = new LogBBPrediction(parent);
        prediction.predict(parent.getMol());
    }

    @Override
    public void setSketchPanel(SketchPanel parent) {
        this.parent = parent;
    }

}
