/*
 * Holds one prediction session for a sketch panel: a settings object, the actions built on it and
 * a result view placed in a frame that is built on first use. predict hands the molecule to a new
 * PKACalculatorDisplay, which calls displayResult to fill the view and show the frame; the menus
 * route Exit and Settings back to exit and displaySettings.
 */
package beldetia.calculations.ui.pka;

import beldetia.calculations.ui.pka.result.PKAResultView;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

public class PKAPrediction {

	private final PKAResultView pkaView;
	private JFrame pkaFrame;

	private final PKAPredictionSettings settings;
	private final PKAActions actions;



	private final SketchPanel parent;


	public PKAPrediction(SketchPanel parent) {
		this.parent = parent;

		this.settings = new PKAPredictionSettings();
		this.actions = new PKAActions(this, this.settings);
		this.pkaView = new PKAResultView(settings);
	}

	public void predict(Molecule molecule) {
		final PKACalculatorDisplay calculator = new PKACalculatorDisplay(parent, this, settings);
		// Each prediction gets its own calculator, built from the settings as they stand now.
		calculator.start(molecule);
	}

	public JFrame getFrame() {
		if (pkaFrame == null) {
			pkaFrame = new JFrame("pKa Prediction");
			pkaFrame.setSize(800, 600);
			pkaFrame.setLayout(new BorderLayout());
			pkaFrame.setJMenuBar(getMenuBar());
			pkaFrame.add(pkaView, BorderLayout.CENTER);
			pkaFrame.addWindowListener(new WindowAdapter() {

				// Fires for the window's close control but not for exit's setVisible(false), so
				// only that path saves the settings.
				@Override
				public void windowClosing(WindowEvent e) {
					settings.save();
				}
			});
		}
		return pkaFrame;
	}

	private JMenuBar getMenuBar() {
		final JMenuBar result = new JMenuBar();
		result.add(getFileMenu());
		result.add(getOptionsMenu());
		result.add(getViewMenu());
		return result;
	}

	private JMenu getOptionsMenu() {
		final JMenu result = new JMenu("Options");
		result.add(actions.getDisplaySettings());
		return result;
	}

	private JMenu getViewMenu() {
		final JMenu result = new JMenu("View");
		return result;
	}

	private JMenu getFileMenu() {
		final JMenu result = new JMenu("File");
		result.add(actions.getExit());
		return result;
	}

	public void exit() {
		getFrame().setVisible(false);
	}

	public void displayResult(PKACalculatorDisplay.PKAResult result) {
		pkaView.setContent(result);
		getFrame().setVisible(true);
	}

	public void displaySettings() {
		final PKASettingsView settingsView = new PKASettingsView(settings);
		// The frame is the dialog's parent, so this builds the frame if it does not exist yet.
		final int result = JOptionPane.showConfirmDialog(getFrame(), settingsView, "Settings", JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION) {
			settingsView.save();
		}
	}

}
