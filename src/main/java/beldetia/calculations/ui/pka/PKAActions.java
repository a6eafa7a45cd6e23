/*
 * Builds the prediction window's Exit and Settings actions on first request and returns the cached
 * instance after that, so every menu item or button that uses one getter shares a single action
 * object. Each action forwards to the PKAPrediction passed to the constructor.
 */
package beldetia.calculations.ui.pka;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class PKAActions {

	private Action exit;

	private final PKAPrediction prediction;

	private Action displaySettings;

	public PKAActions(PKAPrediction prediction, PKAPredictionSettings settings) {
		this.prediction = prediction;
	}

	public Action getExit() {
		if (exit == null) {
			exit = new AbstractAction("Exit") {
				public void actionPerformed(ActionEvent e) {
					// Only hides the prediction frame; the frame and its view stay built for the
					// next result.
					prediction.exit();
				}
			};

			exit.putValue(Action.SHORT_DESCRIPTION, "Exit the application");
			exit.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
			exit.putValue(
				Action.LARGE_ICON_KEY,
				new ImageIcon(PKAPrediction.class.getResource("/com/beldetia/icons/products/marvinview16.png"))
			);
			exit.putValue(
				Action.SMALL_ICON,
				new ImageIcon(PKAPrediction.class.getResource("/com/beldetia/icons/products/marvinview24.png"))
			);
		}
		return exit;
	}

	public Action getDisplaySettings() {
		if (displaySettings == null) {
			displaySettings = new AbstractAction("Settings") {
				public void actionPerformed(ActionEvent e) {
					// Opens a modal OK/Cancel settings dialog; the values are written back only
					// when OK is chosen.
					prediction.displaySettings();
				}

			};
			displaySettings.putValue(Action.SHORT_DESCRIPTION, "Display settings dialog");
			displaySettings.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			displaySettings.putValue(
				Action.LARGE_ICON_KEY,
				new ImageIcon(PKAPrediction.class.getResource("/com/beldetia/icons/templates/templates16.png"))
			);
			displaySettings.putValue(
				Action.SMALL_ICON,
				new ImageIcon(PKAPrediction.class.getResource("/com/beldetia/icons/templates/templates24.png"))
			);
		}
		return displaySettings;
	}
}
