package beldetia.calculations.ui.dipole;

import beldetia.calculations.dipole.DipoleCalculator;
import beldetia.calculations.dipole.DipoleResult;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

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

/**
 * Class responsible for UI flow.
 */
public class DipoleCalculatorDisplay {

    /**
     * Title of the progress dialog, returned by getDialogTitle.
     */
    private static final String DIALOG_TITLE = "Dipole Moment Prediction";

    /** Panel for dialog, if canceled the calculation will be aborted. */
    protected JPanel mainPanel = null;

    /** ProgressBar for display calculation progress. */
    protected JProgressBar progressBar = null;

    /** Close/Cancel button. */
    protected JButton closeButton = null;

    /** Progress dialog for progress display. */
    protected ProgressDialog dialog = null;

    /** SketchPanel from where action is invoked. */
    protected final SketchPanel sketch;

    /** If true then calculation is running else progress information is just displayed. */
    protected boolean runMode = true;

    /** Indicate if calculation has canceled by user. */
    protected volatile boolean canceled = false;

    /** Delay of progress bar popup dialog. */
    protected static final int PROGRESS_CHECK_DELAY = 2000;
    /** Interval of calculator progress check. */
    protected static final int PROGRESS_CHECK_INTERVAL = 500;

    /** The runnable displays dialog after PROGRESS_CHECK_DELAY and checks calculation progress. */
    protected Runnable dialogDisplayerRunnable = null;

    /** Dipole calculator instance. */
    private volatile DipoleCalculator calculator;

    /** Parent calculator. */
    private final DipolePrediction parent;

    /**
     *
     * @param sketch SketchPanel from where the calculation is invoked
     * @param parent prediction that displays the result
     */
    public DipoleCalculatorDisplay(SketchPanel sketch, DipolePrediction parent) {
        // Checks the license first, so the display cannot be built without the license.
        LicenseHandler.getInstance().checkLicense("Marvin Beans");
        this.sketch = sketch;
        this.parent = parent;
    }

    /**
     * Starts calculation for the given molecule.
     *
     * @param molecule molecule to calculate with
     */
    public synchronized void start(final Molecule molecule) {
        // The cancel flag and progress bar are reset so the display can be started again.
        canceled = false;
        setRunMode(true);
        getProgressBar().setValue(0);
        // Two threads: one opens the progress dialog after the delay, the other runs the
        // calculation.
        new Thread(getDialogDisplayerRunnable()).start();
        new Thread(getCalculatorRunnable(molecule)).start();
    }

    private Runnable getCalculatorRunnable(final Molecule molecule) {
        return new Runnable() {
            @Override
            public void run() {
                calculate(molecule);
            }
        };
    }

    /**
     * If true then close button text is set to Cancel else to Close.
     * @param mode
     */
    protected void setRunMode(boolean mode) {
        runMode = mode;
        getCloseButton().setText(mode ? "Cancel" : "Close");
        getProgressBar().setVisible(mode);
    }

    /**
     * Stops progress information display.
     */
    protected synchronized void stop() {
        // Cancels only a calculation that is still running; the dialog is hidden either way.
        if (getCalculator() != null && getCalculator().isRunning()) {
            getCalculator().cancel();
        }

        hideDialog();
    }

