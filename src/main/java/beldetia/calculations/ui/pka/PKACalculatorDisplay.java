/*
 * Runs a pKa calculation on a background thread and hands the result to a PKAPrediction, with a
 * lazily built progress dialog whose single button cancels or closes. start resets the cancel flag
 * and sets run mode, then launches one thread that holds this object's lock for a short delay and
 * another that runs the calculation. The calculation thread hides any dialog and displays the
 * result unless canceled has been set; plugin and license errors go to message dialogs instead.
 */
package beldetia.calculations.ui.pka;

import beldetia.license.LicenseException;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class PKACalculatorDisplay {

	/**
	 * Holds the plugin rather than copies of its output, so every getter reads the plugin's
	 * current state, and another calculate on the same PKACalculator changes what an earlier
	 * result returns.
	 */
	public static final class PKAResult {

		private final pKaPlugin plugin;

		public PKAResult(pKaPlugin plugin) {
			this.plugin = plugin;
		}

		public double[] getpHs() {
			return plugin.getpHs();
		}

		public int getMsCount() {
			return plugin.getMsCount();
		}

		public Molecule getMsMolecule(int ms) {
			return plugin.getMsMolecule(ms);
		}

		public boolean isInputMoleculeAromatized() {
			return plugin.isInputMoleculeAromatized();
		}

		public boolean isOverflowCalculation() {
			return plugin.isOverflowCalculation();
		}

		public double[][] getMsDistributions() {
			return plugin.getMsDistributions();
		}

		public int getMacroSpeciesCharge(int i) {
			return plugin.getMacroSpeciesCharge(i);
		}

		public Molecule getCalcMolecule() {
			return plugin.getCalcMolecule();
		}

	}

	public static final class PKACalculator {
		private final pKaPlugin plugin;

		/**
		 * Settings are copied into the plugin once, here, and later changes to the settings object
		 * do not reach this calculator. With the defaults the pH runs from 0 to 14 in steps of
		 * 0.1, with at most 6 ions, a basic pKa limit of -10 and an acidic limit of 20.
		 */
		public PKACalculator(PKAPredictionSettings s) {
			plugin = new pKaPlugin();
			plugin.setMaxIons(s.getMaxIons());
			plugin.setBasicpKaLowerLimit(s.getBasicpKaMin());
			plugin.setAcidicpKaUpperLimit(s.getAcidicpKaMax());
			plugin.setpHLower(s.getpHMin());
			plugin.setpHUpper(s.getpHMax());
			plugin.setpHStep(s.getpHStep());
			plugin.setMsCalc(true);
			plugin.setModel(1);
		}

		/**
		 * A PluginException of the plugin is passed on to the caller.
		 */
		public PKAResult calculate(Molecule molecule) throws PluginException {
			// A PluginException from checkMolecule ends the call before the molecule is set or the
			// plugin is run.
			plugin.checkMolecule(molecule);
			plugin.setMolecule(molecule);
			plugin.run();
			return new PKAResult(plugin);
		}
	}

	private static final String DIALOG_TITLE = "Solubility Prediction";
	protected JPanel mainPanel = null;
	protected JProgressBar progressBar = null;
	protected JButton closeButton = null;
	protected ProgressDialog dialog = null;
	protected final SketchPanel sketch;
	/**
	 * True while calculating: the button then reads Cancel and the progress bar shows; false turns
	 * the button into Close.
	 */
	protected boolean runMode = true;
	/**
	 * Volatile because Swing listeners set it while the calculation thread reads it.
	 */
	protected volatile boolean canceled = false;
	/**
	 * Milliseconds the displayer thread sleeps while holding this object's lock.
	 */
	protected static final int PROGRESS_CHECK_DELAY = 2000;
	protected static final int PROGRESS_CHECK_INTERVAL = 500;
	protected Runnable dialogDisplayerRunnable = null;

	private final PKACalculator calculator;
	private final PKAPrediction prediction;

	/**
	 *
	 * @param parentSketch needed for centering the progress dialog
	 */
	public PKACalculatorDisplay(SketchPanel parentSketch, PKAPrediction prediction, PKAPredictionSettings s) {
		sketch = parentSketch;
		calculator = new PKACalculator(s);
		this.prediction = prediction;
	}

	/**
	 * Both threads start at once, but the displayer thread can take this object's lock only after
	 * start returns; it then holds the lock for PROGRESS_CHECK_DELAY, so stop and any further
	 * start wait until it wakes.
	 */
	public synchronized void start(final Molecule molecule) {
		canceled = false;
		setRunMode(true);
		(new Thread(getDialogDisplayerRunnable())).start();

		(new Thread(getCalculatorRunnable(molecule))).start();
	}

	private Runnable getCalculatorRunnable(final Molecule molecule) {
		return new Runnable() {
			public void run() {
				calculate(molecule);
			}
		};
	}

	protected void setRunMode(boolean runMode) {
		this.runMode = runMode;
		getCloseButton().setText(runMode ? "Cancel" : "Close");
		getProgressBar().setVisible(runMode);
	}

	protected synchronized void stop() {
		hideDialog();
	}

	protected Runnable getDialogDisplayerRunnable() {
		if (dialogDisplayerRunnable == null) {
			dialogDisplayerRunnable = new Runnable() {
				public void run() {
					synchronized (PKACalculatorDisplay.this) {
						try {
							Thread.sleep(PROGRESS_CHECK_DELAY);
						} catch (InterruptedException e) {
							//do nothing
						}
					}
				}
			};
		}

		return dialogDisplayerRunnable;
	}

	/**
	 * Clearing the field lets getDialog build a new dialog next time; when there is no dialog this
	 * does nothing.
	 */
	protected void hideDialog() {
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}

	protected String getDialogTitle() {
		return DIALOG_TITLE;
	}

	/**
	 * The dialog is created when this method is called first; it is packed and centered on the sketch's window.
	 *
	 * @return The progress dialog.
	 */
	protected JDialog getDialog() {
		if (dialog == null) {
			Window w = SwingUtilities.getWindowAncestor(sketch);
			dialog = new ProgressDialog(w, getDialogTitle());
			dialog.setContentPane(getMainPanel());
			dialog.forcePack();
			dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
			// Modal, so showing it blocks the showing thread until the dialog is hidden.
			dialog.setModal(true);
			// Closing the window counts as a cancel, so a result that arrives afterwards is not
			// displayed.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					canceled = true;
				}
			});
		}

		return dialog;
	}

	protected JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			mainPanel.add(getProgressBar());
			mainPanel.add(Box.createVerticalStrut(10));
			mainPanel.add(getCloseButton());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}

		return mainPanel;
	}

	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar(0, 100);
			progressBar.setValue(0);
			progressBar.setAlignmentX(0.5F);
			progressBar.setStringPainted(true);
		}

		return progressBar;
	}

	protected JButton getCloseButton() {
		if (closeButton == null) {
			// In run mode a click first flags the cancel; either way the dialog is hidden, first
			// by stop, which waits for this object's lock, then directly, which does nothing once
			// the field is null.
			closeButton = new JButton(new AbstractAction() {
				public void actionPerformed(ActionEvent actionevent) {
					if (runMode) {
						canceled = true;
					}
					stop();
					hideDialog();
				}
			});
			closeButton.setAlignmentX(0.5F);
		}

		return closeButton;
	}

	public boolean isCanceled() {
		return canceled;
	}

	static class ProgressDialog extends JDialog {
		public ProgressDialog(Window w, String title) {
			super(w);
			setTitle(title);
		}

		public void forcePack() {
			super.pack();
		}
	}

	/**
	 * Runs on the calculation thread; returns false after showing an error message over the sketch
	 * and true otherwise, and the result is passed on only if no cancel was flagged meanwhile.
	 */
	private boolean calculate(Molecule molecule) {
		try {
			final PKAResult result = calculator.calculate(molecule);
			hideDialog();
			if (!isCanceled()) {
				prediction.displayResult(result);
			}
			return true;
		} catch(PluginException pe) {
			JOptionPane.showMessageDialog(sketch, pe.getMessage(), "Calculation error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch(LicenseException le) {
			JOptionPane.showMessageDialog(sketch, le.getLocalizedMessage(), "License error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

}
