package beldetia.marvin.beans;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * MViewPane is a Java Swing bean component for displaying structures. A
 * typical application of it is to show a list of structures in a tabular view.
 *
 * @see MSketchPane
 */
@PublicAPI
public class MViewPane extends MarvinPane {

    private static final long serialVersionUID = -4430811090653077262L;

    /**
     * The cells are not editable.
     */
    public static final int VIEW_ONLY = 0; //0

    /**
     * The cells are directly editable.
     */
    public static final int EDITABLE = 1; //1

    /**
     * The cells can be edited in a sketcher.
     */
    public static final int SKETCHABLE = 2; //2

    private TableSupport tableSupport;

    private boolean preferredSizeSet = false;

    private DelayedRepainter delayedRepainter = new DelayedRepainter();

    static {
        readResources(MViewPane.class, "MViewPane.properties");
    }

    /**
     * Creates a new instance of MView, that can hold arbitrary many structure.
     */
    public MViewPane() {
        this(null);
    }

    /**
     * Creates a new instance of MView, with the given user settings.
     *
     * @param settings user settings that contain information on how the molecule should be represented on the screen
     */
    public MViewPane(UserSettings settings) {
        LicenseHandler.getInstance().checkLicense("Marvin Beans");
        // The panel starts as SKETCHABLE. It is stored in molPanel before this pane registers as
        // its property change listener.
        init(molPanel = new ViewPanel(null, SKETCHABLE, settings));
        molPanel.addPropertyChangeListener(this);
    }
    
    @Override
    public CommonActions getCommonActions() {
        return getMolPanel().getCommonActions();
    }

    /**
     * Creates a Save As menu for the document.
     *
     * @param menu the container where the menu has to be added
     * <b>example</b>
     * <code><pre>
     * JMenu saveMenu = new JMenu("Save As");
     * mview.makeSaveAsMenu(saveMenu);
     * </pre></code>
     */
    public void makeSaveAsMenu(Container menu) {
        getMolPanel().makeSaveAsMenu(menu, false, null);
    }

    /**
     * Creates the Recent Files menu in the given menu (container).
     *
     * @see #makeSaveAsMenu
     * @see #makeViewMenu
     */
    public void makeRecentFileListMenu(Container menu) {
        getMolPanel().makeRecentFileListMenu(menu);
    }

    /**
     * Creates the Edit Menu within the given container.
     *
     * @param menu menu or submenu where the items has to be added
     * @see #makeViewMenu
     * @see #makeStructureMenu
     * @see #makeToolsMenu
     * @see #makeHelpMenu
     * <b>example</b>
     * <code><pre>
     * JMenu editMenu = new JMenu("Edit");
     * mview.makeEditMenu(editMenu);
     * </pre></code>
     */
    public void makeEditMenu(Container menu) {
        getMolPanel().makeEditMenu(menu, false, null);
    }

    /**
     * Creates the View menu within the given container, including the
     * "Rescale Cells" submenu.
     *
     * @param menu menu or submenu where the items has to be added
     * @see #makeEditMenu
     * @see #makeStructureMenu
     * @see #makeToolsMenu
     * @see #makeHelpMenu
     * <b>example</b>
     * <code><pre>
     * JMenu viewMenu = new JMenu("View");
     * mview.makeViewMenu(viewMenu);
     * </pre></code>
     */
    public void makeViewMenu(Container menu) {
        ViewPanel v = (ViewPanel) molPanel;
        JMenu submenu;
        menu.add(submenu = v.createTransformMenu(false));
        v.addTransformViewMenuItems(submenu, false, null);
        v.addAnimationMenu(menu, false, -1, null);
        menu.add(new javax.swing.JSeparator());
        v.addViewSubmenus(menu, false);
        submenu = new JMenu("Rescale Cells");
        submenu.setMnemonic('R');
        javax.swing.JMenuItem mi;
        submenu.add(mi = new javax.swing.JMenuItem("Separately"));
        mi.setActionCommand("scaleCellsSeparately");
        mi.setMnemonic('S');
        mi.addActionListener(myActionListener);
        submenu.add(mi = new javax.swing.JMenuItem("Uniformly"));
        mi.setActionCommand("scaleCellsUniformly");
        mi.setMnemonic('U');
        mi.addActionListener(myActionListener);
        menu.add(submenu);
    }

    /**
     * Creates the Structure menu within the given container.
     *
     * @param menu menu or submenu where the items has to be added
     * @see #makeViewMenu
     * @see #makeEditMenu
     * @see #makeToolsMenu
     * @see #makeHelpMenu
     * <b>example</b>
     * <code><pre>
     * JMenu structureMenu = new JMenu("Structure");
     * mview.makeStructureMenu(structureMenu);
     * </pre></code>
     */
    public void makeStructureMenu(Container menu) {
        getMolPanel().makeStructureMenu(menu, false, null);
    }

    /**
     * Creates the Tools menu.
     *
     * @see #makeViewMenu
     * @see #makeStructureMenu
     * @see #makeHelpMenu
     * <b>example</b>
     * <code><pre>
     * JMenu molPluginsMenu = mview.makeToolsMenu();
     * </pre></code>
     *
     * @deprecated equivalent to <code>getMolPanel().addViewToolsMenu(null)</code>
     */
    @Deprecated
    public JMenu makeToolsMenu() {
        return getMolPanel().addViewToolsMenu(null);
    }

