/*
 * Shows a small browsable preview of the molecules in a file. A new path makes runNewThread cancel
 * any earlier load and submit a Worker to a single-thread executor. The Worker counts the records
 * off the event thread and returns the count through workerFinished on the event dispatch thread.
 * workerFinished opens a fresh importer kept in molImporter, and showView seeks to molPos and
 * hands that record's primary molecule to the pluggable MoleculeView. Navigation labels move
 * molPos, holding previous or next repeats through an accelerating timer, and position and count
 * changes are published as property change events.
 */
package beldetia.marvin.common.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.io.MolImportHelper;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MoleculeViewer extends JPanel {

	/**
	 * Property name which can be fired when maxmMolecules has changed.
	 */
	public static final String MAX_MOLECULES = "maxMolecules";
	/**
	 * Property name which can be fired when checkbox is checked or unchecked.
	 */
	public static final String CHK_PREVIEW = "chkPreview";

	private static final long serialVersionUID = 1L;

	/**
	 * Created only when needChkPreview is set; while null, the load and display checks test for
	 * null first and behave as if preview were on.
	 */
	private JCheckBox chkPreview = null;

	private JPanel mainPanel = null;

	private MoleculeView view = null;
	/**
	 * Filled in by getPnlContainer during initialize, so it is non-null before any constructor
	 * reaches runNewThread.
	 */
	private Component viewComponent = null;

	/**
	 * Importer used for browsing, opened by workerFinished and cleared by close(); the Worker
	 * counts with a separate importer of its own.
	 */
	private MolImporter molImporter;

	/**
	 * Handle of the current counting task; cancelled with interruption when a new load starts,
	 * which the Worker notices between records.
	 */
	private Future<?> lastTask = null;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private JPanel containerPanel = null;
	private JLabel statusLabel = null;
	private JPanel controlPanel = null;
	private JLabel prevLabel = null;
	private JLabel nextLabel = null;
	private JLabel firstLabel = null;
	private JLabel lastLabel = null;
	private JLabel countLabel = null;
	/**
	 * Zero-based index of the shown record; -1 until a position is set.
	 */
	private int molPos = -1;
	private int maxMolecules = 0;

	private String moleculeFilePath = null;
	/**
	 * Makes re-checking the preview box start a load instead of just revealing the earlier view.
	 */
	private boolean molFileChanged = false;
	private boolean needChkPreview = false;

	private static final int AUTO_CHANGE_DISABLED = 0;
	private static final int AUTO_CHANGE_BACKWARD = -1;
	private static final int AUTO_CHANGE_FORWARD = 1;
	/**
	 * One of the AUTO_CHANGE values, set by a press on the previous or next label and reset on
	 * release.
	 */
	private int autoChangeMode;
	/**
	 * True once the timer has stepped during a press, so the mouseClicked that follows the release
	 * does not add one more step.
	 */
	private boolean notClick;
	/**
	 * Number of timer firings in the current press; each one shortens the next delay.
	 */
	private int delayCount;

	private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 800;
	/**
	 * Largest amount taken off the start delay, so repeated stepping never gets faster than 800 -
	 * 600 = 200 ms.
	 */
	private int MOLECULE_AUTO_CHANGE_DELAY_MOD = 600;

	private static String loading = "Loading";
	private static String cantShow = "<html>No preview<br>available";

	private Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY,
			new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					autoChangeTimer.stop();
					notClick = true;
					delayCount++;
					// The next delay shrinks by 30 ms per firing so far: firing 1 gives 770 ms,
					// firing 10 gives 500 ms, and from firing 20 on the delay stays at 200 ms.
					int initialDelay = (delayCount * 30) > MOLECULE_AUTO_CHANGE_DELAY_MOD ? MOLECULE_AUTO_CHANGE_STARTDELAY - MOLECULE_AUTO_CHANGE_DELAY_MOD
							: MOLECULE_AUTO_CHANGE_STARTDELAY - delayCount * 30;
					autoChangeTimer.setInitialDelay(initialDelay);

					if (autoChangeMode != AUTO_CHANGE_DISABLED) {
						if (autoChangeMode == AUTO_CHANGE_FORWARD) {
							nextMolecule();
						}

						if (autoChangeMode == AUTO_CHANGE_BACKWARD) {
							prevMolecule();
						}

						// The timer was stopped above and restart applies the new initial delay,
						// so each cycle steps exactly once.
						autoChangeTimer.restart();
					} else {
						// A firing after release only resets the count without stepping.
						delayCount = 0;
					}
				}
			});

	public MoleculeViewer(final String molFilePath) {
		this(molFilePath, 0);
	}

	/**
	 * Loads at once, because the delegated constructor has already built the components that
	 * runNewThread uses. A null path leaves Loading shown with no task submitted.
	 */
	public MoleculeViewer(final String molFilePath, int molPosition) {
		this(new DefaultMoleucleView());
		moleculeFilePath = molFilePath;
		// Fired before molPos changes so listeners receive the old value, -1 at construction.
		firePropertyChange("molPosition", molPos, molPosition);
		molPos = molPosition;

		runNewThread();
	}

	public MoleculeViewer() {
		this(new DefaultMoleucleView());
	}

	public MoleculeViewer(final MoleculeView view) {
		super();
		this.view = view;
		initialize();
	}

	/**
	 * Resets molFilePath property and calls
	 * <code>setMoleculeFilePath(molFilePath, 0);</code>
	 * 
	 * @param molFilePath
	 *            path to molecule file which you want to show in viewer
	 * @code
	 *       MoleculeViewer mv = new MoleculeViewer();
	 *       add(mv);
	 *       mv.setChkPreview(true);
	 *       mv.setMoleculeFilePath("C:/molecules/library.mol");
	 */
	public void setMoleculeFilePath(String molFilePath) {
		setMoleculeFilePath(molFilePath, 0);
	}

	/**
	 * Sets the molecule position and, if the path differs from the current
	 * one, resets molFilePath property and starts loading the new file.
	 * 
	 * @param molFilePath
	 *            path to molecule file which you want to show in viewer
	 * @param molPosition
	 *            number of molecule (position which will be shown). First
	 *            molecule position <code>= 0</code>
	 * @code
	 *       MoleculeViewer mv = new MoleculeViewer();
	 *       add(mv);
	 *       mv.setChkPreview(false);
	 *       mv.setMoleculeFilePath("C:/molecules/library.mol");
	 */
	public void setMoleculeFilePath(String molFilePath, int molPosition) {
		firePropertyChange("molPosition", molPos, molPosition);
		molPos = molPosition;
		// A null or unchanged path only moves molPos; the view is not refreshed until the next
		// showView, for example from a navigation click.
		if (molFilePath != null && !molFilePath.equals(moleculeFilePath)) {
			moleculeFilePath = molFilePath;
			molFileChanged = true;
			runNewThread();
		}
	}

	/**
	 * Shows or hides checkbox
	 * 
	 * @param needPrev
	 *            <code>true</code> checkbox will be showen<code>
	 *  false</code> checkbox
	 *            will be hidden
	 */
	public void setChkPreview(boolean needPrev) {
		// Turning it on reruns initialize, whose getPnlMain adds the checkbox to the existing main
		// panel; turning it off drops the checkbox, so later loads no longer consult it.
		this.needChkPreview = needPrev;
		if (needChkPreview) {
			initialize();
		} else if (this.chkPreview != null) {
			mainPanel.remove(chkPreview);
			chkPreview = null;
		}
	}

	private void runNewThread() {
		if (lastTask != null) {
			// Interrupting the old task makes its Worker stop at the next record; a count already
			// posted for a different path is dropped by workerFinished.
			lastTask.cancel(true);
		}
		viewComponent.setVisible(false);
		view.setMolecule(null);
		statusLabel.setVisible(true);
		controlPanel.setVisible(false);

		// With the checkbox present and unchecked, nothing is loaded and the status label is
		// blank; otherwise Loading is shown while the Worker counts.
		if (chkPreview != null && !chkPreview.isSelected()) {
			statusLabel.setText("");
		} else {
			statusLabel.setText(loading);
			if (moleculeFilePath != null)
				lastTask = executor.submit(new Worker(this, moleculeFilePath));
		}
	}

	/**
	 * Called by the constructor and again by setChkPreview; the lazy getters create the panels
	 * themselves only once.
	 */
	private void initialize() {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setSize(new Dimension(120, 160));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setMaximumSize(new Dimension(110, 130));
		this.setMinimumSize(new Dimension(110, 130));
		this.setPreferredSize(new Dimension(120, 160));
		this.add(getPnlMain(), null);
	}

	private JCheckBox getChkPreview() {
		if (chkPreview == null) {
			chkPreview = new JCheckBox();
			chkPreview.setText("Show preview");
			chkPreview.setMinimumSize(new Dimension(100, 20));
			chkPreview.setPreferredSize(new Dimension(100, 20));
			chkPreview.setSelected(true);
			chkPreview.setMaximumSize(new Dimension(120, 20));
			chkPreview.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Unchecking hides everything. Checking either starts a load when the file
					// changed, or reveals the earlier view and re-reads the current record.
					if (!chkPreview.isSelected()) {
						viewComponent.setVisible(false);
						statusLabel.setVisible(false);
						controlPanel.setVisible(false);
					} else if (molFileChanged) {
						runNewThread();
					} else {
						viewComponent.setVisible(true);
						statusLabel.setVisible(true);
						controlPanel.setVisible(true);
						showView();
						repaint();
					}
					// The old value sent is the opposite of the new selection state.
					firePropertyChange(CHK_PREVIEW, !chkPreview.isSelected(),
							chkPreview.isSelected());
				}

			});
		}
		return chkPreview;
	}

	private JPanel getPnlMain() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setMaximumSize(new Dimension(110, 150));
			mainPanel.setMinimumSize(new Dimension(110, 150));
			mainPanel.setPreferredSize(new Dimension(110, 150));
			if (needChkPreview) {
				mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
			}
			mainPanel.setAlignmentY(JComponent.RIGHT_ALIGNMENT);
			mainPanel.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
			mainPanel.add(getPnlContainer(), BorderLayout.CENTER);
		} else {
			// Later calls from setChkPreview land here and add the checkbox to the already built
			// panel.
			if (needChkPreview) {
				mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
			}
		}
		return mainPanel;
	}

	private void showView() {
		// Re-reads record molPos from molImporter on every call, so it needs workerFinished to
		// have opened the importer; any failure, including a null importer after close(), ends in
		// error().
		try {
			viewComponent.setVisible(true);
			statusLabel.setVisible(false);
			controlPanel.setVisible(true);
			molImporter.seekRecord(molPos, null);
			view.setMolecule(molImporter.nextDoc().getPrimaryMolecule());

			// With 5 records, molPos 0 disables first and previous and shows 1/5, molPos 4
			// disables next and last and shows 5/5, and a single record disables all four.
			prevLabel.setEnabled(molPos != 0);
			nextLabel.setEnabled(molPos != getMaxMolecules() - 1);
			firstLabel.setEnabled(prevLabel.isEnabled());
			lastLabel.setEnabled(nextLabel.isEnabled());
			countLabel.setText((molPos + 1) + "/" + getMaxMolecules());
			containerPanel.updateUI();
		} catch (Exception e) {
			error();
		}
	}

	private JPanel getPnlContainer() {
		if (containerPanel == null) {
			statusLabel = new JLabel();
			// One label serves for both the Loading and No preview texts, above the view, with the
			// navigation row below.
			statusLabel.setText(cantShow);
			statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			statusLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 11));
			statusLabel.setOpaque(false);
			statusLabel.setVisible(false);

			containerPanel = new JPanel();
			containerPanel.setLayout(new BorderLayout());
			containerPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.gray, 1),
					BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			containerPanel.setBackground(Color.white);
			containerPanel.setPreferredSize(new Dimension(106, 126));

			viewComponent = view.getViewComponent();

			containerPanel.add(viewComponent, BorderLayout.CENTER);
			containerPanel.add(statusLabel, BorderLayout.NORTH);
			containerPanel.add(getPnlButtons(), BorderLayout.SOUTH);
		}
		return containerPanel;
	}

	private JPanel getPnlButtons() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
			controlPanel.setOpaque(false);
			controlPanel.setVisible(false);
			controlPanel.add(Box.createHorizontalGlue());
			controlPanel.add(getFirstLabel());
			controlPanel.add(getPrevLabel());
			controlPanel.add(getCountLabel());
			controlPanel.add(getNextLabel());
			controlPanel.add(getLastLabel());
			controlPanel.add(Box.createHorizontalGlue());
		}
		return controlPanel;
	}

	private JLabel getFirstLabel() {
		if (firstLabel == null) {
			firstLabel = new JLabel();
			firstLabel.setIcon(new ImageIcon(getClass().getResource("first.gif"))); //$NON-NLS-1$
			firstLabel.setDisabledIcon(new ImageIcon(getClass().getResource("first_disabled.gif"))); //$NON-NLS-1$
			firstLabel.setOpaque(false);
			firstLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			firstLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (firstLabel.isEnabled()) {
						int mp = molPos;
						// Jumps to index 0; the old value is kept for the property change event.
						molPos = 0;
						firePropertyChange("molPosition", mp, molPos);
						showView();
					}
				}
			});
		}
		return firstLabel;
	}

	private JLabel getPrevLabel() {
		if (prevLabel == null) {
			prevLabel = new JLabel();
			prevLabel.setIcon(new ImageIcon(getClass().getResource("prev.gif"))); //$NON-NLS-1$
			prevLabel.setDisabledIcon(new ImageIcon(getClass().getResource("prev_disabled.gif"))); //$NON-NLS-1$
			prevLabel.setOpaque(false);
			prevLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			prevLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					// A press starts auto-stepping backward after the 800 ms start delay; release
					// stops it and resets the speed-up.
					autoChangeMode = AUTO_CHANGE_BACKWARD;
					autoChangeTimer.start();
				}

				@Override
				public void mouseReleased(java.awt.event.MouseEvent e) {
					autoChangeMode = AUTO_CHANGE_DISABLED;
					autoChangeTimer.stop();
					delayCount = 0;
				}

				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// A click that ends an auto-stepping press is ignored, because the timer
					// already moved the position; a short click steps once here.
					if (!notClick)
						prevMolecule();
					notClick = false;
				}
			});
		}
		return prevLabel;
	}

	private JLabel getNextLabel() {
		if (nextLabel == null) {
			nextLabel = new JLabel();
			nextLabel.setIcon(new ImageIcon(getClass().getResource("next.gif"))); //$NON-NLS-1$
			nextLabel.setDisabledIcon(new ImageIcon(getClass().getResource("next_disabled.gif"))); //$NON-NLS-1$
			nextLabel.setOpaque(false);
			nextLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			nextLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					// Same press, release and click handling as the previous label, stepping
					// forward.
					autoChangeMode = AUTO_CHANGE_FORWARD;
					autoChangeTimer.start();
				}

				@Override
				public void mouseReleased(java.awt.event.MouseEvent e) {
					autoChangeMode = AUTO_CHANGE_DISABLED;
					autoChangeTimer.stop();
					delayCount = 0;
				}

				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (!notClick)
						nextMolecule();
					notClick = false;
				}
			});
		}
		return nextLabel;
	}

	private void nextMolecule() {
		// showView keeps this label disabled at the last record, so molPos never passes
		// getMaxMolecules() - 1 through this path.
		if (nextLabel.isEnabled()) {
			molPos++;
			firePropertyChange("molPosition", molPos - 1, molPos);
			showView();
		}
	}

	private void prevMolecule() {
		// The disabled label at index 0 keeps molPos from going below zero.
		if (prevLabel.isEnabled()) {
			molPos--;
			firePropertyChange("molPosition", molPos + 1, molPos);
			showView();
		}
	}

	private JLabel getLastLabel() {
		if (lastLabel == null) {
			lastLabel = new JLabel();
			lastLabel.setIcon(new ImageIcon(getClass().getResource("last.gif"))); //$NON-NLS-1$
			lastLabel.setDisabledIcon(new ImageIcon(getClass().getResource("last_disabled.gif"))); //$NON-NLS-1$
			lastLabel.setOpaque(false);
			lastLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			lastLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (lastLabel.isEnabled()) {
						int mp = molPos;
						// The last index is count minus one, for example 4 for 5 records.
						molPos = getMaxMolecules() - 1;
						firePropertyChange("molPosition", mp, molPos);
						showView();
					}
				}
			});
		}
		return lastLabel;
	}

	private JLabel getCountLabel() {
		if (countLabel == null) {
			countLabel = new JLabel("0/0");
			countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		}
		return countLabel;
	}

	public void clear() {
		// shutdownNow ends the executor for good, so later loads cannot be submitted to it. The UI
		// reset and importer close run on the event dispatch thread, directly if the call is
		// already there.
		executor.shutdownNow();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				view.setMolecule(null);
				viewComponent.setVisible(false);
				statusLabel.setVisible(false);
				controlPanel.setVisible(false);
				close();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * set new MolImporter. Old one will be closed.
	 * 
	 * @param importer
	 *            new importer
	 */
	private void setMolImporter(MolImporter importer) {
		// close() routes an IOException to handleIOException, so the replacement still happens
		// when closing fails.
		close();
		this.molImporter = importer;
	}

    /**
     * Closes the molecule importer.
     */
	public void close() {
		try {
			if (molImporter != null) {
				molImporter.close();
				// Reached only after a successful close; a failing close leaves the old reference
				// in place.
				molImporter = null;
			}
		} catch (IOException e) {
			handleIOException(e);
		}
	}

    /**
     * Override this method to handle exceptions during closing
     * @param ie exception
     */
	protected void handleIOException(IOException ie) {
		// do nothing
	}

	private void workerFinished(int maxCount, String path) {
		// Runs on the event dispatch thread via the Worker. The reference comparison drops a
		// result whose path is not the very string object stored by the latest load.
		if (moleculeFilePath != path) { // file path has changed
			return;
		}

		setMaxMolecules(maxCount);

		// Needs at least one record and molPos inside the count; for example, molPos 3 in a
		// 3-record file ends in error().
		if (getMaxMolecules() > 0 && getMaxMolecules() > molPos) {
			MolImporter importer = null;
			try {
				// A new importer is opened because the Worker closes its own counting importer
				// when it finishes.
				importer = new MolImportHelper().createMolImporter(path);
			} catch (IOException e) {
				error();
				close(importer);
				return;
			}

			setMolImporter(importer);
			// With preview unchecked, the importer is kept ready but nothing is shown.
			if (chkPreview != null && !chkPreview.isSelected()) {
				return;
			}
			statusLabel.setVisible(false);
			showView();
			repaint();
		} else {
			error();
		}
	}

	/**
	 * Best-effort close for failure paths: it accepts null and swallows every exception.
	 */
	private static void close(MolImporter anImporter) {
		if (anImporter != null) {
			try {
				anImporter.close();
			} catch (Exception e) {
			}
		}
	}

	private void error() {
		// Queued with invokeLater so the Worker thread can call it. It also closes the browsing
		// importer, so navigation needs a new load afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				view.setMolecule(null);
				viewComponent.setVisible(false);
				statusLabel.setText(cantShow);
				statusLabel.setVisible(true);
				controlPanel.setVisible(false);
				repaint();
				close();
			}
		});
	}

	protected int getMaxMolecules() {
		return maxMolecules;
	}

	protected void setMaxMolecules(int maxMolecules) {
		int temp = getMaxMolecules();
		this.maxMolecules = maxMolecules;
		// Component.firePropertyChange sends no event when the old and new counts are equal.
		firePropertyChange(MAX_MOLECULES, temp, maxMolecules);
	}

	private static class Worker implements Runnable {

		private MoleculeViewer viewer;
		private final String path;
		private MolImporter importer;
		private int moleculeCount;

		/**
		 * Constructs a worker which counts records of the source file and when
		 * finished, it invokes method <code>workerFinished</code> in Swing
		 * thread of Java
		 * 
		 * 
		 * @param viewer
		 *            viewer to notify
		 * @param path
		 *            file to count records from
		 */
		public Worker(MoleculeViewer viewer, String path) {
			this.path = path;
			this.viewer = viewer;
		}

		@Override
		public void run() {
			try {
				// Counting uses its own importer, closed in finally on every outcome.
				importer = new MolImporter(path);
				moleculeCount = getMolCount(importer);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						viewer.workerFinished(moleculeCount, path);
					}
				});
			} catch (IOException e) {
				viewer.error();
			} catch (InterruptedException e) {
			} finally {
				close(importer);
			}
		}

		private int getMolCount(MolImporter imp) throws MolFormatException,
				IOException, InterruptedException {
			int count = 0;
			while (imp.skipRecord()) {
				// Checked after each skipped record; Thread.interrupted also clears the flag.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				count++;
			}
			return count;
		}
	}

	public static interface MoleculeView {
		/**
		 * Sets molecule to view. Can be <code>null</code> - it means molecule
		 * preview cannot be shown
		 * 
		 * @param molecule
		 */
		public void setMolecule(Molecule molecule);

		/**
		 * return UI component which will be used as viewer
		 * 
		 * @return
		 */
		public Component getViewComponent();
	}

	/**
	 * Default view: a white panel that paints the current molecule with a MolPrinter and serves as
	 * its own view component.
	 */
	private static class DefaultMoleucleView extends JPanel implements
			MoleculeView {

		private static final long serialVersionUID = 1L;
		private MolPrinter printer = new MolPrinter();

		public DefaultMoleucleView() {
			// By operator precedence this is ((opts | 0x1000) & ~3) | 1, so bit 0x1000 is set and
			// the two lowest bits become 01.
			printer.setDispopts((printer.getDispopts() | 0x1000) & ~3
					| 1);
			setBackground(Color.white);
			setOpaque(true);
		}

		public void setMolecule(Molecule molecule) {
			Molecule mol = molecule;
			// A molecule of dimension 0 is replaced by its cloneMoleculeWithDocument result and
			// cleaned before printing; null goes to the printer as is.
			if (mol != null && mol.getDim() == 0) {
				mol = mol.cloneMoleculeWithDocument();
				Cleaner.clean(mol, 2, null);
			}
			printer.setMol(mol);
		}

		public Component getViewComponent() {
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			// The scale is recomputed from the current size on every paint, so the molecule fits
			// after resizing; drawing uses a Graphics copy that is disposed afterwards.
			printer.setScale(printer.maxScale(this.getSize())); // set best scale
			printer.paint(g2, this.getSize());
			g2.dispose();
		}
	}
}