    /**
     * Responsible for progress dialog display, if calculation takes more than PROGRESS_CHECK_DELAY milliseconds.
     */
    protected Runnable getDialogDisplayerRunnable() {
        if (dialogDisplayerRunnable == null) {
            dialogDisplayerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Locks on the display, so this thread waits until start() has returned. It
                    // also makes stop() wait out the whole sleep.
                    boolean show = false;
                    synchronized (DipoleCalculatorDisplay.this) {
                        try {
                            Thread.sleep(PROGRESS_CHECK_DELAY);
                        } catch (InterruptedException e) {
                            // no problem
                        } finally {
                            // The calculator field is set by the calculation thread or by check(),
                            // so it is not null here.
                            show = calculator.isRunning() && !isCanceled();
                        }
                    }
                    // The dialog is modal, so this call blocks until it is hidden or closed.
                    if (show) {
                        getDialog().setVisible(true);
                    }
                }
            };
        }
        return dialogDisplayerRunnable;
    }

    /**
     * Hides progress dialog.
     */
    protected void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Gets progress dialog title.
     * @return
     */
    protected String getDialogTitle() {
        return DIALOG_TITLE;
    }

    /**
     * Gets progress dialog.
     * @return
     */
    protected JDialog getDialog() {
        // Parented to the sketch window, so it stays in front of it and is centred over it.
        if (dialog == null) {
            Window ancestor = SwingUtilities.getWindowAncestor(sketch);
            dialog = new ProgressDialog(ancestor, getDialogTitle());
            dialog.setContentPane(getMainPanel());
            dialog.forcePack();
            dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
            dialog.setModal(true);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Closing the dialog counts as a cancel, so no result is shown afterwards.
                    canceled = true;
                }
            });
        }
        return dialog;
    }

    private DipoleCalculator getCalculator() {
        return calculator;
    }

    /**
     * Gets progress dialog main panel.
     * @return
     */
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

    /**
     * Gets the progress bar.
     * @return
     */
    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar(0, 100); // always between 0-100%
            progressBar.setValue(0);
            progressBar.setAlignmentX(0.5f);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    /**
     * Gets the action button which cancels or closes the progress dialog.
     * @return
     */
    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // In run mode the button cancels the calculation, so its result is dropped.
                    // Otherwise it only closes the dialog.
                    if (runMode) {
                        canceled = true;
                    }
                    stop();
                    hideDialog();
                }
            });
            closeButton.setAlignmentX(0.5f);
        }
        return closeButton;
    }

    /**
     * Updates progress bar with the given result.
     * @param ar
     */
    protected void progressResult(Float ar) {
        if (getCalculator() != null) {
            if (getCalculator().isRunning()) {
                // Progress comes as a 0 to 1 fraction; for example, 0.37 sets the bar to 37.
                int pv = (int) ((float) ar * 100);
                getProgressBar().setValue(pv);
            } else {
                // Progress events from a finished calculator hide the dialog.
                stop();
            }
        }
    }

    /**
     * Returns whether the calculation has been canceled by the user.
     *
     * @return true if canceled
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Exposes pack() under its own name so getDialog can size the dialog to its content.
     */
    static class ProgressDialog extends JDialog {

        public ProgressDialog(Window ancestor, String dialogTitle) {
            super(ancestor);
            setTitle(dialogTitle);
        }

        public void forcePack() {
            super.pack();
        }
    }

    private boolean calculate(Molecule molecule) {
        try {
            final DipoleCalculator.Builder builder = new DipoleCalculator.Builder();
            // A new calculator per run; it replaces the one built by check().
            this.calculator = builder.build();
            calculator.addPropertyChangeListener("Progress", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    progressResult((Float) evt.getNewValue());
                }
            });
            // Runs on the background thread; displayResult hands the result to the event thread.
            DipoleResult result = calculator.calculate(molecule);
            // Hidden before the result shows, so a dialog opened late does not remain.
            hideDialog();
            // A cancel during the calculation drops the result silently.
            if (!isCanceled()) {
                parent.displayResult(result);
            }
        } catch(LicenseException ex) {
            // Only license errors are reported; other exceptions end the thread without a message.
            JOptionPane.showMessageDialog(sketch, ex.getLocalizedMessage(), "License error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        return true;
    }

    /**
     * Checks input.
     * 
     * @param molecule molecule to check
     * @return eventual errors
     */
    public List<CalculatorInputValidator.CalculatorError> check(Molecule molecule) {
        // Stores the calculator built here, so isRunning works before calculate() replaces it.
        final DipoleCalculator.Builder builder = new DipoleCalculator.Builder();
        this.calculator = builder.build();
        return calculator.check(molecule);
    }
}
