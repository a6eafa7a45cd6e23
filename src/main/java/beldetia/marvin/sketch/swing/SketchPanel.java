package beldetia.marvin.sketch.swing;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.SketchCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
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
import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.input.FileLoader;
import beldetia.common.swing.io.input.handler.AppendInputHandler;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.common.swing.io.input.ui.AppendFileChooserFactory;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.output.FileSaveResult;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.common.util.ColorParser;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.formats.MolImporter;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.modules.datatransfer.TransferDataImporter;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.HTMLTransferable;
import beldetia.marvin.modules.datatransfer.transferables.MTextBoxTransferable;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.RotationContext;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.command.analysis.AbstractAnalysisBoxCommand;
import beldetia.marvin.sketch.command.analysis.RemoveAnalysisBoxCommand;
import beldetia.marvin.sketch.command.analysis.UpdateAnalysisBoxCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.ChangeSelection;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.marvin.sketch.swing.modules.AbbrevGroupsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.DocumentSettings;
import beldetia.marvin.sketch.swing.modules.FormatDialog;
import beldetia.marvin.sketch.swing.modules.FormatMoleculeDialog;
import beldetia.marvin.sketch.swing.modules.GUIConfigurationDialog;
import beldetia.marvin.sketch.swing.modules.GenericGroupsDialog;
import beldetia.marvin.sketch.swing.modules.GenericsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.MObjectPropertiesDialog;
import beldetia.marvin.sketch.swing.modules.MTextBoxEditor;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialogBuilder;
import beldetia.marvin.sketch.swing.modules.SketchDnD;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.uif.AtomPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.bond.uif.BondPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif.MoleculePropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialogImpl;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.ChargeSketchMode;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.NoStructureSM;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.StartupConfigurationView;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.ImageExportUtil;
import beldetia.util.storage.ProgressAdapter;
import com.beldetia.marvin.editor.molecule.fusion.merge.atom.AtomMergeContext;
import com.beldetia.marvin.editor.molecule.fusion.merge.atom.AtomMerger;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * JavaBean with molecule editing capability.
 * Swing component to edit chemical structures.
 * Editable embedded molecule panel containing a SketchCanvas and a MolPainter.
 * It provides many operations related to editing and provides command objects
 * for these operations.
 * A Swing-based 2D chemical structure editor.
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


    // Matches the literal mode values given to setEditorMode: 0 selects no object editor and 1
    // selects the text box editor; callers pass the literals rather than these constants.
    private static final int EDITOR_MOL  = 0;

    private static final int EDITOR_TEXTBOX  = 1;

    // One message bundle per class, loaded from the class name, so every panel reads the same
    // localized strings for dialog titles, the transfer question and the rotation-axis chooser
    // labels.
    public static final ResourceBundle RESOURCES = getResourceBundle(SketchPanel.class.getName());

    // Names of startup parameters and user-setting keys; molInit reads the same keys as string
    // literals.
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

    /** The structure checkers run by the automatic structure check when no configuration is set. */
    private static final String DEFAULT_CHECKERS = "valence..aromaticity..overlappingatoms..overlappingbonds";

    /** The colour the atoms and bonds of a structure problem are marked with. */
    private static final Color CHECKER_MARK_COLOR = new Color(255, 96, 96);


    // Class-wide instance counters: the constructor raises both, finalize lowers only live, so
    // total counts every panel ever made and live the ones not yet finalized.
    private static long total;
    private static long live;

    // The drawing surface; created once in the constructor and shared with the editor through the
    // same painter and EditorContext.
    private SketchCanvas sketchCanvas;
    private JPanel mainPanel;
    // Holds the toolbars around the scroll pane; toolbar visibility methods and setEnabled read
    // its toolbar names.
    private ToolbarDockPane dockPane;
    // Created lazily by getDockHandler from the dock pane and GUI module; its root pane decides
    // where menus attach.
    private ToolbarDockHandler dockHandler;
    // Created only on first call to getStatusBar; the conditional helpers check hasStatusBar so
    // the bar is not built just to be updated.
    private SketchStatusBar theStatusBar;
    // Transient, so it is null after deserialization; createKeyBoardInput recreates it, and
    // loadAbbrevGroups and initUserTemplates call that when they find it null.
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;
    // Set by setStatusBarVisible after the layout change; updateStatusBarConditionally and the
    // other conditional helpers only touch the bar while it is true.
    private boolean hasStatusBar;
    // X window close closes or hides
    private boolean undetachByX = true;
    /**
     * A JFrame to be hosted.
     */
    private JFrame mframe;
    // Small preview button used instead of the full editor in button mode; setButtonmode creates
    // it, and mbuttonfit refits it after edits.
    private MolButton mbutton;
    // Painter for the button preview with its own MolPainterCommon, copied from painterCommon's
    // display options; null until setButtonmode or initPainterIfNeeded creates it.
    private MolPainter mpainter;
    // Read by isPeriodicSystemEnabled; only setPeriodicSystemEnabled changes it, from the
    // moreEnabled parameter or setting.
    private boolean periodicSystemEnabled = true;
    // Built in the constructor with this panel; molInit initializes it and setProperties forwards
    // merged properties to it.
    private TemplateHandler templateHandler;
    private JMenuBar currentSketcherMenuBar;
    // Object editor that is currently editing; setEditorMode ends the old one and begins the new
    // one only when they differ.
    private MObjectEditor objectEditor;
    // Text box editor, created on first use by setEditorMode and then shared with the key
    // bindings.
    private MObjectEditor textBoxEditor;
    // Periodic system dialog, null until first shown and set back to null when the window closes,
    // so the next show builds a new one.
    private PeriodicSystemDialog periodicSystemDialog;
    // the scale used by the painter
    private double sketchScale;
    // Upper bound for the button preview scale, taken from the maxscale= part of the detach
    // parameter; zero or less means no bound in mbuttonfit.
    private double buttonMaxScale;
    // Host root pane given to the constructor; menus attach there unless the panel is shown in its
    // own frame, and updateModuleActionMap reads its action map.
    private JRootPane rootPane;
    private transient DnD sketchDnD;
    private RlogicDialog rlogicDialog;
    // Group type names from the disabledGroupTypesOnUI parameter or setDisabledGroupTypes; null
    // means none, and getDisabledGroupTypes then returns an empty list.
    private List<String> disabledGroupTypes;
    // Time of the last save-on-close prompt; isExitCanceled reuses the earlier answer within 100
    // ms. Starting at -1000 makes the first check at least 100 ms later.
    private transient long lastExitDialogTime = -1000;
    // Last answer to that prompt; starting at CANCEL_OPTION, the only answer above NO_OPTION,
    // allows the first check to show the dialog.
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    // When false, isExitCanceled never prompts; nested substituent editors switch it off.
    private boolean confirmExit = true;
    // Operation codes understood by clipboardOp; callers pass the same values as literals: doPaste
    // 0, doCopy 1, doCopySMILES 2, doCut 3, doCopyAs 4, doCopyAsOLEDirect 5.
    private static final int PASTE = 0;
    private static final int COPY_DEFAULT = 1;
    private static final int COPY_AS_SMILES = 2;
    private static final int CUT = 3;
    private static final int COPY_OLE = 4;
    private static final int COPY_OLE_DIRECT = 5;
    /**
     * Handles this panel's menubar and toolbar-definitions.
     */
    private SketchGUIModule guiModule;
    // Holds SketchChangeListeners; created in the constructor before anything can fire a change
    // event.
    private EventListenerList listenerList;
    // Event object reused by the no-argument fireChangeEvent and created on its first call; the
    // coded events are new objects each time.
    private SketchChangeEvent changeEvent;
    // Summary flag: true while at least one toolbar is shown, as recomputed by
    // updateToolbarVisibility.
    private boolean toolbarVisible = true;
    // Most recent selector tool, recorded by setSketchMode; pressButton() and
    // useDefaultSelectionMode fall back to it, creating a RectangleSelectSM when none was
    // recorded.
    private EditorTool lastSelectSM;
    // Active tool, given to canvas and editor by setTool; the mouse handlers use it without a null
    // check, so the constructor sets a BondSM before any event can arrive.
    private EditorTool currentTool;
    // Requested personalization flag; isPersonalizationEnabled also requires read and write access
    // and no configuration URLs.
    private boolean personalizationEnabled = true;
    // Menu configuration location from the menuconfig or viewonly parameter; while set,
    // personalization is off and loadPersonalization loads from it.
    private String configurationURL;
    // Shortcut configuration location; like configurationURL it turns personalization off.
    private String shortcutURL;
    // Whether the Close command is enabled; setWinmode sets it true and fires closeEnabled.
    private boolean closeEnabled = true;
    /**
     * true if is a top-level window
     */
    private boolean detached;
    // Folder for personal configuration files, given to the GUI module before personalization is
    // loaded.
    private String customizationDirectory;
    // Source and receiver of the edited molecule when this panel edits for another component;
    // while set, transfer is shown and button mode is refused.
    private MoleculeProvider moleculeProvider;
    // From confirmTransfer; when false, showConfirmTransferDialog answers YES without asking.
    private boolean showTransferDialog;
    // Visibility of the transfer command, changed with property events through
    // setTransferButtonVisible.
    private boolean transferButtonVisible;
    // Passed to the GUI module on creation and when the toolbarFloatable parameter or setting
    // changes.
    private boolean toolbarFloatable = true;
    // Class-wide background loading state shared by all panels; the synchronized static methods
    // create each scheduler once and start a loader thread only when none is alive.
    private static Scheduler bgscheduler;
    private static ScheduledLoader bgloader;
    private static Scheduler preschedule;
    private static ScheduledLoader preloader;
    // save configuration modifications at intervals
    private Timer configurationSaveTimer;
    // Dirty flag guarded by saveLock; markMenuDirty sets it, savePersonalisation clears it before
    // writing.
    private boolean menuChanged;
    // Serialized GUI configuration location, passed to the GUI module constructor; while set,
    // personalization is off.
    private String serializedConfigurationURL;
    // From the valenceCheckEnabled parameter; isValenceCheckEnabled returns it unchanged.
    private boolean isValenceCheckEnabledParameter  = true;
    // When false, doTransfer clears the selection before handing the molecule to the provider.
    private boolean transferSelection = true;
    // When true, the GUI module uses the root pane's action map and personalization is not saved.
    private boolean useComponentActions;
    // Static, so abbreviation group access is serialized across all panels even though each panel
    // has its own storage.
    private static final Object abbrevgroupStorageLock = new Object();
    // Abbreviation groups for keyboard input and templates; null when abbreviation loading is
    // disabled.
    private AbbrevGroupStorage abbrevgroupStorage;
    // Print helper made on first print and reused, with fresh settings copied in each time.
    private Print marvinPrint;
    // Format chosen in the last completed open dialog; the next open or append chooser starts with
    // it.
    private String loadFormat;
    // Whether the current 3D view rotation already has a history entry; mouseReleased replaces
    // that entry on the next rotation instead of adding another, and undo or other navigation
    // clears it.
    private boolean isViewRotated;
    // The single listener registered on the canvas for press, release, click, drag, move and wheel
    // events.
    private MouseAdapter mouselistener;
    // Mappers added by addCanvasEventListener, kept so the same instances can be taken off the
    // canvas again.
    private final List<CanvasMouseEventMapper> canvasEventHandlers = new ArrayList<CanvasMouseEventMapper>();
    // Set in mousePressed when the press is the popup trigger, so mouseReleased still shows the
    // popup on platforms that report the trigger on press.
    private boolean popupTriggeredOnUnixLikeSystems;
    // The one editor of this panel; its painter is replaced on several settings changes, but the
    // editor object never is.
    private final MolEditor editor;
    // Wraps the canvas; scrolling, centering and view-rectangle queries all go through it.
    private SketchScrollPane scrollPane;
    // False until the deferred run of ancestorAdded; until then setMol also keeps its argument in
    // initMolecule.
    private boolean componentAdded;
    // Molecule set before the panel had an ancestor; ancestorAdded sets it again once and clears
    // it.
    private Molecule initMolecule;

    // Cleared when the disableSpecialNodes parameter is true; read through isPseudoEnabled.
    private boolean pseudoEnabled = true;

    // Molecules from a multi-molecule file keyed by index; while it has more than one entry doSave
    // asks for a location, and a successful save drops it.
    private Map<Integer, Molecule> moleculeMap;

    // Guards menuChanged and serializes personalization writes between the timer and explicit
    // saves.
    private final Object saveLock = new Object();


    // Maps defaultTool parameter values to GUI actions or tools. The ID compared is the constant
    // name without underscores, matched against the upper-cased value, so lassoSelect matches
    // LASSO_SELECT; partial modes accept any value starting with their ID, which lets a flag
    // follow a colon.
    private enum Mode {

        /**
         * Partial: the value may carry a flag, as in atom:6, which setSketchMode reads with
         * getFlag; the same holds for BOND below.
         */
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

        /**
         * Key of the GUI action that setSketchMode(String) performs for this mode.
         */
        private final String actionID;
        /**
         * When true, a prefix match is enough, so a colon and flag can follow the ID.
         */
        private final boolean partial;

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

        /**
         * For ELECTRON_FLOW_1 this gives ELECTRONFLOW1; underscores never appear in the compared
         * value.
         */
        private String getID() {
            return this.name().replace("_", "");
        }

        /**
         * The argument must already be upper case, which forName ensures. Example: atom:6 becomes
         * ATOM:6 and starts with ATOM, while SELECT must equal SELECT exactly.
         */
        private boolean isValidID(final String id) {
            return this.partial ? id.startsWith(this.getID()) : id.equals(this.getID());
        }

        /**
         * Returns the first mode in declaration order that accepts the id, or null for a null or
         * unknown id. A value such as ATOMIC also maps to ATOM through the prefix match; getFlag
         * then gives -1 for it.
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
            // Only the part after the first colon is parsed: atom:6 gives 6, atom:6:2 also gives
            // 6, and atom: splits into a single part because trailing empty parts are dropped,
            // giving -1.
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


    // Order matters: the editor and its painter must exist before createKeyBoardInput,
    // keyboardInput before createCanvas, and the canvas before initBondSM sets the first tool,
    // since each step reads what the earlier one built.
    public SketchPanel(final Component parent, final int dim, final JRootPane rootPane, final UserSettings settings) {
        super(parent, settings);

        // Fixed 400 by 400 starting size; the canvas receives the same preferred size further
        // down.
        setSize(new Dimension(400, 400));
        setPreferredSize(new Dimension(400, 400));
        // The license check runs before any GUI part is built.
        LicenseHandler.getInstance().checkLicense("Marvin Beans");
        // Marks the shared settings as belonging to a sketcher.
        userSettings.setProperty("isSketcher", "true", false);
        SketchPanel.increaseNumberOfRunningSketches();
        /* Disable uncompatible drawing configurations. */
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38);

        // One-shot timer with this panel as its ActionListener; stateChanged restarts it on every
        // dock change, so personalization is written by actionPerformed once changes stop for 15
        // seconds.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        // Error display is set on the common settings the painter below is built from.
        painterCommon.setErrorVisible(true);
        MolPainter painter = new MolPainter(painterCommon);
        // sketchScale is still zero here; resetCanvas at the end of the constructor and molInit
        // set the working scale.
        painter.setScale(getScale());

        // The editor keeps this painter; later settings changes build a new painter and give it to
        // editor and canvas together.
        editor = new MolEditor(painter);
        // Turns editor callbacks into bean property changes on this panel; a whole-molecule change
        // also reruns the structure check while automatic checking is on.
        editor.setEditorListener(new EditorListener() {

            @Override
            public void selectionChanged(final String quantity, final boolean oneperiodic) {
                // The old value is null, so PropertyChangeSupport delivers every selection change
                // even if the quantity text repeats.
                firePropertyChange(EVENT_SELECTION_CHANGED, null, quantity);
            }

            @Override
            public void rgroupCreated() {
                // Both values are null; PropertyChangeSupport still delivers the event because a
                // null old value never suppresses it.
                firePropertyChange(EVENT_RGROUP_CREATED, null, null);
            }

            @Override
            public void moleculeChanged(final Molecule oldv, final Molecule newv) {
                // Reaches propertyChange of this panel too, whose mol case updates or removes the
                // analysis box.
                firePropertyChange(EVENT_MOL, oldv, newv);
                if (isAutoCheckStructure()) {
                    checkStructure();
                }
            }

            @Override
            public void moleculeChanged(final String key, final Molecule newv) {
                // The key becomes the property name, so events such as
                // SketchEvent-MoleculeTextPasted reach listeners registered for that name.
                firePropertyChange(key, null, newv);
            }
        });

        createKeyBoardInput();
        // from now keyboardInput is available

        templateHandler = new TemplateHandler(this);
        // Applies the requested dimension; when it differs from the current one, the background
        // and rendering defaults of the new dimension are applied.
        setCleanDim(dim);
        // toolbarVisible already starts true, so this returns at once without touching the dock
        // pane, which does not exist yet.
        setToolbarVisible(true);
        this.rootPane = rootPane;
        // A one-cell GridBag in which the main panel takes all space; setStatusBarVisible later
        // adds the status bar one row below the last child.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        mainPanel = new JPanel();
        // add returns the added component, so these constraints attach to mainPanel.
        gbl.setConstraints(add(mainPanel), gbc);

        mainPanel.setLayout(new BorderLayout());
        dockPane = new ToolbarDockPane();
        // The canvas shares the painter and the editor context with the editor, so both draw and
        // edit the same state.
        sketchCanvas = createCanvas(painter, keyboardInput, editor.getContext());
        sketchCanvas.setPreferredSize(new Dimension(400, 400));
        // the canvas will accept mouse input
        sketchCanvas.setFocusable(true);
        // The scroll pane wraps the canvas; its component, not the canvas, goes into the dock
        // pane.
        scrollPane = new SketchScrollPane(sketchCanvas);

        // The drop target covers the dock pane and the scroll pane's component and is set before
        // that component goes into the dock pane.
        initDnD(dockPane, scrollPane.getComponent());
        dockPane.setContent(scrollPane.getComponent());

        mainPanel.add(dockPane, BorderLayout.CENTER);
        // Empty labels occupy the side regions of the border layout.
        mainPanel.add(new JLabel(), BorderLayout.WEST);
        mainPanel.add(new JLabel(), BorderLayout.EAST);
        initBondSM(); // create a new BondSM instance and set it as current

        // The panel listens to its own property changes; propertyChange reacts to names it fires
        // itself, such as mol, rgroupCreated and dimension.
        addPropertyChangeListener(this);
        // Clears and rebuilds the drag-and-drop handler; getDnD creates one only when the field is
        // null.
        sketchDnD = null;
        getDnD();
        // One listener serves clicks, presses, releases, drags, moves and the wheel on the canvas.
        mouselistener =  new SketchMouseListener(this);
        sketchCanvas.addMouseListener(mouselistener);
        sketchCanvas.addMouseWheelListener(mouselistener);
        sketchCanvas.addMouseMotionListener(mouselistener);
        // componentResized ignores events from any other component than the canvas.
        sketchCanvas.addComponentListener(this);
        // Focus given to the panel moves on to the canvas, which receives keys and mouse input.
        addFocusListener(new FocusListener() {

            public void focusLost(final FocusEvent e) { }

            public void focusGained(final FocusEvent e) {
                sketchCanvas.requestFocusInWindow();
            }
        });
        // ancestorAdded applies a molecule set before the panel had a parent.
        addAncestorListener(this);
        // Both URLs are still null here, so this enables personalization as far as read and write
        // access allow; molInit may switch it off.
        setPersonalizationEnbaled(shortcutURL == null && configurationURL == null);
        // Sets the default scale, clears the editor and centers the view; needs the keyboard
        // input, canvas and scroll pane created above.
        resetCanvas();

        if (BasicEnvironment.isMacOs()) {
            macClipboardOperationsHack();
        }
    }

    /**
     * Initializes the PDF clipboard support on Mac by putting an empty molecule
     * to the clipboard as PDF and clearing it afterwards.
     */
    private void macClipboardOperationsHack() {
        // Putting an empty document on the clipboard as PDF goes through the PDF copy path once at
        // start-up; the clipboard is then cleared if the handler's condition holds.
        LOG.debug("Apply hack for PDF initializing clipboard support on Mac");
        final Molecule dummy = new Molecule();
        putMoleculeAsPDFToClipboard(new MDocument(dummy));
        ClipboardHandler.clearClipboardConditionally();
    }

    private static void increaseNumberOfRunningSketches() {
        total++;
        live++;
    }

    private SketchCanvas createCanvas(final MolPainter painter, final KeyboardInput keyboardInput, final EditorContext ctx) {
        final SketchCanvas sketchCanvas = new SketchCanvas(painter, keyboardInput, ctx);

        // While dragging, asks the canvas to scroll a 1 by 1 rectangle under the pointer into
        // view, so a drag past the edge moves the viewport.
        final MouseMotionListener l = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(final MouseEvent e) {
                final Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
                ((SketchCanvas) e.getSource()).scrollRectToVisible(r);
            }
        };
        // With autoscrolls on, Swing keeps producing drag events while the pointer is held outside
        // the canvas, which keeps the scroll going.
        sketchCanvas.setAutoscrolls(true);
        sketchCanvas.addMouseMotionListener(l);
        return sketchCanvas;
    }

    private void initDnD(final JPanel pane, final JComponent canvpan) {
        // No drop target in headless mode, where AWT drop targets cannot be created.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        beginHourglass();

        try {
            new DockDropTarget(this, pane, canvpan);
        } catch (final SecurityException sex) {
            // A SecurityException leaves drag-and-drop off and is shown as a firewall error; the
            // finally block still ends the hourglass.
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }


    }

    private void initBondSM() {
        // Uses the bond made by BondSM.createBond(1) and sets it without centering, resizing,
        // keeping the periodic dialog or releasing its buttons.
        final BondSM sm = new BondSM(getEditor(), this, BondSM.createBond(1));
        setSketchMode(sm, false, false, false, false);

    }

    private SketchStatusBar getStatusBar() {
        // Lazily created; callers that must not create it test hasStatusBar or theStatusBar first.
        if (theStatusBar == null) {
            // The cast relies on getGUIModule returning the SketchGUIModule it builds.
            theStatusBar = new SketchStatusBar(this, (SketchGUIModule) getGUIModule());
        }
        return theStatusBar;
    }

    public void addCanvasEventListener(final CanvasEventListener listener) {
        // Each call wraps the listener in a new mapper registered for button and motion events;
        // adding one listener twice registers two mappers.
        final CanvasMouseEventMapper mapper = new CanvasMouseEventMapper(listener);
        this.canvasEventHandlers.add(mapper);
        this.sketchCanvas.addMouseListener(mapper);
        this.sketchCanvas.addMouseMotionListener(mapper);
    }

    public void removeCanvasEventListener(final CanvasEventListener listener) {
        // Finds the stored mapper by equality with a fresh mapper for the same listener, so
        // removal depends on how CanvasMouseEventMapper compares; only the first match is taken
        // off.
        final CanvasMouseEventMapper mapper = new CanvasMouseEventMapper(listener);
        final int idx = this.canvasEventHandlers.indexOf(mapper);
        if (idx >= 0) {
            this.sketchCanvas.removeMouseListener(this.canvasEventHandlers.get(idx));
            this.sketchCanvas.removeMouseMotionListener(this.canvasEventHandlers.get(idx));
            this.canvasEventHandlers.remove(idx);
        }
    }

    public void setMoleculeProvider(final MoleculeProvider provider) {
        // A null provider clears the canvas and hides transfer. History is then cleared and a
        // first entry is recorded, so undo cannot return to the document shown before the provider
        // was set.
        final MoleculeProvider oldValue = moleculeProvider;
        moleculeProvider = provider;
        firePropertyChange("moleculeProvider", oldValue, provider);
        if (provider != null) {
            setTransferButtonVisible(true);
            // setMol defers its view work to the event thread, so updateControls and updateCanvas
            // below run before that deferred part.
            setMol(provider.getMolecule());
        } else {
            setTransferButtonVisible(false);
            setMol(null);
        }
        clearHistory();
        getEditor().historize(true);
        updateControls();
        updateCanvas();
    }

    public void updateUI() {
        super.updateUI();
        // Swing calls updateUI while the superclass constructor runs, before guiModule exists,
        // hence the null check.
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
        // getListeners returns a new array, so a listener may add or remove listeners while the
        // event is being delivered.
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
            // Copies the constraints of the current last child and moves one row down, filling
            // horizontally with no vertical weight, so the bar keeps its own height under the main
            // panel.
            final GridBagLayout gbl = (GridBagLayout) getLayout();
            final Component c = getComponent(getComponentCount() - 1);
            final GridBagConstraints gbc = gbl.getConstraints(c);
            gbc.gridy++;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0.0;
            // add returns the status bar, so the moved constraints attach to it.
            gbl.setConstraints(add(getStatusBar()), gbc);
            updateStatusBar();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else {
            if (theStatusBar != null) {
                remove(getStatusBar());
            }
        }
        revalidate();
        // The flag changes only after the layout change; the conditional status bar helpers read
        // it.
        hasStatusBar = val;
        changeListeners.firePropertyChange("statusBarVisible", old, val);
    }

    // Overridden with an empty body, so the inherited transform cycling does nothing here;
    // selection modes cycle through nextSelectionTransformMode instead.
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
        // Nothing to cycle when translation is not possible, which includes having no selection.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        // Cycle order; after ROT3D the search runs off the end and wraps to NONE.
        final int[] modes = new int[] {
            TRANSFORMSEL_NONE, TRANSFORMSEL_TRANSLATE, TRANSFORMSEL_ROTZ, TRANSFORMSEL_ROT3D};
        final int currentMode = getSelectionTransformMode();
        boolean afterCurrent = false;
        // Skips entries up to and including the current mode, then stops at the first enabled one.
        // Example: current TRANSLATE with ROTZ enabled stops at index 2; current ROTZ with ROT3D
        // disabled runs off the end and picks index 0.
        int i = 0;
        while (i < modes.length &&
               (!afterCurrent || !isSelectionTransformModeEnabled(modes[i]))) {
            afterCurrent = afterCurrent || modes[i] == currentMode;
            i++;
        }
        // If the current mode is not in the array, nothing counts as after it, i reaches the end
        // and NONE is chosen.
        doSetSelectionMove(modes[(i < modes.length) ? i : 0]);
    }

    // Overridden with an empty body, so read-access changes enable or disable no actions here.
    @Override
    protected void checkReadEnableActions(final boolean v) {
    }

    /**
     * Pops up a new independent substituent editor.
     * The functional substituents can be edited if this is the base editor.
     */
    public void doAddNewSubstituent() {
        // The dialog is owned by this panel's window; the nested panel shares this panel's user
        // settings and names this panel as its parent.
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this));

        final SketchPanel panel = new SketchPanel(this, 2, dialog.getRootPane(), getUserSettings());
        panel.init();
        panel.init();
        // Starts the nested panel as running.
        panel.startstop(false);
        // SubstituentMoleculeProvider links the nested editor's result back to this panel; setting
        // it also clears the nested panel's history.
        final SubstituentMoleculeProvider moleculeProvider = new SubstituentMoleculeProvider(this, panel, dialog);
        panel.setMoleculeProvider(moleculeProvider);
        // No save prompt when the nested editor closes.
        panel.setConfirmExit(false);
        dialog.add(panel);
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

    @Override
    protected void molInit() throws Throwable {
        // The scale is reset to the default before the superclass init runs; the scale|mag
        // parameter below may replace it, and the value is applied through setScale near the end.
        this.sketchScale = MolPainterCommon.DEFAULT_PAINT_SCALE;

        super.molInit();

        // Defaults used unless the stickdst or mergedst parameters are given.
        double stickDistance = 0.3;
        double mergeDistance = 0.1;
        String s;

        // Also copied into a JVM system property of the same name, visible to every component in
        // the process.
        if ((s = getParameter("experimental")) != null) {
            setAllowExperimentalFeatures(Boolean.parseBoolean(s));
            System.setProperty("experimental", s);
        }
        if ((s = getParameter("autoCheckStructure")) != null) {
            setAutoCheckStructure(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(s);
        }
        if ((s = getParameter("confirmTransfer")) != null) {
            this.showTransferDialog = Boolean.parseBoolean(s);
        }
        if ((s = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(s));
        }
        if ((s = getParameter("shortcuts")) != null) {
            this.shortcutURL = s;
        }
        if ((s = getParameter("menuconfig")) != null) {
            this.configurationURL = s;
        }
        if ((s = getParameter("serializedMenuconfig")) != null) {
            this.serializedConfigurationURL = s;
        }
        if ((s = getParameter("customizationDirectory")) != null) {
            this.customizationDirectory = s;
        }

        // Only the exact value withAtom makes deleting a terminal bond remove its atom; any other
        // value keeps the atom. Without the parameter the stored user setting decides.
        final String withAtom = "withAtom";
        if ((s = getParameter("terminalBondDeletionStyle")) != null) {
            getEditor().setDeleteRemovesTerminalAtoms(s.equals(withAtom));
            userSettings.setTerminalBondDeletionStyle(s);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(userSettings.getTerminalBondDeletionStyle().equals(withAtom));
        }

        // A change of action source needs the GUI module's action map refreshed;
        // updateModuleActionMap returns early until both the module and the root pane exist.
        if ((s = getParameter("useComponentActions")) != null) {
            useComponentActions = isTrue(s);
            updateModuleActionMap();
        }
        if ((s = getParameter("transferSelection")) != null) {
            this.transferSelection = isTrue(s);
        }
        // A value that is not a number makes parseDouble throw, and the exception leaves molInit,
        // like the other numeric parameters below.
        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.parseDouble(s);
        }
        if ((s = getParameter("maxscale")) != null) {
            userSettings.setProperty("maxScale", s, false);
        }
        // Only applied when given; without the parameter no status bar is added.
        if ((s = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(s);
            setStatusBarVisible(hasStatusBar);
        }
        if ((s = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(s);
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }
        if ((s = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(s);
        }
        // Double.valueOf(...).doubleValue() parses like parseDouble; a bad number throws out of
        // molInit.
        if ((s = getParameter("stickdst")) != null) {
            stickDistance = Double.valueOf(s).doubleValue();
        }
        if ((s = getParameter("mergedst")) != null) {
            mergeDistance = Double.valueOf(s).doubleValue();
        }
        // Undo depth defaults to 25 steps.
        int undo = 25;
        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        if ((s = getParameter("disabledGroupTypesOnUI")) != null) {
            // The separator is the last of , ; : | / \ - in the string because the leading .* is
            // greedy; the string is then split on it. Example: a;b,c picks the comma and gives
            // [a;b, c].
            Matcher m = Pattern.compile(".*([,;:|/\\\\-]).*").matcher(s);
            // The pattern always has one group, so the test depends on matches() alone; a
            // non-empty string with none of the characters becomes a one-element list, and an
            // empty string leaves the field unchanged.
            if (m.matches() && m.groupCount() > 0) {
                final String separator = m.group(1);
                disabledGroupTypes = Arrays.asList(s.split(Pattern.quote(separator)));
            } else if (!s.isEmpty()) {
                disabledGroupTypes = Collections.singletonList(s);
            }
        }

        // Each init call receives the raw parameter, which may be null when absent.
        getEditor().initAllowedElements(getParameter("elements"));
        getEditor().initAllowedExtraBonds(getParameter("extraBonds"));
        // The anyatom parameter counts as given whenever it is present, whatever its value.
        getEditor().initAllowedQueryAtoms(getParameter("queryAtoms"), getParameter("anyatom") != null);
        getEditor().initAllowedAtomStrings(getParameter("atomStrings"));

        // Only a true value disables special nodes; pseudoEnabled mirrors that for
        // isPseudoEnabled.
        if (((s = getParameter("disableSpecialNodes")) != null) && isTrue(s)) {
            getEditor().disableSpecialNode();
            pseudoEnabled = false;
        }

        if ((s = getParameter("reactionSupport")) != null) {
            getEditor().setReactionSupported(isTrue(s));
        }

        // Builds a painter with the configured atom size and bond spacing and gives it to editor
        // and canvas before the distances and undo depth are set.
        setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacingInCCLengthUnit());
        setStickdst(stickDistance);
        setMergedst(mergeDistance);
        setUndo(undo);
        // sketchScale is zeroed first so setScale sees a different old value and its scale
        // property event is delivered even when the new scale equals the default.
        double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

        if ((s = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(s));
        }

        // The help location is fixed to a built-in address and mirrored into the sketchHelp
        // setting.
        defaultHelpURL = new URL("https://docs.sketcher.example/display/docs/MarvinSketch");
        userSettings.setProperty("sketchHelp", "https://docs.sketcher.example/display/docs/MarvinSketch");

        boolean buttononly = false;
        boolean showwindow = false;

        // The value is lower-cased; show starts detached in a window, and show or hide makes the
        // panel a button. Example: show,size=500x300,maxscale=2 gives a 500 by 300 canvas, a
        // detached window and a button scale capped at 2.
        if ((s = getParameter("detach")) != null) {
            s = StringUtil.toLowerCase(s);
            showwindow = s.contains("show");
            setDetached(showwindow);
            buttononly = showwindow || s.contains("hide");
            int i = s.indexOf("size=");

            // size= is followed by width, x and height up to the next comma or the end. In the
            // example, i moves to the 5 of 500, j finds the x, and the next comma ends 300.
            if (i != -1) {
                i += 5;
                // Without an x after size=, indexOf gives -1 and substring throws out of molInit.
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));

                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }

                int h = Integer.parseInt(s.substring(j, i));

                sketchCanvas.setPreferredSize(new Dimension(w, h));
                sketchCanvas.revalidate();
            }
            String maxS = "maxscale=";

            i = s.indexOf(maxS);
            if (i != -1) {
                i += maxS.length();
                // Everything after maxscale= is parsed as one number, so it must be the last item.
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }
        }

        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }
        // viewonly replaces any menuconfig location with the built-in view-only configuration
        // resource, which also turns personalization off.
        if (((s = getParameter("viewonly")) != null) && isTrue(s)) {
            this.configurationURL = SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }
        // Carbon and ligand order visibility come from the parameters or else from the defaults,
        // and the setters also store them in user settings.
        if ((s = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }
        if ((s = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        // Template handling starts after scale and painter settings are in place.
        templateHandler.init(); // handle template updates
        templateHandler.setProperties(); // set properties

        boolean abbrevGroupsAllowed = true;
        if ((s = getParameter("abbrevgroupsAllowed")) != null) {
            abbrevGroupsAllowed = Boolean.valueOf(s);
        }
        setAbbrevGroupLoadingEnabled(abbrevGroupsAllowed);
        // Storage comes from the abbrevgroups location when given, otherwise from the default
        // source; files listed in customAbbrevgroups are added on top.
        if (abbrevGroupsAllowed) {
            boolean userAbbrevGroupsAllowed = true;
            if ((s = getParameter("userAbbrevGroupsAllowed")) != null) {
                userAbbrevGroupsAllowed = Boolean.valueOf(s);
            }
            if ((s = getParameter("abbrevgroups")) != null) {
                abbrevgroupStorage = new AbbrevGroupStorage(s);
            } else {
                abbrevgroupStorage = new AbbrevGroupStorage();
            }

            // Loading abbreviation groups from multiple files
            String corporateAbbrevGroupsFile = "";
            if ((s = getParameter("customAbbrevgroups")) != null) {
                corporateAbbrevGroupsFile = s;
            }
            if (!corporateAbbrevGroupsFile.isEmpty()) {
                // Files are separated by comma or bar and trimmed before being added.
                for (String file : corporateAbbrevGroupsFile.split("[,|]")) {
                    abbrevgroupStorage.addCustomFile(file.trim());
                }
            }

            // Decides whether users may define their own abbreviations in this storage.
            abbrevgroupStorage.setUserAbbreviationsAllowed(userAbbrevGroupsAllowed);

            // Template abbreviations are added on a separate thread, which waits for any preload
            // first.
            initUserTemplates();
        }

        // Must follow the URL parameters above, since they decide whether personal or configured
        // settings are loaded; loading happens only once per GUI module.
        loadPersonalization();

        // First access creates the GUI module with its actions and menus, then binds it to this
        // panel.
        getGUIModule().bindComponent(this);

        // Dock changes schedule a personalization save only when saving is allowed.
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }
        // Menus attach to the host root pane; makeMyFrame later points the dock handler at its own
        // window's root pane.
        getDockHandler().setRootPane(this.rootPane);

        // The first menu bar is announced to menu bar listeners here; later menu bars come through
        // the guiRegistry listener.
        currentSketcherMenuBar = getGUIModule().getMenuBar();
        if (currentSketcherMenuBar != null) {
            fireMenuBarChanged(currentSketcherMenuBar);
        }

        // defaultTool chooses the starting tool; without it SELECT is used, whose name forName
        // maps back to the rectangle select action.
        if ((s = getParameter("defaultTool")) != null) {
            setSketchMode(s);
        } else {
            setSketchMode(Mode.SELECT.toString());
        }

        if ((s = getParameter("zoomToScaffoldOnLoad")) != null) {
            userSettings.setZoomToScaffoldOnLoad(isTrue(s));
        }

        if ((s = getParameter("sketchGridVisible")) != null) {
            setGridVisible(isTrue(s));
        }

        // Button mode stays off unless detach asked for show or hide.
        setButtonmode(buttononly);

        if (showwindow) {
            setWinmode(true);
        }

        // Key bindings come last; textBoxEditor is still null here, and setEditorMode hands the
        // editor over when it is first created.
        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

        validate();
    }

    private void setAllowExperimentalFeatures(boolean parseBoolean) {
        userSettings.setAllowExperimentalFeatures(parseBoolean);
    }

    @Override
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }

    public void addToMyTemplates(Molecule m) {
        templateHandler.addToMyTemplates(m);
    }

    public void removeMyTemplate(Template t) {
        templateHandler.removeMyTemplate(t);
    }

    public boolean isTemplateWindowVisible() {
        return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
    }

    public void setTemplateWindowVisible() {
        beginHourglass();
        try {
            final boolean templateWindowIsNotVisible = !isTemplateWindowVisible();
            // Toggles: a visible window is hidden and a hidden one shown.
            templateHandler.setTemplateLibraryManagerVisible(templateWindowIsNotVisible);
            if (templateWindowIsNotVisible) {
                // When opening, a listener fires a change event once the template window closes,
                // so menu state follows the window.
                templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        SketchChangeEvent sketchChangeEvent = new SketchChangeEvent(SketchPanel.this, 0);
                        fireChangeEvent(sketchChangeEvent);
                    }
                });
            }
            // Listeners also hear the toggle at once.
            fireChangeEvent(new SketchChangeEvent(this, 0));
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public TemplateHandler getTemplateHandler() {
        return this.templateHandler;
    }

    @Override
    public void setProperties(Properties properties) {

        Properties p = properties;
        super.setProperties(p);
        // The template handler gets the merged set returned by getProperties, not only the
        // argument.
        p = getProperties();
        templateHandler.setProperties(p);

        // Abbreviation groups may come from the new properties, so they are loaded again when
        // loading is enabled.
        if (isAbbrevGroupLoadingEnabled()) {
            loadAbbrevGroups();
        }
    }

    /**
     * Copies the selected structure of the <code>MolEditor</code> in MRV
     * format to the clipboard.
     */
    @Override
    public void putMoleculeAsMRVToClipboard() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            MolPainter painter = editor.getPainter();
            // The selection goes through ReactionEditUtils.fixReaction with automatic reaction
            // handling forced on before its document is put on the clipboard.
            Molecule molSelection = ReactionEditUtils.fixReaction(editor.getMolSelection(), true, editor);
            MDocument document = molSelection.getDocument();
            Transferables transferables = Transferables.getInstance();
            String format = transferables.getMRVTransferableName();

            putMoleculeToClipboard(document, painter, format);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    public void putMoleculeAsPDFToClipboard() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            MolPainter painter = editor.getPainter();
            // Same selection handling as the MRV copy; the private overload does the actual
            // transfer.
            Molecule molSelection = ReactionEditUtils.fixReaction(editor.getMolSelection(), true, editor);
            MDocument document = molSelection.getDocument();

            putMoleculeAsPDFToClipboard(document);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    // Shared by the public PDF copy and by the start-up clipboard call on macOS, which passes an
    // empty document.
    private void putMoleculeAsPDFToClipboard(MDocument document) {
        MolEditor editor = getEditor();
        MolPainter painter = editor.getPainter();
        Transferables transferables = Transferables.getInstance();
        String format = transferables.getPDFTransferableName();

        putMoleculeToClipboard(document, painter, format);
    }

    public void putMoleculeAsOLEoClipboard() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            // Unlike the MRV and PDF copies, the selection is copied without fixReaction.
            Molecule molSelection = editor.getMolSelection();
            MDocument document = molSelection.getDocument();
            MolPainter painter = editor.getPainter();
            Transferables transferables = Transferables.getInstance();
            String format = transferables.getOLEId();

            putMoleculeToClipboard(document, painter, format);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public String getFormat() {
        String fmt = super.getFormat();

        // Null and DEFAULT both defer to the document's input format; if the document has none,
        // DEFAULT is returned.
        if (fmt == null) {
            fmt = "DEFAULT";
        }
        if (fmt.equals("DEFAULT")) {
            MDocument doc = getEditor().getDocument();
            String f;

            if ((f = doc.getInputFormat()) != null) {
                return f;
            }
        }
        return fmt;
    }

    public void resetCurrentTool() {
        // Needs currentTool, which exists from the constructor's initBondSM onward.
        currentTool.reset();
    }

    public void undo() {
        // After a successful undo the view-rotation flag is cleared, so the next 3D rotation gets
        // its own history entry.
        doUndoRedo(getEditor()::undo, () -> isViewRotated = false);
    }

    public void redo() {
        // Redo has no extra step after success.
        doUndoRedo(getEditor()::redo, () -> {
        });
    }

    private void doUndoRedo(Supplier<Boolean> function, Runnable afterFunction) {
        // Runs under the panel lock. If a floating label is painted by the label editor, the
        // history function is not called and the step counts as done.
        synchronized (getMolPanelLock()) {
            // while a floating label is being edited, only the tool is reset
            boolean functionSuccesful = (currentTool instanceof LabelEditorSM)
                                        && currentTool.isFloatingObjectPainted()
                                        || function.get();
            // The tool is reset whether or not the step happened.
            resetCurrentTool();
            // Scale and dimension are read back from the editor only after a real step, since the
            // history entry may restore them.
            if (functionSuccesful) {
                afterFunction.run();
                setScale(getEditor().getPainter().getScale());
                setCleanDim(getEditor().getMolDim());
            }
            updateControls();
            getCanvas().repaint();
        }
    }

    @Override
    public void molStart() {
        // Abbreviation groups start loading before the initial molecule from the mol parameter is
        // loaded with loader id 0.
        this.loadAbbrevGroups();

        String s;

        if ((s = getParameter("mol")) != null) {
            startLoader(s, null, 0L, false);
        }
        Molecule mol = getMol();
        // Valence options are set only for a molecule already in the editor; the loader above may
        // still be running.
        if (mol != null) {
            setValenceCheckOptions(mol);
        }
    }

    @Override
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            super.startstop(stopped);
            // On stop: popups close, the timed save is cancelled and pending personalization is
            // written at once, then both static loader threads are interrupted. These threads
            // serve all panels, so stopping one panel stops background loading for every panel.
            if ((sketchCanvas != null) && stopped) {
                sketchCanvas.popupHidden();
                this.configurationSaveTimer.stop();
                savePersonalisation();
                if ((preloader != null) && preloader.isAlive()) {
                    try {
                        preloader.interrupt();
                    } catch (SecurityException e) {
                        LOG.error("Minimalize the damage", e);
                        preloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
                if ((bgloader != null) && bgloader.isAlive()) {
                    try {
                        bgloader.interrupt();
                    } catch (SecurityException e) {
                        LOG.error("SecurityException", e);
                        bgloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
            }
        }

        // Background loading runs only when starting inside an applet environment.
        if (!stopped && BasicEnvironment.isApplet()) {
            // Background loading of selected classes
            PeriodicSystem.getIsotopeCount();
            String s = getParameter("bgloadEnabled");
            boolean bgloadEnabled = true;
            if (s != null) {
                bgloadEnabled = Boolean.parseBoolean(s);
            }
            if (bgloadEnabled) {
                initBgscheduler(); //creates bgscheduler if it hasn't been created yet
                // bgloadPriority is a comma-separated list of module nicknames moved ahead in the
                // queue.
                s = getParameter("bgloadPriority");
                if (s != null) {
                    StringTokenizer stk = new StringTokenizer(s, ",");
                    while (stk.hasMoreTokens()) {
                        String nickname = stk.nextToken();
                        String mod = SketchModuleLoaderTask.getModuleByNickname(nickname);
                        bgscheduler.putHigher(mod);
                    }
                }
                this.startBackgroundScheduledLoader(bgscheduler);
            }
        }
    }

    // Static and synchronized on the class, so concurrent panels create one scheduler, filled with
    // the default background modules.
    private synchronized static void initBgscheduler() {
        if (bgscheduler == null) {
            bgscheduler = new Scheduler(true);
            Collection<String> mods = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();
            for (String m : mods) {
                bgscheduler.put(m);
            }
        }
    }

    //start the loader only if it isn't already running
    private synchronized static void startBackgroundScheduledLoader(Scheduler schedule) {
        // A thread that has ended is replaced by a new one, since a Thread cannot be started
        // twice.
        if ((bgloader == null) || (!bgloader.isAlive())) {
            bgloader = new ScheduledLoader(6000L, 1);
            bgloader.setScheduler(schedule);
            bgloader.start();
        }
    }

    // Same lazy pattern as initBgscheduler, for the preload queue.
    private synchronized static void initPreloadscheduler() {
        if (preschedule == null) {
            preschedule = new Scheduler();
        }
    }

    private synchronized static void startPreLoader() {
        // Starts a new preloader thread only when none is running; the queue may already hold
        // modules from earlier calls.
        if ((preloader == null) || (!preloader.isAlive())) {
            preloader = new ScheduledLoader();
            preloader.setScheduler(preschedule);
            preloader.start();
        }
    }

    // preload is a comma-separated list of module nicknames, turned into module names and queued
    // before the preloader starts.
    public void startPreload() {
        String s = getParameter("preload");

        if (s != null) {
            initPreloadscheduler();
            StringTokenizer stk = new StringTokenizer(s, ",");
            while (stk.hasMoreTokens()) {
                String token = stk.nextToken();
                String nickname = SketchModuleLoaderTask.getModuleByNickname(token);
                preschedule.put(nickname);
            }
            startPreLoader();
        }
    }

    // The periodic system dialog is closed before the inherited windows.
    @Override
    public void closeWindows() {
        setPeriodicSystemVisible(false);
        super.closeWindows();
    }

    //Message dialogs

    /**
     * Shows the transfer dialog message.
     */
    private int showConfirmTransferDialog() {
        // Returns YES_OPTION or NO_OPTION from the dialog, or CLOSED_OPTION when the dialog is
        // closed without an answer.
        if (!showTransferDialog) {
            return JOptionPane.YES_OPTION; // show no dialog
        }
        return JOptionPane.showConfirmDialog(
                this,
                RESOURCES.getString("transferQuestion"),
                RESOURCES.getString("transferQuestionTitle"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }

    // Returns true when closing should stop. Only a top-level panel with exit confirmation and an
    // edited, non-empty document is asked; every other case returns false.
    public boolean isExitCanceled() {
        if (isConfirmExit() && getParentMolPanel() == null) {

            MolEditor med = getEditor();

            if (med.isDocumentEdited() && !med.isEmpty()) {

                // A prompt appears only if at least 100 ms passed since the last one and the last
                // answer was CANCEL_OPTION. After YES, NO or a closed dialog later calls skip the
                // prompt and return false.
                if ((System.currentTimeMillis() - lastExitDialogTime >= 100) && (lastExitDialogAnswer > JOptionPane.NO_OPTION)) {
                    final int r = showSaveOnCloseDialog(SketchPanel.RESOURCES);
                    lastExitDialogTime = System.currentTimeMillis();
                    lastExitDialogAnswer = r;

                    switch (r) {
                        case JOptionPane.NO_OPTION: {
                            return false;
                        }

                        case JOptionPane.YES_OPTION: {

                            // saveMolfile sets the file and molecule again and runs doSave;
                            // isSavedBeforeExit tells whether a save succeeded.
                            saveMolfile(getFile(), med.getMol(), null);

                            if (isSavedBeforeExit) {
                                return false;
                            } else {
                                // A failed or declined save cancels the close and lets the next
                                // call prompt again.
                                lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                                return true;
                            }
                        }

                        default: {
                            return true;
                        }
                    }
                } else {
                    // Within the 100 ms window the previous answer decides: only CANCEL keeps the
                    // close canceled.
                    return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void destroy() {
        super.destroy();
        // The dock handler was built from the GUI module, so it is disposed first.
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean destroy) {
        // Ends any text box editing before the settings below are stored.
        setEditorMode(0);
        UserSettings settings = getUserSettings();

        // The background is stored as default for the current dimension only.
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }

        // The color scheme is stored only when it was changed through the GUI.
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }

        settings.setSketchImplicitH(getImplicitH());
        removeMouseListener(mouselistener);
        removeMouseMotionListener(mouselistener);
        removeMouseWheelListener(mouselistener);
        super.exit(destroy);
    }

    public void paint(Graphics g) {
        // Lays out pending changes before painting.
        validate();
        super.paint(g);
    }

    public void stateChanged(ChangeEvent e) {
        // Dock changes mark the configuration dirty and restart the 15 s one-shot timer, so a
        // burst of changes leads to one save.
        markMenuDirty();
        configurationSaveTimer.restart();
    }

    public void windowOpened(WindowEvent ev) {
    }

    public void windowClosing(WindowEvent ev) {
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();
            // Reacts only for this panel's own frame, or any frame whose content pane is this
            // panel; other windows closing are ignored.
            if ((o == mframe) || ((o instanceof JFrame) && ((JFrame) o).getContentPane() == this)) {
                setWinmode(false);
                // With undetachByX, closing the window also leaves button mode.
                if (undetachByX) {
                    setButtonmode(false);

                }
            }
        }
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

    private void closeGroupCreationDialog(Window w) {
        // Selection mode -1 becomes move mode 0 in doSetSelectionMove.
        unregWindow(w);
        updateControls();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
    }

    /**
     * Opens an external file in new document. Will open a file chooser and on
     * success opens the chosen file. Replaces the document's previous content.
     */
    public void doOpen() {
        beginHourglass();

        try {
            FileLoader fl = new FileLoader(new OpenFileChooserFactory(loadFormat), new OpenInputHandler(), this);
            Component parent = getParent();

            // Walks up to the enclosing Frame, which parents the file chooser.
            while (!(parent instanceof Frame)) {
                parent = parent.getParent();
            }

            try {
                fl.openFile(getLoadCwdFromUserSettings(), parent, getClean2dOpts());
                // The format is remembered only for a completed choice and becomes the preset of
                // the next chooser.
                if (!fl.isCanceled()) {
                    loadFormat = fl.getFormat();
                }
            } catch (Exception e) {
                LOG.error("doOpen", e);
                getErrorDisplay().error(e);
            }
        } catch (SecurityException sex) {
            LOG.error("doOpen", sex);
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Merges an external file with the document. Will open a file chooser and
     * on success opens the chosen file. Does not replace the document's
     * previous content.
     *
     */
    public void doAppend() {
        beginHourglass();

        try {
            userSettings.getAbsoluteLabelVisible();

            // The append handler takes the place of doOpen's open handler; the chosen format is
            // not remembered here.
            FileLoader fl = new FileLoader(new AppendFileChooserFactory(loadFormat), new AppendInputHandler(), this);

            Component parent = getParent();

            while (!(parent instanceof Frame)) {
                parent = parent.getParent();
            }

            try {
                fl.openFile(getLoadCwdFromUserSettings(), parent, getClean2dOpts());
            } catch (Exception e) {
                getErrorDisplay().error(e);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }

    public void doOpenImage() {
        JFileChooser jfc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
        jfc.setAcceptAllFileFilterUsed(false);
        // Lists folders and files ending in the listed image extensions, compared in lower case.
        jfc.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg, *.tif)";

            }


            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                } else {
                    String filename = f.getName();
                    String lowerCaseFileName = StringUtil.toLowerCase(filename);

                    return (lowerCaseFileName.endsWith(".bmp") || lowerCaseFileName.endsWith(".jpg") ||
                            lowerCaseFileName.endsWith(".jpeg") || lowerCaseFileName.endsWith(".png") ||
                            lowerCaseFileName.endsWith(".gif") || lowerCaseFileName.endsWith(".svg") ||
                            lowerCaseFileName.endsWith(".tif") || lowerCaseFileName.endsWith(".tiff"));
                }
            }
        });
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setDialogTitle("Import Image");

        // APPROVE_OPTION is 0, so any other result, such as cancel, leaves approved false.
        boolean approved = jfc.showDialog(this, "Open") == 0;
        if (approved) {
            // Stores the selected file's absolute path as the load working directory.
            userSettings.setSketchLoadWorkingDir(jfc.getSelectedFile().getAbsolutePath());
        }

        try {
            if (approved && jfc.getSelectedFile() != null) {
                String opts = null;
                // A configured image import service is passed to the importer as an option, with
                // colons in its address written as %3A.
                if (userSettings.getImageImportServiceURL() != null && !userSettings.getImageImportServiceURL().isEmpty()) {
                    opts = "imageImportServiceURL=" + userSettings.getImageImportServiceURL().replace(":", "%3A");
                }
                final MolImporter importer = new MolImporter(jfc.getSelectedFile(), opts);
                Molecule mol = importer.read();
                // A molecule read without coordinates, dimension 0, is cleaned in 2D before
                // display.
                if (mol.getDim() == 0) {
                    Cleaner.clean(mol, 2, null);
                }
                setMol(mol);
                // The imported image becomes a new, unsaved document: edited flag reset, no file
                // and no molecule map.
                getEditor().resetDocumentEdited();
                importer.close();
                setFile(null);
                setLoadCwdToUserSettings(null);
                setMoleculeMap(null);
            }
        } catch (IOException e) {
            LOG.error("IOException", e);
            getErrorDisplay().error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public void doTransfer() {
        if (moleculeProvider != null) {
            int option = showConfirmTransferDialog();
            // With a provider, YES hands back the molecule if it changed, and YES or NO both
            // finish editing and drop the provider. A closed dialog keeps editing.
            if (option == JOptionPane.YES_OPTION && getEditor().hasChanged()) {
                // When transferSelection is off, the selection is cleared so the provider receives
                // no selection marks.
                if (!transferSelection) {
                    getEditor().unselect();
                }
                moleculeProvider.setMolecule(getEditor().getMol());
            }

            if (option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        }

        // Listeners hear transfer in every case, even without a provider.
        forwardEvent("transfer");
    }

    public void doClose() {
        doCloseImpl();
        forwardEvent("close");
    }

    /**
     * Gets called by doClose().
     */
    private void doCloseImpl() {
        beginHourglass();

        try {
            // Window mode is left only when the close was not canceled, but the provider is
            // finished and dropped in any case.
            if (!isExitCanceled()) {
                setWinmode(false);
            }

            if (moleculeProvider != null) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Forward event to add-on listeners
     *
     * @param command the action command
     */
    private void forwardEvent(String command) {
        // A throwaway menu item named after the command is the event source, so listeners can read
        // the command from its name too.
        JMenuItem menu = new JMenuItem();
        menu.setName(command);
        fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
    }

    protected FileSaver createFileSaver(boolean forceSaveAs) {
        // Whether a byte order mark is written follows the user setting.
        return new FileSaver(forceSaveAs, getUserSettings().isSaveBOM() ? FileSaver.WriteBOM.ON : FileSaver.WriteBOM.OFF);

    }

    public void doSave() {
        final FileSaver fileSaver = createFileSaver(false);
        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        File origFile = getFile();
        MPropertyContainer props = initMpcForSave();

        // Without a file, or with a multi-molecule file loaded, the save starts from the last save
        // directory.
        if (null == origFile || (null != moleculeMap && moleculeMap.size() > 1)) {
            origFile = getSaveCwdFromUserSettings();
        }

        saveDocument(props, fileSaver, origFile);
    }

    public void doSaveAs() {
        final FileSaver fileSaver = createFileSaver(true);
        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        MPropertyContainer mpc = initMpcForSave();

        File origFile = getFile();

        // Save As starts from the current file, or from the last save directory when there is
        // none.
        if (null == origFile) {
            origFile = getSaveCwdFromUserSettings();
        }
        saveDocument(mpc, fileSaver, origFile);
    }

    private FileSaveResult saveDocument(MPropertyContainer props, FileSaver fileSaver, File origFile) {
        FileSaveResult saveResult = null;
        beginHourglass();

        try {
            // A clone is saved, so the scale property added below never reaches the editor's
            // document.
            Molecule cloneMoleculeWithDocument = getMol().cloneMoleculeWithDocument();

            // The scale is stored without the screen resolution correction; doSetMol applies the
            // correction again when such a file is loaded.
            if (userSettings.getSaveLoadZoomFactorToMRV()) {
                cloneMoleculeWithDocument.getDocument().properties().set("scale", new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(getScale())));
            }

            saveResult = fileSaver.performSave(cloneMoleculeWithDocument, origFile,
                    getMoleculeMap(),
                    getParentFrame(),
                    props,
                    userSettings.isAdvancedSave());

            // Only a completed save updates the edited flag, file, directory and remembered
            // format.
            if (saveResult == FileSaveResult.SAVED) {
                isSavedBeforeExit = true;
                File savedFile = fileSaver.getFile();
                getEditor().resetDocumentEdited();
                setFile(savedFile);
                setSaveCwdToUserSettings(new File(savedFile.getAbsolutePath()));

                // After saving a multi-molecule load into one file the map is dropped, so later
                // saves overwrite that file.
                if (null != moleculeMap && moleculeMap.size() > 1) {
                    moleculeMap = null;
                }

                userSettings.setAdvancedSave(fileSaver.isAdvanced());
                userSettings.setDefaultSaveFormat(fileSaver.getFormat());
            }
        } catch (Exception ioe) {
            // Any exception turns into IO_ERROR after it is shown.
            saveResult = FileSaveResult.IO_ERROR;
            getErrorDisplay().error(ioe);
            return saveResult;
        } finally {
            endHourglass();
        }

        return saveResult;
    }

    private MPropertyContainer initMpcForSave() {
        // Null unless global GUI properties are to be saved; otherwise the set is tagged as coming
        // from the sketcher.
        MPropertyContainer mpc = getSaveGlobalGUIProperties() ? getGlobalGUIProperties() : null;

        if (mpc != null) {
            mpc.set("isSketcher", new MBooleanProp(true));
        }
        return mpc;
    }

    /**
     * Saves the specified molecule to the specified file.
     *
     * @param f
     *            the file to write
     * @param mol
     *            the molecule to be saved in that file
     * @param opts
     *            not used
     */
    public void saveMolfile(File f, Molecule mol, String opts) {
        setFile(f);
        // The molecule is in the editor before doSave runs, although setMol's view update is still
        // queued.
        setMol(mol);
        doSave();
    }

    /**
     * Prints the document in a background thread.
     */
    public void doPrint() {
        // The hourglass started here is ended by startPrint in its finally block, on the print
        // thread.
        beginHourglass();

        // Printing runs on a separate thread, so the event thread stays free while it runs.
        Thread thread = new Thread() {

            public void run() {
                startPrint();
            }
        };

        thread.start();
    }

    public void doCut() {
        beginHourglass();

        try {
            // Code 3 is cut: copy, then delete the selection.
            clipboardOp(3);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }

    public void doSelectAll() {
        synchronized (getMolPanelLock()) {
            // Switches to the last selection tool first, so the new selection is shown with a
            // selector active.
            pressButton();
            resetCurrentTool();
            // The select-all edit runs under the panel lock; menus are updated after the lock is
            // released.
            getEditor().edit(13);
            getCanvas().repaint();
        }

        updateSketcherMenus();
    }

    public void doInverseSelection() {
        synchronized (getMolPanelLock()) {
            // Same sequence as doSelectAll, with the editor inverting the selection.
            pressButton();
            resetCurrentTool();
            getEditor().inverseSelection();
            getCanvas().repaint();
        }

        updateSketcherMenus();
    }

    @Override
    public void execute(RunnableSketchCommand command) {
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            // Errors from the command are shown, not thrown.
            command.execute(context);
        } catch (Exception ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        // Controls, canvas, button preview and repaint are refreshed even after a failed command.
        executeHousekeeping();
    }

    @Override
    public void execute(CallableSketchCommand command) {
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            // The command returns a worker that runs against this panel and decides whether a
            // change event follows.
            final SketchCommandWorker worker = command.call(context);
            worker.run(this);
            if (worker.isFireChangeEvent()) {
                fireChangeEvent();
            }
        } catch (Exception ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        executeHousekeeping();
    }

    private void executeHousekeeping() {
        // Shared by both execute methods after every command.
        updateControls();
        updateCanvas();
        mbuttonfit();
        repaint();
    }

    public void doPlane3D() {
        resetMoveMode();
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    public void showCreateGroupDialog(int group_type) {
        // Opens the group dialog in the given mode for the given group type.
        GroupCreationDialog dialog = createGroupCreationDialog("create", group_type);
        dialog.showDialog();
    }

    public void showEditGroupDialog(Sgroup sgroup) {
        Sgroup sgroupToModify;

        // A data S-group that has a parent is edited through the parent group.
        if (sgroup.getSgroupType() == SgroupType.DATA && sgroup.getParentSgroup() != null) {
            sgroupToModify = sgroup.getParentSgroup();
        } else {
            sgroupToModify = sgroup;
        }
        GroupCreationDialog gcd = createGroupCreationDialog();
        gcd.setSgroup(sgroupToModify);
        gcd.showDialog();
    }

    public GroupCreationDialog createGroupCreationDialog(String mode, int groupType) {
        GroupCreationDialog dialog = createGroupCreationDialog();
        dialog.setGroupType(groupType);
        dialog.setMode(mode);
        return dialog;
    }

    private GroupCreationDialog createGroupCreationDialog() {
        // The dialog gets the disabled group types both in its constructor and through
        // setDisabledGroup.
        GroupCreationDialog dialog = new GroupCreationDialogImpl(this, getEditor(), getDisabledGroupTypes());
        // Opening registers the dialog window; closing clears the selection, unregisters it,
        // refreshes controls and turns off selection movement.
        dialog.addDialogListener(new DialogListener() {

            public void dialogShowing(JDialog dialog) {
                showWindow(dialog);
            }


            public void dialogClosing(JDialog dialog) {
                getEditor().unselect();
                closeGroupCreationDialog(dialog);
            }
        });
        dialog.setDisabledGroup(getDisabledGroupTypes());
        // Whether S-groups are validated on creation follows the user setting.
        dialog.validateOnCreation(getUserSettings().isvalidateSgroupsAtCreation());

        return dialog;
    }

    public void doFormat() {
        MObject[] objects;
        SelectionMolecule mol;

        // With a selection, the targets are the selected objects and the selection's main graph;
        // without one, all document objects and no molecule.
        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            mol = (SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph();

        } else {
            objects = getEditor().getMObjects();
            mol = null;
        }

        assert objects != null;

        // No objects: molecule format dialog.
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else if (mol != null && mol.isEmpty()) { // only objects selected
            // Objects only, with an empty selected molecule: object properties dialog; otherwise
            // the combined format dialog.
            showObjectPropertiesDialog(objects);
        } else {
            showFormatDialog(mol, objects);
        }
    }

    private void showFormatDialog(SelectionMolecule molForFormat, MObject[] objs) {
        beginHourglass();

        try {
            FormatDialog formatDialog = new FormatDialog(this, objs, molForFormat);
            formatDialog.show();
            repaint();
        } finally {
            endHourglass();
        }
    }

    public void showFormatMoleculeDialog(SelectionMolecule target) {
        beginHourglass();

        try {
            FormatMoleculeDialog formatMoleculeDialog = new FormatMoleculeDialog(this, target);
            formatMoleculeDialog.show();
            repaint();
        } finally {
            endHourglass();
        }
    }

    public void showAtomPropertyEditorDialog(MolAtom target) {
        PropertyEditorDialog aped = new AtomPropertyEditorDialog(this, target);
        aped.showDialog();
        repaint();
        // History gets an entry only when the dialog reports a change.
        if (aped.needHistorize()) {
            getEditor().historize(true);
        }
    }

    public void showBondPropertyEditorDialog(MolBond target) {
        PropertyEditorDialog bped = new BondPropertyEditorDialog(this, target);
        bped.showDialog();
        repaint();
        if (bped.needHistorize()) {
            getEditor().historize(true);
        }
    }

    public void showMoleculePropertyEditorDialog(Molecule target) {
        PropertyEditorDialog mped = new MoleculePropertyEditorDialog(this, target);
        mped.showDialog();
        repaint();
        if (mped.needHistorize()) {
            getEditor().historize(true);
        }
    }

    public void doMapAtoms(final int method) {
        beginHourglass();

        try {
            // The chosen mapping method runs as an editor edit code, followed by a second fixed
            // edit, then listeners hear the change.
            getEditor().edit(method);
            getEditor().edit(25);
            getCanvas().repaint();
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }

    public void doUnmapAtoms() {
        beginHourglass();

        try {
            getEditor().edit(26);
            getCanvas().repaint();

            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }

    public void doRlogic() {
        MolEditor med = getEditor();

        beginHourglass();

        try {
            // Built once and reused; later calls only give it the current molecule.
            if (rlogicDialog == null) {
                rlogicDialog = RlogicDialogBuilder.buildRlogicDialog(this, med.getMol());
            } else {
                rlogicDialog.setMol(med.getMol());
            }

            rlogicDialog.show();
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doOpenMSpace() {
        try {
            // Failures are shown rather than thrown.
            openMSpace();
        } catch (Exception th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }

    public void doDocumentSettings() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            // Edits the settings of the current document, with the canvas as context.
            DocumentSettings documentSettings = new DocumentSettings(this, sketchCanvas, med.getDocument());
            documentSettings.show();
        } finally {
            endHourglass();
        }
    }

    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    // Fits the selected page into the canvas.
    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }

    // Page navigation acts on the page settings of the current document.
    public void doPreviousPage() {
        MolEditor med = getEditor();
        previousPage(med.getDocument().getPageSettings());
    }

    public void doNextPage() {
        MolEditor med = getEditor();
        nextPage(med.getDocument().getPageSettings());
    }

    public void doFirstPage() {
        MolEditor med = getEditor();
        firstPage(med.getDocument().getPageSettings());
    }

    public void doLastPage() {
        MolEditor med = getEditor();
        lastPage(med.getDocument().getPageSettings());
    }

    // The dialog receives the document and this panel, which performs the jump.
    public void doGoToPageFromMenu() {
        MolEditor med = getEditor();
        IntegerDialog intDialog = new IntegerDialog();
        intDialog.setDocument(med.getDocument());
        intDialog.setSketchPanel(this);
        intDialog.show();
    }

    /**
     * Switches the panel between detached and attached mode.
     * @param s boolean state for setting the panel detach info.
     */
    public void doSetDetachMode(final boolean s) {
        synchronized (getMolPanelLock()) {
            setWinmode(s);

            setButtonmode(s);

            Container p = getParent();
            if (p != null) {
                p.validate();
            }

            // Listeners hear detachMode even though the detached field itself is not changed here.
            setDetached0(s);
        }
    }

    public boolean isSelectionTransformModeEnabled(int mode) {
	// Without a selection every mode, including -1, is disabled.
	if(!getEditor().hasSelection())
	    return false;
	// Selected points, counted from the selection document, decide which transforms make sense.
	int npts = MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc());
	int selectedNoStructureLabelCount = NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).size();
        // Translate needs one point or a selected no-structure label; pntAB(true) is called on the
        // editor as part of this check. Rotation modes 1 and 2 need more than one point and editor
        // support; -1 is always allowed.
        if(mode == 0){
	    getEditor().pntAB(true);
	    return npts>0 || selectedNoStructureLabelCount>0;
	}else if(mode == 1)
	    return npts>1 && getEditor().canTransformStructure();
	else if(mode == 2)
	    return npts>1 && getEditor().can3DRotateStructure();
	else if(mode == -1)
	    return true;
	return false;
    }

    // Maps the tool's move mode 1, 2 or 3 to selection mode 0, 1 or 2; every other move mode gives
    // -1.
    public int getSelectionTransformMode() {
	if(currentTool.getMoveMode() == 1)
	    return 0;
	else if(currentTool.getMoveMode() == 2)
	    return 1;
	else if(currentTool.getMoveMode() == 3)
	    return 2;
	return -1;
    }

    // Inverse of getSelectionTransformMode: selection mode i becomes move mode i + 1 and -1
    // becomes 0; other values are ignored.
    public void doSetSelectionMove(int i) {
        int moveMode;
        if (i == 0) {
            moveMode = 1;
        } else if(i == 1) {
            moveMode = 2;
        } else if(i == 2) {
            moveMode = 3;
	} else if(i == -1){
	    moveMode = 0;
        } else {
            return;
        }
	resetMoveMode();
	// Move mode 0 is set with false, every other mode with true.
	getEditor().setMoveMode(moveMode, moveMode != 0);
	sketchCanvas.repaint();
	fireChangeEvent(new SketchChangeEvent(this, 4));
    }

    // Mode 4 (free axis) is always allowed; every other mode needs 3D rotation of the selection,
    // and mode 5 (group axis) also needs more than one selected point and a rotatable group.
    public boolean isRotation3DTransformModeEnabled(int mode){
	if(mode == 4)
	    return true;
	if(!isSelectionTransformModeEnabled(2))
	    return false;
	
	if(mode == 5)
	    return MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc())>1 && can3DRotateGroup();
	return true;
    }

    private boolean can3DRotateGroup(){    
	if(!getEditor().hasSelection())
	    return false;	
	MoleculeGraph sel = getEditor().getSelectionDoc().getMainMoleculeGraph();	
	// The selection must form a single fragment.
	int fragCount = sel.getFragCount(1);
	if(fragCount>1)
	    return false;
	// One or two join atoms give an axis; a selection with no join atom or three of them does not
	// qualify.
	List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc());
	int na = al.size();
	return na == 1 || na == 2;
    }

    // The editor's rotation mode 0 to 5 passes through unchanged; any other value gives -1.
    public int getRotation3DTransformMode(){
	if(getEditor().get3DRotationMode() == 0)
	    return 0;
	else if(getEditor().get3DRotationMode() == 1)
	    return 1;
	else if(getEditor().get3DRotationMode() == 2)
	    return 2;
	else if(getEditor().get3DRotationMode() == 3)
	    return 3;
	else if(getEditor().get3DRotationMode() == 4)
	    return 4;
	else if(getEditor().get3DRotationMode() == 5)
	    return 5;
	return -1;
     }

    public void doSetSelection3DRotationMode(int mode){
	if(!isRotation3DTransformModeEnabled(mode))
	    return;
	int rot3DMode;
	// Arbitrary axis first tells the user how many join atoms already define the axis.
	if(mode == 0){
	    rot3DMode = 0;
	    showAxisChooserModeInformation(
		MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc()).size());
	}else if(mode == 1)
	    rot3DMode = 1;
	else if(mode == 2)
	    rot3DMode = 2;
	else if(mode == 3)
	    rot3DMode = 3;
	else if(mode == 4)
	    rot3DMode = 4;
	else if(mode == 5){
	    // Group axis asks the editor for an axis point; if it reports -1, the user picks a mode in
	    // a dialog, and a cancel there (-1) turns rotation off.
	    int nb = getEditor().setRotationAxisPoint();
	    if(nb == -1)
		rot3DMode = showAxisChooserDialog();
	    else
		rot3DMode = 5;
	}else if(mode == -1)
	    rot3DMode = -1;
	else
	    return;
	resetMoveMode();
	// Move mode 3 is the one doSetSelectionMove uses for 3D rotation; -1 returns to move mode 0.
	getEditor().setMoveMode(rot3DMode == -1 ? 0 : 3, rot3DMode != -1);
	// Both editor settings get true unless rotation is being switched off.
	getEditor().set3DRotationMode(rot3DMode, rot3DMode != -1);
	sketchCanvas.repaint();
	fireChangeEvent(new SketchChangeEvent(this, 6));
    }

    private void showAxisChooserModeInformation(int na){	
	// For three or more join atoms no message is shown.
	if(na == 0)
	    JOptionPane.showMessageDialog(this, 
				    "There is no joining atom in the selected part, therefor no axis is defined "+
				    "for the rotation.\nPlease define axis by selecting two atoms!");
	else if(na == 1)
	    JOptionPane.showMessageDialog(this, 
				    "There is one joining atom in the selected part, this is going to be the first point of the axis "+
				    "of the rotation.\nPlease define the second point of the axis by selecting an atom!");
	else if(na == 2)
	    JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, "+
				    "these are going to be the axis of the rotation.\nPlease start the rotation!");
    }

    private int showAxisChooserDialog(){
	final String message = RESOURCES.getString("rotate.axischooser.message");
	final String title = RESOURCES.getString("rotate.axischooser.title");
	// Option labels come from bundle keys ending in 0 to 4, and the chosen list index is returned
	// as the mode, so list order must stay equal to the mode numbers.
	final int[] rotmodes = new int[] {0, 1, 2, 3, 4};
	final List<String> options = new ArrayList<String>();
	for(int p=0;p<rotmodes.length;p++)
	    options.add(p,RESOURCES.getString("rotate.axischooser.optionName."+rotmodes[p]));
	AbstractDialog dialog = null;
	// With neither a parent dialog nor a parent frame no dialog is shown and -1 is returned.
	if(getParentDialog() !=null)
	    dialog = new RadioChooserDialog(message, options, getParentDialog(), title, true);
	else if(getParentFrame() !=null)
	    dialog = new RadioChooserDialog(message, options, getParentFrame(), title, true);
	if(dialog!=null){
	    dialog.open();
	    if(!dialog.isCanceled())
		return ((RadioChooserDialog)dialog).getSelectedIndex();
	}
	return -1;
    }

    @Override
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }

    // naming selects the variant started by doSourcename; both edit the whole document of cell 0.
    private void doSource(boolean naming) {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            editSource(med.getDocument(), 0, med.getPainter(), naming);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopy() {
        beginHourglass();
        try {
            // Code 1 is the default-format copy.
            clipboardOp(1);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            // Code 2 copies as SMILES.
            clipboardOp(2);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            // Code 4 lets the user pick the format in a dialog.
            clipboardOp(4);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAsOLEDirect() {
        beginHourglass();
        try {
            // Code 5 copies as an OLE object.
            clipboardOp(5);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // Whether to fit the view is decided before pasting, from the canvas being empty; only
            // then is pasted content fitted.
            boolean adjustScale = needsAdjustScale();
            clipboardOp(0);
            if (adjustScale) {
                adjustScale();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private boolean needsAdjustScale() {
        // True for a missing or empty molecule.
        return getEditor().getMol() == null || getEditor().getMol().isEmpty();
    }

    private void adjustScale() {
        final Runnable r = new Runnable() {

            public void run() {
                // R-group molecules keep the current scale.
                if (getEditor().getMol() instanceof RgMoleculeGraphIface
                        && ((RgMoleculeGraphIface) getEditor().getMol()).getRgroupCount() > 0) {
                    return;
                }
                Rectangle bounds = getEditor().getPainter().getBoundsFor(getEditor().getDocument());
                Dimension screen = sketchCanvas.getSize();
                // Rescales only when the document bounds exceed the canvas size in either
                // direction; the scale is recorded in history either way.
                if (bounds.width > screen.width || bounds.height > screen.height) {
                    scaleAndScrollToMolecule();
                }
                getEditor().saveScaleToHistory(getScale());
            }
        };

        // Runs on the event thread, directly or queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    @Override
    public void doRegenBonds() {
        // Regenerates bonds of cell 0, the only cell.
        regenBonds(0);
    }

    @Override
    public void doClean(int dim) {
        // Cleaning runs as a command, so failures are shown and housekeeping follows.
        CleanCommandParameters cleanParameters = CleanCommandParameters.createCleanParameters(this, dim, true);
        CleanCommand cmd = new CleanCommand(cleanParameters, isAutomaticReactionEnabled());
        execute(cmd);
    }

    @Override
    public void doClean2dWedgeBonds() {
        Molecule m = getMol();
        // Cleans wedge bonds of the current molecule in cell 0.
        clean2dWedgeBonds(0, m);
    }

    @Override
    public void doResetView() {
        MolEditor med = getEditor();
        MDocument document = med.getDocument();
        int selectedPage = 0;
        // In multipage documents fitting can change the selected page, so the page is remembered,
        // restored and fitted again.
        if (med.isMultipageEnabled()) {
            selectedPage = document.getPageSettings().getSelectedPage();
        }
        MolPainter painter = med.getPainter();
        painter.resetMolPainter();
        // Applying the current tool again binds it to the reset painter.
        setTool(currentTool, false, false);
        if (med.isMultipageEnabled()) {
            fitPage(document.getPageSettings());
            document.getPageSettings().setSelectedPage(selectedPage);
            fitPage(document.getPageSettings());
        }
        resetCanvas();
    }

    @Override
    public void doSaveImage() {
        try {
            // Saves only after the user chose a file; running out of memory gets its own message.
            if (showSaveImageFileChooser()) {
                saveImage(0);
            }
        } catch (OutOfMemoryError ome) {
            getErrorDisplay().error("The JVM has run out of memory. Try to lower scale.", ome);
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }

    // Cell index is ignored; the image always shows the current molecule.
    @Override
    protected Molecule getMolForImage(int cellindex) {
        return getMol();
    }

    @Override
    protected Properties getMergedProperties(int cellindex) {
        Rectangle r = getCanvas().getPainter().getBoundsFor(getMol().getDocument());
        boolean tmp = getSaveGlobalGUIProperties();
        // A copy of the user settings carries the painter's current scale and margin, so the
        // exported image matches the canvas.
        setSaveGlobalGUIProperties(true); // Because of getGlobalGUIProperties();        
        UserSettings us = new UserSettings(getUserSettings());
        us.setProperty("imageScale", String.valueOf(getCanvas().getPainter().getScale()));
        us.setProperty("marginSize", String.valueOf(getCanvas().getPainter().getCommon().getMarginSize()));
        Properties p = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);
        setSaveGlobalGUIProperties(tmp);
        return p;
    }

    public void doInsertName() {
        MDocument doc = getMol().getDocument();
        int no = doc.getObjectCount();
        MNameTextBox textBox = null;
        // Reuses the first name box in the document, or creates one aligned to the molecule.
        for (int i = 0; i < no && textBox == null; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox) {
                textBox = (MNameTextBox) o;
            }
        }
        if (textBox == null) {
            textBox = new MNameTextBox();
            textBox.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null, getEditor().getMol(), textBox);
            doc.addObject(textBox);
        }
        // The name text and the box width are refreshed, then a history entry is recorded.
        getEditor().updateName(getMol());
        updateNameBox();
        getEditor().historize(false);
        sketchCanvas.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        beginHourglass();
        try {
            String cmd = ev.getActionCommand();
            cmd = (cmd != null) ? cmd : "";
            // Plugin commands start with plugin_; events from the save timer carry no such prefix,
            // so the source check identifies them.
            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else if (ev.getSource() == configurationSaveTimer) {
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void openMSpace() throws Exception {
        // The viewer is loaded by class name and linked to this panel through callbacks.
        CallbackIface msw = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");
        Window mspaceViewer = getMSpaceViewer(msw);
        msw.callback("setSketchPanel", this);
        mspaceViewer.setVisible(true);
        Molecule mol = getEditor().getMol().clone();
        // The viewer receives a clone of the molecule; an Exception returned by the callback is
        // rethrown and shown by doOpenMSpace.
        Object o1 = msw.callback("addMoleculeToEmptyCell", mol);
        if (o1 != null && o1 instanceof Exception) {
            throw (Exception) o1;
        }
    }

    public void doGenerics() {
        beginHourglass();
        try {
            // The factory binds the dialog to this panel before showing it.
            DialogFactory<GenericGroupsDialog> df = new GenericsDialogFactoryImpl();
            df.setSketchPanel(this);
            df.showDialog();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void loadAbbrevGroups() {
        // Nothing to do without storage or with abbreviation loading disabled.
        if (abbrevgroupStorage == null || !isAbbrevGroupLoadingEnabled()) {
            return;
        }


        // A preload already started is waited for, and the method returns without adding another
        // listener.
        if (abbrevgroupStorage.isPreloadingStarted()) {
            try {
                abbrevgroupStorage.joinPreload();
            } catch (InterruptedException ex) {
                return;
            }
            return;
        }
        final SketchPanel panel = this;
        // When loading ends, keyboard input receives the groups and listeners get a change event
        // with code 3.
        abbrevgroupStorage.addProgressListener(new ProgressAdapter() {

            public void progressFinished() {
                // keyboardInput is transient and may be null after deserialization.
                if (keyboardInput == null) {
                    createKeyBoardInput();
                }
                keyboardInput.setAbbrevGroups(abbrevgroupStorage);

                fireChangeEvent(new SketchChangeEvent(panel, 3));
            }
        });
        abbrevgroupStorage.prepareLoading();
        abbrevgroupStorage.startPreload();
    }

    public void doAbbrevGroups() {
        beginHourglass();
        try {
            DialogFactory<AbbrevGroupsDialog> df = new AbbrevGroupsDialogFactoryImpl();
            df.setSketchPanel(this);
            AbbrevGroupsDialog agd = df.createDialog();
            // Names are listed only when storage exists.
            if(abbrevgroupStorage!=null)
                agd.setNames(abbrevgroupStorage.getAbbreviationNames().toArray(new String[0]));
            agd.open();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void initUserTemplates() {
        if (keyboardInput == null) {
            createKeyBoardInput();
        }
        // The thread runs setUsrAbbrevGroups, which takes the storage lock and waits for any
        // preload before adding the template molecules.
        Thread initUserTemplatesThread = new Thread() {

            public void run() {
                setUsrAbbrevGroups(templateHandler.getMoleculesWithAbbreviations());
            }
        };
        initUserTemplatesThread.start();

    }

    private void createKeyBoardInput() {
        // A cleared key buffer repaints the panel, so typed-ahead labels disappear from the
        // canvas.
        keyboardInput = new KeyboardInput(
                this,
                new KeyboardInput.KeyBufferListener() {

                    public void keyBufferCleared() {
                        repaint();
                    }
                });
    }

    /**
     * Enables to activate an abbreviation gorup by name and put the
     * structure into edit mode
     * @param s name of the abbreviation group
     */
    public void selectAbbrevGroup(String s) {
        // Without storage the call does nothing.
        if (abbrevgroupStorage == null) {
            return;
        }
        synchronized (abbrevgroupStorageLock) {
            Molecule m = abbrevgroupStorage.getAbbrevGroup(s);
            // An unknown name only restores the default color set of the current piece.
            if (m == null) {
                ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
                return;
            }
            MolEditor medit = getEditor();
            // The group is expanded to find its center, contracted again, its first atom put at
            // the origin, and then moved to the pointer position.
            m.expandSgroups();
            DPoint3 p = m.calcCenter();
            m.moveTo(p);
            m.setLocation(new DPoint3(0, 0, 0));
            m.contractSgroups();
            m.getAtom(0).setXYZ(0, 0, 0);
            m.moveTo(medit.getPointerPos());

            // The prepared group becomes the molecule of a new tool, pressed as if chosen from a
            // button, and the periodic system dialog closes.
            EditorTool so = SketchModeFactory.create(m,
                    medit, this);
            pressButton(so, false);
            setPeriodicSystemVisible(false);
        }

    }

    /**
     * Enables to get a structure of the specified abbreviation group by its name.
     * @param name The name of the abbreviation group.
     * @return The structure of the abbreviation group or null.
     */
    public Molecule getAbbrevGroup(String name) {
        // Locks the class first and then the storage lock, in that order.
        synchronized (SketchPanel.class) {
            if (abbrevgroupStorage == null) {
                return null;
            }
            synchronized (abbrevgroupStorageLock) {
                return abbrevgroupStorage.getAbbrevGroup(name);
            }
        }
    }

    // Scrolls down by half the canvas height, or less near the end. Example: canvas 400 high, view
    // bottom at 1000, bounds ending at 900 so the limit is 1100: 1000 + 200 passes 1100, so 100
    // goes to scrollTo instead of 200.
    void pageDown() {
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();
        p.y += d.getHeight();

	MolEditor med = getEditor();
	Rectangle2D t;
	// Multipage documents use the bounds of all pages, others the molecule bounds.
	if (med.isMultipageEnabled())
	    t = med.calcMultipageBoundingRectangle();
	else
	    t = med.calcMolBoundingRectangle();
        int ymax = (int)(t.getY()+d.height/2+t.getHeight());

        if (p.y+d.getHeight()/2.0 < ymax)
            scrollTo(0, (int)(d.getHeight()/2.0));
        else
            scrollTo(0, ymax-p.y);

        sketchCanvas.repaint();
    }

    // Mirror of pageDown: scrolls up by half the canvas height, or only to half a canvas above the
    // top of the bounds.
    void pageUp() {
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();

	MolEditor med = getEditor();
	Rectangle2D t;
	if (med.isMultipageEnabled())
	    t = med.calcMultipageBoundingRectangle();
	else
	    t = med.calcMolBoundingRectangle();
	// The lower limit lies half a canvas above the top of the bounds.
	int ymin = (int)(t.getY()-d.height/2);

        if (p.y-d.getHeight()/2.0 > ymin)
            scrollTo(0, (int)(-d.getHeight()/2.0));
        else
            scrollTo(0, ymin-p.y);

        sketchCanvas.repaint();
    }

    // The painter centers the molecule from the next paint on.
    public void centralizeMoleculeDisplay() {
        getEditor().getPainter().setCentralized(true);
    }

    // Pushes the canvas preferred size into the editor corner and the multipage layout, refreshes
    // the status bar, and drops cached atom-mapping label positions.
    public void updateCanvas() {
        Dimension d = sketchCanvas.getPreferredSize();
        editor.getContext().updateEditorCorner(d);
        editor.updateMultipage(d);
	updateStatusBarConditionally();
        AtomMappingPositionCalculator.clearCache();

        // The button painter's label register is reset as well, when it exists.
        if (mpainter != null) {
            mpainter.resetLabelRegister();
        }

        LOG.debug("TransformMatrix: {}", sketchCanvas.getPainter().getTransformations().getTransformMatrix());
    }

    // Keeps the molecule at the same screen spot after a size change by scrolling by the move of
    // its center.
    private void updateCanvas(Point2D origMolCenter) {
        updateCanvas();
        Point2D molCenter = calcMoleculeDocumentCenter();
        scrollBy((int)(molCenter.getX() - origMolCenter.getX()), (int)(molCenter.getY() - origMolCenter.getY()) );
    }

    // Center of the document's screen bounds.
    private Point2D calcMoleculeDocumentCenter() {
        Rectangle boundRect = editor.getPainter().getBoundsFor(editor.getDocument());
        Point2D molCenter = new Point2D.Double(boundRect.getX() + boundRect.getWidth()/2., boundRect.getY() + boundRect.getHeight()/2.);
        return molCenter;
    }

    // Sets the viewport center to the given point.
    void scrollTo(int dx, int dy) {
        scrollPane.setCenter(new Point2D.Double(dx, dy));
    }

    // Moves the current viewport center by the offsets.
    void scrollBy(int dx, int dy) {
        Point2D center = scrollPane.getViewportCenter();
        center.setLocation(center.getX() + dx, center.getY() + dy);
        scrollPane.setCenter(center);
    }

    // Docks the named toolbar and lays the panel out again.
    public void dockPositionable(String id) {
        dockPane.dockToolBar(id);
        validate();
    }

    public void hidePositionable(String id) {
        dockPane.hideToolBar(id);
        validate();
    }

    public boolean isDetached() {
        return detached;
    }

    // False both without a dialog and with a hidden one.
    public boolean isPeriodicSystemVisible() {
        return periodicSystemDialog != null && periodicSystemDialog.isVisible();
    }

    public boolean isPeriodicSystemEnabled() {
        return periodicSystemEnabled;
    }

    // Disabling closes an open dialog first; moreEnabled listeners hear the change.
    private void setPeriodicSystemEnabled(boolean enabled) {
        if (!enabled) {
            setPeriodicSystemVisible(false);
        }
        boolean oldValue = isPeriodicSystemEnabled();
        periodicSystemEnabled = enabled;
        firePropertyChange("moreEnabled", oldValue, isPeriodicSystemEnabled());
    }

    /**
     * control the periodic system window
     */
    public void setPeriodicSystemVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            // Nothing to do when the dialog is already in the requested state.
            if (isPeriodicSystemVisible() == v) {
                return;
            }
            openPeriodicSystem(v);
        }
    }

    /**
     * open or close the periodic system window, creating it on first opening
     */
    private void openPeriodicSystem(boolean visible) {
        // Created on first show and loaded with the current piece; a window listener forgets it
        // when it closes, so the next show builds a new one.
        if (periodicSystemDialog == null && visible) {
            beginHourglass();
            try {
                DialogFactory<PeriodicSystemDialog> factory = new PeriodicSystemDialogFactoryImpl();
                factory.setSketchPanel(this);

                periodicSystemDialog = factory.createDialog();
                periodicSystemDialog.open();
                // The dialog shows the current piece from its first opening.
                periodicSystemDialog.setMolecule(getPiece());

                periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        if (e.getID() == HierarchyEvent.SHOWING_CHANGED && !isShowing()) {
                            periodicSystemDialog.close();
                            periodicSystemDialog = null;
                        }
                    }
                });

                periodicSystemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        periodicSystemDialog = null;
                    }
                });
            } catch (SecurityException e) {
                LOG.error("openPeriodicSystem SecurityException", e);
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
        }

        // For an existing dialog, showing also reloads the current piece.
        if (periodicSystemDialog != null) {
            if (visible) {
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());
            } else {
                periodicSystemDialog.close();
            }
        }
    }

    private void resetMoveMode() {
        int opts0 = getDispopts();
        // clear the move mode bits
        opts0 &= ~0x38;
        setDispopts(opts0, false, true);
    }

    void pressButton() {
        // Switches back to the last selection tool, keeping the periodic system dialog in step.
        pressButton(getLastSelectSM(), false);
    }

    // Only molecules the editor allows are accepted; otherwise nothing changes.
    void pressButton(EditorTool sm, boolean nomore) {
        synchronized (getMolPanelLock()) {
            Molecule mol = sm.getMol();
            if (getEditor().isAllowed(mol)) {
                // nomore true leaves the periodic system dialog untouched.
                if (!nomore && periodicSystemDialog != null) {
                    periodicSystemDialog.setMolecule(mol);
                }
                EditorTool prev = currentTool;
                boolean hasSelection = getEditor().hasSelection();
                setTool(sm);
                // Pressing the rubber with a selection under a selector deletes the selection in
                // setTool, then returns straight to the previous selector.
                if (currentTool != prev
                    && sm.isRubber()
                    && hasSelection
                    && prev.isSelector()) {
                    setSketchMode(prev, false, false, false, false);
                }
            }
        }
    }

    // Fits the button preview: bounds from the current molecule, largest scale that fits the
    // button area, capped by buttonMaxScale when positive. Example: fit scale 3.5 with a cap of 2
    // gives 2.
    private void mbuttonfit() {
        synchronized (getMolPanelLock()) {
            if (mbutton != null) {
                Molecule m = getEditor().getMol();

                Container p = mbutton.getParent();
                if (p != null) {
                    mpainter.setBoundsFor(m, false);

                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    if (buttonMaxScale > 0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }

                // A rotation step of π/12, or 15 degrees, is set on the button.
                mbutton.setRotDiff(Math.PI/12);
                mbutton.setMol(m);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }
            // The status bar is refreshed even without a button.
            updateStatusBarConditionally();
        }
    }

    public void doDragging(int x, int y) {
        // Records the drag pointer on the canvas.
        sketchCanvas.setDraggedPointer(x, y);
    }

    private void ctrlOptDrag(int x, int y) {
        PointedObject po = getEditor().getPointedObject();
        Molecule mol = null;
        // A Ctrl drag (Option drag on macOS) starts a copy: with a draggable selection the
        // selection itself, otherwise a pointed atom, bond or graphical object copied into a new
        // molecule.
        if (getEditor().hasSelection() && maybeDnDDrag() || po != null && po instanceof AtomPO
                || po != null && po instanceof BondPO || po != null && po instanceof MObjectPO) {
            EditorTool sm = null;

            // maybeDnDDrag decides whether the selection itself is dragged.
            if (getEditor().hasSelection() && maybeDnDDrag()) {
                mol = getEditor().getMolSelection();
                sm = SketchModeFactory.create(mol, getEditor(), this);
            } else if (po != null && po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                MolAtom ma = a.clone();
                // The cloned atom is valence checked with local aromatic checking off when its
                // parent has valence checking enabled.
                if (ma.getParent() != null && ma.getParent().isValenceCheckEnabled()) {
                    ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                    builder.setLocalAromaticChecking(false);
                    ma.getParent().setValenceCheckOptions(builder.build());
                    ma.valenceCheck();
                }
                mol = new Molecule(null, ma);
                sm = new MoleculeSM(getEditor(), this, mol, null);
            } else if (po != null && po instanceof BondPO) {
                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();
                // The new molecule holds the pointed bond and its two atoms.
                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);
                sm = new MoleculeSM(getEditor(), this, mol, null);
            } else if (po != null && po instanceof MObjectPO) {
                MObject o = ((MObjectPO) po).getMObject();
                // Handles of rectangles and lines stand for their owning shape.
                if (o instanceof MRectanglePoint) {
                    o = ((MRectanglePoint) o).getParentRect();
                } else if (o instanceof MMidPoint) {
                    o = ((MMidPoint) o).getParentLine();
                } else if (o instanceof MPoint) {
                    // For other points, the first document object they are a child of is used; a
                    // point with no owner ends the drag.
                    MObject myolist = null;
                    List<MObject> list = getEditor().getDocument().getAllObjects();
                    for (int i = 0; i < list.size() && myolist == null; i++) {
                        myolist = o.isChildOf(list.get(i)) ? list.get(i) : null;
                    }
                    if (myolist == null) {
                        return;
                    }
                    o = myolist;
                }
                // Extra objects of the document are not copied.
                if (getEditor().getDocument().isExtraObject(o)) {
                    return;
                }
                // Highlight, dragged object and focus are cleared before the object is cloned.
                getEditor().getDocument().unhighlightAll();
                getEditor().getDocument().setDraggedObject(null);
                getEditor().getDocument().setFocus(null);

                // The clone goes into a new document built around an empty molecule, and a tool
                // places it.
                MObject mo = o.clone();
                mol = new Molecule();
                MDocument mdoc = new MDocument(mol);
                mdoc.addObject(mo);
                sm = new MoleculeSM(getEditor(), this, mol, null);
            }

            MDocument doc = mol != null ? mol.getDocument() : null;
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                DPoint3 p;
                // Objects are placed at the pointer; atoms, bonds and selections take the center
                // of their document or molecule.
                if (po instanceof MObjectPO) {
                    p = getEditor().getPainter().calcMolP(x, y);
                } else {
                    p = doc != null ? doc.calcCenter() : mol.calcCenter();
                }
                mol.setLocation(p);
            }
            // The pointed object is forgotten, then setTool and pressButton both apply the tool;
            // pressButton also checks the editor accepts the molecule.
            getEditor().setPointedObject(null);
            setTool(sm);
            pressButton(sm, false);
        }
    }

    void changeDim() {
        // Toggles between 2D and 3D.
        if (getCleanDim() == 2) {
            changeDimTo3D();
        } else {
            changeDimTo2D();
        }
    }

    private void changeDimTo2D() {
        //check if molecule has 3D coordinates, if so confirm cleaning
        Molecule m = getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();
        // Any atom with nonzero z counts as real 3D content.
        boolean isTrue3d = false;
        for (int i = 0; i < umol.getAtomCount() && !isTrue3d; i++) {
            MolAtom a = umol.getAtom(i);
            isTrue3d = a.getZ() != 0;
        }
        // With 3D content the user chooses between cleaning in 2D and only setting the dimension
        // to 2; a flat molecule is always cleaned in 2D.
        if (isTrue3d) {
            int r = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            if (r == JOptionPane.YES_OPTION) {
                doClean(2);
            } else {            //otherwise just change dimension
                m.setDim(2);
                setCleanDim(2);
            }
        } else {
            doClean(2);
        }
    }

    private void changeDimTo3D() {
        //check if molecule has stereo information, if so confirm cleaning
        Molecule m = getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();

        int i = 0;
        // Any atom with nonzero chirality counts as stereo information.
        boolean hasStereoInformation = false;
        for (; i < umol.getAtomCount() && !hasStereoInformation; i++) {
            hasStereoInformation = umol.getChirality(i) != 0;
        }
        // r starts as NO, so a molecule without stereo just switches to 3D without a question.
        int r = JOptionPane.NO_OPTION;
        if (hasStereoInformation) {
            r = JOptionPane.showConfirmDialog(this, "Switching to 3D mode might remove stereo informations on the molecule, if not cleaned.\nDo you want to clean it?", "Clean in 3D?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        }

        // YES cleans in 3D, NO only sets the dimension, and CANCEL leaves everything as it is.
        if (r == JOptionPane.YES_OPTION) {
            setCleanDim(3);
            doClean(3);
        } else if (r == JOptionPane.NO_OPTION) {
            m.setDim(3);
            setCleanDim(3);
        }
    }

    // True when no frame exists yet, or while this panel is the frame's content pane.
    public boolean getWinmode() {
        if (mframe != null) {
            return (mframe.getContentPane() == this);
        }

        return true;
    }

    public void setWinmode(boolean x) {
        synchronized (getMolPanelLock()) {
            boolean old;
            if (mframe != null) {
                old = (mframe.getContentPane() == this);
            } else {
                old = true;
            }

            // Close stays enabled in both directions; leaving window mode also closes the periodic
            // system dialog and hides the frame.
            if (x == true) {
                setCloseEnabled(true);
            } else {
                setPeriodicSystemVisible(false);
                if (mframe != null) {
                    hideWindow(mframe);
                }
                setCloseEnabled(true);
            }
            changeListeners.firePropertyChange("winmode", old, x);
            // With auto scale the molecule is refit after the switch.
            if (autoScale) {
                scaleAndScrollToMolecule();
            }
        }
    }

    @Override
    public boolean molLoaderFinished(MolLoader loader) {

        // Loaders handled by the superclass end here.
        if (super.molLoaderFinished(loader)) {
            endHourglass();
            return true;
        }
        long id = loader.getId();
        // Ids from 196608 up to, but not including, 262144 finish without using their molecules.
        if (id >= 196608L && id < 262144L) {
            endHourglass();
            return false;
        }

        Molecule[] mols = loader.getMols();
        if (mols != null && mols.length >= 1) {
            // Id 131072 turns the first molecule into a tool for placing it; any other id replaces
            // the document. Only the first molecule is used.
            if (id == 131072L) {
                EditorTool sm = SketchModeFactory.create(mols[0], getEditor(), this);
                setSketchMode(sm, false, false, false, true);
            } else {
                setMol(mols[0]);
            }
        }
        // The loader's molecules are cleared once used.
        loader.clear();
        endHourglass();
        return false;

    }

    @Override
    public Object callback(String method, Object arg) {
        Object ret = super.callback(method, arg);

        // A non-null answer from the superclass wins.
        if (ret != null) {
            return ret;
        }

        // getMol returns a clone with its document, with its groups marked expanded.
        if ("getMol".equals(method)) {
            Molecule m = getMol().cloneMoleculeWithDocument();
            GUIContracter.setExpanded(m);
            return m;
        }
        if ("getSketchPanel".equals(method)) {
            return this;
        }
        if ("keyBufferCleared".equals(method)) {
            repaint();
            return null;
        }
        return null;
    }

    // True when no popup is open and the tool is in move mode 1, or in mode 0 with fragment
    // translation on, while fragment rotation is off and the tool is not scaling.
    public boolean maybeDnDDrag() {
        return !sketchCanvas.popupVisible() && currentTool != null
                && (currentTool.getMoveMode() == 1
                || currentTool.isCurrentFragmentTranslationEnabled() && currentTool.getMoveMode() == 0)
                && !currentTool.isCurrentFragmentRotationEnabled()
                && !(currentTool instanceof StructureScaleSM);
    }

    public void removeUsrAbbrevGroup(String name) {
        synchronized (abbrevgroupStorageLock) {
            abbrevgroupStorage.remove(name);
        }
    }

    public void setUsrAbbrevGroups(Molecule[] mols) {
        synchronized (abbrevgroupStorageLock) {
            // A started preload is waited for before adding, all under the storage lock; an
            // interrupted wait is logged and adding continues.
            if (abbrevgroupStorage.isPreloadingStarted()) {
                try {
                    abbrevgroupStorage.joinPreload();
                } catch (InterruptedException e) {
                    LOG.warn("not interesting", e);
                }
            }
            for (Molecule mol : mols) {
                abbrevgroupStorage.addMolecule(mol);
            }
        }
    }

    // An empty result clears the canvas.
    @Override
    public void molLoaded(final int idx, final Molecule... mols) {
        setMol(mols.length > 0 ? mols[0] : null);
    }

    private void makeMyFrame() {
        // The frame is created once; its root pane takes the menus, and the frame reports closing
        // to this panel.
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }

        // Sets detached and fires detachMode only on a change.
        setDetached(true);

        // Winmode listeners see getWinmode before and after the content pane is replaced.
        boolean oldValue = getWinmode();
        mframe.setContentPane(this);
        if (changeListeners != null) {
            changeListeners.firePropertyChange("winmode", oldValue, getWinmode());
        }
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object src = ev.getSource();
        Component comp = src instanceof Component ? (Component) src : null;
        // ancestor events for the button resize it to its container and refit the preview.
        if (comp != null && name.equals("ancestor")) {
            Container p = comp.getParent();
            if (p != null && comp == mbutton) {
                synchronized (getMolPanelLock()) {
                    Dimension d = p.getSize();
                    mbutton.setReqSize(d);
                    mbuttonfit();
                    p.validate();
                }
            }
        } else {
            switch (name) {
                // The value is an RS_OPTIONS entry, searched from the end, or its index written as
                // text.
                case "chiralitySupport":
                    int v = -1;
                    for (int i = RS_OPTIONS.length - 1; i >= 0 && v == -1; i--) {
                        if (RS_OPTIONS[i].equals(value)) {
                            v = i;
                        }
                    }

                    // Text that is not a number returns from the whole method, skipping the
                    // user-settings handling below.
                    if (v == -1) {
                        try {
                            v = Integer.valueOf(value.toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }

                    // Only the button painter's common is updated here.
                    MolPainter p = mpainter;
                    if (p != null) {
                        p.getCommon().setChiralitySupport(v);
                    }
                    break;

                // Same rule as molInit: only withAtom deletes terminal atoms along with the bond.
                case "terminalBondDeletionStyle":
                    getEditor().setDeleteRemovesTerminalAtoms(value.equals("withAtom"));
                    break;

                case "toolbarFloatable":
                    if (guiModule != null) {
                        guiModule.setToolbarFloatable(isTrue(userSettings.getProperty("toolbarFloatable")));
                    }
                    break;

                // Switching to 3D with a non-selector tool, or with a selection without bonds,
                // presses a bond tool once and then the previous tool again unless it was a bond
                // tool.
                case "dimension":
                    if (Integer.valueOf(value.toString()) == 3) {
                        EditorTool sm = currentTool;
                        if (!(sm instanceof AbstractSelectSM) ||
                                getEditor().getSelectionDoc().getMainMoleculeGraph() == null ||
                                getEditor().getSelectionDoc().getMainMoleculeGraph().getBondCount() == 0) {
                            EditorTool bondSketchMode = new BondSM(getEditor(), this, BondSM.createBond(1));
                            pressButton(bondSketchMode, false);
                            if (!(sm instanceof BondSM)) {
                                pressButton(sm, false);
                            }
                        }
                    } else if (Integer.valueOf(value.toString()) == 2) {
                        // Switching to 2D only notifies listeners, with code 5.
                        fireChangeEvent(new SketchChangeEvent(this, 5));
                    }
                    break;

                // On each molecule change the analysis box is updated, or removed when the
                // document is empty or contains a no-structure element; the insert action's
                // enabled state follows the same test.
                case "mol":
                    boolean enable = canEnableInsertAnalysisBoxAction();
                    getInsertAnalysisBoxAction().setEnabled(enable);
                    AbstractAnalysisBoxCommand cmd = enable ? createUpdateAnalysisBoxCommand() : new RemoveAnalysisBoxCommand();
                    execute(cmd);
                    break;
                // After an R-group is created, fixReaction runs on the current molecule with the
                // automatic reaction setting.
                case "rgroupCreated":
                    ReactionEditUtils.fixReaction(
                            getMol(),
                            painterCommon.isAutomaticReactionEnabled(),
                            getEditor());
                    break;
                // A successful drop has a non-null new value; the molecule is then reaction-fixed
                // and set again.
                case "dropComplete":
                    boolean dropWasSuccessful = value != null;
                    if (dropWasSuccessful) {
                        Molecule fixedReaction = ReactionEditUtils.fixReaction(getMol(), true, getEditor());
                        setMol(fixedReaction);
                    }
                    break;
                // The new value also switches reaction support in the editor before the molecule
                // is fixed.
                case "automaticReactionEnabled":
                    boolean newValue = (boolean) value;
                    getEditor().setReactionSupported(newValue);
                    ReactionEditUtils.fixReaction(getMol(), isAutomaticReactionEnabled(), getEditor());
                    break;
            }
        }

        // Changes made in user settings are applied to the panel.
        if (src == userSettings) {
            if (name.equals("autoCheckStructure")) {
                // Runs in both directions: enabling marks problems, disabling clears the marks.
                setAutoCheckStructure(userSettings.isAutoCheckStructure());
                checkStructure();
            } else if (name.equals("moreEnabled")) {
                setPeriodicSystemEnabled(Boolean.parseBoolean(userSettings.getProperty("moreEnabled")));
            } else if (name.equals("sketchAnyBond")) {
                setSketchAnyBond(userSettings.getProperty("sketchAnyBond"));
            } else if (name.equals("sketchCarbonVisibility")) {
                setCarbonVisibility(userSettings.getProperty("sketchCarbonVisibility"));
            } else if (name.equals("sketchColorScheme")) {
                setColorScheme(userSettings.getProperty("sketchColorScheme"));
            } else if (name.equals("sketchImplicitH")) {
                setSketchImplicitH(userSettings.getSketchImplicitH());
            } else if (name.equals("sketchLoadWorkingDir")) {
                // no action needed
            } else if (name.equals("sketchMolbg2d")) {
                String sketchMolbg2dProp = userSettings.getProperty("sketchMolbg2d");
                if (sketchMolbg2dProp != null) {
                    setSketchMolbg2d(ColorParser.parseColor(sketchMolbg2dProp));
                    doBg(ColorParser.parseColor(sketchMolbg2dProp));
                }
            } else if (name.equals("sketchMolbg3d")) {
                String sketchMolbg3dProp = userSettings.getProperty("sketchMolbg3d");
                if (sketchMolbg3dProp != null) {
                    setSketchMolbg3d(ColorParser.parseColor(sketchMolbg3dProp));
                }
            } else if (name.equals("sketchRendering2d")) {
                setSketchRendering2d(userSettings.getProperty("sketchRendering2d"));
            } else if (name.equals("sketchRendering3d")) {
                setSketchRendering3d(userSettings.getProperty("sketchRendering3d"));
            } else if (name.equals("sketchSaveWorkingDir")) {
                // no action needed
            } else if (name.equals("transferButtonVisible")) {
                setTransferButtonVisible(Boolean.parseBoolean(userSettings.getProperty("transferButtonVisible")));
            } else if (name.equals("sketchGridVisible")) {
                setGridVisible(userSettings.isGridVisible());
            }
            // After any settings change, selection handles are recomputed once the canvas exists.
            if (sketchCanvas != null) {
                getEditor().updateSelectionHPoints();
            }
        }
    }

    // True for a non-empty document without no-structure elements.
    private boolean canEnableInsertAnalysisBoxAction() {
        MDocument d = getEditor().getDocument();
        return !d.isEmpty() && !MoleculeRelatedUtilities.containsNoStructureElement(d);
    }

    // The analysis box shows the terms chosen in user settings.
    private UpdateAnalysisBoxCommand createUpdateAnalysisBoxCommand() {
        String termSettings = userSettings.getAnalysisBoxTerms();
        return new UpdateAnalysisBoxCommand(termSettings);
    }

    public MolButton getMButton() {
        return mbutton;
    }

    public void setMol(Molecule mol) {
        // Public entry: no extra step before history is recorded.
        setMol(mol, () -> { });
    }

    private void setMol(Molecule mol, Runnable preHistorize) {
        // Before the panel has an ancestor the argument is also kept, so ancestorAdded can set it
        // once layout exists.
        if (!componentAdded) {
            initMolecule = mol;
        }
        Molecule m = mol;
        // Null gives an empty molecule.
        if (m == null) {
            m = new Molecule();
        } else {
            // The editor receives mol.clone(), or, for a molecule inside a document, the
            // document's cloneMainMolecule result.
            m = mol.getDocument() == null ? mol.clone() : mol.getDocument().cloneMainMolecule();
        }

        // A molecule without document gets a new one, so doSetMol always has a document.
        MDocument doc = m.getDocument() == null ? new MDocument(m) : m.getDocument();

        // Full valence check, panel settings and charge display fixes are applied to the molecule
        // before the editor takes it.
        ValenceUtil.applyFullValenceCheck(m);
        applySettings(m);

        fixAtomChargeForDisplay(m);

        MolEditor med = getEditor();
        // preHistorize runs inside the editor's setMol; setMoleculeFromFile passes
        // fireMoleculeFileOpened here.
        med.setMol(m, preHistorize);

        // The R/S setting is checked against the new molecule and turned off if its descriptors
        // take too long.
        handleRS(getChiralitySupport());

        // View work is queued on the event thread; setMol itself may be called from loader
        // threads.
        SwingUtilities.invokeLater(() -> doSetMol(doc));
    }

    // The tool is reset before the view changes.
    private void doSetMol(MDocument doc) {
        resetCurrentTool();
        // A saved scale is used only when the document has one and zoom saving is enabled; it is
        // corrected for the screen resolution.
        if (doc.properties().getObject("scale") != null && userSettings.getSaveLoadZoomFactorToMRV()) {
            setScale(MolPainterCommon.correctWithScreenResolution(((Double) doc.properties().getObject("scale"))));
        }

        // The canvas is refreshed before bounds are read, and the clean dimension follows the
        // primary molecule.
        updateCanvas();
        Molecule mol = doc.getPrimaryMolecule();
        setCleanDim(mol.getDim());
        updateControls();
        mbuttonfit();

        Rectangle2D r = getCurrentMoleculeBounds();
        // The canvas grows only once in a hierarchy; bounds are read again if it did.
        if (componentAdded && increaseCanvasIfNeeded(r)) {
            r = getCurrentMoleculeBounds();
        }

        MolEditor med = getEditor();
        // View choice: auto scale fits the molecule, multipage shows page 1 fitted, R-group
        // molecules may zoom to the scaffold, and otherwise the view centers on the molecule
        // bounds.
        if (getAutoScale()) {
            scaleAndScrollToMolecule();
        } else if (med.isMultipageEnabled()) {
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        } else if (isRgMolecule(mol) && getUserSettings().isZoomToScaffoldOnLoad()) {
            zoomToScaffold();
        } else {
            scrollPane.setCenter(r);
        }
        sketchCanvas.repaint();
    }

    @Override
    public void setChiralitySupport(int value) {
        boolean toShow = value > 0;
        // R/S display is refused with a warning when the descriptor calculation takes over 500 ms;
        // the value is then not stored.
        if (toShow && hasRSStereoIsomerCalculationProblem()) {
            disallowRSVisible();
            warnUserForStereoCalculationProblem();
            return;
        }

        super.setChiralitySupport(value);
    }

    // Same test as setChiralitySupport, for a value already in force.
    private void handleRS(int value) {
        boolean toShow = value > 0;
        if (toShow && hasRSStereoIsomerCalculationProblem()) {
            disallowRSVisible();
            warnUserForStereoCalculationProblem();
        }
    }

    /**
     * Check whether RS stereo isomer calculation takes too long time
     */
    public boolean hasRSStereoIsomerCalculationProblem() {
        final Molecule molecule = getMol();

        // A null molecule counts as a problem.
        if (molecule == null) {
            LOG.debug("Null molecule");
            return true;
        }

        // Computes tetrahedral descriptors only, on a one-thread executor.
        Runnable r = () -> {
            EnumSet<CIPStereoDescriptorIface.CIPType> types = EnumSet.of(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL);
            CIPStereoCalculator.calculateCIPStereoDescriptors(molecule, types, true);
        };

        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
        Future<?> future = scheduler.submit(r);

        try {
            // Waits up to 500 ms; timeout, interrupt or failure cancels the task and reports a
            // problem.
            future.get(500, TimeUnit.MILLISECONDS);
            LOG.debug("Stereo calculation OK");
            return false;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.debug("Stereo calculation takes too long");
            future.cancel(true);
            return true;
        } finally {
            // The executor is shut down on every path.
            scheduler.shutdown();
        }
    }

    /**
     * Display warning for user if RS stereo isomer calculation takes too long time
     */
    public void warnUserForStereoCalculationProblem() {
        Object message = createMessage();
        Object[] content = {message};

        Window w = SwingUtilities.getWindowAncestor(this);
        JOptionPane.showMessageDialog(w, content, "Warning", JOptionPane.ERROR_MESSAGE, null);
    }

    // A read-only text area holds the warning so the dialog shows it with a border.
    private Object createMessage() {
        String msg = "RS stereo calculation is to be disabled\n"
                + "for this molecule as it takes too long time";
        JTextArea jta = new JTextArea();
        jta.setEditable(false);
        jta.setBorder(createBorder());
        jta.setText(msg);
        return jta;
    }

    // Gray line outside; inside, 7 pixels of padding on top, 10 on the sides and 30 at the bottom.
    private Border createBorder() {
        Border b1 = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        Border b2 = BorderFactory.createEmptyBorder(7, 10, 30, 10);
        return BorderFactory.createCompoundBorder(b1, b2);
    }

    private void disallowRSVisible() {
        painterCommon.setChiralitySupport(0);
        // The stored setting is derived from the painter's display options: two bits shifted down
        // by 14 give the RS_OPTIONS index. Example: bit 0x8000 alone gives index 2.
        userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts() & 0xC000) >> 14]));
    }

    private boolean increaseCanvasIfNeeded(Rectangle2D bounds) {
        // The editor corner follows the canvas preferred size, grown or not.
        boolean increased = sketchCanvas.increaseCanvasIfNeeded(bounds);
        getEditor().getContext().updateEditorCorner(sketchCanvas.getPreferredSize());
        sketchCanvas.repaint();
        return increased;
    }

    private java.awt.geom.Rectangle2D getCurrentFragmentBounds() {
        // Empty rectangle when the tool carries nothing.
        if (getTool().getPiece() != null) {
            return sketchCanvas.getPainter().getBoundsFor(getTool().getPiece());
        } else {
            return new java.awt.geom.Rectangle2D.Double();
        }
    }

    private java.awt.geom.Rectangle2D getCurrentMoleculeBounds() {
        Molecule m = editor.getMol();
        return sketchCanvas.getPainter().getBoundsFor(m);
    }

    private boolean isRgMolecule(Molecule molecule) {
        // True only for R-group molecules that define at least one R-group.
        return molecule instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) molecule).getRgroupCount() > 0;
    }

    public void setMol(String s, String opts) {
        // Blank text clears the canvas; other text is loaded asynchronously with loader id 0.
        if (s == null || s.trim().length() == 0) {
            setMol(null);
            return;
        }

        startLoader(s, opts, 0, false);
    }

    public void setMol(File f, String opts) {
        // Loading goes through the file opening path with the given options.
        openMolfile(f, opts);
    }

    public Molecule getMol() {
        return getEditor().getMol();
    }

    @Override
    public void setCleanDim(int dim) {
        int prevdim = getCleanDim();
        // On a real change, the current background and rendering are stored as defaults of the old
        // dimension, and the new dimension's defaults are applied. Example: 2D to 3D stores the
        // current color as the 2D background and loads the 3D one.
        if (dim != prevdim) {
            super.setCleanDim(dim);

            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);

            String rendering = getRendering();
            setDefaultRendering(rendering, prevdim);
            rendering = getDefaultRendering(dim);
            setRendering(rendering);

            setStatusbarDimConditionally(dim);
        }
    }

    @Override
    public MDocument getDocument(int icell) {
        // Only cell 0 exists; other cells give null.
        if (icell == 0) {
            Molecule mol = getEditor().getMol();
            return mol.getDocument();
        }
        return null;
    }

    @Override
    public void repaintMolComponent(int icell) {
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    @Override
    public int getMolCount() {
        // The panel always shows exactly one cell.
        return 1;
    }

    public Molecule getPiece() {
        return getEditor().getPiece();
    }

    public Object getObjectAtPointer() {
        return getEditor().getObjectAtPointer();
    }

    @Override
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        // Options go to the shared painterCommon and to the button painter's own common, which is
        // a separate object.
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null) {
                common.setDispopts(opts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    @Override
    public void setColorScheme(String v) {
        super.setColorScheme(v);
        // The scheme is also stored as the sketcher's setting.
        userSettings.setSketchColorScheme(v);
    }

    public void setGridVisible(boolean gridVisible) {
        // Grid visibility lives in the canvas guide settings.
        getCanvas().getGuideSettings().setGridVisible(gridVisible);
    }

    public boolean isGridVisible() {
        return getCanvas().getGuideSettings().isGridVisible();
    }

    @Override
    public void setAutoScale(boolean enable) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(enable);
            // Enabling refits the molecule at once.
            if (enable) {
                scaleAndScrollToMolecule();
            }
        }
    }

    @Override
    public void setAutomaticReactionEnabled(boolean automaticReactionEnabled) {
        super.setAutomaticReactionEnabled(automaticReactionEnabled);
        // Listeners hear the change with code 0.
        fireChangeEvent(new SketchChangeEvent(this, 0));
    }

    @Override
    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
            // Atom size and spacing are applied by building a new painter.
            setAtomAndBondSizes(l, getBondSpacingInCCLengthUnit());
        }
    }

    @Override
    public void setBoldBondWidth(double w) {
        synchronized (getMolPanelLock()) {
            super.setBoldBondWidth(w);
            painterCommon.setBoldBondWidth(w);
            // A new painter is built from the updated common settings, given the current
            // background and scale, and set on both editor and canvas so they keep drawing with
            // the same one.
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());
            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);
            updateCanvas();
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondLength(double l) {
        synchronized (getMolPanelLock()) {
            // The molecule's screen center is taken first and restored by scrolling afterwards, so
            // the structure keeps its place on screen.
            Point2D origMolCenter = calcMoleculeDocumentCenter();
            super.setBondLength(l);
            painterCommon.setBondLength(l);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());
            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);
            // Text box sizes depend on bond length and are recomputed for the new painter.
            sketchCanvas.updateTextBoxSizes();
            updateCanvas(origMolCenter);
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);
            // Atom size is taken from user settings, spacing from the argument.
            setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            updateCanvas();
        }
    }

    private void setAtomAndBondSizes(double l, double w) {
        // Builds a new painter with both sizes and gives it to editor and canvas; the editor also
        // receives the spacing through an edit call.
        painterCommon.setBondSpacing(w);
        MolPainter painter = new MolPainter(painterCommon);
        painter.setBackground(getBackground());
        painter.setScale(getScale());
        painter.setAtomSize(l);
        getEditor().setPainter(painter);
        getCanvas().setPainter(painter);
        getEditor().edit(11, w);
        getCanvas().repaint();
    }

    @Override
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            if (mpainter != null) {
                // The base font gets the panel's Graphics only when it is a Graphics2D, otherwise
                // null.
                mpainter.getCommon().setBaseFont(f, getGraphics() instanceof Graphics2D ? (Graphics2D) getGraphics() : null);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    @Deprecated
    public void setCircledChargeFont(Font f) {
        synchronized (getMolPanelLock()) {
            // The font argument is not read; fonts are only reset in both painters.
            if (mpainter != null) {
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    public void setScale(double scale) {
        setScale(scale, false);
    }

    // With centralize, the viewport center is turned into molecule coordinates before scaling and
    // back after, so the same molecule point stays centered.
    public void setScale(double scale, boolean centralize) {
        MolPainter molPainter = getEditor().getPainter();

        DPoint3 atomicPreScaleCenter = getAtomicViewPortCenter();

        Object old = this.sketchScale;
        this.sketchScale = scale;
        // The scale is mirrored as a property, announced to listeners and stored as imageScale for
        // image export.
        changeProperty("scale", String.valueOf(scale));
        changeListeners.firePropertyChange("scale", old, scale);
        userSettings.setProperty("imageScale", String.valueOf(scale), false);

        // Canvas and painter get the new scale before text box sizes are recomputed.
        sketchCanvas.changeScale(scale);
        molPainter.setScale(scale);
        sketchCanvas.updateTextBoxSizes();

        if (centralize) {
            restoreViewPortCenterFromAtomic(atomicPreScaleCenter);
        }

        // Selection handles depend on the scale, so they are recomputed.
        getEditor().updateSelectionHPoints();
    }

    private void restoreViewPortCenterFromAtomic(DPoint3 atomicCenter) {
        // Converts a molecule point to screen coordinates with the current painter and centers the
        // viewport on it.
        Point2D postScaleCenter = sketchCanvas.getPainter().getTransformations().transform(atomicCenter);
        scrollPane.setCenter(postScaleCenter);
    }

    private DPoint3 getAtomicViewPortCenter() {
        // Converts the viewport center to molecule coordinates with the current painter.
        Point2D preScaleCenter = scrollPane.getViewportCenter();
        return sketchCanvas.getPainter().getTransformations().invTransform(preScaleCenter);
    }

    /**
     * Sets the margin size in 2D.
     */
    @Override
    public void setMarginSize(double f) {
        // Same rebuild pattern as setBondLength: new painter from the updated common, given to
        // editor and canvas.
        synchronized (this.getMolPanelLock()) {
            super.setMarginSize(f);
            this.painterCommon.setMarginSize(f);
            MolPainter p = new MolPainter(this.painterCommon);
            p.setBackground(getBackground());
            p.setScale(getScale());
            this.getEditor().setPainter(p);
            this.getCanvas().setPainter(p);
            updateCanvas();
            this.getCanvas().repaint();
        }
    }

    /**
     * Gets minimum stickdistance
     * @return minimum stickdistance
     * @see #setStickdst
     */
    public double getStickdst() {
        return getEditor().getStickdst();
    }

    /**
     * Sets the minimum (stick) distance between new atoms
     * @param l minimum distance between new atoms
     * @see #getStickdst
     */
    public void setStickdst(double l) {
        // The value is stored in the editor through an edit call, mirrored as a property and
        // announced with the old value.
        MolEditor med = getEditor();
        Object old = med.getStickdst();
        med.edit(13, l);
        this.changeProperty("stickdst", String.valueOf(l));
        this.changeListeners.firePropertyChange("stickdst", old, Double.valueOf(l));
        this.sketchCanvas.repaint();
    }

    /**
     * Gets the minimum distance at which two atoms are glued together.
     * @return distance below which atoms are glued together
     * @see #setMergedst
     */
    public double getMergedst() {
        synchronized (this.getMolPanelLock()) {
            return getEditor().getMergedst();
        }
    }

    /**
     * Sets the minimum distance at which two atoms are glued together ('autojoin').
     * @param l distance below which atoms are glued together
     * @see #getMergedst
     */
    public void setMergedst(double l) {
        synchronized (this.getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = med.getMergedst();
            // The merge distance is stored through an edit call on the editor.
            med.edit(12, l);
            this.changeProperty("mergedst", String.valueOf(l));
            this.changeListeners.firePropertyChange("mergedst", old, Double.valueOf(l));
            this.sketchCanvas.repaint();
        }
    }

    /**
     * Returns the number of previous steps that could be undone.
     * @return number of steps that could be undone
     * @see #setUndo
     */
    public int getUndo() {
        return getEditor().getUndo();
    }

    /**
     * Set number of previous steps that could be undone.
     * @param d number of steps that could be undone
     * @see #getUndo
     */
    public void setUndo(int d) {
        synchronized (this.getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = med.getUndo();
            // Menu and button states follow the new undo depth through updateControls.
            med.setUndo(d);
            this.changeProperty("undo", String.valueOf(d));
            this.changeListeners.firePropertyChange("undo", old, Integer.valueOf(d));
            updateControls();
        }
    }

    /**
     * Clears all previous edit steps from the undo history.
     */
    public void clearHistory() {
        synchronized (this.getMolPanelLock()) {
            getEditor().clearHistory();
        }
    }

    /**
     * Sets the history of molecule atoms, bonds etc.
     * @param hist the history of molecule atoms, bonds etc.
     */
    public void setHistory(History hist) {
        synchronized (this.getMolPanelLock()) {
            getEditor().setHistory(hist);
        }
    }

    @Override
    public void setValenceErrorVisible(boolean v) {
        synchronized (this.getMolPanelLock()) {
            this.painterCommon.setValenceErrorVisible(v);
            super.setValenceErrorVisible(v);
        }
    }

    /**
     * Switches panel layout between 2D and MarvinView layout.
     */
    public void setMarvinViewVisible(boolean in3d) {
        // Shows the current document in the view layout.
        this.beginHourglass();
        try {
            this.setMarvinViewVisible(in3d, this.getEditor().getDocument(), null, null);
        } catch (SecurityException sex) {
            this.getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            this.endHourglass();
        }
         
    }

    /**
     * Sets whether bonds are dragged along during mouse drag.
     * @param v the new flag
     */
    @Override
    public void setBondDraggedAlong(boolean v) {
        synchronized (this.getMolPanelLock()) {
            // Editor, canvas and superclass all keep the flag.
            getEditor().setBondDraggedAlong(v);
            getCanvas().setBondDraggedAlong(v);
            super.setBondDraggedAlong(v);
        }
    }

    /**
     * Gets whether reaction edit mode is allowed.
     * @return true if reaction edit mode allowed 
     */
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    /**
     * Sets whether reaction edit mode is allowed in the sketch.
     * @param v true if reaction edit mode allowed
     */
    public void setReactionSupport(boolean v) {
        synchronized (this.getMolPanelLock()) {
            MolEditor med = this.getEditor();
            Boolean old = med.isReactionSupported();
            // Fires only on a real change.
            if (!old.equals(v)) {
                Boolean val = v;
                med.setReactionSupported(v);
                this.changeListeners.firePropertyChange("reactionSupport", old, val);
            }
        }
    }

    /**
     * Set debug mode
     */
    @Override
    public void setDebug(int b) {
        super.setDebug(b);

        if (sketchDnD != null) {
            // The drag handler is updated only when it exists.
            sketchDnD.setDebug(b);
        }
    }

    /**
     * Sets background color of the panel and its components.
     */
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        // Applies to all descendants except the canvas, which keeps the molecule background.
        setBackgroundRecursively(this, color);
    }

    /**
     * Gets molecule background color.
     */
    @Override
    public Color getMolbg() {
        // The molecule background is the painter's background; the panel background is the
        // fallback without painter.
        return getEditor().getPainter() == null ? super.getBackground() : getEditor().getPainter().getBackground();
    }

    /**
     * Sets molecule background color.
     */
    @Override
    public void setMolbg(Color c) {
        if (this.getEditor().getPainter() != null) {
            this.getEditor().getPainter().setBackground(c);
        }
        // Calls the superclass directly, so descendants are not recolored as in setBackground.
        super.setBackground(c);
    }

    /**
     * The sketchpanel checks for null canvas.
     */
    @Override
    protected void setMarvinCursor(Cursor cursor) {
        if (sketchCanvas != null) {
            // The cursor goes to the canvas only, once it exists.
            sketchCanvas.setCursor(cursor);
        }
    }

    @Override
    public void setAtomSetColor(int i, Color color) {
        MDocument doc = this.getMol().getDocument();
        if (doc != null) {
            // A null color sets the document's atom set color mode to 2 instead of storing a
            // color.
            if (color == null) {
                doc.setAtomSetColorMode(i, 2);
            } else {
                doc.setAtomSetRGB(i, color.getRGB());
            }
        }
        super.setAtomSetColor(i, color);
    }

    @Override
    public void setBondSetColor(int i, Color color) {
        MDocument doc = this.getMol().getDocument();
        if (doc != null) {
            // Same handling for bond sets.
            if (color == null) {
                doc.setBondSetColorMode(i, 2);
            } else {
                doc.setBondSetRGB(i, color.getRGB());
            }
        }
        super.setBondSetColor(i, color);
    }

    // Walks children from last to first and recurses into containers, skipping the canvas itself
    // but not its children.
    private static void setBackgroundRecursively(Container container, Color color) {
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            Component c = container.getComponent(i);
            if (!(c instanceof SketchCanvas)) {
                c.setBackground(color);
            }
            if (c instanceof Container) {
                setBackgroundRecursively((Container)c, color);
            }
        }
    }

    /**
     * Adds a molecule file to the list of recently opened files.
     */
    @Override
    public void addRecentFileToUserSettings(File f){
    	// Null files are ignored.
    	if(f!=null)
    		userSettings.addToSketchRecentFileList(f);
    }

    /**
     * Removes a molecule file from the list of recently opened files.
     */
    @Override
    public void removeRecentFile(File f){
    	userSettings.removeSketchRecentFile(f);
    }

    /**
     * Sets the last working directory (used to save molecule). If the parameter is a file
     * its directory is used instead.
     */
    @Override
    public void setSaveCwdToUserSettings(File f_){
    	// A file is replaced by its folder before storing; null is ignored.
    	File f=f_;
    	if(f!=null){
    	    if(f.isFile()){
                f=f.getParentFile();
            }
            userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
    	}
    }

    /**
     * Sets the last working directory (used to load molecule). If the parameter is a file
     * its directory is used instead.
     */
    @Override
    public void setLoadCwdToUserSettings(File f_){
    	// Same rule for the load directory.
    	File f=f_;
        if(f!=null){
            if(f.isFile()){
                f=f.getParentFile();
            }
        	userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
        }
    }

    /**
     * Gets the last working directory (used to load molecule). 
     */
    @Override
    public File getLoadCwdFromUserSettings(){
        return userSettings.getSketchLoadWorkingDir();
    }

    /**
     * Gets the last working directory (used to save molecule). 
     */
    @Override
    public File getSaveCwdFromUserSettings(){
        return userSettings.getSketchSaveWorkingDir();
    }

    @Override
    public Color getDefaultMolbg() {
    	return getDefaultMolbg(getCleanDim());
    }

    // 3 selects the 3D default and any other dimension the 2D one; null without settings.
    private Color getDefaultMolbg(int dim) {
        UserSettings settings = this.getUserSettings();
        if (settings != null) {
            return dim == 3 ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d();
        }
        return null;
    }

    @Override
    public void setDefaultMolbg(Color c) {
    	setDefaultMolbg(c, getCleanDim());
    }

    private void setDefaultMolbg(Color c, int d) {
        UserSettings settings = this.getUserSettings();
        // Dimension 0 writes both defaults.
        if (d == 3 || d == 0) {
            settings.setSketchMolbg3d(c);
        }
        if (d == 2 || d == 0) {
            settings.setSketchMolbg2d(c);
        }
    }

    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    @Override
    public String getDefaultColorScheme() {
        return this.getUserSettings().getSketchColorScheme();
    }

    @Override
    public void setDefaultColorScheme(String c) {
        this.setSketchColorScheme(c);
    }

    @Override
    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    /**
     * Sets default implicit hydrogen visibility mode for the sketcher.
     * @param s the implicit hydrogen visibility mode for the sketcher.
     * @see #setImplicitH
     */
    @Override
    public void setDefaultImplicitH(String s) {
        this.setSketchImplicitH(s);
    }

    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    @Override
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = this.getUserSettings();
        // 3 selects the 3D rendering default, every other dimension the 2D one.
        return dim == 3 ? settings.getSketchRendering3d() : settings.getSketchRendering2d();
    }

    @Override
    public void setDefaultRendering(String s) {
    	setDefaultRendering(s, getCleanDim());
    }

    private void setDefaultRendering(String s, int d) {
        UserSettings settings = this.getUserSettings();
        // Dimension 0 writes both defaults.
        if (d == 3 || d == 0) {
            settings.setSketchRendering3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setSketchRendering2d(s);
        }
    }

    // Navigation mode defaults are not kept by this panel.
    @Override
    public void setDefaultNavmode(String s) {
    }

    @Override
    public String getDefaultRenderingPropertyName() {
        return (getCleanDim() == 3) ? "sketchRendering3d" : "sketchRendering2d";
    }

    @Override
    public String getDefaultAnyBond() {
        return this.getUserSettings().getSketchAnyBond();
    }

    @Override
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    @Override
    public String getCarbonVisibility() {
        return this.painterCommon.getCarbonVisibility();
    }

    @Override
    public void setCarbonVisibility(String s) {
    	int opts0 = painterCommon.getDispopts();
    	painterCommon.setCarbonVisibility(s);
    	// Repaints only when the display options actually changed; the setting is stored either
    	// way.
    	if(fireDispoptsChange(opts0))repaintMols();
        userSettings.setSketchCarbonVisibility(s);
    }

    @Override
    public String getLigandOrderVisibility() {
        return this.painterCommon.getLigandOrderVisibility();
    }

    /**
     * Sets ligand order visibility.
     * @param visibility new ligand order visibility mode
     */
    @Override
    public void setLigandOrderVisibility(String visibility){
        synchronized (this.getMolPanelLock()) {
            // Both the painter settings and user settings take the new mode under the panel lock.
            painterCommon.setLigandOrderVisibility(visibility);
            userSettings.setSketchLigandOrderVisibility(visibility);
        }
    }

    @Override
    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }

    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }

    @Override
    public Color getAtomSetColor(int i) {
        // Colors come from the canvas painter.
        MolPainter p = this.getCanvas().getPainter();
        return painterCommon.getAtomSetColor(i, null, p.getColors());
    }

    private void updateSketcherMenus() {
        // Listeners hear the change, the pages menu is refreshed, and text box editing follows the
        // focused text box.
        this.fireChangeEvent();
        this.updatePagesMenu();

        if (getEditor().getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else {
            setEditorMode(0);
        }
    }

    private void setEditorMode(int mode) {
        MObjectEditor prevobjed = this.objectEditor;
        MObjectEditor nextobjed = null;
        // Mode 1 reuses or creates the text box editor and points it at the focused box; any other
        // mode means no object editor.
        switch (mode) {
        case 1:
            {
                MolEditor med = getEditor();
                // The first creation also hands the editor to the key bindings, which exist from
                // the end of molInit.
                if (textBoxEditor == null) {
                    this.textBoxEditor = new MTextBoxEditor(this);
                    sketchKeyBindings.setTextBoxEditor(textBoxEditor);
                }
                nextobjed = textBoxEditor;
                MTextBox mo = med.getFocusedMTextBox();
                textBoxEditor.setMObject(mo);
            }
            break;
        default:
            break;
        }

        // begin and end editing run only when the editor changes, not on every call.
        if (prevobjed != nextobjed) {
            if (prevobjed != null) {
                prevobjed.endEditing();
            }
            if (nextobjed != null) {
                nextobjed.beginEditing();
            }
        }

        this.objectEditor = nextobjed;
    }

    public void updateControls() {
        MolEditor med = this.getEditor();
        int moldim=med.getMolDim();
        // A 3D molecule forces dimension 3; a 2D molecule never switches back here.
        if(moldim==3){
            this.setCleanDim(moldim);
        }

        this.updateSketcherMenus();

        synchronized (this.getMolPanelLock()) {
            Molecule mol = med.getPiece();

            // With a bond as the current piece, the periodic system buttons are released.
            if (mol != null && MoleculeDrawingUtil.isBond(mol)) {
                if (this.periodicSystemDialog != null) {
                    this.periodicSystemDialog.releaseAll();
                }
            }
        }

        this.mbuttonfit();
    }

    @Override
    protected void regenBonds(int icell) {
        super.regenBonds(icell);

        // After regenerating bonds the tool and editor are reset, history records the result and
        // the document counts as edited.
        this.resetCurrentTool();
        this.getEditor().resetEditor();
        this.getEditor().historize(true);

        this.getEditor().setDocumentEdited();
    }

    /**
     * Reinitializes the mouse cursor.
     */
    @Override
    public void initCursor() {
        synchronized (this.getMolPanelLock()) {
            // Resets the cursor for this panel under the lock.
            super.initCursor(this);
        }
    }

    @Override
    protected void repaintMols() {
        // Repaints only once the canvas exists.
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    /**
     * Sets detached mode.
     */
    private void setDetached(boolean v) {
        synchronized (this.getMolPanelLock()) {
            // Fires only on a change.
            if (this.isDetached() == v) {
                return;
            }
            this.detached = v;
            setDetached0(v);
        }
    }

    private void setDetached0(boolean v) {
        synchronized (this.getMolPanelLock()) {
            // The old value is taken as the opposite of the new one.
            Boolean old = !v;
            Boolean val = v;
            this.changeListeners.firePropertyChange("detachMode", old, val);
        }
    }

    public JToolBar getToolbar(String name) {
        return dockPane.getToolBar(name);
    }

    public String[] getToolbarIDs() {
        return dockPane.getDeclarativeToolBarNames();
    }

    public boolean isToolbarVisible(String name) {
         return dockPane.isToolBarVisible(name);
    }

    // Docks or hides one toolbar by name.
    public void setToolbarVisible(String name, boolean b) {
        if (b) {
            dockPane.dockToolBar(name);
        } else {
            dockPane.hideToolBar(name);
        }
        // The overall flag is recomputed from all toolbars only when it differs from b; hiding one
        // toolbar leaves it true while another toolbar is still shown.
        if (isToolbarVisible() != b) {
            updateToolbarVisibility();
        }
    }

    private void updateToolbarVisibility() {
        boolean oldValue = toolbarVisible ;
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    // True if any toolbar in the dock pane is visible.
    private boolean hasVisibleToolbar() {
        for (String id : dockPane.getToolBarNames()) {
            if (dockPane.isToolBarVisible(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean isToolbarVisible() {
        return this.toolbarVisible;
    }

    // Nothing to do when already in the wanted state.
    private void setToolbarVisible(boolean b) {
        if (b == isToolbarVisible()) {
            return;
        }
        boolean oldValue = isToolbarVisible();
        // The flag is set before the toolbars change, so each setToolbarVisible(id, b) sees it
        // already equal to b and skips the recount.
        this.toolbarVisible = b;
        setToolbarVisibleImpl(b);
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    private void setToolbarVisibleImpl(boolean b) {
        // No dock pane yet during construction.
        if (null == dockPane) {
            return;
        }
        for (String id : dockPane.getToolBarNames()) {
            setToolbarVisible(id, b);
        }
    }

    private void setButtonmode(boolean x) {
        synchronized (this.getMolPanelLock()) {
            // Refused while a provider is set or there is a parent panel.
            if (this.moleculeProvider != null || this.getParentMolPanel() != null) {
                return;
            }
            // Turning on creates the button and its painter on demand, then fits the preview.
            if (x) {
                Molecule m = this.getEditor().getMol();
                MolButton b = this.mbutton;

                if (b == null) {
                    this.mbutton = b = new MolButton(null, 1);
                    b.setStyle(2);
                    b.setToolTipText("Click to show/hide sketcher window");
                    b.setBackground(getBackground());
                }

                if (this.mpainter == null) {
                    createMButtonPainter(m, null);
                }
                MolPainter painter = this.mpainter;
                b.setMol(m);
                b.setPainter(painter);

                this.mbuttonfit();
            }

            // Turning off points the dock handler back at the host root pane.
            if (!x) {
                this.getDockHandler().setRootPane(rootPane);
            }
        }
    }

    private void clipboardOp(int operation) {
        synchronized (this.getMolPanelLock()) {
            MolEditor molEditor = this.getEditor();

            try {
                Molecule selectedMolecule = null;
                MDocument selectedDocument = null;
                boolean selectedMoleculeIsNotPresent = false;

                // Paste is delegated completely and returns before the button refit.
                switch (operation) {
                case 0: // paste
                    this.handlePaste();
                    return;

                default:
                    // Copies work on the reaction-fixed selection; with no document, or an empty
                    // one, the molecule gets a new document.
                    selectedMolecule = ReactionEditUtils.fixReaction(this.editor.getMolSelection(), true, molEditor);

                    selectedDocument = selectedMolecule.getDocument();
                    selectedMoleculeIsNotPresent = selectedDocument == null;
                    if (selectedMoleculeIsNotPresent || selectedDocument.isEmpty()) {
                        selectedDocument = new MDocument(selectedMolecule);
                    }

                    final MolPainter painter = molEditor.getPainter();
                    final MolPainterTransformations transformations = painter.getTransformations();
                    // The document is transformed with the painter's view transform, so the copy
                    // matches what is shown.
                    selectedDocument.transform(transformations.getViewTransform());

                    // Format names by code: 2 SMILES, 4 dialog, 5 OLE, everything else the
                    // default.
                    String format = "default";
                    if (operation == 2) {
                        format = "smiles";
                    } else if (operation == 4) {
                        format = "dialog";
                    } else if (operation == 5) {
                        format = "Marvin Object (OLE)";
                    }

                    this.setMClipboardMol(selectedDocument, painter, format);

                    // cut: remove the copied selection
                    if (operation == 3) {
                        // Cut deletes the copied selection as a command, so failures are shown and
                        // housekeeping runs.
                        CallableSketchCommand cmd = new DeleteSelectionCommand(this.getMolPanelLock(), this.isAutomaticReactionEnabled());
                        this.execute(cmd);
                    }

                    // The editor is fully reset and the canvas repainted after every copy.
                    this.refreshEditor();
                }
                
                this.mbuttonfit();
            } catch (SecurityException sex) {
                sex.printStackTrace();
                this.getErrorDisplay().firewallError(sex, null);
            }
        }
    }

    private void refreshEditor() {
        this.getEditor().fullReset();
        this.getCanvas().repaint();
    }

    private void handlePaste(){
        // Tries in order: a rich text document into a new text box, then a copied text box, then
        // the molecule clipboard.
        if(ClipboardHandler.convert(new TextFlavorImporter(new MTextBox()))){
            return;
        }
        final TextBoxTransferDataImporter textBoxImporter = new TextBoxTransferDataImporter();
        if(ClipboardHandler.convert(textBoxImporter)){
            return;
        }
        
        // A clipboard molecule without document gets one.
        Molecule clipboardMol = this.getMClipboardMol();
        if(clipboardMol != null && clipboardMol.getDocument() == null) {
            new MDocument(clipboardMol);
        }
        Molecule canvasMol = getEditor().getMol();
        
        // Without a clipboard molecule, text is pasted into a new text box.
        if (clipboardMol == null) {
            handleTextPaste();
        } else if (getEditor().isEmpty() && canvasMol.isEmpty()) {
            // On an empty canvas the clipboard molecule replaces the document, then its
            // reaction-fixed form is set again.
            setMol(clipboardMol);
            Molecule fixedReaction = ReactionEditUtils.fixReaction(this.getMol(), true, this.getEditor());
            setMol(fixedReaction);
            firePropertyChange("mol", canvasMol, clipboardMol);
            getEditor().fireMoleculeChanged("SketchEvent-MoleculeTextPasted", clipboardMol);
        } else {
            // Otherwise the molecule goes to a placing tool; color sets are merged and text boxes
            // rewrapped for the current transform first.
            MDocument clipboardDoc = clipboardMol.getDocument();
            
            if (clipboardDoc != null && canvasMol.getDocument()!= null) {
                ColorSetUtil.mergeSets(clipboardDoc, canvasMol.getDocument());    
                clipboardDoc.cloneSets(canvasMol.getDocument());
                CTransform3D transform = getCanvas().getPainter().getTransformations().getTransformMatrix();
                MolPainterCommon common = getCanvas().getPainter().getCommon();
                clipboardDoc.getAllObjects().stream()
                    .filter(mObj -> mObj instanceof MTextBox)
                    .forEach(mObj -> BoundCalculator.wrapTextAndCalculateTextBoxCorners((MTextBox)mObj, transform, common));
            }
            // The tool is centered and releases the periodic system buttons, and listeners hear
            // the mol change.
            EditorTool sm = SketchModeFactory.create(clipboardMol, getEditor(), this);
            setSketchMode(sm, true, false, false, true);
            firePropertyChange("mol", canvasMol, clipboardMol);
        }
    }

    // A placing tool is set even when nothing was pasted; it then carries an empty document.
    private void handleTextPaste(){
        MDocument doc = new MDocument(new Molecule());
        MTextBox mtb = new MTextBox();
        mtb.setAutoSize(true);
        boolean success = pasteIntoTextBox(mtb);
        if(success) {
           doc.addObject(mtb);
        }
        EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(), getEditor(), this);
        setSketchMode(sm, true, false, false, true);
    }

     boolean pasteIntoTextBox(MTextBox mb) {
        // A null box pastes nothing.
        if (mb == null) {
            return false;
        }
        return ClipboardHandler.convert(new TextFlavorsImporter(mb));
    }

    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
            // Built once, for copy and move actions on the canvas.
            if (sketchDnD == null) {
                sketchDnD = new DnD(new SketchDnD(), sketchCanvas, this, this,
                    DnDConstants.ACTION_COPY_OR_MOVE,
                    "ACTION_COPY | ACTION_MOVE", getDebug());
            }
            return sketchDnD;
        }
    }

    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }

    public MolEditor getEditor() {
        return editor;
    }

    private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
        if (rootPane == null)
            return;

        boolean changed = false;

        // A root pane that already has a menu bar of this component family is updated in place;
        // otherwise the menu bar is set when different.
        if (getMarvinMenuBar(rootPane) != null)
            changed = updateMarvinMenuBar(rootPane, menubar);
        else if (rootPane.getJMenuBar() != menubar) {
            rootPane.setJMenuBar(menubar);
            changed = true;
        }

        // Listeners, layout and colors are refreshed only on a change.
        if (changed) {
            fireMenuBarChanged(menubar);
            rootPane.validate();

            Color bg = getBackground();
            Color fg = getForeground();
            if (menubar != null) {
                setColors(menubar, bg, fg);
                menubar.repaint();
            }
        }
    }

    private void fireMenuBarChanged(JMenuBar menubar) {
        // Listeners are called in registration order.
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            MenuBarChangeListener l = menuBarChangeListeners.elementAt(i);
            l.menuBarChanged(menubar);
        }
    }

    private JMenuBar createViewButtonMenuBar() {
        // Locks the GUI module while reading its menu bar.
        synchronized (guiModule) {
            return guiModule.getViewButtonMenuBar();
        }
    }

    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        // The popup and target arguments are not read; the GUI module fills the menu.
        guiModule.populateHelpMenu(menu);
    }

    private void createMButtonPainter(Molecule m, Dimension d) {
        MolPainterCommon common = new MolPainterCommon();
        // Copies the current display options into a new common, so later option changes reach it
        // only through setDispopts.
        int opts = painterCommon.getDispopts();
        common.setDispopts(opts);
        MolPainter p = new MolPainter(common);
        p.setAtomSize(getUserSettings().getAtomSize());
        // Bounds and scale are fitted only when a molecule or size is given.
        if (m != null)
            p.setBoundsFor(m, false);
        if (d != null) {
            p.setScreen(d);
            p.setScale(p.maxScale(d));
        }
        mpainter = p;
    }

    public void scaleAndScrollToSelection() {
        MolEditor editor = getEditor();
        if (!editor.hasSelection())
            return;
        // The zoom itself is not recorded; history gets one zoom entry afterwards.
        boolean histEnabled = getEditor().setHistorizeEnabled(false);
        try {
            fitFragment(true, null, 0);
        }
        finally {
            editor.setHistorizeEnabled(histEnabled);
            editor.historizeAfterZoom(true, null);
        }
    }

    public void scaleAndScrollToMolecule() {
        // An empty molecule leaves the view as it is.
        if ((getMol() == null) || (getMol().isEmpty())) {
            return;
        }
        Rectangle2D bounds = getCurrentMoleculeBounds();
        scaleAndScrollToBounds(bounds);
    }

    private void scaleAndScrollToBounds(Rectangle2D bounds) {
        initPainterIfNeeded();
        Rectangle viewRect = scrollPane.getViewRect();
        // The factor is the smaller of the two view-to-bounds ratios, so the bounds fit both ways.
        // Example: view 800 by 600 and bounds 400 by 100 give 2 and 6, so factor 2 turns painter
        // scale 10 into 20.
        double scaleFactorX = viewRect.width / bounds.getWidth();
        double scaleFactorY = viewRect.height / bounds.getHeight();
        double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
        double scale = scaleFactor * sketchCanvas.getPainter().getScale();

        setScale(scale, false);

        // The bounds are scaled by the same factor and centered in the view.
        double x = scaleFactor * bounds.getX();
        double y = scaleFactor * bounds.getY();
        double width = scaleFactor * bounds.getWidth();
        double height = scaleFactor * bounds.getHeight();

        Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
        scrollPane.setCenter(r);
        sketchCanvas.repaint();
    }

    // Creates the button painter when missing, as used by scaleAndScrollToBounds.
    private void initPainterIfNeeded() {
        if (mpainter != null) {
            return;
        }
        createMButtonPainter(null, null);
        MolPainterCommon common = mpainter.getCommon();
        // Bit 0x400 is set when 3D atom symbols are off; implicit hydrogens show fully and R-logic
        // is visible.
        if (!common.isAtomSymbolsVisible3D()) {
            int opts = common.getDispopts();
            opts |= 0x400;
            common.setDispopts(opts);
        }
        common.setImplicitH("all");
        common.setRLogicVisible(true);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
                                                        IOException {
        in.defaultReadObject();

        // Rebuilds transient drag support, abbreviation groups and templates after
        // deserialization.
        sketchDnD = null;
        getDnD();

        loadAbbrevGroups();
        initUserTemplates();

        // Dialog fields are restored with the object and shown again.
        if (rlogicDialog != null) {
            rlogicDialog.setMol(getEditor().getMol());
            rlogicDialog.show();
        }

        if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }

    public static long getTotalInstanceNumber() {
        return total;
    }

    public static long getLiveInstanceNumber() {
        return live;
    }

    // Lowers the live count when the panel is finalized.
    protected void finalize() throws Throwable {
        --live;
        if (getDebug() != 0) {
            System.err.println("SketchPanel#" + hashCode() + " died");
        }
        super.finalize();
    }

    private void fitPageWidth() {
        MolEditor med = getEditor();
        // Scales by the editor's width fit, then scrolls so the page's left edge lies 2 pixels in
        // from the view edge, keeping the vertical move of the page corner.
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scrollTo((int)Math.ceil(upperLeft.x - 2), (int)Math.ceil(upperLeft.y - oldUpperLeft.y));
    }

    private void fitPageHeight() {
        MolEditor med = getEditor();
        // Same as fitPageWidth with the roles of width and height swapped.
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scrollTo((int)Math.ceil(upperLeft.x - oldUpperLeft.x), (int)Math.ceil(upperLeft.y - 2));
    }

    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        // Setting the same page again makes the editor compute that page's cell position.
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        // Centers the page cell in the canvas. Example: canvas width 800, cell width 600, cell
        // left edge at 1000 gives 1000 − 100 = 900.
        scrollTo((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),
            (int)Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2.0));

    }

    private void fitPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        double m1 = med.getHeightFitScale(canvasSize);
        double m2 = med.getWidthFitScale(canvasSize);
        // The smaller of height and width fit wins; the limiting side gets a 2 pixel margin and
        // the other side is centered.
        double m = Math.min(m1, m2);
        setScale(getScale() * m);
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        if (m == m1) {
            scrollTo((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),
                (int)Math.ceil(upperLeft.y - 2));
        } else {
            scrollTo((int)Math.ceil(upperLeft.x - 2),
                (int)Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2.0));
        }
    }

    private void previousPage(PageSettings ps) {
        // Clamped at page 0.
        int previousPage = ps.getSelectedPage() - 1;
        if (previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    private void nextPage(PageSettings ps) {
        int nextPage = ps.getSelectedPage() + 1;
        // Pages run to columns times rows minus 1; with 2 columns and 3 rows the last index is 5,
        // and next stays at 5.
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if (nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        // Every page change centers the page, repaints and refreshes the status bar.
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        updateStatusBarConditionally();
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }

    // Runs on the print thread; ends the hourglass started by doPrint in every case.
    private void startPrint() {
        if (marvinPrint == null) {
            marvinPrint = new Print();
        }
        // Atom size, spacing and display options are copied in before each print.
        marvinPrint.setAtomSize(getUserSettings().getAtomSize());
        marvinPrint.setBondSpacing(getBondSpacingInCCLengthUnit());
        marvinPrint.setDispopts(painterCommon.getDispopts());
        marvinPrint.setDocument(getEditor().getDocument());
        try {
            marvinPrint.print(getUserSettings());
        } catch(Exception ex) {
            errorDisplay.error("Print job failed!", ex);
            return;
        } finally {
        endHourglass();
        }
    }

    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
        MolEditor med = getEditor();
        MolPainter painter = med.getPainter();
        Rectangle bounds;
        // For a selection, the selection's main graph is fitted unless empty; otherwise the given
        // graphs.
        if (selection) {
            MoleculeGraph[] mg = new MoleculeGraph[1];
            mg[0] = med.getSelectionDoc().getMainMoleculeGraph();
            if (mg[0].isEmpty())
                return;
            bounds = painter.fitFragment(mg, id);
        } else {
            bounds = painter.fitFragment(molg, id);
        }

        scaleAndScrollToBounds(bounds);
    }

    public MPropertyContainer getGlobalGUIProperties() {
        // The arrow sizes are added only when GUI properties are saved at all.
        MPropertyContainer newPC = super.getGlobalGUIProperties();
        if (newPC == null) { // GUI properties are not saved
            return null;
        }
        newPC.set("sketchArrowHeadLength", new MDoubleProp(userSettings.getSketchArrowHeadLength()));
        newPC.set("sketchArrowHeadWidth", new MDoubleProp(userSettings.getSketchArrowHeadWidth()));
        newPC.set("sketchArrowTailLength", new MDoubleProp(userSettings.getSketchArrowTailLength()));
        newPC.set("sketchArrowTailWidth", new MDoubleProp(userSettings.getSketchArrowTailWidth()));
        return newPC;
    }

    public void setGlobalGUIProperties(MPropertyContainer gp) {
        super.setGlobalGUIProperties(gp);
        // Applies saved valence error, carbon and ligand order visibility, arrow sizes, and stores
        // the current background for the current dimension.
        if (globalGUIProperties != null) {
            MBooleanProp bProp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisible");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setValenceErrorVisible(ve);
            }
            MStringProp sProp = (MStringProp)globalGUIProperties.get("sketchCarbonVisibility");
            if (sProp != null) {
                setCarbonVisibility(sProp.stringValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("sketchLigandOrderVisibility");
            if (sProp != null) {
                setLigandOrderVisibility(sProp.stringValue());
            }
            if (getCleanDim() == 2) {
                userSettings.setSketchMolbg2d(getMolbg());
            } else {
                userSettings.setSketchMolbg3d(getMolbg());
            }
            MDoubleProp dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowHeadLength");
            if (dProp != null) {
                userSettings.setSketchArrowHeadLength(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowHeadWidth");
            if (dProp != null) {
                userSettings.setSketchArrowHeadWidth(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowTailLength");
            if (dProp != null) {
                userSettings.setSketchArrowTailLength(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowTailWidth");
            if (dProp != null) {
                userSettings.setSketchArrowTailWidth(dProp.doubleValue());
            }
        }
    }

    public JMenuBar getCurrentMenuBar(){
        return currentSketcherMenuBar;
    }

    public void updateStatusBar() {
        // Creates the status bar if needed.
        getStatusBar().update();
    }

    public void updateStatusBarConditionally() {
        // Does nothing while the status bar is hidden.
        if (hasStatusBar)
            updateStatusBar();
    }

    private void setStatusbarDimConditionally(int dim) {
        if (hasStatusBar)
            getStatusBar().setDim(dim);
    }

    private void setStatusbarEnabledConditionally(boolean enabled) {
        if (hasStatusBar)
            getStatusBar().setEnabled(enabled);
    }

    private void setCurrentMenubarEnabled(boolean enabled){
        // No menu bar means nothing to change; otherwise the bar and each top-level menu follow
        // the flag.
        if (currentSketcherMenuBar==null)return;
        currentSketcherMenuBar.setEnabled(enabled);
        for (int i = 0; i<currentSketcherMenuBar.getMenuCount(); i++){
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Canvas, menu bar, every toolbar controller and the status bar follow the flag.
        sketchCanvas.setEnabled(enabled);
        setCurrentMenubarEnabled(enabled);

        String[] ids = dockPane.getToolBarNames();

        // Toolbar controllers are read under the GUI module lock.
        synchronized (guiModule) {
            for (int i = 0; i < ids.length; ++i)
                guiModule.getToolBarController(ids[i]).setEnabled(enabled);
        }

        setStatusbarEnabledConditionally(enabled);
    }

    private void updateNameBox() {
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        // Name boxes get a preferred width equal to the canvas width in molecule units. Example:
        // 600 pixels at scale 20 gives 30.
        if (doc != null) {
            for (int i = doc.getObjectCount() - 1; i >= 0; i--)
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                    textBox.setPreferredWidth(sketchCanvas.getWidth() / getEditor().getPainter().getScale());
            }
        }
    }

    private EditorTool getLastSelectSM() {
        // Created on first need as a RectangleSelectSM.
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }

    public void useDefaultSelectionMode() {
        // Switches to the remembered select tool.
        setTool(getLastSelectSM());
    }

    private EditorTool createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor(), this);
    }

    public void showCustomizeDialog() {
        // Opens the customization variant of the configuration dialog.
        showConfigurationDialog(true);
    }

    private JPopupMenu showPopup(MouseEvent e) {
        // A reaction arrow gets no popup, so popupShown receives null.
        PointedObject po = getEditor().getObjectForPopup();
        if (po instanceof MObjectPO) {
            // no popup for the reaction arrow
            if (isReactionArrow(((MObjectPO) po).getMObject())) {
                return null;
            }
        }
        // The popup id depends on the pointed object: object, atom, bond, or edit when nothing is
        // pointed.
        String id = "edit";
        if (po instanceof MObjectPO) {
            id = "object";
        } else if (po instanceof AtomPO) {
            id = "atom";
        } else if (po instanceof BondPO) {
            id = "bond";
        }
        return guiModule.showPopup(id, e);
    }

    private boolean isReactionArrow(MObject o) {
        MoleculeGraph molg = getEditor().getMol();
        // Looks through an R-group wrapper to its root before checking for the reaction's own
        // arrow.
        if (molg instanceof RgMolecule)
            molg = ((RgMolecule) molg).getRoot();
        return (molg instanceof RxnMolecule)
            && (o instanceof MPolyline)
            && (o == ((RxnMolecule)molg).getItsArrow()); // is arrow
    }

    private void setPersonalizationEnbaled(boolean b) {
        boolean oldValue = isPersonalizationEnabled();
        // The stored flag already includes read and write access; listeners see the change.
        personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
    }

    public boolean isPersonalizationEnabled() {
        // Configuration locations override the flag, whatever was requested.
        return personalizationEnabled && isWriteEnabled() && isReadEnabled()
            && shortcutURL == null && configurationURL == null
            && serializedConfigurationURL == null;
    }

    private boolean isPersonalizationSaveEnabled() {
        // Using the root pane's actions also prevents saving.
        return isPersonalizationEnabled() && !useComponentActions;
    }

    private void loadPersonalization() {
        // Loads only once per GUI module.
        if (getGUIModule().isConfigurationLoaded())
            return;

        // Personal settings come from the customization folder; with a configuration location,
        // from there instead.
        try {
            if (isPersonalizationEnabled()) {
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            } else if (configurationURL != null || shortcutURL != null)
                guiModule.loadPersonalisation(configurationURL, shortcutURL);
        } catch (IOException e) {
            LOG.error("Missing or invalid configuration file!", e);
            getErrorDisplay().error("Missing or invalid configuration file!", e);
        }
    }

    private void markMenuDirty() {
        // Called from dock changes and accepted dialogs.
        synchronized (saveLock) {
            menuChanged = true;
        }
    }

    private void savePersonalisation() {
        // Does nothing when saving is not allowed or nothing changed.
        if (!isPersonalizationSaveEnabled())
            return;

        synchronized (saveLock) {
            if (!menuChanged)
                return;

            try {
                // The flag is cleared before writing, so a failed write is not retried until the
                // next change.
                menuChanged = false;
                guiModule.writePersonalisation();
            } catch (IOException e) {
                LOG.error("Error saving personalisation!", e);
                getErrorDisplay().error("Error saving personalisation!", e);
            }
        }
    }

    public synchronized GUIModule getGUIModule() {
        // Built lazily; a configuration error becomes a RuntimeException.
        if (guiModule == null) {
            try {
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
                // Runs the bond actions once after the module is built.
                preloadBondActions();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Error loading GUI configuration!", e);
            }
            
            // When the GUI registry changes, the menu bar is read again and announced on the event
            // thread.
            guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            currentSketcherMenuBar = guiModule.getMenuBar();
                            fireMenuBarChanged(guiModule.getMenuBar());
                        }
                    });
                }
            });
            
            // The action map source follows useComponentActions.
            updateModuleActionMap();
        }
        return guiModule;
    }

    /**
     * Performs each bond action once.
     */
    private void preloadBondActions() {
        // Each bond action runs once with a null event; bond.single runs last.
        guiModule.getActions().getAction("bond.double").actionPerformed(null);
        guiModule.getActions().getAction("bond.triple").actionPerformed(null);
        guiModule.getActions().getAction("bond.aromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleUp").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleDown").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleEither").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleCT").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleCTU").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleOrDouble").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleOrAromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleOrAromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.any").actionPerformed(null);
        guiModule.getActions().getAction("bond.coord").actionPerformed(null);
        guiModule.getActions().getAction("bond.single").actionPerformed(null);
    }

    private void updateModuleActionMap() {
    	// Needs both the GUI module and the root pane.
    	if (guiModule == null || rootPane == null) {
    		return;
    	}
        guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
    }

    private void showConfigurationDialog(boolean customize) {
        beginHourglass();
        try {
            GUIConfigurationDialog guiConfDialog = new GUIConfigurationDialog(getGUIModule(), this);
            boolean okPressed;
            // Dock change listening is suspended while the dialog runs and restored in finally.
            if (isPersonalizationEnabled()) {
            	getDockHandler().removeChangeListener(SketchPanel.this);
            }
            if (customize) {
                okPressed = guiConfDialog.showCustomizeDialog();
            } else {
                guiConfDialog.showGUIConfigurationDialog();
                okPressed = true;
            }

            // An accepted dialog saves personalization at once; the plain configuration dialog
            // always counts as accepted.
            if (okPressed) {
                markMenuDirty();
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            if (isPersonalizationEnabled()) {
                getDockHandler().addChangeListener(SketchPanel.this);
            }
            endHourglass();
        }
    }

    public void showGUIConfigurationDialog() {
        showConfigurationDialog(false);
    }

    /**
     * @return true if "Close" menu item is enabled
     */
    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * Sets whether "Close" is enabled.
     */
    public void setCloseEnabled(boolean b) {
        boolean oldValue = closeEnabled;
        closeEnabled = b;
        firePropertyChange("closeEnabled", oldValue, b);
    }

    /**
     * @return true if the transfer button is visible
     */
    public boolean isTransferButtonVisible() {
        return transferButtonVisible;
    }

    /**
     * Sets whether the transfer button is visible.
     */
    private void setTransferButtonVisible(boolean b) {
        boolean oldValue = isTransferButtonVisible();
        transferButtonVisible = b;
        firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
    }

    /**
     * @return true if valence check is enabled
     */
    @Override
    public boolean isValenceCheckEnabled() {
        // Comes only from the valenceCheckEnabled parameter.
        return isValenceCheckEnabledParameter;
    }

    /**
     * To set the specified bounds for the molecule set in the
     * sketch panel to calculate its bounds (for the set scale).
     */
    @Override
    public void updateBounds() {
        // Needs the button painter.
        mpainter.setBoundsFor(getEditor().getMol(), false);
    }

    /**
     * Switches automatic structure checking on/off.
     * @param b if true automatic structure checking is turned on
     */
    public void setAutoCheckStructure(boolean b) {
        // The flag lives in user settings, so propertyChange reruns the check when it changes.
        userSettings.setAutoCheckStructure(b);
    }

  /**
   * Returns the automatic structure check flag.
   */
    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }

    /**
     * With automatic structure checking on, runs the structure checkers on the molecule and marks
     * the atoms and bonds of each problem found on the canvas; with it off, the marks are
     * cleared. The checkers are those of the checker configuration file of the user settings, or
     * else those of DEFAULT_CHECKERS.
     */
    private void checkStructure() {
        MDocument doc = getEditor().getDocument();
        if (doc == null) {
            return;
        }
        // Old marks are removed first, so turning checking off leaves no marks.
        doc.clearCheckerMarks();
        if (isAutoCheckStructure()) {
            String config = userSettings.getCheckerConfigURL();
            // A stream is opened only for a non-empty configuration location; try-with-resources
            // closes it and accepts null.
            try (InputStream is = config != null && !config.isEmpty() ? Utils.getInputStream(config) : null) {
                SketchCheckerRunner runner = new SketchCheckerRunner(is != null
                        ? new XMLBasedConfigurationReader(is) : new ActionStringBasedConfigurationReader(DEFAULT_CHECKERS));
                runner.setMolecule(getMol());
                // Each problem marks its atoms and bonds in the fixed marking color.
                for (StructureCheckerResult result : runner.checkAndWait()) {
                    doc.addCheckerMark(new MDocument.CheckerMark(result.getAtoms().toArray(new MolAtom[0]),
                            result.getBonds().toArray(new MolBond[0]), CHECKER_MARK_COLOR));
                }
            } catch (IOException e) {
                // Read failures are logged; the canvas is still repainted.
                LOG.error("Structure check failed", e);
            }
        }
        sketchCanvas.repaint();
    }

    private synchronized ToolbarDockHandler getDockHandler() {
        // Created once from the dock pane and GUI module.
        if (dockHandler == null) {
            dockHandler = new ToolbarDockHandler(null, dockPane, guiModule, true);
        }
        return dockHandler;
    }

   /**
     * Zooms to the root structure (scaffold) of an R-group molecule.
     */
    public void zoomToScaffold() {
        // Only R-group molecules with R-groups have a scaffold to zoom to.
        MoleculeGraph mg = getEditor().getDocument().getMainMoleculeGraph();
        if (mg instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) mg).getRgroupCount() > 0) {
            mg = ((RgMoleculeGraphIface) mg).getRootG();
            // The zoom is not recorded itself; one zoom entry follows.
            boolean histEnabled = getEditor().setHistorizeEnabled(false);
            fitFragment(false, new MoleculeGraph[] {mg}, 0);
            getEditor().setHistorizeEnabled(histEnabled);
            getEditor().historizeAfterZoom(false, new MoleculeGraph[] {mg});
        }

    }

    public List<String> getDisabledGroupTypes() {
        // Callers receive a read-only view, or a new empty list.
        if (disabledGroupTypes != null) {
            return Collections.unmodifiableList(disabledGroupTypes);
        }
        return new ArrayList<String>();
    }

    public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
        this.disabledGroupTypes = disabledGroupTypes;
    }

    public boolean isPseudoEnabled() {
        return pseudoEnabled;
    }

    @Override
    public void setLonePairsVisible(boolean v) {
        // Lone pair changes notify listeners with code 7 and rebuild electron containers.
        super.setLonePairsVisible(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void doSetLonePairsAutoCalc(boolean s) {
        super.doSetLonePairsAutoCalc(s);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void setLonePairsAutoCalc(boolean v) {
        super.setLonePairsAutoCalc(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    private void lonePairVisibilityOrCalcChanged() {
    	// Electron containers are rebuilt from the painter's lone pair settings.
    	MDocument.fixElectronContainers(getEditor().getDocument(), 
    			getEditor().getPainter().getCommon().areLonePairsAutoCalc(),
    			getEditor().getPainter().getCommon().areLonePairsVisible());
    	getCanvas().repaint();
    }

    @Override
    public void setMoleculeFromFile(File file, Molecule molecule) {
        setFile(file);
        setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        // A molecule without document gets one before the reaction handling.
        if (molecule.getDocument() == null) {
            new MDocument(molecule);
        }
        // Older documents are brought up to date before the reaction is fixed.
        ReactionEditUtils.initOldDocuments(molecule.getDocument(), userSettings.isAutomaticReactionEnabled());
        molecule = ReactionEditUtils.fixReaction(molecule, userSettings.isAutomaticReactionEnabled(), getEditor());
        // fireMoleculeFileOpened runs before history is recorded.
        setMol(molecule, this::fireMoleculeFileOpened);
        // A single-molecule file drops any earlier molecule map.
        setMoleculeMap(null);
        getEditor().resetDocumentEdited();
    }

    @Override
    public void setMoleculesFromFile(File file, Map<Integer, Molecule> moleculeMap, boolean notSelected) {
    	setFile(file);
    	setLoadCwdToUserSettings(new File(file.getAbsolutePath()));

    	// The map is kept for saving unless notSelected is true with exactly one molecule.
    	if (notSelected && moleculeMap.size() == 1) {
    		setMoleculeMap(null);
    	} else {
    		setMoleculeMap(moleculeMap);
    	}

    	// All molecules are arranged side by side and fused into one before display.
    	Molecule fusedMolecules = fuseMolecules(cleanMoleculesToSet(moleculeMap.values()).iterator());

    	if (fusedMolecules.getDocument() == null) {
    		new MDocument(fusedMolecules);
    	}

    	ReactionEditUtils.initOldDocuments(fusedMolecules.getDocument(), userSettings.isAutomaticReactionEnabled());
    	fusedMolecules = ReactionEditUtils.fixReaction(fusedMolecules, userSettings.isAutomaticReactionEnabled(), getEditor());
    	// Same reaction and history handling as setMoleculeFromFile.
    	setMol(fusedMolecules, this::fireMoleculeFileOpened);
    	getEditor().resetDocumentEdited();
    }

    private void setMoleculeMap(Map<Integer, Molecule> moleculeMap) {
    	this.moleculeMap = moleculeMap;
    }

    private Map<Integer,Molecule> getMoleculeMap() {
        return moleculeMap;
    }

    @Override
    public void appendMolecule(Molecule molecule) {
        List<Molecule> mols = new LinkedList<Molecule>();
        mols.add(molecule);
        appendMolecules(mols);
    }

    @Override
    public void appendMolecules(List<Molecule> molecules) {
    	// molecules that should be fused to the present molecule
    	molecules.add(0, getMol());

        // The current molecule is put first in the caller's list, which is changed; an append to
        // an empty canvas does not count as an edit.
        boolean isEmptyCanvas = getEditor().isEmpty();

        Molecule mol = fuseMolecules(cleanMoleculesToSet(molecules).iterator());
        setMol(mol);
        if (isEmptyCanvas) {
            getEditor().resetDocumentEdited();
        }
    }

    private List<Molecule> cleanMoleculesToSet(Collection<Molecule> molecules) {
    	Molecule[] mols = molecules.toArray(new Molecule[0]);
    	// Arrangement happens only with more than one molecule.
    	if (mols.length > 1) {
    		CleanUtil.arrangeMolecules(mols, 2, -1);
    	}
    	return Arrays.asList(mols);
    }

    // The first molecule receives all the others with their color sets; the iterator must not be
    // empty.
    private Molecule fuseMolecules(Iterator<Molecule> mi) {
    	Molecule mol = mi.next();
        while (mi.hasNext()) {
            Molecule nextMolecule = mi.next();
            mol.fuse(nextMolecule, false);
            MDocumentUtil.fuseSets(mol.getDocument(), nextMolecule.getDocument());
        }
        return mol;
    }

    @Override
    public void setLoadedGUIProperties(MPropertyContainer guiProperties) {
        // Loaded GUI properties apply only when GUI properties are saved.
        if (getSaveGlobalGUIProperties()) {
            setGlobalGUIProperties(guiProperties);
        }
    }

    @Override
    protected void fileOpen(File file, String opts) {
        try {
            // Opens through the shared file loader with the given options and the 2D clean
            // options.
            FileLoader.openFile(this, file, new OpenInputHandler(), this, opts, getClean2dOpts());
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }

    @Override
    public void savePerformed(File f) {
        super.savePerformed(f);
        // Records a successful save for isExitCanceled and clears the edited flag.
        isSavedBeforeExit = true;
        getEditor().resetDocumentEdited();
        updateStatusBarConditionally();
    }

    /**
     * Display Skin selector dialog.
     * */
    public void showStartupSelector() {
        // Modal dialog; the never-again choice decides whether the selector is shown next time.
        JDialog dialog = new JDialog((Frame)SwingUtilities.getWindowAncestor(this), true);
        dialog.setTitle("Choose a preferred skin to MarvinSketch");
        StartupConfigurationView startupView = new StartupConfigurationView(new ConfigurationModel(getGUIModule(), null));
        dialog.getContentPane().add(startupView.getComponent());
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        userSettings.setStartupSelectorShown(!startupView.isNeverAgain());
    }

    boolean isExperimentalFeaturesAreAllowed() {
        return userSettings.isExperimentalFeaturesAreAllowed();
    }

    public void doAddNoStuctureLabel() {
        // Activates the tool for adding no-structure labels.
        setTool(new NoStructureSM(getEditor(), this));
    }

    /**
     * Sets the SketchManager which will be used on activity.
     * 
     * @param tool SketchManager which will be set
     * @param centralize if true, then new sketch molecule will be centered
     * @param resize if true, then new sketch molecule will be resized
     * @param nomore passed on to pressButton; if true, the periodic system
     *        dialog is not released
     * @param release if true, then the buttons of the periodic system dialog
     *        are released
     * @see AtomSM
     * @see BondSM
     */
    public void setSketchMode(EditorTool tool, boolean centralize, boolean resize, boolean nomore, boolean release) {
        // A selector becomes the remembered select tool.
        EditorTool prevTool = currentTool;
        synchronized (getMolPanelLock()) {
            if (tool.isSelector()) {
                lastSelectSM = tool;
            }
        
            // Settings are applied to the tool's molecule, which is then centered and resized as
            // asked.
            Molecule sketchMolecule = tool.getMol();
            applySettings(sketchMolecule);
        
            MDocument sketchDoc = sketchMolecule != null ? sketchMolecule.getDocument() : null;
            transformSketchMolecule(sketchMolecule, sketchDoc, centralize, resize);

            boolean isSgroup = sketchMolecule != null && MoleculeDrawingUtil.isSgroup(sketchMolecule); 
            if (!isSgroup) {
                MolAtom a = sketchMolecule != null && MoleculeDrawingUtil.isAtom(sketchMolecule) ?  
                    sketchMolecule.getAtom(0) : null;
                        // A single non-query atom in a simple document is swapped for an AtomSM.
                        if (a != null && !a.isQuery() && (sketchDoc == null || sketchDoc.isSimpleMolecule())) {
                            tool = new AtomSM(getEditor(), this, a);
                        }
            }
            // Atoms and bonds go through pressButton, which checks the editor allows them.
            if (sketchMolecule != null && (MoleculeDrawingUtil.isBond(sketchMolecule) || 
                    (MoleculeDrawingUtil.isAtom(sketchMolecule) && !sketchMolecule.getAtom(0).isQuery() && !MoleculeDrawingUtil.isSgroup(sketchMolecule)))
                    && (sketchDoc == null || sketchDoc.isSimpleMolecule())) {
                pressButton(tool, nomore); 

                // After that, a selection of more than one atom returns to the select tool, except
                // for an atom with atno 0.
                if (lastSelectSM != null && 
                        getEditor().hasSelection() && 
                        getEditor().getSelectionDoc().getMainMoleculeGraph().getAtomCount() > 1 && 
                        !(MoleculeDrawingUtil.isAtom(sketchMolecule) && sketchMolecule.getAtom(0).getAtno() == 0)) {
                    setTool(lastSelectSM);
                }
                        
                        
            } else if (tool instanceof ArrowSM) {
                // Arrows with a selected arrow also return to the select tool.
                pressButton(tool, nomore);
                if (shouldSetLastSelectTool((ArrowSM) tool)) {
                    setTool(lastSelectSM);
                }
            } else {
                // Other tools are set directly; release frees the periodic system buttons unless
                // nomore is set.
                setTool(tool);
                if (release && !nomore && periodicSystemDialog != null) {
                    periodicSystemDialog.releaseAll();
                }
            }
            // Listeners hear the old and new tool.
            firePropertyChange("sketchMode", prevTool, tool);
        }
    }

    private boolean shouldSetLastSelectTool(ArrowSM arrowSM) {
        return lastSelectSM != null && arrowSM.hasSelectedArrow();
    }

    /** Sets the atom, bond or other sketch mode specified by the string value. 
     */
    private void setSketchMode(String s) {
        // Unknown names do nothing.
        Mode mode = Mode.forName(s);
        if (mode == null) {
            return;
        }
        
        // Modes other than ATOM and BOND run their GUI action, when it exists.
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action action = getGUIModule().getActions().getAction(mode.getActionID());           
            if (action != null) {
                action.actionPerformed(null);
            }
            return;
        }
        
        // ATOM and BOND need a flag after a colon; without one nothing happens.
        int flag = Mode.getFlag(s);
        if (flag == -1) {
            return;
        }
        
        EditorTool sm;
        if (mode == Mode.ATOM) {
            // Atom flags must lie between 1 and the element count.
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sm = new AtomSM(getEditor(), this, new MolAtom(flag));        
        } else if (mode == Mode.BOND) {
            sm = new BondSM(getEditor(), this, BondSM.createBond(flag));
        } else {
            return;
        }
         
        setSketchMode(sm, false, false, false, true);
    }

    // Centering sets the molecule's location to its center and adds that translation; resize sets
    // a scale of 1.0 only for molecules with bond length above 0.00005.
    private static void transformSketchMolecule(Molecule sketchMolecule, MDocument sketchDoc, 
            boolean centralize, boolean resize) {
        if (sketchMolecule != null) {
            CTransform3D transformation = new CTransform3D();
            transformation.setIdentity();

            if (centralize) {
                DPoint3 center = sketchDoc != null ? sketchDoc.calcCenter() : sketchMolecule.calcCenter();
                sketchMolecule.setLocation(center);
                transformation.setTranslation(center.x, center.y, center.z);
            }
            
            if (resize) {
                double l = sketchMolecule.bondlength();
                if (l > 0.00005) {
                    transformation.setScale(1.0);
                }
            }
            
            // The transform goes to the document when present, so its objects move too.
            if (sketchDoc != null) {
                sketchDoc.transform(transformation);
            } else {
                sketchMolecule.transform(transformation);
            }
        }
    }

    /**
     * Removes all the molecules from the canvas and resets the scale,
     * the current tool, the keyboard input and the view.
     */
    public void resetCanvas() {
        // Needs keyboardInput, canvas and scroll pane, which the constructor creates before
        // calling it.
        setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        getEditor().fullReset();
        resetCurrentTool();
        keyboardInput.clear();
        updateControls();
        requestFocus();
        // The canvas is reinitialized before the editor corner is recomputed and the view
        // centered.
        sketchCanvas.reinitialize();
        updateCanvas();
        scrollPane.centralize();
    }

    /**
     * Creates an image of the currently set molecule with the given scale,
     * on the molecule background color.
     * @param scale the scale of the image
     */
    public Image getImage(double scale) {
        
        Image img;
          
        synchronized (getMolPanelLock()) {
            // relscale converts from the painter's scale to the requested one. Example: painter
            // scale 20 and requested 40 give 2, so bounds 100 by 50 make a 200 by 100 image.
            double relscale = scale/getEditor().getPainter().getScale();
            // The painter corner moves to the origin while measuring and painting and is restored
            // afterwards.
            Point2D oldcorner = getEditor().getPainter().getCorner();
            getEditor().getPainter().setCorner(new Point2D.Double(0, 0));
            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double w = rect.width*relscale;
            double h = rect.height*relscale;
            Dimension imgsize = new Dimension(
                                        (int)Math.round(w),
                                        (int)Math.round(h));

            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
                
                // Without a clip, the whole image area becomes the clip.
                if (g.getClip() == null) {
                    g.setClip(0, 0, imgsize.width, imgsize.height);
                }
                // Shifts drawing so the bounds' corner lands at the image origin.
                g.translate(
                        (int)Math.round(-relscale*rect.x),
                        (int)Math.round(-relscale*rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            
            getEditor().getPainter().setCorner(oldcorner);
        }
        return img;
    }

    /**
     * Creates an image with specified size of the currently set molecule,
     * on the molecule background color.
     * If the given image size differs from the native size of the
     * molecule then the image is scaled to preserve the aspect ratio.
     */
    public Image getImage(Dimension imgsize) {

        Image img;
  
        synchronized (getMolPanelLock()) {
            Point2D oldcorner = getEditor().getPainter().getCorner();
            getEditor().getPainter().setCorner(new Point2D.Double(0, 0));
            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double relscale;
            // Fits the bounds into the image keeping the aspect ratio and spreads the spare space
            // evenly. Example: bounds 100 by 50 into 200 by 200 give 2 and 4, so relscale 2, drawn
            // height 100, and the bounds move up by 25.
            double mx = (double)imgsize.width/rect.width;
            double my = (double)imgsize.height/rect.height;
            if (mx<my) {
                relscale = mx;
                int h = (int)Math.round(mx*rect.height);
                rect.y -= (int)Math.round(((double)imgsize.height-h)/(2*relscale));
            } else {
                relscale = my;
                int w = (int)Math.round(my*rect.width);
                rect.x -= (int)Math.round(((double)imgsize.width-w)/(2*relscale));
            }

            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
              
                g.translate(
                        (int)Math.round(-relscale*rect.x),
                        (int)Math.round(-relscale*rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            getEditor().getPainter().setCorner(oldcorner);
        }
      
        return img;
    }

    /**
     * Sets the active sketch tool
     * @param tool       the tool to activate
     * @param changeSel  changes the selection in the sketcher
     * @param modChanged true if a structural change is initiated
     */
    @Override
    public void setTool(EditorTool tool, boolean changeSel, boolean modChanged) {
      EditorTool prevTool = currentTool;

      boolean selectionChanged = false;

      // A null tool counts as carrying an empty molecule.
      Molecule originalMol = tool != null ? tool.getMol() : new Molecule();

      MolEditor e = getEditor();
      // The editor's current fragment, branch piece and shown molecule are cleared before the
      // switch.
      e.clearCurrentFragment();
      getEditor().setAtomBranchPiece(null);
      getEditor().clearShowMolecule();

      // The previous tool is released only when a different, non-null tool replaces it.
      if (tool != null && currentTool != null && currentTool != tool) {
        currentTool.release();
      }

      // A tool with a molecule, or a MoleculeSM, either overwrites the pointed atom or bond,
      // keeping the current tool, or becomes the current tool with a clone of its molecule as the
      // piece.
      if (originalMol != null && !originalMol.isEmpty() || tool instanceof MoleculeSM) {

        if (canHandleObjectOverwriteChange(originalMol, modChanged)) {
          // Listeners hear the new molecule only when something was changed.
          if(overwritePointedObject(originalMol)) {
            firePropertyChange("mol", null, originalMol);
            selectionChanged = true;
          }
        } else {
          // deactivate old tool
          if (currentTool != null) {
            // The old tool is deactivated before the new one is activated; canvas and editor then
            // share the new tool.
            currentTool.deactivate(this);
          }
          // activate new tool
          currentTool = tool;
          if (currentTool != null) {
            currentTool.activate(this, getEditor().getContext());
          }
          // set new tool to canvas
          getCanvas().setTool(currentTool);
          // set new tool to the editor
          getEditor().setTool(currentTool);

          // The editor keeps both the clone and the original molecule.
          Molecule clonedMol = MoleculeRelatedUtilities.cloneMol(originalMol);
          getEditor().setPiece0(clonedMol, originalMol);
          MDocument mdoc = originalMol != null ? originalMol.getDocument() : null;

          // Simple single atoms and bonds get extra handling.
          if (((mdoc == null) || mdoc.isSimpleMolecule()) &&
              (MoleculeDrawingUtil.isAtom(clonedMol) || MoleculeDrawingUtil.isBond(clonedMol))) {

            if (MoleculeDrawingUtil.isBond(clonedMol)) {
              MolAtom a1 = clonedMol.getAtom(0);
              MolAtom a2 = clonedMol.getAtom(1);

              // A bond piece is laid out horizontally, 1.54 units long, from the molecule
              // location.
              DPoint3 p = clonedMol.getLocation();
              a1.setXY(p.x, p.y);
              a2.setXY(p.x + 1.54, p.y);

              // The editor remembers the query string of a query bond, or otherwise the bond
              // flags, for later bonds.
              int f = clonedMol.getBond(0).getFlags();
              if (clonedMol.getBond(0) instanceof QueryBond) {
                getEditor().lastQueryBondString = clonedMol.getBond(0).getQuerystr();
              } else {
                getEditor().lastQueryBondString = null;
                getEditor().lastBondFlags = f;
              }
            } // isBond
            // With changeSel and a selection, the piece is applied to the selection.
            if (changeSel && getEditor().hasSelection()) {
              selectionChanged = new ChangeSelection(getEditor()).changeSelection(clonedMol);

              // After a change, aromatic bonds are fixed for every atom with atno 7 in the
              // molecule.
              if (selectionChanged) {
                getMol().atoms().stream()
                    .filter(atom -> atom.getAtno() == 7)
                    .forEach(BondUtil::fixAromaticBondsOfNitrogen);
              }
            } // if changeSel
          } // simple molecule and a single atom or bond
        }
      } else {
        // deactivate old tool
        if (currentTool != null) {
          // A tool without molecule: old tool deactivated, new one activated, piece cleared.
          currentTool.deactivate(this);
        }
        // the tool carries no molecule

        currentTool = tool;
        if (currentTool != null) {
          currentTool.activate(this, getEditor().getContext());
        }
        getCanvas().setTool(currentTool);
        getEditor().setTool(currentTool);
        getEditor().setPiece0(null, null);
        int dispopts = getEditor().getPainter().getCommon().getDispopts();
        // Only when no move mode bits are set: the rubber deletes the selection or selected
        // no-structure labels, an arrow finishes its pending operation, and any other non-selector
        // clears the selection.
        if ((dispopts & 0x38) == 0 && tool != null) {

          if (tool.isRubber()) {
            boolean hasSelectedNoStructure = !NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).isEmpty();
            if ((changeSel && getEditor().hasSelection()) || hasSelectedNoStructure) {
              CallableSketchCommand cmd = new DeleteSelectionCommand(getMolPanelLock(), this.isAutomaticReactionEnabled());
              this.execute(cmd);
              selectionChanged = true;
            }
          } else {
            // the arrow tool finishes its pending operation
            if (tool instanceof ArrowSM) {
              ArrowSM arrow = (ArrowSM) tool;
              arrow.doButtonUp();
              selectionChanged = true;
            } else if (!tool.isSelector()) {
              // Any other non-selector tool clears the selection.
              getEditor().unselect();
            }
          }
        }

        // Without a change, highlights and focus are cleared.
        if (!selectionChanged) {
          getEditor().getDocument().unhighlightAll();
          getEditor().setFocus(null);
        }
      }

      // The editor starts at a new position except for the structure scaling tool.
      if (!(tool instanceof StructureScaleSM)) {
        getEditor().initAtNewPos();
      }
      // A changed selection is recorded in history, and the tool is notified.
      if (selectionChanged) {
        getEditor().historize(false);
        if (currentTool != null) {
          currentTool.setNotifiy();
        }
      }

      // The painter shows its warning state only while the rubber is active.
      boolean warn = tool instanceof RubberSM;

      getEditor().getPainter().setPaintWaring(warn);
      resetMoveMode();

      // A real tool change resets the tool and the editor.
      if (currentTool != prevTool) {
        resetCurrentTool();
        getEditor().resetEditor();
      }
      repaint();
      // Selection listeners hear the change after the repaint.
      if (selectionChanged) {
        getEditor().invokeSelectionChangedEvent();
      }
      updateControls();
      updateCanvas();

      // Every call ends with a change event with code 5.
      SketchChangeEvent event = new SketchChangeEvent(this, 5);
      fireChangeEvent(event);
    }

    // Needs a pointed object and a simple or absent document; an S-group atom over an atom during
    // a structural change is excluded.
    private boolean canHandleObjectOverwriteChange(Molecule m, boolean modchanged) {
      MDocument mdoc = m.getDocument();
      return getEditor().getPointedObject() != null &&
          ((mdoc == null) || mdoc.isSimpleMolecule()) &&
          !(MoleculeDrawingUtil.isAtom(m) && m.getAtom(0) instanceof SgroupAtom &&
              getEditor().getPointedObject() instanceof AtomPO && modchanged);
    }

    private boolean overwritePointedObject(Molecule molecule) {
      boolean hasChanged = false;
      PointedObject po = this.editor.getPointedObject();
      MolEditor editor = getEditor();
      // The structure scaling tool never overwrites atoms.
      boolean currentToolIsNotStructureScaleSM = !(currentTool instanceof StructureScaleSM);

      if (MoleculeDrawingUtil.isAtom(molecule) && PointedObject.isAtom(po) && currentToolIsNotStructureScaleSM) {
        AtomPO atomPO = (AtomPO) po;
        MolAtom sourceAtom = molecule.getAtom(0);
        MolAtom pointedAtom = atomPO.getAtom();

        // The atom merge is followed by a molecule change event, whether or not the atom changed.
        hasChanged = overwriteAtom(pointedAtom, sourceAtom, editor);
        editor.fireMoleculeChanged("SketchEvent-AtomChanged");

      } else if (MoleculeDrawingUtil.isBond(molecule) && PointedObject.isBond(po)) {
        BondPO bondPO = (BondPO) po;
        MolBond sourceBond = molecule.getBond(0);
        MolBond targetBond = bondPO.getBond();

        // A bond's flags are changed through a command only when they differ and BondUtil.indexOf
        // finds the bond in the editor context.
        int sourceBondFlags = sourceBond.getFlags();
        int targetBondFlags = targetBond.getFlags();

        boolean flagsAreDifferent = targetBondFlags != sourceBondFlags;
        boolean targetBondIsNotTheFirst = BondUtil.indexOf(targetBond, editor.getContext()) >= 0;

        if (flagsAreDifferent && targetBondIsNotTheFirst) {
          RunnableSketchCommand cmd = new BondChangeFlagsCommand(targetBond, sourceBondFlags, false);
          this.execute(cmd);
          hasChanged = true;
        }

        // Editor state is refreshed with pntAB(false) after any bond overwrite attempt.
        editor.pntAB(false);
      }
      return hasChanged;
    }

  public boolean overwriteAtom(MolAtom pointedAtom, MolAtom source, MolEditor molEditor) {
      // Synchronized on the editor.
      synchronized (molEditor) {
        if (!isChange(source, pointedAtom)) {
          return false;
        }

      // The source atom takes the pointed atom's location.
      source.setLocation(pointedAtom.getLocation());

      // Handle being in an S-group
      MoleculeGraph pointedAtomParent = pointedAtom.getParent();
      // A pointed atom attached to an S-group is ungrouped from it first.
      if (pointedAtom.getAttachParentSgroup() != null && pointedAtomParent instanceof Molecule) {
        Molecule pointedAtomParentAsMolecule = (Molecule) pointedAtomParent;
        pointedAtomParentAsMolecule.ungroupSgroup(pointedAtom.getAttachParentSgroup());
      }

      // AtomMerger merges the source into the pointed atom's parent; the merged atom and the
      // source are then valence checked.
      AtomMergeContext atomMergeContext = new AtomMergeContext(pointedAtomParent, new Molecule(null, source),
          new SelectionMolecule(), pointedAtom, source);
      AtomMerger atomMerger = new AtomMerger(atomMergeContext);
      atomMerger.merge();

      atomMerger.getMergedAtom().valenceCheck();
      source.valenceCheck();
      // Atoms with atno 7 also get their aromatic bonds fixed.
      if (source.getAtno() == 7) {
        BondUtil.fixAromaticBondsOfNitrogen(source);
      }
      molEditor.pntAB(false);
        return true;
      }
    }

    private boolean isChange(MolAtom source, MolAtom pointedAtom) {
      return source.getAtno() != pointedAtom.getAtno() ||
            !source.getSymbol().equals(pointedAtom.getSymbol()) ||
            source.getAtno() != 134 || source.getRgroup() != pointedAtom.getRgroup();
    }

    @Override
    public void setTool(EditorTool mode) {
      // Changes the selection by default and marks no structural change.
      setTool(mode, true, false);
    }

    @Override
    public EditorTool getTool() {
      return currentTool;
    }

    public double[] getBoundRectSize() {
      // preCalcBounds gives two corners as six numbers, x y z each; width and height are their
      // differences divided by scale. Example: x from 100 to 300 at scale 20 gives 10.
      double[] borders = getEditor().getPainter().preCalcBounds(getEditor().getDocument().getPrimaryMolecule());
      DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
      DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
      MolPainter painter = getEditor().getPainter();
      double scale = painter.getScale();
      double size[] = new double[2];
      size[0] = (point2.x - point1.x) / scale;
      size[1] = (point2.y - point1.y) / scale;
      return size;
    }

    /**
     * Sets the position of the (mouse) pointer in the editor in screen
     * coordinates. For editor functions like dragging objects and moving the
     * pointer.
     *
     * @param x the x coordinate of the pointer in screen coordinates
     * @param y the y coordinate of the pointer in screen coordinates
     */
    public boolean setScreenPointerPos(int x, int y) {
      // Converts screen coordinates to molecule coordinates with the current painter; returns
      // whether the pointer move needs a repaint.
      DPoint3 p = getEditor().getPainter().calcMolP(x, y);
      return getEditor().setPointerPos(p);
    }

    /**
     * {@link #setScreenPointerPos(int, int)}
     *
     * @return pointer position
     */
    public DPoint3 getPointerPos() {
      return getEditor().getPointerPos();
    }

    /*----------------- public methods for PopupMenu actions ---------------*/

    private MObject extractObject(MObject object) {
      // Parts selectable on their own are replaced by their container object.
      MObject result = object;
      if (result.isInternalSelectable()) {
        result = result.getContainerMObject(getEditor().getContext().getDocument());
      }
      return result;
    }

    /**
     * Shows an MObjectPropertiesDialog for the specified object.
     */
    public void showObjectPropertiesDialog(MObject object) {
      // Shows the dialog for the container of the given object.
      showObjectPropertiesDialog(new MObject[]{extractObject(object)});
    }

    /**
     * Shows an MObjectPropertiesDialog for the given objects.
     */
    private void showObjectPropertiesDialog(MObject[] objects) {
      MObjectPropertiesDialog mopDialog = new MObjectPropertiesDialog(this, objects);
      mopDialog.show();
      // repaint the canvas
      getCanvas().repaint();
    }

    /**
     * Move the given MObject to the top of the z-order stack.
     */
    public void moveObjectToFront(MObject object) {
      // The top of the z-order is index count − 1, and the bottom is 0.
      getEditor().edit(0, extractObject(object), getEditor().getDocument().getObjectCount() - 1);
      getCanvas().repaint();
    }

    /**
     * Move the given MObject to the bottom of the z-order stack.
     */
    public void moveObjectToBack(MObject object) {
      getEditor().edit(0, extractObject(object), 0);
      getCanvas().repaint();
    }

  /**
   * The sketch panel's mouse listener. It is responsible for basic UI events.
   * It delegates the event to the specific sketch tool implementation.
   */
  private class SketchMouseListener extends MouseAdapter {

      /**
       * Mouse handlers check canvas, tool and popup state, update the pointer position, then pass
       * the event to the current tool.
       */
      private final SketchPanel panel;

      SketchMouseListener(SketchPanel sketchPanel) {
        panel = sketchPanel;
      }

      /**
       * With the menu shortcut key held, the wheel zooms around the pointer, rotating up zooms in;
       * otherwise only the canvas is refreshed.
       */
      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        // CalculationPromoter hears of the event before any check.
        CalculationPromoter.mouseWheelMoved();
        if (!currentTool.isEnabled()) {
          return;
        }
        if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) ==
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {

          ZoomModel model = new ZoomModel(panel, MolPainterCommon.DEFAULT_PAINT_SCALE);
          if (e.getWheelRotation() < 0) {
            model.zoomIn(e.getX(), e.getY());
          } else {
            model.zoomOut(e.getX(), e.getY());
          }

        } else {
          updateCanvas();
        }

        // Pass the wheel event on to the parent component as well.
        e.getComponent().getParent().dispatchEvent(e);
        // Repaints after either path.
        repaint();

      }

      /**
       * Enter and exit tell the editor where the pointer is, unless a popup is open or the tool is
       * disabled.
       */
      @Override
      public void mouseEntered(MouseEvent ev) {
        if (!getCanvas().isEnabled()) {
          return;
        }
        if (getCanvas().popupVisible()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        setScreenPointerPos(ev.getX(), ev.getY());

        getEditor().pointerEnterExit(true);
        getCanvas().repaint();
      }

      @Override
      public void mouseExited(MouseEvent ev) {
        if (!getCanvas().isEnabled()) {
          return;
        }
        if (getCanvas().popupVisible()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        setScreenPointerPos(ev.getX(), ev.getY());
        getEditor().pointerEnterExit(false);
        getCanvas().repaint();
      }

      /**
       * Clicks only matter in navigation modes.
       */
      @Override
      public void mouseClicked(MouseEvent ev) {
        if (!getCanvas().isEnabled()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        int mod = ev.getModifiers();

        // plain left click (no shift or ctrl) in a navigation mode resets the current tool
        if (getCanvas().getNavMode() != 0 && (mod & 0x10) != 0 &&
            (mod & 3) == 0) {
          if (!ev.isPopupTrigger()) {
            setTool(currentTool, false, false);
          }
        }
      }

      /**
       * Records the start for rotations, remembers a popup trigger and closes any open popup
       * before handling the press.
       */
      @Override
      public void mousePressed(MouseEvent ev) {
        CalculationPromoter.mousePressed(getTool(), editor.getPointedObject());

        if (!getCanvas().isEnabled()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        requestFocusInWindow();
        setScreenPointerPos(ev.getX(), ev.getY());

        RotationContext.setBegin(getPointerPos());

        if (ev.isPopupTrigger()) {
          popupTriggeredOnUnixLikeSystems = true;
        }

        // Destroy current popup, if exists
        if (sketchCanvas.popupVisible()) {
          sketchCanvas.popupHidden();
        }

        // Only the left button reaches the tool.
        if (ev.getButton() != MouseEvent.BUTTON1) {
          // other buttons only get the popup handling above
          return;
        }

        // Handle currentTool sketch tool
        if (getCanvas().getNavMode() == 0) {
          // curfragMoved is reset before each press.
          getEditor().curfragMoved = false;
          // The tool hears double clicks as a flag together with the modifiers.
          currentTool.buttonDown(ev.getClickCount() > 1, ev.getModifiers(), ev);
          repaint();
        }


        // Pressing a charge symbol switches to the charge tool.
        setSketchModeIfChargeHit();

        //INPUT STATE handling
        getCanvas().initDrag(ev);
      }

    /**
     * When the user pressed a charge symbol, then automatically switch to the the charge sketch tool.
     */
    private void setSketchModeIfChargeHit() {
      // The tool finds the pointed object with the canvas painter's transformations.
      PointedObject pointedObject = currentTool
          .getPointedObject(panel.getCanvas().getPainter().getTransformations());

      if (!(pointedObject instanceof ChargePO)) {
        return;
      }

      // The charge tool keeps the current tool and the charged object.
      setTool(new ChargeSketchMode(editor, SketchPanel.this, currentTool, ((ChargePO) pointedObject).getContainedObject()));
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        // Button painter labels are reset on every release.
        if (mpainter != null) {
          mpainter.resetLabelRegister();
        }

        CalculationPromoter.mouseReleased();

        if (!getCanvas().isEnabled()) {
          return;
        }
        if (!currentTool.isEnabled()) {
          return;
        }
        setScreenPointerPos(ev.getX(), ev.getY());

        // The popup shows on release when the trigger came on press or release and popups are
        // enabled.
        if ((popupTriggeredOnUnixLikeSystems || ev.isPopupTrigger()) && arePopupMenusEnabled()) {
          // Reset the flag set in mousePressed.
          popupTriggeredOnUnixLikeSystems = false;

          // Show popup
          sketchCanvas.popupShown(showPopup(ev));
          return;
        }

        // Any navigation mode other than 24 ends a view-rotation sequence.
        if (getCanvas().getNavMode() != 24) {
          isViewRotated = false;
        }

        if (ev.getButton() != MouseEvent.BUTTON1) {
          return;
        }

        if (getCanvas().getNavMode() == 0) {//no move/rotate, just drawing
          // In drawing mode the tool finishes the press and reports in result whether it built
          // something.
          int result = currentTool.buttonUp(ev.getModifiers(), true, ev);
          // Selection and rubber tools update whether an analysis box may be added.
          if ((currentTool instanceof AbstractSelectSM) || (currentTool instanceof RubberSM)) {
            setEnableInsertAnalysisBoxActionOnSelection();
          }
          if (currentTool instanceof ArrowSM) {
            // After drawing an arrow the analysis box is updated.
            execute(createUpdateAnalysisBoxCommand());
            getEditor().unselect(); //Unselects after creating an arrow
          }

          getEditor().getInputState().setDragged(false);

          // A positive result means something was built; the canvas may grow to hold it, keeping
          // the viewport center fixed in molecule coordinates.
          if (result > 0) {
            /*enlarge the canvas if needed*/
            DPoint3 atomicCenter = getAtomicViewPortCenter();
            Rectangle2D currentFragmentBounds = getCurrentFragmentBounds();

            //building new rect with mouse pointer in the center
            currentFragmentBounds =
                new Rectangle2D.Double(ev.getX() - currentFragmentBounds.getWidth(),
                    ev.getY() - currentFragmentBounds.getHeight(),
                    currentFragmentBounds.getWidth() * 2,
                    currentFragmentBounds.getHeight() * 2);

            // Example: a fragment 40 by 20 released at (100, 100) gives a 80 by 40 rectangle from
            // (60, 80).
            if (increaseCanvasIfNeeded(currentFragmentBounds)) {
              restoreViewPortCenterFromAtomic(atomicCenter);
            }
          }

          updateCanvas();
          updateControls();
          repaint();

        } else { // navigation mode
          // 3D view rotation: the first rotation after other work adds a history entry; later
          // rotations replace the last entry, so one undo reverts the whole sequence.
          if (getCanvas().getNavMode() == 24) {
            getEditor().setActualRotate3dPhiX_Y(false);
            if (!isViewRotated) {
              getEditor().historize(false);
              isViewRotated = true;
            } else {
              getEditor().backInHistory();
              getEditor().historize(false);
            }
          }

          // Navigation may have changed the painter scale; setScale brings panel and listeners in
          // line.
          setScale(getCanvas().getPainter().getScale());

        }
        sketchCanvas.revalidate();
        sketchCanvas.repaint();
      }

		/**
		 * Without a selection but with an analysis box, the action follows the document test;
		 * otherwise only a single, complete, structure-only selection without pseudo or alias
		 * atoms allows it.
		 */
		private void setEnableInsertAnalysisBoxActionOnSelection() {
			MDocument document = getEditor().getDocument();
			boolean thereIsNoSelection = !MoleculeRelatedUtilities.hasSelection(document);
			boolean hasAnalysisBox = MoleculeRelatedUtilities.hasAnalysisBox(document);

			if (thereIsNoSelection && hasAnalysisBox) {
				boolean enable = canEnableInsertAnalysisBoxAction();
				getInsertAnalysisBoxAction().setEnabled(enable);
			} else {
				// there is a selection, or no analysis box
				boolean multipleSelection = MoleculeRelatedUtilities.hasMultipleSelection(document);
				boolean partialSelection = MoleculeRelatedUtilities.hasPartialSelection(document);
				boolean noStructureSelection = MoleculeRelatedUtilities.hasNoStructureSelection(document);
				boolean pseudo = MoleculeRelatedUtilities.hasPseudoAtomSelection(document);
				boolean alias = MoleculeRelatedUtilities.hasAliasAtomSelection(document);
				boolean enable = !multipleSelection && !partialSelection
						&& !noStructureSelection
						&& !pseudo
						&& !alias;
				getInsertAnalysisBoxAction().setEnabled(enable);
			}
		}

		/**
		 * Drags do nothing with the canvas disabled, a popup open or the tool disabled.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			if (!getCanvas().isEnabled()) {
				return;
			}
			if (sketchCanvas.popupVisible()) {
				return;
			}
			if (!currentTool.isEnabled()) {
				return;
			}

			int x = e.getX();
			int y = e.getY();

			// Navigation modes change the view, drawing mode passes the drag to the tool.
			int nav = getCanvas().getNavMode();
			if (nav != 0) {
				MolPainter p = getCanvas().getPainter();
				DPoint3 roto;
				// The transform center is computed from the document center in view coordinates.
				roto = getCanvas().calcTransformCenter(nav,
						getEditor().getDocument().calcCenter(
								getEditor().getPainter()
										.getTransformations()
										.getViewTransform()));
				CTransform3D u = new CTransform3D();
				u.setIdentity();

				// Mode 8 scales by the vertical drag relative to canvas height, clamped to ±10%
				// per event. Example: 30 pixels on a 200 high canvas gives 0.15, clamped to 0.1,
				// so the scale grows by 10%.
				if (nav == 8) {
					Dimension d = getCanvas().getSize();
					double dy = e.getY() - getCanvas().getDraggedPointerY();
					double c = dy / d.height;
					if (c > 0.1) {
						c = 0.1;
					}
					if (c < -0.1) {
						c = -0.1;
					}
					p.setScale(p.getScale() * (1 + c));

				} else if (nav == 24) {
					// Mode 24 rotates the view around that center.
					getCanvas().rot3D(e, u);
					u.setRotationCenter(roto);
					p.transform(u, false);
				}
				// The pointed object is cleared and the drag pointer updated in navigation modes.
				getEditor().setPointedObject(null);
				sketchCanvas.setDraggedPointer(x, y);
				sketchCanvas.repaint();
			} else {
				doDragging(x, y);

				// dirty1 tells whether the pointer move itself needs a repaint.
				boolean dirty1 = setScreenPointerPos(x, y);

				int mod = e.getModifiers();
				if (((!BasicEnvironment.isMacOs()) && ((mod & InputEvent.CTRL_MASK) != 0))
						|| BasicEnvironment.isMacOs() && ((mod & InputEvent.ALT_MASK) != 0)) {
					// Ctrl drag, Option drag on Mac
					ctrlOptDrag(x, y);
				}
				// dirty2 tells whether the tool changed the drawing.
				boolean dirty2 = currentTool.pointerDrag(e.getModifiers(), e);
				getEditor().getInputState().setDragged(true);
				// The dimension follows the molecule after each drag step.
				setCleanDim(getEditor().getMolDim());

				// The canvas is refreshed only when the tool changed something; a repaint follows
				// either change.
				if (dirty2) {
					updateCanvas();
				}

				if (dirty1 || dirty2) {
					getCanvas().repaint();
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// CalculationPromoter hears of the move before any check.
			CalculationPromoter.mouseMoved(editor.getPointedObject());
			if (!getCanvas().isEnabled()) {
				return;
			}
			if (!currentTool.isEnabled()) {
				return;
			}
			if (sketchCanvas.popupVisible()) {
				return;
			}

			Object pntObjOld = getEditor().getObjectAtPointer();

			boolean dirty = setScreenPointerPos(e.getX(), e.getY());
			// The tool's move handling runs under the main graph's lock.
			synchronized (getEditor().getDocument().getMainMoleculeGraph().getLock()) {
				dirty |= currentTool.pointerMove(e.getModifiers(), e);
			}
			// switch to StructureScaleSM when the pointer is over a handle of the selection
			if (!getEditor().getSelectionDoc().isEmpty()
					&& !getEditor().getInputState().isDragged()
					&& !getCanvas().getPainter().isViewRotated()
					&& getEditor().findSelectionHPointsAt(
							getEditor().getScreenPointerPos()) != -1
					&& !(currentTool instanceof StructureScaleSM)) {
				StructureScaleSM scaleSM = new StructureScaleSM(currentTool,
						getEditor(), getEditor().getSelectionDoc());
				setTool(scaleSM, false, false);
				dirty = true;
			}
			// Repaints only when the pointer or tool asked for it, or the scaling tool was
			// switched in.
			if (dirty) {
				sketchCanvas.revalidate();
				sketchCanvas.repaint();
			}

			// When the object under the pointer changes, listeners hear it and pending typed keys
			// are dropped.
			Object pntObjNew = getEditor().getObjectAtPointer();
			if (pntObjOld != pntObjNew) {
				changeListeners.firePropertyChange("objectAtPointer", pntObjOld, pntObjNew);
				keyboardInput.clear();
			}
		}
}

	private Action getInsertAnalysisBoxAction() {
		// The analysis box action comes from the GUI module's action set.
		return getGUIModule().getActions().getAction("addAnalysisBox");
	}

	@Override
	public void ancestorAdded(final AncestorEvent event) {
		// defers the initialization to a later pass of the AWT event queue
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only the first addition counts; a molecule set earlier is set again now that
				// layout and scroll are available.
				if (!componentAdded) {
					componentAdded = true;
					if (initMolecule != null) {
						setMol(initMolecule);
						initMolecule = null;
					}
				}
			}
		});
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		// do nothing
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
		// do nothing
	}

	public void componentResized(ComponentEvent e) {
		// Reacts only to size changes of the canvas.
		if (e.getSource() != sketchCanvas) {
			return;
		}
		// Name boxes follow the new canvas width.
		if (getEditor().getMol() != null) {
			updateNameBox();
		}
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {

	}

	public void componentHidden(ComponentEvent e) {

	}

	protected void fireMoleculeFileOpened() {
		// Listeners hear the opened file, with no old value.
		changeListeners.firePropertyChange(
				"SketchEvent-MoleculeFileOpened", null, getFile());
	}

	private void insertAndResizeDocument(MTextBox textBox, MTextDocument document) {
		// The document is inserted into the box, which is then rewrapped.
		textBox.insertDocument(document);
		resizeTextBox(textBox);
	}

	private void resizeTextBox(MTextBox textBox) {
		// Rewraps the box for the current transform and settings.
		MolPainterCommon common = sketchCanvas.getPainter().getCommon();
		CTransform3D transform = sketchCanvas.getPainter().getTransformations().getTransformMatrix();
		BoundCalculator.wrapTextAndCalculateTextBoxCorners(textBox, transform, common);
	}

	// Imports the text document flavor only. The box goes into a new document placed by a tool,
	// and a tool is set even when conversion fails.
	private class TextFlavorImporter implements TransferDataImporter {

		/**
		 * The box receives the converted text; it is never null.
		 */
		private final MTextBox textBox;

		private final Logger LOG = LoggerFactory.getLogger(SketchPanel.class.getName() + "." + TextFlavorImporter.class.getSimpleName());

		TextFlavorImporter(MTextBox textBox) {
			if (textBox == null) {
				throw new IllegalArgumentException("Text box cannot be null");
			}
			this.textBox = textBox;
		}

		@Override
		public boolean importTransferData(Object transferData, DataFlavor flavor) {
			if (transferData == null) {
				LOG.debug("Empty clipboard data");
				return false;
			}

			// An unsupported flavor is only logged; conversion then returns false.
			if (!MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
				LOG.debug("Unsupported flavor of clipboard data");
			}

			MDocument doc = new MDocument(new Molecule());
			textBox.setAutoSize(true);
			boolean success = convertTransferDataForMarvin(transferData, flavor);
			if (success) {
				doc.addObject(textBox);
			}
			EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(),
					getEditor(), SketchPanel.this);
			setSketchMode(sm, true, false, false, true);
			return success;
		}

		@Override
		public Iterator<DataFlavor> getSupportedFlavors() {
			// Offers only the first text document flavor among the supported ones.
			DataFlavor[] transferDataFlavors = MTextDocumentTransferable.getSupportedDataFlavors();
			List<DataFlavor> flavors = new ArrayList<DataFlavor>(1);
			for (DataFlavor flavor : transferDataFlavors) {
				if (MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
					flavors.add(flavor);
					break;
				}
			}

			return flavors.iterator();
		}

		/**
		 * Only the text document flavor converts; every other flavor fails.
		 */
		private boolean convertTransferDataForMarvin(Object transferData, DataFlavor flavor) {
			LOG.debug("Clipboard data {} of flavor {}", transferData, flavor);

			if (MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
				return pasteAsDocument(transferData);
			} else {
				return false;
			}
		}

		/**
		 * Any exception during insertion counts as failure and is logged.
		 */
		private boolean pasteAsDocument(Object transferData) {
			try {
				insertAndResizeDocument(textBox, (MTextDocument) transferData);
				return true;
			} catch (Exception t) {
				LOG.warn("Failed to convert document object clipboard data", t);
				return false;
			}
		}

	}

	// Imports every supported text flavor except the text document one, which TextFlavorImporter
	// covers, converting by type into the given box; the caller places the box.
	private class TextFlavorsImporter implements TransferDataImporter {

		private final MTextBox textBox;

		private final Logger LOG = LoggerFactory.getLogger(SketchPanel.class.getName() + "." + TextFlavorsImporter.class.getSimpleName());

		TextFlavorsImporter(MTextBox textBox) {
			if (textBox == null) {
				throw new IllegalArgumentException("Text box cannot be null");
			}
			this.textBox = textBox;
		}

		@Override
		public boolean importTransferData(Object transferData, DataFlavor flavor) {
			if (transferData == null) {
				LOG.debug("Empty clipboard data");
				return false;
			}

			// An unsupported flavor is only logged; conversion then falls through the type checks.
			if (!isSupportedFlavor(flavor)) {
				LOG.debug("Unsupported flavor of clipboard data: {}", flavor);
			}
			// Auto size lets the box grow with the pasted text.
			textBox.setAutoSize(true);
			return convertTransferDataForMarvin(transferData, flavor);
		}


		@Override
		public Iterator<DataFlavor> getSupportedFlavors() {
			DataFlavor[] transferDataFlavors = MTextDocumentTransferable.getSupportedDataFlavors();
			// Removal during the loop is followed by break, so the iterator is not used after the
			// change.
			List<DataFlavor> flavors = new ArrayList<DataFlavor>(Arrays.asList(transferDataFlavors));
			for (DataFlavor flavor : flavors) {
				if (MTextDocumentTransferable.isMTextDocumentFlavor(flavor)) {
					flavors.remove(flavor);
					break;
				}
			}

			return flavors.iterator();
		}

		/**
		 * Compares against the list from getSupportedFlavors.
		 */
		private boolean isSupportedFlavor(DataFlavor flavor) {
			Iterator<DataFlavor> it = getSupportedFlavors();
			while (it.hasNext()) {
				if (it.next().equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks flavors in order: RTF, HTML, formatted text, plain text stream, then string.
		 */
		private boolean convertTransferDataForMarvin(Object transferData, DataFlavor flavor) {
			LOG.debug("Clipboard data {} of flavor {}", transferData, flavor);

			if (MTextDocumentTransferable.isRTFFlavor(flavor)) {
				return pasteAsRTF(transferData);
			} else if (HTMLTransferable.isHtmlFlavor(flavor)) {
				return pasteAsHtml(transferData);
			} else if (HTMLTransferable.isCXNFormattedFlavor(flavor)) {
				return pasteAsCxnFormatted(transferData);
			} else if (MTextDocumentTransferable.isPlainTextFlavor(flavor)) {
				return pasteAsPlainText(transferData);
			} else if (MTextDocumentTransferable.isStringFlavor(flavor)) {
				return pasteAsString(transferData);
			} else {
				return false;
			}
		}

		private boolean pasteAsRTF(Object transferData) {
			try {
				// Up to three trailing line breaks are stripped, one per call.
				Document d = DocumentConverter.convertToDocument((InputStream) transferData);
				removeEOL(d);
				removeEOL(d);
				removeEOL(d);
				MTextDocument document = DocumentConverter.convert(d);
				textBox.insertDocument(document);
				resizeTextBox(textBox);
				return true;
			} catch (DocumentConversionException e) {
				LOG.warn("Failed to convert RTF clipboard data", e);
				return false;
			}
		}

		/**
		 * Removes the last character only when it is a line break; an empty document is left
		 * alone.
		 */
		private void removeEOL(Document document) {
			if (document.getLength() == 0) {
				return;
			}
			try {
				int offset = document.getLength() - 1;
				if (document.getText(offset, 1).equals("\n")) {
					document.remove(offset, 1);
				}
			} catch (BadLocationException e) {
				LOG.warn("Failed to remove EOL when converting RTF clipboard data", e);
			}
		}

		private boolean pasteAsHtml(Object transferData) {
			try {
				MTextDocument document = DocumentConverter.convertFromHTML((String) transferData);
				insertAndResizeDocument(textBox, document);
				return true;
			} catch (DocumentConversionException e) {
				LOG.warn("Failed to convert HTML clipboard data", e);
				return false;
			}
		}

		private boolean pasteAsCxnFormatted(Object transferData) {
			try {
				// Text attribute of text box contains formatted text; just add the
				// incoming formatted string to it.
				String orig = textBox.getAttribute("text");
				// Appends the incoming formatted text to the existing attribute and moves the
				// caret to the end.
				textBox.setAttribute("text", orig + transferData);
				int i = textBox.getText().length(); // set caret position to the end of the text
				textBox.setCursorPos(i, false);
				return true;
			} catch (Exception t) {
				LOG.warn("Failed to convert CXN-formatted clipboard data", t);
				return false;
			}
		}

		private boolean pasteAsPlainText(Object transferData) {
			try {
				// With \A as delimiter, next() returns the whole stream; an empty stream throws
				// and counts as failure.
				String EOF = "\\A";
				InputStream transferDataInputStream = (InputStream) transferData;
				Scanner scanner = new Scanner(transferDataInputStream);
				scanner.useDelimiter(EOF);
				String converted = scanner.next();
				scanner.close();
				textBox.addString(converted);
				resizeTextBox(textBox);
				return true;
			} catch (Exception t) {
				LOG.warn("Failed to convert plain text clipboard data", t);
				return false;
			}
		}

		/**
		 * Adds the string and rewraps; the cast fails for data of any other type.
		 */
		private boolean pasteAsString(Object transferData) {
			textBox.addString((String) transferData);
			resizeTextBox(textBox);
			return true;
		}

	}

	// Takes a whole copied text box and places it in a new document through a placing tool.
	private class TextBoxTransferDataImporter implements TransferDataImporter {

		/**
		 * Holds the last imported box.
		 */
		private MTextBox textBox;

		private final Logger LOG = LoggerFactory.getLogger(SketchPanel.class.getName() + "." + TextBoxTransferDataImporter.class.getSimpleName());

		@Override
		public boolean importTransferData(Object transferData, DataFlavor flavor) {
			if (transferData == null) {
				LOG.debug("Empty clipboard data");
				return false;
			}
			// Only the text box flavor is accepted; anything else fails.
			if (!MTextBoxTransferable.isMTextBoxFlavor(flavor)) {
				LOG.debug("Unsupported flavor of clipboard data: {}", flavor);
				return false;
			}
			// The clipboard box itself goes into the new document.
			textBox = (MTextBox) transferData;
			MDocument doc = new MDocument(new Molecule());
			doc.addObject(textBox);
			EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(),
					getEditor(), SketchPanel.this);
			setSketchMode(sm, true, false, false, true);
			return true;
		}

		@Override
		public Iterator<DataFlavor> getSupportedFlavors() {
			// Offers every flavor that the text box transferable supports.
			return Arrays.stream(MTextBoxTransferable.getSupportedDataFlavors())
					.iterator();
		}

	}
}
