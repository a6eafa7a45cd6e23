/*
 * Abstract Swing panel that is the shared base of the molecule display and editing components.
 * Display options live in painterCommon, largely as one bit-packed int, and most setters follow
 * the same three steps: read the old bits, change the painter, then fire PropertyChangeEvents
 * through fireDispoptsChange, mirror the value into userSettings and the lowercase parameter map,
 * and call repaintMols when something visibly changed. Construction resolves the settings, addons
 * and cursors; init(0) then reads every parameter through getParameter in molInit, and init(1)
 * calls molStart. MolLoader instances are queued in loaders, at most two threads run at once, and
 * a counter drives the wait cursor. Owned windows are tracked in vframes by a visibility counter
 * used by startstop, and subclasses supply the cell, menu and repaint hooks.
 */
package beldetia.marvin.common.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseManager;
import beldetia.license.LicenseThread;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.EditMolfileFrame;
import beldetia.marvin.common.swing.modules.Help;
import beldetia.marvin.common.swing.modules.RegenBonds;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportData;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataHandler;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataObject;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataProportionalHandler;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialog;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialogFactory;
import beldetia.marvin.common.swing.modules.preferences.Preferences;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.modules.datatransfer.transferables.MTextBoxTransferable;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.LegacyDisplayOptions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.spi.addon.DefaultAddonRegistry;
import beldetia.marvin.spi.addon.MarvinAddon;
import beldetia.marvin.spi.addon.PropertyChangeListenerAddon;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.swing.JColorChooserWithHistory;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;
import beldetia.util.ImageExportUtil;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base panel holding the display options, user settings and
 * molecule loading shared by the Marvin components.
 */
