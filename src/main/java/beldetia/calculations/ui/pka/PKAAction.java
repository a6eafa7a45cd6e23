/*
 * Swing action that runs a pKa prediction on the molecule in a sketch panel. Each time it fires it
 * builds a fresh PKAPrediction on the panel and calls predict with the panel's current molecule,
 * so every run gets its own settings object and result frame. The panel comes from the constructor
 * or from setSketchPanel and must be set before the action fires.
 */
package beldetia.calculations.ui.pka;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * An action to be added into a SketchPanel's action map
 * 
 */
@SuppressWarnings("serial")
public class PKAAction extends AbstractAction implements SketchPanelAware {

	private SketchPanel parent;

	public PKAAction() {
		this(null);
	}

	public PKAAction(SketchPanel parent) {
		super("pKa Prediction");

		this.parent = parent;

		putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		putValue(
			Action.LARGE_ICON_KEY,
			new ImageIcon(PKAAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/c_24.png"))
		);
		putValue(
			Action.SMALL_ICON,
			new ImageIcon(PKAAction.class.getResource("/beldetia/icons/marvin/calculations/nmr/c_16.png"))
		);
	}

	public void setSketchPanel(SketchPanel sketchPanel) {
		this.parent = sketchPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final PKAPrediction prediction = new PKAPrediction(parent);
		prediction.predict(parent.getMol());
	}

}
