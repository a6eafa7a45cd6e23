/*
 * Shows molecule cells and runs user commands on them, such as copy, paste, find, clean,
 * aromatize, animation, printing and saving. Layout and document storage belong to a ViewHandler
 * that molInit loads by name; an absolute cell index is irec * nm + im, nm being the number of
 * molecules per record. Most commands pick a target cell from the selection, or cell 0 when
 * exactly one cell exists, then act on the storage and repaint through the handler. Loaders report
 * to molLoaderFinished, which places molecules with setM; updateRecord then rebuilds painters,
 * selections and centers and fires property changes.
 */
package beldetia.marvin.view.swing;

import beldetia.common.swing.io.input.InputChooser;
import beldetia.common.swing.io.output.ArrayStorageHandler;
import beldetia.common.swing.io.output.FileSaveResult;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.common.swing.io.output.SelectableStorageHandler;
import beldetia.common.swing.io.output.StorageHandler;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.common.swing.action.DispOptsActions;
import beldetia.marvin.common.swing.action.PagesActions;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.modules.print.Print2Device;
import beldetia.marvin.modules.print.Print2Pdf;
import beldetia.marvin.modules.print.PrintPreview;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MActionComponent;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.ValenceUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.modules.rasmolscripter.RasmolScriptExecutor;
import beldetia.marvin.view.modules.rasmolscripter.RasmolScripter;
import beldetia.marvin.view.modules.rasmolscripter.ViewPanelBasedRasmolScriptExecutor;
import beldetia.marvin.view.modules.sketchbridge.MViewSketch;
import beldetia.marvin.view.swing.modules.FindText;
import beldetia.marvin.view.swing.modules.MViewAnimator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * ViewPanel aggregates the molecule cells and provides
 * common operations to them.
 */

