/*
 * Menu action, with mnemonic D, that hands the sketch panel's molecule to a new DipolePrediction
 * each time it fires; that prediction validates the molecule and starts the calculation on a
 * background thread.
 */
package beldetia.calculations.ui.dipole;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

public class DipoleCalculationAction extends AbstractAction implements SketchPanelAware {

    private SketchPanel parent;

    /**
     *
     * @param parent calculation parent
     */
    public DipoleCalculationAction(SketchPanel parent) {
        super("Dipole Moment Calculation");
        this.parent = parent;
        this.putValue(MNEMONIC_KEY, KeyEvent.VK_D);
    }

    /**
     * Leaves the panel unset; setSketchPanel must provide it before the action fires.
     */
    public DipoleCalculationAction() {
        this(null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DipolePrediction prediction = new DipolePrediction(parent);
        prediction.predict(parent.getMol());
    }

    @Override
    public void setSketchPanel(SketchPanel parent) {
        this.parent = parent;
    }

}
