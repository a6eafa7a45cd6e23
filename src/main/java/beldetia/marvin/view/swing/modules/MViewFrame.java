/*
 * Shows one molecule document in its own dialog window. A view canvas or a whole view panel fills
 * the top area. Below it the molecule's properties appear as an HTML list when it has any, and a
 * page status bar is added when the document's page settings are multipage. The owner first
 * supplies the parent panel, index and text through setters. initNewPanel then builds a
 * single-cell view panel on a separate thread, cleans the cloned document when needed, builds the
 * menu bar and shows the dialog. Window, key, menu and pages events are routed back to the shared
 * view panel and this frame's cell index.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.PagesActions;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Creates a structure detailed view.
 *
 */
public final class MViewFrame extends JDialog implements CallbackIface, PagesActions.Listener,
                                                               ActionListener, WindowListener,
                                                               MenuListener,
                                                               PropertyChangeListener,
                                                               KeyListener {

    private static final long serialVersionUID = -5254790510542955255L;
    
    /**
     * Page navigation actions created with this frame as their listener; they build the Pages menu
     * and feed the status bar made in makeLayout.
     */
    private PagesActions pagesActions;

    private BasicActions basicActions;

    /**
     * Print menu item bound to the command key plus P; actionPerformed handles it through the
     * "print" command.
     */
    private MAction printAction;
    
    /**
     * Read-only, scrollable HTML list with one bold "key: value" line for each property of a
     * molecule, sized against the canvas height.
     */
    public class FieldView extends JScrollPane {

        private static final long serialVersionUID = -785712208091222222L;
        
        JEditorPane txt;

        public FieldView(Molecule mol) {
            StringBuilder sb = new StringBuilder("<html>");
            int n = mol.getPropertyCount();
            for (int i = 0; i < n; ++i) {
                // Breaks go only between entries, so n properties give n - 1 breaks.
                if (i != 0) {
                    sb.append("\n<br>");
                }
                String key = mol.getPropertyKey(i);
                sb.append("<b>");
                sb.append(key);
                sb.append(":</b> ");
                // Each value is turned into text by the property handler, looked up by its key in
                // the molecule's property table.
                sb.append(MPropHandler.convertToString(
                                        mol.properties(), key));
            }
            sb.append("</html>");
            setViewportView(txt = new JEditorPane("text/html", 
                                            sb.toString()));
            txt.setEditable(false);
        }

        /**
         * Asks for at most half the canvas height: a 300-pixel text with a 400-pixel canvas gives
         * a minimum of 200, while a 120-pixel text gives 120.
         */
        public Dimension getMinimumSize() {
            Dimension dtxt = txt.getPreferredSize();
            Dimension dcanv = canvas.getPreferredSize();
            int h = Math.min(dtxt.height, dcanv.height / 2);
            return new Dimension(0, h);
        }

        /**
         * The preferred height is the text height capped at the full canvas height; the zero width
         * leaves the width to the layout.
         */
        public Dimension getPreferredSize() {
            Dimension dtxt = txt.getPreferredSize();
            Dimension dcanv = canvas.getPreferredSize();
            int h = Math.min(dtxt.height, dcanv.height);
            return new Dimension(0, h);
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    @Deprecated
    public MViewFrame() {
    	super();
    	initialize();
    }

    public MViewFrame(Window parent) {
        super(parent);
    	initialize();
    }

    @Deprecated
    public MViewFrame(Dialog parent) {
    	super(parent);
    	initialize();
    }

    @Deprecated
    public MViewFrame(Frame parent) {
        super(parent);
    	initialize();
    }

    /**
     * Registers the dialog as its own window and key listener and creates the print, pages and
     * basic actions, with the close and print actions routed back here. Every constructor calls
     * it, and it must run before init places these actions in menus.
     */
    private void initialize() {
    	this.addWindowListener(this);
    	this.addKeyListener(this);
    	printAction = new MAction("print", BasicActions.RESOURCES.getString("print"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
    	pagesActions = new PagesActions(this);
    	basicActions = new BasicActions();
        basicActions.addWindowCloseAction(this, this);
    	printAction.addActionListener(this);
    }
    
    /**
     * The index names this frame's cell in the view panel; it is used for animation lengths, menu
     * selection and the tags of window events.
     */
    public void setIndex(int index)	{
    	this.index = index;
    }
    
    public void setViewPanel(ViewPanel viewPanel) {
    	this.viewPanel = viewPanel;
    }
    
    /**
     * Puts the canvas into window mode 1 and lays it out alone, with the canvas document deciding
     * the property list and status bar.
     */
    public void setViewCanvas(ViewCanvas viewCanvas) {
    	canvas = viewCanvas;
    	canvas.setWinmode(1);
    	makeLayout(canvas, null);
    }
    
    /**
     * Uses the main molecule's name. When that is missing or empty it uses the current molecule of
     * the document's movie. When no name is found at all it uses "MarvinView ".
     */
    public void setTitle(MDocument document) {
    	Molecule m = (Molecule)document.getMainMoleculeGraph();
        String name = m == null ? "" : m.getName();
    	if (name.length() == 0) {
    		MMoleculeMovie mmm = document.getMoleculeMovie();
    		if ( mmm != null ) {
    			m = mmm.getCurrentMolecule();
    			name = m.getName();
    		}
    	}
    	setTitle(name.length() == 0 ?"MarvinView " :name);
    }
    
    /**
     * Switches the panel's animation menu items on, passing the animation length of this frame's
     * cell; stoprot does the same with off.
     */
    public void startrot() {
    	viewPanel.setAnimMenuItems(true, viewPanel.getAnimLength(index));
    }
    
    public void stoprot() {
    	viewPanel.setAnimMenuItems(false, viewPanel.getAnimLength(index));
    }
    
    public void setMolPanel(MolPanel parentPanel) {
    	this.parentPanel = parentPanel;
    }
    
    /**
     * Keeps a clone of the document; newPanel lays out, cleans and shows this clone.
     */
    public void setSketchDoc(MDocument document) {
    	sketchDocument = document.cloneDocument();
    }
    
    public void setText(String text) {
    	this.text = text;
    }
    
    /**
     * Turns on the parent panel's busy cursor and builds the panel on a new thread. The finally
     * block ends the busy cursor even when newPanel throws.
     */
    public void initNewPanel(final int dimension, final String title) {
    	parentPanel.beginHourglass();
		Thread t = new Thread() {
			public void run() {
				try {
					newPanel(dimension, title);
					
				} finally {
					parentPanel.endHourglass();
				}
			}
		};
	    t.start();
    }

	/**
     * Provides a generalized interface to different methods to be called.
     * 
     * @deprecated
     */
    @Deprecated
    public Object callback(String method, Object arg) {
    	if (method.equals("setIndex")) {
            System.err.println("Unsupported operation! Call setIndex(int index) directly on MViewFrame instead!");
    		index = ((Integer)arg).intValue();
    	} else if (method.equals("setViewPanel")) {
            System.err.println("Unsupported operation! Call setViewPanel(ViewPanel viewPanel) directly on MViewFrame instead!");
    		viewPanel = (ViewPanel)arg;
    		// Unlike setViewPanel, this route also registers the frame for the panel's property
    		// changes, which feed propertyChange.
    		viewPanel.addPropertyChangeListener(this);
    	} else if (method.equals("setViewCanvas")) {
            System.err.println("Unsupported operation! Call setViewCanvas(ViewCanvas viewCanvas) directly on MViewFrame instead!");
    		canvas = (ViewCanvas)arg;
    		canvas.setWinmode(1);
    		makeLayout(canvas, null);
    	} else if (method.equals("init")) {
            System.err.println("Unsupported operation! Call init() directly on MViewFrame instead!");
    		init();
    	} else if (method.equals("setTitle")) {
            System.err.println("Unsupported operation! Call setTitle(MDocument document) directly on MViewFrame instead!");
    		setTitle((MDocument)arg);
    	} else if (method.equals("startrot")) {
            System.err.println("Unsupported operation! Call startrot() directly on MViewFrame instead!");
    		viewPanel.setAnimMenuItems(true, viewPanel.getAnimLength(index));
    	} else if (method.equals("stoprot")) {
            System.err.println("Unsupported operation! Call stoprot() directly on MViewFrame instead!");
    		viewPanel.setAnimMenuItems(false, viewPanel.getAnimLength(index));
    	} else if (method.equals("setMolPanel")) {
            System.err.println("Unsupported operation! Call setMolPanel(MolPanel parentPanel) directly on MViewFrame instead!");
    		parentPanel = (MolPanel)arg;
    	} else if (method.equals("setSketchDoc")) {
            System.err.println("Unsupported operation! Call setSketchDoc(MDocument document) directly on MViewFrame instead!");
    		MDocument doc = (MDocument) arg;
    		sketchDocument = doc.cloneDocument();
    	} else if (method.equals("setText")) {
            System.err.println("Unsupported operation! Call setText(String text) directly on MViewFrame instead!");
    		text = (String)arg;
    	} else if (method.equals("newPanel")) {
            System.err.println("Unsupported operation! Call initNewPanel(final int dimension, final String title) directly on MViewFrame instead!");
    		// The argument must be an Object array holding the dimension as an Integer and the
    		// title as a String.
    		Object args[] = (Object[])arg;
    		initNewPanel(((Integer)args[0]).intValue(), (String)args[1]);
    	} else if (method.equals("setTransform")) {
    		System.err.println("Unsupported operation!");
    	}
    	return null;
    }

	/**
	 * Needs parentPanel and sketchDocument set first. It builds a one-cell view panel from the
	 * parent's properties, with a text cell when text is set, then lays out, cleans, builds the
	 * menus, sets the title and size, and shows the dialog.
	 */
	private void newPanel(int dim, String title) {
	    Properties props = parentPanel.getProperties();
	    // Limits the new panel's grid to one row and one column.
	    props.put("rows", "1");
	    props.put("cols", "1");
	    props.put("visibleRows", "1");
	    props.put("visibleCols", "1");
	    if (text != null) {
	    	props.put("layout", 
					  ":2:1:M:1:0:1:1:c:b:1:1" +
					  ":T:0:0:1:1:w:n:0:1");
	    	props.put("param", ":M:10:10" +
						  ":T:12b");
	    	// A background stored under viewmolbg plus the dimension, such as viewmolbg3d for dim
	    	// 3, sets both the molecule background and the panel background.
	    	String bg = props.getProperty("viewmolbg" + dim + "d");
	    	if (bg != null) {
	    		props.put("molbg", bg);
	    		props.put("background", bg);
	    	}
	    } else {
	    	props.put("layout", ":1:1:M:1:0:1:1:c:b:1:1");
	    	props.put("param", ":M:10:10");
	    }
	    viewPanel = new ViewPanel(this, parentPanel, dim, props);
	    if (text != null) {
	    	viewPanel.setT(0, text);
	    }
	    viewPanel.startstop(false);
	    int cellcount = viewPanel.getCellCount();
	    // The canvas of the last cell becomes this frame's canvas, used by printing and page
	    // navigation.
	    canvas = viewPanel.getCanvas(cellcount - 1);
	    // Layout runs before setDocument, so the sketch document is passed in for the property
	    // list and the multipage check.
	    makeLayout(viewPanel, sketchDocument);
	
	    Molecule m = sketchDocument.getPrimaryMolecule();
	    // Cleans the primary molecule to the requested dimension, with a progress dialog, only
	    // when the dimensions differ, for example a 2D molecule opened with dim 3.
	    if (dim != m.getDim()) {
			MProgressMonitor pm = new MDialogProgressMonitor(viewPanel, "Cleaning...");
            Cleaner.clean(m, dim, parentPanel.getCleanOpts(dim), pm);
	    }
	    viewPanel.setDocument(sketchDocument, 0);
	    // init reads viewPanel, so it runs only once the panel exists.
	    init();
	    if (title != null)
	    	setTitle(title);
	    else 
	    	callback("setTitle", sketchDocument);
	    setSize(400, 400);
	    try {
	    	// setLocationRelativeTo is looked up by reflection; any failure is ignored and the
	    	// dialog keeps its default position.
	    	Method method = JDialog.class.getMethod("setLocationRelativeTo", Component.class);
	    	method.invoke(this, parentPanel);
	    } catch (Exception ex) {}
	    setVisible(true);
	}

	/**
	 * Rebuilds the menu bar from scratch, mostly filled by the view panel, and then hooks every
	 * menu and item to this frame. viewPanel must be set first.
	 */
	public void init() {
		Object target = null;
	    menubar = new JMenuBar();
	    this.setJMenuBar(menubar);
	    JMenu menu;
	    JMenu submenu;
	    menu = BasicActions.createFileMenu();
	    viewPanel.makeRecentFileListMenu(menu);
	    viewPanel.makeSaveAsMenu(menu, false, target);
	    viewPanel.getCommonActions().getSaveImageAction().addTo(menu, 0);
	    printAction.addTo(menu, 0, target);
	    basicActions.getWindowCloseAction().addTo(menu, 0, target);
	    menubar.add(menu);
	    menu = BasicActions.createEditMenu(true);
	    viewPanel.makeEditMenu(menu, false, target);
	    menubar.add(menu);
	    menu = BasicActions.createViewMenu();
	    submenu = viewPanel.createTransformMenu(false);
	    menu.add(submenu);
	    viewPanel.addTransformViewMenuItems(submenu, false, target);
	    viewPanel.addAnimationMenu(menu, false, index, target);
	    menu.addSeparator();
	    viewPanel.addViewSubmenus(menu, false);
	
	    menubar.add(menu);
	    menu = BasicActions.createStructureMenu(true);
	    viewPanel.makeStructureMenu(menu, false, target);
	    menu = viewPanel.addViewToolsMenu(menubar);
	    // The Pages menu is kept in a field so updatePagesMenu can find, add or remove it later.
	    menubar.add(pagesMenu = pagesActions.createMenu());
	    menu = viewPanel.addHelpMenu(menubar, false, target);

	    // This runs last, so items added by the view panel also get this frame as their listener.
	    for (int i = 0; i < menubar.getMenuCount(); i++) {
	    	addActionListenerRecursively(menubar.getMenu(i));
	    }
	}
	
	public void windowOpened(WindowEvent e) {
		// Window events are forwarded as property changes tagged viewframe plus the index, for
		// example viewframe2 for index 2.
		viewPanel.firePropertyChangeEvent("windowOpened", null, "viewframe"+Integer.toString(index));
	}
	
	public void windowClosing(WindowEvent e)	{
		viewPanel.firePropertyChangeEvent("windowClosing", null, "viewframe"+Integer.toString(index));
		// Checked before teardown: the frame destroys the panel only when the panel itself is its
		// first component. A frame showing just a canvas leaves the panel alive.
		boolean mine = getContentPane().getComponent(0) == viewPanel;
        // Resets window mode 0 for this cell and detaches the menu bar's items from the panel's
        // actions.
        viewPanel.setWinmode(0, index);
        ViewPanel.removeFromActionsRecursively(getJMenuBar());
        if (mine) {
            viewPanel.destroy();
            // Clearing the field makes windowClosed skip its event for a destroyed panel.
            viewPanel = null;
        }
    }
	
	/**
	 * Walks menus depth first: menus get the menu listener, leaf items get the action listener,
	 * and null entries such as separators are skipped.
	 */
	private void addActionListenerRecursively(JMenu menu) { 
		menu.addMenuListener(this);
		for (int i = 0; i < menu.getItemCount(); i++ ) {
			JMenuItem mi = menu.getItem(i);
			if (mi != null) {
				if (mi instanceof JMenu) {
					addActionListenerRecursively((JMenu) mi);
				} else {
					mi.addActionListener(this);
				}
			}
		}
	}

	public void windowClosed(WindowEvent ev) {
    	if (viewPanel != null) {
    		viewPanel.firePropertyChangeEvent("windowClosed", null, "viewframe"+Integer.toString(index));
    	}
    }
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}

	public void menuSelected(MenuEvent ev) {
    	// Opening any menu selects this frame's cell in the view panel.
    	viewPanel.setSelectedCellIndex(index);
    }
    public void menuDeselected(MenuEvent ev) {}
    public void menuCanceled(MenuEvent ev) {}

	public void actionPerformed(ActionEvent ev) {
    	// Menu items only select this frame's cell. Other sources, such as the print action, run
    	// under the busy cursor, and only the "print" command does work there.
    	if (ev.getSource() instanceof JMenuItem) {
    		viewPanel.setSelectedCellIndex(index);
    	} else {
    		String cmd = ev.getActionCommand();
    		viewPanel.beginHourglass();
    		if (cmd.equals("print")) {
    			// Copies the panel's atom size, bond spacing and display options into a printer
    			// and prints the main molecule of the canvas document; failures go to the panel's
    			// error display.
    			Print marvinPrint = new Print();
                marvinPrint.setAtomSize(viewPanel.getUserSettings().getAtomSize());
                marvinPrint.setBondSpacing(viewPanel.getBondSpacingInCCLengthUnit());
                marvinPrint.setDispopts(viewPanel.getDispopts());
                marvinPrint.setMol((Molecule)canvas.getDocument().getMainMoleculeGraph());
                try {
                    marvinPrint.print(viewPanel.getUserSettings());
                } catch (Exception ex) {
                    viewPanel.getErrorDisplay().error("Print job failed!", ex);
                }
    		}
            // Reached after the catch as well, so the busy cursor always ends.
            viewPanel.endHourglass();
    	}
    }
	
	// Page related methods
    public void doGoToPage() {
        MDocument d = canvas.getDocument();
        if (d == null) return;
        PageSettings ps = d.getPageSettings();
        
        // The field holds a 1-based page number. With 2 columns and 3 rows, entries 1 to 6 select
        // pages 0 to 5, while text that is not a number stays 0 and shows the error dialog.
        int x = 0;
        try {
            x = Integer.valueOf(statusBar.getSelectedPageField().getText());
        } catch (NumberFormatException ex) {}
        
        if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(x - 1);
        } else {
            PagesActions.showErrorMessageDialog(canvas);
        }
        // The view is recentred, repainted and the status bar refreshed whether or not the number
        // was accepted.
        canvas.centralize(ps);
        canvas.repaint();
        statusBar.update();
    }

	public void doFitPage() {
		canvas.fitPage();
        canvas.repaint();
	}

    public void doFitPageWidth() {
		canvas.fitPageWidth();
		canvas.repaint();
	}

    public void doFitPageHeight() {
		canvas.fitPageHeight();
		canvas.repaint();
	}
            
	public void doLastPage() {
        // Page stepping does nothing unless the canvas has multipage enabled.
        if (!canvas.isMultipageEnabled()) {
            return;
        }
        
		canvas.lastPage();
        statusBar.update();
	}

    public void doFirstPage() {
        if (!canvas.isMultipageEnabled()) {
            return;
        }
        
		canvas.firstPage();
        statusBar.update();
	}

	public void doNextPage() {
		if (!canvas.isMultipageEnabled()) {
            return;
        }
        
		canvas.nextPage();
        statusBar.update();
	}

	public void doPreviousPage() {
		if (!canvas.isMultipageEnabled()) {
            return;
        }
        
		canvas.previousPage();
        statusBar.update();
	}
	
	public void doGoToPageFromMenu() {
		// Opens a dialog wired to this frame, its canvas and the canvas document for entering a
		// page number.
		IntegerDialog intDialog = new IntegerDialog();
        intDialog.setDocument(canvas.getDocument());
		intDialog.setViewFrame(this);
		intDialog.setViewCanvas(canvas);
		intDialog.show();
	}
	
    public void propertyChange(PropertyChangeEvent ev) {
    	String name = ev.getPropertyName();
    	Object value = ev.getNewValue();
    	
    	// Only the "editable" property with an Integer value is handled: nonzero enables the
    	// sketch item and zero disables it.
    	if (name.equals("editable")) {
    		if (value instanceof Integer) {
    			msketchmi.setEnabled(((Integer)value).intValue() != 0 ?true :false);
    		}
    	}
    }

    public void keyReleased(KeyEvent ev) {}
    public void keyPressed(KeyEvent ev) {
    	int key = ev.getKeyCode();
    	if (key == KeyEvent.VK_ESCAPE) {
    		// Escape runs the windowClosing teardown directly, with a null event.
    		this.windowClosing(null);
    	}
    }
    public void keyTyped(KeyEvent ev) {}

    /**
     * Replaces the whole content pane with a one-column grid. The given component takes all spare
     * space in row 0, followed by a property list when the molecule has properties and a page
     * status bar when the document is multipage. Without a given document the canvas document is
     * used.
     */
    private void makeLayout(Component c, MDocument document) {
    	MDocument doc = document;
    	Container contentPane = getContentPane();
		contentPane.removeAll();
		GridBagLayout gbl = new GridBagLayout();
		contentPane.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(contentPane.add(c), gbc);
		if (doc == null) {
			doc = canvas.getDocument();
		}
		Molecule mol = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
		int n = mol != null ? mol.getPropertyCount() : 0;
		if (n != 0) {
			gbc.gridy++;
			// Extra rows get zero weight, so resizing only grows the main component.
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			FieldView txt = new FieldView(mol);
			gbl.setConstraints(contentPane.add(txt), gbc);
		}

        if (isMultiPageEnabled(doc)) {
            gbc.gridy ++;
            gbc.weightx = 0;
			gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.SOUTH;
            // Each layout makes a new status bar, tells the canvas about this frame and updates
            // the Pages menu.
            statusBar = new ViewFrameStatusBar(pagesActions, canvas);
            gbl.setConstraints(contentPane.add(statusBar), gbc);
            statusBar.update();
            canvas.setViewFrame(this);
            updatePagesMenu();
        }
	}
    
    private boolean isMultiPageEnabled(MDocument doc) {
        if (doc == null) {
            return false;
        }
        return doc.getPageSettings().isMultiPageEnabled();
    }
    
    /**
     * Finds the Pages menu on the bar. It adds the menu just before the last menu when page
     * settings are enabled and it is missing, and removes it when they are disabled and it is
     * present. With 5 menus, for example, it is inserted at position 4.
     */
    public void updatePagesMenu() {
        MDocument document = canvas.getDocument();
        if (document == null) return;
        int added = -1;
        for (int i = 0; i < menubar.getMenuCount() && added < 0; i++) {
            JMenu menu = menubar.getMenu(i);
            if (menu == pagesMenu) added = i;
        }
        if (document.getPageSettings().isEnabled() && added == -1) {
            menubar.add(pagesMenu, menubar.getMenuCount() - 1);
        } else {
            if (!document.getPageSettings().isEnabled() && added >= 0) {
                menubar.remove(added);
            }
        }
        menubar.repaint();
    }
    
    public void updateStatusBarSettings() {
        // Does nothing until makeLayout has made a status bar.
        if (statusBar != null) {
            statusBar.update();
            return;
        }
    }

    private JMenuBar menubar;
    private ViewPanel viewPanel;
    private ViewFrameStatusBar statusBar;
	private MDocument sketchDocument;
    private int index;
    private ViewCanvas canvas = null;
    private JMenuItem msketchmi;
    private MolPanel parentPanel = null;
    /**
     * When non-null, newPanel adds a text cell to the layout and fills it with this string.
     */
    private String text = null;
    private JMenu pagesMenu;
}
