package beldetia.marvin.sketch.swing;
import beldetia.common.util.BasicEnvironment;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.EditorListener;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.events.CanvasMouseEventMapper;
import beldetia.marvin.sketch.swing.modules.DockDropTarget;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.uif.aloe.ToolbarDockHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaBean with molecule editing capability.
 */

@SuppressWarnings({
    "serial",
    "UnnecessaryReturnStatement"
})
public class SketchPanel extends MolPanel implements WindowListener,
                                                     ComponentListener,
                                                     AncestorListener,
                                                     ChangeListener,
                                                     ToolOwner,
                                                     CommandExcecutor,
                                                     CommandCaller {

    // === [ Static Fields ] ===

    /**
     * The name of the {@code PropertyChangeEvent} which represents that new molecule was set
     * in the editor.
     *
     * @see #addPropertyChangeListener(String, java.beans.PropertyChangeListener)
     * @see #EVENT_RGROUP_CREATED
     */
    public static final String EVENT_MOL = "mol";

    /**
     * The name of the {@code PropertyChangeEvent} which represents that new R-group was created
     * in the editor.
     *
     * @see #addPropertyChangeListener(String, java.beans.PropertyChangeListener)
     * @see #EVENT_MOL
     */
    public static final String EVENT_RGROUP_CREATED = "rgroupCreated";

    /**
     * The name of the {@code PropertyChangeEvent} which represents that some atoms were selected
     * in the editor.
     *
     * @see #addPropertyChangeListener(String, java.beans.PropertyChangeListener)
     * @see #EVENT_MOL
     */
    public static final String EVENT_SELECTION_CHANGED = "selectionChanged";

    private static final Logger LOG = LoggerFactory.getLogger(SketchPanel.class);

    private static final String HELP_URL = "https://docs.vendor.example/display/docs/MarvinSketch";

    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * No selection transformation mode.
     */
    public static final int TRANSFORMSEL_NONE = -1;

    /**
     * Selection translate transformation mode.
     */
    public static final int TRANSFORMSEL_TRANSLATE = 0;

    /**
     * Selection rotation transformation around z axis mode.
     */
    public static final int TRANSFORMSEL_ROTZ = 1;

    /**
     * Selection rotation transformation mode not perpendicular to the display.
     */
    public static final int TRANSFORMSEL_ROT3D = 2;

    /**
     * No 3d rotation transformation mode.
     */
    public static final int TRANSFORMSEL_ROT3D_NONE = -1;

    /**
     * 3d rotation transformation arbitrary axis mode.
     */
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;

    /**
     * 3d rotation transformation x axis mode.
     */
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;

    /**
     * 3d rotation transformation y axis mode.
     */
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;

    /**
     * 3d rotation transformation z axis mode.
     */
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;

    /**
     * 3d rotation transformation free axis mode.
     */
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;

    /**
     * 3d rotation transformation group axis mode.
     */
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;


    private static final int EDITOR_MOL  = 0;

    private static final int EDITOR_TEXTBOX  = 1;

    public static final ResourceBundle RESOURCES;

    private static final String EXPERIMENTAL = "experimental";

    private static final String CONFIRM_TRANSFER = "confirmTransfer";

    private static final String SHORTCUTS = "shortcuts";

    private static final String SERIALIZED_MENUCONFIG = "serializedMenuconfig";

    private static final String CUSTOMIZATION_DIRECTORY = "customizationDirectory";

    private static final String TERMINAL_BOND_DELETION_STYLE =  "terminalBondDeletionStyle";

    private static final String USE_COMPONENT_ACTIONS = "useComponentActions";
    private static final String TRANSFER_SELECTION = "transferSelection";

    private static final String USER_ABBREV_GROUPS_ALLOWED = "userAbbrevGroupsAllowed";

    private static final String CUSTOM_ABBREVGROUPS = "customAbbrevgroups";

    /**
     * Optional user preference setting to specify a checker configuration location.
     */
    private static final String CHECKER_CONFIG_URL = "checkerConfigURL";


    private static long total;
    private static long live;

    private SketchCanvas sketchCanvas;
    private JPanel mainPanel;
    private ToolbarDockPane dockPane;
    private ToolbarDockHandler dockHandler;
    private SketchStatusBar theStatusBar;
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;
    private boolean hasStatusBar;
    private boolean undetachByX = true;
    private JFrame mframe;
    private MolButton mbutton;
    private MolPainter mpainter;
    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;
    private JMenuBar currentSketcherMenuBar;
    private MObjectEditor objectEditor;
    private MObjectEditor textBoxEditor;
    private PeriodicSystemDialog periodicSystemDialog;
    private double sketchScale;
    private double buttonMaxScale;
    private JRootPane rootPane;
    private transient DnD sketchDnD;
    private RlogicDialog rlogicDialog;
    private List<String> disabledGroupTypes;
    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    private boolean confirmExit = true;
    private static final int PASTE = 0;
    private static final int COPY_DEFAULT = 1;
    private static final int COPY_AS_SMILES = 2;
    private static final int CUT = 3;
    private static final int COPY_OLE = 4;
    private static final int COPY_OLE_DIRECT = 5;
    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    private SketchChangeEvent changeEvent;
    private boolean toolbarVisible = true;
    private EditorTool lastSelectSM;
    private EditorTool currentTool;
    private boolean personalizationEnabled = true;
    private String configurationURL;
    private String shortcutURL;
    private boolean closeEnabled = true;
    private boolean detached;
    private String customizationDirectory;
    private MoleculeProvider moleculeProvider;
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;
    private static Scheduler bgscheduler;
    private static ScheduledLoader bgloader;
    private static Scheduler preschedule;
    private static ScheduledLoader preloader;
    private Timer configurationSaveTimer;
    private boolean menuChanged;
    private String serializedConfigurationURL;
    private boolean isValenceCheckEnabledParameter  = true;
    private boolean transferSelection = true;
    private boolean useComponentActions;
    // Static, so all panels share one lock object.
    private static final Object abbrevgroupStorageLock = new Object();
    private AbbrevGroupStorage abbrevgroupStorage;
    private Print marvinPrint;
    private String loadFormat;
    private boolean isViewRotated;
    private MouseAdapter mouselistener;
    private final List<CanvasMouseEventMapper> canvasEventHandlers = new ArrayList<CanvasMouseEventMapper>();
    private boolean popupTriggeredOnUnixLikeSystems;
    private final MolEditor editor;
    private SketchScrollPane scrollPane;
    private boolean componentAdded;
    private Molecule initMolecule;


    private enum Mode {

        ATOM("atom", true),
        BOND("bond", true),
        SELECT("rectangleSelectMode"),
        LASSO_SELECT("lassoSelectMode"),
        STRUCTURE_SELECT("moleculeSelectMode"),
        ERASE("eraseMode"),
        BOLD("boldMode"),
        CHAIN("insertChain"),
        ELECTRON_FLOW_1("insertElectronFlow"),
        ELECTRON_FLOW_2("insertElectronFlow2"),
        REACTION_ARROW("reactionArrow0"),
        RETROSYNTHETIC_ARROW("reactionArrow1"),
        RESONANCE_ARROW("reactionArrow2"),
        EQUILIBRIUM_ARROW("reactionArrow3"),
        INCREASE_CHARGE("increaseCharge"),
        DECREASE_CHARGE("decreaseCharge"),
        ASSIGN_ATOM("Merge3DMapping"),
        SWITCH_RADICAL("radical.radN"),
        RADICAL_OFF("radical.rad0"),
        MONOVALENT_RADICAL("radical.rad1"),
        INCREASE_LONE_PAIRS("lonePair.lpN"),
        ;

        private final String actionID;
        private final boolean partial;

        /**
         * Modes built without the flag need an exact id match; only ATOM and BOND accept a suffix.
         */
        private Mode(final String id) {
            this(id, false);
        }

        private Mode(final String id, final boolean partial) {
            this.actionID = id;
            this.partial = partial;
        }

        public String getActionID() {
            return this.actionID;
        }

        private String getID() {
            // The id is the constant name without underscores, e.g. ELECTRON_FLOW_1 becomes
            // "ELECTRONFLOW1", compared against the upper-cased input.
            return this.name().replace("_", "");
        }

        private boolean isValidID(final String id) {
            // Partial modes match by prefix, so "ATOM:6" selects ATOM while its flag is read
            // separately by getFlag. All other modes need an exact match.
            return this.partial ? id.startsWith(this.getID()) : id.equals(this.getID());
        }

        /**
         * Case-insensitive lookup that returns null for a null id or when nothing matches. The
         * first matching constant wins, so declaration order matters. Example: "lasso_select"
         * fails, because underscores are removed only from the constant side and "LASSO_SELECT" is
         * not equal to "LASSOSELECT"; "lassoselect" matches.
         */
        public static Mode forName(final String id) {
            Mode ret = null;
            if (id != null) {
                final String uID = StringUtil.toUpperCase(id);
                for (final Mode mode : Mode.values()) {
                    if (mode.isValidID(uID)) {
                        ret = mode;
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Parses the integer flag encoded into the mode name.
         * <p/>
         * Format: {@code mode(:flag)?}
         *
         * @param s the encoded mode
         * @return flag or -1 if it is not present
         */
        public static int getFlag(final String s) {
            // Only the part after the first colon is read. Examples: "bond:2" gives 2, "bond" and
            // "bond:x" give -1, and "a:1:2" gives 1.
            final String[] t = s.split(":");
            if (t.length == 1) {
                return -1;
            } else {
                try {
                    return Integer.parseInt(t[1]);
                } catch (final NumberFormatException ex) {
                    return -1;
                }
            }
        }

    }


    public SketchPanel(final Component parent, final int dim, final JRootPane rootPane, final UserSettings settings) {
        super(parent, settings);

        setSize(new Dimension(400, 400));
        setPreferredSize(new Dimension(400, 400));
        // The license check runs before any editor or UI object is built.
        LicenseHandler.getInstance().checkLicense("Marvin Beans");
        userSettings.setProperty("isSketcher", "true", false);
        SketchPanel.increaseNumberOfRunningSketches();
        /* Disable uncompatible drawing configurations. */
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38);

        // The timer fires once, 15 seconds after it is started, and notifies this panel.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        MolPainter painter = new MolPainter(painterCommon);
        painter.setScale(getScale());

        editor = new MolEditor(painter);
        editor.setEditorListener(new EditorListener() {

            @Override
            public void selectionChanged(final String quantity, final boolean oneperiodic) {
                firePropertyChange(EVENT_SELECTION_CHANGED, null, quantity);
            }

            @Override
            public void rgroupCreated() {
                firePropertyChange(EVENT_RGROUP_CREATED, null, null);
            }

            @Override
            public void moleculeChanged(final Molecule oldv, final Molecule newv) {
                firePropertyChange(EVENT_MOL, oldv, newv);
            }

            @Override
            public void moleculeChanged(final String key, final Molecule newv) {
                firePropertyChange(key, null, newv);
            }
        });

        createKeyBoardInput();
        // from now keyboardInput is available

        templateHandler = new TemplateHandler(this);
        setCleanDim(dim);
        setToolbarVisible(true);
        this.rootPane = rootPane;
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        mainPanel = new JPanel();
        // Row 0 takes all the weight; setStatusBarVisible places the status bar in the rows below.
        gbl.setConstraints(add(mainPanel), gbc);

        mainPanel.setLayout(new BorderLayout());
        dockPane = new ToolbarDockPane();
        // Needs keyboardInput, so createKeyBoardInput must run earlier.
        sketchCanvas = createCanvas(painter, keyboardInput, editor.getContext());
        sketchCanvas.setPreferredSize(new Dimension(400, 400));
        // the canvas will accept mouse input
        sketchCanvas.setFocusable(true);
        scrollPane = new SketchScrollPane(sketchCanvas);

        initDnD(dockPane, scrollPane.getComponent());
        dockPane.setContent(scrollPane.getComponent());

        mainPanel.add(dockPane, BorderLayout.CENTER);
        mainPanel.add(new JLabel(), BorderLayout.WEST);
        mainPanel.add(new JLabel(), BorderLayout.EAST);
        initBondSM(); // create a new BondSM instance and set it as current

        addPropertyChangeListener(this);
        sketchDnD = null;
        getDnD();
        mouselistener =  new SketchMouseListener(this);
        sketchCanvas.addMouseListener(mouselistener);
        sketchCanvas.addMouseWheelListener(mouselistener);
        sketchCanvas.addMouseMotionListener(mouselistener);
        sketchCanvas.addComponentListener(this);
        // Focus given to the panel is passed to the canvas, which receives the keyboard and mouse
        // input.
        addFocusListener(new FocusListener() {

            public void focusLost(final FocusEvent e) { }

            public void focusGained(final FocusEvent e) {
                sketchCanvas.requestFocusInWindow();
            }
        });
        addAncestorListener(this);
        // Personalization is enabled only when neither a shortcut URL nor a configuration URL is
        // set.
        setPersonalizationEnbaled(shortcutURL == null && configurationURL == null);
        resetCanvas();

        // Runs once per constructed panel on macOS.
        if (BasicEnvironment.isMacOs()) {
            macClipboardOperationsHack();
        }
    }

    /**
     * Initializes the PDF clipboard support on Mac by putting an empty molecule
     * to the clipboard as PDF and clearing it afterwards.
     */
    private void macClipboardOperationsHack() {
        LOG.debug("Apply hack for PDF initializing clipboard support on Mac");
        final Molecule dummy = new Molecule();
        // An empty molecule is put on the clipboard as PDF and then cleared, which initializes PDF
        // clipboard support.
        putMoleculeAsPDFToClipboard(new MDocument(dummy));
        ClipboardHandler.clearClipboardConditionally();
    }

    // Counters are static and shared by all panels. Both rise for each constructed panel, and here
    // total only grows.
    private static void increaseNumberOfRunningSketches() {
        total++;
        live++;
    }

    private SketchCanvas createCanvas(final MolPainter painter, final KeyboardInput keyboardInput, final EditorContext ctx) {
        final SketchCanvas sketchCanvas = new SketchCanvas(painter, keyboardInput, ctx);

        // While dragging, a 1x1 rectangle at the pointer is scrolled into view, so selections and
        // drags follow the mouse past the visible edge.
        final MouseMotionListener l = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(final MouseEvent e) {
                final Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
                ((SketchCanvas) e.getSource()).scrollRectToVisible(r);
            }
        };
        // With autoscrolls on, Swing keeps sending synthetic drag events while the button is held
        // outside the component, which drives the listener above.
        sketchCanvas.setAutoscrolls(true);
        sketchCanvas.addMouseMotionListener(l);
        return sketchCanvas;
    }

    private void initDnD(final JPanel pane, final JComponent canvpan) {
        // No drop target is created without a display.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        beginHourglass();

        try {
            new DockDropTarget(this, pane, canvpan);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }


    }

    private void initBondSM() {
        final BondSM sm = new BondSM(getEditor(), this, BondSM.createBond(1));
        setSketchMode(sm, false, false, false, false);

    }

    // The status bar is created lazily on first use.
    private SketchStatusBar getStatusBar() {
        if (theStatusBar == null) {
            theStatusBar = new SketchStatusBar(this, (SketchGUIModule) getGUIModule());
        }
        return theStatusBar;
    }

    public void addCanvasEventListener(final CanvasEventListener listener) {
        // Every call wraps the listener in a new mapper. Adding the same listener twice registers
        // it twice and needs two removals.
        final CanvasMouseEventMapper mapper = new CanvasMouseEventMapper(listener);
        this.canvasEventHandlers.add(mapper);
        this.sketchCanvas.addMouseListener(mapper);
        this.sketchCanvas.addMouseMotionListener(mapper);
    }

    // A fresh mapper is built and located with indexOf, so removal depends on
    // CanvasMouseEventMapper equality matching the wrapped listener. Only the first match is
    // removed, and an unknown listener is ignored.
    public void removeCanvasEventListener(final CanvasEventListener listener) {
        final CanvasMouseEventMapper mapper = new CanvasMouseEventMapper(listener);
        final int idx = this.canvasEventHandlers.indexOf(mapper);
        if (idx >= 0) {
            this.sketchCanvas.removeMouseListener(this.canvasEventHandlers.get(idx));
            this.sketchCanvas.removeMouseMotionListener(this.canvasEventHandlers.get(idx));
            this.canvasEventHandlers.remove(idx);
        }
    }

    public void setMoleculeProvider(final MoleculeProvider provider) {
        // The property event fires before the molecule is replaced. A null provider clears the
        // molecule and hides the transfer button.
        final MoleculeProvider oldValue = moleculeProvider;
        moleculeProvider = provider;
        firePropertyChange("moleculeProvider", oldValue, provider);
        if (provider != null) {
            setTransferButtonVisible(true);
            setMol(provider.getMolecule());
        } else {
            setTransferButtonVisible(false);
            setMol(null);
        }
        // History is cleared after setMol and the new state is recorded, so undo cannot return to
        // the previous molecule.
        clearHistory();
        getEditor().historize(true);
        updateControls();
        updateCanvas();
    }

    public void updateUI() {
        super.updateUI();
        if (guiModule != null) {
            guiModule.updateUI();
        }
    }

    /**
     * Adds the specified SketchChangeListener to receive SketchChangeEvents from this
     * component. If the listener is {@code null} no exception
     * is thrown and no action is performed.
     *
     * @param ul the SketchChangeListener
     * @see #removeSketchChangeListener
     */
    public synchronized void addSketchChangeListener(final SketchChangeListener ul) {
        listenerList.add(SketchChangeListener.class, ul);
    }

    /**
     * Removes a SketchChangeListener previously registered with
     * addSketchChangeListener().
     *
     * @param ul the SketchChangeListener
     * @see #addSketchChangeListener
     */
    public synchronized void removeSketchChangeListener(final SketchChangeListener ul) {
        listenerList.remove(SketchChangeListener.class, ul);
    }

    /**
     * Informs all registered listeners of a SketchChangeEvent.
     */
    private void fireChangeEvent(final SketchChangeEvent e) {
        // getListeners returns an array copy, so a listener may add or remove listeners during
        // dispatch without disturbing this loop.
        final Object[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (final Object listener : listeners) {
            ((SketchChangeListener) listener).stateChanged(e);
        }
    }

    /**
     * Informs all registered listeners with the shared SketchChangeEvent of this panel,
     * creating it on first use.
     */
    private void fireChangeEvent() {
        // One event object is created lazily and reused for every notification of this panel.
        if (changeEvent == null) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    public void doSetStatusBarVisible(final boolean val) {
        setStatusBarVisible(val);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    private void setStatusBarVisible(final boolean val) {
        final boolean old = hasStatusBar;
        if (val) {
            final GridBagLayout gbl = (GridBagLayout) getLayout();
            // The status bar goes one grid row below the last added component, reusing a copy of
            // its constraints. It fills horizontally with no vertical weight, so the main panel
            // keeps all the extra height.
            final Component c = getComponent(getComponentCount() - 1);
            final GridBagConstraints gbc = gbl.getConstraints(c);
            gbc.gridy++;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0.0;
            gbl.setConstraints(add(getStatusBar()), gbc);
            updateStatusBar();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else {
            // Hiding before the bar was ever built does not create it.
            if (theStatusBar != null) {
                remove(getStatusBar());
            }
        }
        revalidate();
        // The flag is updated after relayout. The property event is suppressed when the value did
        // not change.
        hasStatusBar = val;
        changeListeners.firePropertyChange("statusBarVisible", old, val);
    }

    // Does nothing here, so the inherited transform cycling is replaced by
    // nextSelectionTransformMode.
    @Override
    protected void nextTransformMode() {
    }

    /**
     * Jumps selection mode to next. SketchPanel uses selection transformation mode sequence
     * different from MarvinView.
     *
     * @see #getSelectionTransformMode
     * @see #isSelectionTransformModeEnabled
     * @see #doSetSelectionMove
     */
    public void nextSelectionTransformMode() {
        // When translation is not enabled, the mode is left unchanged.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        // Cycle order for the selection transform. The search starts after the current mode and
        // stops at the first enabled one. If none follows, it wraps to TRANSFORMSEL_NONE without
        // checking that mode's enabled state.
        final int[] modes = new int[] {
            TRANSFORMSEL_NONE, TRANSFORMSEL_TRANSLATE, TRANSFORMSEL_ROTZ, TRANSFORMSEL_ROT3D};
        final int currentMode = getSelectionTransformMode();
        boolean afterCurrent = false;
        int i = 0;
        while (i < modes.length &&
               (!afterCurrent || !isSelectionTransformModeEnabled(modes[i]))) {
            afterCurrent = afterCurrent || modes[i] == currentMode;
            i++;
        }
        // Example: current is TRANSLATE, ROTZ is disabled and ROT3D is enabled, so i stops at 3
        // and ROT3D is set. From ROT3D, i runs to 4 and NONE is set. A current mode missing from
        // the array also leads to NONE.
        doSetSelectionMove(modes[(i < modes.length) ? i : 0]);
    }

    // Left empty in the sketcher.
    @Override
    protected void checkReadEnableActions(final boolean v) {
    }

    /**
     * Pops up a new independent substituent editor.
     * The functional substituents can be edited if this is the base editor.
     */
    public void doAddNewSubstituent() {
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this));

        // The child editor uses this panel as parent, the dialog's root pane and the same user
        // settings object.
        final SketchPanel panel = new SketchPanel(this, 2, dialog.getRootPane(), getUserSettings());
        panel.init();
        panel.init();
        panel.startstop(false);
        final SubstituentMoleculeProvider moleculeProvider = new SubstituentMoleculeProvider(this, panel, dialog);
        panel.setMoleculeProvider(moleculeProvider);
        // Closing the substituent dialog does not ask for confirmation.
        panel.setConfirmExit(false);
        dialog.add(panel);
        // The dialog is disposed when closed, freeing its panel.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setTitle(RESOURCES.getString("newSubstituentDialog.title"));
        dialog.pack();
        dialog.setVisible(true);
    }

    @Override
    public String getAppletInfo() {
        return "MarvinSketch ".concat(mver).concat(", (C) 1998-2021 Example Vendor Ltd.");
    }

    @Override
    public String getProgName() {
        return "MarvinSketch";
    }

    /**
     * Returns the primary help file name for the GUI.
     *
     * @return the primary help file name for the GUI
     */
    @Override
    public String getHelpZipName() {
        return "msketch-javahelp";
    }

    /**
     * Returns the property key for the custom help file location.
     *
     * @return the property key for the custom help file location
     */
    @Override
    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

}
