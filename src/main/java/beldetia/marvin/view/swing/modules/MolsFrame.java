package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.TableSupportCreator;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

/**
 * A class is used by the various Marvin view applets in order to display the thumbnail table.
 * Most of the properties can be set with the setter methods of this class, or through the callback mechanism.
 * When parametrizing the class through the {@link beldetia.marvin.util.CallbackIface} the following methods can be used :
 * <UL>
 * <LI>"setViewPanel" : is used to set viewPanel {@link ViewPanel} instance
 * <LI>"setTitle" : a String argument to set the window title
 * <LI>"setSelectButton" : a String argument to set the text of the select button
 * <LI>"setParent" : a {@link MolPanel} instance as the callee object
 * <LI>"setSourceCell" : a Integer class instance to set the index of the source cell
 * <LI>"setSize" : a single integer argument to set the size field
 * <LI>"setDocSource" : a {@link MDocSource} instance as document source input
 * <LI>"build" : to build the gui (ViewPanel must be provided before the build())
 * <LI>"show" : to show the frame
 * </UL>
 * Note that the callback method is made obsolete and all the above mentioned methods have their counterpart methods.
 */

public class MolsFrame extends JDialog implements
	ActionListener, WindowListener, CallbackIface
{
	private ViewPanel vpan = null;
	private MolPanel parent = null;
	private Dimension size = new Dimension(200, 200);
	private int icell = 0;
	private String selectLabel = null;
	private MDocSource docSource;
	private TableSupport tableSupport = null;
	private final Action printAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
			print();
		}
	};

	private final Action closeAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
			windowClosing(null);
		}
	};

	public MolsFrame() {}

	public MolsFrame(Dialog parent) {
		super(parent);
	}

	public MolsFrame(Frame parent) {
		super(parent);
	}

	public void build() {
		if (vpan == null)
			return;
		vpan.setDetachable(true);
		initActions();
		JMenuBar menubar = new JMenuBar();

		setJMenuBar(menubar);
		JMenu menu = BasicActions.createFileMenu();

		int item = 0;

		vpan.makeRecentFileListMenu(menu);

		// Animation mode is decided by the first cell only; in that mode no table support is
		// created, so tableSupport stays null.
		boolean animation = vpan.isAnimated(0);

		if (!animation) {
			tableSupport = TableSupportCreator.create(vpan);
			TableOptions tableOptions = tableSupport.getTableOptions();
			tableOptions.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					tableSupport.enqueueUpdate();
				}
			});
			// Table options must be set before initFields() so the fields show these values.
			tableOptions.setViewHandlerType(1);
			tableOptions.setStartAt(1);
			tableOptions.setMaxCols(vpan.getColumnCount());
			// The table starts with no more rows than the panel shows.
			tableOptions.setMaxRows(Math.min(vpan.getRowCount0(), vpan.getVisibleRows()));
			tableOptions.setSingleCellLabelShown(true);
			tableOptions.initFields();

			vpan.makeSaveAsMenu(menu, false, null);
			vpan.getCommonActions().getSaveImageAction().addTo(menu, item++);
		}

		menu.add(new ActionMenuItem(printAction));
		menu.add(new ActionMenuItem(closeAction));

		menubar.add(menu);

		menu = BasicActions.createEditMenu(true);
		vpan.makeEditMenu(menu, false, null);
		menubar.add(menu);

		menu = BasicActions.createViewMenu();
		JMenu submenu = vpan.createTransformMenu(false);
		menu.add(submenu);
		vpan.addTransformViewMenuItems(submenu, false, null);
		vpan.addAnimationMenu(menu, false, -1 , null);
		menu.addSeparator();
		vpan.addViewSubmenus(menu, false);
		menubar.add(menu);

		if (!animation) {
			menu = SwingUtil.createMenu(BasicActions.RESOURCES, "table");
			tableSupport.makeTableMenu(menu);
			menubar.add(menu);

			menu = BasicActions.createStructureMenu(true);
			vpan.makeStructureMenu(menu, false, null);
			menubar.add(menu);

			menu = vpan.addViewToolsMenu(menubar);
		}

		menu = vpan.addHelpMenu(menubar, false, null);

		// Closing goes through windowClosing so the view panel is exited before disposal.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(vpan, BorderLayout.CENTER);
		if (selectLabel != null) {
			JButton selectb = new JButton(selectLabel);
			getContentPane().add(selectb, BorderLayout.SOUTH);
			selectb.addActionListener(this);
			selectb.setFocusable(false);
		}
		// The cell size must be set before start() loads documents from docSource.
		if (!animation) {
			tableSupport.setCellSize(size);
			tableSupport.start(docSource, "unknown");
		}
		pack();
	}

	private void initActions() {
		SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print",
			SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
		SwingUtil.initAction(closeAction, BasicActions.RESOURCES, "close",
			SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
	}

	private void print() {
		vpan.print();
	}

	/**
	 * Select button handler: without a parent nothing happens. Falls back to the visible selection
	 * when no cell is selected.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (parent != null) {
			int index = vpan.getSelectedCellIndex();
			if (index == -1) {
				index = vpan.getVisibleSelectedCellIndex();
			}
			// The index must fall within the cell count, otherwise a warning dialog is shown
			// instead.
			if (index > -1 && index < vpan.getCellCount()) {
				final int fi = index;
				// Runs on the table scheduler, where there is one, because reading the record may
				// block; the result is handed back to the event thread.
				Runnable trans = new Runnable() {
					public void run() {
						MDocStorage ds = vpan.getViewHandler().getStorage();
						MDocument doc;
						try {
							 doc = ds.getMainDoc(fi);
						} catch (MDocStorage.RecordUnavailableException ex) {
							vpan.getErrorDisplay().error("Record " + fi + " not available", ex);
							return;
						} catch (IOException ex) {
							vpan.getErrorDisplay().error("Cannot read record " + fi, ex);
							return;
						}
						// the molecule is cloned to make the transformations permanent
						doc = doc.cloneDocument();
						final Molecule mol = doc.getPrimaryMolecule();
						MolPainter p = ds.getMolPainter(fi, null);
						doc.transform(p.getTransformations().getViewTransform());
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								// The molecule goes back to the source cell set by setSourceCell,
								// then this window closes.
								parent.molLoaded(icell, mol);
								windowClosing(null);
							}
						});
					}
				};

				// The table scheduler exists only when the first cell was not animated; an animation's
				// frames are already in the view, so they are read here.
				if (tableSupport != null) {
					tableSupport.scheduler.invokeLater(trans, index);
				} else {
					trans.run();
				}
			} else {
				JOptionPane.showMessageDialog(this,
					"No molecule selected.", "Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	public void setViewPanel(ViewPanel viewPanel) {
		this.vpan = viewPanel;
	}

	public void setParent(MolPanel parent) {
		this.parent = parent;
	}

	public void setSourceCell(int index) {
		this.icell = index;
	}

	/**
	 * Sets both width and height; cells are always square.
	 */
	public void setSize(int size) {
		this.size.width = size;
		this.size.height = size;
	}

	public void setDocSource(MDocSource source) {
		this.docSource = source;
	}

	public void showFrame() {
		if (parent != null) {
			parent.showWindow(this);
		} else {
			setVisible(true);
		}
	}

	public void setSelectButton(String label) {
		this.selectLabel = label;
	}

	/**
	 * Every call prints an unsupported warning, and unknown method names are silently ignored with
	 * a null result.
	 */
	public Object callback(String method, Object arg) {
		System.err.println("Unsupported operation! Use direct method calls on MolsFrame!");
		if (method.equals("setViewPanel")) {
			System.err.println("Unsupported operation! Call setViewPanel(ViewPanel viewPanel) directly on MolsFrame instead!");
			this.vpan = (ViewPanel) arg;
		} else if (method.equals("setTitle")) {
			System.err.println("Unsupported operation! Call setTitle(String title) directly on MolsFrame instead!");
			this.setTitle((String) arg);
		} else if (method.equals("setSelectButton")) {
			System.err.println("Unsupported operation! Call setSelectButton(String label) directly on MolsFrame instead!");
			this.selectLabel = (String) arg;
		} else if (method.equals("setParent")) {
			System.err.println("Unsupported operation! Call setParent(MolPanel parent) directly on MolsFrame instead!");
			this.parent = (MolPanel) arg;
		} else if (method.equals("setSourceCell")) {
			System.err.println("Unsupported operation! Call setSourceCell(int index) directly on MolsFrame instead!");
			this.icell = (Integer) arg;
		} else if (method.equals("setSize")) {
			System.err.println("Unsupported operation! Call setSize(int size) directly on MolsFrame instead!");
			int w = ((Integer) arg).intValue();
			this.size.width = w;
			this.size.height = w;
		} else if (method.equals("setDocSource")) {
			System.err.println("Unsupported operation! Call setDocSource(MDocSource source) directly on MolsFrame instead!");
			docSource = (MDocSource) arg;
		} else if (method.equals("build")) {
			System.err.println("Unsupported operation! Call build() directly on MolsFrame instead!");
			build();
		} else if (method.equals("show")) {
			System.err.println("Unsupported operation! Call showFrame() directly on MolsFrame instead!");
			if (parent != null) {
				parent.showWindow(this);
			} else {
				this.setVisible(true);
			}
		}
		return null;
	}

	public void windowOpened(WindowEvent ev) {
	}

	/**
	 * Order matters: the panel is exited before the window's contents are removed and disposed.
	 */
	public synchronized void windowClosing(WindowEvent ev) {
		vpan.exit();
		setVisible(false);
		getContentPane().removeAll();
		dispose();
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}
}