public abstract class MolPanel extends JPanel
        implements DispOptConsts, HourglassHandler, CallbackIface, ActionListener, PropertyChangeListener, 
        ParentPanelIface, MolLoader.Handler, FileContentAdaptor {

    /**
     * Used only to log errors thrown while addons are set up or their listeners registered.
     */
    private static Logger LOG = LoggerFactory.getLogger(MolPanel.class);

    private static final long serialVersionUID = 2223718788339149423L;

    /**
     * Read once when the class loads; getVersion returns this value.
     */
    public static final String mver = VersionInfo.getVersion();

    public static final int LS_FILE = 0;
    public static final int LS_FMT = 1;
    public static final int LS_CMD = 2;
    public static final int LS_MOL = 3;
    public static final int LS_MOLCOUNT = 4;
            
    /**
     * Shared label and menu bundle; createMenuG, getColorChooserTitle and showColorChooserDialog
     * read their texts from it.
     */
    public static final ResourceBundle GRESOURCES;

    static {    
        // While this runs GRESOURCES is still null, so getDefaultLocales returns null and
        // LocaleUtil receives no locale list for this bundle.
        GRESOURCES = getResourceBundle(MolPanel.class.getName());
    }


    /**
     * Applied to the panel at init level 0.
     */
    private static final Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
 
    /**
     * Returned by getSmallFont; this class sets it on no component.
     */
    private static final Font smallFont = new Font("SansSerif",Font.PLAIN,10);
    /**
     * Serves both as the property name that setFile fires and as the action command that fileOpen
     * and directoryOpen send; the listener added in the constructor uses the property to record
     * recent files.
     */
    protected static final String FILE_OPEN_ACTION = "file";
    protected static final String CHIRALIZE_NEW_INPUT_ACTION = "chiralizeNewInput";

    /**
     * Guards waitcount in beginHourglass and endHourglass and the file update in
     * molLoaderFinished; initTransient replaces it with a fresh object, both in the constructor
     * and after deserialization.
     */
    private Object molPanelLock = new Object();


    /**
     * Set by pluginConfigCheck when a plugin listing was found; pluginsAvailable reads it.
     */
    static private boolean isPluginsConfigExists;


    /**
     * Set from the security check in checkWrite; when false and an image save URL is configured,
     * showSaveImageFileChooser returns true without opening a chooser.
     */
    private boolean writeEnabled = true;


    private boolean popupMenusEnabled = true;


    /** 
     * Reference to the tools menu on the menubar local for each <code>MolPanel</code>
     * 
     */
    protected transient JMenu toolsMenu;


    /** 
     * Set when experimental features for particular applet should be available.
     */
    public boolean experimentalEnabled;

    
    /**
     * Dimension used by applySettings when it cleans loaded molecules; getCleanOpts returns the 3D
     * options only for 3, and molInit reads this value when it routes the cleanOpts parameter and
     * picks the default 2D view background.
     */
    private int cleanDim = 2;
    
    /**
     * Holds the live display state: the dispopts bit field, the extended bit field, invisibleSets
     * and set colors; every display getter in this class reads from here.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    /** 
     * backgrond color of molecule window
     */
    private Color molbg;

    /**
     * Set when the color scheme was changed with the GUI, not on a higher API level.
     */
    protected boolean colorSchemeChangedFromGUI;

    /**
     * <code>PropertyChangeEvent</code>s are broadcasted by this object.
     */
    public PropertyChangeSupport changeListeners;

    /**
     * <code>MDocPasteListener</code>s are notified when the paste occurs.
     */
    protected final List<MDocPasteListener> pasteListeners = new ArrayList<>();

    /**
     * Level that the no-argument init() runs next; init(level) stores level + 1 after it finishes,
     * so two calls to init() run level 0 and then level 1.
     */
    private int initlevel;


    
    /**
     * Use this object to display errors.
     */
    protected ErrorDisplay errorDisplay;

    /**
     * Scale on load
     */
    protected boolean autoScale;

    
    /**
     * Bond distance fudge factor used by the bond regeneration.
     */
    private double bondFudge = 1.12;

    // bond regeneration options
    private boolean guessBonds;
    
    /**
     * One limit per index, all set to Integer.MAX_VALUE by the constructor; regenBonds passes the
     * array to the RegenBonds dialog and replaces it with the array that the dialog returns.
     */
    private int[] maxBonds = new int[256]; 

    
    /**
     * <code>MenuBarChangeListener</code>s are registered to receive the menubar
     * changes.
     */
    protected final Vector<MenuBarChangeListener> menuBarChangeListeners = 
            new Vector<MenuBarChangeListener>();

    /**
     * <code>ActionListener</code>s are registered to receive the user defined
     * menu choices. 
     */
    private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();

    
    /**
     * Fallback returned by getHelpURL when the configured help address cannot be parsed.
     */
    protected URL defaultHelpURL;

    
    /**
     * Flag indicating whether it has been saved before it was closed.
     */
    protected transient boolean isSavedBeforeExit;

    
    /** 
     * The {@code MolPanel} that created this object, or <code>null</code>
     * if this is the main <code>MolPanel</code>.
     */
    private MolPanel parentMolPanel;


    /**
     * All queued and running loaders; every access synchronizes on the list itself, and
     * initTransient creates it, so it is rebuilt after deserialization.
     */
    private transient List<MolLoader> loaders;



    /**
     * Indicates if aromatizing should be done automatically at load time 
     * input molecules are "filtered". Possible values:<ul>
     * <code>  0</code> "filter" disabled<br>
     * <code> +1</code> aromatize all molecules when getting them<br>
     * <code> -1</code> de-aromatize all molecules when getting them
     * </ul>
     */
    private int autoAromatize;
    /**
     * Indicates if transforming should be done automatically at load time (
     * input molecules are "filtered". Possible values:<ul>
     * <code>  0</code> "filter" disabled<br>
     * <code> +1</code> make all hydrogens explicit when getting molecules<br>
     * <code> -1</code> make all possible hydrogens implicit when getting molecules
     * </ul>
     */
    private int autoHydrogenize;


    /**
     * Indicates if cleaning should be done automatically at load time
     */
    private boolean autoClean;

    /**
     * Parameter store with lowercase keys; it is seeded from persistent user settings in the
     * constructor, merged from setProperties, and kept current by changeProperty, and getParameter
     * looks here before userSettings.
     */
    private final Properties properties = new Properties();

    
    /**
     * The user's settings are persisted in this object.
     */
    protected UserSettings userSettings;

    /**
     * Read and written only through the deprecated isLoadingEnabled and setLoadingEnabled.
     */
    private boolean loadingEnabled = true;
    
    /**
     * If set, loading molecules the abbreviated group expansion will be applied.
     */
    private boolean abbrevGroupLoadingEnabled = true;
    

    /**
     * A nonzero value prints init and start traces to stderr; values above zero also print cache
     * traffic and the stack trace from loadCursor.
     */
    private int debug;

    /**
     * Returned by getFormat; molInit can replace it from the molFormat parameter without firing an
     * event, unlike setFormat.
     */
    private String molFormat = "DEFAULT";


    /**
     * A single source editor window that editSource creates once and reuses; closeEditSource
     * clears it so the next edit builds a new one.
     */
    private EditMolfileFrame edsrcwin;

    
    /**
     * Source file
     */
    private File moleculeFile;
    /**
     * Keeps its last non-null value, because setDirectory ignores null.
     */
    private File moleculeDirectory;

    
    /**
     * The helper in charge of saving images. 
     */
    private SaveImageTool saveImageTool;

    
    /**
     * INI file should be saved on exit if set.
     */
    private boolean saveIniEnabled;

    
    /**
     * Global GUI properties that should be saved into .mrv files in most cases
     */
    protected transient MPropertyContainer globalGUIProperties;


    /**
     * Value 1 means visible.
     */
    private final Map<Window, Integer> vframes = new HashMap<Window, Integer>();
    


    /**
     * Loaded molecules keyed by loader path; molLoaderFinished fills it for preload ids or when
     * cacheMols is set, and startstop skips preloading any path already present.
     */
    private final Map<String, Molecule[]> molCache = new Hashtable<String, Molecule[]>();

    /**
     * Set from the cacheMols parameter; when true, every finished load with a path and molecules
     * is cached, not only the preloads.
     */
    private boolean cacheMols;


    /**
     * Last cursor computed by initCursor; the runnable posted from a background thread reads this
     * field when it runs, not the value current when it was posted.
     */
    private Cursor cursor;
    /**
     * Eight entries indexed by dispopts bits 3 to 5, the navigation mode; entries 1, 3 and 4 get
     * custom images and the rest share the default cursor, and an entry whose image fails to load
     * becomes null.
     */
    protected final Cursor[] navmodeCursors;
    /**
     * Number of pending hourglass requests
     */
    private int waitcount;


    
    /**
     * Frames per second and initial delay; molInit resets them to 10 and 0 before reading the
     * animFPS and animDelay parameters.
     */
    private double animFPS;
    private double animDelay;
    
    /**
     * Created by reflection in initPluginManager; it stays null when no plugin configuration
     * exists, when loading fails, or when its init callback returns null.
     */
    private transient CallbackIface pluginManager;
    
    /**
     * Parallel arrays, one slot per plugin index, filled together by initPluginActions.
     */
    protected transient DelegatingAction[] pluginActions;
    protected transient String[] pluginGroups;
    protected transient char[] pluginGroupMnemonics;
    protected transient boolean[] pluginSeparators;
    
    /**
     * The value 0 means no escape character; molInit sets it from the first char of the escapeChar
     * parameter, and getParameter and createMStringTokenizer use it.
     */
    private char escapeChar = (char)0;
    
    private boolean printEnabled = true;

    /**
     * Makes pluginConfigCheck do its lookup only once per class, for all panels.
     */
    private static boolean pluginConfigChecked;


    
    /**
     * Created on the first doPreferences call and reused afterwards.
     */
    private Preferences preferencesDialog;
    /**
     * Assigned once in the constructor; until then getRegisteredAddons builds a fresh collection
     * on each call.
     */
    private final Collection<MarvinAddon> addons;
    
    
    
    /**
     * Only the flag test-and-set is synchronized, so concurrent constructors trigger one lookup
     * while the lookup itself runs outside the lock. A file next to the installation is tried
     * first, then the classpath resource; the stream is opened only to prove the listing exists
     * and is closed at once. If closing fails the flag stays false and only a message is printed.
     */
    private static void pluginConfigCheck() {
        // use and synchronize only at the beginning, later check is done via pluginsAvailable()
        synchronized (MolPanel.class) {
            if (pluginConfigChecked) {
                return;
            }
            pluginConfigChecked = true;
        }
        ExternalFileLoader ppLoader = new ExternalFileLoader("plugins/plugins.properties");
        InputStream is = ppLoader.openFileOutJar();
        if (is == null) {
            is = BasicEnvironment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
        }
        if (is != null) {
            // found listing file
            try {
                is.close();
                isPluginsConfigExists = true;
            } catch (IOException e) {
                System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");
            }
        }
    }


    /**
     * The parent component is optionally passed in the parent argument.
     */
    public MolPanel(Component parent, UserSettings settings) {

        // addPropertyChangeListener also creates this support object on demand, so whichever of
        // the two runs first creates it.
        if (changeListeners == null) {
            changeListeners = new PropertyChangeSupport(this);
        }

        molbg = Color.WHITE;

        
        // Settings resolution: with no parent, the given settings or a new object is used and this
        // panel registers as an owner; with a MolPanel parent, the parent's settings are shared
        // when none were given and this panel listens to them for changes.
        userSettings = settings;
        if (parent == null) {
            parentMolPanel = null;
            if (settings == null) {
                userSettings = new UserSettings();
            }
            this.userSettings.addOwner(this);
        } else if (parent instanceof MolPanel) {
            parentMolPanel = (MolPanel) parent;
            if (settings == null) {
                userSettings = parentMolPanel.userSettings;
            }
            this.userSettings.addPropertyChangeListener(this);
        }
        // Reached with null settings only for a parent that is not a MolPanel; such a parent
        // leaves parentMolPanel null, and given settings are then used without owner or listener
        // registration.
        if (this.userSettings == null) {
            this.userSettings = new UserSettings();
            this.userSettings.addOwner(this);
        }
        
        // Must follow the settings resolution, because getRegisteredAddons returns an empty list
        // while userSettings is null and otherwise hands the settings to each addon.
        addons = getRegisteredAddons();
        // Runs before saveImageTool is created below, so the first addon listener causes
        // addPropertyChangeListener to create the tool itself.
        registerListenersOfAddons(addons);

        // Copies a configured naming service URL into a system property before any loading starts.
        configureNameIOService();
        
        pluginConfigCheck();

        errorDisplay = new SwingErrorDisplay(this);

        // Persistent settings are copied with lowercased keys, so getParameter finds stored values
        // even when no parameter was passed explicitly.
        Set<String> e = userSettings.getPropertyMap("persistent").keySet();
        for (String key : e) {
            properties.put(StringUtil.toLowerCase(key), userSettings.getProperty(key));
        }

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // Every entry starts at Integer.MAX_VALUE, the initial value the bond regeneration dialog
        // receives.
        for (int i = 0; i < maxBonds.length; i++) {
            maxBonds[i] = Integer.MAX_VALUE;
        }


        // May already exist, because addPropertyChangeListener creates the tool when an addon
        // listener was registered earlier in this constructor.
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this, this, this);
        }

        initActions();

        // Creates the loader list and replaces molPanelLock; startLoader and killLoaders
        // synchronize on that list, so this must run before any loading.
        initTransient();
        
        // Indexes match the navigation value (dispopts & 0x38) >> 3, as read by getCurrentCursor;
        // loadCursor uses a MediaTracker on this panel and blocks until each image has loaded.
        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 1; i < navmodeCursors.length; i++) {
            navmodeCursors[i] = navmodeCursors[0];
        }
        navmodeCursors[1] = loadCursor("zoom_32x32.png");
        navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] = loadCursor("rot3d_32x32.png");

        
        // setFile fires FILE_OPEN_ACTION with the new File, so every file or directory passed to
        // setFile reaches addRecentFileToUserSettings; a null file does not match the instanceof
        // test and is skipped.
        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (FILE_OPEN_ACTION.equals(evt.getPropertyName()) && evt.getNewValue() instanceof File) {
                    addRecentFileToUserSettings((File) evt.getNewValue());
                }
            }
        });
        
        // Clipboard work is set to run in the background; exit releases these resources again, but
        // only for a panel without a parent.
        ClipboardHandler.setWorkOnBackground(true); // set default behavior
        ClipboardHandler.startPermanentResources();
    }


    /**
     * Check if this {@code MolPanel} is contained in a window that is dialog.
     *
     * @return true if the {@code MolPanel} is contained in a window that is
     * dialog.
     */
    public boolean isParentWindowDialog() {
        // True when the nearest window ancestor is a Dialog; false for a frame or when the panel
        // is not in any window.
        return (SwingUtilities.getWindowAncestor(this) instanceof Dialog);
    }

    /**
     * Returns null when the panel is in a frame or not yet in any window; openCopyAsDialog then
     * uses getParentFrame instead.
     */
    public Dialog getParentDialog() {
        final Window owner = SwingUtilities.getWindowAncestor(this);

        if (owner instanceof Dialog) {
            return (Dialog) owner;
        } else {
            return null;
        }
    }

    public Frame getParentFrame() {
        final Window owner = SwingUtilities.getWindowAncestor(this);

        if (owner instanceof Frame) {
            return (Frame) owner;
        } else {
            return null;
        }
    }

    /**
     * finds an image with the given name in the cursor directory, and returns a Cursor object.
     * Should be called after MolPanel is contructed (e.g in init); sleeps for img load.
     *
     * 1st param: Image file name
     */
    protected Cursor loadCursor(String name) {
        // The image comes from a fixed classpath folder and waitForAll blocks the caller until it
        // has loaded; the cursor hotspot is the top-left pixel. Any exception, including an
        // interrupt while waiting, gives null, and the stack trace is printed only when debug is
        // above zero.
        URL u = getClass().getResource("/beldetia/marvin/common/images/" + name);
        Toolkit tk = getToolkit();
        Image im = tk.getImage(u);
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(im, 0);
        try {
            mt.waitForAll();
            return tk.createCustomCursor(im, new Point(0, 0), "custom");
        } catch (Exception ex) {
            if (debug > 0) {
                ex.printStackTrace();
            }
            return null;
        }
    }



    public MolPanel getParentMolPanel() {
        return parentMolPanel;
    }


    public abstract String getAppletInfo();

    /**
     * Runs the next pending level: level 0 on the first call, level 1 on the second.
     */
    public void init() {
        init(initlevel);
    }
    
    
    
    /**
     * Handles the parameter reading (level 0) and the start (level 1).<br><br>
     * Uses debug value to print to stderr the name of the class 
     * being initialized.
     */
    public void init(int level) {
        // Level 0 reads the debug parameter before the try block, so a non-numeric debug value
        // throws NumberFormatException straight to the caller and initlevel does not advance.
        Throwable ex = null;
        if (level == 0) {
            setFont(normalFont);
            String s;
            if ((s = getParameter("debug")) != null) {
                int d = Integer.parseInt(s);
                setDebug(d);
            }
        }

        String msg = null;
        try {
            // Level 0 applies all parameters through molInit and then records read and write
            // permission; level 1 calls the start hook; any other level does nothing but still
            // advances initlevel.
            switch (level) {
                case 0:
                    if (debug != 0) {
                        String classname = getClass().getName();
                        classname = classname.substring(classname.lastIndexOf(".") + 1);
                        System.err.println("INIT " + classname);
                    }
                    molInit();
                    checkRead();
                    checkWrite();
                    break;
                case 1:
                    if (debug != 0) {
                        String classname = getClass().getName();
                        classname = classname.substring(classname.lastIndexOf(".") + 1);
                        System.err.println("START " + classname);
                    }
                    molStart();
                    break;
            }
        } catch (NumberFormatException e) {
            // The message text starts with the failing string, as reported by the number parser.
            msg = "cannot read an applet parameter: \""
                    + e.getMessage() + "\" is not a number";
            ex = e;
        } catch (Throwable e) {
            ex = e;
        }

        // NumberFormatException and every other RuntimeException are rethrown here, so only
        // checked exceptions and Errors reach removeAll and the error display; the removeAll call
        // clears the panel's child components before the error is shown.
        if (ex != null) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            removeAll();
            errorDisplay.error(msg, ex);
        }
        // Reached only when nothing was rethrown, so a failed level can be retried with init() as
        // long as the failure was a RuntimeException.
        initlevel = level + 1;
    }


    public Object getMolPanelLock() {
        return molPanelLock;
    }


    /**
     * When starting, every comma-separated loadMols entry is loaded under ids counting up from
     * 0x30000, the range molLoaderFinished treats as preloads; for "a.mol, b.mol" the ids are
     * 0x30000 and 0x30001. A path already in the cache is skipped, but the id still increments, so
     * each entry keeps the id of its position.
     */
    public void startstop(boolean stopped) {
        String s;
        if (!stopped && (s = getParameter("loadMols")) != null) {
            MStringTokenizer mst = new MStringTokenizer(s, ',', (char) 0);
            int id = 0x30000;
            while ((s = mst.trimNextToken()) != null) {
                if (!molCache.containsKey(s)) {
                    startLoader(s, null, id, false);
                }
                id++;
            }
        }
        // Each registered window keeps a counter: stopping subtracts one, starting adds one, and
        // the result is capped at 1. Only 1 shows the window; for example a visible window goes 1
        // to 0 on stop (hidden) and back to 1 on start (shown), while a window already hidden at 0
        // goes to -1 and back to 0 and stays hidden.
        synchronized (vframes) {
            removeDeadWindows();
            Window[] windows = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
            for (Window f : windows) {
                int i = vframes.get(f);
                if (stopped) {
                    i--;
                } else {
                    i++;
                }
                if (i > 1) {
                    i = 1;
                }
                if (i == 1) {
                    showWindow(f);
                } else {
                    vframes.put(f, i);
                    f.setVisible(false);
                    f.dispose();
                }
            }
        }
    }
    

    /**
     * Unregisters every tracked window that is no longer owned by this panel's window, except that
     * window itself; with no window ancestor nothing is removed. Keys are copied first because
     * unregWindow removes from the map, and the caller already holds the vframes monitor, which
     * Java lets unregWindow take again.
     */
    private void removeDeadWindows() {
        final Window parent = SwingUtilities.getWindowAncestor(this);
        Set<Window> ownedWindows = null;
        if (null != parent) {
            ownedWindows = new HashSet<Window>(Arrays.asList(parent.getOwnedWindows()));
        }
        Window[] windows = vframes.keySet().toArray(new Window[vframes
                                                                                  .keySet().size()]);
        for (Window window : windows) {
            if (null != ownedWindows && window != parent && !ownedWindows.contains(window)) {
                unregWindow(window);
            }
        }
        
    }
    
    /**
     * Close all the windows actually opened by this applet.
     */
    public void closeWindows() {
        // Disposes every window registered through showWindow or hideWindow and empties the
        // registry.
        unregWindows();
    }
    
    /**
     * Is loading molecules from external location enabled?
     * @deprecated
     */
    @Deprecated
    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }
    
    /**
     * Set this value to enable or disable loading molecules from external location.
     * @deprecated
     */
    @Deprecated
    public void setLoadingEnabled(boolean v) {
        loadingEnabled = v;
    }
    
    /**
     * If enabled, loading molecules the abbreviated group expansion will be applied.
     */
    public boolean isAbbrevGroupLoadingEnabled() {
        return abbrevGroupLoadingEnabled;
    }
    
    /**
     * Set this value to use the abbreviated group expansion if loading molecules.
     */
    public void setAbbrevGroupLoadingEnabled(boolean v) {
        abbrevGroupLoadingEnabled = v;
    }

    /**
     * Returns false in this class; exit itself does not consult it.
     */
    public boolean isExitCanceled() {
        return false;
    }


    /**
     * Free resources used by this {@code MolPanel}.
     */
    public void destroy() {
        // errorDisplay is nulled before the windows close, and this panel then stops counting as
        // an owner of the settings it may share with other panels.
        errorDisplay = null;
        closeWindows();
        this.userSettings.removeOwner(this);
    }
    
    /**
     * Exit action. Override for killed processes.
     */
    public void exit() {
        exit(true);
    }
    
    /**
     * Exit action. Override for killed processes.
     */
    public void exit(boolean destroy) {
        // A failure to save the settings is ignored, so exiting is never stopped by it; the plugin
        // manager, when loaded, is then asked to save its own parameters.
        try {
            this.userSettings.save("Marvin parameters");
        } catch (IOException e) {
        }

        if (pluginManager != null) {
            pluginManager.callback("saveParameterSettings", null);
        }

        if (destroy) {
            destroy();
        }
        
        // Only a top-level panel that is also destroyed releases the shared clipboard resources
        // taken in the constructor.
        if (parentMolPanel == null && destroy) {
            ClipboardHandler.releasePermanentResources(); // destroy last window
        }
        
    }
 
    
    /**
     * Each window is disposed while the lock is held and the map is cleared afterwards, so the
     * iteration never sees its own removals.
     */
    private void unregWindows() {
        synchronized (vframes) {
            for (Window f: vframes.keySet()) {
                disposeFrame(f);
            }
            vframes.clear();
        }
    }
    
    /**
     * The window is removed under the lock but disposed after the lock is released.
     */
    public final void unregWindow(Window f) {
        synchronized (vframes) {
            vframes.remove(f);
        }
        disposeFrame(f);
    }

    /**
     * Records counter 1, which startstop reads as visible, and de-iconifies frames before showing
     * them.
     */
    public final void showWindow(Window f) {
        synchronized (vframes) {
            vframes.put(f, 1);
        }
        if (f instanceof Frame) {
            ((Frame)f).setState(Frame.NORMAL);
        }
        f.setVisible(true);

    }

    /**
     * Records counter 0 so startstop keeps the window hidden; the window is disposed but stays
     * registered, and null is ignored.
     */
    public final void hideWindow(Window f) {
        if (f != null) {
            synchronized (vframes) {
                vframes.put(f, 0);
            }
            f.setVisible(false);
            f.dispose();
        }
    }

    /**
     * Primarily from JavaScript.
     */
    public void setProperties(Properties p) {

        // Keys are lowercased to match the map's convention; the values override stored settings
        // because getParameter looks in this map first.
        Enumeration<?> e = p.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            properties.put(StringUtil.toLowerCase(key), p.getProperty(key));
        }

        // Reapplies all parameters, including ones set earlier; afterwards initlevel is 1, so the
        // next init() runs the start level.
        init(0);
    }

    public final Properties getProperties() {
        // Callers get a copy, so changes to it do not reach getParameter.
        return (Properties) properties.clone();
    }

    /**
     * The key may list alternatives joined by '|', tried left to right, and the first non-null
     * value wins; "sketchMolbg2d|sketchMolbg" therefore falls back to the older name. Each name is
     * looked up lowercased in the parameter map, then with its own case in userSettings.
     */
    public final String getParameter(String keyString) {
        StringTokenizer st = new StringTokenizer(keyString, "|");
        while (st.hasMoreTokens()) {
            String key = st.nextToken();
            String lckey = StringUtil.toLowerCase(key);
            String s = properties.getProperty(lckey);
            if (s == null) {
                s = userSettings.getProperty(key);
            }
            if (s != null) {

                // decodeJs returns the same instance when it changed nothing; only then, and only
                // with an escape character set, is the value passed through the escape-aware
                // tokenizer and its first token returned.
                String ss = EncodingUtil.decodeJs(s);
                char esc = escapeChar;

                if (ss == s && esc != (char) 0) {
                    MStringTokenizer mst =
                            new MStringTokenizer(ss, (char) 0, esc);
                    ss = mst.nextToken();
                }
                return ss;
            }
        }

        return null;
    }


    /**
     * This method is needed in order that modules have access to firePropertyChange.
     */
    public void firePropertyChangeEvent(String name, Object oldval, Object newval) {
        // Dispatches through the panel's own support object, not through JComponent's.
        if (changeListeners != null) {
            changeListeners.firePropertyChange(name, oldval, newval);
        }
    }
    
    
    /**
     * Sends <code>PropertyChangeEvent</code> to all the listeners <b>except</b>
     * this <code>MolPanel</code>.
     *
     * @param evt the original <code>PropertyChangeEvent</code>.
     */
    protected void forwardPropertyChangeEvent(PropertyChangeEvent evt) {
        // Skipping this panel keeps propertyChange, which calls this method, from receiving its
        // own event back.
        PropertyChangeListener[] listeners = changeListeners.getPropertyChangeListeners();
        for (int i = listeners.length - 1; i >= 0; i--) { // iterate in reverse order to avoid problem when next MolPanel is closed within for-loop
            if (listeners[i] != this) {
                listeners[i].propertyChange(evt);
            }
        }
    }
    
    
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // One listener is registered in three places: JComponent's support, changeListeners and
        // the save image tool, so it receives events from all of them. The two objects are created
        // on demand because the constructor reaches this method while registering addon listeners,
        // before saveImageTool exists.
        if (null == changeListeners) {
            changeListeners = new PropertyChangeSupport(this);
        }
        super.addPropertyChangeListener(l);
        changeListeners.addPropertyChangeListener(l);
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this, this, this);
        }
        saveImageTool.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        // Removes the listener from JComponent's support, changeListeners and userSettings.
        super.removePropertyChangeListener(l);
        changeListeners.removePropertyChangeListener(l);
        userSettings.removePropertyChangeListener(l);
    }

    /**
     * Recurses through menu items, so every nested submenu popup becomes heavyweight as well.
     */
    public static void setPopupHeavyWeight(Component c) {
        JPopupMenu p = null;
        if (c instanceof JPopupMenu) {
            p = (JPopupMenu) c;
        } else if (c instanceof JMenu) {
            p = ((JMenu) c).getPopupMenu();
        }
        if (p != null) {
            p.setLightWeightPopupEnabled(false);
            for (int i = 0; i < p.getComponentCount(); i++) {
                setPopupHeavyWeight(p.getComponent(i));
            }
        }
    }

    /**
     * Add the specified listener to the menubar listeners.
     */
    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        // A listener already present is not added twice.
        if (menuBarChangeListeners.contains(l)) {
            return;
        }
        menuBarChangeListeners.addElement(l);
    }

    /**
     * Adds the specified listener to the menu action listeners.
     */
    public void addActionListener(ActionListener l) {
        // Duplicates are ignored; the listener is also attached to each plugin action that exists
        // at this moment, while initPluginActions attaches only this panel to actions it creates
        // later.
        if (actionListeners.contains(l)) {
            return;
        }
        actionListeners.add(l);
        addActionListenerToPluginActions(l);
    }
    
    private void addActionListenerToPluginActions(ActionListener l) {
        if (pluginActions != null) {
            for (DelegatingAction pluginAction : pluginActions) {
                pluginAction.addActionListener(l);
            }
        }
    }
    
    /**
     * Also detaches the listener from every existing plugin action.
     */
    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
        if (pluginActions != null) {
            for (DelegatingAction pluginAction : pluginActions) {
                pluginAction.removeActionListener(l);
            }
        }
    }
    
    public void addPasteListener(MDocPasteListener l) {
        if (pasteListeners.contains(l)) {
            return;
        }
        pasteListeners.add(l);
    }

    public void removePasteListener(MDocPasteListener l) {
        pasteListeners.remove(l);
    }

    /**
     * Overrides JPanel.setBackground to fire PropertyChangeEvent on property
     * "background".
     */
    @Override
    public void setBackground(Color c) {
        // The new color is recorded as the "background" parameter and fired to changeListeners;
        // the comparison below treats null on either side as a change, so for example old null and
        // new WHITE leads to a repaint.
        Object old = super.getBackground();
        super.setBackground(c);
        changeProperty("background", ColorPrinter.toString(c));
        if (null != changeListeners) {
            changeListeners.firePropertyChange("background", old, c);
        }
        if ((old == null && c != null)
                || (old != null && c == null)
                || ((old != null && c != null) && (!c.equals(old)))) {
            repaintMols();
        }
    }

    public abstract int getMolCount();
    /**
     * Calls updateBounds() for each document (calculates bounds & adjusts scale to fit on screen)
     */
    public abstract void updateBounds();

    /**
     * Returns the MDocument of the molecule in the specified cell.
     */
    public abstract MDocument getDocument(int icell);

    /**
     * Causes the cell panel component to be repainted.  Call this after any changes are made
     * that affect the state of a cell.
     */
    public abstract void repaintMolComponent(int icell);


    /**
     * Returns the default help zip name.
     */
    public abstract String getHelpZipName();

    /**
     * Returns the name of the help URL property.
     */
    protected abstract String getHelpPropertyName();

    /**
     * Returns the background color.
     */
    public Color getMolbg() {
        return molbg;
    }

    /**
     * Sets the background color of this MolPanel.
     * This is not the background of cells or the system window.
     */
    public void setMolbg(Color c) {
        // A repaint follows when there was no previous color or the new one differs.
        Object old = molbg;
        molbg = c;
        if (null != changeListeners) {
            changeListeners.firePropertyChange("molbg", old, c);
        }
        if ((old == null)
                || ((old != null) && (!c.equals(old)))) {
            repaintMols();
        }
    }

    /**
     * Sets the background color of a sketch mode molecule in 2D view.
     */
    public final void setSketchMolbg2d(Color c) {
        // Stores the value in the parameter map and userSettings only; the current molbg and the
        // display are left unchanged.
        changeProperty("sketchMolbg2d", ColorPrinter.toString(c));
        userSettings.setSketchMolbg2d(c);
    }

    /**
     * Sets the background color of a sketch mode molecule in 3D view.
     */
    public final void setSketchMolbg3d(Color c) {
        changeProperty("sketchMolbg3d", ColorPrinter.toString(c));
        userSettings.setSketchMolbg3d(c);
    }

    /**
     * Sets the background color of a view mode molecule in 2D view.
     */
    public final void setViewMolbg2d(Color c) {
        changeProperty("viewMolbg2d", ColorPrinter.toString(c));
        userSettings.setViewMolbg2d(c);
    }

    /**
     * Sets the background color of a view mode molecule in 3D view.
     */
    public final void setViewMolbg3d(Color c) {
        changeProperty("viewMolbg3d", ColorPrinter.toString(c));
        userSettings.setViewMolbg3d(c);
    }


    /**
     * Adds the specified file to the recently used files in <code>userSettings</code>.
     * 
     * @param file the <code>File</code>.
     */
    public abstract void addRecentFileToUserSettings(File file);

    /**
     * Removes the specified file from recently used files in
     * <code>userSettings</code>.
     * 
     * @param file the <code>File</code>.
     */
    public abstract void removeRecentFile(File file);

    /**
     * Sets the specified path as the <code>Save Location</code> 
     * to <code>userSettings</code>.
     * 
     * @param dir the <code>File</code> object representing the specified 
     *                                                            directory.
     */
    public abstract void setSaveCwdToUserSettings(File dir);

    /**
     * Sets the specified dir as the actual <code>load</code> directory 
     * to <code>userSettings</code>.
     * 
     * @param dir the <code>File</code> object representing the specified 
     *            directory.
     */
    public abstract void setLoadCwdToUserSettings(File dir);

    /**
     * Returns the <code>Save Location</code> from <code>userSettings</code>.
     */
    public abstract File getSaveCwdFromUserSettings();

    /**
     * Returns the actual <code>File Chooser</code> dir stored in the
     * <code>userSettings</code> as <code>Load Cwd</code>.
     *
     * @return returns the <code>File</code>.
     */
    public abstract File getLoadCwdFromUserSettings();

    /**
     * Returns the default Molbg color parameter
     * 
     * @return the <code>Color</code>.
     */
    public abstract Color getDefaultMolbg();

    /**
     * Sets the given color as the default Molbg color parameter.
     * 
     * @param c the <code>Color</code>.
     */
    public abstract void setDefaultMolbg(Color c);
    
    
    /**
     * Gets the display options
     * 
     * @return the integer value stored in the painterCommon.
     */
    public int getDispopts() {
        // Returns the bit field the painter currently uses; the masks used in this class select
        // single fields of it.
        return painterCommon.getDispopts();
    }

    /**
     * Sets the display options.
     * Display options should be sent via this method to the painterCommon.
     * 
     * @param opts integer that stores the options.
     * @param save <code>true</code> if it should be saved.
     * @param setmenus <code>true</code> if the menus should be set as well.
     */
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        // With save set, fields that differ between the old and new bits are written to
        // userSettings; fireDispoptsChange fires the events and reports whether anything changed.
        // The cursor is refreshed only when bits 3 to 5 change, which index navmodeCursors.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDispopts(opts);
        
        if (save) {
            changeUserDispoptsProperties(opts0, opts);
        }
        
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
        
        // navigation mode bits changed
        if ((opts0 & 0x38) != (opts & 0x38)) {
            initCursor();
        }
    }

    /**
     * Returns a string describing the implicit hydrogen level.
     */
    public String getImplicitH() {
        // Delegates to the painter's current implicit-hydrogen state.
        return painterCommon.getImplicitH();
    }

    /**
     * Determines whether implicit hydrogens should be shown or not on the screen.
     */
    public boolean isImplicitHEnabled() {
        return painterCommon.isImplicitHEnabled();
    }

    /**
     * Set the type of implicit hydrogens in <b>Sketch</b> mode.
     */
    public void setSketchImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s); // in order to throw an IllegalArgumentException if necessary

        // The string is stored only after the call above accepted it, so an invalid value changes
        // neither the parameter map nor userSettings.
        changeProperty("sketchImplicitH", s);
        userSettings.setSketchImplicitH(s);
    }
    
    /**
     * Set the type of implicit hydrogens in <b>View</b> mode.
     */
    public void setViewImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s); // in order to throw an IllegalArgumentException if necessary

        changeProperty("viewImplicitH", s);
        userSettings.setViewImplicitH(s);
    }

    protected abstract String getDefaultImplicitHPropertyName();

    public abstract String getDefaultImplicitH();

    /**
     * Sets the given implicit hydrogen level as the default.
     * 
     * @param implicitH the implicit hydrogen level to set.
     */
    public abstract void setDefaultImplicitH(String implicitH);

    public String getAnyBond() {
        return painterCommon.getAnyBond();
    }

    /**
     * Sets the display of "any" bond (query bond) according to the given String.
     * 
     * @param s the String describing a type.
     */
    public void setAnyBond(String s) {
        // Changes only the painter and fires the resulting events; unlike the sketch and view
        // variants, nothing is stored in userSettings.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAnyBond(s);
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /**
     * Sets the given type of display for "any" bond (query bond) in 
     * <b>Sketch</b> mode.
     */
    public void setSketchAnyBond(String s) {
        // Changes the painter's current style and stores the sketch value, but fires no event and
        // does not repaint.
        painterCommon.setAnyBond(s);

        changeProperty("sketchAnyBond", s);
        userSettings.setSketchAnyBond(s);
    }
    
    /**
     * Sets the given type of display for "any" bond (query bond) in 
     * <b>View</b> mode.
     */
    public void setViewAnyBond(String s) {
        painterCommon.setAnyBond(s);

        changeProperty("viewAnyBond", s);
        userSettings.setViewAnyBond(s);
    }

    public abstract String getDefaultAnyBond();

    public abstract String getDefaultAnyBondPropertyName();
    
    public abstract void setCarbonVisibility(String visibility);

    public abstract String getCarbonVisibility();
    
    /**
     * Fixed default returned by this class.
     */
    public String getDefaultCarbonVisibility() {
        return "inChain";
    }

    public String getDefaultLigandOrderVisibility() {
        return "off";
    }
    
    public abstract String getDefaultLigandOrderVisibilityPropertyName();

    public abstract String getDefaultCarbonVisibilityPropertyName();

    /**
     * Tells whether the atom set of the given serial number is visible.
     */
    public boolean isAtomSetVisible(int i) {
        // A clear bit means visible; for i = 3 the mask is 8. Java uses only the low six bits of a
        // long shift distance, so i acts modulo 64.
        return ((painterCommon.invisibleSets & (1L << i)) == 0L);
    }

    /**
     * Turns visibility of the given atom set on or off.
     * 
     * @param i the number of atomset.
     * @param v true if it should be turned on, false if it shouldn't.
     */
    public void setAtomSetVisible(int i, boolean v) {
        // Showing clears the bit and hiding sets it; with sets = 0, i = 2 and v = false the new
        // value is 4.
        long sets = painterCommon.invisibleSets;
        final long f = 1L << i;
        sets = v ? (sets & ~f) : (sets | f);
        setInvisibleSets(sets);
    }

    /**
     * Returns the bit set describing the invisible sets, where 1 always
     * indicates the invisible nature of a set.
     */
    public long getInvisibleSets() {
        return painterCommon.invisibleSets;
    }

    /**
     * Sets the bit set describing the set visibilities.
     * Triggers a <code>PropertyChangeEvent</code> to be fired
     */
    public void setInvisibleSets(long v) {
        // An unchanged value fires nothing and does not repaint.
        long old = painterCommon.invisibleSets;

        if (old != v) {
            painterCommon.invisibleSets = v;
            changeListeners.firePropertyChange("invisibleSets", old, v);
            repaintMols();
        }
    }

    /**
     * Returns the color associated with an atomset id of 0-63.
     */
    public abstract Color getAtomSetColor(int i);

    /**
     * Sets the color of the atom set of the given serial number.
     * 
     * @param i the number of atomset.
     * @param color the color to use.
     */
    public void setAtomSetColor(int i, Color color) {
        // The painter reports whether the color actually changed; only then does a repaint follow.
        if (painterCommon.setAtomSetColor(i, color)) {
            repaintMols();
        }
    }

    /**
     * Sets the color of the bond set of the given serial number.
     * 
     * @param i the number of bondset.
     * @param color the color to use.
     */
    public void setBondSetColor(int i, Color color) {
        // Accepts 1 to 63 only; molInit calls painterCommon.setBondSetColor directly with indexes
        // from 0, so this check does not apply there.
        if (i < 1 || i > 0x003f) {
            throw new IllegalArgumentException("invalid bond set sequence number " + i);
        }
        if (painterCommon.setBondSetColor(i, color)) {
            repaintMols();
        }
    }

    protected abstract void nextTransformMode();

    /**
     * Sets the current atom size.
     * 
     * @param l atom size.
     */
    public void setAtomsize(double l) {
        // Updates only userSettings and the parameter map; the painter is not changed here.
        userSettings.setAtomSize(l);
        changeProperty("atomsize", String.valueOf(l));
    }

    public double getBoldBondWidth() {
        return painterCommon.getBoldBondWidth();
    }

    public void setBoldBondWidth(double w) {
        painterCommon.setBoldBondWidth(w);
        userSettings.setBoldBondWidth(w);
        changeProperty("boldBondWidth", String.valueOf(w));
        
        
        
    }

    /**
     * Returns the default bond length.
     * 
     * @return the default bond length.
     */
    public double getBondLength() {
        return painterCommon.getBondLength();
    }

    /**
     * Sets the default bond length.
     * 
     * @param l the bond length.
     */
    public void setBondLength(double l) {
        // Same pattern as the other geometry setters: painter first, then userSettings, then the
        // lowercase parameter map; no event is fired and nothing is repainted.
        painterCommon.setBondLength(l);
        userSettings.setBondLength(l);
        changeProperty("bondLength", String.valueOf(l));
    }

    /**
     * In pixels.
     */
    public double getBondSpacing() {
        return painterCommon.getBondSpacing();
    }

    public double getBondSpacingInCCLengthUnit() {
        return painterCommon.getBondSpacingInCCLengthUnit();
    }

    public int getFogFactor() {
        return painterCommon.getFogFactor();
    }

    public boolean isAutomaticFogEnabled() {
        return userSettings.isAutomaticFogEnabled();
    }

    public boolean isAutomaticReactionEnabled() {
        return painterCommon.isAutomaticReactionEnabled();
    }


    /**
     * Sets the default bond spacing.
     * 
     * @param w the bond spacing.
     */
    public void setBondSpacing(double w) {
        painterCommon.setBondSpacing(w);
        userSettings.setBondSpacing(w);
        changeProperty("bondSpacing", String.valueOf(w));
    }

    /**
     * Private; called from molInit, propertyChange and setGlobalGUIProperties.
     */
    private void setBondHashSpacing(double w) {
        painterCommon.setBondHashSpacing(w);
        userSettings.setBondHashSpacing(w);
        changeProperty("bondHashSpacing", String.valueOf(w));
    }

    public void setFogFactor(int w) {
        painterCommon.setFogFactor(w);
        userSettings.setFogFactor(w);
        changeProperty("fogFactor", String.valueOf(w));
    }

    /**
     * Stores the flag in userSettings and the parameter map; the painter is not told.
     */
    private void setAutomaticFogEnabled(boolean w) {
        userSettings.setAutomaticFogEnabled(w);
        changeProperty("automaticFogEnabled", String.valueOf(w));
    }

    public void setAutomaticReactionEnabled(boolean automaticReactionEnabled) {
        painterCommon.setAutomaticReactionEnabled(automaticReactionEnabled);
        userSettings.setAutomaticReactionEnabled(automaticReactionEnabled);
        changeProperty("automaticReactionEnabled", String.valueOf(automaticReactionEnabled));
        
        
    }


    /**
     * Sets the font of atoms.
     * 
     * @param f the font how to display atoms.
     */
    public void setAtomFont(Font f) {

        // getGraphics2D returns null while the panel is not displayable, so the painter gets no
        // graphics context then; only the family name goes into the parameter map.
        painterCommon.setBaseFont(f, getGraphics2D());

        userSettings.setAtomFont(f);
        changeProperty("atomFont", f.getFamily());
    }
    
    public Font getAtomFont() {
        return painterCommon.getBaseFontSettings().getFont();
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean as) {
        // Boxing the old value lets PropertyChangeSupport compare values, so setting the same
        // value fires nothing.
        Object old = autoScale;
        autoScale = as;

        changeProperty("autoscale", String.valueOf(as));
        changeListeners.firePropertyChange("autoscale", old, as);
        
        
    }

    public void setWireThickness(double d) {
        painterCommon.setWireThickness(d);
        userSettings.setWireThickness(d);
        changeProperty("wireThickness", String.valueOf(d));
    }

    public void setStickThickness(double d) {
        painterCommon.setStickThickness(d);
        userSettings.setStickThickness(d);
        changeProperty("stickThickness", String.valueOf(d));
    }

    public double getBallRadius() {
        return painterCommon.getBallRadius();
    }

    public void setBallRadius(double r) {
        painterCommon.setBallRadius(r);
        userSettings.setBallRadius(r);
        changeProperty("ballRadius", String.valueOf(r));
    }

    public String getFormat() {
        return molFormat;
    }

    /**
     * Sets the molecule format to be used by this MolPanel's queries.
     */
    public void setFormat(String s) {
        // Stores the name in the parameter map and fires "format" with the old and new names.
        String old = molFormat;
        molFormat = s;
        changeProperty("format", s);

        changeListeners.firePropertyChange("format", old, molFormat = s);
    }

    public int getChiralitySupport() {
        return painterCommon.getChiralitySupport();
    }

    public boolean isAtomSymbolsVisible() {
        // Bit 0x400 holds atom symbol visibility, the same bit that fireDispoptsChange reports as
        // atomSymbolsVisible.
        return (painterCommon.getDispopts() & 0x400) != 0;
    }

    /**
     * Displays atom symbols globally, affects current display options
     * @param v
     */
    public void setAtomSymbolsVisible(boolean v) {
        // 1024 equals 0x400; the inverse is stored as noAtomSymbols3D with the false flag, the
        // same form setUserSettings uses for transient properties.
        int h = v ? 1024 : 0;
        setDispopts((painterCommon.getDispopts() & ~0x400) | h, true, true);
        userSettings.setProperty("noAtomSymbols3D", String.valueOf(!v), false);
    }

    /**
     * Returns the Graphics from the JPanel as Graphics2D if available.
     */
    private Graphics2D  getGraphics2D() {
        // Calls getGraphics twice; the result is null when the panel is not displayable or the
        // graphics is not 2D.
        return (this.getGraphics() instanceof Graphics2D) ? (Graphics2D) getGraphics() : null;
    }


    /**
     * Basic method for starting a MolLoader.
     */
    public final void startLoader(String str, String formatOptions, long id, boolean script) {

        // A null or blank name returns before any hourglass is begun.
        String s = str;
        InputStream in = null;
        String fmtopts = formatOptions;

        if (s == null || s.trim().length() == 0) {
            return;
        }
        
        
        // For file names, options after the name are split off unless given explicitly ("" when
        // none), and a classpath resource is tried first; scripts get neither step and always go
        // through the name-based loader.
        if (!script) {
            if (formatOptions == null) {
                String[] result = MFileFormatUtil.splitFileAndOptions(s);
                s = result[0];
                fmtopts = (result[1] == null) ? "" : result[1]; // get options if needed
            }
            in = tryToGetResource(s);
        }

        // Each started loader holds one hourglass count; it is ended here when no loader could be
        // made, and otherwise once for each loader that a later request with the same id kills.
        beginHourglass();

        MolLoader l = null;
        try {
            l = createLoader(in, s, id, fmtopts);
        } catch (SecurityException sex) {
            errorDisplay.error("Cannot load molecule file " + s + "\n\n", sex);
        } catch (MalformedURLException ex) {
            errorDisplay.error("Cannot form valid URL for molecule file loading.\nFilename: "
                    + s + "\nInternal molecule id: " + id, ex);
        } finally {
            if (l == null) {
                endHourglass();
            }
        }

        int numKilled;
        int i;
        // Any loader already running under this id is killed first, so a second request for the
        // same cell replaces the first.
        synchronized (loaders) {
            numKilled = killLoaders0(id, id);
            if (l != null) {
                loaders.add(l);
                // A loader whose contents are already given runs synchronously on the calling
                // thread while the loaders lock is held; otherwise a thread starts only when fewer
                // than two loaders are alive. With two alive the new loader waits, and
                // molLoaderFinished starts it when one of them finishes.
                if (l.contentsSpecified()) {
                    l.run();
                } else {
                    int n = 0;
                    for (MolLoader loader : loaders) {
                        if (loader.isAlive()) {
                            n++;
                        }
                    }
                    if (n < 2) {
                        l.startThread();
                    }
                }
            }
            i = 0;
        }
        // The hourglass counts for killed loaders are ended after the loaders lock is released.
        for (; i < numKilled; i++) {
            endHourglass();
        }
    }
    
    /**
     * Gets the animation frame/sec (FPS) parameter.
     * 
     * @return the value needed.
     */
    public double getAnimFPS() {
        return animFPS;
    }
    
    /**
     * Sets the given value as the animation frame/sec (FPS) parameter.
     * 
     * @param r the value to set as FPS.
     */
    public void setAnimFPS(double r) {
        // Boxed old and new values let PropertyChangeSupport skip the event when the rate is
        // unchanged.
        Double old = animFPS;
        animFPS = r;

        Double val = r;
        changeListeners.firePropertyChange("animFPS", old, val);
    }
    
    /**
     * Gets the initial delay parameter.
     * 
     * @return the value if initial delay.
     */
    public double getAnimDelay() {
        return animDelay;
    }

    /**
     * Sets the given value as the initial delay parameter.
     * 
     * @param d the value to set as initial delay parameter.
     */
    public void setAnimDelay(double d) {
        Double old = animDelay;
        animDelay = d;

        Double val = d;
        changeListeners.firePropertyChange("animDelay", old, val);
    }

    protected abstract void repaintMols();

    /**
     * Updates the persistent user's settings.
     *
     * Set in <code>userSettings</code> when a new value of
     * described parameters is not equal to the previous one.
     */
    private void changeUserDispoptsProperties(int o0, int o) {
        // Each field whose bits differ between o0 and o is written under its name to userSettings
        // and the parameter map; bits 0 and 1 index IMPLICITH_LEVELS, so o & 3 == 2 stores
        // IMPLICITH_LEVELS[2].
        if ((o & 3)
                != (o0 & 3)) {
            String key = getDefaultImplicitHPropertyName();
            String v = IMPLICITH_LEVELS[o & 3];

            userSettings.setProperty(key, v);
            changeProperty(key, v);
        }
        // Bits 6 and 7 index COLOR_SCHEMES; for example o & 0xc0 == 0x40 gives index 1.
        if ((o & 0xc0)
                != (o0 & 0xc0)) {
            String key = getDefaultColorSchemePropertyName();
            String val = COLOR_SCHEMES[(o & 0xc0) >> 6];

            userSettings.setProperty(key, val);
            changeProperty(key, val);
        }
        if (RenderingStyle.get(o) != RenderingStyle.get(o0)) {
            String key = getDefaultRenderingPropertyName();
            String val = RenderingStyle.get(o).toString();

            userSettings.setProperty(key, val);
            changeProperty(key, val);
        }
        if (AnyBondStyle.get(o) != AnyBondStyle.get(o0)) {
            String key = getDefaultAnyBondPropertyName();
            // A null property name means the subclass stores no default for this style, so the
            // change is not persisted.
            if (key != null) {
                String v = AnyBondStyle.get(o).toString();
                userSettings.setProperty(key, v);
                changeProperty(key, v);

                
                
            }
        }
        // Bits 28 and 29 index CARBON_VIS_STYLES; 0x10000000 gives index 1.
        if ((o & 0x30000000)
                != (o0 & 0x30000000)) {
            String key = getDefaultCarbonVisibilityPropertyName();
            String v = CARBON_VIS_STYLES[(o & 0x30000000) >> 28];
            userSettings.setProperty(key, v);
            changeProperty(key, v);
        }
        // Bit 20 is a single flag, so the index into DOWNWEDGE_MODES is 0 or 1.
        if ((o & 0x100000) != (o0 & 0x100000)) {
            String v = DOWNWEDGE_MODES[(o & 0x100000) >> 20];
            userSettings.setProperty("downWedge", v);
            changeProperty("downWedge", v);

            
        }
        if (CoordinateBondStyle.get(o) != CoordinateBondStyle.get(o0)) {
            String v = CoordinateBondStyle.get(o).toString();
            userSettings.setProperty("coordinateBondStyle", v);
            changeProperty("coordinateBondStyle", v);

            
            
        }
        if (CoordinateBondOnMulticenterStyle.get(o) != CoordinateBondOnMulticenterStyle.get(o0)) {
            String v = CoordinateBondOnMulticenterStyle.get(o).toString();
            userSettings.setProperty("coordinateBondStyleAtMulticenter", v);
            changeProperty("coordinateBondStyleAtMulticenter", v);

            
            
        }
        // Bits 14 and 15 index RS_OPTIONS, so 0x8000 stores RS_OPTIONS[2].
        if ((o & 0xc000)
                != (o0 & 0xc000)) {
            String v = RS_OPTIONS[(o & 0xc000) >> 14];
            userSettings.setChiralitySupport(v);
            changeProperty("chiralitySupport", v);

            
            
        }
        // Bit 25 is stored as the string "on" or "off".
        if ((o & 0x2000000) != (o0 & 0x2000000)) {
            String v = ((o & 0x2000000) != 0) ? "on" : "off";

            userSettings.setAbsoluteLabelVisible(v);
            changeProperty("absLabelVisible", v);
            
        }
    }
    
    /**
     * Fires all possible events if the display options have changed.
     * @param opts0 the earlier int value for comparing with the current one.
     * @return true if any changes are found.
     */
    protected boolean fireDispoptsChange(int opts0) {
        // With unchanged bits nothing is fired and false is returned; otherwise every property
        // below is fired, and PropertyChangeSupport drops those whose old and new values are equal
        // and non-null, so listeners hear only the fields that changed.
        int opts = painterCommon.getDispopts();
        if (opts0 == opts) { //no change
            return false;
        }
        
        changeListeners.firePropertyChange(getDefaultImplicitHPropertyName(),
                        IMPLICITH_LEVELS[opts0 & 3],
                        IMPLICITH_LEVELS[opts & 3]);

        // The navigation mode is bits 3 to 5; opts = 0x18 gives MM_MODES[3].
        changeListeners.firePropertyChange("navmode",
                MM_MODES[(opts0 >> 3) & 7],
                MM_MODES[(opts >> 3) & 7]);

        
        
        changeListeners.firePropertyChange(getDefaultColorSchemePropertyName(),
                COLOR_SCHEMES[(opts0 & 0xc0) >> 6],
                COLOR_SCHEMES[(opts & 0xc0) >> 6]);
        
        changeListeners.firePropertyChange("setColoringEnabled",
                Boolean.valueOf((opts0 & 0x100) != 0),
                Boolean.valueOf((opts & 0x100) != 0));

        changeListeners.firePropertyChange("grinvVisible",
                Boolean.valueOf((opts0 & 0x200) != 0),
                Boolean.valueOf((opts & 0x200) != 0));

        changeListeners.firePropertyChange("atomNumberingType",
                Boolean.valueOf((opts0 & 0x800) != 0),
                Boolean.valueOf((opts & 0x800) != 0));

        changeListeners.firePropertyChange("atomMappingVisible",
                Boolean.valueOf((opts0 & 0x1000) != 0),
                Boolean.valueOf((opts & 0x1000) != 0));

        changeListeners.firePropertyChange("lonePairsVisible",
                Boolean.valueOf((opts0 & 0x1000000) != 0),
                Boolean.valueOf((opts & 0x1000000) != 0));

        changeListeners.firePropertyChange("lonePairsAutoCalc",
                Boolean.valueOf((opts0 & 0x8000000) != 0),
                Boolean.valueOf((opts & 0x8000000) != 0));

        changeListeners.firePropertyChange("lonePairsAsLine",
                Boolean.valueOf((opts0 & 0x800) != 0),
                Boolean.valueOf((opts & 0x800) != 0));

        changeListeners.firePropertyChange("chargeWithCircle",
                Boolean.valueOf((opts0 & 0x1000) != 0),
                Boolean.valueOf((opts & 0x1000) != 0));
        
        changeListeners.firePropertyChange("bondLengthVisible",
                Boolean.valueOf((opts0 & 0x2000) != 0),
                Boolean.valueOf((opts & 0x2000) != 0));
        
        changeListeners.firePropertyChange("rgroupsVisible",
                Boolean.valueOf((opts0 & 0x4000000) != 0),
                Boolean.valueOf((opts & 0x4000000) != 0));

        changeListeners.firePropertyChange("EZVisible",
                Boolean.valueOf((opts0 & 0x10000) != 0),
                Boolean.valueOf((opts & 0x10000) != 0));

        changeListeners.firePropertyChange("atomSymbolsVisible",
                Boolean.valueOf((opts0 & 0x400) != 0),
                Boolean.valueOf((opts & 0x400) != 0));

        changeListeners.firePropertyChange("rendering",
                RenderingStyle.get(opts0),
                RenderingStyle.get(opts));
        
        changeListeners.firePropertyChange("downWedge",
                DOWNWEDGE_MODES[(opts0 & 0x100000) >> 20],
                DOWNWEDGE_MODES[(opts & 0x100000) >> 20]);
        
        changeListeners.firePropertyChange("anybond",
                AnyBondStyle.get(opts0).toString(),
                AnyBondStyle.get(opts).toString());
        
        changeListeners.firePropertyChange("carbonVisibility",
                CARBON_VIS_STYLES[(opts0 & 0x30000000) >> 28],
                CARBON_VIS_STYLES[(opts & 0x30000000) >> 28]);

        // Compared explicitly because ints would be boxed anyway; the raw indexes 0 to 3 are
        // fired, not their names.
        final int oldi = (opts0 & 0xc000) >> 14;
        final int newi = (opts & 0xc000) >> 14;
        if (oldi != newi) {
            changeListeners.firePropertyChange("chiralitySupport", 
                    oldi, newi);
        }

        changeListeners.firePropertyChange("absLabelVisible",
                Boolean.valueOf((opts0 & 0x2000000) != 0),
                Boolean.valueOf((opts & 0x2000000) != 0));
        
        // True whenever the bits differ, even if only bits not listed above changed, so callers
        // still repaint.
        return true;
    }

    /**
     * Only names that look like a URL or file are tried; a leading '/' is added so the lookup is
     * absolute on the classpath. Every exception is swallowed, so any failure returns null and the
     * caller loads by name instead.
     */
    protected InputStream tryToGetResource(String s) {
        InputStream in = null;
        // try to get the resource in a stream, in order to be safe in sandbox
        if (MFileFormatUtil.isURLOrFileName(s)) {
            beginHourglass();
            try {
                String res = s;
                Object o = this;
                if (!s.startsWith("/")) {
                    res = "/" + s;
                }
                in =
                        BasicEnvironment.getResourceAsStream(o.getClass(), res, true);
            } catch (SecurityException ex) {
            } catch (Exception e) {}
            finally {
                endHourglass();
            }
        }
        return in;
    }

    /**
     * Forwards to the four-argument version; script is not used there.
     */
    @Deprecated
    private MolLoader createLoader(InputStream in, String s, long id, String formatOptions, boolean script) throws MalformedURLException, SecurityException {
        return createLoader(in, s, id, formatOptions);
    }
    
    /**
     * When a stream was found, the name is not passed to the loader, so a format that cannot be
     * guessed from content is taken from the name here: with no explicit format and options "opt",
     * a name whose format is "x" gives "x:opt".
     */
    private MolLoader createLoader(InputStream in, String s, long id, String formatOptions) throws MalformedURLException, SecurityException {
        MolLoader l;
        
        String fmtopts = formatOptions;

        if (in != null) {
            // we got the resource locally
            String[] r = MFileFormatUtil.splitFormatAndOptions(fmtopts);
            if (r[0] == null && (r[0] = MFileFormatUtil.getUnguessableFormat(s)) != null) {
                fmtopts = r[0] + ":";
                if (r[1] != null) {
                    fmtopts += r[1];
                }
            }

            l = new MolLoader(in, fmtopts, id, this, getErrorDisplay());
        } else {
            l = new MolLoader(null, s, id, this, getErrorDisplay(), fmtopts);
        }

        return l;
    }

    /**
     * Ends one hourglass count per killed loader, matching the count each loader held since
     * startLoader.
     */
    protected final void killLoaders(long minId, long maxId) {
        int numKilled = killLoaders0(minId, maxId);

        for (int i = 0; i < numKilled; i++) {
            endHourglass();
        }
    }

    /**
     * Walks backwards so removing by index does not skip the next entry; both bounds are
     * inclusive, so killLoaders0(id, id) matches exactly one id.
     */
    private int killLoaders0(long minId, long maxId) {
        int numKilled = 0;

        synchronized (loaders) {
            for (int i = loaders.size() - 1; i >= 0; i--) {
                MolLoader l = loaders.get(i);
                long id = l.getId();
                if (id >= minId && id <= maxId) {
                    loaders.remove(i);
                    numKilled++;
                    l.die();
                }
            }
        }
        return numKilled;
    }

    /**
     * @return the molfile currently being edited, or null if none is set.
     */
    public File getFile() {
        return this.moleculeFile;
    }


    static public String getColorChooserTitle() {
        return GRESOURCES.getString("colorChooseDialogTitle");
    }

    /**
     * Opens a {@link JColorChooserWithHistory}.
     * @param initialColor
     * @return the color chosen
     */
    public Color showColorChooserDialog(Color initialColor) {
        // A null initial color opens the chooser on white; the chooser receives userSettings,
        // which it takes as the color history store.
        Color defaultColor = initialColor;
        if (null == defaultColor) {
            defaultColor = Color.WHITE;
        }
        
        return JColorChooserWithHistory.showDialog(this,
                GRESOURCES.getString("colorChooseDialogTitle"),
                defaultColor,
                userSettings);
    }


    /**
     * Sets actual molecule file.
     * If called then the directory is also set according to the given file.
     * If file is a null then the previous directory is kept.
     */
    public File setFile(File f) {
        
        // Fires FILE_OPEN_ACTION, which the constructor's listener turns into a recent-file entry.
        File oldFile = setFileAndReturnOld(f);

        changeListeners.firePropertyChange(FILE_OPEN_ACTION, oldFile, f);
        
        return oldFile;
    }

    /**
     * null clears the file and keeps the directory, since setDirectory ignores null; a directory
     * clears the file and becomes the current directory; a plain file becomes current and its
     * parent becomes the directory, and a bare name with no parent keeps the previous one.
     */
    private File setFileAndReturnOld(File f) {
        File old = moleculeFile;
        
        if (f == null) {
            moleculeFile = null;
            setDirectory(null);
        } else if (f.isDirectory()){
            moleculeFile = null;
            setDirectory(f);
        } else {
            moleculeFile = f;
            String dir = f.getParent();
            setDirectory(dir != null ? new File(dir) : null);
        }
        return old;
    }
    
    /**
     * The value is fired twice, once through JComponent and once through changeListeners, and the
     * panel repaints only when it actually changed.
     */
    public void setPeptideDisplayType(final String type) {
        String old = getPeptideDisplayType();
        userSettings.setPeptideDisplayType(type);
        painterCommon.setPeptideDisplaySettings(type);
        if (!type.equals(old)) {
            repaintMols();
        }
        firePropertyChange("peptideDisplayType", old, type);
        changeListeners.firePropertyChange("peptideDisplayType", old, type);
    }
    
    public String getPeptideDisplayType() {
        return userSettings.getPeptideDisplayType();
    }
        
    /**
     * 
     * @return the current working directory
     */ 
    public File getDirectory() {
        return moleculeDirectory;
    }
    
    /**
     * Sets the current working directory
     */ 
    public final void setDirectory(File wd) {
        // Ignoring null keeps the last known directory when a file without a parent, or no file,
        // is set.
        if (null == wd) {
            return;
        }
        moleculeDirectory = wd;
    }

    public final SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }



    /**
     * A loader with id 0 that read a file updates the current file and load directory under the
     * panel lock.
     */
    public boolean molLoaderFinished(MolLoader l) {

        long id = l.getId();

        File f = l.getFile();
        if (f != null) {
            if (id == 0) {
                synchronized (getMolPanelLock()) {
                    setFile(new File(f.getAbsolutePath()));
                    setLoadCwdToUserSettings(new File(f.getAbsolutePath()));
                }
            }
        }
        
        String path;
        
        // Ids 0x30000 to 0x3FFFF are the preloads that startstop starts, so their molecules are
        // always cached; other loads are cached only when cacheMols is on.
        boolean preloaded = id >= 0x30000 && id < 0x40000;
        Molecule mols[] = l.getMols();

        path = l.getPath();

        if ((preloaded || cacheMols) && path != null && mols != null) {

            int size = molCache.size();
            molCache.put(path, mols);
            if (debug > 0 && molCache.size() > size) {
                System.err.println("CACHE <-- " + path);
            }
        }


        // If the loader was still listed, the first waiting loader is started and false is
        // returned; if it had already been removed, for example killed by a newer request, nothing
        // starts and true is returned.
        synchronized (loaders) {
            int n = loaders.size();
            loaders.remove(l);
            if (loaders.size() == n - 1) {
                // the loader was really removed, start the next waiting one
                for (MolLoader ll : loaders) {
                    if (!ll.isAlive()) {
                        ll.startThread();
                        break;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns null on a miss; a hit is printed only when debug is above zero.
     */
    public Molecule[] getFromMolCache(String arg) {
        Molecule[] o = molCache.get(arg);
        if (o != null && debug > 0) {
            System.err.println("CACHE --> " + arg);
        }

        return o;
    }


    /**
     * Implements CallbackIface.
     */
    public Object callback(String method, Object arg) {
        // Handles four names; every other name returns null. setAutoScale expects a Boolean
        // argument and returns null after applying it.
        if (method.equals("getParameter")) {
            return getParameter((String) arg);
        } else if (method.equals("setAutoScale")) {
            setAutoScale(((Boolean) arg).booleanValue());
        } else if (method.equals("getApplet")) {
            throw new UnsupportedOperationException("No more applet support.");
        } else if (method.equals("getDebug")) {
            return debug;
        }

        return null;
    }

    /**
     * Notifies registered <code>ActionListener</code>s about the method call.
     * 
     * @param ev the <code>ActionEvent</code>.
     */
    protected final void fireActionEvent(ActionEvent ev) {
        // Listeners are called on the caller's thread in the order they were added.
        for (ActionListener l : actionListeners) {
            l.actionPerformed(ev);
        }
    }

    /**
     * Shows an {@link MViewFrame}.
     * 
     * @param in3d true, if it is a 3D layout, false if not.
     * @param doc the document to display.
     * @param text the text that is associated with the object.
     * @param title the title of the to-be-created frame.
     */
    protected void setMarvinViewVisible(boolean in3d, MDocument doc, String text,
            String title) {
        // When the panel has no window ancestor no frame is created and the request is ignored;
        // otherwise the frame gets cell index 0 and a 3D or 2D panel.
        MViewFrame f = createMViewFrameForThisWindow();
        if (f != null) {
            f.setIndex(0);
            f.setMolPanel(this);
            f.setSketchDoc(doc);
            f.setText(text);
            if (in3d) {
                f.initNewPanel(3, title);
            } else {
                f.initNewPanel(2, title);
            }
        }
    }
    
    /**
     * The new frame is owned by this panel's window, so removeDeadWindows sees it among that
     * window's owned windows once it is registered.
     */
    private MViewFrame createMViewFrameForThisWindow() {
        MViewFrame f = null;
        Window parent = SwingUtilities.getWindowAncestor(this);
        if (parent != null) {
            f = new MViewFrame(parent);
        }
        return f;
    }

    
    public abstract void doSaveImage();
    
    /**
     * Action: use mspaceviewer to show structure.
     */
    @Deprecated
    public abstract void doOpenMSpace();
    
    public abstract void doSource();
    
    public abstract void doCopy();

    public abstract void doCopySMILES();

    /**
     * Action: open "Copy As" dialog
     */
    public abstract void doCopyAs();
    /**
     * Action: copy to clipboard as native object
     */
    public abstract void doCopyAsOLEDirect();
    
    public abstract void doPaste();

    /**
     * Sets the way of aromatizeMethod in {@link UserSettings}.
     * 
     * @param method the index of method
     */
    public void setAromatizeMethod(int method) {
        // Stored only in userSettings; the painter is not involved.
        userSettings.setAromatizeMethod(method);
    }
    
    /**
     * Gets the way of AtomMappingMethod from {@link UserSettings}.
     * 
     * @return the index of method
     */
    public int getAtomMappingMethod() {
        return userSettings.getAtomMappingMethod();
    }
    
    /**
     * Sets the way of AtomMappingMethod in {@link UserSettings}.
     * 
     * @param method the int value of the way of atom mapping.
     */
    public void setAtomMappingMethod(int method) {
        userSettings.setAtomMappingMethod(method);
    }
    
    /**
      * Returns whether the feature of amino acids bond coloring is enabled
      */
    public boolean isAminoAcidBondColoringEnabled() {
        return painterCommon.isAminoAcidBondColoringEnabled();
    }
    
    /**
      * Enables or disables the feature to color amino acids fragments bonds
      */
    public void setAminoAcidBondColoring(boolean b) {
        painterCommon.setAminoAcidBondColoringEnabled(b);
        userSettings.setAminoAcidBondColoringEnabled(b);
    }
    
    /**
     * The dialog is built once under the hourglass; preferencesChanged is fired false to true
     * through JComponent after every show call.
     */
    public void doPreferences() {
        if (preferencesDialog == null) {
            beginHourglass();
            try {
                preferencesDialog = new Preferences(this);
            } finally {
                endHourglass();
            }
        }
        preferencesDialog.show();
        firePropertyChange("preferencesChanged", false, true);
    }
    
    /**
     * Opens a ColorChooser, and sets the default molbg to the given one.
     */
    public final void doChoosebg() {
        // A cancelled chooser returns null and leaves the colors unchanged.
        Color c = showColorChooserDialog(molbg);
        if (c != null) {
            doBg(c);
        }
    }
    
    /**
     * Sets the default molbg to the given one.
     */
    public final void doBg(Color c) {
        // The default is stored first, then the current background is changed and repainted.
        setDefaultMolbg(c);
        setMolbg(c);
    }
    
    /**
     * Regenerates the bonds for all the cells with a dialog.
     */
    public abstract void doRegenBonds();

    /**
     * The dialog edits the fudge factor, the guess flag and the per-index limits; the values it
     * returns replace the stored ones and become the starting values of the next call.
     */
    protected void regenBonds(int icell) {
        RegenBonds regenBonds = new RegenBonds();
        regenBonds.show(this, icell, bondFudge, guessBonds, maxBonds);

        bondFudge = regenBonds.getBondFudge();
        guessBonds = regenBonds.getGuessBonds();
        maxBonds = regenBonds.getMaxBonds();
    }


    /**
     * Does nothing by default.
     */
    public void doHydrogenize(boolean v) {
    }

    /**
     * Clean action for the given dimension.
     */
    public abstract void doClean(int dim);
    
    /**
     * 2D cleanup of the wedge bonds.
     */
    public abstract void doClean2dWedgeBonds();
    
    public boolean getCleanHOption() {
        return userSettings.isCleanHOptionEnabled();
    }
    
    /**
     * Enables the cleaning of H. 
     */
    public void setCleanHOption(boolean b) {
        changeProperty("cleanHOption", String.valueOf(b));
        userSettings.setCleanHOptionEnabled(b);
    }
    
    /**
     * The cleaning runs on a new thread under the hourglass; a successful result is handed to
     * molLoaded on that thread, and a failure only reports an error.
     */
    protected final void clean2dWedgeBonds(final int icell, final Molecule m) {
        if (m != null && !m.isEmpty()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    beginHourglass();
                    try {
                        if(m.stereoClean()) {
                            molLoaded(icell, m);
                        } else {
                            errorDisplay.error("Unsuccessful wedge bonds cleaning", null);
                        }
                    } finally {
                        endHourglass();
                    }
                }
            };
            t.start();
        } else {            
            errorDisplay.error("No molecule to clean", new Exception("No molecule to clean"));
        }
    }
    
    /**
     * resets absolute aspect ratio etc.
     */
    public abstract void doResetView();

    /**
     * Sets navigation mode, and stores the mode as the default navmode.
     * To overwrite the current navmode setting, only call setNavmode ().
     */
    public void doSetNavmode(String s) {
        // An unknown name falls back to 0, the first MM_MODES entry, while setNavmode throws for
        // the same input; the mode is saved and stored as the default.
        int opts0 = getDispopts();

        int m = getNavmodeFlags(s);
        if (m < 0) {
            m = 0;
        }
        setDispopts((opts0 & ~0x38)
                | m, true, false);

        setDefaultNavmode(s);
    }
    
    public void setViewNavmode2d(String s) {
        userSettings.setViewNavmode2d(s);
        doSetNavmode(s);
    }
    
    public void setViewNavmode3d(String s) {
        userSettings.setViewNavmode3d(s);
        doSetNavmode(s);
    }

    public abstract void setDefaultNavmode(String navmode);

    public String getNavmode() {
        return MM_MODES[(painterCommon.getDispopts() & 0x38) >> 3];
    }

    public void setNavmode(String s) {

        int m = getNavmodeFlags(s);
        if (m >= 0) {
            setDispopts((painterCommon.getDispopts() & ~0x38) | m, false, true);
        } else {
            throw new IllegalArgumentException("setNavmode(\"" + s + "\"): bad argument");
        }
    }

    /**
     * Returns the matching index already shifted into bits 3 to 5; index 2 gives 16, which is
     * 0x10, and an unknown name gives -1.
     */
    private static int getNavmodeFlags(String s) {
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(s)) {
                return i << 3;
            }
        }
        return -1;
    }




    /**
     * Sets implicit hydrogen display mode.
     */
    public void doSetImplicitH(int h) {
        // Only bits 0 and 1 are cleared, so h should lie between 0 and 3; larger values would also
        // set other option bits.
        int opts0 = getDispopts();
        setDispopts((opts0 & ~3) | h, true, false);
    }

    public void setImplicitH(String s) {
        int i = MolPainterCommon.getImplicitHFlagsOf(s);
        setDispopts((painterCommon.getDispopts() 
                & ~3) | i, true, true);
    }

    /**
     * k goes into bits 6 and 7, so values 0 to 3 are expected; colorSchemeChangedFromGUI is set
     * only when the index changes.
     */
    public void doSetColorScheme(int k) {
        int opts0 = getDispopts();
        int prev = (opts0 & 0xc0) >> 6;
        setDispopts((opts0 & ~0xc0) |
                (k << 6), true, false);
        if (k != prev) {
            colorSchemeChangedFromGUI = true;
        }
    }

    
    /**
     * Sets the rendering style of the molecules depending on the given 2d rendering value
     * 
     * @param k the int value of the rendering style.
     */
    @Deprecated
    public void doSetRendering(int k) {
        // Converts the old integer flag to a RenderingStyle and delegates.
        doSetRendering(RenderingStyle.getFromFlag(k));
    }

    
    /**
     * Sets the rendering style of the molecules depending on the given 2d rendering 
     * value
     * 
     * @param renderingStyle the RenderingStyle instance to be used.
     */
    public void doSetRendering(RenderingStyle renderingStyle) {
        // The style writes its own bits into the option field, and the style name is stored as the
        // default.
        int opts0 = getDispopts();
        setDispopts(renderingStyle.set(opts0), true, false);
        setDefaultRendering(renderingStyle.toString());
    }

    
    /**
     * Gets the displayed rendering style of the molecules.
     * 
     * @return a String describing the rendering style.
     */
    public String getRendering() {
        return painterCommon.getRenderingStyle().toString();
    }
    
    /**
     * Set visualization style, and stores the style as the default rendering style.
     * 
     * @param s the String describing the rendering style.
     */
    public void setRendering(String s) {
        // Validation comes first so a bad name throws before any state changes; the repaint
        // depends on whether the painter's bits changed, and no event is fired here.
        MolPainterCommon.getRenderingFlagsOf(s); // in order to throw an IllegalArgumentException if necessary
        int opts0 = painterCommon.getDispopts();

        RenderingStyle renderingStyle = RenderingStyle.toRenderingStyle(s);
        painterCommon.setRenderingStyle(renderingStyle);

        String checkedRendering2dPropertyValue = renderingStyle.toString();
        setDefaultRendering(checkedRendering2dPropertyValue);
        if (opts0 != painterCommon.getDispopts()) {
            repaintMols();
        }
    }

    /**
     * Besides storing the sketch 2D value, this also switches the painter's current style, without
     * repainting.
     */
    public void setSketchRendering2d(String s) {
        RenderingStyle renderingStyle = RenderingStyle.toRenderingStyle(s);
        painterCommon.setRenderingStyle(renderingStyle);

        String checkedRendering2dPropertyValue = renderingStyle.toString();
        changeProperty("sketchRendering2d", checkedRendering2dPropertyValue);
        userSettings.setSketchRendering2d(checkedRendering2dPropertyValue);
    }

    public void setSketchRendering3d(String s) {
        RenderingStyle renderingStyle = RenderingStyle.toRenderingStyle(s);
        painterCommon.setRenderingStyle(renderingStyle);

        String checkedRendering2dPropertyValue = renderingStyle.toString();
        changeProperty("sketchRendering3d", checkedRendering2dPropertyValue);
        userSettings.setSketchRendering3d(checkedRendering2dPropertyValue);
    }
    
    public void setViewRendering2d(String s) {
        RenderingStyle renderingStyle = RenderingStyle.toRenderingStyle(s);
        painterCommon.setRenderingStyle(renderingStyle);

        String checkedRendering2dPropertyValue = renderingStyle.toString();
        changeProperty("viewRendering2d", checkedRendering2dPropertyValue);
        userSettings.setViewRendering2d(checkedRendering2dPropertyValue);
    }
    
    public void setViewRendering3d(String s) {
        RenderingStyle renderingStyle = RenderingStyle.toRenderingStyle(s);
        painterCommon.setRenderingStyle(renderingStyle);

        String checkedRendering2dPropertyValue = renderingStyle.toString();
        changeProperty("viewRendering3d", checkedRendering2dPropertyValue);
        userSettings.setViewRendering3d(checkedRendering2dPropertyValue);
    }

    public abstract String getDefaultRendering();

    /**
     * Sets the rendering style according to the given parameter.
     * 
     * @param rendering the <code>String</code> representing the style.
     */
    public abstract void setDefaultRendering(String rendering);

    /**
     * Returns the rendering property name.
     */
    public abstract String getDefaultRenderingPropertyName();

    public void doSetChiralitySupport(int k) {
        setChiralitySupport(k);
    }
    
    /**
     * l goes into bits 14 and 15, so l = 2 sets 0x8000; a negative value throws, and userSettings
     * receives the RS_OPTIONS name read back from the masked bits.
     */
    public void setChiralitySupport(int l) {
        if (l >= 0) {
            setDispopts((painterCommon.getDispopts() & ~0xc000) 
                    | (l << 14), true, true);
            userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts() & 0xc000) 
                    >> 14]));
        } else {            
            throw new IllegalArgumentException("negative number at setChiralitySupport");
        }
    }

    /**
     * 256 is bit 0x100, the set-coloring flag.
     */
    public void doSetSetColoringEnabled(boolean s) {
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x100)
                | (s ? 256 : 0), true, false);
    }


    /**
     * Sets whether the symbols should be visible or not.
     * 
     * @param s <code>true</code> if the atom symbols are visible,
     * <code>false</code> if not.
     */
    public void doSetAtomSymbolsVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x400)
                | (s ? 1024 : 0), true, false);
        userSettings.setProperty("noAtomSymbols3D", String.valueOf(!s), false);
    }

    /**
     * Sets the GrInv visible.
     * 
     * @param s <code>true</code> if the GrInv is visible,
     * <code>false</code> if not.
     */
    public void doSetGrinvVisible(boolean s) {
        // 512 is bit 0x200, reported as grinvVisible.
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x200)
                | (s ? 512 : 0), true, false);
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    public void setGrinvVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(v);
        changeProperty("grinvVisible", String.valueOf(v)); // an API call can change this
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
   }


    /**
     * Changes neither dispopts nor fires an event; it always repaints.
     */
    public void setAtomNumberingType(int type) {
        painterCommon.setAtomNumberingType(type);
        userSettings.setAtomNumberingType(type);
        repaintMols();
    }

    public int getAtomNumberingType() {
        return painterCommon.getAtomNumberingType();
    }

    /**
     * Any positive type sets bit 0x800 (2048); the type itself goes to the painter and
     * userSettings.
     */
    public void doSetAtomNumberingType(int type) {
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x800)
                | (type>0 ? 2048 : 0), true, false);
        painterCommon.setAtomNumberingType(type);
        userSettings.setAtomNumberingType(type);
    }

    public void doSetAtomPropertiesVisible(boolean s) {
        // This flag is bit 8 of the extended option field, not of dispopts; the event carries
        // booleans, so PropertyChangeSupport drops it when the flag did not change, and the
        // repaint likewise follows only a change.
        int opts0 = painterCommon.getDispoptsExt();
        painterCommon.setDispoptsExt((opts0 & ~8)
                | (s ? 8 : 0));
        changeListeners.firePropertyChange("atomPropertiesVisible",
                Boolean.valueOf((opts0 & 8) != 0),
                Boolean.valueOf((painterCommon.getDispoptsExt() & 8) != 0));
        if (opts0 != painterCommon.getDispoptsExt()) {
            repaintMols();
        }
        userSettings.setAtomPropertiesVisible(s);
    }
    
    public boolean isAtomPropertiesVisible() {
        return painterCommon.isAtomPropertiesVisible();
    }
    
    public void setAtomPropertiesVisible(boolean v) {
        doSetAtomPropertiesVisible(v);
    }

    public boolean isValencePropertyVisible() {
        return painterCommon.isValencePropertyVisible();
    }

    /**
     * Returns early when unchanged, so no event, repaint or settings write follows.
     */
    public void setValencePropertyVisible(boolean v) {
        boolean v0 = isValencePropertyVisible();
        if (v0 == v) {
            return;
        }
        painterCommon.setValencePropertyVisible(v);
        changeListeners.firePropertyChange("valencePropertyVisible", v0, v);
        repaintMols();
        userSettings.setValencePropertyVisible(v);
    }

    public boolean isLigandErrorVisible() {
        return painterCommon.isLigandErrorVisible();
    }

    public void setLigandErrorVisible(boolean v) {
        boolean v0 = isLigandErrorVisible();
        if (v0 == v) {
            return;
        }
        painterCommon.setLigandErrorVisible(v);
        changeListeners.firePropertyChange("ligandErrorVisible", v0, v);
        repaintMols();
        userSettings.setLigandErrorVisible(v);
    }

    /**
     * 4096 is bit 0x1000; the flag is also written to userSettings in transient form.
     */
    public void doSetAtomMappingVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x1000)
                | (s ? 4096 : 0), true, false);


        userSettings.setProperty("atomMappingVisible", String.valueOf(s), false);
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    /**
     * The value goes to the painter, the parameter map and userSettings; events and a repaint
     * follow only when dispopts changed.
     */
    public void setAtomMappingVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(v);
        changeProperty("atomMappingVisible", String.valueOf(v));
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
        userSettings.setProperty("atomMappingVisible", String.valueOf(v), false);
    }
    
    /**
     * 16777216 is bit 0x1000000, reported as lonePairsVisible.
     */
    public void doSetLonePairsVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x1000000)
                | (s ? 16777216 : 0), true, false);
        userSettings.setProperty("lonePairsVisible", String.valueOf(s), false);
    }
    
    /**
     * 134217728 is bit 0x8000000, reported as lonePairsAutoCalc.
     */
    public void doSetLonePairsAutoCalc(boolean s) {
        int opts0 = getDispopts();
        setDispopts((opts0 & ~0x8000000)
                | (s ? 134217728 : 0), true, false);
    }

    public boolean getLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(v);
        userSettings.setProperty("lonePairsVisible", String.valueOf(v), false);
        changeProperty("lonePairsVisible", String.valueOf(v)); // an API call can change this
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }
    
    
    public void setLonePairsAutoCalc(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setLonePairsAutoCalc(v);
        changeProperty("lonePairsAutoCalc", String.valueOf(v)); // an API call can change this
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
        userSettings.setLonePairAutoCalc(v);
    }    

    /**
     * 8192 is bit 0x2000, reported as bondLengthVisible.
     */
    public void doSetBondLengthVisible(boolean s) {
        int opts0 = painterCommon.getDispopts();
        setDispopts((opts0 & ~0x2000)
                | (s ? 8192 : 0), true, false);
    }
    
    public boolean isBondLengthVisible() {
        return (painterCommon.getDispopts() & 0x2000) != 0;
    }

    public void setBondLengthVisible(boolean v) {
        int h = v ? 8192 : 0;
        // Passes save as false, so the value is not written to userSettings.
        setDispopts((painterCommon.getDispopts() & ~0x2000) | h, false, true);
    }
    

    
    /**
     * 67108864 is bit 0x4000000; the value is also put straight into the parameter map and the
     * bounds are recalculated for every document.
     */
    public void doSetRgroupsVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? 67108864 : 0;
        setDispopts((opts0 & ~0x4000000) | h, true, false);
        properties.setProperty(StringUtil.toLowerCase("rgroupsVisible"), Boolean.toString(v));
        updateBounds();
    }

    public boolean isRgroupsVisible() {
        return painterCommon.isRgDefinitionVisible();
    }

    /**
     * Unchanged values return early; the event goes through JComponent, not changeListeners, and
     * nothing is stored in userSettings.
     */
    public void setRgroupsVisible(boolean v) {
        if (isRgroupsVisible() == v) {
            return;
        }
        painterCommon.setRgDefinitionVisible(v);
        firePropertyChange("rgroupsVisible", !v, v);
        repaintMols();
    }

    /**
     * 65536 is bit 0x10000, reported as EZVisible.
     */
    public void doSetEzVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? 65536 : 0;
        setDispopts((opts0 & ~0x10000) | h, true, false);
        userSettings.setEZVisible(v);
    }

    public void doSetMPVisible(boolean v) {
        setMPVisible(v);
    }

    public boolean isEzVisible() {
        return (painterCommon.getDispopts() & 0x10000) != 0;
    }

    /**
     * Sets the E/Z label visibility and stores it in userSettings.
     * @param v
     */
    public void setEzVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? 65536 : 0;
        setDispopts((opts0 & ~0x10000) | h, true, true);
        userSettings.setEZVisible(v);
    }

    /**
     * 33554432 is bit 0x2000000, reported as absLabelVisible.
     */
    public void doSetAbsLabelVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? 33554432 : 0;
        setDispopts((opts0 & ~0x2000000) | h, true, false);
    }

    public boolean isAbsLabelVisible() {
        return painterCommon.isAbsLabelVisible();
    }

    public void setAbsLabelVisible(boolean l) {
        int opts0 = painterCommon.getDispopts();
        int h = l ? 33554432 : 0;
        setDispopts((opts0 & ~0x2000000) | h, true, true);
    }
    
    public void doSetRLogicVisible(boolean l) {
        setRLogicVisible(l);
    }

    public boolean isRLogicVisible() {
        return painterCommon.isRLogicVisible();
    }

    /**
     * The painter is always updated, but settings, the parameter map, the event and the repaint
     * follow only when the value changed.
     */
    public void setRLogicVisible(boolean l) {
        boolean old = painterCommon.isRLogicVisible();
        painterCommon.setRLogicVisible(l);
        if (old != l) {
            String v = l ? "on" : "off";
            
            userSettings.setRLogicVisible(v);
            changeProperty("rLogicVisible", v);
            
            changeListeners.firePropertyChange("rLogicVisible", old, l);
            repaintMols();
        }
    }
    
    public boolean isSGroupAttachmentVisible() {
        return painterCommon.areAttachmentPointsVisible();
    }

    /**
     * The event is dropped by PropertyChangeSupport when unchanged, but the repaint happens every
     * time.
     */
    public void setSGroupAttachmentVisible(boolean b) {
        boolean old = painterCommon.areAttachmentPointsVisible();
        painterCommon.setAttachmentPointsVisible(b);
        changeListeners.firePropertyChange("sGroupAttachmentVisible", old, b);
        repaintMols();
    }

    /**
     * Sets the clean options for 2D cleaning.
     */
    public void doSetClean2dOpts(String v) {
        // Stores the options and immediately runs a 2D clean with them.
        setClean2dOpts(v);
        doClean(2);
    }
    

    /**
     * Creates a new MStringTokenizer that uses this panel's escape character
     * when the string does not define one.
     * 
     * @param s the String to examine.
     * @return a MStringTokenizer generated from the String, or null.
     */
    public MStringTokenizer createMStringTokenizer(String s) {
        // A string that defines its own escape character keeps it; otherwise the panel's
        // escapeChar is applied, and null input gives null.
        if (s != null) {
            MStringTokenizer mst = new MStringTokenizer(s);
            if (mst.getEscapeChar() == (char)0) {
                mst.setEscapeChar(escapeChar);
            }
            
            return mst;
        }
        
        return null;
    }

    public String getClean2dOpts() {
        return userSettings.getClean2dOpts();
    }

    public void setClean2dOpts(String s) {
        userSettings.setClean2dOpts(s);
    }
    
    public String getClean3dOpts() {
        return userSettings.getClean3dOpts();
    }
    
    public void setClean3dOpts(String s) {
        userSettings.setClean3dOpts(s);
    }

    /**
     * Returns the clipboard of the <code>ClipboardHandler</code>.
     */
    @Deprecated
    public Clipboard getMClipboard() {
        return ClipboardHandler.getClipboard();
    }
    
    /**
     * The dialog is owned by the enclosing dialog when there is one, else by the frame; a
     * cancelled dialog leaves the clipboard and the remembered format unchanged.
     */
    private void openCopyAsDialog(MDocument document, MolPainter painter) {
        Dialog parentDialog = getParentDialog();
        String defaultFormat = userSettings.getCopyAsFormat();
        boolean hasParentDialog = (parentDialog != null);
        CopyAsDialog copyAsDialog;
        if (hasParentDialog) {
            copyAsDialog = new CopyAsDialog(parentDialog, defaultFormat);
        } else {
            copyAsDialog = new CopyAsDialog(getParentFrame(), defaultFormat);
        }
        
        copyAsDialog.openDialog();
        
        if (!copyAsDialog.isCanceled()) {
            String format = copyAsDialog.getFormat();
            putMoleculeToClipboard(document, painter, format);
        }
    }

    /**
     * Export properties are computed before the zoom factor is written into the document; the
     * format chosen is remembered as the next default.
     */
    protected void putMoleculeToClipboard(MDocument document, MolPainter painter, String format) {
        Molecule molecule = (Molecule) document.getMainMoleculeGraph();
        Rectangle boundsForMolecule = painter.getBoundsFor(document);

        Properties properties = doHackForImageExport(painter, format, molecule, boundsForMolecule);

        saveLoadZoomFactorIfNecessary(document, painter, format);

        beginHourglass();

        ClipboardHandler.putMoleculeToClipboard(molecule, properties, format);
        
        endHourglass();

        userSettings.setCopyAsFormat(format);
    }

    /**
     * The zoom factor is stored only for the MRV transferable name or the literal "default".
     */
    private void saveLoadZoomFactorIfNecessary(MDocument document, MolPainter painter, String format) {
        Transferables transferables = Transferables.getInstance();
        if (transferables.getMRVTransferableName().equals(format) || "default".equals(format)) {
            saveLoadZoomFactor(document.getGUIPropertyContainer(), painter);
        }
    }

    public abstract void putMoleculeAsMRVToClipboard();


    /**
     * The saving flag is forced true for the duration so getGlobalGUIProperties builds a
     * container, and it is restored from the saved value before returning. The local UserSettings
     * copy shadows the field, so this.userSettings is needed to reach the shared object. The scale
     * is taken from the painter as is.
     */
    private Properties doHackForImageExport(MolPainter painter, String format, Molecule molecule, Rectangle boundsForMolecule) {
        boolean shouldWeSavePropertiesIntoMRV = userSettings.getSaveGUIPropertiesInMRV();
        userSettings.setSaveGUIPropertiesInMRV(true);

        UserSettings userSettings = new UserSettings(this.userSettings);

        double scaleFactor = painter.getScale();
        String scaleFactorText = String.valueOf(scaleFactor);
        userSettings.setProperty("imageScale", scaleFactorText);

        String formatAsLowerCase = format.toLowerCase();
        boolean itIsNotMRV = !formatAsLowerCase.contains("mrv");
        // GUI properties are attached to the document when saving them was already enabled or the
        // target format name does not contain "mrv".
        if (shouldWeSavePropertiesIntoMRV || itIsNotMRV) {
            molecule.getDocument().setGUIPropertyContainer(getGlobalGUIProperties());
        }
        
        Properties properties = ImageExportUtil.mergeProperties(
                        userSettings, getGlobalGUIProperties(), boundsForMolecule);

        this.userSettings.setSaveGUIPropertiesInMRV(shouldWeSavePropertiesIntoMRV);
        return properties;
    }

    /**
     * Puts the content of the given document to the clipboard.
     * A single selected text box is copied as text box, "dialog" opens the
     * <code>CopyAsDialog</code>, "smiles" copies SMILES.
     */
    protected void setMClipboardMol(MDocument document, MolPainter painter, String format) throws SecurityException {
        // A null document returns without touching the clipboard.
        final boolean documentIsNotPresent = (document == null);
        if (documentIsNotPresent) {
            return;
        }

        boolean isDialog = "dialog".equals(format);
        boolean isSmiles = "smiles".equals(format);

        MTextBox textBox = getSingleSelectedMTextBox(document);
        boolean singleTextBoxSelected = (textBox != null);
        // A single selected text box wins over every format, including "dialog" and "smiles".
        if (singleTextBoxSelected) {
            putMTextBoxToClipboard(textBox);
            return;
        }

        if (isDialog) {
            openCopyAsDialog(document, painter);
            return;
        }

        Molecule molecule = (Molecule) document.getMainMoleculeGraph();

        if (isSmiles) {
            putSmilesToClipboard(molecule);
            return;
        }

        // Copying in the default way computes the properties, rewrites reaction arrows in the
        // document itself, and stores the zoom factor before the clipboard call.
        Properties properties = getPropertiesForClipboardHandler(painter, molecule);

        convertMRArrows(document);

        saveLoadZoomFactorIfNecessary(document, painter, format);

        boolean notOLE = !"Marvin Object (OLE)".equals(format);
        // Only the OLE format name is passed on; any other format becomes null, and
        // ClipboardHandler receives no explicit format.
        if (notOLE) {
            format = null;
        }

        ClipboardHandler.putMoleculeToClipboard(document.getPrimaryMolecule(), properties, format);
    }

    private void saveLoadZoomFactor(MPropertyContainer properties, MolPainter painter) {
        String propertyKey = "scale";
        // The resolution correction is removed so the stored value does not depend on the screen
        // that rendered it.
        double correctedFrame = MolPainterCommon.removeResolutionCorrectionFromScale(painter.getScale());

        MDoubleProp propertyValue = new MDoubleProp(correctedFrame);
        if (properties != null) {
            properties.set(propertyKey, propertyValue);
        }
    }

    private void putMTextBoxToClipboard(MTextBox textBox) {
        try {
            // An analysis box is copied as a plain text box clone; any failure is only printed.
            MTextBox mtb = (textBox instanceof MAnalysisBox) ? ((MAnalysisBox) textBox).cloneAsMTextBox() : textBox;
            ClipboardHandler.putTransferableToClipboard(new MTextBoxTransferable(mtb));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private MTextBox getSingleSelectedMTextBox(MDocument doc) {
        if (!isSingleSelection(doc)) {
            return null;
        }

        return getMTextBoxToCopy(doc);
    }

    private boolean isSingleSelection(MDocument doc) {
        // True only when the main molecule is empty and the document holds exactly two objects.
        return doc.getMainMoleculeGraph().isEmpty() && (doc.getObjectCount() == 2);
    }

    /**
     * Returns the first text box found, or null when none of the objects is one.
     */
    private MTextBox getMTextBoxToCopy(MDocument md) {
        for (MObject o : md.getAllObjects()) {
            if (o instanceof MTextBox) {
                return (MTextBox) o;
            }
        }
        return null;
    }
    private void putSmilesToClipboard(Molecule mol) {
        try {
            // Only the first string of the conversion result goes to the clipboard; an export
            // failure is printed and nothing is copied.
            String[] tmp = MFileFormatUtil.convertToSmilingFormat(mol);
            beginHourglass();
            ClipboardHandler.putStringToClipboard(tmp[0]);
            endHourglass();
        } catch (MolExportException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounds come from the whole document when the molecule has one, else from the molecule alone.
     * The saving flag is forced true while the container is built and then restored, and
     * imageScale is stored with the resolution correction removed.
     */
    public Properties getPropertiesForClipboardHandler(MolPainter painter, Molecule mol) {
        MDocument document = mol.getDocument();

        Rectangle r;
        if (document != null) {
            r = painter.getBoundsFor(document);
        } else {
            r = painter.getBoundsFor(mol).getBounds();
        }

        boolean tmp = userSettings.getSaveGUIPropertiesInMRV();
        userSettings.setSaveGUIPropertiesInMRV(true);
        UserSettings us = new UserSettings(userSettings);
        us.setProperty("imageScale",
            String.valueOf(
                MolPainterCommon.removeResolutionCorrectionFromScale(
                    painter.getScale())));

        if (document != null) {
            document.setGUIPropertyContainer(getGlobalGUIProperties());
        }

        Properties props = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);
        
        userSettings.setSaveGUIPropertiesInMRV(tmp);
        
        return props;
    }

    /**
     * Runs only when the main graph belongs to a reaction and is empty. Arrows are collected into
     * a list first so the document is not changed while it is iterated; each becomes a polyline
     * over its first two points with its properties copied, and the main graph is replaced by the
     * reaction simplified to a molecule.
     */
    private static void convertMRArrows(MDocument doc) {
        final Molecule m = (Molecule) doc.getMainMoleculeGraph();
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        boolean needsConversion = (rxn != null) && m.isEmpty();
        if (!needsConversion) {
            return;
        }
        List<MRArrow> arrows = getArrowsInDocument(doc);
        for (MRArrow arrow : arrows) {
            MPolyline newArrow = convertArrow(arrow);
            doc.addObject(newArrow);
            doc.removeObject(arrow);
        }
        Molecule simpleMolecule = rxn.simplifyToMolecule();
        doc.setMainMoleculeGraph(simpleMolecule);
    }

    private static List<MRArrow> getArrowsInDocument(MDocument document) {
        List<MRArrow> arrows = new ArrayList<MRArrow>();
        for (MObject o : document.getAllObjects()) {
            if (o instanceof MRArrow) {
                arrows.add((MRArrow) o);
            }
        }
        return arrows;
    }

    private static MPolyline convertArrow(MRArrow arrow) {
        MPoint[] points = arrow.getPoints();
        MPolyline newArrow = new MPolyline(points[0], points[1]);
        arrow.copyProperties(newArrow);
        return newArrow;
    }

    /**
     * Returns a <code>Molecule</code> from the clipboard.
     */
    public Molecule getMClipboardMol() {
        // Clipboard content that is not a Molecule raises ClassCastException; both failures are
        // reported and null is returned.
        try {
            return (Molecule) ClipboardHandler.getObjectFromClipboard(userSettings.getImageImportServiceURL());
        } catch (ClassCastException ex) {
            getErrorDisplay().error("Cannot import molecule.\n", ex);
        } catch (IOException e) {
            e.printStackTrace();
            getErrorDisplay().error("Cannot import molecule.\n", e);
        }
        return null;
    }

    public abstract String getProgName();

    /**
     * Returns the URL of the resource specified as
     * <code>getHelpPropertyName()</code>, or {@code defaultHelpURL} if it is not a valid URL.
     */
    public URL getHelpURL() {
        // The configured string is parsed as a URL; when parsing fails, a message is printed and
        // defaultHelpURL is returned.
        String helpURLString = userSettings.getProperty(getHelpPropertyName());
        URL helpURL = defaultHelpURL;

        try {
            helpURL = new URL(helpURLString);
        } catch (MalformedURLException e) {
            System.err.println(String.format("Invalid help URL: %s", helpURLString));
        }

        return helpURL;
    }
    
    /**
     * Adds the help submenu to the given menu and returns it.
     */
    public JMenu addHelpMenu(Container menu, boolean popup, Object target) {
        // Mnemonics are created only for the menubar version, not for popups.
        JMenu submenu = createMenuG("help", !popup);
        menu.add(submenu);
        makeHelpMenu(submenu, popup, target);
        return submenu;
    }


    public abstract void makeHelpMenu(Container menu, boolean popup, Object target);

    private boolean isImagePosted() {
        // True when writing is disabled and a save URL is configured.
        return !writeEnabled && (saveImageTool.getImageSaveURL() != null);
    }

    public boolean showSaveImageFileChooser() {
        if (isImagePosted()) {
            return true;
        } else {
            // The current file's name, when there is one, is offered as the default name.
            String defname = (moleculeFile != null) ? moleculeFile.getName() : null;
            return saveImageTool.showFileChooser(defname);
        }
    }
    
    public int getCleanDim() {
        return cleanDim;
    }
    
    /**
     * Stored in userSettings in transient form under "dimension", the key propertyChange reads
     * back.
     */
    public void setCleanDim(int dim) {
        cleanDim = dim;
        userSettings.setProperty("dimension", Integer.toString(dim), false);
    }
    
    public String getCleanOpts(int dim) {
        // Only 3 selects the 3D options; every other value uses the 2D options.
        return (dim == 3) ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
    }

    /**
     * The editor is unregistered only when it was registered, and the reference is cleared in any
     * case.
     */
    public void closeEditSource(Window w) {
        synchronized (vframes) {
            if (vframes.containsKey(w)) {
                unregWindow(w);
            }
        }
        edsrcwin = null;
    }

    protected void editSource(MDocument doc, int icell, MolPainter p) {
        editSource(doc, icell, p, false);
    }

    protected void editSource(MDocument doc, int icell, MolPainter p, boolean naming) {
        // The painter's rotation is written into the document before the editor shows it.
        p.storeRTransformInDocument(doc);
        
        if (edsrcwin == null) {
            edsrcwin = new EditMolfileFrame(this);
        }
        edsrcwin.setNaming(naming);
        edsrcwin.setIndex(icell);
        edsrcwin.show(doc);
    }

    /**
     * The clean runs on a new thread under the hourglass; clean(int) is empty in this class, so
     * the work comes from a subclass.
     */
    protected void cleanActionPerformed(final int dim, final int icell) {
        setCleanDim(dim);
        Thread t = new Thread() {
            @Override
            public void run() {
                beginHourglass();
                try {
                    clean(icell);
                } finally {
                    endHourglass();
                }
            }
        };
        t.start();
    }

    /**
     * Only commands prefixed with "plugin_" run, and the prefix is stripped to get the plugin key.
     */
    protected void pluginActionPerformed(String cmd, final int icell) {
        if (pluginManager == null) {
            initPluginManager();
        }
        if (cmd.startsWith("plugin_") && pluginManager != null) {
            final String key = cmd.substring("plugin_".length());
            final Integer index = new Integer(icell);
            // This class's callback returns null for "getMol", so nothing runs unless a subclass
            // answers that call.
            final Molecule mol = (Molecule) callback("getMol", index);
            if (mol == null) {
                return;
            }
            // plugins can only run sequentially
            if (toolsMenu != null) {
                // Disabling the tools menu prevents a second plugin from starting; the finally
                // block restores the menu to the panel's own enabled state.
                toolsMenu.setEnabled(false);
            }
            final LicenseThread thread = new LicenseThread() {
                @Override
                public void run() {
                    beginHourglass();
                    try {
                        if (pluginManager == null) {
                            initPluginManager();
                        }
                        try {
                            pluginManager.callback("runPlugin", 
                                    new Object[]{key, mol, index, ""});
                        } finally {
                            if (toolsMenu != null) {
                                toolsMenu.setEnabled(MolPanel.this.isEnabled());
                            }
                        }
                    } finally {
                        endHourglass();
                    }
                }
            };
            thread.start();
        }
    }
    
    
    /**
     * Does nothing in this class; the hourglass methods call it with status texts.
     */
    public void showStatus(String s) {
    }

    /**
     * The page is looked up on the classpath with a leading '/' added; when it is missing an error
     * is shown, and the hourglass is ended on both paths.
     */
    public void showPage(String relativeURL) {
        String urlstr = relativeURL;

        URL u = null;
        beginHourglass();
        try {
            if (!urlstr.startsWith("/")) {
                urlstr = "/" + urlstr;
            }
            u = getClass().getResource(urlstr);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            urlstr = null;
        } 

        if (u == null) {
            errorDisplay.error(urlstr + " is not found", new IOException());
            endHourglass();
            return;
        }

        Help help = new Help(this, u);
        help.show();
        endHourglass();

    }

    /**
     * The counter is incremented under the panel lock and the cursor is refreshed only on the
     * first request; two nested begins change the cursor once.
     */
    public final void beginHourglass() {
        synchronized (getMolPanelLock()) {
            showStatus("Module is loading...");
            waitcount++;
            if (waitcount <= 1) {
                initCursor();
            }
        }
    }

    /**
     * The cursor returns to the navigation cursor only when the count reaches zero or below, so
     * the second of two ends restores it.
     */
    public final void endHourglass() {
        synchronized (getMolPanelLock()) {
            waitcount--;
            if (waitcount <= 0) {
                initCursor();
            }
            showStatus("");
        }
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }
    
    /**
     * Returns the stored default scheme, not the painter's current one.
     */
    public String getColorScheme() {
        return getDefaultColorScheme();
    }

    /**
     * The painter is changed first so fireDispoptsChange can compare bits; the scheme is then
     * stored as the default.
     */
    public void setColorScheme(String v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setColorScheme(v);
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
        setDefaultColorScheme(v);
    }
    
    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    /**
     * Setting on the fly.
     */
    public void setSetColoringEnabled(boolean v) {
        // Changes only the painter and fires events; nothing is stored in settings.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(v);
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    public void setSketchColorScheme(String c) {
        changeProperty("sketchColorScheme", c);
        userSettings.setSketchColorScheme(c);
    }
    
    public void setViewColorScheme(String c) {
        changeProperty("viewColorScheme", c);
        userSettings.setViewColorScheme(c);
    }

    public abstract String getDefaultColorScheme();

    protected abstract String getDefaultColorSchemePropertyName();

    /**
     * Sets the given string as the default color scheme.
     *
     * @param s The <code>String</code> naming the color scheme.
     */
    public abstract void setDefaultColorScheme(String s);

    public void setDownWedge(String s) {
        // Legacy names are converted first, so the stored and applied value is always the
        // converted one.
        s = LegacyDisplayOptions.convert(s);

        int opts0 = painterCommon.getDispopts();
        painterCommon.setDownWedge(s);
        int opts = painterCommon.getDispopts();

        changeProperty("downWedge", s);
        userSettings.setDownWedge(s);

        // Bit 20 is the only bit this style uses, so the repaint follows only a real change.
        if ((opts0 & 0x100000) 
                != (opts & 0x100000)) {
            repaintMols();
        }
    }

    public void setCoordinateBondStyle(String s) {
        // Coordinate bond styles live in the extended option field, so both values are read from
        // it to decide on a repaint.
        int opts0 = painterCommon.getDispoptsExt();
        painterCommon.setCoordinateBondStyle(s);
        int opts = painterCommon.getDispoptsExt();

        changeProperty("coordinateBondStyle", s);
        userSettings.setCoordinateBondStyle(s);
        
        if (CoordinateBondStyle.get(opts0) != CoordinateBondStyle.get(opts)) {            
            repaintMols();
        }

    }

    public void setCoordinateBondStyleAtMulticenter(String s) {
        int opts0 = painterCommon.getDispoptsExt();
        painterCommon.setCoordinateBondStyleAtMulticenter(s);
        int opts = painterCommon.getDispoptsExt();

        changeProperty("coordinateBondStyleAtMulticenter", s);
        userSettings.setCoordinateBondStyleAtMulticenter(s);

        if (CoordinateBondOnMulticenterStyle.get(opts0) != CoordinateBondOnMulticenterStyle.get(opts)) {
            repaintMols();
        }
    }

    public void setBondDraggedAlong(boolean v) {
        changeProperty("bondDraggedAlong", String.valueOf(v));
        userSettings.setBondDraggedAlong(v);
    }

    public void setDisplayLonePairsAsLine(boolean v) {
        painterCommon.setLonePairsAsLine(v);
        userSettings.setDisplayLonePairsAsLine(v);
        changeProperty("lonePairsAsLine", String.valueOf(v));
    }

    public void setDisplayChargeWithCircle(boolean v) {
        painterCommon.setChargeWithCircle(v);
        userSettings.setDisplayChargeWithCircle(v);
        changeProperty("chargeWithCircle", String.valueOf(v));
    }

    public void setValenceErrorVisible(boolean v) {
        changeProperty("valenceErrorVisible", String.valueOf(v));
        userSettings.setValenceErrorVisible(v);
    }

    public void setValenceErrorVisibleInView(boolean v) {
        changeProperty("valenceErrorVisibleInView", String.valueOf(v));
        userSettings.setValenceErrorVisibleInView(v);
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    public void setPopupMenusEnabled(boolean b) {
        // The old value is read through the getter so the event reports it; PropertyChangeSupport
        // drops the event when the value did not change.
        boolean old = arePopupMenusEnabled();
        popupMenusEnabled = b;

        changeProperty("popupMenusEnabled", String.valueOf(b));
        changeListeners.firePropertyChange("popupMenusEnabled", old, b);
    }

    private int getAutoAromatize() {
        return autoAromatize;
    }
    
    private void setAutoAromatize(int v) {
        autoAromatize = v;
    }
    
    private int getAutoHydrogenize() {
        return autoHydrogenize;
    }
    
    private void setAutoHydrogenize(int v) {
        autoHydrogenize = v;
    }

    private boolean getAutoClean() {
        return autoClean;
    }
    
    private void setAutoClean(boolean b) {
        autoClean = b;
    }

    public int getDebug() {
        return debug;
    }
    public void setDebug(int d) {
        // Boxed old and new values let PropertyChangeSupport skip unchanged values.
        Object old = debug;
        debug = d;
        changeProperty("debug", String.valueOf(d));
        changeListeners.firePropertyChange("debug", old, d);
    }



    /**
     * Saves the molecule to the given file with the given options.
     */
    public abstract void saveMolfile(File file, Molecule mol, String opts);


    /**
     * Opens the given molecule file, or a file chooser in the load directory
     * if the argument does not denote a file.
     */
    public final void openMolfile(File f, String opts) {
        // Anything that is not an existing plain file, null included, opens a chooser in the
        // stored load directory.
        if (null != f && f.isFile()) {
            fileOpen(f, opts);
        } else {
            directoryOpen(getLoadCwdFromUserSettings());
        }
    }
    
    /**
     * Only sets the current file and load directory and notifies action listeners with
     * FILE_OPEN_ACTION; this method reads no data itself.
     */
    protected void fileOpen(File file, String opts) {
        setFile(file);
        setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        
        ActionEvent ev = new ActionEvent(this, 0, FILE_OPEN_ACTION);
        fireActionEvent(ev);
    }

    /**
     * A cancelled chooser changes nothing; an approved file follows the same steps as fileOpen.
     */
    private void directoryOpen(File cwd) {
        
        AbstractFileChooserFactory fcf = 
                new OpenFileChooserFactory("AllFiles", true);
        
        MoleculeFileChooserComposit chooser = fcf.createFileChooser(cwd);
        
        if (chooser.showDialog(SwingUtilities.windowForComponent(this)) == JFileChooser.APPROVE_OPTION) {
        
            File f = chooser.getSelectedFile();

            
            setFile(f);
            setLoadCwdToUserSettings(new File(f.getAbsolutePath()));

            ActionEvent ev = new ActionEvent(this, 0, FILE_OPEN_ACTION);
            fireActionEvent(ev);
        }
    }

    /**
     * Returns the index of the matching mode name, or 0 when none matches.
     */
    public static int getNavMode(Object name) {
        for (int i = 0;i < MM_MODES.length;i++) {
            if (MM_MODES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }
    
    public abstract void molLoaded(int icell, Molecule... mols);

    /**
     * Apply settings to imported molecules.
     */

    protected void applySettings(Molecule mol) {


        // Settings are applied in a fixed order: contraction, aromatization, hydrogenization,
        // cleaning, palette, numbering, valence checking. With importConv "+a-H" the molecule is
        // aromatized and its hydrogens made implicit.
        if (mol == null) {
            return; // further down mol is dereferenced, which causes an NPE if it is null                
        }
        
            beginHourglass();
            
            final int aromatizeOpt = getAutoAromatize();
            final int hydrogenizeOpt = getAutoHydrogenize();

            GUIContracter.setContracted(mol);
            
            if (aromatizeOpt != 0) {
                mol.aromatize(aromatizeOpt > 0);
            }
            if (hydrogenizeOpt != 0) {
                if (hydrogenizeOpt > 0) {
                    Hydrogenize.convertImplicitHToExplicit(mol);
                } else {
                    Hydrogenize.convertExplicitHToImplicit(mol);
                }
            }

            // A molecule without coordinates (dimension 0) is always cleaned, in cleanDim with
            // matching options; others only when the c flag was given.
            if (mol.getDim() == 0 || getAutoClean()) {
                Cleaner.clean(mol, cleanDim, getCleanOpts(cleanDim));
            }

            painterCommon.fillUnsetSetPaletteInDoc(mol, getMolbg());
            painterCommon.setAtomNumberingType(userSettings.getAtomNumberingType());
            
            // With checking enabled the molecule gets the fixed builder options; otherwise
            // checking is switched off on the molecule.
            if (!isValenceCheckEnabled()) {
                mol.setValenceCheckEnabled(false);
            } else {
                mol.setValenceCheckOptions(new ValenceCheckOptions.Builder()
                        .setLocalAromaticChecking(false)
                        .setTraditionalNitrogenAllowed(true)
                        .build());
            }

            endHourglass();
        
    }

    /**
     * Same choice as the end of applySettings, for callers outside the load path.
     */
    public void setValenceCheckOptions(Molecule mol) {
        if (!isValenceCheckEnabled()) {
            mol.setValenceCheckEnabled(false);
        } else {
            mol.setValenceCheckOptions(new ValenceCheckOptions.Builder()
                    .setLocalAromaticChecking(false)
                    .setTraditionalNitrogenAllowed(true)
                    .build());
        }

    }

    protected abstract boolean isValenceCheckEnabled();

    /**
     * Parameters are read in a fixed order, and some later ones override earlier ones: molbg
     * overrides all four mode colors, rendering overrides the per-mode renderings, and navmode is
     * applied after the view navigation modes.
     */
    protected void molInit() throws Throwable {   
        
        String s;

        // Only the presence of the parameter matters; any value enables amino acid bond coloring.
        if ((s = getParameter("aminoAcidBondColoringEnabled")) != null) {
            setAminoAcidBondColoring(true);
        }

        if ((s = getParameter("automaticReactionEnabled")) != null) {
            setAutomaticReactionEnabled(isTrue(s));
        }

        if ((s = getParameter("licenseFile")) != null) {
            LicenseManager.setLicenseFile(s);
        }

        if ((s = getParameter("license")) != null) {
            LicenseManager.setLicense(s);
        }
        
        if ((s = getParameter("devel")) != null) {
            experimentalEnabled = isTrue(s);
        }
        
        if ((s = getParameter("escapeChar")) != null) {
            // An empty value clears the escape character back to 0.
            escapeChar = s.length() != 0 ? s.charAt(0) : (char) 0;
        }
        
        if ((s = getParameter("cleanDim")) != null) {
            setCleanDim(Integer.parseInt(s));
        }
        // Depends on cleanDim, so the cleanDim parameter must be read first; for 3D the short
        // codes O0 and OD become their named forms. clean2dOpts and clean3dOpts below then
        // override this.
        if ((s = getParameter("cleanOpts")) != null) {
            if (cleanDim == 3) {
              if (s.equals("O0")) s = "S{fast}";
              else if (s.equals("OD")) s = "S{fine}";
              setClean3dOpts(s);
            } else {
                setClean2dOpts(s);
            }
        }
        if ((s = getParameter("clean2dOpts")) != null) {
            setClean2dOpts(s);
        }
        if ((s = getParameter("clean3dOpts")) != null) {
            if (s.equals("O0")) s = "S{fast}";
            else if (s.equals("OD")) s = "S{fine}";
            setClean3dOpts(s);
        }

        final Color background;

        background = getBackground();

        // sketch mode molbgs: adopt the panel background if not given
        if ((s = getParameter("sketchMolbg2d|sketchMolbg")) != null && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setSketchMolbg2d(c);

        } else {
            setSketchMolbg2d(background);
        }


        if ((s = getParameter("sketchMolbg3d")) != null && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setSketchMolbg3d(c);
        } else {
            setSketchMolbg3d(background);
        }

        // view mode molbgs: the 2D one adopts the panel background unless cleaning in 3D
        if ((s = getParameter("viewMolbg2d")) != null && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setViewMolbg2d(c);
        } else if (cleanDim != 3) {
            setViewMolbg2d(background);

        }

        // Without a valid value the 3D view background is black.
        if ((s = getParameter("viewMolbg3d")) != null && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setViewMolbg3d(c);
        } else {
            setViewMolbg3d(Color.black);
        }

        // if present molbg settings override panel specific settings
        if ((s = getParameter("molbg")) != null && s.length() != 0 && s.charAt(0) == '#') {
            int i = s.indexOf(',');
            if (i >= 0) {
                s = s.substring(0, i);
            }
            Color bgcolor = Color.decode(s);
            setSketchMolbg2d(bgcolor);
            setSketchMolbg3d(bgcolor);
            setViewMolbg2d(bgcolor);
            setViewMolbg3d(bgcolor);
            setMolbg(bgcolor);
        } else {
            setMolbg(getDefaultMolbg());
        }


        if ((s = getParameter("atomFont")) != null) {
            setAtomFont(new Font(s, Font.PLAIN, 10));
        }
        // A value ending in "pt" is a font size converted to an atom size; "12pt" converts 12,
        // while "0.4" is used directly.
        if ((s = getParameter("atomsize")) != null) {
            double atomSize;
            if (s.endsWith("pt")) {
                String value = s.substring(0, s.length() - 2);
                double point = Double.parseDouble(value);
                atomSize = MolPainterCommon.convertFontSizeToAtomSize(point);
            } else {
                atomSize = Double.parseDouble(s);
            }
            setAtomsize(atomSize);
        }
        // Both names are accepted, bondSpacing first.
        if ((s = getParameter("bondSpacing|bondWidth")) != null) {
            setBondSpacing(Double.parseDouble(s));
        }
        if ((s = getParameter("bondHashSpacing")) != null) {
            setBondHashSpacing(Double.parseDouble(s));
        }
        if ((s = getParameter("boldBondWidth")) != null) {
            setBoldBondWidth(Double.parseDouble(s));
        }
        if ((s = getParameter("bondLength")) != null) {
            setBondLength(Double.parseDouble(s));
        }
        if ((s = getParameter("marginSize")) != null) {
            setMarginSize(Double.parseDouble(s));
        }
        
        if ((s = getParameter("fogFactor")) != null) {
            setFogFactor(Integer.parseInt(s));
        }
        if ((s = getParameter("automaticFogEnabled")) != null) {
            setAutomaticFogEnabled(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("wireThickness")) != null) {
            setWireThickness(Double.parseDouble(s));
        }
        if ((s = getParameter("stickThickness")) != null) {
            setStickThickness(Double.parseDouble(s));
        }
        if ((s = getParameter("ballRadius")) != null) {
            setBallRadius(Double.parseDouble(s));
        }
        if ((s = getParameter("sketchArrowHeadLength")) != null) {
            userSettings.setSketchArrowHeadLength(Double.parseDouble(s));
        }
        if ((s = getParameter("sketchArrowHeadWidth")) != null) {
            userSettings.setSketchArrowHeadWidth(Double.parseDouble(s));
        }
        if ((s = getParameter("sketchArrowTailLength")) != null) {
            userSettings.setSketchArrowTailLength(Double.parseDouble(s));
        }
        if ((s = getParameter("sketchArrowTailWidth")) != null) {
            userSettings.setSketchArrowTailWidth(Double.parseDouble(s));
        }
        if ((s = getParameter("molFormat")) != null) {
            molFormat = s;
        }
        if ((s = getParameter("rLogicVisible")) != null) {
            setRLogicVisible(isTrue(s));
        }
        // Starts with every bit set, meaning every set is hidden, and clears one bit per listed
        // id; "0,2" leaves all bits set except 0 and 2. The field is written directly, so no event
        // or repaint follows.
        if ((s = getParameter("showSets")) != null) {
            MStringTokenizer st = new MStringTokenizer(s, ',', (char) 0);
            long f = -1;
            while ((s = st.trimNextToken()) != null) {
                int id = Integer.parseInt(s);
                f &= ~(1L << id);
            }
            painterCommon.invisibleSets = f;
        }
        if ((s = getParameter("cacheMols")) != null) {
            cacheMols = isTrue(s);
        }

        // A malformed address throws MalformedURLException out of molInit, which init reports
        // through the error display.
        if ((s = getParameter("imageSaveURL")) != null) {
            saveImageTool.setImageSaveURL(new URL(s));
        }
        if ((s = getParameter("imageSaveFormat")) != null) {
            saveImageTool.setFormat(s);
        }
        if ((s = getParameter("imageShowURL")) != null) {
            saveImageTool.setImageShowURL(new URL(s));
        }

        if ((s = getParameter("sketchColorScheme")) != null) {
            setSketchColorScheme(s);
        }
        if ((s = getParameter("viewColorScheme")) != null) {
            setViewColorScheme(s);
        }
        // Without the parameter the subclass default scheme is applied, so the painter always ends
        // up with a known scheme.
        if ((s = getParameter("colorScheme")) != null) {
            setColorScheme(s);
        } else {
            setColorScheme(getDefaultColorScheme());
        }
        if ((s = getParameter("setColoringEnabled")) != null) {
            setSetColoringEnabled(isTrue(s));
        }

        if ((s = getParameter("sketchRendering2d|sketchRendering")) != null) {
            setSketchRendering2d(s);
        }
        if ((s = getParameter("sketchRendering3d")) != null) {
            setSketchRendering3d(s);
        }
        if ((s = getParameter("viewRendering2d")) != null) {
            setViewRendering2d(s);
        }
        if ((s = getParameter("viewRendering3d")) != null) {
            setViewRendering3d(s);
        }
        // The single rendering value is copied to all four modes and applied; otherwise the
        // default is applied.
        if ((s = getParameter("rendering")) != null) {
            setSketchRendering2d(s);
            setSketchRendering3d(s);
            setViewRendering2d(s);
            setViewRendering3d(s);
            setRendering(s);
        } else {
            setRendering(getDefaultRendering());
        }
        if ((s = getParameter("bondDraggedAlong")) != null) {
            setBondDraggedAlong(isTrue(s));
        }
        // A value of 0 turns bondDraggedAlong on; any other number turns it off.
        if ((s = getParameter("simpView")) != null) {
            setBondDraggedAlong((Integer.parseInt(s) == 0));
        }
        if ((s = getParameter("downWedge")) != null) {
            setDownWedge(s);
        }
        if ((s = getParameter("coordinateBondStyle")) != null) {
            setCoordinateBondStyle(s);
        }
        if ((s = getParameter("coordinateBondStyleAtMulticenter")) != null) {
            setCoordinateBondStyleAtMulticenter(s);
        }
        if ((s = getParameter("valenceErrorVisible")) != null) {
            setValenceErrorVisible(isTrue(s));
        }
        if ((s = getParameter("valenceErrorVisibleInView")) != null) {
            setValenceErrorVisibleInView(isTrue(s));
        }
            
        // Read before atomNumberingType, so that parameter wins when both are present.
        if ((s = getParameter("atomNumbersVisible")) != null) {
             setAtomNumberingType(isTrue(s) ? 1 : 0);
        }
        if ((s = getParameter("atomNumberingType")) != null) {
            setAtomNumberingType(Integer.parseInt(s));
        }
        if ((s = getParameter("atomPropertiesVisible")) != null) {
            setAtomPropertiesVisible(isTrue(s));
        }
        // Atom mapping is shown unless the parameter says otherwise.
        if ((s = getParameter("atomMappingVisible")) != null) {
            setAtomMappingVisible(isTrue(s));
        } else {
            setAtomMappingVisible(true);
        }
        if ((s = getParameter("lonePairsVisible")) != null) {
            setLonePairsVisible(isTrue(s));
        }        
        if ((s = getParameter("lonePairsAutoCalc")) != null) {
            setLonePairsAutoCalc(isTrue(s));
        } else {
            setLonePairsAutoCalc(true);            
        }
        
        if ((s = getParameter("lonePairsAsLine")) != null) {
            setDisplayLonePairsAsLine(isTrue(s));
        } else {
            setDisplayLonePairsAsLine(false);            
        }
        if ((s = getParameter("chargeWithCircle")) != null) {
            setDisplayChargeWithCircle(isTrue(s));
        } else {
            setDisplayChargeWithCircle(false);            
        }            
        if ((s = getParameter("grinvVisible|grinv")) != null) {
            setGrinvVisible(Boolean.valueOf(s));
        }
        if ((s = getParameter("skin")) != null && Environment.isSkinEnabled()) {
            setSkin(s);
        }
        if ((s = getParameter("autoscale")) != null) {
            setAutoScale(isTrue(s));
        }

        if ((s = getParameter("sketchAnyBond")) != null) {
            setSketchAnyBond(s);
        }
        if ((s = getParameter("viewAnyBond")) != null) {
            setViewAnyBond(s);
        }
        if ((s = getParameter("anybond")) != null) {
            setAnyBond(s);
        } else {
            setAnyBond(getDefaultAnyBond());
        }
        
        // Tokens are split on commas, spaces and tabs; within a token a sign applies to the
        // letters after it, and each token starts with +. "+a-H c" aromatizes, makes hydrogens
        // implicit and cleans; c enables cleaning whatever its sign.
        if ((s = getParameter("importConv")) != null) {

            StringTokenizer st = new StringTokenizer(s, ", \t");
            while (st.hasMoreTokens()) {
                String ss = st.nextToken();
                char c;
                int sign = 1;
                for (int i = 0; i < ss.length(); i++) {
                    c = ss.charAt(i);
                    if (c == '+' || c == '-') {
                        sign = (c == '+') ? 1 : -1;
                    } else if (c == 'a') {
                        setAutoAromatize(sign);
                    } else if (c == 'H') {
                        setAutoHydrogenize(sign);
                    } else if (c == 'c') {
                        setAutoClean(true);
                    }
                }
            }
        }
        if ((s = getParameter("sketchImplicitH")) != null) {
            setSketchImplicitH(s);
        }
        if ((s = getParameter("viewImplicitH")) != null) {
            setViewImplicitH(s);
        }
        // Without the parameter the subclass default is applied.
        if ((s = getParameter("implicitH")) != null) {
            setImplicitH(s);
        } else {
            setImplicitH(getDefaultImplicitH());
        }
        if ((s = getParameter("viewNavMode2d")) != null) {
            setViewNavmode2d(s);
        }
        if ((s = getParameter("viewNavMode3d")) != null) {
            setViewNavmode3d(s);
        }
        if ((s = getParameter("navmode")) != null) {
            setNavmode(s);
        }
        // The list is searched from its end and the first match is applied; a value that matches
        // nothing leaves the setting unchanged.
        if ((s = getParameter("chiralitySupport")) != null) {
            for (int i = RS_OPTIONS.length - 1; i >= 0; i--) {
                if (RS_OPTIONS[i].equals(s)) {
                    setChiralitySupport(i);
                    break;
                }
            }
        }
        if ((s = getParameter("absLabelVisible|absLabel")) != null) {
            setAbsLabelVisible(isTrue(s));
        }
        if ((s = getParameter("EZVisible")) != null) {
            setEzVisible(isTrue(s));
        }
         if ((s = getParameter("mpVisible")) != null) {
            setMPVisible(isTrue(s));
        }
        // Without the parameter the value is shown and stored in userSettings as well.
        if ((s = getParameter("valencePropertyVisible")) != null) {
            setValencePropertyVisible(isTrue(s));
        } else {
            setValencePropertyVisible(true);
            userSettings.setValencePropertyVisible(true);
        }
        if ((s = getParameter("ligandErrorVisible")) != null) {
            setLigandErrorVisible(isTrue(s));
        } else {
            setLigandErrorVisible(true);
            userSettings.setLigandErrorVisible(true);
        }
        if ((s = getParameter("bondLengthVisible")) != null) {
            setBondLengthVisible(isTrue(s));
        }
        if ((s = getParameter("rgroupsVisible")) != null) {
            setRgroupsVisible(isTrue(s));
        } else {
            setRgroupsVisible(getDefaultRgroupVisibility());
        }
        
        if ((s = getParameter("label|atomSymbolsVisible")) != null) {
            setAtomSymbolsVisible(isTrue(s));         
        } else {
            setAtomSymbolsVisible(true);
        }
        
        // Indexes 0 to 63 are read under either name; invalid or missing values leave that set's
        // color unchanged.
        for (int i = 0; i <= 0x003f; i++) {
            s = getParameter("setColor" + i + "|" + "atomSetColor" + i);
            if (s != null && s.length() != 0 && s.charAt(0) == '#') {
                painterCommon.setAtomSetColor(i, Color.decode(s));
            }
        }
        for (int i = 0; i <= 0x003f; i++) {
            s = getParameter("bondSetColor" + i);
            if (s != null && s.length() != 0 && s.charAt(0) == '#') {
                painterCommon.setBondSetColor(i, Color.decode(s));
            }
        }
        
        // Defaults are reset here so a repeated init(0) without the parameters restores them.
        animFPS = 10;
        if ((s =getParameter("animFPS")) != null) {
            animFPS = Double.parseDouble(s);
        }
        animDelay = 0;
        if ((s =getParameter("animDelay")) != null) {
            animDelay = Double.parseDouble(s);
        }
        
        if ((s = getParameter("copyAsFormat")) != null) {
            userSettings.setCopyAsFormat(s);
        }
        if ((s = getParameter("defaultSaveFormat")) != null) {
            userSettings.setDefaultSaveFormat(s);
        }
        if ((s = getParameter("peptideDisplayType")) != null) {
            setPeptideDisplayType(s);
        }
        if ((s = getParameter("imageImportServiceURL")) != null) {
            if (!s.trim().startsWith("http://") && !s.trim().startsWith("https://")) { // no protocol -> uses http:// as default
                s = "http://" + s.trim();
            }
            if (!s.trim().equals("http://")) { 
                userSettings.setImageImportServiceURL(s.trim());
            }
        }
        if ((s = getParameter("namingWebServiceURL")) != null) {
            userSettings.setNameIOServiceURL(s);
        }
        if ((s = getParameter("zeroBasedAtomIndexing")) != null) {
            painterCommon.setZeroBasedAtomIndexingEnabled(isTrue(s));
        }
    }


    /**
     * Determines the default value for the R-group visibility of the specific MolPanel
     * descendants.
     */
    protected abstract boolean getDefaultRgroupVisibility();


    /**
     * Empty here; init(1) calls it.
     */
    protected void molStart() {
    }

    /**
     * Asks the security manager whether a file in the user's home could be written, without
     * creating one; with no security manager writing counts as allowed.
     */
    private void checkWrite() {
        try {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                String home = System.getProperty("user.home");
                File f = new File(home, "test.mol");
                security.checkWrite(f.getPath());
            }
            checkWriteEnableActions(true);
        } catch (SecurityException sex) {
            checkWriteEnableActions(false);
        }
    }

    private void checkRead() {
        checkReadEnableActions(isReadEnabled());
    }

    /**
     * Same probe as checkWrite, but for reading; true when there is no security manager.
     */
    public boolean isReadEnabled() {
        try {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                String home = System.getProperty("user.home");
                File f = new File(home, "test.mol");
                security.checkRead(f.getPath());
            }
            return true;
        } catch (SecurityException sex) {
            return false;
        }
    }

    /**
     * Enables only those actions which are allowed by the read permission.
     */
    protected abstract void checkReadEnableActions(boolean enabled);

    /**
     * Check if writing file to hard drive is enabled.
     */
    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    /**
     * Stores whether writing is permitted.
     */
    private void checkWriteEnableActions(boolean v) {
        // The only place writeEnabled is set.
        writeEnabled = v;
    }

    /**
     * Recurses through nested containers, so every descendant gets the same colors.
     */
    protected static void setColors(Container container, Color bg, Color fg) {
        container.setBackground(bg);
        container.setForeground(fg);
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            c.setBackground(bg);
            c.setForeground(fg);
            if (c instanceof Container) {
                setColors((Container) c, bg, fg);
            }
        }
    }

    /**
     * Keys are lowercased to match getParameter; a null value removes the key.
     */
    protected final void changeProperty(String name, String val) {
        if (properties != null) {
            if (val != null) {
                properties.put(StringUtil.toLowerCase(name),val);
            } else {
                properties.remove(StringUtil.toLowerCase(name));
            }
        }
    }

    public Cursor getCurrentCursor() {
        // Any pending hourglass forces the wait cursor; otherwise the entry for the navigation
        // bits is used, and it may be null if its image failed to load.
        if (waitcount > 0) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }
        return navmodeCursors[(getDispopts() & 0x38) >> 3];
    }

    public void initCursor() {
        initCursor(this);
    }

    /**
     * Walks up to the enclosing window and does nothing when there is none. On the event thread
     * the cursor is applied at once; elsewhere a new thread waits in invokeAndWait, so the caller
     * is not blocked. If the thread cannot be created, the cursor is applied from the current
     * thread instead.
     */
    protected final void initCursor(Component component) {
        Component c;
        for (c = component; c != null && !(c instanceof Window); c = c.getParent()) {
        } // find window
        if (c == null) {
            return;
        }
        cursor = getCurrentCursor();
        if (EventQueue.isDispatchThread()) {
            setMarvinCursor(cursor, c);
            return;
        }
        try {
            final Component fc = c;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                setMarvinCursor(cursor, fc);
                            }
                        });
                    } catch (InterruptedException ex) {
                        System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
                    } catch (InvocationTargetException ex) {
                        System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
                    }
                }
            };
            new Thread(r, "MRV-setCursor").start();
        } catch (SecurityException sex) {
            System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
            System.err.flush();
            setMarvinCursor(cursor, c);
            System.err.println(" survived!");
        }
    }


    /**
     * Applies the given cursor to the molecule components.
     */
    protected abstract void setMarvinCursor(Cursor cursor);
    
    /**
     * Only the default cursor (type 0) and the wait cursor are set on the panel and its window;
     * other cursors leave the default there, and the subclass hook always receives the requested
     * cursor.
     */
    private void setMarvinCursor(Cursor cursor, Component c) {
        int t = (cursor != null) ? cursor.getType() : 0;
        if ((t == 0) || (t == Cursor.WAIT_CURSOR)) {
            setCursor(cursor);
            c.setCursor(cursor);
        } else {
            Cursor defcrsr = Cursor.getPredefinedCursor(0);
            setCursor(defcrsr);
            c.setCursor(defcrsr);

        }
        setMarvinCursor(cursor);
    }

    @Deprecated
    protected void clean(int index) {
    }

    /**
     * Case-insensitive; "true", "on" and "all" count as true, and null or any other text is false.
     */
    public static boolean isTrue(String s) {
        if (s != null) {
            String lowerCaseStr = StringUtil.toLowerCase(s);
            return (lowerCaseStr.equals("true") || lowerCaseStr.equals("on") || lowerCaseStr.equals("all"));
        } else {
            return false;
        }
    }

    public Image getImage(String s) {
        return Toolkit.getDefaultToolkit().getImage(s);
    }


    /**
     * Window listeners registered with changeListeners are removed before the window is hidden and
     * disposed.
     */
    private void disposeFrame(Window f) {
        if (f instanceof PropertyChangeListener && null != changeListeners) {
            changeListeners.removePropertyChangeListener((PropertyChangeListener) f);
        }
        if (f.isVisible()) {
            f.setVisible(false);
        }
        f.dispose();
        
    }

    /**
     * Only addons that provide a property change listener are registered; errors are logged per
     * addon, so one failing addon does not stop the others.
     */
    private void registerListenersOfAddons(Collection<MarvinAddon> addons) {
        
        for (MarvinAddon addon : addons) {
            try {
            PropertyChangeListener pcl = (addon instanceof PropertyChangeListenerAddon)
                    ? ((PropertyChangeListenerAddon) addon).getPropertyChangeListener()
                    : null;
            
            if (pcl != null) {
                addPropertyChangeListener(pcl);
            }
            } catch (AbstractMethodError e) {
                LOG.error("AbsractMethodError", e);
            } catch (Exception cnfe) {
                LOG.error("Exception", cnfe);
            }
        }
    }

    protected boolean pluginsAvailable() {
        // True when a plugin listing was found or a toolfiles parameter is set.
        return isPluginsConfigExists || getParameter("toolfiles") != null;
    }
    
    private void initActions() {

        // bind the stroke with all modifiers on MINUS to no action
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("control shift meta alt altGraph MINUS"), "none");
    }

    private void initTransient() {
        // Called by the constructor and by readObject, so both fields exist before any loader or
        // hourglass use.
        loaders = new ArrayList<MolLoader>();
        molPanelLock = new Object();
    }


    /**
     * Each stroke is bound in the focused and ancestor input maps under the action's command key,
     * and the action is stored under that same key.
     */
    protected final void initAccelerators(Action action, KeyStroke[] strokes) {
        Object key = action.getValue(Action.ACTION_COMMAND_KEY);
        for (KeyStroke stroke : strokes) {
            getInputMap(WHEN_FOCUSED).put(stroke, key);
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
        }
        getActionMap().put(key, action);
    }
    
    /**
     * The manager is loaded by name and kept only when its init callback returns non-null; any
     * exception leaves it null.
     */
    private void initPluginManager() {
        if (!pluginsAvailable()) {
            return;
        }

        try {
            Class<?> cl = Class.forName("beldetia.marvin.plugin.PluginManager");
            pluginManager = (CallbackIface)cl.newInstance();
            if (pluginManager.callback("init", this) == null) {
                pluginManager = null;
            }
        } catch (Exception e) {
            // we might do nothing
        }
        
        
    }
    /**
     * Built at most once; with no manager an empty array is stored, so later calls and loops work
     * without null checks. A mnemonic is written in quotes before the label, so 'x' and "Foo" give
     * "'x'Foo", the form getLabelResource strips.
     */
    protected void initPluginActions() {
        if (pluginActions != null) {
            return;
        }
        if (pluginManager == null) {
            initPluginManager();
        }
        if (pluginManager == null) {
           pluginActions = new DelegatingAction[0];
           return;
        }
        int n = (Integer)pluginManager.callback("getCount", null);
        pluginActions = new DelegatingAction[n];
        pluginGroups = new String[n];
        pluginGroupMnemonics = new char[n];
        pluginSeparators = new boolean[n];
        for (int i = 0; i < n; i++) {
            Integer I = new Integer(i);
            String menu = (String)pluginManager.callback("getMenu", I);
            String key = (String)pluginManager.callback("getKey", I);
            Character mnemonic = (Character)pluginManager.callback("getMnemonic", I);
            if (mnemonic != null)
                menu = "'" + mnemonic + "'" + menu;
            String group = (String)pluginManager.callback("getGroup", I);
            Character groupmnemonic = (Character)pluginManager.callback("getGroupMnemonic", I);
            pluginSeparators[i] = (Boolean)pluginManager.callback("getSeparator", I);
            pluginActions[i] = new MAction("plugin_" + key, menu);
            pluginGroups[i] = group;
            pluginGroupMnemonics[i] = groupmnemonic;
        }
        
        // Only this panel is attached to the new actions; listeners stored through
        // addActionListener earlier are not added here.
        addActionListenerToPluginActions(this);
    }
    
    /**
     * Builds the plugin actions on first use and returns null when no action has the given
     * command.
     */
    public Action getPluginAction(String key) {
        initPluginActions();
        for (Action action: pluginActions) {
            if (key.equals(action.getValue(Action.ACTION_COMMAND_KEY))) {
                return action;
            }
        }
        return null;
    }
    
    /**
     * Transient state is rebuilt first, then each window's visibility is restored from its
     * counter, where any nonzero value shows it.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initTransient();
        for (Window f: vframes.keySet()) {
            Integer v = vframes.get(f);
            f.setVisible(v != null && v.intValue() != 0);
        }
    }

    /**
     * A look-and-feel that cannot be set returns false before anything is stored. On success the
     * panel's window, or the panel alone when it has no window, is updated first, then every
     * registered window not yet updated, which is also packed.
     */
    private boolean setSkin(String skin) {
        try {
            UIManager.setLookAndFeel(skin);
            userSettings.setProperty("skin", skin);
            changeProperty("skin", skin);
        } catch (Exception e) {
            return false;
        }
        
        final Window parent = SwingUtilities.getWindowAncestor(this);
        Set<Window> updated = new HashSet<Window>();
        if (parent != null) {
            SwingUtilities.updateComponentTreeUI(parent);
            parent.validate();
            updated.add(parent);
        }
        if (parent == null) {
            SwingUtilities.updateComponentTreeUI(this);
            this.validate();
        }
        for (Window win: vframes.keySet()) 
            if (!updated.contains(win)) {
                SwingUtilities.updateComponentTreeUI(win);
                win.pack();
                updated.add(win);
            }
        return true;
    }
    
    public boolean isSaveIniEnabled() {
        return saveIniEnabled;
    }
    
    public void setSaveIniEnabled(boolean v) {
        // Only a panel without a parent can enable saving the settings file.
        if (getParentMolPanel() != null) {
            throw new IllegalArgumentException("Cannot enable ini file saving for child window");
        }
        saveIniEnabled = v;
    }
    
    public UserSettings getUserSettings() {
        return userSettings;
    }
    
    /**
     * The existing settings object is cleared and refilled in place, so listeners and panels
     * sharing it keep the same instance; persistent entries are copied as persistent, transient
     * ones with the false flag.
     */
    public void setUserSettings(UserSettings settings) {
        userSettings.removeAllProperty();
        Map<String, String> persprops = settings.getPropertyMap("persistent");
        for (String s: persprops.keySet()) {
            userSettings.setProperty(s, persprops.get(s));
        }
        Map<String, String> sessprops = settings.getPropertyMap("transient");
        for (String s: sessprops.keySet()) {
            userSettings.setProperty(s, sessprops.get(s), false);
        }
    }

    /**
     * The first group of keys is handled from any source. The second group applies only to events
     * from userSettings; there the value is recorded in the parameter map and the event is
     * forwarded to the other listeners. atomMarked and sketchMode from other sources are only
     * forwarded.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        if (painterCommon == null) {
            return; // do nothing
        }
        Object src = ev.getSource();
        String key = ev.getPropertyName();
        if (key.equals("aminoAcidBondColoringEnabled")) {
            setAminoAcidBondColoring(userSettings.isAminoAcidBondColoringEnabled());
            repaintMols();
            
        } else if (key.equals("downWedge")) {
            painterCommon.setDownWedge(userSettings.getDownWedge());
            repaintMols();
            
        } else if (key.equals("atomFont")) {
            setAtomFont(userSettings.getAtomFont());
            repaintMols();

        } else if (key.equals("atomsize")) {
            setAtomsize(userSettings.getAtomSize());
            repaintMols();

        } else if (key.equals("wireThickness")) {
            painterCommon.setWireThickness(
                userSettings.getWireThickness());
            repaintMols();

        } else if (key.equals("stickThickness")) {
            painterCommon.setStickThickness(
                userSettings.getStickThickness());
            repaintMols();

        } else if (key.equals("ballRadius")) {
            painterCommon.setBallRadius(
                userSettings.getBallRadius());
            repaintMols();

        } else if (key.equals("coordinateBondStyle")) {
            setCoordinateBondStyle(userSettings.getCoordinateBondStyle());
            repaintMols();

        } else if (key.equals("coordinateBondStyleAtMulticenter")) {
            setCoordinateBondStyleAtMulticenter(userSettings.getCoordinateBondStyleAtMulticenter());
            repaintMols();

        } else if (src == userSettings) {
            if (key.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if (key.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            } else if (key.equals("aromatizeMethod")) {
                setAromatizeMethod(userSettings.getAromatizeMethod());
            } else if (key.equals("absLabelVisible")) {
                setAbsLabelVisible(isTrue(userSettings.getAbsoluteLabelVisible()));
            } else if (key.equals("atomMappingMethod")) {
                setAtomMappingMethod(userSettings.getAtomMappingMethod());
            } else if (key.equals("atomMappingVisible")) {
                setAtomMappingVisible(Boolean.parseBoolean(
                        userSettings.getProperty("atomMappingVisible")));
            } else if (key.equals("atomNumberingType")) {
                setAtomNumberingType(userSettings.getAtomNumberingType());
            } else if (key.equals("atomPropertiesVisible")) {
                setAtomPropertiesVisible(Boolean.parseBoolean(
                        userSettings.getProperty("atomPropertiesVisible")));
            } else if (key.equals("automaticFogEnabled")) {
                setAutomaticFogEnabled(userSettings.isAutomaticFogEnabled());
            } else if (key.equals("autoscale")) {
                setAutoScale(Boolean.parseBoolean(
                        userSettings.getProperty("autoscale")));
            } else if (key.equals("background")) {
                String backgroungProp = userSettings.getProperty("background");
                if (backgroungProp != null) {
                    setBackground(ColorParser.parseColor(backgroungProp));
                }
            } else if (key.equals("bondDraggedAlong")) {
                setBondDraggedAlong(Boolean.parseBoolean(
                        userSettings.getProperty("bondDraggedAlong")));
            } else if (key.equals("boldBondWidth")) {
                setBoldBondWidth(userSettings.getBoldBondWidth());
            } else if (key.equals("bondLength")) {
                setBondLength(userSettings.getBondLength());
            } else if (key.equals("bondSpacing")) {
                setBondSpacing(userSettings.getBondSpacing());
            } else if (key.equals("bondHashSpacing")) {
                setBondHashSpacing(userSettings.getBondHashSpacing());
            } else if (key.equals("chiralitySupport")) {
                String chiralityProp = userSettings.getProperty("chiralitySupport");
                // An unknown name gives index -1, and setChiralitySupport throws
                // IllegalArgumentException for it.
                int index = Arrays.asList(RS_OPTIONS).indexOf(chiralityProp);
                setChiralitySupport(index);
            } else if (key.equals("cleanHOption")) {
                setCleanHOption(Boolean.parseBoolean(
                        userSettings.getProperty("cleanHOption")));
            } else if (key.equals("debug")) {
                setDebug(Integer.parseInt(
                        userSettings.getProperty("debug")));
            } else if (key.equals("dimension")) {
                // An empty value is ignored, so the clean dimension stays as it was.
                if (!userSettings.getProperty("dimension").isEmpty()) {
                    setCleanDim(Integer.valueOf(userSettings.getProperty("dimension")));
                    repaintMols();
                }
            } else if (key.equals("EZVisible")) {
                setEzVisible(Boolean.parseBoolean(
                        userSettings.getProperty("EZVisible")));
            } else if (key.equals("mpVisible")) {
                setMPVisible(Boolean.parseBoolean(
                        userSettings.getProperty("mpVisible")));
            } else if (key.equals("fogFactor")) {
                setFogFactor(userSettings.getFogFactor());
            } else if (key.equals("format")) {
                setFormat(userSettings.getProperty("format"));
            } else if (key.equals(getDefaultImplicitHPropertyName())) {
                setImplicitH(userSettings.getProperty(getDefaultImplicitHPropertyName()));
            } else if (key.equals("ligandErrorVisible")) {
                setLigandErrorVisible(Boolean.parseBoolean(
                        userSettings.getProperty("ligandErrorVisible")));
            } else if (key.equals("loadSaveLocation") || key.equals("loadWorkingDir")) {
                
            } else if (key.equals("lonePairsAutoCalc")) {
                setLonePairsAutoCalc(Boolean.parseBoolean(
                        userSettings.getProperty("lonePairsAutoCalc")));
            } else if (key.equals("lonePairsVisible")) {
                setLonePairsVisible(Boolean.parseBoolean(
                        userSettings.getProperty("lonePairsVisible")));
            } else if (key.equals("lonePairsAsLine")) {
                setDisplayLonePairsAsLine(Boolean.parseBoolean(
                        userSettings.getProperty("lonePairsAsLine")));
            } else if (key.equals("chargeWithCircle")) {
                setDisplayChargeWithCircle(Boolean.parseBoolean(
                        userSettings.getProperty("chargeWithCircle")));
            } else if (key.equals("marginSize")) {
                setMarginSize(userSettings.getMarginSize());
            } else if (key.equals("molbg")) {
                String moleculeBackground = userSettings.getProperty("molbg");
                if (moleculeBackground != null) {
                    setMolbg(ColorParser.parseColor(moleculeBackground));
                }
            } else if (key.equals("popupMenusEnabled")) {
                setPopupMenusEnabled(Boolean.parseBoolean(
                        userSettings.getProperty("popupMenusEnabled")));
            } else if (key.equals("printEnabled")) {
                setPrintEnabled(Boolean.parseBoolean(
                        userSettings.getProperty("printEnabled")));
            } else if (key.equals("readGUIProperties")) {
            } else if (key.equals("rLogicVisible")) {
                setRLogicVisible(isTrue(
                        userSettings.getProperty("rLogicVisible")));
            } else if (key.equals("saveGUIProperties")) {
                setSaveGlobalGUIProperties(Boolean.parseBoolean(
                        userSettings.getProperty("saveGUIProperties")));
            } else if (key.equals("saveLoadZoomFactorToMRV")) {
            } else if (key.equals(getDefaultColorSchemePropertyName())) {
                setColorScheme(userSettings.getProperty(getDefaultColorSchemePropertyName()));
            } else if (key.equals("skin")) {
                setSkin(userSettings.getProperty("skin"));
            } else if (key.equals("valenceErrorVisible")) {
                setValenceErrorVisible(userSettings.isValenceErrorVisible());
            } else if (key.equals("valenceErrorVisibleInView")) {
                setValenceErrorVisibleInView(userSettings.isValenceErrorVisibleInView());
            } else if (key.equals("valencePropertyVisible")) {
                setValencePropertyVisible(Boolean.parseBoolean(
                        userSettings.getProperty("valencePropertyVisible")));
            } else if (key.equals("validateSgroupsAtCreation")) {
            } else if (key.equals("peptideDisplayType")) {
                setPeptideDisplayType(userSettings.getPeptideDisplayType());
            } else if (key.equals("zeroBasedAtomIndexing")) {
                painterCommon.setZeroBasedAtomIndexingEnabled(isTrue(userSettings.getProperty("zeroBasedAtomIndexing")));
            }
            properties.setProperty(StringUtil.toLowerCase(key), userSettings.getProperty(key));
            forwardPropertyChangeEvent(ev);
        // If the source is not the userSettings Object, than this evnet should be forwarded.    
        } else if (key.equals("atomMarked")) {
            forwardPropertyChangeEvent(ev);
        } else if (key.equals("sketchMode")) {
            forwardPropertyChangeEvent(ev);
        }
    }
            
    public Font getSmallFont() {
        return smallFont;
    }
    
    /**
     * Walks up from the root pane and returns the first root pane or JFrame that has a menubar, or
     * null when none has one.
     */
    private static Component getMarvinMenuBarContainer(JRootPane root) {
        for (Component c = root; c != null; c = c.getParent()) {
            JMenuBar mb = null;
            if (c instanceof JRootPane) {
                mb = ((JRootPane)c).getJMenuBar();
            }
            if (c instanceof JFrame) {
                mb = ((JFrame)c).getJMenuBar();
            }
            if (mb != null) {
                return c;
            }
        }
        return null;
    }

    public static JMenuBar getMarvinMenuBar(JRootPane root) {
        Component c = getMarvinMenuBarContainer(root);
        if (c == null) {
            return null;
        }
        if (c instanceof JRootPane) {
            return ((JRootPane)c).getJMenuBar();
        }
        if (c instanceof JFrame) {
            return ((JFrame)c).getJMenuBar();
        }
        return null;
    }

    /**
     * Returns false when no container with a menubar exists, so the new bar is not installed
     * anywhere.
     */
    protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
        Component c = getMarvinMenuBarContainer(root);
        if (c != null) {
            if (c instanceof JRootPane) {
                JRootPane croot = (JRootPane)c;
                croot.setJMenuBar(mb);
                c.validate();
                return true;
            }
            if (c instanceof JFrame) {
                final JFrame f = (JFrame) c;
                f.setJMenuBar(mb);
                return true;
            }
        }
        return false;
    }

    public static JMenu createMenuG(String key) {
        return SwingUtil.createMenu(GRESOURCES, key, true);
    }

    public static JMenu createMenuG(String key, boolean mnemo) {
        return SwingUtil.createMenu(GRESOURCES, key, mnemo);
    }

    /**
     * Returns null when the bundle is not yet loaded or has no LOCALES key.
     */
    private static String getDefaultLocales() {
        String locales = null;
        if (GRESOURCES != null) {
            try {
                locales = GRESOURCES.getString("LOCALES");
            } catch (MissingResourceException e) {
                // we might do nothing
            }
        }
        return locales;
    }

    public static ResourceBundle getResourceBundle(String name) {
        String locales = getDefaultLocales();
        return LocaleUtil.getResourceBundle(name, locales);
    }
    
    
    
    /**
     * A label of the form 'F'File carries a mnemonic, and the first three characters are removed,
     * leaving "File"; labels of three characters or fewer are returned as they are.
     */
    public static String getLabelResource(ResourceBundle rc, String key) {
        String label = rc.getString(key);
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            return label.substring(3);
        } else {
            return label;
        }
    }
    
    public final String getVersion() {
        return mver;
    }
    
    
    /**
     * Each known property present in the container is applied through the normal setter; absent
     * ones leave the current state unchanged. A null container only clears the stored one.
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        globalGUIProperties = gp;
        
        if(globalGUIProperties != null){
            MBooleanProp bProp = (MBooleanProp) globalGUIProperties.get("aminoAcidBondColoringEnabled");
            if (bProp != null) {
                setAminoAcidBondColoring(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("automaticReactionEnabled");
            if (bProp != null) {
                setAutomaticReactionEnabled(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("setColoringEnabled");
            if (bProp != null) {
                setSetColoringEnabled(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("atomPropertiesVisible");
            if (bProp != null) {
                setAtomPropertiesVisible(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("atomMappingVisible");
            if (bProp != null) {
                setAtomMappingVisible(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("EZVisible");
            if (bProp != null) {
                setEzVisible(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp) globalGUIProperties.get("mpVisible");
            if (bProp != null) {
                setMPVisible(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("bondLengthVisible");
            if (bProp != null) {
                setBondLengthVisible(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("automaticFogEnabled");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setAutomaticFogEnabled(ve);
            }

            MIntegerProp iProp = (MIntegerProp) globalGUIProperties.get("atomNumberingType");
            if (iProp != null) {
                setAtomNumberingType(iProp.intValue());
            }

            iProp = (MIntegerProp) globalGUIProperties.get("fogFactor");
            if (iProp != null) {
                setFogFactor(iProp.intValue());
            }

            // Accepts either an integer index or a name matched case-insensitively against
            // RS_OPTIONS.
            MProp prop = globalGUIProperties.get("chiralitySupport");
            if (prop != null) {
                if (prop.getPropType().equals("integer")) {
                    setChiralitySupport(((Integer)(prop.getPropValue())).intValue());
                } else if (prop.getPropType().equals("string")) {
                    String val = prop.getPropValue().toString();
                    for (int i=0; i<DispOptConsts.RS_OPTIONS.length; i++) {
                        if (StringUtil.toLowerCase(DispOptConsts.RS_OPTIONS[i])
                                .equals(StringUtil.toLowerCase(val))) {
                            setChiralitySupport(i);
                        }
                    }
                }
            }

            MDoubleProp dProp = (MDoubleProp) globalGUIProperties.get("atomsize");
            if (dProp != null) {
                setAtomsize(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("boldBondWidth");
            if (dProp != null) {
                setBoldBondWidth(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("bondLength");
            if (dProp != null) {
                setBondLength(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("bondSpacing");
            if (dProp != null) {
                setBondSpacing(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("bondHashSpacing");
            if (dProp != null) {
                setBondHashSpacing(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("wireThickness");
            if (dProp != null) {
                setWireThickness(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("stickThickness");
            if (dProp != null) {
                setStickThickness(dProp.doubleValue());
            }

            dProp = (MDoubleProp) globalGUIProperties.get("ballRadius");
            if (dProp != null) {
                setBallRadius(dProp.doubleValue());
            }
            
            dProp = (MDoubleProp) globalGUIProperties.get("marginSize");
            if (dProp != null) {
                setMarginSize(dProp.doubleValue());
            }
            
            MStringProp sProp = (MStringProp) globalGUIProperties.get("rendering");
            if (sProp != null) {
                setRendering(sProp.stringValue());
            }

            sProp = (MStringProp) globalGUIProperties.get("downWedge");
            if (sProp != null) {
                setDownWedge(sProp.stringValue());
            }

            sProp = (MStringProp) globalGUIProperties.get("coordinateBondStyle");
            if (sProp != null) {
                setCoordinateBondStyle(sProp.stringValue());
            }

            sProp = (MStringProp) globalGUIProperties.get("coordinateBondStyleAtMulticenter");
            if (sProp != null) {
                setCoordinateBondStyleAtMulticenter(sProp.stringValue());
            }

            sProp = (MStringProp) globalGUIProperties.get("anybond");
            if (sProp != null) {
                setAnyBond(sProp.stringValue());
            }

            // Read under atomSymbolVisible3D, the key getGlobalGUIProperties writes.
            bProp = (MBooleanProp) globalGUIProperties.get("atomSymbolVisible3D");
            if (bProp != null) {
                setAtomSymbolsVisible(bProp.booleanValue());
            }

            sProp = (MStringProp) globalGUIProperties.get(getDefaultImplicitHPropertyName());
            if (sProp != null) {
                setImplicitH(sProp.stringValue());
            }
            
            sProp = (MStringProp) globalGUIProperties.get("molbg");
            if (sProp != null) {
                String s = sProp.stringValue();
                // Only values with a leading '#' are decoded; others leave the background
                // unchanged.
                if (s.length() != 0 && s.charAt(0) == '#') {
                    Color c = Color.decode(s);
                    setMolbg(c);
                }
            }

            bProp = (MBooleanProp) globalGUIProperties.get("lonePairsVisible");
            if (bProp != null) {
                setLonePairsVisible(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("lonePairsAsLine");
            if (bProp != null) {
                setDisplayLonePairsAsLine(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp) globalGUIProperties.get("chargeWithCircle");
            if (bProp != null) {
                setDisplayChargeWithCircle(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp) globalGUIProperties.get("rgroupsVisible");
            if (bProp != null) {
                setRgroupsVisible(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp) globalGUIProperties.get("autoscale");
            if (bProp != null) {
                setAutoScale(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp) globalGUIProperties.get("absLabelVisible");
            if (bProp != null) {
                setAbsLabelVisible(bProp.booleanValue());
            }
            
            sProp = (MStringProp) globalGUIProperties.get("colorScheme");
            if (sProp != null) {
                setColorScheme(sProp.stringValue());
            }
            
            bProp = (MBooleanProp) globalGUIProperties.get("lonePairsAutoCalc");
            if (bProp != null) {
                setLonePairsAutoCalc(bProp.booleanValue());
            }
            
            MFontProp fontProp = (MFontProp) globalGUIProperties.get("atomFont");
            if (fontProp != null) {
                setAtomFont(fontProp.getFont().getAWTFont());
            }
                        
            sProp = (MStringProp) globalGUIProperties.get("rLogicVisible");
            if (sProp != null) {
                setRLogicVisible(isTrue(sProp.stringValue()));
            }
            
            sProp = (MStringProp) globalGUIProperties.get("peptideDisplayType");
            if (sProp != null) {
                setPeptideDisplayType(sProp.stringValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("zeroBasedAtomIndexing");
            if (bProp != null) {
                painterCommon.setZeroBasedAtomIndexingEnabled(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("valencePropertyVisible");
            if (bProp != null) {
                setValencePropertyVisible(bProp.booleanValue());
            }

            bProp = (MBooleanProp) globalGUIProperties.get("ligandErrorVisible");
            if (bProp != null) {
                setLigandErrorVisible(bProp.booleanValue());
            }
        }
    }
    
    // collects the current display settings into a new MPropertyContainer if saving is enabled
    public MPropertyContainer getGlobalGUIProperties(){

        // When saving is disabled the stored container is dropped and null is returned; otherwise
        // a fresh snapshot replaces it on every call.
        boolean doSaveProperties = userSettings.getSaveGUIPropertiesInMRV();        
        
        if (doSaveProperties){
            MPropertyContainer newPC = new MPropertyContainer();
            MBooleanProp doSave = new MBooleanProp(true);
            newPC.set("saveproperties",doSave);
            
            newPC.set("aminoAcidBondColoringEnabled", new MBooleanProp(isAminoAcidBondColoringEnabled()));
            newPC.set("automaticReactionEnabled", new MBooleanProp(isAutomaticReactionEnabled()));
            newPC.set("setColoringEnabled", new MBooleanProp(isSetColoringEnabled()));
            newPC.set("atomNumberingType", new MIntegerProp(getAtomNumberingType()));
            newPC.set("fogFactor", new MIntegerProp(getFogFactor()));
            newPC.set("automaticFogEnabled", new MBooleanProp(userSettings.isAutomaticFogEnabled()));
            newPC.set("atomPropertiesVisible", new MBooleanProp(isAtomPropertiesVisible()));
            newPC.set("atomMappingVisible", new MBooleanProp(isAtomMappingVisible()));
            newPC.set("EZVisible", new MBooleanProp(isEzVisible()));
            newPC.set("mpVisible", new MBooleanProp(isMPVisible()));
            newPC.set("bondLength", new MDoubleProp(getBondLength()));
            newPC.set("bondLengthVisible", new MBooleanProp(isBondLengthVisible()));
            newPC.set("valenceErrorVisible", new MBooleanProp(userSettings.isValenceErrorVisible()));
            newPC.set("valenceErrorVisibleInView", new MBooleanProp(userSettings.isValenceErrorVisibleInView()));
            newPC.set("atomSymbolVisible3D", new MBooleanProp(isAtomSymbolsVisible()));
            newPC.set("rgroupsVisible", new MBooleanProp(isRgroupsVisible()));

            newPC.set("lonePairsAutoCalc", new MBooleanProp(userSettings.isLonePairAutoCalc()));
            newPC.set("lonePairsAsLine", new MBooleanProp(userSettings.isDisplayLonePairsAsLine()));
            newPC.set("chargeWithCircle", new MBooleanProp(userSettings.isDisplayChargeWithCircle()));

            try {
                Color molbg = getMolbg();
                String molbgStr = ColorPrinter.toString(molbg);
                newPC.set("molbg", new MStringProp(molbgStr));
            } catch (IllegalArgumentException e) {
                // molecule background is not always set
            }
            
            newPC.set("chiralitySupport", new MIntegerProp(getChiralitySupport()));
            newPC.set("atomsize", new MDoubleProp(userSettings.getAtomSize()));
            newPC.set("boldBondWidth", new MDoubleProp(userSettings.getBoldBondWidth()));
            newPC.set("bondSpacing", new MDoubleProp(userSettings.getBondSpacing()));
            newPC.set("bondHashSpacing", new MDoubleProp(userSettings.getBondHashSpacing()));
            newPC.set("wireThickness", new MDoubleProp(userSettings.getWireThickness()));
            newPC.set("stickThickness", new MDoubleProp(userSettings.getStickThickness()));
            newPC.set("ballRadius", new MDoubleProp(getBallRadius()));
            newPC.set("rendering", new MStringProp(getRendering()));
            newPC.set("downWedge", new MStringProp(userSettings.getDownWedge()));
            newPC.set("coordinateBondStyle", new MStringProp(userSettings.getCoordinateBondStyle()));
            newPC.set("coordinateBondStyleAtMulticenter", new MStringProp(userSettings.getCoordinateBondStyleAtMulticenter()));
            newPC.set("anybond", new MStringProp(getAnyBond()));
            newPC.set("sketchAnyBond", new MStringProp(userSettings.getSketchAnyBond()));
            newPC.set("viewAnyBond", new MStringProp(userSettings.getViewAnyBond()));
            
            newPC.set("atomFont", new MFontProp(userSettings.getAtomFont()));
            newPC.set(getDefaultImplicitHPropertyName(), new MStringProp(getImplicitH()));
            newPC.set("lonePairsVisible", new MBooleanProp(getLonePairsVisible()));
            newPC.set("autoscale", new MBooleanProp(getAutoScale()));
            newPC.set("absLabelVisible", new MBooleanProp(isAbsLabelVisible()));
            newPC.set("colorScheme", new MStringProp(getColorScheme()));
            newPC.set("viewCarbonVisibility", new MStringProp(userSettings.getViewCarbonVisibility()));
            newPC.set("sketchCarbonVisibility", new MStringProp(userSettings.getSketchCarbonVisibility()));
            newPC.set("viewLigandOrderVisibility", new MStringProp(userSettings.getViewLigandOrderVisibility()));
            newPC.set("sketchLigandOrderVisibility", new MStringProp(userSettings.getSketchLigandOrderVisibility()));
            newPC.set("rLogicVisible", new MStringProp(userSettings.getRLogicVisible()));
            newPC.set("peptideDisplayType", new MStringProp(getPeptideDisplayType()));
            newPC.set("zeroBasedAtomIndexing", new MBooleanProp(painterCommon.isZeroBasedAtomIndexingEnabled()));
            newPC.set("valencePropertyVisible", new MBooleanProp(isValencePropertyVisible()));
            newPC.set("ligandErrorVisible", new MBooleanProp(isLigandErrorVisible()));
            
            globalGUIProperties = newPC;                        
        }else{
            globalGUIProperties = null;            
        }        
        return globalGUIProperties;
    }
    
    /**
     * Also writes the flag into the stored container, creating an empty one when none exists.
     */
    public boolean getSaveGlobalGUIProperties(){
        boolean saveProps = userSettings.getSaveGUIPropertiesInMRV();
        if(globalGUIProperties == null)
            globalGUIProperties = new MPropertyContainer();
        
        MBooleanProp sp = new  MBooleanProp(saveProps);
        globalGUIProperties.set("saveguiproperties", sp);
        
        return saveProps;
    }

    /**
     * Stores the flag in userSettings and records it in the container, creating one when needed.
     */
    public void setSaveGlobalGUIProperties(boolean flag){
        userSettings.setSaveGUIPropertiesInMRV(flag);

        if (globalGUIProperties == null) {
            globalGUIProperties = new MPropertyContainer();
        }
        MBooleanProp sp = new  MBooleanProp(flag);
        globalGUIProperties.set("saveguiproperties", sp);
    }



    /**
     * A missing core class is reported, but the named class is still loaded and may throw. The
     * viewer is built with its (boolean, URL) constructor using true and null.
     */
    protected CallbackIface loadMSpaceViewer(String mspaceViewerClassName) throws Exception {
        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException cne) {
            errorDisplay.error("MarvinSpace is not available",cne);
        }
        Class<?> MSpaceViewerClass = Class.forName(mspaceViewerClassName);
        return (CallbackIface)MSpaceViewerClass.getConstructor(boolean.class, URL.class).newInstance(Boolean.TRUE, (URL)null);
    }
    
    protected CallbackIface loadMSpaceViewer() throws Exception {
        return loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceViewer");
    }
    
    /**
     * The callback may return an error object instead of a window; a library already loaded by
     * another class loader is reported, other errors are rethrown, and null is returned when no
     * window was obtained.
     */
    protected Window getMSpaceViewer(CallbackIface msw) throws Exception {
        if (msw == null) {
            return null;
        }
        Object msf = msw.callback("getMSpaceViewer", this);
        Window mspaceDialog = null;
        try {
            mspaceDialog = (Window)msf;
        } catch (ClassCastException e) {
            if (msf instanceof UnsatisfiedLinkError) {
                UnsatisfiedLinkError ule = (UnsatisfiedLinkError)msf;
                if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
                    errorDisplay.error(
                        "MarvinSpace libraries are already loaded in another classloader. Please restart your browser.",
                        ule);
                } else {
                    throw ule;
                }
            } else if (msf instanceof Exception) {
                throw (Exception)msf;
            } else {
                errorDisplay.error("Internal error creating MarvinSpace Viewer",e);
            }
        }
        return mspaceDialog;
    }
    
    /**
     * Same handling as getMSpaceViewer, for the dialog form.
     */
    protected JDialog getMSpaceDialog(CallbackIface msw) throws Exception {
        if (msw == null) {
            return null;
        }
        final Object msf = msw.callback("getMSpaceDialog", this);
        JDialog mspaceDialog = null;
        try {
            mspaceDialog = (JDialog)msf;
        } catch (ClassCastException e) {
            if (msf instanceof UnsatisfiedLinkError) {
                UnsatisfiedLinkError ule = (UnsatisfiedLinkError)msf;
                if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
                    errorDisplay.error(
                        "MarvinSpace libraries are already loaded in another classloader. Please restart your browser.",
                        ule);
                } else {
                    throw ule;
                }
            } else if (msf instanceof Exception) {
                throw (Exception)msf;
            } else {
                errorDisplay.error("Internal error creating MarvinSpace Viewer",e);
            }
        }
        return mspaceDialog;
    }
        
    /**
     * Only atoms with no charge and no radical get the fixed flag call; all other atoms are left
     * unchanged.
     */
    public static void fixAtomChargeForDisplay(MoleculeGraph molecule) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final MolAtom atom = molecule.getAtom(i);
            if (!atom.hasCharge() && AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue())) {
                molecule.getAtom(i).setFlags(-65537, 65536);
            }
        }
    }
    public boolean isPrintEnabled() {
        return printEnabled;
    }

    /**
     * Fired through JComponent's support, not changeListeners.
     */
    public void setPrintEnabled(boolean b) {
        boolean oldValue = isPrintEnabled();
        printEnabled = b;
        firePropertyChange("printEnabled", oldValue, b);
    }

    public abstract void setLigandOrderVisibility(String visibility);

    public String getLigandOrderVisibility() {
        return "off";
    }
    
    /**
     * Only a non-empty configured URL is copied into the system property.
     */
    private void configureNameIOService() {
        if (userSettings != null) {
            if (userSettings.getNameIOServiceURL() != null && !userSettings.getNameIOServiceURL().isEmpty()) {
                System.setProperty("beldetia.naming.n2s.webservice", userSettings.getNameIOServiceURL());
            }
        }
    }
    
    @Override
    public void setMoleculeFromFile(File file, Molecule molecule) {
        throw new UnsupportedOperationException("This method is not yet implemented");
    }

    @Override
    public void setMoleculesFromFile(File file, Map<Integer, Molecule> moleculeMap, boolean notSelected) {
        throw new UnsupportedOperationException("This method is not yet implemented");
    }

    @Override
    public void appendMolecule(Molecule molecule) {
        throw new UnsupportedOperationException("This method is not yet implemented");
    }

    @Override
    public void appendMolecules(List<Molecule> molecules) {
        throw new UnsupportedOperationException("This method is not yet implemented");
    }

    @Override
    public void setLoadedGUIProperties(MPropertyContainer guiProperties) {
        throw new UnsupportedOperationException("This method is not yet implemented");
    }

    /**
     * The save directory is the argument itself when it is a directory, else its parent; listeners
     * then receive a "fileSaved" action event.
     */
    public void savePerformed(File f) {
        addRecentFileToUserSettings(f);
        
        setSaveCwdToUserSettings(f.isDirectory()? f : f.getParentFile());
        
        setFile(f);
        
        fireActionEvent(new ActionEvent(this, 0, "fileSaved"));
    }
    
    public boolean isMPVisible() {
        return userSettings.isMPVisible();
    }

    /**
     * Calls repaint on the panel, not repaintMols.
     */
    public void setMPVisible(boolean b) {
        painterCommon.setMPVisible(b);
        userSettings.setMPVisible(b);
        repaint();
    }
    
    /**
     * While the field is null, only during construction, each call builds and sets up a fresh
     * collection; afterwards a read-only view of the stored one is returned. Setup errors are
     * logged per addon.
     */
    public Collection<MarvinAddon> getRegisteredAddons() {
        if (userSettings == null) {
            return Collections.emptyList();
        }
        if (this.addons == null) {
            final Collection<MarvinAddon> addons = new DefaultAddonRegistry(
                    userSettings.isExperimentalFeaturesAreAllowed()).getAddons();
            for (MarvinAddon addon : addons) {
                try {
                    addon.setUpPanel(this);
                    addon.setUpAddon(userSettings);
                } catch (AbstractMethodError e) {
                    LOG.error("MolPanel.getRegisteredAddons", e);
                } catch (Exception cnfe) {
                    LOG.error("MolPanel.getRegisteredAddons", cnfe);
                }
            }
            return addons;
        }
        return Collections.unmodifiableCollection(this.addons);
    }
    
    /**
     * Painter, userSettings and the parameter map are updated; no repaint follows.
     */
    public void setMarginSize(double size) {
        painterCommon.setMarginSize(size);
        userSettings.setMarginSize(size);
        changeProperty("marginSize", String.valueOf(size));
    }
    
    public double getMarginSize() {
        return painterCommon.getMarginSize();
    }

    /**
     * The dialog edits a data object seeded with the cell's merged properties and the tool's
     * transparency; the file is written only when the user confirms, and the dialog is disposed in
     * every case.
     */
    public void saveImage(int cellindex) {
        ImageExportDialog imageExportDialog = null;
        try {
            MoleculeGraph m = getMolForImage(cellindex);
            SaveImageTool sit = getSaveImageTool();

            ImageExportData imageExportData = new ImageExportDataObject(getMergedProperties(cellindex));
            imageExportData.setTransparent(sit.isTransparent());
            imageExportDialog = getProportionalDialog(sit.getFormat(), imageExportData, SwingUtilities.getWindowAncestor(sit.getParentContainer()));
            imageExportDialog.setVisible(true);

            if (imageExportDialog.getConfirmed()) {
                writeImageToFile(m, sit.getImageFile(), sit.getFormat(), imageExportData);
            }
        } finally {
            if (null != imageExportDialog) {
                imageExportDialog.dispose();
            }
        }
    }

    /**
     * Uses the same merged properties and transparency as saveImage but no dialog, returning the
     * bytes directly.
     */
    public byte[] toBinFormat(String format, int cellindex) throws IOException {
        MoleculeGraph m = getMolForImage(cellindex);
        SaveImageTool sit = getSaveImageTool();
        
        ImageExportData imageExportData = new ImageExportDataObject(getMergedProperties(cellindex));
        imageExportData.setTransparent(sit.isTransparent());

        return getImageBytes(m, format, imageExportData);
    }

    protected abstract Properties getMergedProperties(int icell);

    protected abstract MoleculeGraph getMolForImage(int icell);

    /**
     * The export parameter string is built from the dialog data, the format and the molecule's
     * document.
     */
    private byte[] getImageBytes(MoleculeGraph m, String format, ImageExportData imageExportData) throws IOException {
        String params = ImageExportUtil.createImageExporterParameter(
                imageExportData.getProperties(), format, m.getDocument());

        return generateImageBytes(m, format, params);
    }

    /**
     * On Windows an EMF request goes through the MRV source first; when that yields nothing, the
     * generic binary exporter is used.
     */
    private byte[] generateImageBytes(MoleculeGraph m, String format, String params) throws IOException {
        byte[] data = null;
        
        if (format.equalsIgnoreCase("emf") && BasicEnvironment.isWindows()) {
            data = ImageExportUtil.createEMF(getMrvSourceString(m), params);
        }
        
        if ((null == data) || (data.length == 0)) {
            data = MolExporter.exportToBinFormat(m.getDocument(), params);
        }

        return data;
    }

    /**
     * Returns "" when the MRV export fails.
     */
    private String getMrvSourceString(MoleculeGraph m) {
        String mrvSource = "";
        try {
            mrvSource = MolExporter.exportToFormat(m.getDocument(), "mrv");
        } catch (IOException e) {
            // if mrv export doesn't work, it will print empty String
        }
        return mrvSource;
    }

    /**
     * The data object notifies the dialog, and the dialog notifies a proportional handler that
     * updates the data.
     */
    private ImageExportDialog getProportionalDialog(String format, ImageExportData imageExportData, Window parent) {
        ImageExportDialog imageExportDialog;
        imageExportDialog = ImageExportDialogFactory.getImageExportDialogByExtension(format, parent);
        imageExportData.addPropertyChangeListener(imageExportDialog);
        ImageExportDataHandler imageExportDataHandler = new ImageExportDataProportionalHandler(imageExportData);
        imageExportDialog.addPropertyChangeListener(imageExportDataHandler);
        return imageExportDialog;
    }

    /**
     * The save directory is set to the destination file itself; write failures are reported and
     * the stream is closed in every case.
     */
    private void writeImageToFile(MoleculeGraph m, File dest, String format, ImageExportData imageExportData) {
        FileOutputStream fos = null;

        try {
            byte[] data = getImageBytes(m, format, imageExportData);

            fos = new FileOutputStream(dest);
            fos.write(data);

            setSaveCwdToUserSettings(dest);
        } catch (IOException ioe) {
            errorDisplay.error("Cannot save image file " + dest + "\n", ioe);
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the JOptionPane code for yes, no or cancel.
     */
    protected int showSaveOnCloseDialog(ResourceBundle resourceBundle) {
        return JOptionPane.showConfirmDialog(this,
            resourceBundle.getString("exitQuestion"),
                resourceBundle.getString("exitQuestionTitle"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
    }
    
    
}