    /**
     * Creates the Help menu within the given container.
     *
     * @param menu menu or submenu where the items has to be added
     * @see #makeViewMenu
     * @see #makeStructureMenu
     * @see #makeToolsMenu
     * <b>example</b>
     * <code><pre>
     * JMenu helpmenu = new JMenu("Help");
     * mview.makeHelpMenu(helpmenu);
     * </pre></code>
     * @deprecated equivalent to <code>getMolPanel().makeHelpMenu(menu, false, null)</code>
     */
    @Deprecated
    public void makeHelpMenu(Container menu) {
        molPanel.makeHelpMenu(menu, false, null);
    }

    /**
     * Returns the table support of the view panel.
     * @return the table support associated with this view
     * @see #getPreferredSize()
     */
    public TableSupport getTableSupport() {
        tableSupport = getMolPanel().getTableSupport();
        return tableSupport;
    }

    /**
     * Registers <code>listener</code> for all properties; the property
     * name is ignored.
     *
     * @param propertyName ignored
     * @param listener The PropertyChangeListener to be added
     */
    @Override
    public synchronized void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
    }

    private transient ActionListener myActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            String cmd = ev.getActionCommand();
            if (cmd != null) {
                if (cmd.equals("scaleCellsSeparately")) {
                    scaleCellsSeparately();
                } else if (cmd.equals("scaleCellsUniformly")) {
                    // run once, after a short delay
                    Timer t = new Timer(20, new java.awt.event.ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ev) {
                                    scaleCellsUniformly();
                                }
                            });
                    t.setRepeats(false);
                    t.start();
                }
            }
        }
    };

    private void scaleCellsSeparately() {
        final ViewPanel v = (ViewPanel) molPanel;
        v.beginHourglass();
        v.setAutoTabScale(false);
        // A tab scale of -1 together with auto scaling off lets each cell scale on its own.
        v.setTabScale(-1);
        v.endHourglass();
    }

    private void scaleCellsUniformly() {
        final ViewPanel v = (ViewPanel) molPanel;
        final MProgressMonitor pmon = new MDialogProgressMonitor(v,
                "Calculating best scale");
        v.beginHourglass();
        Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // The best scale is computed off the event thread, with a progress dialog.
                        // The hourglass is ended through invokeLater so the cursor is reset on the
                        // event thread even if the computation throws.
                        double scale = v.getBestTabScale(pmon);
                        v.setAutoTabScale(true);
                        v.setTabScale(scale);
                    } finally {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                v.endHourglass();
                            }
                        });
                    }
                }
            };
        t.start();
    }

    /**
     * Returns the ID-label background color for the k-th cell (beginning from 0).
     * If no color is set, null is returned.
     *
     * @see #setRecordIDBackground(int, Color)
     * @see #getRecordIDForeground
     */
    public Color getRecordIDBackground(int k) {
        int rgba = getDocStorage().getIDBackgroundRGBA(k);
        // A stored value of 0 means no color has been set. Because of this, fully transparent
        // black cannot be returned and reads back as null.
        return (rgba != 0) ? new Color(rgba, true) : null;
    }

    /**
     * Sets the ID-label background color for the k-th cell.
     *
     * @param k
     *          the index of the cell
     * @param color
     *          the color to set
     * @see #getRecordIDBackground(int)
     * @see #setRecordIDForeground(int, Color)
     */
    public void setRecordIDBackground(int k, Color color) {
        ViewPanel v = (ViewPanel)molPanel;
        v.getViewHandler().setRecordIDBackground(k, color);
    }

    /**
     * Returns the ID-label foreground color for the k-th cell.
     * If no color is set, null is returned.
     *
     * @see #setRecordIDForeground(int, Color)
     * @see #getRecordIDBackground(int)
     */
    public Color getRecordIDForeground(int k) {
        int rgba = getDocStorage().getIDForegroundRGBA(k);
        // As with the background, an RGBA value of 0 stands for "unset" and yields null.
        return (rgba != 0) ? new Color(rgba, true) : null;
    }

    /**
     * Sets the ID-label foreground color for the k-th cell.
     *
     * @param k
     *          the index of the cell
     * @param color
     *          the color to set
     * @see #getRecordIDForeground(int)
     * @see #setRecordIDBackground(int, Color)
     */
    public void setRecordIDForeground(int k, Color color) {
        ViewPanel v = (ViewPanel)molPanel;
        v.getViewHandler().setRecordIDForeground(k, color);
    }

    /**
     * Sets SetSeq order for the atom of the molecule referred by cell index.
     *
     * @param index
     *          the index of the cell
     * @param atom
     *          0-based atom index
     * @param order
     *          the order number
     * @return true if the order was set
     * @deprecated use {@link #setAtomSetSeq}
     * @see beldetia.struc.Molecule#setSetSeq
     */
    @Deprecated
    public boolean setSetSeq(int index, int atom, int order) {
        return setAtomSetSeq(index, atom, order);
    }

    /**
     * Returns the index of the top-left cell
     */
    public int getTopLeftIndex() {
        return getMolPanel().getViewHandler().getTopLeft();
    }

    /**
     * Sets the index of the top-left cell
     */
    public void setTopLeftIndex(int v) {
        getMolPanel().getViewHandler().setTopLeft(v);
    }

    /**
     * Returns the component representing the cell in the given visible position.
     *
     * @deprecated use {@link #getVisibleCellComponent(int)} instead
     * @param index
     *            Position of the cell (position is the actual position in view window not the index of the molecule array.)
     * @return cell component
     */
    @Deprecated
    public JComponent getCanvasComponent(int index) {
        return getVisibleCellComponent(index);
    }

    /**
     * Returns the component representing the cell in the given visible position.
     *
     * @param i
     *            Position of the cell (position is the actual position in view window not the index of the molecule array.)
     * @return cell component, or null if there is no view handler
     */
    public JComponent getVisibleCellComponent(int i) {
        ViewHandler h = getMolPanel().getViewHandler();
        // Returns null when there is no view handler. The visible position is first mapped to the
        // molecule index that the canvas lookup expects.
        if (h != null) {
            return h.getCanvas(getAbsoluteCellIndex(i));
        }
        return null;
    }

    /**
     * Returns the number of visible cells
     *
     * @return number of visible cells, or 0 if the view is not a grid view
     */
    public int getVisibleCellCount() {
        ViewHandler h = getMolPanel().getViewHandler();
        // Only a grid view has a count of visible canvases. Other views report 0.
        if ((h != null) && (h instanceof GridBagView)) {
            return ((GridBagView) h).getVisibleCanvasCount();
        }
        return 0;
    }

    /**
     *
     * @param absoluteIndex The index of the molecule.
     * @return The position of the cell that displays the molecule
     */
    public int getVisibleCellIndex(int absoluteIndex) {
        return getMolPanel().getVisibleCellIndex(absoluteIndex);
    }

    /**
     *
     * @param visibleIndex The position of the cell.
     * @return The index of the molecule represented by the cell
     */
    public int getAbsoluteCellIndex(int visibleIndex) {
        return getMolPanel().getAbsoluteCellIndex(visibleIndex);
    }

    /**
     *
     * @param component The component of the cell
     *
     * @return The index of the molecule represented by the cell
     */
    public int getAbsoluteCellIndex(JComponent component) {
        return getMolPanel().getAbsoluteCellIndex(component);
    }

    /**
     * Checks whether the cells are animated.
     *
     * @return the animated property, or null if there is no panel
     */
    public String getAnimated() {
        if (molPanel == null) {
            return null;
        }
        return getMolPanel().getAnimated();
    }

    /**
     * Checks whether a structure in the view is animated.
     *
     * @param index cell index
     * @return true if the cell is animated
     * @see #setAnimated
     * @see #getCellCount
     */
    public boolean isAnimated(int index) throws ArrayIndexOutOfBoundsException {
        if (molPanel != null) {
            return getMolPanel().isAnimated(index);
        } else {
            return false;
        }
    }

    /**
     * Sets SetSeq order for the atom of the molecule referred by cell index.
     *
     * @param index
     *          the index of the cell
     * @param atom
     *          0-based atom index
     * @param order
     *          the order number
     * @return true if the order was set, false if an error occurred
     * @see beldetia.struc.Molecule#setSetSeq
     */
    public boolean setAtomSetSeq(int index, int atom, int order) {
        try {
            getMolPanel().getViewHandler().setAtomSetSeq(index, atom, order);
            // Any failure in the view handler, including a bad index, is printed and reported as
            // false instead of being thrown.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sets whether the cells are animated.
     *
     * @param b
     *            the animated property
     */
    public void setAnimated(boolean b) {
        setAnimated(b ? "all" : "off");
    }

    /**
     * Sets whether a certain cell is animated.
     *
     * @param index cell index in the MView
     * @param s animation state to set
     * @throws ArrayIndexOutOfBoundsException if index is out of bounds
     * @see #isAnimated
     * @see #getCellCount
     */
    public void setAnimated(int index, boolean s) {
        // The bounds check runs before the encoding, because after negation an invalid index could
        // no longer be told apart.
        if (index < 0 || index >= getCellCount() ) {
            throw new ArrayIndexOutOfBoundsException("Invalid cell index:" + index);
        }
        // a negative argument switches the animation off
        if (!s) {
            // The index is encoded as -(index+1) to switch animation off, so cell 0 becomes -1 and
            // cell 4 becomes -5. The +1 keeps cell 0 distinguishable from "on".
            index = (index + 1) * -1;
        }
        String si = Integer.toString(index);
        setAnimated(si);
    }

    /**
     * Sets whether the cells are animated for manual handling.
     *
     * @param args
     *            the argument of the animated property
     */
    private void setAnimated(String args) {
        if (molPanel != null) {
            getMolPanel().animate(args);
        }
    }

    /**
     * Returns the internal document array
     *
     * @see #getDocument(int)
     * @see #setDocument(int, MDocument)
     * @return internal document array
     */
    public MDocument[] getDocuments() {
        return getMolPanel().getDocuments();
    }

    /**
     * @return an MDocStorage instance, that contains the molecular documents
     */
    public MDocStorage getDocStorage() {
        return getMolPanel().getViewHandler().getStorage();
    }

    /**
     * Gets an expanded copy of the main molecule of a cell.
     *
     * @param n Index
     * @return The molecule or null if there is none
     *
     * @see #setM(int, Molecule...)
     */
    public Molecule getM(int n) {
        MDocument doc = molPanel.getDocument(n);
        if (doc == null) {
            return null;
        }
        Molecule m = doc.getPrimaryMolecule();
        if (m != null) {
            // The main molecule is returned as a clone and expanded, so changes to the result do
            // not affect the displayed cell. Call setM to store changes back.
            m = doc.cloneMainMolecule();
            GUIContracter.setExpanded(m);
        }
        return m;
    }

    /**
     * Sets the molecule(s) of the given cell.
     *
     * @param n Index
     * @param mols  one or more molecules to set
     * 
     * @see #getM(int)
     */
    public void setM(int n, Molecule ... mols) {
        getMolPanel().setM(n, mols);
    }

    /**
     * Exports molecule into the given molecule format returning string.
     *
     * @param n Index
     * @param fmt the format
     * @return The exported molecule
     * @throws IllegalArgumentException if the export fails
     */
    public String getM(int n, String fmt) {
        try {
            return MolExporter.exportToFormat(getM(n), fmt);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param n Index
     * @param s The molecule string to store
     * @deprecated use {@link #setM(int, Molecule...)}
     */
    @Deprecated
    public void setM(int n, String s) {
        setM(n, s, null); //there are no docoptions
    }

    /**
     * Sets the molecule of a cell from a string. An empty string sets an empty molecule.
     *
     * @param index Index
     * @param s The molecule string to store
     * @param docoptions document options
     * @see #setM(int, Molecule...)
     */
    @Deprecated
    public void setM(int index, String s, String docoptions) {
        // Null, an empty string and a single space all become an empty MOL-format block, so the
        // panel receives a parseable empty molecule rather than nothing.
        if ((s == null) || s.equals("") || s.equals(" ")) {
            s = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        }
        getMolPanel().setM(index, s, docoptions);
    }

    @Deprecated
    public void setM(int index, File f, String docoptions) {
        getMolPanel().setM(index, f, docoptions);
    }

    /**
     * Returns the document of an expanded copy of the cell's main molecule.
     *
     * @param i Index
     * @return The document or null if there is none
     * @see #setDocument(int, MDocument)
     */
    public MDocument getDocument(int i) {
        Molecule m = getM(i);
        return (m != null) ? m.getDocument() : null;
    }
    
    /**
     * Sets the contents of a cell from the main molecule of the document.
     * 
     * @param i Index
     * @param doc the document to store
     * @see #getDocument(int)
     */
    public void setDocument(int i, MDocument doc) {
        Molecule m = null;
        if (doc != null) {
            m = (Molecule) doc.getMainMoleculeGraph();
        }
        setM(i, m);
    }

    /**
     * Returns the label of a cell.
     *
     * @param index Index
     * @return the label
     */
    public String getL(int index) {
        return getMolPanel().getL(index);
    }

    /**
     * Sets the label of a cell.
     *
     * @param index Index
     * @param s The string to store
     */
    public void setL(int index, String s) {
        getMolPanel().setL(index, s);
    }

    /**
     * Returns the state of the C button of a cell.
     *
     * @param index Index
     * @return the button state
     */
    public boolean getC(int index) {
        return getMolPanel().getC(index);
    }

    /**
     * Sets the state of the C button of a cell.
     *
     * @param index Index
     * @param s the state to set
     */
    public void setC(int index, boolean s) {
        getMolPanel().setC(index, s);
    }

    /**
     * Sets the action of the B button of the given cell.
     *
     * @param index cell index
     * @param text the action
     * @see #indexOfButtonB
     * @see #getVisibleButtonB
     */
    public void setActionB(int index, String text) {
        getMolPanel().setActionB(index, text);
    }

    /**
     * Sets the action of the C button of the given cell.
     *
     * @param index Index
     * @param text the action
     * @see #setActionB
     */
    public void setActionC(int index, String text) {
        getMolPanel().setActionC(index, text);
    }

    /**
     * Get direct access to field T
     *
     * @param index Index
     */
    public String getT(int index) {
        return getMolPanel().getT(index);
    }

    /**
     * @param index Index
     * @param s The string to store
     * @see #getT
     */
    public void setT(int index, String s) {
        getMolPanel().setT(index, s);
    }

    /**
     * Returns the number of cells.
     *
     * @see #getM
     * @return number of cells
     */
    public int getCellCount() {
        return getMolPanel().getCellCount();
    }

    /**
     * Returns the navigation mode.
     *
     * @return the navigation mode of the canvas
     */
    public String getNavmode() {
        return molPanel.getNavmode();
    }

    /**
     * Sets the navigation mode.
     *
     * @param s the navigation mode
     */
    public void setNavmode(String s) {
        molPanel.setNavmode(s);
    }

    /**
     * Returns the editable state.
     *
     * @see #VIEW_ONLY
     * @see #EDITABLE
     * @see #SKETCHABLE
     *
     * @return the editable state of the canvas
     */
    public int getEditable() {
        return getMolPanel().getEditable();
    }

    /**
     * Sets the editable state.
     * <p>
     * <table>
     * <tr><td>0</td><td>view only</td></tr>
     * <tr><td>1</td><td>directly editable</td></tr>
     * <tr><td>2</td><td>sketchable</td></tr>
     * </table>
     *
     * @param e the editable property
     */
    public void setEditable(int e) {
        getMolPanel().setEditable(e);
    }

    /**
     * Returns the "selectable" state.
     * 
     * @see #setSelectable
     * @see #getSelectedIndex
     * @see #setSelectedIndex
     */
    public boolean isSelectable() {
        return getMolPanel().isSelectable();
    }

    /**
     * Set the "selectable" state.
     *
     * @see #setEditable
     * @see #isSelectable
     * @see #getSelectedIndex
     * @param v the selectable property
     */
    public void setSelectable(boolean v) {
        getMolPanel().setSelectable(v);
    }

    /**
     * Returns the selected cell.
     *
     * @return the index of the selected cell
     */
    public int getSelectedIndex() {
        return getMolPanel().getSelectedCellIndex();
    }

    /**
     * Sets the selected cell.
     *
     * @param i the index of the selected cell
     */
    public void setSelectedIndex(int i) {
        getMolPanel().setSelectedCellIndex(i);
    }

    /**
     * Returns the distance between cells in tab mode.
     *
     * @return the border width
     */
    public int getBorderWidth() {
        return getMolPanel().getBorderWidth();
    }

    /**
     * Sets the distance between cells in tab mode.
     *
     * @param w the border width property
     */
    public void setBorderWidth(int w) {
        getMolPanel().setBorderWidth(w);
    }

    /**
     * Returns the frame refresh rate of the animation in Hz.
     *
     * @return number of frames shown per second during animation
     */
    public double getAnimFPS() {
        return molPanel.getAnimFPS();
    }

    /**
     * Sets the frame refresh rate of the animation.
     *
     * @param r number of frames shown per second during animation
     */
    public void setAnimFPS(double r) {
        molPanel.setAnimFPS(r);
    }

    /**
     * Returns the animation delay.
     *
     * @return the animation delay
     */
    public double getAnimDelay() {
        return molPanel.getAnimDelay();
    }

    /**
     * Sets the animation delay.
     *
     * @param delay the animation delay
     */
    public void setAnimDelay(double delay) {
        molPanel.setAnimDelay(delay);
    }

    /**
     * Returns true if the animation of each cell is synchronized. false otherwise.
     *
     * @return true if the animation of each cell is synchronized
     */
    public boolean isAnimSync() {
        return getMolPanel().isAnimSync();
    }

    /**
     * Synchronizes the animation of each cell.
     *
     * @param sync set to true to synchronize all the animation in a view
     */
    public void setAnimSync(boolean sync) {
        getMolPanel().setAnimSync(sync);
    }

    /**
     * Returns the zoom value applied to the view.
     *
     * @return the zoom value
     */
    public double getWinScale() {
        return getMolPanel().getWinScale();
    }

    /**
     * Applies magnification to the view.
     *
     * @param scale the magnification level
     */
    public void setWinScale(double scale) {
        getMolPanel().setWinScale(scale);
    }

    /**
     * Returns the zoom value applied to the cells in Tab mode.
     * 
     * @return tab scale
     */
    public double getTabScale() {
        return getMolPanel().getTabScale(false);
    }

    /**
     * Returns the zoom value applied to a cell in Tab mode.
     * 
     * @param index index of the cell
     * @return tab scale value
     */
    public double getTabScale(int index) {
        return getMolPanel().getTabScale(index);
    }

    /**
     * Applies magnification to the cells in Tab mode.
     *
     * @param scale the magnification level
     */
    public void setTabScale(double scale) {
        getMolPanel().setTabScale(scale);
    }

    /**
     * Returns the best Tab scale value for the given cell.
     *
     * @param index Index
     * @return best tab scale
     * @see #getBestTabScale()
     */
    public double getBestTabScale(int index) {
        return getMolPanel().getBestTabScale(index);
    }

    /**
     * Returns the best Tab scale for all the molecules.
     *
     * @see #getBestTabScale(int)
     * @return best tab scale
     */
    public double getBestTabScale() {
        // A null progress monitor computes the scale over all molecules without showing progress.
        return getMolPanel().getBestTabScale(null);
    }

    /**
     * Returns the auto Tab scale setting.
     *
     * @return true if the tab scale is set to automatic value, false otherwise
     */
    public boolean getAutoTabScale() {
        return getMolPanel().getAutoTabScale();
    }

    /**
     * Sets the auto Tab scale setting.
     *
     * @param auto set to true to use automatic tab scale
     */
    public void setAutoTabScale(boolean auto) {
        getMolPanel().setAutoTabScale(auto);
    }

    /**
     * Prints the contents of the view.
     */
    public void print() {
        getMolPanel().print();
    }

    /**
     * Gets the pure rotational part of the <code>CTransform3D</code> of the cell with the given index.
     *
     * @param cellIndex the index of the cell
     * @return 3D transform corresponding to the rotation of the molecule in
     *         the specified cell, or null if the cell has no painter
     * @see #applyRotationMatrix
     */
    public CTransform3D getRotationMatrix(int cellIndex) {
        MolPainter p = getMolPanel().getPainter(cellIndex);
        return (p != null) ? getRotationMatrix(
                p.getTransformations().getViewTransform()) : null;
    }

    private CTransform3D getRotationMatrix(CTransform3D preTransform) {
        CTransform3D t = new CTransform3D();
        // Only the upper-left 3x3 block is copied, so translation and perspective are dropped.
        // setScale(1.0) then removes any uniform scaling, leaving the pure rotation.
        t.setIdentity();
        t.m00 = preTransform.m00;
        t.m01 = preTransform.m01;
        t.m02 = preTransform.m02;
        t.m10 = preTransform.m10;
        t.m11 = preTransform.m11;
        t.m12 = preTransform.m12;
        t.m20 = preTransform.m20;
        t.m21 = preTransform.m21;
        t.m22 = preTransform.m22;

        t.setScale(1.0);
        return t;
    }

    /**
     * Applies the current rotation of the given molecule to the molecule graph,
     * then resets the rotation of the painter.
     *
     * @param cellIndex the index of the current cell
     * @see #getRotationMatrix
     */
    public void applyRotationMatrix(int cellIndex) {
        MolPainter p = getMolPanel().getPainter(cellIndex);
        MDocument doc = molPanel.getDocument(cellIndex);
        Molecule[] mols = (doc != null) ? doc.getAllNonEmptyMolecules() : null;
        // Cells without a painter or without a document are skipped.
        if ((p != null) && (mols != null)) {
            CTransform3D preTransform = p.getTransformations().getViewTransform();
            CTransform3D t = getRotationMatrix(preTransform);

            for (Molecule mol : mols) {
                mol.transform(t);
            }

            // After the molecule coordinates absorb the rotation, the painter's view transform is
            // multiplied by the inverse rotation. The combined on-screen result is unchanged,
            // while the painter keeps only the non-rotational remainder.
            t.invert();
            preTransform.mul(t);
            p.setRTransform(preTransform);
        }
    }

    /**
     * Applies the user-defined rotations to the molecules in all cells.
     *
     * @see #applyRotationMatrix
     */
    public void applyRotationMatrices() {
        int n = getCellCount();
        // The rotation is applied to each cell in index order, using the cell count at the start
        // of the loop.
        for (int i = 0; i < n; i++) {
            applyRotationMatrix(i);
        }
    }

    /**
     * Opens a sketcher for the given cell.
     *
     * @param index the index of the current cell
     * @return <strong>true</strong> when a sketcher was opened
     * @see #isSketchWindowOpened(int)
     * @see #closeSketcher(int)
     * @see #destroySketcher()
     */
    public boolean openSketcher(int index) {
       return getMolPanel().openSketcher(index);
    }

    /**
     * Returns <strong>true</strong>, if view window is opened .
     *
     * @param index the index of the current cell
     * @return <strong>true</strong>, if view window is opened
     * @see #openWindow(int)
     * @see #closeWindow(int)
     */
    public boolean isViewWindowOpened(int index) {
        return (getMolPanel().getViewHandler().getFrame(index) != null);
    }

    /**
     * Returns <strong>true</strong>, if sketch window is opened .
     *
     * @param index the index of the current cell
     * @return <strong>true</strong>, if sketch window is opened
     * @see #openSketcher(int)
     * @see #closeSketcher(int)
     * @see #destroySketcher()
     */
    public boolean isSketchWindowOpened(int index) {
        return (getMolPanel().isSketchOpened(index));
    }

    /**
     * Opens a view window for the given cell.
     *
     * @param index the index of the current cell
     * @see #closeWindow(int)
     * @see #isViewWindowOpened(int)
     * @see #setDetachable(boolean)
     * @see #isDetachable()
     * @return true, if succeeded
     */
    public boolean openWindow(int index) {
       return getMolPanel().openViewer(index);
    }

    /**
     * Closes the view window of the given cell.
     *
     * @param index the index of the current cell
     * @see #openWindow(int)
     * @see #isViewWindowOpened(int)
     */
    public void closeWindow(int index) {
        // Window mode 0 closes the detached view window of the cell.
        getMolPanel().setWinmode(0, index);
    }

    /**
     * Closes the sketch window of the current cell.
     *
     * @param index the index of the current cell
     * @see #openSketcher(int)
     * @see #destroySketcher()
     */
    public void closeSketcher(int index) {
        getMolPanel().closeSketcher(index);
    }

    /**
     * Destroys the sketcher.
     *
     * @see #closeSketcher
     * @see #openSketcher
     */
    public void destroySketcher() {
        getMolPanel().destroySketcher();
    }

    /**
     * Indicates whether separate windows can be opened for the cells.
     *
     * @return <strong>true</strong>if the views are detachable, <strong>false</strong> otherwise
     * @see #openWindow
     * @see #setDetachable
     */
    public boolean isDetachable() {
        ViewPanel v = (ViewPanel) molPanel;
        return v.isDetachable();
    }

    /**
     * Sets whether separate windows can be opened for the cells.
     *
     * @param b the state to set
     * @see #openWindow
     * @see #isDetachable
     */
    public void setDetachable(boolean b) {
        ViewPanel v = (ViewPanel) molPanel;
        v.setDetachable(b);
    }

    /**
     * Returns the B button of the given cell.
     *
     * @param index cell index
     * @return button created at <tt>B</tt> property key
     * @see #indexOfButtonB
     * @see #getVisibleButtonC
     * @see #setActionB
     */
    public AbstractButton getVisibleButtonB(int index) {
        return getMolPanel().getVisibleButtonB(index);
    }

    /**
     * Returns the C button of the given cell.
     *
     * @param index number of the cell
     * @return button created at <tt>C</tt> property key
     * @see #indexOfButtonC
     * @see #getVisibleButtonB
     */
    public AbstractButton getVisibleButtonC(int index) {
        return getMolPanel().getVisibleButtonC(index);
    }

    /**
     * Returns the index of the cell the given C button belongs to.
     *
     * @param checkbox the C button to be checked
     * @return index of the cell
     * @see #getVisibleButtonC
     * @see #indexOfButtonB
     */
    public int indexOfButtonC(AbstractButton checkbox) {
        return getMolPanel().indexOfButtonC(checkbox);
    }

    /**
     * Returns the index of the cell the given B button belongs to.
     *
     * @param button to be checked
     * @return index of the cell
     * @see #getVisibleButtonB
     * @see #indexOfButtonC
     */
    public int indexOfButtonB(AbstractButton button) {
        return getMolPanel().indexOfButtonB(button);
    }

    /**
     * Returns the <code>Font</code> associated to the given field of the view.
     *
     * @param key the name of the desired field
     * @return the font object
     * @see #setFieldFont(java.lang.String,java.awt.Font)
     */
    public Font getFieldFont(String key) {
        return getMolPanel().getFieldFont(key);
    }

    /**
     * Sets the <code>Font</code> of the given field in the view.
     *
     * @param key the name of the field
     * @param f the font to use
     * @see #getFieldFont
     */
    public void setFieldFont(String key, Font f) {
        getMolPanel().setFieldFont(key, f);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        //version, parameters, base class, editable, border width, flags, selected index, animation and scale values, documents
        final int version = 1;
        out.writeInt(version);

        // The field order here must match readExternal exactly, since the stream carries no field
        // names.
        out.writeUTF(getParams());
        super.writeExternal(out);
        out.writeShort(getEditable());
        out.writeInt(getBorderWidth());

        // Bit layout: 0x01 selectable, 0x02 detachable, 0x04 animation sync, 0x08 auto tab scale,
        // 0x10 an animation string follows.
        int flags = 0x00;
        if (isSelectable()) {
            flags |= 0x01;
        }
        if (isDetachable()) {
            flags |= 0x02;
        }
        if (isAnimSync()) {
            flags |= 0x04;
        }
        if (getAutoTabScale()) {
            flags |= 0x08;
        }
        String animatedstr = getAnimated();
        if (animatedstr != null) {
            flags |= 0x10;
        }
        out.writeInt(flags);
        // The animation string is written only when flag 0x10 is set, and readExternal reads it
        // under the same test. The flag bit and the optional field must change together.
        if ((flags & 0x10) != 0){
            out.writeUTF(animatedstr);
        }

        out.writeInt(getSelectedIndex());

        out.writeDouble(getAnimFPS());
        out.writeDouble(getAnimDelay());
        out.writeDouble(getWinScale());
        out.writeDouble(getTabScale());

        MDocument[] docs = getDocuments();
        if (docs == null) {
            // A null document array is written as zero documents, so reading it back adds no
            // cells.
            out.writeInt(0);
        } else {
            out.writeInt(docs.length);
            ViewPanel viewPanel = (ViewPanel) molPanel;
            for (int i = 0; i < docs.length; ++i) {
                if (docs[i].getMoleculeMovie() != null) {
                    // The count written here is the frame count plus one for the main molecule,
                    // for example 4 for a 3-frame movie. readExternal subtracts that one again for
                    // version 1 streams.
                    out.writeInt(docs[i].getMoleculeMovie().getMoleculeCount() + 1);
                    writeMol(out, (Molecule) docs[i].getMainMoleculeGraph());
                    for (Molecule m : docs[i].getMoleculeMovie().getMolecules()) {
                        writeMol(out, m);
                    }
                } else {
                    out.writeInt(1);
                    writeMol(out, (Molecule) docs[i].getMainMoleculeGraph());
                }
                // Each document is followed by its 16-value view transform, so readExternal must
                // read the molecules and the transform in exactly this order.
                CTransform3D transform = viewPanel.getPainter(i).getTransformations().getViewTransform();
                transform.write16floats(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        // Version 0 streams are accepted: they store only the movie frames, so the count is not
        // decremented and no separate main molecule is set. Anything above 1 was written by a
        // newer format this reader cannot follow.
        if (version > 1) {
            throw new IOException(
                    "Cannot deserialize MViewPane with future version (" + version + ")");
        }

        setParams(in.readUTF());
        super.readExternal(in);
        setEditable(in.readShort());
        setBorderWidth(in.readInt());

        int flags = in.readInt();
        setSelectable((flags & 0x01) != 0);
        setDetachable((flags & 0x02) != 0);
        setAnimSync((flags & 0x04) != 0);
        setAutoTabScale((flags & 0x08) != 0);

        if ((flags & 0x10) != 0){
            setAnimated(in.readUTF());
        }

        setSelectedIndex(in.readInt());

        setAnimFPS(in.readDouble());
        setAnimDelay(in.readDouble());
        setWinScale(in.readDouble());
        setTabScale(in.readDouble());

        int n = in.readInt();
        CTransform3D t = new CTransform3D();

        ViewPanel viewPanel = (ViewPanel) molPanel;
        for (int i = 0; i < n; ++i) {
            int nm = in.readInt();
            Molecule m = readMol(in);
            MDocument doc;
            // A count of 1 means the document had no movie and holds only the main molecule just
            // read.
            if (nm == 1) {
                doc = new MDocument(m);
            } else {
                // From version 1 the count written per document includes the main molecule, so a
                // document with a 3-frame movie is stored as 4 and only 3 further molecules
                // follow.
                if (version > 0) {
                    nm--; //the first one read is the main molecule
                }
                Molecule[] mols = new Molecule[nm];
                for (int j = 0; j < nm; ++j) {
                    mols[j] = readMol(in);
                }
                doc = new MDocument(mols);
                if (version > 0) {
                    doc.setMainMoleculeGraph(m);
                }
            }
            setDocument(i, doc);
            // The same transform object is reused for every cell. This relies on setRTransform not
            // keeping the instance it is given.
            t.read16floats(in);
            viewPanel.getPainter(i).setRTransform(t);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        JMenuBar menubar = MolPanel.getMarvinMenuBar(this);
        if (menubar != null) {
            menubar.setEnabled(enabled);
            // Each menu of the enclosing Marvin menu bar is enabled or disabled individually,
            // because disabling the bar alone does not disable its menus. Null menu slots are
            // skipped.
            for (int i = 0; i < menubar.getMenuCount(); ++i) {
                if (menubar.getMenu(i) != null) {
                    menubar.getMenu(i).setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Returns the "draggable" state.
     * @return the draggable status
     * @see #setDraggable
     */
    public boolean isDraggable() {
        return getMolPanel().isDraggable();
    }

    /**
     * Set the "draggable" state.
     * @param enabled if true molecule dragging is allowed
     * @see #isDraggable
     */
    public void setDraggable(boolean enabled) {
        getMolPanel().setDraggable(enabled);
    }
    
    /**
     * Paste molecules from the clipboard.
     * @see #setEditable
     * @see #setDraggable
     */
    @Override
    public void doPaste() {
    	molPanel.doPaste();
    }
    
    /**
     * Unlike most accessors here, this checks the license on every call and throws
     * LicenseException when it fails.
     */
    private ViewPanel getViewPanel() {
    	// make sure the bean is licensed
        if (!LicenseHandler.getInstance().isLicensed("Marvin Beans")) {
            throw new LicenseException("No valid license found for Marvin Beans integration.");
        }
        return (ViewPanel)molPanel;
    }
    
    /**
     * Checks whether the valence error highlighting visible in the view mode. 
     * @return true if valence error highlighting is visible in the view mode
     * @see    #setValenceErrorVisibleInView(boolean)
     * @see    beldetia.struc.MolAtom#isValid
     **/
    public boolean isValenceErrorVisibleInView() {
        return getViewPanel().getUserSettings().isValenceErrorVisibleInView();
    }

    /**
     * Sets the visibility of valence error highlighting in the view mode. 
     * @param v true for visible valence error highlighting in the view mode
     * @see    #isValenceErrorVisibleInView()
     * @see    beldetia.struc.MolAtom#isValid
     *
     */
    public synchronized void setValenceErrorVisibleInView(boolean v) {
        getViewPanel().setValenceErrorVisibleInView(v);
    }

    /**
     * Overridden to record that the preferred size has been set explicitly.
     */
    @Override
    public void setPreferredSize(Dimension sz) {
        super.setPreferredSize(sz);
        preferredSizeSet = true;
    }
    
    /**
     * Overridden to take the TableSupport into account if the preferred size is not set explicitly.
     */
    @Override
    public Dimension getPreferredSize() {
        TableSupport tblsup = this.tableSupport;
        Dimension sz;
        // An explicit setPreferredSize always wins. Otherwise the table support's default size is
        // used when one is present.
        if (tblsup == null || preferredSizeSet) {
            sz = super.getPreferredSize();
        } else {
            sz = tblsup.getDefaultSize();
        }
        return sz;
    }

    /**
     * {@inheritDoc}
     *
     * Resizing the pane triggers delayed repainting.
     */
    @Override
    public void componentResized(ComponentEvent event) {
        super.componentResized(event);
        delayedRepainter.tick();
    }

    /**
     * An instance can re-schedule timer tasks in a time frame defined by the delay.
     * It is used to avoid intensive repainting when the user is resizing the application.
     */
    private class DelayedRepainter {

        private java.util.Timer timer = new java.util.Timer();

        /**
         * Cancels a pending repaint before a new one is scheduled.
         * Schedule a delayed repaint of the pane if no time tick arrives for 300 ms.
         */
        void tick() {
            // A cancelled java.util.Timer cannot schedule again, so a new Timer is created on
            // every tick. Each resize within 300 ms pushes the single repaint further back.
            timer.cancel();
            timer = new java.util.Timer();
            timer.schedule(createTask(), 300);
        }

        private TimerTask createTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer thread. repaint only queues a paint request, so no
                    // Swing state is touched here.
                    MViewPane.this.repaint();
                }
            };
        }
    }

    @Override
    public ViewPanel getMolPanel() {
        return (ViewPanel) super.getMolPanel();
    }

}
