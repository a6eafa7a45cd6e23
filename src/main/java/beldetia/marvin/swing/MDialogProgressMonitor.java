/*
 * Tracks the progress of a long task on one or more nested levels and shows it in a Swing dialog
 * only once the task looks slow enough. Callers set up each level with initProgressMonitor, level
 * 0 here and deeper levels through the Child chain from getChild, and then report values. Every
 * level writes into the same per-level arrays, which the outer object owns. The popup decision,
 * redraw throttling and cancel check all run inside setProgressValueAt, while show and close build
 * and remove the dialog on the Swing event thread. Cancellation comes from the dialog's option
 * value and stays latched until level 0 is initialised again.
 */
package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MDialogProgressMonitor implements MProgressMonitor
{
    private Component parentComponent = null;
    /**
     * Latched cancel flag, set when a progress report sees a cancel and cleared only by
     * initialising level 0.
     */
    private boolean   progressCanceled = false;

    /**
     * Number of nested levels; it sizes every per-level array and sets how long the Child chain
     * is.
     */
    private int numLevels = 1;
    private Child childProgressMonitor = null;

    private JDialog dialog;

    private JOptionPane optionPane;

    /**
     * Set as soon as show is called, before the dialog exists, so later reports update the bars
     * instead of repeating the popup decision; close clears it.
     */
    private boolean visible;

    /**
     * For each level of the monitor (hierarchy), there may exist only one
     * progressbar for each level.
     */
    private JProgressBar[] progressBars;

    /**
     * Actual progress values - for each level
     */
    private int[] progressValues;

    /**
     * Labels displaying the current note to each progress bar at each level
     */
    private JLabel[] noteLabels;

    /**
     * Progress bar notes - for each level
     */
    private String[] notes;

    private Object theMessage;

    /**
     * Single button label. The pane's value equals it after the button is pressed or the window is
     * closed, and that is how cancellation is detected.
     */
    private Object[] cancelOption = null;

    /**
     * time of the start of the process
     */
    private long startTime;

    /**
     * If the process is not ready in millisToDecideToPopup, then the decision
     * must be made whether the popup of the progress monitor dialog is really
     * needed
     */
    private int millisToDecideToPopup = 500; // 500 mills

    /**
     * If the process is predicted to take at least millisToPopup, then the
     * progress monitor box pops up
     */
    private int millisToPopup = 2000; // 2 sec

    /**
     * For each progress monitor level, the minimum and maximum numbers of
     * steps.
     */
    private int[] minimumValues;
    private int[] maximumValues;

    /**
     * The last displayed progress value - for each level
     */
    private int[] lastDisplayedValues;

    /**
     * minimum number of steps to be displayed.
     */
    private int[] reportDeltas;

    /**
     * Determines the modality of the dialog.
     * @see java.awt.Dialog#setModal(boolean)
     */
    private boolean modal = false;

    /**
     * Monitor for one deeper level; each instance forwards to the outer monitor with its own level
     * index, so all levels share the outer arrays, dialog and cancel state.
     */
    public class Child implements MProgressMonitor {
        private int myLevel;
        private Child child;

        /**
         * Builds the rest of the chain eagerly. With numLevels 3, Child(1) creates Child(2), and
         * Child(2) stops because 3 - 1 is not greater than 2.
         */
        private Child(int myLevel){
            this.myLevel = myLevel;
            if(numLevels - 1 > myLevel){
                this.child = new Child(myLevel + 1);
            }
        }


        public MProgressMonitor getChild() {
            return this.child;
        }

        public int getLevel() {
            return this.myLevel;
        }

        /**
         * Returns a fresh Child for the same level with its own sub-chain, still writing into the
         * outer monitor's arrays.
         */
        public MProgressMonitor newInstance() {
            return new Child(this.myLevel);
        }

        public void initProgressMonitor(String note, int min, int max) {
            initProgressMonitorAt(note, min, max, myLevel);
        }

        public boolean setProgressValue(int x) {
            return setProgressValueAt(x, myLevel);
        }

        /**
         * Reads the shared array, so initProgressMonitor must have run at some level first.
         */
        public int getMaximum() {
            return maximumValues[myLevel];
        }

        public void setMaximum(int v) {
            setMaximumValueAt(v, myLevel);
        }

        public boolean isCanceled() {
            return MDialogProgressMonitor.this.isCanceled();
        }

        public boolean isDialogVisible(){
            return MDialogProgressMonitor.this.isDialogVisible();
        }
    }


    public MDialogProgressMonitor(Component parentComponent, Object theMessage){
        this(parentComponent, theMessage, 1);
    }

    public MDialogProgressMonitor(Component parentComponent, Object theMessage, int numLevels) {
        this.parentComponent = parentComponent;
        this.theMessage = theMessage;
        cancelOption = new Object[1];
        cancelOption[0] = "Cancel";
        this.numLevels = numLevels;
        // Level 0 is this object itself, so the chain starts at level 1 and exists only when more
        // than one level is requested.
        this.childProgressMonitor = (numLevels > 1) ? new Child(1) : null;
    }

    public void setModal(boolean v){
        this.modal = v;
    }

    /**
     * Copies the parent, message, level count and timing thresholds; progress state starts empty
     * in the copy.
     */
    public MProgressMonitor newInstance() {
        MDialogProgressMonitor pmon =
            new MDialogProgressMonitor(parentComponent, theMessage, numLevels);
        pmon.setMillisToDecideToPopup(millisToDecideToPopup);
        pmon.setMillisToPopup(millisToPopup);
        return pmon;
    }

    public MProgressMonitor getChild() {
        return childProgressMonitor;
    }

    public int getLevel() {
        return 0;
    }


    private class ProgressOptionPane extends JOptionPane
	{
		ProgressOptionPane(Object msglist)
		{
			// The single Cancel label is the only button, and no initial value is selected.
			super(msglist, JOptionPane.INFORMATION_MESSAGE,
				  JOptionPane.DEFAULT_OPTION, null,
				  cancelOption, null);
        }

        public int getMaxCharactersPerLineCount()
        {
            return 60;
        }

		/**
		 * Wraps this pane in its own dialog and wires window closing and value changes so the
		 * dialog hides and disposes itself on cancel.
		 */
		public JDialog createDialog(final Component parentComponent, String title)
		{
			Frame frame = JOptionPane.getFrameForComponent(parentComponent);
			// Created non-modal, then switched to the configured modality before it is shown.
			final JDialog dialog = new JDialog(frame, title, false);
            dialog.setModal(modal);
			Container contentPane = dialog.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(this, BorderLayout.CENTER);
			dialog.pack();
			dialog.setLocationRelativeTo(parentComponent);
			dialog.addWindowListener(new WindowAdapter()
			{
				boolean gotFocus = false;
				public void windowClosing(WindowEvent we)
				{
					// Closing the window counts as pressing Cancel, so isCanceled reports it.
					setValue(cancelOption[0]);
				}

				public void windowActivated(WindowEvent we)
				{
					// Once window gets focus, set initial focus
					if(!gotFocus)
					{
						selectInitialValue();
						gotFocus = true;
					}
				}
			});

			// Any new value on this pane while the dialog is visible, such as the Cancel button,
			// hides and disposes the dialog.
			addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent ev)
				{
					Object src = ev.getSource();
					String name = ev.getPropertyName();

					if( dialog.isVisible()
						 && (src == ProgressOptionPane.this)
						 && (name.equals(VALUE_PROPERTY)
							 || name.equals(INPUT_VALUE_PROPERTY))
						 )
					{
						dialog.setVisible(false);
						dialog.dispose();
					}
				}
			});
			return dialog;
        }

	}

	public void close()
	{
		// Queued on the event thread behind any pending show, so the dialog that show builds is
		// the one removed; when no dialog exists the call does nothing.
		SwingUtilities.invokeLater(new Runnable()
								   {
									public void run()
									{
                                        if (dialog != null) {
                                            dialog.setVisible(false);
                                            dialog.dispose();
                                            dialog = null;
                                            optionPane = null;
                                            progressBars = null;
                                            // With visible reset, a later report goes through the
                                            // popup decision again.
                                            visible = false;
                                        }
									}
								   });
	}

	public boolean isCanceled()
	{
        // The latch keeps reporting cancel after close has dropped the pane.
        if(progressCanceled) return true;
        if(optionPane == null) return false;
        Object v = optionPane.getValue();
		return (v != null
                && cancelOption.length == 1
                && v.equals(cancelOption[0]));
	}

    public void setMillisToDecideToPopup(int millisToDecideToPopup)
    {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }

    public int getMillisToDecideToPopup()
    {
        return millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup)
    {
        this.millisToPopup = millisToPopup;
    }

    public int getMillisToPopup()
    {
        return millisToPopup;
    }

    public void initProgressMonitor(String note, int min, int max){
        initProgressMonitorAt(note, min, max, 0);
    }

    /**
     * All per-level arrays are allocated together on the first initialisation at any level, so
     * every method that reads them needs at least one prior call. Initialising level 0 also
     * restarts the popup timer and clears the cancel latch.
     */
    private void initProgressMonitorAt(String note, int min, int max, int l) {
        if (progressValues == null) {
            progressValues = new int[numLevels];
            minimumValues = new int[numLevels];
            maximumValues = new int[numLevels];
            lastDisplayedValues = new int[numLevels];
            reportDeltas = new int[numLevels];
            noteLabels = new JLabel[numLevels];
            notes = new String[numLevels];
        }
        progressValues[l] = 0;
        minimumValues[l] = min;
        maximumValues[l] = max;
        // The redraw step is one percent of the range, at least 1: for 0 to 1000 it is 10, and for
        // 0 to 50 it is 1.
        reportDeltas[l] = (max - min) / 100;
        if (reportDeltas[l] < 1) reportDeltas[l] = 1;
        notes[l] = note;
        if (l == 0) {
            startTime = System.currentTimeMillis();
            progressCanceled = false;
        }
    }

    public boolean setProgressValue(int x) {
        return setProgressValueAt(x, 0);
    }

    /**
	 * This method informs the progress monitor dialog about the actual state
	 * of the job.
	 *
	 * If the progress dialog is not visible and at least millisToDecideToPopup
	 * has passed since the start, it pops up when the predicted total time of
	 * the process is at least millisToPopup.
	 */
    private boolean setProgressValueAt(int x, int l) {
        this.progressValues[l] = x;

        // Reaching the maximum on level 0 ends the task and closes the dialog; deeper levels never
        // close it here.
        if(l == 0 && x >= maximumValues[0]){
            close();
        }else if( x < lastDisplayedValues[l] + reportDeltas[l]
                  && x >= lastDisplayedValues[l]
                 )
            ;
        else{
            // Values inside [last, last + delta) are skipped to limit redraws, and a value lower
            // than the last one is always drawn. With delta 10 and last 20, values 20 to 29 are
            // skipped and 30 is drawn.
            lastDisplayedValues[l] = x;
            if(visible){
                setNote(l);
                // show fills the bars in later on the event thread, so an entry can still be null
                // here.
                JProgressBar pbar = progressBars[l];
                if (pbar != null) {
                    pbar.setValue(x);
                }

            }
            else{
                long t = System.currentTimeMillis();
                long dt = (int)(t - startTime);

                // After millisToDecideToPopup, the total time is extrapolated linearly from the
                // progress so far. With dt 600, range 0 to 100 and x 20, the estimate is 600 * 100
                // / 20 = 3000 ms, which is at least 2000, so the dialog shows. With no progress
                // past the minimum it shows at once.
                if(dt >= millisToDecideToPopup){
                    int dv = maximumValues[l] - minimumValues[l];
                    if(x > minimumValues[l]){
                        if ((int)(dt * dv / (x - minimumValues[l])) >= millisToPopup)
                            show();
                    }else show();
                }
            }
        }

        // Checked on every report, skipped ones included; false tells the caller to stop.
        boolean canceled = isCanceled();
        if(canceled){
            progressCanceled = true;
            return false;
        }else return true;

    }


    public int getMaximum(){
        return maximumValues[0];
    }

    public void setMaximum(int v) {
        setMaximumValueAt(v, 0);
    }

    private void setMaximumValueAt(int v, int l){
        // Acts only on a real change. The bar update and the level-0 close check run only after
        // show has created the bars.
        if(maximumValues[l] != v){
            maximumValues[l] = v;
            setNote(l);
            JProgressBar[] pbars = progressBars;
            if (pbars != null && pbars[l] != null) {
                JProgressBar pbar = pbars[l];
                pbar.setMaximum(v);
                if(l == 0 && progressValues[0] >= v)
                    close();
            }

        }
    }

    public void show(){
        // Slot 0 holds the message, followed by a label and bar pair for each level, deepest level
        // first. For two levels, level 1 fills slots 1 and 2 and level 0 fills slots 3 and 4.
        Object[] comps = new Object[1 + 2 * numLevels + 1];
        comps[0] = theMessage;
        // The array and the flag are set at once so that reports switch to bar updates. The bars
        // are built later on the event thread from values set by initProgressMonitor, which must
        // therefore have run.
        progressBars = new JProgressBar[numLevels];
        this.visible = true;
        SwingUtilities.invokeLater(new Runnable(){public void run(){
                for (int l = 0; l < numLevels; ++l) {
                    progressBars[l] = new JProgressBar();
                    progressBars[l].setMinimum(minimumValues[l]);
                    progressBars[l].setMaximum(maximumValues[l]);
                    progressBars[l].setValue(progressValues[l]);
                    noteLabels[l] = new JLabel();
                    setNote(l);
                    comps[1 + 2 * (numLevels - 1 - l)] = noteLabels[l];
                    comps[2 + 2 * (numLevels - 1 - l)] = progressBars[l];
                }
                optionPane = new ProgressOptionPane(comps);
                dialog = optionPane.createDialog(parentComponent, "Progress...");
                dialog.setVisible(true);
        }});
    }

    /**
     * Expands %k to the level's current value and %M to its maximum; any other %x and a trailing %
     * are copied unchanged. For "Step %k of %M" at 3 of 10 the label reads "Step 3 of 10". Nothing
     * happens until show has created the label.
     */
    private void setNote(int l) {
        JLabel[] labels = noteLabels;
        if (labels != null && labels[l] != null) {
            String fmt = (notes[l] != null) ? notes[l] : "";
            StringBuilder sb = new StringBuilder();
            int i;
            char c;
            for (i = 0; i < fmt.length(); ++i) {
                c = fmt.charAt(i);
                if (c == '%' && i < fmt.length()-1) {
                    c = fmt.charAt(i+1);
                    if (c == 'k') {
                        sb.append(progressValues[l]);
                        ++i;
                    } else if (c == 'M') {
                        sb.append(maximumValues[l]);
                        ++i;
                    } else {
                        sb.append('%');
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            labels[l].setText(sb.toString());
        }
    }

    public boolean isDialogVisible(){
        // Turns false after a cancel even though the field still holds the dialog, because the
        // pane's listener has hidden it.
        return dialog != null && dialog.isVisible();
    }

}