public class ViewPanel
        extends MolPanel
        implements MouseListener, BasicActions.CCCPListener, PagesActions.Listener {

    private static final long serialVersionUID = 802342314015862847L;

    private static final String HELP_URL =
            " https://docs.vendor.example/display/docs/MarvinView";

    /**
     * Passed to CommonActions in getCommonActions; it maps each index 0..4 to itself, except that
     * 2 and 3 are exchanged.
     */
    private static int[] MM_MAP = new int[5];

    static {
        MM_MAP[ 0 ] = 0;
        MM_MAP[ 1 ] = 1;
        MM_MAP[ 2 ] = 3;
        MM_MAP[ 3 ] = 2;
        MM_MAP[ 4 ] = 4;
    }

    /**
     * Loaded once per class; it supplies menu labels, the find action texts and the save-on-close
     * dialog.
     */
    static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());

    public static final String BADP = "Bad applet parameter \"";

    /**
     * Instance counters. total only grows, in the constructor, while live also drops in finalize,
     * so total - live counts instances already finalized.
     */
    private static long total = 0;
    private static long live = 0;

    //
    //fields
    //

    private Window molFrame0;
    /**
     * Built in initActions during construction. setEditable, the menu builders and the animation
     * menu methods dereference it, so none of them can run earlier.
     */
    private ViewActions viewActions;

    /**
     * Nine key actions created in initActions, whose commands match the vk* branches of
     * actionPerformed. addActionListener and removeActionListener forward each listener to all of
     * them.
     */
    private MAction[] navigationActions;

    /**
     * One source string per record, sized by initMolArrays. The first startstop(false) consumes it
     * and sets it to null, and setScript also writes into it at the same index.
     */
    String[] molStrings;
    /**
     * Value of the mol parameter. startstop loads it under id -1, so molLoaderFinished spreads its
     * molecules over empty records.
     */
    private String molString;
    /**
     * Scripts per index, created on the first setScript call with the length of molStrings.
     * executeRasmolScripts runs every entry whenever a load reaches the end of molLoaderFinished.
     */
    private String[] rasmolScripts;
    /**
     * Selection state per absolute cell, created by selectAtom and reset to null by initMolArrays;
     * doSelect does nothing while it is null.
     */
    private AtomSelectionHandler[] moleculeSelections;

    /**
     * Owns layout, cell widgets and storage. It is created or reused in molInit and set to null in
     * destroy, so the methods that test it for null may run before or after that span.
     */
    private ViewHandler viewHandler;

    private Font defaultFieldFont;
    /**
     * Created with the first non-null font; null keys never enter it, because they set
     * defaultFieldFont instead.
     */
    private Map<String, Font> fieldFontMap; // stores the fonts of the particular fields

    private final Action findAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
            doFind();
        }
    };

    private final Action findAgainAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
            doFindAgain();
        }
    };

    /**
     * The constructor registers this as an action listener on the panel. The command "file" resets
     * molEdited, so a freshly opened file does not trigger the save prompt in
     * doSaveAllBeforeClose.
     */
    private final Action clearStateOnOpenAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
            if ("file".equals(ev.getActionCommand())){
                molEdited = false;
            }
        }
    };

    /**
     * Starts at 26.4 in molInit and can be overridden by a parameter; setWinScale also copies it
     * into the imageScale user setting.
     */
    private double winScale;
    private int borderWidth;
    private Color borderColor;

    //////////////////////////////////////////////////////////////////
    //tabScale defines the scale the molecules might get in the
    // tab views of each cell. It is used only to define a common
    // scale for the tab views of the molecules.
    //

    private double tabScale = -1.0;

    /**
     * Read by getAutoTabScale and changed under tabScaleLock by setAutoTabScale.
     */
    private boolean autoTabScale;
    /**
     * When set, the next getTabScale(boolean) call that takes the lock clears it and recomputes
     * the common tab scale from all cells.
     */
    private boolean tabScaleCalcNeeded;

    /**
     * Reset to false on every molInit before the animSync parameter is read.
     */
    private boolean animSynchronized;

    //////////////////////////////////////////////////////////////////
    // The startLoad boolean signifies that the initial molecules
    // are not loaded yet.

    private boolean startLoad;

    //
    // rows, cols: set to 0 and 1 respectively in molInit(), then read
    // from the applet parameters.
    //

    private int rows; //from applet parameters
    private int cols;

    private MViewAnimator animator;

    boolean selectable = true;
    /**
     * 0 disables the structure editing action and any positive value enables it; openSketcher
     * additionally requires exactly 2.
     */
    private int editable;
    private boolean importEnabled = true;

    private MViewSketch skbridge;

    private FindText findTextModule;

    /**
     * Absolute index of the selected cell, or -1. It changes through setSelectedCellIndex, except
     * that setSelectable(false) resets it directly without an event.
     */
    private int selected;

    private boolean detachable = true;

    /**
     * Guards tabScale and its recalculation. It is final and created with the instance, so every
     * thread calling the tab scale methods shares the same monitor.
     */
    private final transient Object tabScaleLock = new Object();
    /**
     * Incremented before getBestTabScale(pmon) takes the lock and decremented in its finally
     * block. This lets getTabScale(true) return the stored value instead of waiting for a running
     * calculation.
     */
    private int tabScaleCalcInProgress;

    private boolean draggable = true;

    // maps cell indices to background colors

    private Map<Integer, Color> molbgMap;

    /**
     * Created on first request by getTableSupport.
     */
    private TableSupport tableSupport;

    protected CommonActions commonActions;

    /**
     * Print, PDF and preview controls. Each is created on first use by its getter and reused
     * afterwards; being transient, they are recreated after deserialisation.
     */
    private transient PrintControl print, printToPdf, printPreview;

    /**
     * Set by setDocument after an edit. It is cleared by a successful doSaveAll and by the
     * file-open command, and checked by doSaveAllBeforeClose.
     */
    private boolean molEdited;

    /** Holds value of property oldMarkedCell. */
    private int oldMarkedCell = -1;

    /** Holds value of property oldMarkedAtom. */
    private int oldMarkedAtom = -1;

    /**
     * Evaluated during field initialisation. Without user settings it is true; otherwise
     * Boolean.parseBoolean turns a missing or non-true property into false.
     */
    private boolean atomMarkAndHighlightEnabled =
            (userSettings == null) ? true : Boolean.parseBoolean(userSettings.getProperty("viewAtomMarkEnabled"));

    /**
     * Returned by getMarkedAtom when no cell is selected or the selected cell is not visible.
     */
    public static final int NO_MARK = -1;
    
    /**
     * Creates a view panel.
     *
     * @param dim cleanDim (3|2)
     *
     */

    public ViewPanel(Component parent, int dim, UserSettings settings) {
        super(parent, settings);
        // The license check runs first, so a failed check stops construction before any actions or
        // counters change.
        LicenseHandler.getInstance().checkLicense("Marvin Beans");
        // importEnabled still holds its initial true here; molInit may later disable paste through
        // the importEnabled parameter.
        getCommonActions().getPasteAction().setEnabled(importEnabled);

        total++;
        live++;

        setCleanDim(dim);
        if (dim == 3) {
            // For 3D, the bits in mask 0x38 are cleared and 0x18 is set, without saving but with
            // menu update. For instance, 0x3F becomes 0x07 | 0x18 = 0x1F.
            setDispopts((getDispopts() & ~0x38) | 0x18, false, true);
        }

        // initActions must precede addActionListenerToMyActions, which loops over the
        // navigationActions created there.
        initActions();
        initTransient();

        addActionListenerToMyActions(this);

        // Replaces the first navigation-mode cursor with the move image.
        navmodeCursors[ 0 ] = super.loadCursor("move_32x32.png");

        selected = -1;
        // Each resize is recorded as the last view frame size. The listener reads the window
        // ancestor, so it relies on the panel sitting inside a window when resized.
        addComponentListener(createComponentListener());
        addActionListener(clearStateOnOpenAction);
    }

    private ComponentListener createComponentListener() {
        return new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    Window parent = SwingUtilities.getWindowAncestor(ViewPanel.this);
                    userSettings.setLastViewFrameSize(parent.getSize());
                }
            };
    }

    /**
     * Detached ViewPanel or ViewPanel created explicitly in code.
     *
     */

    public ViewPanel(Window f, MolPanel parentp, int dim, Properties props) {
        // Delegates with null settings, then applies the given properties and forces detachable
        // off. molFrame0 is later handed to the view handler in molInit.
        this(parentp, dim, null);
        setProperties(props);
        setDetachable(false);
        molFrame0 = f;
        selected = -1;
    }

    public TableSupport getTableSupport() {
        // Created lazily once and reused by later calls.
        if (tableSupport == null)
            tableSupport = TableSupportCreator.create(this);

        return tableSupport;
    }

    public String getAppletInfo() {
        return "MarvinView " + mver
            + ", (C) 1998-2021 Example Software Ltd.";
    }

    public String getProgName() {
        return "MarvinView";
    }

    public String getHelpZipName() {
        return "mview-javahelp";
    }
    
    @Override
    protected String getHelpPropertyName() {
        return "viewHelp";
    }

    //////////////////////////////////////////////////////////////////
    //
    // Reads the applet parameters from `this'.
    //

    protected void molInit() throws Throwable {
        // Child components are removed and action groups reset before the superclass
        // reinitialises, so repeated calls start from an empty panel.
        removeAll();
        cleanupActionGroups();
        super.molInit();
        // Defaults that the parameters below may override; rows 0 and cols 1 apply when neither
        // parameter is given.
        rows = 0;
        cols = 1;
        winScale = 26.4;

        String s;

        //
        // Parse optional `molbg' parameter.
        //

        if ((s = getParameter("molbg")) != null &&
                s.length() != 0 && s.charAt(0) == '#') {
            // Only a value starting with '#' is parsed, and the text up to the first comma is
            // dropped; the rest is a comma list of cell:color entries. For
            // "#ffffff,0:#ff0000,3:#0000ff", cell 0 gets red and cell 3 blue. Entries without ':'
            // are skipped.
            int i = s.indexOf(',');

            if (i >= 0) {
                s = s.substring(i + 1);
            }

            StringTokenizer st = new StringTokenizer(s, ",");

            while (st.hasMoreTokens()) {
                String def = st.nextToken();
                i = def.indexOf(':');

                if (i < 0) {
                    continue;
                }

                // A non-numeric cell or a bad color leaves molInit as a NumberFormatException,
                // since molInit declares Throwable.
                int icell = Integer.parseInt(def.substring(0, i));
                Color bg = Color.decode(def.substring(i + 1));

                if (molbgMap == null) {
                    molbgMap = new HashMap<Integer, Color>();
                }

                // A later entry for the same cell replaces an earlier one; getMolbg(dim, icell)
                // consults this map before the shared background.
                molbgMap.put(new Integer(icell), bg);
            }
        }

        //
        // Parse optional `winScale' parameter.
        //

        if ((s = getParameter("winScale|mag")) != null) {
            // Double.valueOf throws on malformed text, which aborts molInit.
            winScale = Double.valueOf(s);
        }

        //
        // Parse optional `tabScale' parameter.
        //

        if ((s = getParameter("tabScale")) != null) {
            // A positive value fixes the common tab scale. While it stays at or below 0,
            // getTabScale(int) falls back to per-cell best scales.
            tabScale = Double.valueOf(s);
        }

        if ((s = getParameter("autoTabScale")) != null) {
            autoTabScale = isTrue(s);
        }

        //
        // Read optional `rows' and `cols' applet parameters.
        //

        if ((s = getParameter("rows")) != null) {
            rows = Integer.parseInt(s);
        }

        if ((s = getParameter("cols")) != null) {
            cols = Integer.parseInt(s);
        }

        if ((s = getParameter("border")) != null) {
            setBorderWidth(Integer.parseInt(s));
        }

        if ((s = getParameter("borderColor")) != null &&
                s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setBorderColor(c);
        }

        //
        // Read optional `selectable' applet parameter.
        //

        if ((s = getParameter("selectable")) != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; every other string
            // disables selection.
            selectable = Boolean.valueOf(s);
        }

        if ((s = getParameter("editable")) != null) {
            // setEditable updates the structure editing action, which exists because the
            // constructor ran initActions.
            setEditable(Integer.parseInt(s));
        }

        if ((s = getParameter("importEnabled")) != null) {
            importEnabled = Boolean.valueOf(s);
            // Paste follows the parameter, and callback reports the same flag through
            // isImportEnabled.
            getCommonActions().getPasteAction().setEnabled(importEnabled);
        }

        //
        // Read optional `draggable' parameter.
        //

        if ((s = getParameter("draggable")) != null) {
            setDraggable(Boolean.valueOf(s));
        }

        if ((s = getParameter("selectedIndex")) != null) {
            setSelectedCellIndex(Integer.parseInt(s));
        }

        //
        // Read optional `animSync' applet parameter.
        //

        animSynchronized = false;

        if ((s = getParameter("animSync")) != null) {
            animSynchronized = Boolean.valueOf(s);
        }

        if ((s = getParameter("background|bgcolor")) != null
                && s.length() != 0
                && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setBackground(c);
        }

        // An absent transferButtonVisible is recorded as "true", so later readers of the property
        // see an explicit value.
        if (getParameter("transferButtonVisible") == null) {
            changeProperty("transferButtonVisible", "true");
        }

        // Either branch ends in setCarbonVisibility, which also persists the value to user
        // settings.
        if ((s = getParameter("viewCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }

        if ((s = getParameter("viewLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        //
        // Set helpURL
        //

        defaultHelpURL = new URL(HELP_URL);
        // The help address is kept both as the default help URL and under the viewHelp key
        // returned by getHelpPropertyName.
        userSettings.setProperty("viewHelp", HELP_URL);

        //
        // Create viewHandler
        //

        String vhname = null;
        // The viewHandler parameter has the form name or name:args. For "Foo:a,b" the module name
        // becomes Foo and args becomes a,b; without the parameter, GridBagView is used with null
        // args.
        String args = null;
        s = null;
        if ((vhname = getParameter("viewHandler")) != null) {
            int i = vhname.indexOf(':');

            if (i >= 0) {
                args = vhname.substring(i + 1);
                s = vhname.substring(0, i);
            } else {
                s = vhname;
            }
        } else {
            s = "GridBagView";
        }

        boolean createvh = true;

        MDocStorage docStorage = null;
        SequentialScheduler scheduler = null;
        int endRecordIndex = Integer.MAX_VALUE;

        // A handler from an earlier molInit hands over its storage, its fetcher's scheduler and
        // its end record index, and is then destructed. It is replaced only when a name was given
        // that differs from its current name and arguments; otherwise the same object is
        // re-initialised below.
        if (viewHandler != null) {
            docStorage = viewHandler.getStorage();
            RecordFetcher oldrf = viewHandler.getRecordFetcher();
            scheduler = oldrf.getScheduler();
            endRecordIndex = oldrf.getEndRecordIndex();

            viewHandler.destruct();

            createvh = (vhname != null &&
                        !vhname.equals(viewHandler.getNameAndArgs()));
        }

        if (createvh) {
            // A first creation gets an empty storage. A replacement keeps the previous storage, so
            // loaded documents survive the handler change.
            if (docStorage == null) {
                docStorage = new MDocStorage(0);
            }

            // The class is loaded by its name prefixed with view.swing. and constructed with
            // (String, MDocStorage, SequentialScheduler, int). When no handler existed, the
            // scheduler is null and the end index is Integer.MAX_VALUE.
            viewHandler = (ViewHandler) MarvinModule.load("view.swing." + s,
                                                          new Class[]{ String.class, MDocStorage.class, SequentialScheduler.class, int.class },
                                                          new Object[]{ args, docStorage, scheduler,
                                new Integer(endRecordIndex) },
                                                          this);
        }

        // init binds the handler to this panel and to the detached window, if any, before the
        // record count is read.
        viewHandler.init(this, molFrame0);

        //
        // startLoad signals that the initial molecules are still to be
        // loaded.
        //

        startLoad = true;

        //
        // Read `detachable' applet parameter.
        //

        if ((s = getParameter("detachable")) != null) {
            setDetachable(Boolean.valueOf(s));
        }

        //
        // Read initial molecules.
        //

        int nrec = viewHandler.getNumRecords();

        // spin applies to every cell through index -1; the spin<i> and script<i> parameters below
        // refine single records.
        if ((s = getParameter("spin")) != null) {
            double[] spin = readSpin(s);

            setSpin(-1, spin);
        }

        // Per-record parameters are scanned only for records the handler already reports.
        if (nrec > 0) {
            for (int i = 0; i < nrec; i++) {
                if ((s = getParameter("spin" + i)) != null) {
                    double[] spin = readSpin(s);

                    setSpin(i, spin);
                }

                if ((s = getParameter("script" + i)) != null) {
                    setScript(i, s);
                }
            }

            // A plain script parameter is used for record 0 only when no script0 was set.
            // setScript writes into molStrings, which initMolArrays must already have sized.
            if ((rasmolScripts == null || rasmolScripts[ 0 ] == null)
                    && (s = getParameter("script")) != null) {
                setScript(0, s);
            }
        }

        // visibleCells acts only when the storage has no document source. A GridBagLayout size
        // limit surfaces here as an ArrayIndexOutOfBoundsException.
        try {
            visibleCells(true);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Only the exception with message "512" is reported. In every case molInit returns
            // early, skipping the display option event and the save menu update.
            if (ex.getMessage().equals("512")) {
                getErrorDisplay().error(
                        "Cannot display molecule cell(s) due to a limitation in the Java class library.\n" +
                        "The number of cells or data fields is probably too large for the GridBagLayout class to handle.\n",
                        ex);
            }

            return;
        }

        fireDispoptsChange(0);

        // The save menu depends on the cell count, which the handler now knows.
        updateSaveAsMenu();
    }

    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    protected void checkReadEnableActions(boolean v) {
        // We don't need to do anything!
    }

    /**
     * Resets the per-load arrays. molStrings gets one slot per record, and selections and scripts
     * are dropped so they cannot apply to the new records.
     */
    public void initMolArrays(int nrec, int nm) {
        //
        // Read `mol' applet parameter.
        //

        molString = getParameter("mol");

        molStrings = new String[ nrec ];

        moleculeSelections = null;

        rasmolScripts = null;
    }

    /**
     * Reads the selection and set parameters of record i into storage. Set numbers 0..63 are
     * tried; for i = 2 and set 5, the keys are set2.5 or atomSet2.5 for atoms and bondSet2.5 for
     * bonds.
     */
    public void setAtomAndBondSets(int i) {
        MDocStorage ds = viewHandler.getStorage();

        String s;
        if ((s = getParameter("selection" + i)) != null) {
            ds.setSelectedAtoms(i, null, s);
        }

        for (int setSeq = 0; setSeq <= 63; setSeq++) {
            String ss = String.valueOf(i) + '.' + setSeq;

            s = getParameter("set" + ss + '|' + "atomSet" + ss);

            if (s != null) {
                ds.setAtomSetSeq(i, null, s, setSeq);
            }
        }
        for (int setSeq = 0; setSeq <= 63; setSeq++) {
            String ss = String.valueOf(i) + '.' + setSeq;

            s = getParameter("bondSet" + ss);

            if (s != null) {
                ds.setBondSetSeq(i, null, s, setSeq);
            }
        }
    }

    /**
     * The initial strings are loaded only once, on the first call that is not a stop while
     * startLoad is set. Both fields are cleared first, so a repeated call cannot load them again.
     */
    public void startstop(boolean stopped) {
        String[] mstrs = molStrings;
        String mstr = molString;

        if (startLoad && !stopped && mstrs != null) {
            //
            // Read initial molecules from the `mol' applet parameters.
            //

            molStrings = null;
            molString = null;

            // The record count becomes the string count when there are more strings than records
            // or any string is non-null. For example, 3 records and [null, "x"] set it to 2.
            if (mstrs.length > viewHandler.getNumRecords()
                    || !isEmpty(mstrs)) {
                viewHandler.setNumRecords(mstrs.length);
            }

            if (mstr != null) {
                MDocStorage ds = viewHandler.getStorage();
                // With a shared mol string, storage is filled with null documents, so
                // molLoaderFinished finds empty records to receive the molecules.
                ds.fillWithNulls();
            }

            if (mstr != null || mstrs.length > 0) {
                // Atom and bond set parameters are applied before loading, so they target the
                // records the loaders fill.
                for (int i = 0; i < viewHandler.getStorage().getSize(); i++) {
                    setAtomAndBondSets(i);
                }
            }

            for (int i = 0; i < mstrs.length; i++) {
                if (mstrs[ i ] != null) {
                    // Each non-null string is loaded into its own record. The shared string goes
                    // under id -1 and is distributed by molLoaderFinished.
                    startLoader(mstrs[ i ], null, i, false);
                }
            }

            if (mstr != null) {
                startLoader(mstr, null, -1L, false);
            }

            startLoad = false;
        }

        // The superclass and any open sketchers are started or stopped after the initial load is
        // scheduled.
        super.startstop(stopped);

        if (skbridge != null) {
            skbridge.startStopSketchers(stopped);
        }
    }

    /**
     * True for an all-null or zero-length array.
     */
    private static boolean isEmpty(String[] mstrs) {
        boolean empty = true;
        for (String mstr : mstrs) {
            empty &= (mstr == null);
        }
        return empty;
    }

    public boolean isDetachable() {
        return detachable;
    }

    /**
     * The fire call receives the old and new values as boxed Booleans. The handler is updated only
     * when it exists; the detached constructor calls this after this(...), which does not create it.
     */
    public void setDetachable(boolean b) {
        Boolean old = detachable;
        Boolean val = b;

        detachable = b;
        if (viewHandler != null) {
            viewHandler.setDetachable(b);
        }

        changeListeners
                .firePropertyChange("detachable", old, val);
    }

    /** Change cell layout. */

    public void setWinmode(int mode, int icell) {
        viewHandler.setWinmode(mode, icell);
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mousePressed(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }

        // A release over a cell button is forwarded, so the handler can act on that button.
        if (ev.getSource() instanceof MolButton) {
            MolButton b = (MolButton) ev.getSource();
            viewHandler.mouseReleasedOver(b);
        }
    }

    /**
     * Opens MarvinSpace with the current molecules.
     */

    @Deprecated
    public void doOpenMSpace() {
      // Errors, including those thrown by the viewer callback, are shown in the error display
      // instead of propagating.
      try {
        openMSpace();
      } catch (Throwable th) {
        getErrorDisplay().error("Error opening MarvinSpace", th);
      }
    }

    /**
     * When nothing is selected and exactly one cell exists, cell 0 is used. With no selection
     * among several cells, or without a primary molecule, an error dialog appears instead of the
     * source editor.
     */
    public void doSource() {
        int icell = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            doc = getDocument(0);
        }

        Molecule mol = doc != null ? doc.getPrimaryMolecule() : null;

        if (icell < 0 || mol == null) {
            showNoCellSelectedError();
        } else {
            editSource(doc, icell, getPainter(icell));
        }
    }

    public void doCopy() {
        doCopy("default");
    }

    public void doCut() {
    }

    public void doCopySMILES() {
        doCopy("smiles");
    }

    public void doCopyAs() {
        doCopy("dialog");
    }

    public void doCopyAsOLEDirect() {
        doCopy("Marvin Object (OLE)");
    }

    /**
     * Copies the document of the resolved cell in the given format key, and does nothing when no
     * document is found. The hourglass is cleared in finally, and a SecurityException is reported
     * as a firewall error.
     */
    private void doCopy(String fmt) {
        int icell = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            doc = getDocument(0);
        }

        if (doc != null) {
            beginHourglass();
            try {
                setMClipboardMol(doc,
                                 viewHandler.getMolPainter(icell),
                                 fmt);
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
            } finally {
                endHourglass();
            }
        }
    }

    /**
     * Paste needs a resolved cell. The clipboard molecule replaces the record through setM, and
     * each paste listener receives a one-element array holding its document, plus the target cell.
     */
    public void doPaste() {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        if (icell >= 0) {
            beginHourglass();
            try {
                Molecule m = getMClipboardMol();

                if (m != null) {
                    setM(icell, m);

                    MDocument[] docs = { m.getDocument() };

                    for (int i = 0; i < pasteListeners.size(); i++) {
                        pasteListeners.get(i)
                                .mdocsPasted(docs, icell);
                    }
                }
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
            } finally {
                endHourglass();
            }
        }
    }

    public Object getFindTextAsObject() {
        return findTextModule;
    }

    private void doFind() {
        // The find module is created on first use and kept. Its listener enables Find Again only
        // for a non-empty word and repaints the cell text after each change of the search word.
        if (findTextModule == null) {
            findTextModule = new FindText();
            findTextModule.setViewHandler(viewHandler);
            findTextModule.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent ev) {
                        String key = ev.getPropertyName();
                        Object val = ev.getNewValue();

                        if (key.equals("word")) {
                            getFindAgainAction().setEnabled(!val.equals(""));
                            viewHandler.repaintText();
                        }
                    }
                });
        }

        // The parent window is set on every call, because the panel may sit in a different window
        // than before.
        findTextModule.setParent(SwingUtilities.getWindowAncestor(this));
        findTextModule.show();
    }

    private void doFindAgain() {
        // Without a prior search, Find Again opens the find dialog instead.
        if (findTextModule == null) {
            doFind();
        } else {
            findTextModule.findAgain();
        }
    }

    /**
     * With no resolved cell (-1), every record is aromatized and all cells are refreshed.
     * Otherwise only that cell's record and field change, and the cell is refreshed only when
     * visible. A message from storage appears as a warning dialog.
     */
    public void doAromatize(boolean v) {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        beginHourglass();
        try {
            String[] msg = new String[ 1 ];
            MDocStorage ds = viewHandler.getStorage();

            boolean r;
            if (icell == -1) {
                r = ds.aromatizeAll(v, getUserSettings().getAromatizeMethod(), msg);
                if (r) {
                    viewHandler.visibleCells(true);
                }
            } else {
                int irec = viewHandler.recordIndexFromMolCellIndex(icell);
                String key = viewHandler.fieldKeyFromMolCellIndex(icell);

                r = ds.aromatize(irec, key, v, getUserSettings().getAromatizeMethod(), msg);
                if (r && getVisibleCellIndex(icell) != -1) {
                    viewHandler.setVisibleCell(icell);
                }
            }

            if (r) {
                viewHandler.repaintMolComponent(icell);
            }

            if (msg[ 0 ] != null) {
                JOptionPane.showMessageDialog(this, msg[ 0 ],
                                              "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Sets the method first, so the aromatization that follows and the method menu both use it.
     */
    public final void doAromatizeMethod(int method) {
        setAromatizeMethod(method);
        doAromatize(true);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // ACTIONS: Tools menu
    //
    public JMenu addViewToolsMenu(Container parentMenu) {
        // Plugins with a non-empty group go into a submenu created the first time that group
        // appears and kept in subMenuMap, so equal group names share one submenu. Other plugins go
        // straight into the Tools menu, and a separator follows each plugin whose flag is set.
        JMenu result = intPluginTools(parentMenu);
        HashMap<String, JMenu> subMenuMap = new HashMap<String, JMenu>();

        for (int i = 0; (pluginActions != null)
                        && (i < pluginActions.length); i++) {
            if ((pluginGroups[ i ] != null)
                    && !pluginGroups[ i ].equals("")) {
                if (!subMenuMap.containsKey(pluginGroups[ i ])) {
                    JMenu subMenu = new JMenu(pluginGroups[ i ]);

                    subMenu.setMnemonic(pluginGroupMnemonics[ i ]);
                    result.add(subMenu);
                    subMenuMap.put(pluginGroups[ i ], subMenu);
                }

                subMenuMap.get(pluginGroups[ i ]).add(pluginActions[ i ]);

                if (pluginSeparators[ i ]) {
                    subMenuMap.get(pluginGroups[ i ]).addSeparator();
                }
            } else {
                result.add(pluginActions[ i ]);
            }
        }

        return result;
    }

    private JMenu intPluginTools(Container parentMenu) {
        // Without plugins no menu is created, and null is returned.
        if (!pluginsAvailable()) {
            return null;
        }

        initPluginActions();
        toolsMenu = createMenuG("tools");
        if (parentMenu != null) {
            parentMenu.add(toolsMenu);
        }
        toolsMenu.setName("tools");

        return toolsMenu;
    }

    /**
     * Returns false only when the progress dialog of a single-cell clean was cancelled. Cleaning
     * all cells repaints every cell unconditionally but refreshes the visible cells only on
     * success.
     */
    boolean clean0(int cellIndex, int dim, boolean usepm) {
        int icell = cellIndex;
        boolean canceled = false;

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        beginHourglass();
        try {
            String[] msg = new String[ 1 ];
            MDocStorage ds = viewHandler.getStorage();

            String opts = getCleanOpts(dim);

            boolean r;
            if (icell == -1) {
                r = ds.cleanAll(dim, opts, null, msg);

                viewHandler.repaintMols();

                if (r) {
                    viewHandler.visibleCells(true); // displayed coord.
                }
                // from MDocStorage.clean may have changed
            } else {
                int irec = viewHandler.recordIndexFromMolCellIndex(icell);
                String key = viewHandler.fieldKeyFromMolCellIndex(icell);

                // A progress dialog is shown only for single-cell cleaning, and only when usepm is
                // set.
                MProgressMonitor pm = usepm ?
                        new MDialogProgressMonitor(this, "Cleaning...") : null;
                r = ds.clean(irec, key, dim, opts, pm, msg);

                if (r && getVisibleCellIndex(icell) != -1) {
                    // reset the center of the cleaned molecule
                    try {
                        // After a successful clean, the cell's center is recomputed from the
                        // document, since cleaning moves the coordinates.
                        MDocument d = ds.getDoc(irec, key);
                        DPoint3 o = d.calcCenter();
                        viewHandler.setMolCenter(icell, o);

                        viewHandler.setVisibleCell(icell);
                    } catch (MDocStorage.RecordUnavailableException ex) {
                        getErrorDisplay().error("Cannot clean molecule in non-existent record",
                                                ex);
                    } catch (IOException ex) {
                        getErrorDisplay().error("Cannot clean molecule in non-existent record",
                                                ex);
                    }
                }

                canceled = pm != null && pm.isCanceled();
            }

            if (r) {
                viewHandler.repaintMolComponent(icell);
            }

            if (msg[ 0 ] != null) {
                JOptionPane.showMessageDialog(this, msg[ 0 ],
                                              "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
        return !canceled;
    }

    public void doRegenBonds() {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        if (icell >= 0) {
            regenBonds(icell);
        } else {
            showNoCellSelectedError();
        }
    }

    public void doHydrogenize(boolean v) {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        beginHourglass();

        // The boolean becomes the command string that hydrogenize compares against.
        String s = v ? "hydrogenize" : "dehydrogenize";
        try {
            hydrogenize(s, icell);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doClean(int dim) {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        // icell may remain -1; cleanActionPerformed receives it as it is.
        cleanActionPerformed(dim, icell);
    }

    public void doClean2dWedgeBonds() {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        // Wedge cleaning needs a concrete cell, so unlike the other clean commands it has no
        // all-cell case.
        if (icell < 0) {
            getErrorDisplay().error("No selected cell",
                                    new Exception("No selected cell"));
            return;
        }

        MDocument mdoc = getDocument(icell);
        if (mdoc != null) {
            Molecule m = mdoc.getPrimaryMolecule();
            clean2dWedgeBonds(icell, m);
        } else {
            getErrorDisplay().error("No selected cell",
                                    new Exception("No selected cell"));
        }
    }

    public void doResetView() {
        int selectedCell =  getSelectedCellIndex();
        // Without a selection, every existing canvas is reset; with one, only the selected cell's
        // canvas is reset.
        if (selectedCell < 0) {
            int molCount = getMolCount();
            for (int i = 0; i < molCount; i++) {
                ViewCanvas canvas = getCanvas(i);

                if (canvas != null) {
                    canvas.resetView();
                }
            }
        } else {
            ViewCanvas canvas = selectedCell >= 0 ? getCanvas(selectedCell) : null;

            if (canvas != null) {
                canvas.resetView();
            }
        }
    }

    public void doMsketch() {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        // The sketcher opens for the selected cell, or for cell 0 when it is the only cell.
        if (icell >= 0) {
            launchSketcher(icell);
        } else {
            showNoCellSelectedError();
        }
    }

    /**
     * Starting or stopping happens only when the current state differs from the request. Stopping
     * passes -icell-1, so cell 3 becomes -4. The menu items are refreshed afterwards for the cell.
     */
    public void doStartrot(boolean start) {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        boolean animated = false;
        if (icell >= 0) {
            animated = isAnimated(icell);
        }

        if (start && !animated) {
            if (icell >= 0) {
                animate(icell);
            } else {
                showNoCellSelectedError();
            }
        } else if (!start && animated) {
            if (icell >= 0) {
                animate(-icell - 1);
            } else {
                showNoCellSelectedError();
            }
        }

        // swap play pause operation

        if (icell >= 0) {
            setAnimated(icell, getAnimLength(icell));
        }
    }

    public void doRewind() {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        // Stops through the negative index form before rewinding the canvas to the first frame.
        animate(-icell - 1);
        ViewCanvas canv = (icell >= 0) ? getCanvas(icell) : null;
        if (canv != null) {
            canv.rewind();
        } // rewind the animation to the first frame
    }

    public void doQuantSpin() {
        int icell = getSelectedCellIndex();

        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
        }

        // Quantized spin applies only to an animated cell; isAnimated is true only when the
        // animator exists.
        if (icell >= 0 && isAnimated(icell)) {
            animator.quantSpin(icell);
        }
    }

    /**
     * The dialog returns the chosen index, which PrintTarget.valueByIndex maps back to a target.
     */
    private PrintTarget selectPrintDevice() {
        final String titleAndMessage = "Print Device"; // titleAndMessage is both a message and a title.
        final String[] selectOptions = PrintTarget.targets();
        final String initialOption = PrintTarget.getDefaultTargetName();

        int choosedValueIndex = MessagePanel.showOptionDialog(this,
                titleAndMessage,
                titleAndMessage,
                selectOptions,
                initialOption);
        return PrintTarget.valueByIndex(choosedValueIndex);
    }


    /**
     * On the event dispatch thread, printing runs on a new thread so the UI stays responsive;
     * elsewhere it runs directly. The catches cover creating and initialising the control, and
     * cover doPrint only when it runs on the calling thread. An unknown target reaches the generic
     * catch as an IllegalStateException.
     */
    private void generalPrint(PrintTarget device,
                              PrintMode mode) {

        try {
            final PrintControl printControl = getPrintControl(device, mode);

            if (SwingUtilities.isEventDispatchThread()) {
                final Runnable printingJob = new Runnable() {
                        public void run() {
                            printControl.doPrint();
                        }
                    };
                new Thread(printingJob).start();
            } else {
                printControl.doPrint();
            }
        } catch (CancelPrintException cpx) {
            getErrorDisplay().error("interrupted printing", cpx);
        } catch (Exception e) {
            getErrorDisplay().error("Printing Job has failled.", e);
        }
    }

    /**
     * Maps the target to its cached control, then lets the control prompt for its settings in the
     * given mode before printing.
     */
    private PrintControl getPrintControl(PrintTarget printTarget,
                                         PrintMode printMode)
            throws CancelPrintException {
        PrintControl printControl;
        if (PrintTarget.PRINTER.equals(printTarget)) {
            printControl = getDevicePrintControl();
        } else if (PrintTarget.PDF.equals(printTarget)) {
            printControl = getPDFPrintControl();
        } else if (PrintTarget.PREVIEW.equals(printTarget)) {
            printControl = getPreviewPrintControl();
        } else {
            throw new IllegalStateException("No such control for " + printTarget);
        }

        // asks printMode and initializes the printControl
        printControl.initSettings(printMode);

        return printControl;
    }

    private PrintControl getPreviewPrintControl() {
        if (printPreview == null) {
            printPreview = new PrintPreview(this);
        }

        return printPreview;
    }

    private PrintControl getPDFPrintControl() {
        if (printToPdf == null) {
            printToPdf = new Print2Pdf(this);
        }

        return printToPdf;
    }

    /**
     * The device control also receives the user settings, and its creation is declared to possibly
     * cancel printing by throwing.
     */
    private PrintControl getDevicePrintControl() throws CancelPrintException {
        if (print == null) {
            print = new Print2Device(this, userSettings);
        }

        return print;
    }

    /**
     * The three print commands differ only in mode: all pages, the visible page, or the selected
     * cell.
     */
    public void doPrintAll() {
        generalPrint(selectPrintDevice(),
                     PrintMode.MULTI_PAGE);
    }

    public void doPrintVisible() {
        generalPrint(selectPrintDevice(),
                     PrintMode.SINGLE_PAGE);
    }

    public void doPrintCell() {
        generalPrint(selectPrintDevice(),
                     PrintMode.SINGLE_CELL);
    }

    /**
     * Prompts only when something was edited. Yes saves everything, no returns NOT_SAVED, and any
     * other answer, such as closing the dialog, returns CANCELLED.
     */
    public FileSaveResult doSaveAllBeforeClose() {
        if (molEdited) {
            switch (showSaveOnCloseDialog(RESOURCES)) {
                case JOptionPane.YES_OPTION:
                    return doSaveAll();
                case JOptionPane.NO_OPTION:
                    return FileSaveResult.NOT_SAVED;
                default:
                    return FileSaveResult.CANCELLED;
            }
        }
        return FileSaveResult.NOT_SAVED;
    }

    /**
     * A successful save of all records clears the edited flag; any other result keeps it.
     */
    public FileSaveResult doSaveAll() {
       FileSaveResult saveResult = saveWithStorageHandler(new SelectableStorageHandler(viewHandler.getStorage()));
       if (saveResult == FileSaveResult.SAVED) {
           molEdited = false;
       }
       return saveResult;
    }

    /**
     * Saves with a FileSaver using the user's default format, byte order mark choice and advanced
     * flag. After SAVED, the chosen file, save directory, advanced flag and format are remembered
     * for the next save. Every exception maps to IO_ERROR with an error dialog, and global GUI
     * properties are included only when getSaveGlobalGUIProperties is set.
     */
    private FileSaveResult saveWithStorageHandler(StorageHandler storageHandler) {
        FileSaveResult saveResult = null;
        beginHourglass();
        try {
            FileSaver fs = new FileSaver(false,
                getUserSettings().isSaveBOM() ? FileSaver.WriteBOM.ON : FileSaver.WriteBOM.OFF);
            fs.setFormat(userSettings.getDefaultSaveFormat());
            MPropertyContainer mpc = getSaveGlobalGUIProperties()
                    ? getGlobalGUIProperties() : null;
            fs.setAdvanced(userSettings.isAdvancedSave());
            saveResult =
                    fs.saveStorage(storageHandler, getFile(),
                    SwingUtilities.getWindowAncestor(this), mpc);
            if (saveResult == FileSaveResult.SAVED) {
                File savedFile = fs.getFile();
                setFile(savedFile);
                setSaveCwdToUserSettings(savedFile);
                userSettings.setAdvancedSave(fs.isAdvanced());
                userSettings.setDefaultSaveFormat(fs.getFormat());
                
            }
        } catch (IOException ioe) {
            saveResult = FileSaveResult.IO_ERROR;
            getErrorDisplay().error("Some I/O exception has happened. We can not finish the saving process." , ioe);
        } catch (MDocStorage.RecordUnavailableException rue) {
            saveResult = FileSaveResult.IO_ERROR;
            getErrorDisplay().error("We could not read the input source properely.", rue);
        } catch (Exception e) {
            saveResult = FileSaveResult.IO_ERROR;
            getErrorDisplay().error("An error has happenned.", e);
        } finally {
            endHourglass();
        }
        return saveResult;
    }

    /**
     * A selected cell, or the only cell (which is selected first), is saved alone. Otherwise an
     * InputChooser asks which structures to save, and only a returned value of 0 proceeds with the
     * chosen indices.
     */
    public void doSaveSelected() {
        if ((selected >= 0) || ((selected < 0) && (viewHandler.getStorage().getSize() == 1))) {
            if (selected < 0) {
                setSelectedCellIndex(0);
            }
            saveWithStorageHandler(new SelectableStorageHandler(viewHandler.getStorage(), new int[]{selected}));
        } else {
            InputChooser ic = new InputChooser(SwingUtilities.getWindowAncestor(this), getFile(), false, false);
            ic.setVisible(true);
            if (0 == ic.getValue().intValue()) {
                int[] indices = ic.getSelectedStructureIndicies();
                saveWithStorageHandler(new SelectableStorageHandler(viewHandler.getStorage(), indices));
            }

        }

    }

    public void saveMolfile(File f, Molecule mol, String opts) {
        setFile(f);
        saveWithStorageHandler(new ArrayStorageHandler(mol));
    }

    /**
     * Only turning drag-to-spin off does anything: it stops the spin of the resolved cell if that
     * cell is animated.
     */
    public void doSetDragToSpin(boolean v) {
        if (!v) {
            int icell = getSelectedCellIndex();

            if (icell < 0 && getMolCount() == 1) {
                icell = 0;
            }

            final MViewAnimator animator = getAnimator();
            if (icell >= 0 && isAnimated(icell)) {
                animator.stopSpinAt(icell);
            }
        }
    }

    /**
     * Each page command acts only on the selected cell's canvas and does nothing without a
     * selection. The fit commands also repaint afterwards.
     */
    public void doFitPageWidth() {
        final int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.fitPageWidth();

                canvas.repaint();
            }
        }
    }

    /**
     * Fire on the current ViewCanvas associated with the current cell.
     */
    public void doFitPageHeight() {
        final int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.fitPageHeight();

                canvas.repaint();
            }
        }
    }

    /**
     * Fire on the current ViewCanvas associated with the current cell.
     */
    public void doFitPage() {
        final int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.fitPage();

                canvas.repaint();
            }
        }
    }

    /**
     * Fire on the current ViewCanvas associated with the current cell.
     */
    public void doPreviousPage() {
        final int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            final ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.previousPage();
            }
        }
    }

    /**
     * Fire on the current ViewCanvas associated with the current cell.
     */
    public void doNextPage() {
        final int selectedCell = getSelectedCellIndex(); 
        if (selectedCell >= 0) {
            final ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.nextPage();
            }
        }
    }

    /**
     * Fire on the current ViewCanvas associated with the current cell.
     */
    public void doFirstPage() {
        final int selectedCell = getSelectedCellIndex(); 
        if (selectedCell >= 0) {
            final ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.firstPage();
            }
        }
    }

    /**
     * Fire on the current ViewCanvas associated with the current cell.
     */
    public void doLastPage() {
        final int selectedCell = getSelectedCellIndex(); 
        if (selectedCell >= 0) {
            final ViewCanvas canvas = getCanvas(selectedCell);

            if (canvas != null) {
                canvas.lastPage();
            }
        }
    }

    /**
     * Opens a dialog bound to the selected cell's document, its canvas and this panel, so the user
     * can pick a page number.
     */
    public void doGoToPageFromMenu() {
        final int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            final ViewCanvas canvas = getCanvas(selectedCell);
            final IntegerDialog intDialog = new IntegerDialog();
            intDialog.setDocument(canvas.getDocument());
            intDialog.setViewPanel(this);
            intDialog.setViewCanvas(canvas);
            intDialog.show();
        }
    }

    public void doGoToPage() {

    }

    /**
     * An index below 0 means there is no usable molecule. An OutOfMemoryError during export is
     * reported with a hint to lower the scale.
     */
    public void doSaveImage() {
        int selectedCellIndex = defineSelectedCellIndexForSavingImage();

        if (selectedCellIndex < 0) {
            showNoCellSelectedError();
        } else {
            try {
                if (showSaveImageFileChooser()) {
                    saveImage(selectedCellIndex);
                }
            } catch (OutOfMemoryError ome) {
                getErrorDisplay().error("The JVM has run out of memory. Try lower the scale.", ome);
            } catch (Exception e) {
                getErrorDisplay().error(e);
            }
        }
    }

    /**
     * With exactly one cell, the selection is forced to 0 as a side effect. The index becomes -1
     * when the document has no primary molecule or that molecule is empty.
     */
    int defineSelectedCellIndexForSavingImage() {
        int selectedCellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();

        if (selectedCellIndex != 0 && getMolCount() == 1) {
            selectedCellIndex = 0;
            setSelectedCellIndex(0);
            doc = getDocument(0);
        }

        Molecule mol = doc != null ? doc.getPrimaryMolecule() : null;

        if (mol == null || mol.isEmpty()) {
            selectedCellIndex = -1;
        }

        return selectedCellIndex;
    }

    @Override
    protected MoleculeGraph getMolForImage(int cellindex) {
        return getDocument(cellindex).getMainMoleculeGraph();
    }

    /**
     * Builds export properties from a copy of the user settings, with imageScale set to the
     * painter's current scale, plus the molecule bounds. The save-global-properties flag is forced
     * true while the properties are read and then restored, so the panel's own setting is left as
     * it was.
     */
    protected Properties getMergedProperties(int cellindex) {
        MolPainter painter = getCanvas(cellindex).getPainter();
        Rectangle r = painter.getBoundsFor(getMolForImage(cellindex).getDocument());

        boolean tmp = getSaveGlobalGUIProperties();
        setSaveGlobalGUIProperties(true);

        UserSettings us = new UserSettings(getUserSettings());
        us.setProperty("imageScale",
                       String.valueOf(painter.getScale()));
        Properties p = ImageExportUtil.mergeProperties(us,
                                                       getGlobalGUIProperties(), r);

        setSaveGlobalGUIProperties(tmp);

        return p;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // ActionListener iplementation.
    //

    public void actionPerformed(ActionEvent ev) {
        // Commands are dispatched by prefix or exact name. Clean and plugin commands receive the
        // resolved cell, which may be -1, while vk* commands become key presses on the handler;
        // unknown commands are ignored.
        String cmd = ev.getActionCommand();
        if (cmd != null) {
            int icell = getSelectedCellIndex();
            if (icell < 0 && getMolCount() == 1) {
                icell = 0;
            }

            if (cmd.startsWith("clean2d-")) {
                cleanActionPerformed(2, icell);
            } else if (cmd.startsWith("clean3d-")) {
                cleanActionPerformed(3, icell);
            } // *** plugins ***
            else if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, icell);
            } else if (cmd.equals("vkDown")) {
                viewHandler.keyPressed(KeyEvent.VK_DOWN);
            } else if (cmd.equals("vkEnd")) {
                viewHandler.keyPressed(KeyEvent.VK_END);
            } else if (cmd.equals("vkEnter")) {
                viewHandler.keyPressed(KeyEvent.VK_ENTER);
            } else if (cmd.equals("vkHome")) {
                viewHandler.keyPressed(KeyEvent.VK_HOME);
            } else if (cmd.equals("vkLeft")) {
                viewHandler.keyPressed(KeyEvent.VK_LEFT);
            } else if (cmd.equals("vkPageDown")) {
                viewHandler.keyPressed(KeyEvent.VK_PAGE_DOWN);
            } else if (cmd.equals("vkPageUp")) {
                viewHandler.keyPressed(KeyEvent.VK_PAGE_UP);
            } else if (cmd.equals("vkRight")) {
                viewHandler.keyPressed(KeyEvent.VK_RIGHT);
            } else if (cmd.equals("vkUp")) {
                viewHandler.keyPressed(KeyEvent.VK_UP);
            }
        }
    }

    /**
     * Cycles the navigation mode group through indices 0, 1, 2 and back; for example, 2 becomes (2
     * + 1) % 3 = 0.
     */
    protected void nextTransformMode() {
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        ToggleButtonActionGroup a = actions.getNavmodeActions();
        int i = a.getSelectedIndex();

        a.setSelectedIndex((i + 1) % 3);
    }

    protected void repaintMols() {
        if (viewHandler != null) {
            viewHandler.repaintMols();
        }
    }

    ////////////////////////////////////////////////////////////////
    //
    // Get & set stuff ...
    //

    public MDocument[] getDocuments() {
        // First finds the last record whose cached document is non-empty, then returns records
        // 0..last. Trailing empty or uncached records are cut, while gaps keep their null or empty
        // entries; for [A, null, empty] the result is [A].
        int last = -1;
        MDocStorage ds = viewHandler.getStorage();

        for (int irec = 0; irec < viewHandler.getNumRecords(); irec++) {
            MDocument doc = ds.getCachedDoc(irec, null);
            if (doc != null && !doc.isEmpty()) {
                last = irec;
            }
        }

        MDocument[] docs = new MDocument[ last + 1 ];

        for (int irec = 0; irec < docs.length; irec++) {
            docs[ irec ] = ds.getCachedDoc(irec, null);
        }

        return docs;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }

    public void setVerticalScrollBarMaximum(int max) {
        viewHandler.setVerticalScrollBarMaximum(max);
    }

    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }

    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }

    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }

    /**
     * Sets the atom size in all molecule panels.
     */

    public void setAtomsize(double l) {
        // The shared size is set first. Each existing painter then receives it, walking the
        // records and their nm cells with icell = irec * nm + im.
        super.setAtomsize(l);

        if (viewHandler == null) {
            return;
        }

        for (int irec = 0; irec < viewHandler.getNumRecords(); irec++) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im++) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null) {
                    p.setAtomSize(l);
                }
            }
        }
    }

    /**
     * Sets the atom font and resets the fonts in all molecule panels.
     */
    public void setAtomFont(Font f) {

        // Painters keep their own font state, so each existing painter resets its fonts after the
        // shared font changes.
        super.setAtomFont(f);

        if (viewHandler == null) {
            return;
        }

        for (int irec = 0; irec < viewHandler.getNumRecords(); irec++) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im++) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null) {
                    p.resetFonts();
                }
            }
        }
    }

    /**
     * Returns the font corresponding to a particular field. If the key is null,
     * the default font is returned
     */
    public Font getFieldFont(String key) {
        // A null key gives the default font, while a key without a font of its own gives null
        // rather than the default.
        if (key == null) {
            return defaultFieldFont;
        }
        if (fieldFontMap != null) {
            Font f = fieldFontMap.get(key);
            return f;
        }
        return null;
    }

    /*
     * Sets the default font used if field is null or
     * the font used for the field.
     */
    public void setFieldFont(String key, Font f) {
        // A null font removes the key's entry; the map is created only once a non-null font
        // arrives.
        if (key == null) {
            defaultFieldFont = f;
        } else {
            if (fieldFontMap == null) {
                if (f != null) {
                    fieldFontMap = new HashMap<String, Font>();
                    fieldFontMap.put(key, f);
                }
            } else {
                if (f != null) {
                    fieldFontMap.put(key, f);
                } else {
                    fieldFontMap.remove(key);
                }
            }
        }
    }

    /**
     * Returns the number of molecule cells.
     */

    public int getMolCount() {
        // Records times molecules per record; for example, 4 records of 2 molecules give 8 cells.
        int nm = viewHandler.getNumMoleculesInRecord();
        return viewHandler.getNumRecords() * nm;
    }

    /**
     * Length of animation in frames (steps). Returns (0) when no animation
     * is available.
     */

    public int getAnimLength(int icell) {
        // Returns 0 for a negative index, a record past the end or an uncached document, 1 for a
        // document without a movie, and otherwise the movie's frame count. For nm = 2, cell 5
        // reads record 2, molecule 1.
        if (icell >= 0) {
            int nm = viewHandler.getNumMoleculesInRecord();
            int irec = icell / nm;

            if (irec >= viewHandler.getNumRecords()) {
                return 0;
            }

            int im = icell - irec * nm;
            MDocument doc = viewHandler.getCachedDocument(irec, im);

            if (doc != null) {
                MMoleculeMovie mmm = doc.getMoleculeMovie();

                if (mmm != null) {
                    return mmm.getMoleculeCount();
                } else {
                    return 1;
                }
            }
        }

        return 0;
    }

    public int getSpinAnimLength(int i) {
        MViewAnimator animator = getAnimator();
        return animator.getSpinAnimLength(i);
    }

    /**
     * cols only grows, so the stored column count is at least the widest visible size set so far.
     */
    public void setVisibleSize(int vrows, int vcols) {
        viewHandler.setVisibleSize(vrows, vcols);

        if (cols < vcols) {
            cols = vcols;
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // Recent files and working directories
    //

    /**
     * Adds a recently loaded or saved file to the user settings and update the menu.
     */
    public void addRecentFileToUserSettings(File f) {
        // The menu is rebuilt on the event dispatch thread; a call from another thread queues the
        // rebuild with invokeLater. A null file only refreshes the menu.
        if (f != null) {
            userSettings.addToViewRecentFileList(f);
        }

        if (SwingUtilities.isEventDispatchThread()) {
            updateRecentFileListMenu();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateRecentFileListMenu();
                }
            });
        }
    }

    /**
     * Removes a file from the list of recently visited files.
     */
    public void removeRecentFile(File f) {
        userSettings.removeViewRecentFile(f);
        updateRecentFileListMenu();
    }

    /** Sets the default save working directory. */
    public void setSaveCwdToUserSettings(File file) {
        // A regular file is replaced by its parent directory. A directory, or a path that is not
        // an existing file, is stored as given.
        File f = file;
        if (f != null) {
            if (f.isFile()) {
                f = f.getParentFile();
            }
            userSettings.setViewSaveWorkingDir(f.getAbsolutePath());
        }
    }

    /** Sets the default open working directory. */
    public void setLoadCwdToUserSettings(File file) {
        File f = file;
        if (f != null) {
            if (f.isFile()) {
                f = f.getParentFile();
            }
            userSettings.setViewLoadWorkingDir(f.getAbsolutePath());
        }
    }

    /**
     * Returns the load working directory from the user settings.
     */
    public File getLoadCwdFromUserSettings() {
        return userSettings.getViewLoadWorkingDir();
    }

    /**
     * Returns the save working directory from the user settings.
     */
    public File getSaveCwdFromUserSettings() {
        return userSettings.getViewSaveWorkingDir();
    }

    /**
     * Consults userSettings for property `viewMolbgX'.
     */

    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    /**
     * Dimension 3 uses the 3D setting and every other dimension the 2D one; the result is null
     * without user settings.
     */
    private Color getDefaultMolbg(int dim) {
        UserSettings settings = getUserSettings();
        if (settings != null) {
            return (dim == 3) ? settings.getViewMolbg3d() :
                   settings.getViewMolbg2d();
        }
        return null;
    }

    /**
     * Dimension 0 writes both the 2D and the 3D defaults.
     */
    public void setDefaultMolbg(Color c) {
        UserSettings settings = getUserSettings();
        int d = getCleanDim();
        if (d == 3 || d == 0) {
            settings.setViewMolbg3d(c);
        }
        if (d == 2 || d == 0) {
            settings.setViewMolbg2d(c);
        }
    }

    /**
     * The live background answers only for the active dimension; the other dimension's value comes
     * from user settings.
     */
    public Color getMolbg(int dim) {
        return (getCleanDim() == dim) ?
               getMolbg() : getDefaultMolbg(dim);
    }

    /**
     * A per-cell color from the molbg parameter takes precedence over the shared one.
     */
    public Color getMolbg(int dim, int icell) {
        if (molbgMap != null) {
            Color bg = molbgMap.get(new Integer(icell));
            if (bg != null) {
                return bg;
            }
        }
        return getMolbg(dim);
    }

    /**
     * Uses the color table of cell 0's painter.
     */
    public Color getAtomSetColor(int i) {
        MolPainter p = viewHandler.getMolPainter(0);
        return painterCommon.getAtomSetColor(i, null, p.getColors());
    }

    /**
     * After the superclass switches dimension, background, rendering and navigation mode are taken
     * from the user settings for that dimension; 3 selects 3D and anything else selects 2D.
     */
    public void setCleanDim(int dim) {
        super.setCleanDim(dim);

        UserSettings settings = getUserSettings();

        Color c;
        String r, nav;
        if (dim == 3) {
            c = settings.getViewMolbg3d();
            r = settings.getViewRendering3d();
            nav = settings.getViewNavmode3d();
        } else {
            c = settings.getViewMolbg2d();
            r = settings.getViewRendering2d();
            nav = settings.getViewNavmode2d();
        }

        setMolbg(c);
        setRendering(r);
        setNavmode(nav);
    }

    /**
     * The scheme is persisted and mirrored to the toolbar group, so the menu and the panel agree.
     */
    public void setColorScheme(String v) {
        super.setColorScheme(v);

        userSettings.setViewColorScheme(v);

        // Sync with toolbar choice.
        DispOptsActions dispoptsActions = getCommonActions().getDispOptsActions();

        dispoptsActions.getColorSchemeActions().setValue(v);
    }

    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getViewColorScheme();
    }

    public void setDefaultColorScheme(String c) {
        setViewColorScheme(c);
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getViewImplicitH();
    }

    public void setDefaultImplicitH(String s) {
        setViewImplicitH(s);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getViewAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }

    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }
    
    /**
     * The display options from before the change are kept, so fireDispoptsChange can report
     * whether the visibility changed anything; cells are repainted only in that case.
     */
    public void setCarbonVisibility(String s) {
        final int opts0 = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(s);

        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }

        userSettings.setViewCarbonVisibility(s);
    }

    public String getLigandOrderVisibility(){
        return painterCommon.getLigandOrderVisibility();
    }

    /**
     * Updates the painter setting and the persisted value together while holding the panel lock.
     */
    public void setLigandOrderVisibility(String visibility){
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(visibility);
            userSettings.setViewLigandOrderVisibility(visibility);
        }
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "viewCarbonVisibility";
    }

    public String getDefaultLigandOrderVisibilityPropertyName(){
        return "viewLigandOrderVisibility";
    }

    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    public String getRendering(int dim) {
        return (getCleanDim() == dim) ?
               getRendering() : getDefaultRendering(dim);
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3) ? settings.getViewRendering3d() :
               settings.getViewRendering2d();
    }

    /**
     * As with setDefaultMolbg, dimension 0 updates both stored defaults; setDefaultNavmode below
     * follows the same rule.
     */
    public void setDefaultRendering(String s) {
        UserSettings settings = getUserSettings();
        int d = getCleanDim();
        if (d == 3 || d == 0) {
            settings.setViewRendering3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setViewRendering2d(s);
        }
    }

    public void setDefaultNavmode(String s) {
        UserSettings settings = getUserSettings();
        int d = getCleanDim();
        if (d == 3 || d == 0) {
            settings.setViewNavmode3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setViewNavmode2d(s);
        }
    }

    public String getDefaultRenderingPropertyName() {
        return (getCleanDim() == 3) ? "viewRendering3d" :
               "viewRendering2d";
    }

    /**
     * Sets border color for molecule cells.
     */

    public void setBorderColor(Color c) {
        borderColor = c;
    }

    /**
     * An explicit color wins. Otherwise the color is derived from the background: darker on a
     * light background, brighter on a dark one.
     */
    public Color getBorderColor() {
        if (borderColor != null) {
            return borderColor;
        }

        Color bg = getBackground();
        return ColorCollection.isLight(bg) ? bg.darker() : bg.brighter();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * The handler is updated only when it exists, but the event is always fired with the old and
     * new widths.
     */
    public void setBorderWidth(int b) {
        int prevb = borderWidth;

        borderWidth = b;

        if (viewHandler != null) {
            viewHandler.setBorderWidth(b);
        }

        Integer old = new Integer(prevb);
        Integer val = new Integer(b);

        changeListeners
                .firePropertyChange("borderWidth", old, val);
    }

    /**
     * Returns the label of a given cell (index).
     */

    public String getL(int n) {
        // The label, action and checkbox accessors below pass straight through to the view
        // handler, which owns the cell widgets.
        return viewHandler.getL(n);
    }

    public void setL(int n, String s) {
        viewHandler.setL(n, s);
    }

    public void setActionB(int i, String s) {
        viewHandler.setActionB(i, s);
    }

    public void setActionC(int i, String s) {
        viewHandler.setActionC(i, s);
    }

    public boolean getC(int n) {
        return viewHandler.getC(n);
    }

    public void setC(int n, boolean s) {
        viewHandler.setC(n, s);
    }

    public String getT(int n) {
        return viewHandler.getT(n);
    }

    public void setT(int n, String s) {
        viewHandler.setT(n, s);
    }

    public AbstractButton getVisibleButtonB(int i) {
        return viewHandler.getVisibleButtonB(i);
    }

    public AbstractButton getVisibleButtonC(int i) {
        return viewHandler.getVisibleButtonC(i);
    }

    public int indexOfButtonC(AbstractButton cb) {
        return viewHandler.indexOfButtonC(cb);
    }

    public int indexOfButtonB(AbstractButton b) {
        return viewHandler.indexOfButtonB(b);
    }

    /**
     * Updates the painters, selections and centers of the cells of a record
     * after its document has been replaced, and fires the change events.
     */
    public void updateRecord(int irec, MDocument old, MDocument doc) {
        // The handler is read once into a local, so every later step uses the same handler even if
        // the field changes. The whole update runs under the panel lock.
        final ViewHandler vh = viewHandler;

        if (vh == null) {
            return;
        }

        int nm = vh.getNumMoleculesInRecord();

        synchronized (getMolPanelLock()) {
            if (getDebug() > 1) {
                System.err.println("ViewPanel.updateRecord(#"
                        + Long.toHexString(irec)
                        + ", " + irec + "): making it visible");
            }

            // Each cell of the record keeps its painter, re-initialised for its document. A new
            // painter is created only for a non-empty document, so an empty cell without a painter
            // stays without one.
            for (int im = 0; im < nm; im++) {
                int j = irec * nm + im;
                MolPainter p = vh.getMolPainter(j);
                MDocument d = vh.getCachedDocument(irec, im);

                if (p == null) {
                    if (d == null || d.isEmpty()) {
                        continue;
                    }

                    p = new MolPainter(painterCommon);
                }

                initMolPainter(p, d);

                vh.setMolPainter(irec, im, p);
            }

            // The new main document is stored before selections are reapplied, because doSelect
            // reads the cached documents.
            vh.setMainDocumentInRecord(irec, doc);

            for (int im = 0; im < nm; im++) {
                doSelect(irec, im);
            }

            // Centers are recomputed where a center existed or where the document is non-empty; a
            // null document sets the center to null. The canvas is then flagged for rescaling.
            for (int im = 0; im < nm; im++) {
                int icell = irec * nm + im;
                DPoint3 p = vh.getMolCenter(icell);

                MDocument d = vh.getCachedDocument(irec, im);

                if (p != null || (d != null && !d.isEmpty())) {
                    p = (d != null ? d.calcCenter(null) : null);

                    vh.setMolCenter(icell, p);
                    ViewCanvas canvas = getCanvas(icell);

                    if (canvas != null) {
                        canvas.setRescaleNeeded(true);
                    }
                }
            }

            vh.initMainDocumentInRecord(irec, true);

            // A movie with more than one frame starts animating, with animate given the record
            // index.
            if (doc != null) {
                MMoleculeMovie mmm = doc.getMoleculeMovie();

                if (mmm != null && mmm.getMoleculeCount() > 1) {
                    animate(irec);
                }
            }

            // Listeners receive both a per-record doc<irec> event and a generic replacement event,
            // each carrying the old and new documents.
            changeListeners.firePropertyChange("doc" + irec,
                                               old,
                                               doc);
            changeListeners.firePropertyChange("ViewEvent-MoleculeReplaced",
                                               old,
                                               doc);

            vh.updateRecord(irec);
        }

    }

    /** Creates a painter for the given document.
     * @param d the document to display
     * @return A painter instance.
     */

    public MolPainter createMolPainter(MDocument d) {
        MolPainter p = new MolPainter(painterCommon);
        initMolPainter(p, d);
        return p;
    }

    /**
     * The transform starts from identity and then takes the document's stored rotation when there
     * is a document. Atom size follows the user setting, and drawing is centred.
     */
    private void initMolPainter(MolPainter p, MDocument d) {
        p.setIdentityTransform();

        if (d != null) {
            p.setRTransformFromDocument(d);
        }

        // Set the effective size of atom symbols to the global setting.
        p.setAtomSize(getUserSettings().getAtomSize());

        p.setCentralized(true);
    }

    /**
     * A single molecule is cloned from its document's main molecule, so the stored document is the
     * clone's. Several molecules share one new document, and no molecules store null and clear the
     * record. Settings and a full valence check are applied to each stored molecule.
     */
    public void setM(int n, Molecule... mols) {
        MDocument newDoc = null;
        if (mols.length == 1) {
            newDoc = mols[0].getDocument();
            if (newDoc == null) {
                newDoc = new MDocument(mols[0]);
            }
            Molecule mol = mols[0].getDocument().cloneMainMolecule();
            applySettings(mol);
            ValenceUtil.applyFullValenceCheck(mol);
            newDoc = mol.getDocument();
        } else if (mols.length != 0) {
            newDoc = new MDocument(mols);
            for (Molecule mol : mols) {
                applySettings(mol);
                ValenceUtil.applyFullValenceCheck(mol);
            }
        }

        // The new and cached documents are passed to ColorSetUtil.copySets before storing, and
        // updateRecord receives the cached one as the old value.
        MDocument cachedDoc = viewHandler.getStorage().getCachedDoc(n, null);
        if (cachedDoc != null && newDoc != null) {
            ColorSetUtil.copySets(newDoc, cachedDoc);
        }
        viewHandler.setValueAt(newDoc, n, null);
        updateRecord(n, cachedDoc, newDoc);
        updateSaveAsMenu();
    }

    /**
     * A non-blank string clears records before loading: -1 clears every record, -2 only records
     * whose cached document is empty, and any other index only that record if it exists. A blank
     * string with -1 empties all records, with -2 does nothing, and otherwise empties record n.
     */
    public void setM(int n, String s, String opts) {
        if (s != null && s.trim().length() != 0) {
            int nrec = viewHandler.getNumRecords();

            if (nrec != 0) {
                MDocStorage ds = viewHandler.getStorage();

                if (n == -1L) {
                    for (int irec = 0; irec < nrec; irec++) {
                        viewHandler.setMainDocumentInRecord(irec, null);
                    }
                } else if (n == -2L) {
                    for (int irec = 0; irec < nrec; irec++) {
                        MDocument doc = ds.getCachedDoc(irec, null);
                        if (doc != null && doc.isEmpty()) {
                            viewHandler.setMainDocumentInRecord(irec, null);
                        }
                    }
                } else {
                    MDocument doc = ds.getCachedDoc(n, null);

                    if (n < nrec && doc != null) {
                        viewHandler.setMainDocumentInRecord(n, null);
                    }
                }
            }

            startLoader(s, opts, n, false);
        } else if (n == -1L) {
            for (int i = 0; i < viewHandler.getNumRecords(); i++) {
                setM(i);
            }
        } else if (n != -2L) {
            setM(n);
        }
    }

    public void setM(int n, File f, String opts) {
        // The file is read synchronously, and the molecules are then stored in record n.
        Molecule[] mols = readMols(f, opts);
        setM(n, mols);
    }

    public MolPainter getPainter(int icell) {
        return viewHandler.getMolPainter(icell);
    }

    /**
     * Splits the absolute index into record and molecule; for example, nm = 3 and cell 7 give
     * record 2, molecule 1.
     */
    public MDocument getDocument(int icell) {
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;

        return viewHandler.getCachedDocument(irec, im);
    }

    public void repaintMolComponent(int icell) {
        viewHandler.repaintMolComponent(icell);
    }

    /**
     * Returns the corresponding ViewCanvas or null if there is no view handler.
     */

    public ViewCanvas getCanvas(int n) {
        ViewHandler h = viewHandler;
        return h != null ? h.getCanvas(n) : null;
    }

    /**
     * Return the visible cell index based on the absolute cell index.
     */
    public int getVisibleCellIndex(int absindex) {
        return viewHandler.getVisibleCellIndex(absindex);
    }

    /**
     * Return the absolute cell index based on the visible cell index.
     */
    public int getAbsoluteCellIndex(int visibleIndex) {
        return viewHandler.getAbsoluteCellIndex(visibleIndex);
    }

    /**
     * A ViewCanvas is asked for its index through its callback; any other component yields -1.
     */
    public int getAbsoluteCellIndex(JComponent canvas) {
        if (canvas instanceof ViewCanvas) {
            Integer index = (Integer) ((ViewCanvas) canvas).callback("getIndex", null);
            return index;
        }
        return -1;
    }

    /**
     * The animation menu follows the cell placed in the visible slot.
     */
    public void setVisibleCanvas(int k, int icell) {
        if (viewHandler != null) {
            viewHandler.setVisibleCanvas(painterCommon, k, icell);
        }

        setAnimatedIfNeeded(icell);
    }

    ////////////////////////////////////////////////////////////////
    //
    // Animation related.
    //

    private double[] readSpin(String spinstr) throws NumberFormatException {
        // Tokens are separated by commas and whitespace. The first number is an angle in degrees,
        // converted to radians; up to three more fill spin[1..3], and with none, spin[2] becomes
        // 1. "30" gives {0.5236, 0, 1, 0}, an empty string gives null, and a non-numeric token
        // throws.
        StringTokenizer st = new StringTokenizer(spinstr, ", \t\n");

        if (!st.hasMoreTokens()) {
            return null;
        }

        double[] spin = new double[ 4 ];
        spin[ 0 ] = Double.valueOf(st.nextToken()) * Math.PI / 180;

        int i;
        for (i = 0; st.hasMoreTokens() && i < 3; i++) {
            spin[ i + 1 ] = Double.valueOf(st.nextToken());
        }

        if (i == 0) {
            spin[ 2 ] = 1;
        }

        return spin;
    }

    /**
     * Synchronized, so concurrent first calls create only one animator.
     */
    private synchronized MViewAnimator getAnimator() {
        if (animator == null) {
            animator = new MViewAnimator(this);
        }

        return animator;
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Rasmol stuff
    //

    public void setMolString(int i, String s) {
        molStrings[ i ] = s;
    }

    /**
     * The script array is sized to molStrings on first use. The script is also written to
     * molStrings, replacing any molecule string at that index.
     */
    private void setScript(int i, String s) {
        if (rasmolScripts == null) {
            rasmolScripts = new String[ molStrings.length ];
        }

        rasmolScripts[ i ] = s;
        molStrings[ i ] = s;
    }

    /**
     * Scripts run in order on a new thread, each against the cell with the same index; null
     * entries are passed on as they are.
     */
    private void executeRasmolScripts() {
        if (rasmolScripts == null) {
            return;
        }

        new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < rasmolScripts.length; i++) {
                        executeRasmolScript(i, rasmolScripts[ i ]);
                    }
                }
            }).start();
    }

    /**
     * A new executor bound to this panel is made for each script. The script text is resolved
     * through tryToGetResource, with the class's package as the base URL, and I/O errors are
     * reported.
     */
    private void executeRasmolScript(int cellIndex, String script) {
        RasmolScriptExecutor scriptExecutor = new ViewPanelBasedRasmolScriptExecutor(this);
        RasmolScripter scripter = new RasmolScripter();
        URL baseURL = getClass().getResource("");
        try {
            scripter.processStream(scriptExecutor, cellIndex, tryToGetResource(script), baseURL);
        } catch (IOException e) {
            errorDisplay.error("Error in rasmol script processing!", e);
        }

    }

    /**
     * Sets the cell with the given index selected (-1 means none).
     */

    public void setSelectedCellIndex(int i) {
        // Nothing changes unless the handler exists and accepts the index. A different previously
        // selected cell is unselected and loses its atom mark without an event; then the save menu
        // is updated and selectedIndex fires with the old and new indices.
        if (viewHandler != null && viewHandler.setSelectedCellIndex(i)) {
            int oldi = selected;

            selected = i;

            if (i != oldi && oldi >= 0) {
                viewHandler.unselectMoleculeCell(oldi);
                if (viewHandler.getCanvas(oldi) != null) {
                    viewHandler.getCanvas(oldi).removeAtomMark(false);
                }
            }

            updateSaveAsMenu();

            changeListeners
                    .firePropertyChange("selectedIndex",
                                        new Integer(oldi),
                                        new Integer(selected));
        }
    }

    /**
     * Returns the index of the selected cell.
     *
     * @see #setSelectedCellIndex(int)
     */

    public int getSelectedCellIndex() {
        return selected;
    }

    private MDocument getSelectedDocument() {
        return selected >= 0 ? getDocument(selected) : null;
    }

    /**
     * In a 1x1 layout, the cell in visible slot 0 counts as selected even without a selection.
     */
    public int getVisibleSelectedCellIndex() {
        return (getVisibleRows() == 1 && getVisibleCols() == 1) ?
               getAbsoluteCellIndex(0) : getSelectedCellIndex();
    }

    public int getCellCount() {
        return viewHandler.getCellCount();
    }

    public int getRowCount0() {
        return rows;
    }

    public int getColumnCount() {
        return cols;
    }

    /**
     * Enabling the structure editing action needs viewActions, which the constructor builds.
     */
    public void setEditable(int e) {
        Integer old = new Integer(editable);
        editable = e;
        Integer val = new Integer(e);

        viewActions.getEditStructure().setEnabled(e > 0);

        changeListeners
                .firePropertyChange("editable", old, val);
    }

    public int getEditable() {
        return editable;
    }

    public boolean isImportEnabled() {
        return importEnabled;
    }

    /**
     * Disabling selection repaints and deselects the current cell directly, without the
     * selectedIndex event.
     */
    public void setSelectable(boolean v) {
        Boolean old = selectable;
        if (!v && selected >= 0) {
            viewHandler.repaintMolComponent(selected);
            selected = -1;
        }

        Boolean val = v;
        selectable = v;

        changeListeners
                .firePropertyChange("selectable", old, val);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void selectAllAtoms(int i, boolean v)
            throws IllegalArgumentException {
        // -2 is passed as the atom index, and AtomSelectionHandler decides what it selects.
        selectAtom(i, -2, v);
    }

    /**
     * Throws when neither the selection array nor the handler exists, or for a cell outside
     * 0..ncells-1. The selection array is sized at first use to the cell count at that moment; the
     * handler's choice is then applied to the cached molecules and the cell repainted.
     */
    public void selectAtom(int icell, int atom, boolean v)
            throws IllegalArgumentException {
        synchronized (getMolPanelLock()) {
            if (moleculeSelections == null && viewHandler == null) {
                throw new IllegalArgumentException("selectAtom called before initialization");
            }

            int nrec = viewHandler.getNumRecords();
            int nm = viewHandler.getNumMoleculesInRecord();
            int ncells = nrec * nm;

            if (moleculeSelections == null) {
                moleculeSelections = new AtomSelectionHandler[ ncells ];
            }

            if (icell < 0 || icell >= ncells) {
                throw new IllegalArgumentException("selectAtom(" + icell + ", " + atom + ", " + v +
                                                   "): first argument is out of range [0, " + moleculeSelections.length + "[");
            }

            AtomSelectionHandler sel = moleculeSelections[ icell ];

            if (sel == null) {
                moleculeSelections[ icell ] = sel = new AtomSelectionHandler();
            }

            sel.selectAtom(atom, v);

            int irec = icell / nm;
            int im = icell - irec * nm;
            doSelect(irec, im);
            viewHandler.repaintMolComponent(icell);
        }
    }

    /**
     * The record count is re-read after each record, so records added during the loop are colored
     * too. A null color sets color mode 2 on each document; otherwise the RGB value is stored, and
     * the call then passes to the superclass. setBondSetColor below follows the same pattern for
     * bonds.
     */
    public void setAtomSetColor(int seq, Color color) {
        int nrec = viewHandler.getNumRecords();
        int nm = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : -1;

        for (int irec = 0; irec < nrec;
                nrec = viewHandler.getNumRecords(), irec++) {
            for (int im = 0; im < nm; im++) {
                MDocument doc = viewHandler.getCachedDocument(irec, im);
                if (doc != null) {
                    if (color == null) {
                        doc.setAtomSetColorMode(seq, 2);
                    } else {
                        doc.setAtomSetRGB(seq, rgb);
                    }
                }
            }
        }

        super.setAtomSetColor(seq, color);
    }

    public void setBondSetColor(int seq, Color color) {
        int nrec = viewHandler.getNumRecords();
        int nm = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : -1;

        for (int irec = 0; irec < nrec;
                nrec = viewHandler.getNumRecords(), irec++) {
            for (int im = 0; im < nm; im++) {
                MDocument doc = viewHandler.getCachedDocument(irec, im);
                if (doc != null) {
                    if (color == null) {
                        doc.setBondSetColorMode(seq, 2);
                    } else {
                        doc.setBondSetRGB(seq, rgb);
                    }
                }
            }
        }

        super.setBondSetColor(seq, color);
    }

    /**
     * Nothing happens until some selection exists. A cell without a selection handler is skipped.
     */
    private void doSelect(int irec, int im) {
        // Applies the cell's selection to each primary molecule while holding that molecule's
        // lock.
        if (moleculeSelections == null) {
            return;
        }

        MDocument doc = viewHandler.getCachedDocument(irec, im);

        if (doc == null) {
            return;
        }

        int nm = viewHandler.getNumMoleculesInRecord();
        AtomSelectionHandler sel = moleculeSelections[ irec * nm + im ];

        if (sel == null) {
            return;
        }

        for (Molecule mol : doc.getPrimaryMolecules()) {
            synchronized (mol.getLock()) {
                sel.apply(mol);
            }
        }
    }

    /**
     * Copies the center of the molecule in the given cell into q.
     */
    public void getCenter(int icell, DPoint3 q) {
        // Without a stored center, q receives the coordinates of a freshly constructed DPoint3.
        DPoint3 p = viewHandler.getMolCenter(icell);
        if (p == null) {
            p = new DPoint3();
        }

        q.x = p.x;
        q.y = p.y;
        q.z = p.z;
    }

    public void updateCleanDim(ViewCanvas c) {
        if (c != null) {
            int dim = c.getDim();

            if (dim != 0) // Unknown
            {
                setCleanDim(dim);
            }
        }
    }

    /**
     * A loader the superclass has handled only ends the hourglass and returns true. Ids from
     * 196608 up to, but not including, 262144 end the hourglass and return false without storing
     * anything. Otherwise the molecules are stored, the loader cleared and the scripts run.
     */
    public boolean molLoaderFinished(MolLoader loader) {
        if (super.molLoaderFinished(loader)) {
            endHourglass();
            return true;
        }

        long id = loader.getId();

        if (id >= 196608L &&
                id < 262144L) {
            endHourglass();
            return false;
        }

        Molecule[] m = loader.getMols();
        if (m != null) {
            // Ids -1 and -2 fill records whose cached document is null. A single index stores into
            // that record, and a null result empties it.
            if (id == -1L || id == -2L) {
                int nrec = viewHandler.getNumRecords();
                MDocStorage ds = viewHandler.getStorage();

                // An animated load keeps all molecules together in the first empty record and
                // empties the remaining empty records. With no empty record and a growable
                // handler, one record is appended for them.
                if (loader.isAnimated()) {
                    boolean loaded = false;
                    for (int irec = 0; irec < nrec; irec++) {
                        MDocument doc = ds.getCachedDoc(irec, null);
                        if (doc == null) {
                            if (loaded) {
                                setM(irec);
                            } else {
                                setM(irec, m);
                                loaded = true;
                            }
                        }
                    }
                    if (!loaded && viewHandler.isIncrementable()) {
                        viewHandler.setNumRecords(nrec + 1);
                        setM(nrec, m);
                    }
                } else {
                    // Otherwise molecules go one per empty record in order, spare empty records
                    // are emptied, and leftovers are appended when the handler can grow. With 3
                    // records, record 1 empty and 3 molecules, record 1 gets m[0], the count grows
                    // to 5, and records 3 and 4 get m[1] and m[2].
                    int k = 0;
                    for (int irec = 0; irec < nrec; irec++) {
                        MDocument doc = ds.getCachedDoc(irec, null);
                        if (doc == null) {
                            if (k < m.length) {
                                setM(irec, m[ k++ ]);
                            } else {
                                setM(irec);
                            }
                        }
                    }
                    if (k < m.length && viewHandler.isIncrementable()) {
                        viewHandler.setNumRecords(nrec + m.length - k);
                        int irec = nrec;
                        while (k < m.length) {
                            setM(irec, m[ k++ ]);
                            irec++;
                        }
                    }
                }
            } else {
                setM((int) id, m);
            }
        } else {
            setM((int) id);
        }

        loader.clear();
        executeRasmolScripts();
        endHourglass();

        return false;
    }

    /**
     * Superclass answers win. getMol takes an Integer cell or null, and a missing or negative
     * index falls back to the visible selected cell. The result is an expanded copy of the main
     * molecule graph, so callers work on a clone, not the stored document.
     */
    public Object callback(String method, Object arg) {
        Object ret = super.callback(method, arg);
        if (ret != null) {
            return ret;
        }

        if (method.equals("getMol")) {
            int i = -1;
            if (arg != null) {
                i = ((Integer) arg).intValue();
            }

            if (i < 0) {
                i = getVisibleSelectedCellIndex();
            }

            if (i < 0) {
                showNoCellSelectedError();
                return null;
            } else {
                if (getDocument(i) == null) {
                    return null;
                }

                MDocument       doc =   getDocument(i).cloneDocument();
                Molecule        m   =   (Molecule)doc.getMainMoleculeGraph();
                GUIContracter.setExpanded(m);
                return m;
            }
        }

        if (method.equals("isImportEnabled")) {
            return isImportEnabled();
        }

        return null;
    }

    /**
     * A field cell updates the field in the record's main molecule and stores the document under
     * that key, while a main cell replaces the whole record. Either way, the panel is marked
     * edited, the canvas re-enabled and the cell refilled.
     */
    public void setDocument(MDocument document, int icell) {
        Molecule m = (Molecule) document.getMainMoleculeGraph();

        int irec = icell / viewHandler.getNumMoleculesInRecord();
        String key = viewHandler.fieldKeyFromMolCellIndex(icell);

        if (key != null) {
            MDocStorage ds = viewHandler.getStorage();
            MDocument maindoc = ds.getCachedDoc(irec, null);
            Molecule mainmol = null;
            if (maindoc != null) {
                mainmol = (Molecule) maindoc.getMainMoleculeGraph();
            }

            MFieldAccessor fa = viewHandler.getStorage().getFieldAccessor();
            fa.setField(irec, mainmol, key, new MMoleculeProp(m));
            viewHandler.setValueAt(document, irec, key);

            updateRecord(irec, maindoc, document);
            updateSaveAsMenu();
        } else {
            setM(irec, m);
        }
        molEdited = true;
        viewHandler.enableCanvasAgain(icell);
        viewHandler.getCellFiller().fillCellInViewApp(icell, document, getL(icell), 2);
    }

    ////////////////////////////////////////////////////////////////
    //
    // MolLoaderListener implementation.
    //

    public void molLoaded(int idx, Molecule... mols) {
        setM(idx, mols);
    }

    public ViewActions getViewActions() {
        return viewActions;
    }

    public Action getFindAction() {
        return findAction;
    }

    public Action getFindAgainAction() {
        return findAgainAction;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Menu related stuff
    //

    public void makeEditMenu(Container menu, boolean inPopup, Object target) {
        CommonActions actions = getCommonActions();
        // Popup menus pass flag 44 to addTo, and menu bars pass 0.
        int f = inPopup ? 44 : 0;

        actions.getCopyAction().addTo(menu, f, target);
        actions.getCopyAsAction().addTo(menu, f, target);
        actions.getCopyAsOLEAction().addTo(menu, f, target);
        actions.getCopyMRV().addTo(menu, f, target);
        actions.getCopySMILES().addTo(menu, f, target);
        actions.getPasteAction().addTo(menu, f, target);
        menu.add(new JSeparator());

        menu.add(new JMenuItem(getFindAction()));
        menu.add(new JMenuItem(getFindAgainAction()));
        menu.add(new JSeparator());

        viewActions.getEditStructure().addTo(menu, f, target);

        actions.getSource().addTo(menu, f, target);
        menu.add(new JSeparator());
        actions.getPreferences().addTo(menu, f, target);
    }

    public void makeStructureMenu(Container menu,
                                  boolean inPopup,
                                  Object target) {
        addEditCleanMenu(menu, inPopup);
        menu.add(new JSeparator());
        addEditAddMenu(menu, inPopup, target);
        addEditRemoveMenu(menu, inPopup, target);
        menu.add(new JSeparator());
        addAromatizationMenu(menu, inPopup);
        addEditSgroupMenu(menu, inPopup, target);
    }

    /**
     * The play item doubles as pause, with its label and command following the animation state.
     * Play needs at least one frame and rewind needs two, so a single-frame cell can play but not
     * rewind; the spin items need a running animation.
     */
    public void setAnimMenuItems(boolean animated, int l) {
        MAction play = viewActions.getAnimPlay();
        play.setNameAndMnemonic(ViewActions.RESOURCES.getString(
                animated ? "animPause" : "animPlay"));
        play.setActionCommand(animated ? "stoprot" : "startrot");
        play.setEnabled(l > 0);
        viewActions.getAnimRewind().setEnabled(l > 1);
        viewActions.getAnimQuantSpin().setEnabled(animated && l > 0);
        viewActions.getDragToSpin().setEnabled(animated && l > 0);
    }

    public void addAnimationMenu(Container menu,
                                 boolean inPopup,
                                 int index,
                                 Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu
                = SwingUtil.createMenu(RESOURCES, "animationMenuLabel",
                                       !inPopup);

        menu.add(submenu);

        viewActions.getAnimPlay().addTo(submenu, f, target);
        viewActions.getAnimRewind().addTo(submenu, f, target);
        viewActions.getAnimQuantSpin().addTo(submenu, f, target);
        viewActions.getDragToSpin().addTo(submenu, f, target);

        // The new items immediately reflect the state of the given cell.
        setAnimMenuItems(isAnimated(index), getAnimLength(index));
    }

    public void addPrintMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu
                = SwingUtil.createMenu(RESOURCES,
                                       "printMenuLabel", !inPopup);

        menu.add(submenu);

        viewActions.getPrintAll().addTo(submenu, f, target);
        viewActions.getPrintVisible().addTo(submenu, f, target);
        viewActions.getPrintCell().addTo(submenu, f, target);
    }

    public void makeSaveAsMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;

        viewActions.getSaveSelected().addTo(menu, f, target);
        viewActions.getSaveAll().addTo(menu, f, target);
        if (inPopup) {
            viewActions.getSaveImage().addTo(menu, f, target);
        }

        updateSaveAsMenu();
    }

    public void makeRecentFileListMenu(Container menu) {
        ViewRecentFileActions rfa = new ViewRecentFileActions(this);
        Action[] actions = rfa.getActions();

        // In an applet, no recent file menu is added.
        if (!BasicEnvironment.isApplet()) {
            JMenu submenu = BasicActions.createRecentFileListMenu();
            for (Action action : actions) {
                submenu.add(new JMenuItem(action));
            }

            menu.add(submenu);
        }
    }

    /**
     * Save All is always enabled. Save Selected is enabled only with more than one cell; with one
     * cell, doSaveSelected saves that cell either way.
     */
    private void updateSaveAsMenu() {
        int n = getMolCount();

        viewActions.getSaveAll().setEnabled(true);
        viewActions.getSaveSelected().setEnabled(n > 1);
    }

    /**
     * gets the parent frame's menuBar and update the recentfilemenu with the current list
     */
    public void updateRecentFileListMenu() {
        // Walks the menu bar to the component named file, then within its popup to the one named
        // recentfiles, both ignoring case. The list is rebuilt only when both are found.
        Container menu = getMarvinMenuBar(getRootPane());
        if (menu != null) {
            Component[] comps = menu.getComponents();
            int i = 0;
            while (i < comps.length && (comps[ i ].getName() == null ||
                                        !comps[ i ].getName().equalsIgnoreCase("file"))) {
                i++;
            }

            if (i < comps.length) {
                JPopupMenu tmp = ((JMenu) comps[ i ]).getPopupMenu();
                if (tmp != null) {
                    comps = tmp.getComponents();
                    i = 0;
                    while (i < comps.length && (comps[ i ].getName() == null ||
                                                !comps[ i ].getName().equalsIgnoreCase("recentfiles"))) {
                        i++;
                    }

                    if (i < comps.length) {
                        JPopupMenu recentfiles = ((JMenu) comps[ i ]).getPopupMenu();
                        if (recentfiles != null) {
                            recentfiles.removeAll();

                            ViewRecentFileActions rfa
                                    = new ViewRecentFileActions(this);
                            Action[] actions = rfa.getActions();
                            for (Action action : actions) {
                                recentfiles.add(new JMenuItem(action));
                            }

                            updateMarvinMenuBar(getRootPane(),
                                                (JMenuBar) menu);
                        }
                    }
                }
            }
        }
    }

    public void putMoleculeAsMRVToClipboard(){
        // Copies the document of the visible selected cell, with its painter, under the MRV
        // transferable name.
        int icell = getVisibleSelectedCellIndex();
        final MolPainter painter = getPainter(icell);
        final MDocument document = getDocument(icell);
        final Transferables transferables = Transferables.getInstance();
        final String format = transferables.getMRVTransferableName();
        putMoleculeToClipboard(document, painter, format);
    }

    /**
     * The sketch bridge is created on first use. The cell switches to window mode 0, opens in the
     * sketcher, and is disabled in the panel while it is being edited.
     */
    void launchSketcher(int index) {
        if (skbridge == null) {
            skbridge = new MViewSketch(this);
        }

        setWinmode(0, index);
        skbridge.show(index);
        viewHandler.disableCellOnPanel(index);
    }

    /**
     * With a visible selected cell, only its molecule is sent. Otherwise the viewer takes this
     * panel's visible layout and receives clones of cells 0 to rows * cols - 1, stopping at the
     * first missing document. Molecules are expanded copies, and an Exception returned by the
     * callback for the selected cell is rethrown.
     */
    private void openMSpace() throws Exception {
      CallbackIface msw = loadMSpaceViewer();
      JDialog mspaceDialog = getMSpaceDialog(msw);
      mspaceDialog.setVisible(true);

      int i = getVisibleSelectedCellIndex();
      if (i>=0) {
        if (getDocument(i) != null) {
          MDocument       doc = getDocument(i).cloneDocument();
          Molecule        m   = (Molecule)doc.getMainMoleculeGraph();
          GUIContracter.setExpanded(m);
          Object o = msw.callback("addMoleculeToEmptyCell", m);
          if (o != null && o instanceof Exception)
            throw (Exception) o;
        }
      }
      else {
        int[] s = {getVisibleRows(), getVisibleCols()};
        msw.callback("setLayout", s);
        for (i = 0; i < s[0]*s[1]; i++) {
          if (getDocument(i) == null)
            break;
          MDocument       doc = getDocument(i).cloneDocument();
          Molecule        m = (Molecule)doc.getMainMoleculeGraph();
          GUIContracter.setExpanded(m);
          msw.callback("addMoleculeToEmptyCell", m);
        }
      }
    }

    /**
     * Opens the sketcher when editable is 2; otherwise opens a detached viewer if detachable, and
     * otherwise does nothing.
     */
    public void doubleClick(int index) {
        // We try opening the Sketcher, if it's forbidden, open detached Viewer.

        if (!openSketcher(index)) {
            openViewer(index);
        }
    }
    public boolean isSketchOpened(int index){
        if (skbridge != null) {
            return skbridge.isOpened(index);
        }
        return false;
    }

    public boolean openSketcher(int index) {
        boolean allowed = false;

        if (getEditable() == 2) {
            beginHourglass();
            try {
                launchSketcher(index);
                allowed = true;
            } finally {
                endHourglass();
            }
        }

        return allowed;
    }

    public boolean openViewer(int index) {
        boolean allowed = false;

        if (isDetachable()) {
            beginHourglass();
            try {
                setWinmode(1, index);
                allowed = true;
            } finally {
                endHourglass();
            }
        }

        return allowed;
    }

    public void closeSketcher(int index) {
        if (skbridge != null) {
            skbridge.close(index);
        }
    }

    /**
     * Closes all sketchers and drops the bridge, so the next launch creates a new one.
     */
    public void destroySketcher() {
        if (skbridge != null) {
            skbridge.closeAllSketcher();
            skbridge = null;
        }
    }

    ////////////////////////////////////////////////////////////////
    // clean related stuff
    //

    protected void clean(int icell) {
        // Uses the current dimension and shows the progress dialog.
        clean0(icell, getCleanDim(), true);
    }

    /**
     * Same structure as doAromatize: -1 covers every record, and any other index covers only that
     * cell's record and field.
     */
    private void hydrogenize(String cmd, int icell) {
        String[] msg = new String[ 1 ];
        MDocStorage ds = viewHandler.getStorage();

        boolean hydr = cmd.equals("hydrogenize");

        if (icell == -1) {
            boolean r = ds.hydrogenizeAll(hydr, msg);
            if (r) {
                viewHandler.visibleCells(true);
            }

            if (r) {
                viewHandler.repaintMols();
            }
        } else {
            int irec = viewHandler.recordIndexFromMolCellIndex(icell);
            String key = viewHandler.fieldKeyFromMolCellIndex(icell);

            boolean r = ds.hydrogenize(irec, key, hydr, msg);
            if (r && getVisibleCellIndex(icell) != -1) {
                viewHandler.setVisibleCell(icell);
            }

            if (r) {
                viewHandler.repaintMolComponent(icell);
            }
        }

        if (msg[ 0 ] != null) {
            JOptionPane.showMessageDialog(this, msg[ 0 ],
                                          "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
        }
    }

    ////////////////////////////////////////////////////////////////
    //
    // Animation related stuff.
    //

    public void setAnimatedIfNeeded(int icell) {
        // Menu items are updated when the given cell is the selected one, when icell is negative
        // while a cell is selected, or when nothing is selected and only one cell exists. The
        // length is taken from icell.
        int i = getSelectedCellIndex();

        if ((i >= 0 && (i == icell || icell < 0)) ||
                (i < 0 && (getMolCount() == 1))) {
            setAnimated(i, getAnimLength(icell));
        }
    }

    public String getAnimated() {
        return (animator != null) ? animator.getAnimatedString() : null;
    }

    public boolean isAnimated(int icell) {
        if (animator != null && icell >= 0) {
            return animator.isAnimated(icell);
        } else {
            return false;
        }
    }

    /** Sets the animation menu items in MarvinView for a cell.
     * @param icell Absolute cell index.
     * @param l Animation length for the current cell. */

    public void setAnimated(int icell, int l) {
        // Reads the state of icell, or of cell 0 when icell is negative and it is the only cell;
        // otherwise the state counts as not animated.
        boolean v = false;

        if (icell >= 0) {
            v = isAnimated(icell);
        } else if (getMolCount() == 1) {
            v = isAnimated(0);
        }

        setAnimMenuItems(v, l);
    }

    public boolean isAnimSync() {
        return animSynchronized;
    }

    public void setAnimSync(boolean s) {
        Boolean old, val;

        old = animSynchronized;
        val = s;
        animSynchronized = s;

        changeListeners
                .firePropertyChange("animSync", old, val);
    }

    /**
     * "off" and "all" switch every cell. Any other text is a list split on commas and whitespace,
     * so "1, 3 5" becomes {1, 3, 5}. A bad entry prints a stack trace and leaves that entry and
     * later ones at 0, so "1,x" gives {1, 0}.
     */
    public void animate(String args) {
        MViewAnimator animator = getAnimator();

        if (args.equals("off")) {
            animator.animateAll(false);
        } else if (args.equals("all")) {
            animator.animateAll(true);
        } else {
            String[] indicesStr = args.split("[, \n\t\r]+");
            int[] indices = new int[ indicesStr.length ];

            try {
                for (int i = 0; i < indices.length; i++) {
                    indices[ i ] = Integer.parseInt(indicesStr[ i ]);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            animator.animate(indices);
        }
    }

    public void animate(int index) {
        int[] indices = { index };
        animate(indices);
    }

    /**
     * Single-index and list requests all go to the lazily created animator.
     */
    public void animate(int indices[]) {
        MViewAnimator animator = getAnimator();

        animator.animate(indices);
    }

    public void setSpin(int i, double[] spin) {
        MViewAnimator animator = getAnimator();

        animator.setSpin(i, spin);
    }

    public boolean getDragToSpin() {
        return viewActions.getDragToSpin().isSelected();
    }

    ////////////////////////////////////////////////////////////////
    //
    // Scale related methods.
    //

    public double getWinScale() {
        return winScale;
    }

    /**
     * Sets winScale for all cells and fires a `winScale' property change.
     */

    public void setWinScale(double scale) {
        // The scale is pushed to every cell, persisted as the imageScale setting, and announced as
        // winScale.
        Double old = winScale;
        winScale = scale;

        viewHandler.setWinScale(scale);

        Double val = scale;

        userSettings.setProperty("imageScale",
                                 String.valueOf(winScale), false);

        changeListeners
                .firePropertyChange("winScale", old, val);
    }

    /**
     * Each existing painter restarts its zoom, so a new tab scale takes effect.
     */
    private void initZoom() {
        int nrec = viewHandler.getNumRecords();
        for (int irec = 0; irec < nrec; irec++) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im++) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null) {
                    p.initZoom();
                }
            }
        }
    }

    /** Scale used for the tab views in records. If a recalculation is
     * needed, the best tab scale of all cells is calculated again.
     * <p>Another version of this method is also available: @see getTabScaleSimple */

    public double getTabScale(boolean simpleIfCalcInProgress) {
        // With the flag set and a calculation running, the stored value is returned at once
        // without taking the lock. Otherwise any pending recalculation is done under the lock,
        // with no progress monitor.
        if (simpleIfCalcInProgress && tabScaleCalcInProgress != 0) {
            return tabScale;
        }

        synchronized (tabScaleLock) {
            if (tabScaleCalcNeeded) {
                tabScaleCalcNeeded = false;
                setTabScale(getBestTabScale((MProgressMonitor) null));
            }

            return tabScale;
        }
    }

    /** Returns the previously calculated tab scale, without any recalculation.
     * <p>Another version of this method is also available: @see getTabScale */

    public double getTabScaleSimple() {
        synchronized (tabScaleLock) {
            return tabScale;
        }
    }

    /**
     * Under the lock, the scale is stored, each painter's zoom is reset, the event is fired and
     * the panel repainted; listeners therefore run while the lock is held.
     */
    public void setTabScale(double scale) {
        synchronized (tabScaleLock) {
            Double old = tabScale;
            tabScale = scale;
            Double val = scale;

            initZoom();

            changeListeners
                    .firePropertyChange("tabScale", old, val);

            repaint();
        }
    }

    /**
     * @param i Absolute cell index.
     */

    public double getTabScale(int i) {
        // A stored positive scale wins; otherwise the best scale of that single cell is used.
        synchronized (tabScaleLock) {
            double x = tabScale;

            return (x > 0) ? x : getBestTabScale(i);
        }
    }

    public double getBestTabScale(int icell) {
        synchronized (tabScaleLock) {
            int nm = viewHandler.getNumMoleculesInRecord();
            int irec = icell / nm;
            int im = icell - irec * nm;

            return viewHandler.getBestTabScale(irec, im);
        }
    }

    /**
     * Returns the smallest positive best scale over all cells, or -1 when none is positive; scales
     * 0.5, -1 and 0.3 give 0.3. The record count is re-read after each record and the monitor's
     * maximum adjusted, and cancelling stops early with the minimum found so far.
     */
    public double getBestTabScale(MProgressMonitor pmon) {
        tabScaleCalcInProgress++;

        try {
            synchronized (tabScaleLock) {
                double min = -1.0;

                int nrec = viewHandler.getNumRecords();
                if (pmon != null) {
                    pmon.initProgressMonitor(null, 0, nrec);
                }

                for (int irec = 0; irec < nrec; irec++) {
                    int nm = viewHandler.getNumMoleculesInRecord();
                    for (int im = 0; im < nm; im++) {
                        double x = getBestTabScale(irec * nm + im);
                        if ((min < 0.0 && x > 0.0)
                                || (min > 0.0 && x > 0.0 && x < min)) {
                            min = x;
                        }
                    }

                    int n = viewHandler.getNumRecords();
                    if (n != nrec) {
                        nrec = n;
                        if (pmon != null) {
                            pmon.setMaximum(nrec);
                        }
                    }

                    if (pmon != null) {
                        pmon.setProgressValue(irec);
                        if (pmon.isCanceled()) {
                            break;
                        }
                    }
                }

                if (pmon != null) {
                    pmon.setProgressValue(nrec);
                }
                return min;
            }
        } finally {
            tabScaleCalcInProgress--;
        }
    }

    public boolean getAutoTabScale() {
        return autoTabScale;
    }

    public void setAutoTabScale(boolean v) {
        synchronized (tabScaleLock) {
            Boolean old = autoTabScale;
            Boolean val = v;

            autoTabScale = v;

            changeListeners.firePropertyChange("autoTabScale",
                                               old, val);
        }
    }

    ///////////////////////////////////////////////////////////////////
    //
    // private & protected lobby.
    //

    public void print() {
        // Closing the dialog returns an index outside 0..2, and nothing is printed.
        String message = "Print Mode";
        String[] options = { "All", "All Visible", "This Molecule" };
        int res = MessagePanel.showOptionDialog(this,
                                                message, message, options, options[ 0 ]);
        if (res == 0) {
            doPrintAll();
        } else if (res == 1) {
            doPrintVisible();
        } else if (res == 2) {
            doPrintCell();
        }
    }

    /**
     * Skipped when the storage reads from a document source.
     */
    private void visibleCells(boolean set) {
        if (viewHandler.getStorage().getDocSource() == null) {
            viewHandler.visibleCells(set);
        }
    }

    public void setDebug(int debug) {
        super.setDebug(debug);

        if (viewHandler != null) {
            viewHandler.setDebug(debug != 0);
        }
    }

    /**
     * Stops animation, destructs the handler and closes the sketchers, then detaches the mouse
     * listener and hands over to the superclass.
     */
    public void destroy() {
        if (animator != null) {
            animator.destroy();
        }

        if (viewHandler != null) {
            viewHandler.destruct();
            viewHandler = null;
        }

        if (skbridge != null) {
            skbridge.closeAllSketcher();
            skbridge = null;
        }

        removeMouseListener(this);

        super.destroy();
    }

    public void exit() {
        UserSettings settings = getUserSettings();

        // The background is saved for the active dimension, and the color scheme only if it was
        // changed from the GUI. A running record preread is cancelled before the superclass exits.
        if (getCleanDim() == 3) {
            settings.setViewMolbg3d(getMolbg());
        } else {
            settings.setViewMolbg2d(getMolbg());
        }

        if (colorSchemeChangedFromGUI) {
            settings.setViewColorScheme(getColorScheme());
        }

        settings.setViewImplicitH(getImplicitH());

        ViewHandler vh = viewHandler;
        if (vh != null) {
            RecordFetcher rf = vh.getRecordFetcher();
            if (rf != null) {
                rf.cancelPreread();
            }
        }

        super.exit();
    }

    /**
     * Listeners also reach the navigation actions, so key commands arrive through the
     * actionPerformed method of every listener.
     */
    public void addActionListener(ActionListener l) {
        super.addActionListener(l);
        
        addActionListenerToMyActions(l);
    }

    private void addActionListenerToMyActions(ActionListener l) {
        for (MAction navigationAction : navigationActions) {
            navigationAction.addActionListener(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        super.removeActionListener(l);

        for (MAction navigationAction : navigationActions) {
            navigationAction.removeActionListener(l);
        }
    }

    /**
     * DEFAULT or null resolves to the input format of the selected document, or else to the format
     * of the first cached main document that has one, skipping unreadable records. Without any
     * format, DEFAULT itself is returned.
     */
    public String getFormat() {
        String fmt = super.getFormat();
        if (fmt == null) {
            fmt = "DEFAULT";
        }

        if (fmt.equals("DEFAULT")) {
            // use the input format of the selected document, or of the first cached one
            MDocument doc = getSelectedDocument();
            String f = null;
            if (doc != null) {
                f = doc.getInputFormat();
                return (f != null) ? f : fmt;
            } else {
                MDocStorage ds = viewHandler.getStorage();
                int[] indices = ds.getCachedDocIndices();
                for (int k : indices) {
                    try {
                        doc = ds.getMainDoc(k);
                        if (doc != null) {
                            f = doc.getInputFormat();
                            if (f != null) {
                                return f;
                            }
                        }
                    } catch (MDocStorage.RecordUnavailableException e) {
                    } catch (IOException e) {
                    }
                }
            }
        }

        return fmt;
    }

    private void showNoCellSelectedError() {
        JOptionPane.showMessageDialog(this,
                                      "Select a molecule first.", "No molecule selected",
                                      JOptionPane.ERROR_MESSAGE);
    }

    protected void setMarvinCursor(Cursor cursor) {
        if (viewHandler != null) {
            viewHandler.setMarvinCursor();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Actions and Listeners.
    //

    private void initActions() {
      // The display option actions are synced with the painter before ViewActions exists.
      getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
      getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
      updateImplicitHActions();

        // Clean options and the aromatization method come from user settings, and each setter also
        // syncs its action group.
        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        setAromatizeMethod(userSettings.getAromatizeMethod());
        viewActions = new ViewActions(this);

        // Set `Drag to Spin' checked by default initially.
        viewActions.getDragToSpin().setSelected(true);

        // Now we can initialize accelerators which are depending on the menu items.
        getCommonActions().initAccelerators( this );

        // Each command string equals the one actionPerformed matches, and the keys carry no
        // modifiers.
        navigationActions = new MAction[ 9 ];
        navigationActions[ 0 ] = createAction("vkDown", "vkDown",   KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        navigationActions[ 1 ] = createAction("vkEnd", "vkEnd",   KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
        navigationActions[ 2 ] = createAction("vkEnter", "vkEnter",  KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        navigationActions[ 3 ] = createAction("vkHome", "vkHome",   KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
        navigationActions[ 4 ] = createAction("vkLeft", "vkLeft",  KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        navigationActions[ 5 ] = createAction("vkPageDown", "vkPageDown",  KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        navigationActions[ 6 ] = createAction("vkPageUp", "vkPageUp",   KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        navigationActions[ 7 ] = createAction("vkRight", "vkRight",  KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        navigationActions[ 8 ] = createAction("vkUp", "vkUp",     KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

        // Find uses the platform command key with F, and Find Again uses F3; Find Again stays
        // disabled until a search word exists.
        SwingUtil.initAction(findAction, RESOURCES, "find",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        SwingUtil.initAction(findAgainAction, RESOURCES, "findAgain",
                             KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        findAgainAction.setEnabled(false);
    }

    /**
     * Restores the handler's transient parts, and does nothing without a handler.
     */
    private void initTransient() {
        if (viewHandler != null) {
            viewHandler.initTransientC();
        }
    }

    /**
     * After default deserialisation, the transient handler state and the menu check marks are
     * rebuilt.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initTransient();
        setDispoptsMenuItems();
    }

    public static long getTotalInstanceNumber() {
        return total;
    }

    public static long getLiveInstanceNumber() {
        return live;
    }

    /**
     * Only the live counter drops; total keeps counting.
     */
    protected void finalize() throws Throwable {
        live--;

        if (getDebug() != 0) {
            System.err.println("ViewPanel#" + hashCode() + " died");
        }

        super.finalize();
    }

    public JMenu addPagesMenu(Container menu, boolean inPopup) {
        PagesActions pgactions = getCommonActions().getPagesActions();
        JMenu submenu = pgactions.createMenu(inPopup);
        menu.add(submenu);

        return submenu;
    }

    /**
     * Values from the properties set valence error, carbon and ligand visibility. Then the panel's
     * current background, rendering, any-bond, implicit H and color scheme are written to the user
     * settings, with background and rendering stored under the active dimension.
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        super.setGlobalGUIProperties(gp);
        if (globalGUIProperties != null) {
            // Check the status of Valence errors in view mode
            final MBooleanProp bProp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisibleInView");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setValenceErrorVisibleInView(ve);
            }
            final MStringProp sProp = (MStringProp) globalGUIProperties.get("viewCarbonVisibility");
            if (sProp != null) {
                setCarbonVisibility(sProp.stringValue());
            }

            final MStringProp sPropLigand = (MStringProp) globalGUIProperties.get("viewLigandOrderVisibility");
            if (sPropLigand != null) {
                setLigandOrderVisibility(sPropLigand.stringValue());
            }

            if (getCleanDim() == 2) {
                userSettings.setViewMolbg2d(getMolbg());
                userSettings.setViewRendering2d(getRendering());
            } else {
                userSettings.setViewMolbg3d(getMolbg());
                userSettings.setViewRendering3d(getRendering());
            }
            userSettings.setViewAnyBond(getAnyBond());
            userSettings.setViewImplicitH(getImplicitH());
            userSettings.setViewColorScheme(getColorScheme());
        }
    }

    /**
     * Direct children follow the enabled state; deeper components are left to those children.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component[] comps = getComponents();
        for (Component comp : comps) {
            comp.setEnabled(enabled);
        }
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * An unchanged value returns without an event.
     */
    public void setDraggable(boolean b) {
        if (draggable == b) {
            return;
        }

        Boolean old = draggable;
        Boolean val = b;

        draggable = b;

        changeListeners
                .firePropertyChange("draggable", old, val);
    }

    public void setValenceErrorVisibleInView(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisibleInView(v);
            super.setValenceErrorVisibleInView(v);
        }
    }

    protected boolean isValenceCheckEnabled() {
        return false;
    }

    /**
     * Tests the 0x4000000 bit of the painter's display options.
     */
    public boolean isEnableRgroups() {
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }

    public JMenu addEditAddMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu
                = SwingUtil.createMenu(RESOURCES, "editAddMenuLabel", !inPopup);

        menu.add(submenu);

        getCommonActions().getHydrogenizeAction().addTo(submenu, f, target);
        return submenu;
    }

    public void addAromatizationMenu(Container menu, boolean inPopup) {
        int f = inPopup ? 44 : 0;
        JMenu submenu
                = SwingUtil.createMenu(RESOURCES, "aromatization", !inPopup);

        menu.add(submenu);

        getCommonActions().getAromatize().addTo(submenu, f);
        JMenu conversionMethodMenu = SwingUtil.createMenu(RESOURCES, "conversionMethod",
                                           !inPopup);
        getCommonActions().getAromatizeMethodActions().addTo(conversionMethodMenu, 0, f);
        submenu.add(conversionMethodMenu);
        getCommonActions().getDearomatize().addTo(submenu, f);
    }

    public JMenu addClean2DMenu(Container menu, boolean inPopup) {
        final int f = inPopup ? 44 : 0;
        final JMenu submenu = SwingUtil.createMenu(RESOURCES, "clean2d", !inPopup);

        // Add Clean2D button to the menu
        getCommonActions().getClean2dAction().addTo(submenu, f);
        submenu.addSeparator();

        // Add Clean2D wedge bonds button to the menu
        getCommonActions().getClean2dWedgeBondsAction().addTo(submenu, f);
        menu.add(submenu);

        return submenu;
    }

    public JMenu addClean3DMenu(final Container menu, final boolean inPopup) {
        final int f = inPopup ? 44 : 0;
        final JMenu submenu = SwingUtil.createMenu(RESOURCES, "clean3d", !inPopup);

        // Add Clean3D button to the menu
        getCommonActions().getClean3dAction().addTo(submenu, f);

        // Create submenu for clean3d options
        final JMenu optsMenu = SwingUtil.createMenu(RESOURCES, "clean3dOpts", !inPopup);
        getCommonActions().getClean3dOptActions().addTo(optsMenu, 0, f);
        submenu.add(optsMenu);
        menu.add(submenu);

        return submenu;
    }

    public void addEditCleanMenu(Container menu, boolean inPopup) {
        addClean2DMenu(menu, inPopup);
        addClean3DMenu(menu, inPopup);
    }

    public JMenu addEditRemoveMenu(Container menu,
                                   boolean inPopup,
                                   Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu
                = SwingUtil.createMenu(RESOURCES, "editRemoveMenuLabel", !inPopup);

        menu.add(submenu);

        getCommonActions().getDehydrogenizeAction().addTo(submenu, f, target);
        return submenu;
    }

    public JMenu addEditSgroupMenu(Container menu,
                                   boolean inPopup,
                                   Object target) {
        final int f = inPopup ? 44 : 0;
        final JMenu submenu = createMenuG("groups", !inPopup);

        menu.add(submenu);

        getCommonActions().getContractSgroupAction().addTo(submenu, f, target);
        getCommonActions().getExpandSgroupAction().addTo(submenu, f, target);
        return submenu;
    }

    public void addTransformViewMenuItems(JMenu menu,
                                          boolean inPopup,
                                          Object target) {
        DispOptsActions dispoptsActions = getCommonActions().getDispOptsActions();
        int f = inPopup ? 44 : 0;

        // Adds the navigation mode items and refreshes their check marks, then adds Reset View
        // after a separator.
        dispoptsActions.getNavmodeActions().addTo(menu, 0, f, target);

        setDispoptsMenuItems();

        menu.addSeparator();
        getCommonActions().getResetViewAction().addTo(menu, f, target);
    }

    @Deprecated
    public void addOpenMSpaceMenuItem(Container menu)
    {
      MAction mSpaceAction = getCommonActions().getOpenMSpaceAction();
      if (mSpaceAction != null)
        mSpaceAction.addTo(menu);
    }

    public JMenu createTransformMenu(boolean inPopup) {
        return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !inPopup);
    }

    /**
     * The Display, Colors, Stereochemistry, Hydrogens, Peptide and Advanced submenus are built
     * from the display option actions; the check marks are then synced with the current options.
     */
    public void addViewSubmenus(Container menu, boolean inPopup) {
        final int f = inPopup ? 44 : 0;
        final DispOptsActions dispoptsActions = getCommonActions().getDispOptsActions();
        JMenu submenu;

        // 'Display' menu
        menu.add(submenu = createMenuG("display", !inPopup));
        submenu.setName("display.view");
        dispoptsActions.getAtomSymbolsVisibleAction().addTo(submenu, f);
        submenu.addSeparator();
        dispoptsActions.getRenderingActions().addTo(submenu, 0, f);

        // 'Colors' menu
        menu.add(submenu = createMenuG("colors", !inPopup));
        submenu.setName("colors.view");
        dispoptsActions.getColorSchemeActions().addTo(submenu, 0, f);
        dispoptsActions.getSetColoringEnabledAction().addTo(submenu, f);
        submenu.addSeparator();
        getCommonActions().getAminoAcidBondColoring().addTo(submenu, f);
        submenu.addSeparator();
        getCommonActions().getChoosebg().addTo(submenu, f);
        getCommonActions().getWhitebg().addTo(submenu, f);
        getCommonActions().getBlackbg().addTo(submenu, f);

        // 'Stereochemistry' menu
        menu.add(dispoptsActions.createStereoMenu(inPopup));

        // 'Hydrogens' menu
        menu.add(dispoptsActions.createHydrogenMenu(inPopup));

        // 'Peptide' menu
        menu.add(dispoptsActions.createPeptideMenu(inPopup));

        // 'Advanced' menu
        menu.add(dispoptsActions.createAdvancedMenu(inPopup));

        setDispoptsMenuItems();
    }

    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        int f = popup ? 44 : 0;

        // Help contents appear only when a help URL is set.
        if (getHelpURL() != null) {
            getCommonActions().getHelpContents().addTo(menu, f, target);
        }

        menu.add(new JSeparator());
        getCommonActions().getLicenses().addTo(menu, f, target);
        menu.add(new JSeparator());
        getCommonActions().getAbout().addTo(menu, f, target);
    }

    /**
     * Keeps the method group's check mark in step with the new method.
     */
    public void setAromatizeMethod(int method) {
        super.setAromatizeMethod(method);

        getCommonActions().getAromatizeMethodActions().setValue(new Integer(method));
    }

    @Deprecated
    public void doSetRendering(int k) {
        doSetRendering(RenderingStyle.getFromFlag(k));
    }

    public void doSetRendering(RenderingStyle renderingStyle) {
        super.doSetRendering(renderingStyle);
        updateImplicitHActions();
    }

    public void setAtomMappingVisible(boolean v) {
    	super.setAtomMappingVisible(v);
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        actions.getAtomMappingVisibleAction().setSelected(v);
    }

    public void setSGroupAttachmentVisible(boolean v) {
    	super.setSGroupAttachmentVisible(v);
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        actions.getSGroupAttachmentVisibleAction().setSelected(v);
    }

    public void setClean2dOpts(String s) {
        super.setClean2dOpts(s);
        ToggleButtonActionGroup group = getCommonActions().getClean2dOptActions();
        setGroupValue(s, group);
    }

    public void setClean3dOpts(String s) {
        super.setClean3dOpts(s);
        ToggleButtonActionGroup group = getCommonActions().getClean3dOptActions();
        setGroupValue(s, group);
    }

    public void setLonePairsAutoCalc(boolean v) {
    	super.setLonePairsAutoCalc(v);
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        actions.getLonePairsAutoCalcAction().setSelected(v);
    }

    public void setLonePairsVisible(boolean v) {
    	super.setLonePairsVisible(v);
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        actions.getLonePairsVisibleAction().setSelected(v);
    }

    public void setValencePropertyVisible(final boolean v)
    {
        super.setValencePropertyVisible(v);
        getCommonActions().getDispOptsActions().getValencePropertiesVisibleAction().setSelected(v);
    }

    public void setLigandErrorVisible(final boolean v)
    {
        super.setLigandErrorVisible(v);
        getCommonActions().getDispOptsActions().getLigandErrorVisibleAction().setSelected(v);
    }

    /**
     * The group takes the value the superclass holds after the change, not the argument.
     */
    public void setRendering(final String s)
    {
        super.setRendering(s);
        getCommonActions().getDispOptsActions().getRenderingActions().setValue(super.getRendering());
    }

    public void setSetColoringEnabled(boolean v) {
    	super.setSetColoringEnabled(v);
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        actions.getSetColoringEnabledAction().setSelected(v);
    }

    /**
     * An unknown value leaves no item selected instead of propagating the exception.
     */
    private void setGroupValue(String s, ToggleButtonActionGroup group) {
        try {
            group.setValue(s);
        } catch (IllegalArgumentException ex) {
            group.setSelectedIndex(-1);
        }
    }

    /**
     * The menu check marks are refreshed only when setmenus is true.
     */
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        if (setmenus) {
            setDispoptsMenuItems();
        }
    }

    public void cleanupActionGroups() {
        getCommonActions().cleanupActionGroups();
    }

    /**
     * Syncs the display option actions, the implicit H items, the chirality group and the MP
     * visibility item with the current state.
     */
    protected void setDispoptsMenuItems() {
        getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());

        updateImplicitHActions();

        ToggleButtonActionGroup chiralitySupportActions
                = getCommonActions().getDispOptsActions().getChiralitySupportActions();
        // The selected index is mirrored: i becomes 3 - i.
        chiralitySupportActions.setSelectedIndex(3-chiralitySupportActions.getSelectedIndex());

        getCommonActions().getDispOptsActions().getMPVisibleAction().setSelected(userSettings.isMPVisible());
    }

    /** Updates the implicit H menu items from the display options. */

    private void updateImplicitHActions() {
        // When implicit H is enabled but not for carbon, only items 2 and 3 are usable, and a
        // selection of 0 or 1 moves to 2. Otherwise the group is enabled or disabled as a whole
        // and the index is (3 - opts) & 3, so low bits 0 select item 3 and low bits 3 select item
        // 0.
        final int opts = painterCommon.getDispopts();

        DispOptsActions actions = getCommonActions().getDispOptsActions();
        ToggleButtonActionGroup implhActions = actions.getImplicitHActions();

        if (painterCommon.isImplicitHEnabled() && !painterCommon.isImplicitHEnabledWhenCarbon()) {
            int selInd = implhActions.getSelectedIndex();
            implhActions.setEnabled(3, true);
            implhActions.setEnabled(2, true);
            implhActions.setEnabled(1, false);
            implhActions.setEnabled(0, false);

            if (selInd <= 1) {
                implhActions.setSelectedIndex(2);
            }
        } else {
            implhActions.setEnabled(painterCommon.isImplicitHEnabled());
            implhActions.setSelectedIndex((3 - opts) & 3);
        }
    }

    /**
     * Gets the CommonActions class.
     * @return the CommonActions class
     */
    public CommonActions getCommonActions() {
        // Created on first use with MM_MAP, so every call, including those made during
        // construction, shares one instance.
        if (commonActions == null) {
            commonActions = new CommonActions(this, MM_MAP, null);
        }

        return commonActions;
    }

    /**
     * Creates an action and initializes its accelerator.
     * @param command the command associated with the action
     * @param nameResKey the name resource key
     * @param accel the accelerator
     * @return the action
     */
    protected final MAction createAction( final String       command,
                                          final String       nameResKey,
                                          final KeyStroke    accel )
    {
        // The accelerator is registered through initAccelerators; a null accelerator registers
        // none.
        final MAction   action = new MAction( command, nameResKey, accel );
        initAccelerators(action, accel != null ? new KeyStroke[]{ accel } : null);
        return action;
    }

    /**
     * Removes every item starting from the end, recursing into submenus first and detaching
     * action-bound items from their actions. Walking backwards keeps the remaining indices valid.
     */
    public static void removeFromActionsRecursively(Container menu) {
        if (menu == null) {
            return;
        }

        int elemcount = menu.getComponentCount();
        if (menu instanceof JMenu) {
            elemcount = ((JMenu) menu).getItemCount();
        }

        for (int i = elemcount - 1; i >= 0; i--) {
            Component c = menu instanceof JMenu ? ((JMenu) menu).getItem(i)
                    : menu.getComponent(i);

            if (c instanceof JMenu) {
                removeFromActionsRecursively((Container) c);
            }

            if (c instanceof MActionComponent) {
                ((MActionComponent) c).removeFromAction();
            }

            menu.remove(i);
        }
    }

    /**
     * The three print actions follow the print setting.
     */
    public void setPrintEnabled(boolean b) {
        super.setPrintEnabled(b);
        getViewActions().getPrintAll().setEnabled(b);
        getViewActions().getPrintCell().setEnabled(b);
        getViewActions().getPrintVisible().setEnabled(b);
    }


    /**
     * Uses the selected cell's canvas, or cell 0's. With hidden R-group definitions, the root
     * molecule sets the bounds, and the page is then refitted.
     */
    public void updateBounds() {
        final int selectedCell = getSelectedCellIndex();
        ViewCanvas canvas;
        if (selectedCell >= 0) {
            canvas = getCanvas(selectedCell);
        } else {
            canvas = getCanvas(0);
        }
        if (canvas != null) {
            MoleculeGraph mol = canvas.getDocument().getMainMoleculeGraph();
            Molecule molecule = null;

            if (painterCommon.isRgDefinitionVisible() == false && mol instanceof RgMoleculeGraphIface) {
                molecule = (Molecule) ((RgMoleculeGraphIface) mol).getRootG();
            } else if (mol instanceof Molecule) {
                molecule = (Molecule) mol;
            }

            if (molecule != null) {
                canvas.getPainter().setBoundsFor(molecule, false);
                canvas.fitPage();
            }
        }
    }

    /**
     * Fires atomMarked with "cell,atom" strings, for example from "-1,-1" to "2,5", and then
     * stores the new pair as the old one.
     */
    public void doFireAtomMarkLocationChange(final int newMarkedCell, final int newMarkedAtom) {
        propertyChange(new PropertyChangeEvent(this, "atomMarked",
        			getOldMarkedCell()+","+getOldMarkedAtom(), 
        			newMarkedCell+","+newMarkedAtom));
        setOldMarkedAtom(newMarkedAtom);
        setOldMarkedCell(newMarkedCell);
    }

    /** Getter for property oldMarkedCell.
     * @return Value of property oldMarkedCell.
     *
     */
    public int getOldMarkedCell() {
        return this.oldMarkedCell;
    }

    /** Setter for property oldMarkedCell.
     * @param oldMarkedCell New value of property oldMarkedCell.
     *
     */
    private void setOldMarkedCell(int oldMarkedCell) {
        this.oldMarkedCell = oldMarkedCell;
    }

    /** Getter for property oldMarkedAtom.
     * @return Value of property oldMarkedAtom.
     *
     */
    public int getOldMarkedAtom() {
        return this.oldMarkedAtom;
    }

    /** Setter for property oldMarkedAtom.
     * @param oldMarkedAtom New value of property oldMarkedAtom.
     *
     */
    private void setOldMarkedAtom(int oldMarkedAtom) {
        this.oldMarkedAtom = oldMarkedAtom;
    }

    public boolean isAtomMarkAndHighlightEnabled() {
        return atomMarkAndHighlightEnabled;
    }

    /**
     * Disabling removes a current mark, with an event, from the cell that holds it.
     */
    public void setAtomMarkAndHighlightEnabled(boolean enabled) {
        if (!enabled && oldMarkedAtom != -1 && oldMarkedCell != -1) {
            getCanvas(oldMarkedCell).removeAtomMark(true);
        }
        this.atomMarkAndHighlightEnabled = enabled;
    }

     /**
      * Handles the changes of the user settings and forwards the
      * atom mark events.
      *
      * @see PropertyChangeListener
      * @param ev the property change event
      */
    @Override
    public void propertyChange(final PropertyChangeEvent ev) {
        // User setting changes are mapped to the matching setters, and rendering changes also
        // repaint. From any other source, only atomMarked is forwarded.
        super.propertyChange(ev);
        final String key = ev.getPropertyName();

        if (ev.getSource() == userSettings) {
            if (key.equals("animDelay")) {
                setAnimDelay(Double.parseDouble(userSettings.getProperty("animDelay")));
            } else if (key.equals("animFPS")) {
                setAnimFPS(Double.parseDouble(userSettings.getProperty("animFPS")));
            } else if (key.equals("viewAnyBond")) {
                setViewAnyBond(userSettings.getProperty("viewAnyBond"));
            } else if (key.equals("viewCarbonVisibility")) {
                setCarbonVisibility(userSettings.getProperty("viewCarbonVisibility"));
            } else if (key.equals("viewLigandOrderVisibility")) {
                setLigandOrderVisibility(userSettings.getProperty("viewLigandOrderVisibility"));
            } else if (key.equals("viewAtomMarkEnabled")) {
                setAtomMarkAndHighlightEnabled(Boolean.parseBoolean(userSettings.getProperty("viewAtomMarkEnabled")));
            } else if (key.equals("viewColorScheme")) {
                setColorScheme(userSettings.getProperty("viewColorScheme"));
            } else if (key.equals("viewImplicitH")) {
                setImplicitH(userSettings.getProperty("viewImplicitH"));
            } else if (key.equals("viewLayout") || key.equals("viewLoadWorkingDir")) {
                // nothing to do
            } else if (key.equals("viewMolbg2d")) {
                final String viewMolbg2dProp = userSettings.getProperty("viewMolbg2d");
                if (viewMolbg2dProp != null) {
                    setViewMolbg2d(ColorParser.parseColor(viewMolbg2dProp));
                }
            } else if (key.equals("viewMolbg3d")) {
                final String viewMolbg3dProp = userSettings.getProperty("viewMolbg3d");
                if (viewMolbg3dProp != null) {
                    setViewMolbg3d(ColorParser.parseColor(viewMolbg3dProp));
                }
            } else if (key.equals("viewNavmode2d")) {
                setViewNavmode2d(userSettings.getProperty("viewNavmode2d"));
            } else if (key.equals("viewNavmode3d")) {
                setViewNavmode3d(userSettings.getProperty("viewNavmode3d"));
            } else if (key.equals("viewRendering2d")) {
                setViewRendering2d(ev.getNewValue().toString());
                repaintMols();
            } else if (key.equals("viewRendering3d")) {
                setViewRendering3d(ev.getNewValue().toString());
                repaintMols();
            } else if (key.equals("viewSaveWorkingDir")) {
            }
        } else if (key.equals("atomMarked")) {
        	forwardPropertyChangeEvent(ev);
        }
    }

    //*** Multi file ***

    private Molecule[] readMols(File f, String opts) {
        // Bit 1 of the meta options reads the whole file as one multi-set molecule; otherwise each
        // record becomes a molecule. Errors are shown in dialogs and null is returned, and both
        // streams are closed in finally.
        MolInputStream mis = null;
        FileInputStream fis = null;
        try {
            MRecordImporter imp = null;
            int metaOpts = 0;
            try {
                String[] fopts = MFileFormatUtil.splitFormatAndOptions(opts);
                metaOpts = MFileFormatUtil.preprocessFormatAndOptions(fopts);
                fis = new FileInputStream(f);
                mis = new MolInputStream(fis, fopts[0]);
                imp = new MRecordImporter(mis, fopts[1]);
            } catch (SecurityException sex) {
                JOptionPane.showMessageDialog(this,
                        "Cannot load file " + f.getName() + ":\n" + sex.toString(),
                        "Security error", JOptionPane.ERROR_MESSAGE);
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(this, "File " + f.getName() + " not found",
                        "File not found", JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                        "Cannot read file " + f.getName() + "\n" + ex.toString(),
                        "File not found", JOptionPane.ERROR_MESSAGE);
            }

            // Opening failed, and a dialog has already been shown.
            if (imp == null || mis == null) {
                return null;
            }


            Molecule m = imp.createMol();
            try {
                if ((metaOpts & 1) != 0) {
                    if ((m = imp.readMultiSet(m)) != null) {
                        final Molecule[] mols = new Molecule[1];
                        mols[0] = m;
                        return mols;
                    }
                } else {
                    List<Molecule> v = new ArrayList<Molecule>();
                    // readMol fills m in place, so a fresh molecule is created after each record.
                    while ((imp.readMol(m)) != null) {
                        v.add(m);
                        m = imp.createMol();
                    }
                    if (v.size() > 0) {
                        final Molecule[] mols = new Molecule[v.size()];
                        v.toArray(mols);
                        return mols;
                    }
                }
            } catch (MRecordParseException ex) {
                JOptionPane.showMessageDialog(this,
                        "Cannot split file into records: "
                        + f.getName() + "\nError in line "
                        + mis.getLineCount() + "\n" + ex.toString(),
                        "Read error", JOptionPane.ERROR_MESSAGE);
            } catch (MolFormatException ex) {
                JOptionPane.showMessageDialog(this,
                        "Cannot read molecule from file "
                        + f.getName() + "\nError in line "
                        + mis.getLineCount() + "\n" + ex.toString(),
                        "Read error", JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                        "Cannot read file " + f.getName()
                        + "\nError in line " + mis.getLineCount()
                        + "\n" + ex.toString(),
                        "Read error", JOptionPane.ERROR_MESSAGE);
            }
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioex) {
                }
            }
            if (mis != null) {
                try {
                    mis.close();
                } catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Returns the marked atom of the selected cell.
     **/
    public int getMarkedAtom() {
        // A mark is reported only for a selected cell that is also visible.
        if (getSelectedCellIndex() >= 0 && getVisibleCellIndex(getSelectedCellIndex()) >= 0) {
            return getViewHandler().getCanvas(getSelectedCellIndex()).getMarkedAtom();
        } else
            return NO_MARK;
    }

    /**
     * Marks the atom in the selected cell, firing a property change on removal.
     */
    public void setMarkedAtom(int atomIndex) {
        setMarkedAtom(atomIndex, true);
    }

    /**
     * Marks the atom in the selected cell, with possible event firing.
     */
    public void setMarkedAtom(int atomIndex, boolean firePropertyChange) {
        // Nothing happens unless a cell is selected and that cell is visible.
        if (getSelectedCellIndex() >= 0 && getVisibleCellIndex(getSelectedCellIndex()) >= 0) {
            // A negative index removes the mark instead of marking an atom.
            if (atomIndex < 0) { // atom mark removal with -1...
                getViewHandler().getCanvas(getSelectedCellIndex()).removeAtomMark(firePropertyChange);
            } else {
                getViewHandler().getCanvas(getSelectedCellIndex()).markAtom(atomIndex);
            }

        }
    }

    /**
     * Leaves the cell-selected state.
     **/
    public void unSelectSelectedCell() {
        setSelectedCellIndex(-1);
    }
}
