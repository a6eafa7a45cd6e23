/*
 * Coordinates interactive editing of a molecule document shown by a painter. It holds the edited
 * MDocument, a parallel MSelectionDocument with the selected parts, a current fragment (curfrag)
 * that is moved, rotated and then joined, and an undo History. Most editor state (pointed object,
 * joint atom, rotation centre and axis, move mode, fragment radius, rotation angles) lives in
 * fields, and each setter copies its value into the current EditorTool; setTool pushes all of it
 * at once when the tool changes. Pointer input goes through setPointerPos to initAtNewPos and
 * pntAB, which rebuild the MolJoin for curfrag and decide what is pointed and whether the fragment
 * may be moved or turned. moveOrRotateCurfrag then applies the transform, putPiece and
 * endShowMoleculeDrawing join pieces into the molecule, and historize records the result, after
 * any selection snapshot kept by setLastSelectionToPrepareHistorizing.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.StringUtil;

import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.edit.InverseSelection;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.AtomPairPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.AtomMapper;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;
import beldetia.util.iterator.IteratorFactory;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;
import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;
import com.beldetia.marvin.editor.molecule.fusion.filter.MulticenterSgroupJoinFilter;
import com.beldetia.marvin.editor.sgroup.utils.SgroupUpdate;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * MolEditor class implements an editor for molecular sketching
 * (2D/3D molecule creation-editing utilities).
 * The main class for 2D molecule editing.
 * MolEditor is responsible for controlling the user interactivity
 * of a Molecule object on a MolPainter object.
 */
@SuppressWarnings("rawtypes")
public class MolEditor implements Serializable, StereoConstants {

    /**
     * The current editor tool.
     */
    private EditorTool currentTool;
    /**
     * Action context built from this editor in the constructor and built again in readObject,
     * because a transient field is not restored by deserialization.
     */
    private transient EditorContext context;

    private static final long serialVersionUID = 2463379690025911142L;

    // public constants
    public static final int ARRANGE_FRONT = 0;
    public static final int ARRANGE_BACK = 1;

    /* for mouse mapping */
    public static final int MOD_SHIFT       = 1;
    public static final int MOD_CTRL        = 2;
    public static final int MOD_ALT         = 8;
    public static final int MOD_BUTTON1     = 16;

    /* for drawing mode */
    public static final int MOV_NONE        = 0;
    public static final int MOV_TRANSLATE   = 1;
    public static final int MOV_ROTZ        = 2;
    public static final int MOV_ROT3D       = 3;

    /**
     * Several public constants share values across command families (13 is SELECTALL, ABSSTEREO,
     * SETSTICKDST and HALIGNTOBOND), so a value only has meaning together with the method it is
     * passed to: edit(int) treats 13 as select all, while edit(int, double) stores it as the stick
     * distance.
     */
    public static final int SELECTALL = 13;
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;

    public static final int CLEAR       = 21;
 
    /**
     * edit(int) handles 25 and 26 as map and unmap; 27, 28 and 29 are not actions there but are
     * stored in mappingMethod and passed to AtomMapper on the next mapping.
     */
    public static final int MAPATOMS                = 25;
    public static final int UNMAPATOMS              = 26;
    public static final int MAPATOMS_COMPLETE       = 27;
    public static final int MAPATOMS_CHANGING       = 28;
    public static final int MAPATOMS_MATCHING       = 29;
    public static final int FLIP_CANVAS            = 31;

    public static final int CANVASMIRROR            = 32;
    public static final int GROUPMIRROR             = 33;
    public static final int PLANE_3D                = 34;
    public static final int DIRECTED_3D_MERGE       = 35;
    
    public static final int HYDROGENIZE             = 11;
    public static final int ABSSTEREO               = 13;
    public static final int INVERT                  = 14;

    public static final int HALIGNTOBOND            = 13;

    public static final int VALIGNTOBOND            = 14;

    public static final int RXN_GROUPFRAGS          = 15;

    public static final int RXN_GROUPSPLIT          = 23;
    
    /**
     * edit(int, double) handles 12 and 13, storing its argument as mergedst or stickdst; 11 falls
     * into its default branch and changes nothing.
     */
    public static final int SETBONDSPACING          = 11;
    public static final int SETMERGEDST             = 12;
    public static final int SETSTICKDST             = 13;

    public static final int SETMOL    = 0;
    public static final int SETMOL_CLEANED      = 1;
    
    // object type constants for various setSelectionObjectSetting parameters 
    public static final int MOVEOBJECTINSTACK = 0;
    /**
     * Command codes for edit(int, MObject, int), applied to the connected object of the given
     * drawing object; codes 2 to 5, 8 and 9 cast that object to MPolyline or MTextBox, so it must
     * be of that type, while 6 and 7 act only when it is an MRectangle.
     */
    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;
    public static final int SET_OBJECT_BASE_FONT_STYLE = 5;
    public static final int SET_RECT_TOPTION = 6;
    public static final int SET_RECT_TCENTER = 7;
    public static final int SET_OBJECT_HALIGN = 8;
    public static final int SET_OBJECT_VALIGN = 9;
    
    // object type constants for setObjectColor parameters
    public static final int SET_OBJECT_COLOR = 0;
    /**
     * Command codes for edit(int, MObject, Color): 0 sets the colour, 1 the line colour and 2 the
     * background of the connected object.
     */
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;
    
    // object type constants for setObjectSize parameters
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    /**
     * Command codes for edit(int, MObject, double); in each of the pairs 2/3, 4/5 and 6/7 the
     * lower code passes end index 0 and the higher code end index 1 to the polyline setter.
     */
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SIZE = 8;
    
     // object type constants for setObjectFontFamily parameters
    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;

    // 3D rotation modes
    public static final int MOV_ROT3D_NONE = -1;
    /**
     * Values of rotation3DMode, dispatched by set3DRotationMode and prepare3DRotateCurfrag; -1 is
     * also set whenever setMoveMode receives 0.
     */
    public static final int MOV_ROT3D_ARBITRARY = 0;
    public static final int MOV_ROT3D_X = 1;
    public static final int MOV_ROT3D_Y = 2;
    public static final int MOV_ROT3D_Z = 3;
    public static final int MOV_ROT3D_FREE = 4;
    public static final int MOV_ROT3D_GROUP = 5;

    // private constants
    private static final int NO_SELECTION_MODE = 0;
    /**
     * Values of atomSelectionMode; the code uses the literals 1 and 2, and getMaxSelectedAtomCount
     * lets mode 1 collect one atom (the mirror centre in endCenterSelection) and mode 2 collect
     * two (the axis in endAxisSelection).
     */
    private static final int CENTER_SELECTION_MODE = 1;
    private static final int AXIS_SELECTION_MODE = 2;

    // pointed object
    private transient PointedObject pntObject;
    /**
     * Sgroups under the pointer as sorted by findSgroupAt; the list is replaced rather than
     * cleared, and setPointedSgroups hands the same list object to the tool.
     */
    private transient List<Sgroup> pntSgroups = new ArrayList<Sgroup>();

    /**
     * The current move mode. 0 means that nothing is moved.
     */
    private int moveMode; // Mouse movement mode
    /**
     * Set by setMoveMode and set3DRotationMode; setMoveMode(0, ...) always ends with it false
     * because it calls set3DRotationMode(-1, false).
     */
    private boolean persistentMoveMode;
    /**
     * The edited document; setDocument builds a new selectionDoc from it whenever a different
     * document object is installed.
     */
    private MDocument document; // Reference to MDocument

    //MSelectionDocument referred by MolEditor
    private MSelectionDocument selectionDoc;

    /**
     * Lookup tables from settings keywords to numeric codes, shared by every editor and built
     * lazily; each init method fills a local map and publishes it with one volatile write, so a
     * reader never sees a half-filled map, though two threads may each build one.
     */
    private static volatile Map<String, List<Integer>> extraBondIdMapping;
    private static volatile Map<String, List<Integer>> queryAtomIdMapping;
    private static volatile Map<String, List<Integer>> atomStringIdMapping;

    /**
     * Allowed atomic numbers; null means every element passes isAllowedAtom. Filled only by the
     * first initAllowedElements call with a non-null string.
     */
    private List<Integer> elements;
    /**
     * Allowed codes taken from the lookup tables; null leaves that kind unrestricted, and each set
     * is built only on the first init call that finds it null.
     */
    private Set<Integer> queryAtoms;
    private Set<Integer> extraBonds;
    private Set<Integer> atomStrings;
    
    /**
     * Lower-case alias strings refused by isAllowed(String); filled by disableSpecialNode and
     * never emptied here.
     */
    private Set<String> disabledAliases = new HashSet<String>();
    
    private boolean lpEnabled = true;
    private boolean starEnabled = true;
    private boolean reactionSupported = true;
    
    // distance to add molecule fragments into a molecule
    // stick distance
    private double stickdst; // snap-to-terminal-bond distance
    // distance to merge atoms
    private double mergedst; // merge distance
    /**
     * Method code (27, 28 or 29) that case 25 of edit(int) passes to AtomMapper.mapAtoms; changed
     * through edit(int) with one of those codes.
     */
    private transient int mappingMethod = MAPATOMS_COMPLETE;

    private History history;

    private MolPainter painter;
    /**
     * Reused by moveOrRotateCurfrag and rotateCurrentMoleculeTo3DegreesLine, which reset it to
     * identity before building each step; transient, so initTransient creates it again after
     * deserialization.
     */
    private transient CTransform3D transformMatrix; // the actual 3d transformation matrix of the document

    //CurFrag
    /**
     * The fragment being dragged in the editor to join it to the molecule being edited.
     */
    private MDocument curfrag;
    /** Pattern fragment behined the actual curfrag */
    private MDocument prevCurfrag; // a backup of the current fragment before it changes

    /**
     * rotateCurrentMoleculeTo3DegreesLine treats atom 0 as the fixed end and atom 1 as the moving
     * end when snapping its angle.
     */
    private MoleculeGraph flyingBondMol; // flying bond molecule represented as a molgraph

    /**
     * Set true after moveOrRotateCurfrag or a snap rotation changes curfrag; no method of this
     * class sets it back to false.
     */
    public boolean curfragMoved;
    //rotate.. (shadowselection)
    private boolean canRotCurfrag; // whether the molecule displayed as current fragment can rotate
    private boolean canMovCurfrag; // whether the molecule displayed as current fragment can move

    /**
     * 0 outside atom selection mode; otherwise the number of the mode, which limits how many atoms
     * addToAtomSelection accepts.
     */
    private int atomSelectionMode;
    /**
     * Radius of the fragment around rotO handed to the tool; pntAB and putPiece derive it from the
     * spread that calcRotGeom returns.
     */
    private double curfragR;
    private DPoint3 rotO = new DPoint3(); // the center of rotation
    /**
     * Second point of a 3D rotation axis through rotO; null means no axis. After the first
     * non-null value, setRotationAxisPoint copies later points into this same object instead of
     * replacing it.
     */
    private DPoint3 rotAxisPoint;
    /**
     * While true, setRotationAxisPoint() returns at once, pntAB keeps rotO in place and
     * set3DRotationMode(-1) keeps the axis; only 3D rotation mode 5 sets it false in this class.
     */
    private boolean isAxisSet;
    private double rotateZPhi; // temp value for holding the angle of rotation
    /**
     * Screen direction of the current 3D rotation axis; the rotation methods blend in each pointer
     * step with weights 0.95 and 0.05 so it changes smoothly.
     */
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx; // 3d rotation internal var
    private double rotate3dy; // 3d rotation internal var
    /**
     * 0 means no axis chosen yet; 1 and -1 are the two screen axes that rot3DX_YAxis locks and
     * switches between.
     */
    private int rotate3direction;

    private Molecule atomBranchPiece; // for atom+fragment icons
    /**
     * The current drawing piece.
     */
    private Molecule piece; // molecule "piece" for cursorpole icon and current fragment
    /**
     * Molecule the piece was made from; putPiece clones it again when it has sgroup ligands,
     * instead of using the possibly changed piece.
     */
    private Molecule pieceOriginalObject;

    /**
     * Internal reference for show molecule.
     * The temporary molecule painted in the editor before it is joined.
     */
    private Molecule showMolecule;


    /**
     * While true, initAtNewPos keeps the first bond of curfrag and of the flying bond at the
     * piece's bond type, or clears curfrag when the piece is not a bond, chain or atom branch.
     */
    public boolean bondDrawMode;
    /**
     * Bond flags used by getLastBond when lastQueryBondString is null.
     */
    public int lastBondFlags;
    /** The query bond string. */
    public String lastQueryBondString;
    /**
     * Internal helper reference for joining.
     * Rotation center atom used when joining the piece in putPiece.
     */
    private MolAtom jointAtom;

    /**
     * Join of curfrag onto the molecule, rebuilt by initAtNewPos for every pointer position and by
     * putPiece; null while curfrag is empty.
     */
    private MolJoin curfragJoin;

    private boolean bondDraggedAlong = true;
    /**
     * When false, historize, historizeWithNoMolPropertyChange,
     * setLastSelectionToPrepareHistorizing, historizeAfterZoom and saveScaleToHistory return
     * without touching the history.
     */
    private boolean historizeEnabled = true;

    /**
     * After historize it mirrors whether undo or redo is possible; setMol then overrides it with
     * the result of the file-origin test.
     */
    private boolean documentEdited;

    // is deserializing?
    private transient boolean deserializing;

    /** Data sgroup label pointed. */
    // if data sgroup label is pointed
    private boolean isDataSgroupLabelPointed;
    /** Data sgroup object. */
    // selected data sgroup object
    private DataSgroup dataSgroupObject;

    /**
     * Selection state last reported by invokeSelectionChangedEvent; starting at true means the
     * first check with an empty selection reports "unselected".
     */
    private boolean hadSelection = true;
    /**
     * The frozen scrollbar values.
     * Holds four scroll bar values. Undo and redo replace the array with the one from history.
     */
    private int[] scrollBarVals = new int[4];

    /**
     * Snapshot taken by setLastSelectionToPrepareHistorizing; when a selection exists, historize
     * stores it as its own entry before the current document, then clears all four fields.
     */
    private MDocument lastSelectionDoc;
    private Point lastSelectionCorner;
    private double lastSelectionScale = 0;
    private boolean selectionHistorized;
    private boolean historizeUnSelection;

    private boolean deleteRemovesTerminalAtoms = true;

    private int rotation3DMode = MOV_ROT3D_NONE;

    /**
     * When false, undo first historizes the current state and sets it back to true; setDocument
     * also sets it true for a new document.
     */
    private boolean newKeyboardMotion = true;

    /**
     * Handle points of the selection, read by findSelectionHPointsAt.
     * The graphic points of the selection.
     */
    private DPoint3[] selectionHPoints = new DPoint3[4];

    /**
     * Internal state of the editor input.
     * The state of the user input.
     */
    private transient EditorInput inputState = new EditorInput();

    /**
     * Dispatches editor events such as selection changes.
     * Listener notified of editor events.
     */
    private transient EditorListener listener;

    /**
     * Order matters: the painter must be set before setMol, since getMol reads the painter's
     * settings, and initTransient must create transformMatrix before setMol's setDocument resets
     * it to identity. The MDocument built from mol is not kept here; setMol reads the document
     * back from mol.getDocument(). curfrag and the context are created last, after setMol has
     * already reset and historized the empty molecule.
     */
    public MolEditor(final MolPainter painter) {
        history = new History();
        setPainter(painter);
        initTransient();
        
        final Molecule mol = new RgMolecule();
        new MDocument(mol);
        setMol(mol);
        curfrag = new MSelectionDocument(new SelectionMolecule());
        this.context = new EditorContext(this);
    }

    /**
     * Like the other setters that follow, stores the value and copies it into the current tool
     * when one is set, so the tool's copy matches the editor's; setTool copies all of them when
     * the tool changes.
     */
    public void setJointAtom(MolAtom atom) {
        jointAtom = atom;
        if (currentTool != null) {
            currentTool.setJointAtom(atom);
        }
    }

    public MolAtom getJointAtom() {
        return jointAtom;
    }

    public void setAtomBranchPiece(Molecule mol) {
        atomBranchPiece = mol;
        if (currentTool != null) {
            currentTool.setAtomBranchPiece(atomBranchPiece);
        }
    }

    public Molecule getAtomBranchPiece() {
        return atomBranchPiece;
    }
    
    public void setPointedSgroups(List<Sgroup> groups){
        pntSgroups = groups;
        if (currentTool != null) {
            currentTool.setPointedSgroups(groups);
        }
    }
    
    public List<Sgroup> getPointedSgroups(){
        return pntSgroups;
    }
    
    public void setCurrfragRotateEnabled(final boolean isEnabled) {
        this.canRotCurfrag = isEnabled;
        if (currentTool != null) {
            currentTool.setCurrentFragmentRotationEnabled(isEnabled);
        }
    }

    public void setCurrfragTranslateEnabled(final boolean isEnabled) {
        this.canMovCurfrag = isEnabled;
        if (currentTool != null) {
            currentTool.setCurrentFragmentTranslationEnabled(isEnabled);
        }
    }

    /**
     * Copies into rotO in place and hands the tool a separate copy, so later changes to rotO do
     * not move the tool's centre until it is set again.
     */
    private void setRotationOrigoPoint(final DPoint3 point) {
        this.rotO.set(point);
        if (currentTool != null) {
            currentTool.setRotationCenter(new DPoint3(rotO));
        }
    }

    private void setRotationOrigoPoint(final double x, final double y, final double z) {
        setRotationOrigoPoint(new DPoint3(x, y, z));
    }
    /**
     * null clears the axis. The first non-null point is kept as the axis object itself and later
     * points are copied into it, so that object is shared with the first caller; the tool receives
     * the same instance rather than a copy.
     */
    public void setRotationAxisPoint(final DPoint3 point) {
        if (point == null) {
            this.rotAxisPoint = null;
        } else if (this.rotAxisPoint != null){
            this.rotAxisPoint.set(point);
        } else {
            this.rotAxisPoint = point;
        }
        if (currentTool != null) {
            currentTool.setRotationAxisPoint(rotAxisPoint);
        }
    }

    private void setCurfragRadius(final double radius) {
        this.curfragR = radius;
        if (currentTool != null) {
            currentTool.setCurrentFragmentRadius(radius);
        }
    }

    private void setRotateZPhi(final double phi) {
        this.rotateZPhi = phi;
        if (currentTool != null) {
            currentTool.setRotateZPhi(phi);
        }
    }

    private void setRotate3DPhiVector(final double x, final double y) {
        this.rotate3dPhiX = x;
        this.rotate3dPhiY = y;
        if (currentTool != null) {
            currentTool.setRotate3DPhiVector(x, y);
        }
    }

    private void setRotate3DPhi(final double phi) {
        this.rotate3dPhi = phi;
        if (currentTool != null) {
            currentTool.set3DRotationAngle(phi);
        }
    }

    private void setRotate3direction(final int direction) {
        this.rotate3direction = direction;
        if (currentTool != null) {
            currentTool.set3DRotationDirection(direction);
        }
    }

    public void setFlyingBondMol(final MoleculeGraph bondMol) {
        this.flyingBondMol = bondMol;
        if (currentTool != null) {
            currentTool.setFlyingBondMol(bondMol);
        }
    }

    public MoleculeGraph getFlyingBondMol() {
        return flyingBondMol;
    }

    /**
     * To get the internal action context.
     * @return internal action context
     */
    public EditorContext getContext() {
        return this.context;
    }

    /**
     * Sets an editor related event listener for this editor.
     * @param editorListener The editor related event listener.
     */
    public void setEditorListener(final EditorListener editorListener) {
        this.listener = editorListener;
    }

    /**
     * To get the advanced input state/configuration for this editor.
     * @return The advanced input state/configuration for this editor.
     */
    public EditorInput getInputState() {
        return inputState;
    }

    /**
     * Maps bond keywords to the flag values that isAllowedBond compares with MolBond.getFlags(); a
     * keyword can carry several values, all of which become allowed.
     */
    private static final void initExtraBondIdMapping() {
        if (extraBondIdMapping == null) {
            Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
            map.put("arom", Arrays.asList(4));
            map.put("any", Arrays.asList(0));
            map.put("wedge", Arrays.asList(17, 33));
            map.put("either", Arrays.asList(49, 194));
            map.put("ctu", Arrays.asList(450));
            map.put("1or2", Arrays.asList(5));
            map.put("aromany", Arrays.asList(6, 7));
            map.put("coordinate", Arrays.asList(9));
            map.put("topology", Arrays.asList(1025, 2049));
            map.put("bold_single", Arrays.asList(1073741825));
            map.put("bold_double", Arrays.asList(1073741826));
            map.put("bold_aromatic", Arrays.asList(1073741828));
            map.put("double_up", Arrays.asList(18));
            map.put("aromatic_up", Arrays.asList(20));
            map.put("hashed", Arrays.asList(-2147483647));
            map.put("hashed_single", Arrays.asList(-2147483647));
            map.put("hashed_double", Arrays.asList(-2147483646));
            map.put("hashed_aromatic", Arrays.asList(-2147483644));
            extraBondIdMapping = map;
        }
    }

    /**
     * Maps query-atom keywords to the codes isAllowedAtom compares with getAtnoOf; the codes from
     * 200 upwards are the values getAtnoOf returns for atoms with query properties, e.g. "H" maps
     * to 200, which getAtnoOf returns for an atom with an "H" query property.
     */
    private static final void initQueryAtomIdMapping() {
        if (queryAtomIdMapping == null) {
            Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
            map.put("any", Arrays.asList(131));
            map.put("hetero", Arrays.asList(132));
            map.put("list", Arrays.asList(128));
            map.put("notlist", Arrays.asList(129));
            map.put("Rgroup", Arrays.asList(134));
            map.put("H", Arrays.asList(200));
            map.put("val", Arrays.asList(201));
            map.put("conn", Arrays.asList(202));
            map.put("rings", Arrays.asList(203));
            map.put("srs", Arrays.asList(204));
            map.put("arom", Arrays.asList(205, 206));
            map.put("mdl_subst", Arrays.asList(211));
            map.put("mdl_rbcnt", Arrays.asList(212));
            map.put("mdl_unsat", Arrays.asList(213));
            map.put("imp_hs", Arrays.asList(214));
            map.put("exp_conn", Arrays.asList(215));
            queryAtomIdMapping = map;
        }
    }

    /**
     * Atom-string keywords; 207, 208 and 209 are the codes getAtnoOf gives to a carbon with a
     * query string, an alias atom and an extra-label atom.
     */
    private static final void initAtomStringIdMapping() {
        if (atomStringIdMapping == null) {
            Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
            map.put("alias", Arrays.asList(208));
            map.put("pseudo", Arrays.asList(136));
            map.put("smarts", Arrays.asList(207));
            map.put("value", Arrays.asList(209));
            atomStringIdMapping = map;
        }
    }

    /**
     * Initialize allowed elements from string.
     * @param elementsStr the allowed elements string (comma separated, "-" for intervals)
     */
    public void initAllowedElements(final String elementsStr) {
        // Only the first call with a non-null string has an effect; later calls are ignored while
        // elements is set. Commas and dashes are returned as tokens, so "C,N-F" yields C, ",", N,
        // "-", F.
        if (elementsStr != null && elements == null) {
            elements = new ArrayList<Integer>();
            StringTokenizer st = new StringTokenizer(elementsStr, ",-", true);
            int atomNum;
            int prevAtomNum = 0;
            boolean intervalDefinition = false;
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (t.equals("-")) {
                    intervalDefinition = true;
                } else if (!t.equals(",")) {
                    atomNum = 0;
                    try {
                        // When findAtomicNumber throws IllegalArgumentException, atomNum stays 0
                        // and 0 is added to the allowed list.
                        atomNum = PeriodicSystem.findAtomicNumber(t);
                    } catch (final IllegalArgumentException ex) {
                        // ignore the format error here, because
                        // the settings parser is responsible for
                        // checking the settings string
                    }
                    // A range adds every number after the previous symbol up to this one: for
                    // "C,N-F", N adds 7 and F then adds 8 and 9, giving [6, 7, 8, 9]. A leading
                    // "-F" starts from 0 and adds 1 to 9.
                    if (intervalDefinition) {
                        for (int i = prevAtomNum + 1; i <= atomNum; ++i) {
                            this.elements.add(i);
                        }
                        intervalDefinition = false;
                    } else {
                        this.elements.add(atomNum);
                    }
                    prevAtomNum = atomNum;
                }
            }
        }
    }

    /**
     * Keys are matched as substrings of the settings string, so a longer keyword also enables any
     * key it contains: "aromany" adds the codes of "arom" and "any" besides its own, giving 4, 0,
     * 6 and 7. Order of the string does not matter.
     */
    private <T> Set<T> initSettingsListBasedOnStringAndMapping(final String str, final Map<String, List<T>> mapping) {
        final Set<T> set = new HashSet<T>();
        for (final String s : mapping.keySet()) {
            if (str.contains(s)) {
                set.addAll(mapping.get(s));
            }
        }
        return set;
    }

    public void initAllowedExtraBonds(final String extraBondStr) {
        if (extraBondStr != null && extraBonds == null) {
            initExtraBondIdMapping();
            extraBonds = initSettingsListBasedOnStringAndMapping(extraBondStr, extraBondIdMapping);
        }
    }

    /**
     * Besides turning off the lpEnabled and starEnabled codes, makes sure atomStrings is set (to
     * every code when it was still null); otherwise isAllowedAtom would pass code 136 atoms
     * because atomStrings is null, without ever testing their alias against disabledAliases.
     */
    public void disableSpecialNode() {
        lpEnabled = false;
        starEnabled = false;
        if (atomStrings == null) {
            initAllowedAtomStrings(null);
        }
        Collections.addAll(disabledAliases,
                "pol",
                "pseudo",
                "alkyl",
                "alkenyl",
                "alkynyl",
                "aryl",
                "carboaryl",
                "fusedheteroalicyclyl",
                "fusedheteroaryl",
                "haloalkyl",
                "heteroalicyclyl",
                "heteroaryl",
                "heterocyclyl",
                "heteromonoaryl",
                "heteromonoalicyclyl",
                "heterosubstitutedalkyl",
                "hydroxyalkyl",
                "carboalicyclyl",
                "fusedhetero",
                "halogen",
                "protecting",
                "unknowngroup",
                "actinide",
                "lanthanide",
                "othermetal",
                "metal",
                "transitionmetal",
                "alkalimetal",
                "carbontree",
                "cyclyl",
                "ringsegment",
                "anygroup",
                "xx",
                "anyatom");
    }

    /**
     * With appendAnyAndHetero the keywords "any" and "hetero" are prepended, so codes 131 and 132
     * are allowed whatever the settings string holds.
     */
    public void initAllowedQueryAtoms(final String queryAtomStr, final boolean appendAnyAndHetero) {
        if (queryAtomStr != null && queryAtoms == null) {
            initQueryAtomIdMapping();
            if (appendAnyAndHetero) {
                queryAtoms = initSettingsListBasedOnStringAndMapping("any,hetero," + queryAtomStr, queryAtomIdMapping);
            } else {
                queryAtoms = initSettingsListBasedOnStringAndMapping(queryAtomStr, queryAtomIdMapping);
            }
        }
    }

    /**
     * Only the first call counts; a null argument allows every code in the atom-string table, a
     * string allows only the keywords it contains.
     */
    public void initAllowedAtomStrings(final String atomStringsStr) {
        if (atomStrings != null) {
            return;
        }
        initAtomStringIdMapping();
        if (atomStringsStr == null) {
            // If the argument is null then enable every string atom.
            this.atomStrings = getAllAtomStrings();
        } else {
            atomStrings = initSettingsListBasedOnStringAndMapping(atomStringsStr, atomStringIdMapping);
        }
    }

    private Set<Integer> getAllAtomStrings() {
        final Set<Integer> strings = new HashSet<Integer>();
        for (List<Integer> list : atomStringIdMapping.values()) {
            strings.addAll(list);
        }
        return strings;
    }

    /**
     * Only single atoms and single bonds are checked, by their first atom or bond; sgroup pieces
     * (tested first), chains, other shapes and null all pass.
     */
    public final boolean isAllowed(final Molecule mol) {
        if (mol != null) {
            if (MoleculeDrawingUtil.isSgroup(mol)) {
                return true;
            } else if (MoleculeDrawingUtil.isAtom(mol)) {
                return isAllowedAtom(mol.getAtom(0));
            } else if (MoleculeDrawingUtil.isBond(mol)) {
                return isAllowedBond(mol.getBond(0));
            } else if (MoleculeDrawingUtil.isChain(mol)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Same rule for a selection, with the sgroup test done on the selected atoms by
     * isSelectionMoleculeIsSgroup.
     */
    public final boolean isAllowed(final SelectionMolecule selMol) {
        if (selMol != null) {
            if (isSelectionMoleculeIsSgroup(selMol)) {
                return true;
            } else if (MoleculeDrawingUtil.isAtom(selMol)) {
                return isAllowedAtom(selMol.getAtom(0));
            } else if (MoleculeDrawingUtil.isBond(selMol)) {
                return isAllowedBond(selMol.getBond(0));
            } else if (MoleculeDrawingUtil.isChain(selMol)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Verifies if an atom string is allowed.
     * @param alias An atom string.
     * @return {@code true} if it is allowed otherwise {@code false}
     */
    public final boolean isAllowed(final String alias) {
        return !disabledAliases.contains(StringUtil.toLowerCase(alias));
    }
    
    /**
     * A selection counts as an sgroup when it is one SgroupAtom, or when every selected atom has
     * the same attach-parent sgroup and that sgroup has no atom outside the selection; an empty
     * selection or an atom without a parent sgroup gives false.
     */
    private boolean isSelectionMoleculeIsSgroup(SelectionMolecule selMol){
        
        if(MoleculeDrawingUtil.isAtom(selMol) && selMol.getAtom(0) instanceof SgroupAtom){
            return true;
        }
        
        if(selMol.getAtomCount() > 0){
                    //Get parent sgroups of first atom
            Sgroup sg = selMol.getAtom(0).getAttachParentSgroup();
            if (sg == null) {
                return false;
            }

            // Check if all atoms belong to same sgroup
            for (int i = 1; i < selMol.getAtomCount(); i++) {
                if (sg != selMol.getAtom(i).getAttachParentSgroup()) {
                    return false;
                }
            }

            // Check if all sgroup atoms belong to the selection
            for (int i = 0; i < sg.getAtomCount(); i++) {
                if (!selMol.contains(sg.getAtom(i))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Bonds registered as sgroup bonds are refused first. Otherwise a bond passes when its low
     * four bits are 1 to 3, when any bit of 0xF000 or 0x200 is set, when no extra-bond setting
     * exists, or when its whole flag value is in extraBonds; e.g. flags 4 pass only if extraBonds
     * is null or holds 4, the value of "arom".
     */
    private final boolean isAllowedBond(final MolBond bond) {
        final int flags = bond.getFlags();
        if(SgroupBondUtil.isBondRegisteredAsSgroupBond(bond)){
            return false;
        }
        // single, double, triple or stereo flags
        return (flags & 0xF) >= 1 && (flags & 0xF) <= 3 ||
                (flags & 0xF000) != 0 ||
                (flags & 0x200) != 0 ||
                // allow drawing with flags from settings
                extraBonds == null || extraBonds.contains(new Integer(flags));
    }

    /**
     * Checks in this order: code 0 atoms pass when charged, with an electron property other than
     * -3, with radical value MONOVALENT or NO_RADICAL, or with a stereo group type; codes 130 and
     * 133 follow lpEnabled and starEnabled; 138, 209 and 210 always pass. Real elements then
     * consult elements, atoms with an alias, query string or extra label consult atomStrings (code
     * 136 also the disabled aliases), and everything else consults queryAtoms, so a bare code 0
     * atom passes only if queryAtoms is null or holds 0.
     */
    private final boolean isAllowedAtom(final MolAtom a)
    {
        int atno = getAtnoOf(a);
        if (atno == 0)
        {
            if (a.hasCharge())
            {
                return true;
            }
            if (a.getElectronProp() != -3)
            {
                return true;
            }
            if (a.getRadicalValue() == AtomProperty.Radical.MONOVALENT || a.getRadicalValue() == AtomProperty.Radical.NO_RADICAL)
            {
                return true;
            }
            if (a.getStereoGroupType() != 0)
            {
                return true;
            }
        }
        else if (atno == 130)
        {
            return this.lpEnabled;
        }
        else if (atno == 133)
        {
            return this.starEnabled;
        }
        else if (atno == 138)
        {
            return true;
        }
        else if (atno == 209)
        {
            return true;
        }
        else if (atno == 210)
        {
            return true;
        }

        if ((atno > 0) && (atno <= PeriodicSystem.getElementCount()))
        {
            return (elements == null || elements.contains(atno));
        }
        if ((a.getAliasstr() != null) || (a.getQueryString() != null) || (a.getExtraLabel() != null))
        {
            if (atno == 136)
            {
                return (atomStrings == null || (atomStrings.contains(atno) && isAllowed(a.getAliasstr())));
            }
            return (atomStrings == null || atomStrings.contains(atno));
        }
        return (queryAtoms == null || queryAtoms.contains(atno));
    }

    /**
     * return real or virtual atno of the atom specified,
     * return 0 if there is no anything to return
     *
     * @param a atom
     * @return atno of the atom specified
     */
    private final int getAtnoOf(final MolAtom a)
    {
        int atno = a.getAtno();
        if ((atno == 6) && (a.getQueryString() != null))
        {
            return 207;
        }

        if (atno != 0)
        {
            return atno;
        }

        // virtual atno
        if (a.getQProp("H") != null)
        {
            return 200;
        }
        if (a.getValenceProp() >= 0)
        {
            return 201;
        }
        if (a.getQProp("X") != null)
        {
            return 202;
        }

        if (a.getQProp("R") != null)
        {
            return 203;
        }

        if (a.getQProp("r") != null)
        {
            return 204;
        }

        if (a.getQProp("u") != null)
        {
            return 213;
        }

        if (a.getQProp("s") != null)
        {
            return 211;
        }

        // ring bond count query?
        if (a.getQProp("rb") != null)
        {
            return 212;
        }

        if (a.getQProp("h") != null)
        {
            return 212;
        }

        if (a.getQProp("D") != null)
        {
            return 212;
        }

        if (a.getQueryAromaticity() == 2)
        {
            return 205;
        }

        if (a.getQueryAromaticity() == 1)
        {
            return 206;
        }

        if (a.getAliasstr() != null)
        {
            return 208;
        }

        if (a.getExtraLabel() != null)
        {
            return 209;
        }

        return 0;
    }

    public Point getCorner()
    {
        return getPainter().getCorner();
    }

    /**
     * sets the upper left corner of the drawing area (DEVICE coords)
     *
     * @param p the new corner position of drawing area
     * @param addToHist whether the new corner is recorded in the history
     */
    void setCorner(Point2D p, boolean addToHist)
    {
        getPainter().setCorner(p);
        if (addToHist && historizeEnabled)
        {
            history.setCorner(getCorner());
        }

        synchronized (getPainter().getCommon())
        {
            updateSelectionHPoints();
        }
    }

    public MolPainter getPainter()
    {
        return this.painter;
    }

    public void setPainter(final MolPainter p)
    {
        this.painter = p;
    }

    public void setReactionSupported(boolean r)
    {
        this.reactionSupported = r;
    }

    public boolean isReactionSupported()
    {
        return reactionSupported;
    }

    public int getLastBondFlags()
    {
        return this.lastBondFlags;
    }

    /**
     * Utility method to get the default bond for drawing commands.
     *
     * @param a1 atom
     * @param a2 atom
     * @return the default bond or query bond for drawing depending on the last query bond string
     */
    public MolBond getLastBond(MolAtom a1, MolAtom a2)
    {
        // A non-null lastQueryBondString takes precedence over lastBondFlags and yields a
        // QueryBond.
        if (lastQueryBondString == null)
        {
            return new MolBond(a1, a2, getLastBondFlags());
        }
        else
        {
            return new QueryBond(a1, a2, lastQueryBondString);
        }
    }

    /**
     * Runs under this editor's monitor and the molecule lock. Case 13 returns on its own without
     * historizing; the mapping and planing cases set changed, and only a reported change leads to
     * historize(true). Codes 27 to 29 just store the mapping method, and unknown codes change
     * nothing.
     */
    public synchronized boolean edit(final int commandFlag)
    {
        final MDocument document = this.document;
        final Molecule molecule = getMol();
        boolean changed = false;
        synchronized (molecule.getLock())
        {
            switch (commandFlag)
            {
                case 13: {
                    // select all
                    clearSelection();
                    final MSelectionDocument selectionDocument = getSelectionDoc();
                    final MoleculeGraph mainMoleculeGraph = selectionDocument.getMainMoleculeGraph();
                    // Each chemical structure is fused into the selection's main graph, using only
                    // the root graph when R-group definitions are hidden and the union of all
                    // graphs otherwise; every other object is added to the selection document and
                    // told about it.
                    for (final MObject mObject : document.getAllObjects())
                    {
                        if (mObject instanceof MChemicalStruct)
                        {
                            final MChemicalStruct mChemicalStruct = (MChemicalStruct) mObject;
                            final MoleculeGraph moleculeGraph = mChemicalStruct.getMoleculeGraph();
                            final MolPainterCommon painterCommon = getPainter().getCommon();
                            final boolean rgDefinitionsAreNotVisible = !painterCommon.isRgDefinitionVisible();
                            final boolean moleculeIsRgMolecule = moleculeGraph instanceof RgMoleculeGraphIface;
                            final MoleculeGraph moleculeGraphForFuse;
                            if (rgDefinitionsAreNotVisible && moleculeIsRgMolecule)
                            {
                                final RgMoleculeGraphIface rgMoleculeGraphIface = (RgMoleculeGraphIface) moleculeGraph;
                                moleculeGraphForFuse = rgMoleculeGraphIface.getRootG();
                            }
                            else
                            {
                                moleculeGraphForFuse = moleculeGraph.getGraphUnion();
                            }
                            mainMoleculeGraph.fuse(moleculeGraphForFuse);
                        }
                        else
                        {
                            selectionDocument.addObject(mObject);
                            mObject.addNotify(selectionDocument);
                        }
                    }
                    // Non-structure items are flagged selected and copied into the selection
                    // document; select() then clears the selected flag on the document's objects
                    // and sets it on those of the selection document.
                    for(final NoStructure noStructure : NoStructure.getAllFromDocument(getDocument()))
                    {
                        noStructure.setSelected(true);
                    }
                    final MDocument editorDocument = getDocument();
                    final MSelectionDocument documentSelectionDocument = getSelectionDoc();
                    NoStructure.addToSelection(editorDocument, documentSelectionDocument);
                    select();
                    invokeSelectionChangedEvent();
                    // Keeps a snapshot of this state for the next historize instead of historizing
                    // now, so selecting alone adds no undo step.
                    setLastSelectionToPrepareHistorizing();
                    return true;
                }
                case 25: {
                    // map atoms of the selection, or of the whole molecule if nothing is selected
                    AtomMapper mapper = new AtomMapper();
                    final MSelectionDocument mSelectionDocument = getSelectionDoc();
                    final MoleculeGraph moleculeGraph = mSelectionDocument.getMainMoleculeGraph();
                    final MoleculeGraph editorMolecule;
                    // Maps only the selected atoms when the selection graph has content, otherwise
                    // the whole molecule.
                    if (moleculeGraph != null && !moleculeGraph.isEmpty())
                    {
                        editorMolecule = moleculeGraph;
                    }
                    else
                    {
                        editorMolecule = getMol();
                    }
                    changed = mapper.mapAtoms(editorMolecule, mappingMethod);
                    break;
                }
                case 26: {
                    // unmap atoms
                    AtomMapper mapper = new AtomMapper();
                    final Molecule editorMolecule = getMol();
                    final MSelectionDocument selectionDoc = getSelectionDoc();
                    changed = mapper.unmapAtoms(editorMolecule, selectionDoc);
                    break;
                }
                case 27:
                case 28:
                case 29:
                    this.mappingMethod = commandFlag;
                    break;
                case 34:
                    // plane3DFragment reads three selected atoms, the condition that
                    // canFragmentPlanedIn3D checks.
                    changed = plane3DFragment();
                    break;
                default:
                    break;
            }
        }

        if (changed)
        {
            historize(changed);
        }
        return changed;
    }

    /**
     * Selects all the atoms, bonds, sgroups, collections
     * which are not currently selected in this component.
     */
    public void inverseSelection()
    {
        // Computes the inverse under the molecule lock, notifies the listener and keeps a snapshot
        // for the next historize instead of adding an undo step.
        Molecule editorMolecule = getMol();
        synchronized (editorMolecule.getLock())
        {
            InverseSelection inverseSelection = new InverseSelection(getDocument(), getSelectionDoc());
            inverseSelection.invoke();
            invokeSelectionChangedEvent();
            setLastSelectionToPrepareHistorizing();
        }
    }

    /* direct editing */

    /**
     * Clears the current fragment and the selection and resets the editor.
     */
    public synchronized void fullReset()
    {
        // After unselect(), select() leaves every object unflagged and drops focus; the selection
        // event fires before and after resetEditor, and the pending snapshot is dropped so a later
        // historize does not store it.
        clearCurrentFragment();
        unselect();
        select();
        invokeSelectionChangedEvent();
        clearLastSelectionToPrepareHistorizing();
        resetEditor();
        invokeSelectionChangedEvent();
    }

    /**
     * Clears current fragment.
     */
    public synchronized void clearCurrentFragment()
    {
        clearCurfrag();
        bondDrawMode = false;
    }

    /**
     * Checks if there is at least one atom mapped in the document.
     *
     * @return true if there is mapped atoms, false otherwise.
     */
    public boolean hasMappedAtom()
    {
        // Looks at the selection when it has content, otherwise at the whole molecule, and stops
        // at the first atom with a map number above 0.
        boolean enable = false;
        final MSelectionDocument selectionDocument = getSelectionDoc();
        final MoleculeGraph selectionDocumentMainMoleculeGraph = selectionDocument.getMainMoleculeGraph();
        final boolean selectionIsNotEmpty = selectionDocumentMainMoleculeGraph != null && !selectionDocumentMainMoleculeGraph.isEmpty();
        final MoleculeGraph moleculeGraph;
        if (selectionIsNotEmpty)
        {
            moleculeGraph = selectionDocumentMainMoleculeGraph;
        }
        else
        {
            moleculeGraph = getMol();
        }
        for (int atomIndex = 0; !enable && atomIndex < moleculeGraph.getAtomCount(); ++atomIndex)
        {
            if (moleculeGraph.getAtom(atomIndex).getAtomMap() > 0)
            {
                enable = true;
            }
        }
        return enable;
    }

    /**
     * A molecule without sgroups gives false. With no selection the molecule-wide searches decide;
     * with one, a selected SgroupAtom or an atom in a non-expanded Expandable counts as contracted
     * and an atom in an expanded Expandable as expanded. contract=true asks whether something can
     * be contracted (an expanded group exists), false whether something can be expanded.
     */
    public boolean hasContractableOrExpandableSgroup(final boolean contract)
    {
        boolean enable = false;
        final Molecule molecule = getMol();
        final MSelectionDocument selectionDocument = getSelectionDoc();
        final MoleculeGraph selectionDocumentMainMoleculeGraph = selectionDocument.getMainMoleculeGraph();
        final boolean thereIsMoreThanZeroSgroupInTheMolecule = molecule.getSgroupCount() != 0;
        if (thereIsMoreThanZeroSgroupInTheMolecule)
        {
            final boolean selectionMoleculeIsEmpty = selectionDocumentMainMoleculeGraph.isEmpty();
            if (selectionMoleculeIsEmpty)
            {
                final boolean thereIsExpandableSgroup = molecule.findExpandableSgroup() != null;
                final boolean thereIsContractableSgroup = molecule.findContractableSgroup() != null;
                enable = (thereIsExpandableSgroup && !contract)
                    || (thereIsContractableSgroup && contract);
            }
            else
            {
                boolean contractedSgroup = false;
                boolean expandedSgroup = false;
                for (int atomIndex = 0; atomIndex < selectionDocumentMainMoleculeGraph.getAtomCount(); ++atomIndex)
                {
                    final MolAtom atom = selectionDocumentMainMoleculeGraph.getAtom(atomIndex);
                    if (atom instanceof SgroupAtom)
                    {
                        contractedSgroup = true;
                    }
                    else
                    {
                        final Sgroup sgroup = molecule.findSgroupContaining(atom);
                        if (sgroup != null)
                        {
                            if (sgroup instanceof Expandable)
                            {
                                final Expandable expandable = (Expandable) sgroup;
                                final boolean isNotExpanded = !expandable.isExpanded();
                                contractedSgroup |= isNotExpanded;
                            }
                            if (sgroup instanceof Expandable)
                            {
                                final Expandable expandable = (Expandable) sgroup;
                                expandedSgroup |= expandable.isExpanded();
                            }
                        }
                    }
                }
                enable = (contractedSgroup && !contract)
                    || (expandedSgroup && contract);
            }
        }
        return enable;
    }

    /**
     * Checks if auto atom mapping is possible.
     *
     * @return always true.
     */
    public boolean isAutoAtomMappingPossible()
    {
        return true;
    }

    /**
     * finds the data sgroup to be selected to modify.
     * @return the Data Sgroup to be selected. It may be contracted or expanded. Null if neither a selected nor a
     * pointed data Sgroup is found.
     */
    public DataSgroup getCurrentDataSgroup()
    {
        DataSgroup result = getSelectedDataSgroup();
        if (result == null)
        {
            result = getPointedDataSgroup();
        }
        return result;
    }

    /**
     * Finds the data sgroup at the pointer position, or the data sgroup of the pointed atom,
     * bond or sgroup.
     *
     * @return the data sgroup found, or null if there is not any.
     */
    public DataSgroup getPointedDataSgroup()
    {
        // Tries in order: a data sgroup found at the pointer by findSgroupAt (which also refreshes
        // the pointed sgroups and the label flag as a side effect), then the data sgroup of a
        // pointed atom, a pointed data sgroup, or the data sgroup of a pointed bond's first and
        // then second atom.
        final Molecule molecule = getMol();
        final DPoint3 pointerPosition = getPointerPos();
        final Sgroup sgroup = findSgroupAt(pointerPosition.x, pointerPosition.y);
        final boolean isDataSgroup = sgroup instanceof DataSgroup;
        if (isDataSgroup)
        {
            return (DataSgroup) sgroup;
        }
        final PointedObject pointedObject = getPointedObject();
        if (pointedObject instanceof AtomPO)
        {
            final AtomPO atomPO = (AtomPO) pointedObject;
            final MolAtom atom = atomPO.getAtom();
            DataSgroup dataSgroupOfAtom = getDataSgroupOfAtom(atom, molecule);
            if (dataSgroupOfAtom != null)
            {
                return dataSgroupOfAtom;
            }
        }
        else if (pointedObject instanceof SgroupPO)
        {
            final SgroupPO sgroupPO = (SgroupPO) pointedObject;
            if (sgroupPO.getSgroup() instanceof DataSgroup)
            {
                return (DataSgroup) sgroupPO.getSgroup();
            }
        }
        else if (pointedObject instanceof BondPO)
        {
            final BondPO bondPO = (BondPO) pointedObject;
            final MolBond molBond = bondPO.getBond();
            final MolAtom molAtom = molBond.getAtom1();
            DataSgroup dataSgroupOfAtomsg = getDataSgroupOfAtom(molAtom, molecule);
            if (dataSgroupOfAtomsg != null)
            {
                return dataSgroupOfAtomsg;
            }
            final MolBond bond = bondPO.getBond();
            final MolAtom atom = bond.getAtom2();
            dataSgroupOfAtomsg = getDataSgroupOfAtom(atom, molecule);
            if (dataSgroupOfAtomsg != null)
            {
                return dataSgroupOfAtomsg;
            }
        }
        return null;
    }

    /**
     * @return the data sgroup of the first selected atom it has or null if there isn't any.
     */
    public DataSgroup getSelectedDataSgroup()
    {
        // The first selected atom, in selection order, that belongs to a data sgroup decides the
        // result.
        final Molecule molecule = getMol();
        final MSelectionDocument selectionDocument = getSelectionDoc();
        final MoleculeGraph selectedMoleculeGraph = selectionDocument.getMainMoleculeGraph();
        for (int atomIndex = 0; atomIndex < selectedMoleculeGraph.getAtomCount(); ++atomIndex)
        {
            final MolAtom atom = selectedMoleculeGraph.getAtom(atomIndex);
            final DataSgroup dataSgroup = getDataSgroupOfAtom(atom, molecule);
            final boolean dataSgroupIsPresent = dataSgroup != null;
            if (dataSgroupIsPresent)
            {
                return dataSgroup;
            }
        }
        return null;
    }

    /**
     * Returns the data Sgroup of the atom.
     * @param a an atom
     * @param mol the molecule container
     * @return the first data sgroup containing the atom or null if there is not any.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol)
    {
        // SgroupAtoms never report a data sgroup; for other atoms the data sgroup with the lowest
        // index that contains the atom wins.
        if (!(a instanceof SgroupAtom))
        {
            for (int i = 0; i < mol.getSgroupCount(); ++i)
            {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
                {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }

    /**
     * An empty selection is passed on as null, which the helper reads as "every structure is in
     * scope".
     */
    boolean canSetAbsStereo(final boolean canAbsoluteStereo)
    {
        final Molecule molecule = getMol();
        final MoleculeGraph mainMoleculeGraph = getSelectionDoc().getMainMoleculeGraph();
        final SelectionMolecule selectionMoleculeFromSelectionDoc = (SelectionMolecule) mainMoleculeGraph;
        final SelectionMolecule selectionMolecule;
        if (selectionMoleculeFromSelectionDoc.isEmpty())
        {
            selectionMolecule = null;
        }
        else
        {
            selectionMolecule = selectionMoleculeFromSelectionDoc;
        }
        return canSetAbsStereoInSelection(molecule, selectionMolecule, canAbsoluteStereo);
    }

    /**
     * Answers whether setting the absolute-stereo flag to canAbsoluteStereo would change some
     * structure in scope, where a structure is in scope when there is no selection or the
     * selection contains it. R-group molecules with R-groups check the root (or the reaction
     * components) and then every R-group member; other molecules check the reaction components or
     * the molecule itself.
     */
    private boolean canSetAbsStereoInSelection(final Molecule molecule, final SelectionMolecule selectionMolecule,
                                               final boolean canAbsoluteStereo)
    {
        final RxnMolecule rxnMolecule = RxnMolecule.getReaction(molecule);
        final RgMoleculeGraphIface rgroupMolecule;
        if (molecule instanceof RgMoleculeGraphIface)
        {
            rgroupMolecule = (RgMoleculeGraphIface) molecule;
        }
        else
        {
            rgroupMolecule = null;
        }
        final boolean thereIsNoSelection = selectionMolecule == null;
        final boolean rgroupMoleculeIsPresent = rgroupMolecule != null;
        if (rgroupMoleculeIsPresent && rgroupMolecule.getRgroupCount() > 0)
        {
            final MoleculeGraph rootStructure = rgroupMolecule.getRootG();
            final boolean reactionMoleculeIsPresent = rxnMolecule != null;
            // For a reaction the reaction components replace the root check; when none of them
            // differs, the R-group members are still examined.
            if (reactionMoleculeIsPresent)
            {
                if (canSetAbsStereoForReactionComponent(rxnMolecule, selectionMolecule, canAbsoluteStereo))
                {
                    return true;
                }
            }
            else
            {
                if ((thereIsNoSelection || selectionMolecule.contains(rootStructure)) && rootStructure.isAbsStereo() != canAbsoluteStereo)
                {
                    return true;
                }
            }
            final int rgroupCount = rgroupMolecule.getRgroupCount();
            for (int rgroupIndex = 0; rgroupIndex < rgroupCount; ++rgroupIndex)
            {
                final int rgroupMemberCount = rgroupMolecule.getRgroupMemberCount(rgroupIndex);
                for (int memberIndex = 0; memberIndex < rgroupMemberCount; ++memberIndex)
                {
                    final MoleculeGraph rgroupMemberRootStructure = rgroupMolecule.getRgroupMemberG(rgroupIndex, memberIndex);
                    if ((thereIsNoSelection || selectionMolecule.contains(rgroupMemberRootStructure)) && rgroupMemberRootStructure.isAbsStereo() != canAbsoluteStereo)
                    {
                        return true;
                    }
                }
            }
        }
        else
        {
            if (rxnMolecule != null)
            {
                return canSetAbsStereoForReactionComponent(rxnMolecule, selectionMolecule, canAbsoluteStereo);
            }
            if (thereIsNoSelection || selectionMolecule.contains(molecule))
            {
                return molecule.isAbsStereo() != canAbsoluteStereo;
            }
        }
        return false;
    }

    private boolean canSetAbsStereoForReactionComponent(final RxnMolecule rxnMolecule,
                                                        final SelectionMolecule selectionMolecule, final boolean canAbsoluteStereo)
    {
        // Goes through the three component kinds by index 0 to 2; the first in-scope component
        // whose flag differs answers true.
        for (int structureTypeIndex = 0; structureTypeIndex < 3; ++structureTypeIndex)
        {
            for (int componentIndex = 0; componentIndex < rxnMolecule.getComponentCount(structureTypeIndex); ++componentIndex)
            {
                final Molecule molecule = rxnMolecule.getComponent(structureTypeIndex, componentIndex);
                final boolean thereIsNoSelection = selectionMolecule == null;
                if ((thereIsNoSelection || selectionMolecule.contains(molecule)) && molecule.isAbsStereo() != canAbsoluteStereo)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Change current settings.
     *
     * @param cmd command flag
     * @param arg numerical argument of the command which is associated with
     */
    public synchronized void edit(final int cmd, final double arg)
    {
        // Both distances are read by every MolJoin built later; stickdst also sets the pointing
        // tolerance of pntAB and the padding of sgroup boxes in findSgroupAt.
        switch (cmd)
        {
            case 12:
                this.mergedst = arg;
                break;
            case 13:
                this.stickdst = arg;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the wanted molecule as the current one in this editor.
     */
    public synchronized void setMol(Molecule mol)
    {
        setMol(mol, () -> {});
    }

    /**
     * Sets the wanted molecule as the current one in this editor.
     * The given action runs before the new state is historized.
     */
    public synchronized void setMol(Molecule mol, Runnable preHistorize)
    {
        // Installs mol's document with a reset view, lets ImportUtil process abbreviations, resets
        // the editor, runs the hook and historizes as a non-chemical change. documentEdited is set
        // after historize because historize sets it from undo and redo state; isOriginAFile also
        // removes the marker property, so it is read only once.
        setDocument(mol.getDocument(), false);
        ImportUtil.fixAbbreviation(mol);
        resetEditor();
        preHistorize.run();
        historize(false);
        documentEdited = !isOriginAFile(mol);
        getPainter().setRTransformFromDocument(mol.getDocument());
    }

    /**
     * Applies a command to the connected object of the specified drawing object.
     *
     * @param cmd command flag
     * @param mo  the drawing object
     * @param arg argument of the command
     * @return true if the object was found in the document, false otherwise
     */
    public synchronized boolean edit(final int cmd, final MObject mo, final int arg) {
        // Works on the connected object at mo's index, not on mo itself. Returns false when mo is
        // not in the document or has no connected object; otherwise it historizes and returns true
        // even for a code no case handles.
        int index = document.indexOf(mo);
        if (index < 0)
            return false;

        final MObject mo1 = document.getConnectedObject(index);
        if (mo1 != null) {
            switch (cmd) {

                case 0:
                    document.moveObject(mo1, arg);
                    break;
                case 2:
                    ((MPolyline) mo1).setArrowFlags(0, arg);
                    break;
                case 3:
                    ((MPolyline) mo1).setArrowFlags(1, arg);
                    break;
                case 4:
                    ((MPolyline) mo1).setFlags(arg);
                    break;
                case 5:
                    ((MTextBox) mo1).setBaseFontStyle(arg);
                    break;
                case 6:
                    if (mo1 instanceof MRectangle) {
                        ((MRectangle) mo1).setTOption(arg);
                    }
                    break;
                case 7:
                    if (mo1 instanceof MRectangle) {
                        ((MRectangle) mo1).setTCenter(arg);
                    }
                    break;
                case 8:
                    ((MTextBox) mo1).setHorizontalAlignment(arg);
                    break;
                case 9:
                    ((MTextBox) mo1).setVerticalAlignment(arg);
                    break;
                default:
                    break;
            }
            historize(false);
            return true;
        }
        return false;
    }

	public synchronized boolean edit(int cmd, MObject mo, Color arg) {
		int i = document.indexOf(mo);
		if (i < 0) {
		    return false;
		}
		MObject mo1 = document.getConnectedObject(i);
		if (mo1 != null) {
		    switch (cmd) {
			case 0:
			    mo1.setColor(arg);
			    break;
			case 1:
			    mo1.setLineColor(arg);
			    break;
			case 2:
			    mo1.setBackground(arg);
			    break;
		    }
		    historize(false);
		    return true;
		}
		return false;
	}

	/**
	 * Case 1 sets an arc angle only on a two-point polyline; case 8 replaces the text's default
	 * font with one of the same family and style at size arg.
	 */
	public synchronized boolean edit(int cmd, MObject mo, double arg) {
		int i = document.indexOf(mo);
		if (i < 0) {
		    return false;
		}

		MObject mo1 = document.getConnectedObject(i);
		if (mo1 != null) {
		    switch (cmd) {
			case 0:
			    ((MPolyline) mo1).setThickness(arg);
			    break;
			case 1:
			    if (mo1 instanceof MPolyline) {
				MPolyline pl = (MPolyline) mo1;
				if (pl.getPointCount() == 2) {
				    pl.setArcAngle(arg);
				}
			    }
			    break;
			case 2:
			case 3:
			    // cmd 2 gives j = 0 and cmd 3 gives j = 1; the same offset scheme serves lengths
			    // (4/5) and widths (6/7).
			    int j = cmd - 2;
			    ((MPolyline) mo1).setSkip(j, arg);
			    break;
			case 4:
			case 5:
			    j = cmd - 4;
			    ((MPolyline) mo1).setArrowLength(j, arg);
			    break;
			case 6:
			case 7:
			    j = cmd - 6;
			    ((MPolyline) mo1).setArrowWidth(j, arg);
			    break;
			case 8:
			    MTextDocument text = ((MTextBox) mo1).getTextDocument();
			    MFont f = text.getDefaultFont();
			    text.setDefaultFont(new MFont(f.getFamily(), f.getStyle(), arg));
		    }
		    historize(false);
		    return true;
		}
		return false;
	}

    /** Selects all objects and atoms */
	public void select() {
		// Marks only the selection document's objects as selected; rationalizeSelection then drops
		// the text-selection holder when needed and removes focus.
		final Molecule mol = getMol();
		synchronized (mol.getLock()) {
			getDocument().selectAllObjects(false);
			getSelectionDoc().selectAllObjects(true);
			rationalizeSelection();
		}
	}

	/** Deselects all objects and atoms */
	public void unselect() {
        // When the focused object is the only selected text box, focus is dropped first so
        // setFocus can remove an empty box or historize its edited text; then the selection, its
        // holder, non-structure flags and handle points are cleared.
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            final MTextBox t = getTheSelectedMTextBox();
            if ((t != null) && t == document.getFocus()) {
                setFocus(null);
            }
            
            getSelectionDoc().selectAllObjects(false);
            clearSelection();
            document.setObjectContainingSelection(null);
            NoStructure.removeAllFromDocument(getSelectionDoc());
            for (NoStructure s : NoStructure.getAllFromDocument(getDocument())) {
                s.setSelected(false);
            }
            clearSelectionHPoints();
        }
	}

	/**
	 * Calls setFocus(null), which drops focus and removes a previously focused text box left
	 * empty.
	 */
	public void updateFocus() {
	    final MTextBox t = null;
		setFocus(t);
    }

	/**
	 * When focus leaves a text box, an empty box is removed from both documents; a non-empty one
	 * is historized if its text differs from the text box at the same index in the last historized
	 * document, or if that document has no text box there. Both documents also get the new object
	 * as selection holder when it is a text box with a text selection.
	 */
	public void setFocus(MObject o) {
		final MDocument doc = document;

		MObject old = doc.getFocus();
		if ((old != null) && (old != o)) {
			if (old instanceof MTextBox && old.isEmpty()) {
			    doc.removeObject(old);
			    getSelectionDoc().removeObject(old);
			    old = null;
			}
		}

		doc.setFocus(o);
		selectionDoc.setFocus(o);

		final MTextBox t = ((o != null) && (o instanceof MTextBox)) ? (MTextBox) o : null;
		doc.setObjectContainingSelection((t != null) && t.hasSelection() ? t : null);
		selectionDoc.setObjectContainingSelection((t != null) && t.hasSelection() ? t : null);

		if (old != null && old != o && old instanceof MTextBox) {
		    String s = ((MTextBox) old).getText();
		    int i = doc.indexOf(old);
		    // Comparing with the previous history document means a focus change on an unchanged
		    // box adds no undo step.
		    MDocument prevdoc = history.getPreviousDocument(1);

		    if (prevdoc != null && i < prevdoc.getObjectCount() && i >= 0
			    && prevdoc.getObject(i) instanceof MTextBox) {
			String prevs = ((MTextBox) prevdoc.getObject(i)).getText();
			if (!prevs.equals(s)) {
			    historize(false);
			}
		    } else {
			historize(false);
		    }
		}
	}

    /**
     * Returns a selected MTextBox if the selection consists of exactly one
     * MTextBox. Otherwise returns null.
     */
    private MTextBox getTheSelectedMTextBox() {
        MObject o = getTheSelectedMObject();
        return ((o != null) && o instanceof MTextBox)
                ? (MTextBox) o : null;
    }

    /**
     * At most one empty structure entry and exactly one other object may be in the selection; a
     * non-empty structure, a second non-structure object or a second structure entry gives null.
     * E.g. an empty structure entry plus one arrow returns the arrow.
     */
    public MObject getTheSelectedMObject() {
        MObject o = null;
        int nm = 0;

        for (int i = 0; i < getSelectionDoc().getObjectCount(); i++) {
            MObject mo = getSelectionDoc().getObject(i);
            if (mo instanceof MChemicalStruct) {
                if (!mo.isEmpty()) {
                    return null;
                }
                nm++;
            } else {
                if (o != null) {
                    return null;
                }
                o = mo;
            }
        }
        return nm < 2 ? o : null;
    }

    /** 
     * Returns all selected MObjects except for Molecular Objects
     */
    public MObject[] getSelectedMObjects() {
        return getMObjects(getSelectionDoc());
    }

    public MObject[] getMObjects() {
        return getMObjects(document);
    }

    /**
     * Walks from the last object to the first, so the array is in reverse document order; chemical
     * structures and internally selectable objects are skipped.
     */
    private static MObject[] getMObjects(MDocument document) {
        List<MObject> v = new ArrayList<MObject>();
        List<MObject> list = document.getAllObjects();

        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                v.add(o);
            }
        }
        MObject[] objs = new MObject[v.size()];
        v.toArray(objs);
        return objs;
    }

    /**
     * Joins the guest graph of gdoc through j, then builds a new selection document from the join
     * result plus gdoc's non-structure objects; when the join returns nothing but gdoc has other
     * objects, an empty selection molecule still carries them. Selected atoms no longer in the
     * molecule after the join are dropped from the current selection. Returns null when there is
     * nothing to return.
     */
    public MDocument join(MolJoin j, MDocument gdoc, int options) {
        MoleculeGraph g = (gdoc == null) ? null : gdoc.getMainMoleculeGraph();
        SelectionMolecule sg = (j != null) ? j.join(g, options) : null;
        SgroupUtilShadow.removeUngroupedSgroups(getContext());
        if (sg == null && gdoc != null && gdoc.getObjectCount() > 1) {
            sg = new SelectionMolecule();
        }
        if (sg != null && gdoc != null) {
            MDocument doc = new MSelectionDocument(sg);
            for (int i = 0; i < gdoc.getObjectCount(); i++) {
                MObject o = gdoc.getObject(i);
                if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                    doc.addObject(o);
                }
            }
            final MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
            final Molecule mol = getMol();
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                if (!mol.contains(sel.getAtom(i))) {
                    sel.removeAtom(i);
                }
            }
            return doc;
        }
        return null;
    }

    /**
     * A selection with more than one object or with atoms cannot keep a text-selection holder, so
     * the holder is cleared in both documents; updateFocus then always drops focus.
     */
    public void rationalizeSelection() {
        MDocument seldoc = getSelectionDoc();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        if (seldoc.getObjectCount() > 1 || !sel.isEmpty()) {
            getDocument().setObjectContainingSelection(null);
            getSelectionDoc().setObjectContainingSelection(null);
        }

        this.updateFocus();
    }

    /**
     * Unselects an atom.
     * @param a the atom
     */
    public void unselectAtom(MolAtom a) {
        getSelectionDoc().removeAtomFromGraphs(a);
        a.setSelected(false);
    }

    /**
     * Returns the object belonging to the pointer.
     */
    public Object getObjectAtPointer() {
        PointedObject po = getPointedObject();
        return (po != null) ? po.getContainedObject() : null;
    }

    /**
     * Falls back to a free point at the model-space pointer when nothing is pointed or the pointed
     * object gives no point.
     */
    public MPoint getMPointerPos() {
        PointedObject po = getPointedObject();
        MPoint p = null;
        if (po != null) {
            p = po.getContainedObjectMPointerPos();
        }
        return (p != null) ? p : new MPoint(getPointerPos());
    }

    /**
     * Returns -1 for molecules that are not RgMolecule and for a null atom.
     */
    private int rgroupIdOf(MolAtom atom) {
    	Molecule mol = getMol();
    	
        if ((mol instanceof RgMolecule) && (atom != null)) {
        	RgMolecule rmol = (RgMolecule)mol;
        	synchronized (mol.getLock()) {
        		return rmol.rgroupIdOf(atom);
        	}
        }
        return -1;
    }

    /**
     * Returns the molecule being edited. If the Rgroup definitions are not
     * drawn, then the root declared in the RgGraph will be returned.
     */
    public Molecule getMol() {
    	// Returns null when there is no document. When R-group definitions are hidden, callers
    	// receive the root graph, so edits and selections made through getMol then apply to the
    	// root only.
    	Molecule mol =  (document != null) ? (Molecule) document.getMainMoleculeGraph(): null;
        MolPainterCommon painterCommon = getPainter().getCommon();
        if (!painterCommon.isRgDefinitionVisible() && mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface)mol).getRootG();
        }
        return mol;
    }

    public MDocument getDocument() {
        return document;
    }

    /**
     * A non-empty document with keepView keeps the current view; otherwise the view is reset. A
     * new selection document is made only when the document object changes, so passing the same
     * document keeps the current selection.
     */
    public void setDocument(final MDocument doc, final boolean keepView) {
        if (!keepView || doc.isEmpty()) {
            setIdentityTransform();
        }
        final MDocument old = document;
        if (old != doc) {
            document = doc;
            final MSelectionDocument sd = MoleculeRelatedUtilities.createSelectionDoc(doc);
            selectionDoc = sd;
            setNewKeyboardMotion(true);
        }
    }

    /*
     * 1. Removes the brackets of partly selected SGroups
     * 2. Returns all the other brackets
     */
    private List<MObject> removeExtraObjects(MDocument document) {
        // Every bracket of a found sgroup is flagged selected first; brackets whose sgroup is only
        // partly selected are then removed from the given document, and the rest, including
        // brackets without a sgroup, are returned.
        Molecule molecule = document.getPrimaryMolecule();
        List<MObject> removedObjects = new ArrayList<MObject>();
        for (MObject object : document.getAllObjects()) {
            if (object instanceof MBracket) {
                MBracket mBracket = (MBracket) object;
                Sgroup sgroup = SgroupUtilShadow.findContainingSgroup(mBracket, molecule);
                boolean thereIsSgroupPresent = sgroup != null;
                if (thereIsSgroupPresent) {
                    for (MBracket bracket : sgroup.getBrackets()) {
                        bracket.setSelected(true);
                    }
                }
                boolean sgroupPartlySelected = thereIsSgroupPresent && !sgroup.isTotalSelected(molecule);
                if (sgroupPartlySelected) {
                    document.removeObject(object);
                } else {
                    removedObjects.add(object);
                }
            }
        }
        return removedObjects;
    }

    private void deselectReactionArrow(Molecule molecule) {
        if (molecule instanceof RxnMolecule) {
            RxnMolecule rxnmol = (RxnMolecule) molecule;
            List<MRArrow> reactionArrows = rxnmol.getReactionArrowList();
            for (MRArrow arrow : reactionArrows) {
                if (arrow != null) {
                    arrow.setSelected(false);
                }
            }
        }
    }

    /**
     * Builds the result from a clone of the whole document rather than from the selection
     * document: brackets are sorted out, unselected sgroups are ungrouped, a reaction with an
     * unselected arrow is collapsed to a molecule, then unselected objects and atoms are removed
     * and all selected flags cleared. An empty selection yields a new empty Molecule.
     */
    public Molecule getMolSelection() {
    	if (getSelectionDoc().isEmpty()) {
    		return new Molecule();
    	}
    	
        MDocument documentClone = (MDocument) getDocument().clone();
        List<MObject> extraObjects = removeExtraObjects(documentClone);
        Molecule primaryMolecule = documentClone.getPrimaryMolecule();
        removeUnselectedSgroup(primaryMolecule);
        Molecule molecule = setMolToRgOrRxn(primaryMolecule);
        documentClone.setMainMoleculeGraph(molecule);
        ColorSetUtil.copySets(documentClone, document);
        MolPainterCommon common = getPainter().getCommon();
        ReactionEditUtils.fixReaction(molecule, common.isAutomaticReactionEnabled(), this);
        for (MObject  object : documentClone.getAllObjects()) {
            boolean objectIsNotSelected = !object.isSelected();
            boolean objectIsNotMChemicalStruct = !(object instanceof MChemicalStruct);
            // An unselected non-structure object is removed unless it is among the returned
            // brackets; a bracket with orientation 5 is removed even then.
            boolean objectIsNotBelongsToExtraObjectsNeitherBrackets = !extraObjects.contains(object) || isSimpleGraphicalBracket(object);
            
            if (objectIsNotSelected && objectIsNotMChemicalStruct && objectIsNotBelongsToExtraObjectsNeitherBrackets) {
                documentClone.removeObject(object);
            }
        }
        // Selected atoms stay with their flag cleared; unselected ones are removed from the clone.
        for (final MolAtom a : documentClone.getMainMoleculeGraph().getAtomArray()) {
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                documentClone.getMainMoleculeGraph().removeAtom(a);
            }
        }
        documentClone.selectAllObjects(false);
        NoStructure.removeUnSelectedFrom(documentClone);
        NoStructure.unSelectInDocument(documentClone);
        this.deselectReactionArrow(documentClone.getPrimaryMolecule());
        this.deselectObjects(documentClone.getAllObjects());
        return documentClone.getPrimaryMolecule();
    }

    private boolean isSimpleGraphicalBracket(MObject o) {
        return o instanceof MBracket && ((MBracket)o).getBracketOrientation() == 5;
    }

    private void deselectObjects(final Iterable<MObject> objects) {
        for (MObject object : objects) {
            object.setSelected(false);
        }
    }

    /**
     * Only a reaction whose arrow exists and is not selected is simplified; its abs-stereo flag is
     * set true when any selected atom lies in an abs-stereo fragment. For an RgMolecule the
     * simplified molecule becomes the root and the RgMolecule itself is returned.
     */
    private Molecule setMolToRgOrRxn(Molecule molecule) {
        Molecule mol = molecule;
        final RgMolecule rgmol = mol instanceof RgMolecule ? (RgMolecule)mol : null;
        final RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            rxmol.removeEmptyComponents();
            boolean isAbs = this.getAbsoluteFlagFromReactionSelection(rxmol);
            MRArrow reactionArrow = rxmol.getReactionArrow(false);
            if (reactionArrow != null && !reactionArrow.isSelected()) {
                Molecule m = rxmol.simplifyToMolecule();
                m.setAbsStereo(isAbs);
                if (rgmol == null) {
                    mol = m;
                } else {
                    rgmol.setRoot(m);
                }
            }
        }
        return mol;
    }

    private boolean getAbsoluteFlagFromReactionSelection(RxnMolecule rxmol) {
        boolean isAbs = false;
        for (Molecule molecule : rxmol.getAllFragments()) {
            for (MolAtom atom : molecule.getAtomArray()) {
                isAbs = isAbs || (atom.isSelected() && molecule.isAbsStereo());
            }
        }
        return isAbs;
    }

    /**
     * For an RgMolecule the root and each R-group component are handled separately.
     */
    private void removeUnselectedSgroup(Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            Molecule m;
            IteratorFactory.RgComponentIterator rci;
            final RgMolecule rgmol = (RgMolecule)molecule;
            
            m = rgmol.getRoot();
            removeSgroups(m);
            rci = new IteratorFactory(molecule).createRgComponentIterator();
            while (rci.hasNext()) {
                removeSgroups(rci.next());
            }
        } else {
            removeSgroups(molecule);
        }
    }

    /**
     * Walks backwards because ungrouping removes the entry and would shift the indexes still to be
     * visited. Multiple, superatom and amino-acid sgroups are always kept.
     */
    private void removeSgroups(final Molecule m) {
        for (int i = m.getSgroupCount() - 1; i >= 0; i--) {
            final Sgroup sg = m.getSgroup(i);
            if (sg.getSgroupType() != SgroupType.MULTIPLE && sg.getSgroupType() != SgroupType.SUPERATOM && sg.getSgroupType() != SgroupType.AMINOACID && !isSelectedSgroup(sg)) {
                m.ungroupSgroup(sg, 0);
            }
        }
    }

    /**
     * Every atom must be selected; a multicenter sgroup also needs its central atom selected when
     * it has one.
     */
    private boolean isSelectedSgroup(final Sgroup sg) {
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            if (!a.isSelected()) {
                return false;
            }
        }
        if (sg instanceof MulticenterSgroup) {
            MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
            if (center != null) {
                return center.isSelected();
            }
        }
        return true;
    }

    /**
     * Compares counts only: connected objects against selection objects, atoms of both graph
     * unions, and non-structure items in both documents.
     */
    public boolean isAllSelected() {
        MDocument doc = document;
        MDocument sel = getSelectionDoc();
        if (doc.getConnectedObjectCount() == sel.getObjectCount()) {
            MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            return (m.getAtomCount() == sm.getAtomCount()) && (NoStructure.getAllFromDocument(doc).size() == NoStructure.getAllFromDocument(sel).size());
        }
        return false;
    }

    /**
     * Sets the document of the current fragment.
     * @param doc the document.
     */
    public void setCurfrag(MDocument doc) {
        // The replaced fragment document is cleared, so its content is gone once a different
        // document is set.
        MDocument old = curfrag;
        if (old != doc) {
            curfrag = doc;
            old.clear();
        }
        if (currentTool != null) {
            currentTool.setCurrentFragment(curfrag);
        }
    }

    public MDocument getCurfrag() {
        return curfrag;
    }

    /**
     * Returns the join of the current fragment.
     * @return the join
     */
    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }

    public void setCurfragJoin(MolJoin j) {
        curfragJoin = j;
    }

    /**
     * Sets the moving mode.
     * @param mode the move mode
     * @param persistent true to persist this mode.
     */
	public void setMoveMode(int mode, boolean persistent) {
	// Entering mode 3 with exactly two join atoms in the selection sets centre and axis from them,
	// and mode 3 always resets the axis direction and rotation direction. Mode 0 calls
	// set3DRotationMode(-1, false), which also sets persistence to false and drops the axis unless
	// isAxisSet.
	moveMode = mode;
	if (currentTool != null) {
	    currentTool.setMoveMode(mode);
	}
	persistentMoveMode = persistent;
		if (mode == 3) {
			if (MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc()).size() == 2) {
				setRotationAxisPoint();
			}
	    setActualRotate3dPhiX_Y(false);
	    setRotate3direction(0);
		}
		if (mode == 0) {
			set3DRotationMode(-1, false);
		}
    }

    /**
     * Returns true if the move mode is persistent.
     */
    public boolean isMoveModePersistent() {
	return persistentMoveMode;
    }

	/**
	 * Returns the 3D rotation mode.
	 */
	public int get3DRotationMode() {
		return rotation3DMode;
	}

	/**
	 * Sets the 3D rotation mode and whether the move mode is persistent.
	 */
	public void set3DRotationMode(int rot3dMode, boolean b) {
		// Each mode prepares centre and axis. Mode 0 depends on join atoms: one atom starts
		// two-atom selection mode centred on it, none starts it without a centre, two become
		// centre and axis. Modes 1 and 2 fix the axis direction to horizontal or vertical; 3 sets
		// move mode 2 without setMoveMode's side effects; 4 centres on a single join atom; 5
		// resets the direction and clears isAxisSet.
		rotation3DMode = rot3dMode;
		persistentMoveMode = b;
		switch (rot3dMode) {
			case -1:
				if (!isAxisSet) {
					setRotationAxisPoint(null);
				}
				break;
			case 0:
				final List<MolAtom> jal = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
				final int na = jal.size();
				if (na == 1) {
					setAtomSelectionMode(2);
					final SelectionMolecule selmol = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
					final MolAtom a = jal.get(0);
					MoleculeRelatedUtilities.selectAtom(a, selmol);
					setRotationOrigoPoint(a.getLocation());
					// setMoveMode(0, ...) calls this method again with -1, so after the one-atom
					// and no-atom branches rotation3DMode ends as -1 and persistence as false.
					setMoveMode(0, false);
					setRotationAxisPoint(null);
				} else if (na == 0) {
					setAtomSelectionMode(2);
					setMoveMode(0, false);
					setRotationAxisPoint(null);
				} else if (na == 2) {
					setRotationOrigoPoint(jal.get(0).getLocation());
					setRotationAxisPoint(jal.get(1).getLocation());
					setActualRotate3dPhiX_Y(false);
				}
				break;
			case 1:
				setRotationAxisPoint(null);
				setRotate3DPhiVector(1.0, 0.0);
				setRotate3direction(1);
				break;
			case 2:
				setRotationAxisPoint(null);
				setRotate3DPhiVector(0.0, 1.0);
				setRotate3direction(-1);
				break;
			case 3:
				moveMode = 2;
				if (currentTool != null) {
					currentTool.setMoveMode(moveMode);
				}
				break;
			case 4:
				final List<MolAtom> jl = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
				if (jl.size() == 1) {
					setRotationOrigoPoint(jl.get(0).getLocation());
				}
				setRotationAxisPoint(null);
				break;
			case 5:
				setActualRotate3dPhiX_Y(false);
				isAxisSet = false;
				break;
		}
	}

    public Rectangle2D calcMolBoundingRectangle() {


        // preCalcBounds' indexes 0 and 1 are the lower x and y and 3 and 4 the upper ones, as the
        // width and height computed here show; null bounds give an empty rectangle at the origin.
        double[] borders = getPainter().preCalcBounds(getDocument().getPrimaryMolecule());
        if (borders == null) {
            return new Rectangle2D.Double(0, 0, 0, 0);
        } else {
            return new Rectangle2D.Double(borders[0], borders[1], borders[3] - borders[0], borders[4] - borders[1]);
        }
    }

    /**
     * Returns null when nothing was counted; otherwise g[0] is the centre and g[1], only when more
     * than one point was counted, the root-mean-square distance of the points from it. The centre
     * is the mean of atom positions, object centres and non-structure locations, except that when
     * exactly one atom has a bond leaving the document, that atom becomes both g[0] and the
     * centre.
     */
    private Object[] calcRotGeom(MDocument doc)
    {
        double x = 0, y = 0, z = 0;
        MolAtom aa = null;
        int nrotc = 0;
        int n = 0, n2 = 0;
        {
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                    MoleculeGraph u = m.getGraphUnion();

                    for (int j = 0; j < u.getAtomCount(); j++) {
                        MolAtom a = u.getAtom(j);
                        x += a.getX();
                        y += a.getY();
                        z += a.getZ();
                        // Counts each atom at most once: setting k to 0 ends the bond loop after
                        // the first ligand outside the graph, e.g. two selected atoms with one
                        // bonded to an unselected atom give nrotc = 1.
                        for (int k = a.getBondCount() - 1; k >= 0; k--) {
                            if (!u.contains(a.getLigand(k))) {
                                aa = a;
                                nrotc++;
                                k = 0;
                            }
                        }
                        n++;
                        n2++;
                    }
                } else {
                    DPoint3 p = new DPoint3();
                    o.calcCenter(p, null);
                    x += p.x;
                    y += p.y;
                    z += p.z;
                    n++;
                    n2 += o.getPointCount();
                }
            }

            for (NoStructure struct : NoStructure.getAllFromDocument(doc)) {
                x += struct.getLocation().x;
                y += struct.getLocation().y;
                z += struct.getLocation().z;
                n++;
                n2++;
            }

            if (n == 0) {
                return null;
            }
            x /= n;
            y /= n;
            z /= n;

            // Length 1 when a single point was counted, so callers must check the length before
            // reading g[1].
            Object[] g = new Object[n2 == 1 ? 1 : 2];
            if (nrotc == 1 && aa != null) {
                x = aa.getX();
                y = aa.getY();
                z = aa.getZ();
                g[0] = aa;
            } else {
                g[0] = new DPoint3(x, y, z);
            }

            // variance calculation
            double x2 = 0;
            double y2 = 0;
            double z2 = 0;
            CTransform3D trot = getPainterViewTransform();
            CTransform3D tinvrot = getPainterInvViewTransform();

            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph m = ((MChemicalStruct) o).getMoleculeGraph();
                    MoleculeGraph u = m.getGraphUnion();

                    for (int j = 0; j < u.getAtomCount(); j++) {
                        DPoint3 p = u.getAtom(j).getLocation();
                        double dx = p.x - x;
                        double dy = p.y - y;
                        double dz = p.z - z;
                        x2 += dx * dx;
                        y2 += dy * dy;
                        z2 += dz * dz;
                    }
                } else {
                    for (int j = 0; j < o.getPointCount(); j++) {
                        DPoint3 p = o.getPoint(j).getLocation(trot);
                        tinvrot.transform(p);
                        double dx = p.x - x;
                        double dy = p.y - y;
                        double dz = p.z - z;
                        x2 += dx * dx;
                        y2 += dy * dy;
                        z2 += dz * dz;
                    }
                }
            }

            for (NoStructure struct : NoStructure.getAllFromDocument(doc)) {
                DPoint3 p = struct.getLocation();
                double dx = p.x - x;
                double dy = p.y - y;
                double dz = p.z - z;
                x2 += dx * dx;
                y2 += dy * dy;
                z2 += dz * dz;
            }

            if (n2 > 1) {
                g[1] = new Double(Math.sqrt((x2 + y2 + z2) / n2));
            }
            return g;
        }
    }

    public boolean isEmpty() {
        // Empty means no atoms, no objects besides the connected ones, and no non-structure items;
        // a missing document counts as empty.
        return document == null || (document.isEmpty() && document.getObjectCount() == document.getConnectedObjectCount()
                && NoStructure.getAllFromDocument(document).isEmpty());
    }

    public boolean hasSelection() {
        return !getSelectionDoc().isEmpty() || !NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty();
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public DPoint3 getPointerPos() {
        // Screen pointer mapped into model space by the inverse view transform.
        DPoint3 p = getScreenPointerPos();
        getPainterInvViewTransform().transform(p);
        return p;
    }

    public DPoint3 getScreenPointerPos() {
        return inputState.getPointerLocation();
    }

    public DPoint3 getPointerPosDiff() {
        return inputState.getPointerMovementVector();
    }

    public double getPointerAngleDiff() {
        // rotO is copied before moving it to screen space, so the stored centre is left in model
        // space.
        DPoint3 o = new DPoint3(rotO);
        getPainterViewTransform().transform(o);
        return inputState.getPointerMovementAngleFromPoint(o);
    }

    /**
     * Uses the first bond of the joint atom's clone in curfrag: beta is the direction of the
     * bonded neighbour around rotO, and the negated remainder moves it onto the nearest step. E.g.
     * beta = 0.06 gives a remainder of about 0.0076, so df is about -0.0076 and the bond lands on
     * 0.0524. Returns 0 when curfrag has at most one atom or lacks the joint atom.
     */
    public double getAngleDiffTo3Degrees() {
        double df = 0.0;
		MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
		if (cmg != null && cmg.getAtomCount () > 1 &&	cmg.contains(jointAtom)) { 

			MolAtom cja = cmg.findAtomClone(jointAtom);
			MolBond cb = (cja != null && cja.getBondCount() > 0) ? cja.getBond(0) : null;
			if (cb != null) {
				DPoint3 pc = cb.getOtherAtom(cja).getLocation();
				double beta = pc.angle2D(rotO.x, rotO.y);
				// snap to the nearest multiple of 3 degrees (in radians)
				df = -1.0 * Math.IEEEremainder(beta, 0.05235987755982988);
			}
        }
		return df;
	}

    public boolean setPointerPos(DPoint3 point) {
        // Takes model coordinates, converts a copy to screen coordinates and delegates.
        DPoint3 p = new DPoint3(point);
        getPainterViewTransform().transform(p);
        return setScreenPointerPos((float) p.x, (float) p.y, (float) p.z);
    }

    /**
     * Stores the screen location, gives the tool the location after the painter's full
     * transformation as integers, then refreshes joins and pointing under the main graph's lock;
     * currentTool must be set. The result says whether pointing or fragment state changed.
     */
    private synchronized boolean setScreenPointerPos(float x, float y, float z) {
        DPoint3 loc = new DPoint3(x, y, z);
        inputState.setPointerLocation(loc);
        getPainter().getTransformations().transform(loc);
        currentTool.updatePointerLocation((int) loc.x, (int) loc.y);
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return initAtNewPos();
        }
    }

    /**
     * Rebuilds the join of curfrag onto the molecule at each pointer position. Without a piece the
     * pointed object is recomputed by pntAB; with a piece, the piece follows the pointer, fragment
     * moving and turning are disabled, and in bond draw mode a changed bond type is copied to the
     * flying bond and curfrag's first bond, returning true.
     */
    public boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = getPainterViewTransform();

        if (curfrag.isEmpty()) {
            curfragJoin = null;
        } else {
            MolJoinBuilder builder = MolJoin.builder()
                    .setHostMolecule(mol)
                    .setGuestMolecule(mcf)
                    .setStickDistance(stickdst)
                    .setMergeDistance(mergedst)
                    .setRotationCenter(jointAtom)
                    .setViewTranformation(trot);
            curfragJoin = builder.createMolJoin();
        }

        if (piece == null) {
            return pntAB(true);
        } else {
            MoleculeRelatedUtilities.moveTo(getPointerPos(), piece);

            setCurrfragRotateEnabled(false);
            setCurrfragTranslateEnabled(false);
            if (bondDrawMode) {
                if (MoleculeDrawingUtil.isBond(piece) || MoleculeDrawingUtil.isChain(piece) ||
                        (getAtomBranchPiece() != null && MoleculeDrawingUtil.isAtom(getAtomBranchPiece()))) {
                    int t;
                    // t is assigned inside the condition, so the piece's bond type is read only
                    // when the piece and curfrag both have bonds.
                    if (piece.getBondCount() > 0 && curfrag.getMainMoleculeGraph().getBondCount() > 0
                            && curfrag.getMainMoleculeGraph().getBond(0).getType() != (t = piece.getBond(0).getType())) {
                        flyingBondMol.getBond(0).setType(t);
                        curfrag.getMainMoleculeGraph().getBond(0).setType(t);
                        return true;
                    }
                } else
                    clearCurrentFragment();
            }
            return false;
        }
    }

    /**
     * Does nothing when curfrag has no content, when no move mode is set and translation is not
     * forced, or when the pointer did not move. Mode 2 turns about the view's z axis around rotO,
     * mode 3 rotates in 3D and promotes the molecule to three dimensions, and mode 1 or
     * isTranslate translates and carries rotO along.
     */
    public boolean moveOrRotateCurfrag(int mod, boolean isTranslate) {

        if ((curfrag.isEmpty() && NoStructure.getAllFromDocument(curfrag).isEmpty()) || (moveMode == 0 && !isTranslate)) {
            return false;
        }

        DPoint3 dptr = getPointerPosDiff();

        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }
        CTransform3D t = transformMatrix;
        t.setIdentity();

        if (moveMode == 2) {
            prepareToRotateCurfrag(t, mod);
            // The screen rotation is wrapped between the inverse and forward view transforms, so
            // the model turns about the axis pointing out of the screen even when the view itself
            // is rotated.
            CTransform3D t2 = getPainterInvViewTransform();
            t2.mul(t);
            t2.mul(getPainterViewTransform());
            t2.setRotationCenter(rotO);
            t = t2;

        } else if (moveMode == 3) {
            prepare3DRotateCurfrag(t, mod);
            Molecule m = getMol();
            if (m.getDim() < 3)
                m.setDim(3);

        } else if (moveMode == 1 || isTranslate) {
            prepareToMoveCurfrag(t, dptr);
        }

        int opts = 0;
        // Option bit 1 is passed to transform when curfrag holds exactly one non-structure object
        // beside an empty structure entry.
        if (curfrag.getObjectCount() == 2
                && curfrag.getMainMoleculeGraph().isEmpty())
            opts |= 1;
        
        // wrap text in text box during resizing if required
        updateTextBoxAtResizing();
        
        curfrag.transform(t, opts, getPainterViewTransform());
        ungroupChemicallyChangedSgroups();
        updateSelectionHPoints();
        curfragMoved = true;
        return true;
    }

    private void updateTextBoxAtResizing() {
        // While a corner point of a text box is dragged, auto size is switched off and the text is
        // rewrapped to the new corners before the transform is applied.
        MObject draggedObject = getDocument().getDraggedObject();
        if (isTextBoxResizing(draggedObject)) {
            MTextBox textBox = (MTextBox) ((MRectanglePoint)draggedObject).getParentRect();
            textBox.setAutoSize(false);
            BoundCalculator.wrapTextAndCalculateTextBoxCorners(
                    textBox,
                    getPainter().getTransformations().getTransformMatrix(),
                    getPainter().getCommon()
            );
        }
    }

    private boolean isTextBoxResizing(MObject draggedObject) {
        if (!(draggedObject instanceof MRectanglePoint)) {
            return false;
        } else {
            MRectanglePoint point = (MRectanglePoint)draggedObject;
            return (point.getParentRect() instanceof MTextBox);
        }
    }

    private void ungroupChemicallyChangedSgroups() {
       StereoChangedAtomUngroupper scau = new StereoChangedAtomUngroupper(history.getMolecule(), getMol(), curfrag);
       scau.ungroupStereoChangedSgroups();
    }

    public void setActualRotate3dPhiX_Y(boolean toVertical) {
        // Direction from rotO to rotAxisPoint on screen with y negated; e.g. screen points o =
        // (0,0) and a = (3,4) give (3,-4). Without an axis, or when toVertical is set, the
        // horizontal direction (1,0) is used.
        if (rotAxisPoint != null && !toVertical) {
            DPoint3 o = new DPoint3(rotO);
            DPoint3 a = new DPoint3(rotAxisPoint);
            getPainter().getTransformations().viewTransform(o);
            getPainter().getTransformations().viewTransform(a);
            setRotate3DPhiVector(a.x - o.x, -(a.y - o.y));
        } else {
            setRotate3DPhiVector(1, 0);
        }
    }

    /**
     * Without Shift, halved pointer deltas become angles: an existing axis is used directly, modes
     * -1, 4 and 5 put a free rotation into t with axis (-xphi, yphi, 0) and angle equal to its
     * length, and modes 1 and 2 rotate curfrag directly about a horizontal or vertical line
     * through rotO. With Shift, rot3DX_YAxis rotates the selection about one locked axis. The
     * angle total is updated in every case.
     */
    private void prepare3DRotateCurfrag(CTransform3D t, int mod) {
        double phi = 0;

        if ((mod & InputEvent.SHIFT_MASK) == 0) {
            double xphi = inputState.getPointerDeltaY() / 2.0;
            double yphi = inputState.getPointerDeltaX() / 2.0;

            if (rotAxisPoint != null) {
                phi = rot3DAtomAxis();

            } else switch (rotation3DMode) {
                case -1:
                case 4:
                case 5:
                    // E.g. pointer deltas x = 4 and y = 2 give xphi = 1, yphi = 2 and an angle of
                    // sqrt(5), about 2.236.
                    phi = Math.sqrt(xphi * xphi + yphi * yphi);
                    t.setRotation(-xphi, yphi, 0.0, phi);
                    t.setRotationCenter(rotO);
                    setRotate3DPhiVector(rotate3dPhiX * 0.95 + xphi * 0.05,
                                                  rotate3dPhiY * 0.95 + yphi * 0.05);
                    setRotate3direction(0);
                    break;

                case 1: {
                    // The axis point starts one unit left of rotO in screen terms and is mapped
                    // into model space by the inverse view transform about rotO, so Rotate gets a
                    // model-space axis that appears horizontal on screen.
                    DPoint3 a = new DPoint3(rotO.x - 1.0, rotO.y, rotO.z);
                    phi = xphi;
                    CTransform3D tinv = getPainterInvViewTransform();
                    CTransform3D tt = new CTransform3D();
                    tt.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                    tinv.setTranslation(rotO);
                    tinv.mul(tt);
                    tinv.transform(a);
                    Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
                    break;
                }
                case 2: {
                    DPoint3 a = new DPoint3(rotO.x, 1.0 - rotO.y, rotO.z);
                    phi = yphi;
                    CTransform3D tinv = getPainterInvViewTransform();
                    CTransform3D tt = new CTransform3D();
                    tt.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                    tinv.setTranslation(rotO);
                    tinv.mul(tt);
                    tinv.transform(a);
                    Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
                    break;
                }
                default:
                    break;
            }
        } else
            phi = rot3DX_YAxis();

        CTransform3D t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());
        t2.setRotationCenter(rotO);
        setRotate3DPhi(rotate3dPhi + phi);
    }

    /**
     * Returns 0 without a selection. While no direction is chosen, deltas accumulate until more
     * than 0.2 vertical travel picks 1 or more than 0.2 horizontal picks -1. In a locked
     * direction, motion mostly along the axis accumulates and switches direction beyond 1.0, while
     * cross motion rotates the selection and resets the accumulator; e.g. in direction -1 a delta
     * of (0.5, 0.1) rotates by -0.5 about the vertical screen line through rotO.
     */
    private double rot3DX_YAxis() {
        if (!hasSelection()) return 0.0;

        double phi = 0;
        if (rotate3direction == 0) {
            rotate3dx += inputState.getPointerDeltaX();
            rotate3dy += inputState.getPointerDeltaY();
            if (Math.abs(rotate3dy) > 0.2)
                setRotate3direction(1);
            else if (Math.abs(rotate3dx) > 0.2)
                setRotate3direction(-1);
        } else {
            MDocument doc = getSelectionDoc();
            MoleculeGraph sel = doc.getMainMoleculeGraph();

            double xphi = inputState.getPointerDeltaX();
            double yphi = inputState.getPointerDeltaY();

            DPoint3 a = null;

            if (rotate3direction == -1) {
                if (Math.abs(yphi) > Math.abs(xphi))
                    rotate3dy += yphi;
                else {
                    rotate3dy = 0;
                    a = new DPoint3(rotO.x, rotO.y - 1.0, rotO.z);
                    phi = -xphi;
                    setRotate3DPhiVector(0,
                                                  rotate3dPhiY * 0.95 + xphi * 0.05);
                }
                if (Math.abs(rotate3dy) > 1.0) {
                    setRotate3direction(1);
                    rotate3dy = 0;
                }
            } else {
                if (Math.abs(xphi) > Math.abs(yphi))
                    rotate3dx += xphi;
                else {
                    rotate3dx = 0;
                    a = new DPoint3(rotO.x - 1.0, rotO.y, rotO.z);
                    phi = yphi;
                    setRotate3DPhiVector(rotate3dPhiX * 0.95 + yphi * 0.05,
                                                  0);
                }
                if (Math.abs(rotate3dx) > 1.0) {
                    setRotate3direction(-1);
                    rotate3dx = 0;
                }
            }
            if (phi != 0) {
                CTransform3D tinv = getPainterInvViewTransform();
                CTransform3D t = new CTransform3D();
                t.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                tinv.setTranslation(rotO);
                tinv.mul(t);
                tinv.transform(a);
                Rotate.rotate(sel, rotO, a, phi);
            }
        }
        return phi;
    }

    /**
     * The angle is the pointer delta projected on the screen direction stored from the axis: an
     * axis running along screen x stores (-1, 0), so only vertical motion counts and a delta y of
     * 2 rotates curfrag by -2 about the line from rotO to rotAxisPoint.
     */
    private double rot3DAtomAxis() {
        DPoint3 o = new DPoint3(rotO);
        DPoint3 a = new DPoint3(rotAxisPoint);
        getPainter().getTransformations().viewTransform(o);
        getPainter().getTransformations().viewTransform(a);
        setRotate3DPhiVector(-(a.x - o.x), a.y - o.y);
        double df = inputState.getPointerDeltaX() * rotate3dPhiY +
                inputState.getPointerDeltaY() * rotate3dPhiX;
        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                rotO, rotAxisPoint, df);
        return df;
    }

    /**
     * rotO moves with the fragment so later rotations stay centred on it.
     */
    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        setRotationOrigoPoint(rotO.x + dptr.x,
                rotO.y + dptr.y, rotO.z + dptr.z);
    }

    /**
     * RotationContext supplies the angle turned around rotO since its previous begin point; the
     * running total is kept in rotateZPhi.
     */
    private void prepareToRotateCurfrag(CTransform3D t, int mod) {
        RotationContext.setCenter(rotO);
        double angleDelta = RotationContext.getAngleAndSetBegin(getPointerPos());
        t.setRotation(0, 0, 1, angleDelta);
        t.setRotationCenter(rotO);
        setRotateZPhi(rotateZPhi + angleDelta);
    }

    /**
     * Snaps to the nearest 3-degree step. With a flying bond it turns that bond about its atom 0;
     * otherwise curfrag turns about rotO by the joint atom's bond angle or, in mode 2 without a
     * joint atom, by the remainder of rotateZPhi. With an empty curfrag, a shown molecule turns
     * about its first reference point.
     */
    public void rotateCurrentMoleculeTo3DegreesLine() {
        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (!curfrag.isEmpty()) {
			if (flyingBondMol != null) {
				MolAtom fa = flyingBondMol.getAtom(1);
				MolAtom fo = flyingBondMol.getAtom(0);
				if (fa != null && fo != null)
				{
					DPoint3 pa = fa.getLocation();
					DPoint3 po = fo.getLocation();
					double beta = pa.angle2D(po.x, po.y);
					double df = -1.0 * Math.IEEEremainder(beta, 0.05235987755982988);
					t.setRotation(0, 0, 1, df);
					t.setRotationCenter(po);
					flyingBondMol.transform(t);
				}
			} else {
				double df = 0.0;
				if (jointAtom != null) {
					df = getAngleDiffTo3Degrees();
				} else if (moveMode == 2) {
					df = -1.0 * Math.IEEEremainder(rotateZPhi, 0.05235987755982988);
				}
				t.setRotation(0, 0, 1, df);
				t.setRotationCenter(rotO);
				setRotateZPhi(rotateZPhi + df);
				curfrag.transform(t);
				curfragMoved = true;
			}

        } else if (isShowMoleculeSet()) {
            DPoint3[] p = getPointsForRotationAngle();
            double beta = p[1].angle2D(p[0].x, p[0].y);
            double gamma = -1.0 * Math.IEEEremainder(beta, 0.05235987755982988);
            t.setRotation(0, 0, 1, gamma);
            t.setRotationCenter(p[0]);
            showMolecule.transform(t);
        }
    }

    /**
     * Drops all pointing state on both enter and leave; a bond or chain piece is pointed again
     * without recalculating rotation feedback. Always returns 1.
     */
    public int pointerEnterExit(boolean enter) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            inputState.setMouseInside(enter);
            setPointedObject(null);
            setPntbond(null);
            setPointedSgroups(new ArrayList<>());
            if (piece != null) {
				if (MoleculeDrawingUtil.isBond(piece) || MoleculeDrawingUtil.isChain(piece)) {
					pntAB(false);
				}
			}
            return 1;
        }
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * A single selected atom takes precedence; the pointed atom is used only when nothing is
     * selected.
     */
    public AtomPO getAtomPO() {
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            PointedObject po;
            po = (getSelectionDoc().isEmpty()) ? getPointedObject() : null;
            apo = (po instanceof AtomPO) ? (AtomPO) po : null;
        }

        return apo;
    }

    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }

    /**
     * Creates an {@link SgroupPO} for the objects in the current selection doc.
     * Returns <code>null</code> if none of them belongs to an sgroup.
     * @return an {@link SgroupPO} for the objects in the current selection doc.
     */
    private SgroupPO getSgroupPOForObjects() {
        final List<MObject> list = getSelectionDoc().getAllObjects();
        SgroupPO result;
        for (final MObject mObject : list) {
            result = getSgroupPOFor(mObject);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Rectangle points resolve to their parent rectangle, brackets to the sgroup they belong to,
     * and any other object to null.
     */
    private SgroupPO getSgroupPOFor(final MObject mObject) {
        if (mObject instanceof MRectanglePoint) {
            return getSgroupPOFor(((MRectanglePoint) mObject).getParentRect());
        }
        if (mObject instanceof MBracket) {
            return createPOFor(SgroupUtilShadow.findContainingSgroup((MBracket) mObject, getMol()));
        }
        return null;
    }

    private SgroupPO createPOFor(Sgroup sg) {
        return sg != null ? new SgroupPO(sg) : null;
    }

    /**
     * The first atom's sgroup wins; the second atom is tried only when the first has none.
     */
    SgroupPO getSgroupPOfor(BondPO bpo) {
        final MolBond bond = bpo.getBond();
        SgroupPO spo = getSgroupPOfor(bond.getAtom1());
        if (spo == null) {
            spo = getSgroupPOfor(bond.getAtom2());
        }
        return spo;
    }

    /** 
     * Returns a pointed or menurequested SgroupPO.
     * @see #getSgroupPOForMenu()
     * @see #getPointedSgroupPO()
     */
    public SgroupPO getSgroupPO() {
        SgroupPO spo = getSgroupPOForMenu();
        if (spo == null) {
            spo = getPointedSgroupPO();
        }
        return spo;
    }

    /**
     * Only when nothing is selected; pointed atoms, bonds and objects are resolved to an sgroup.
     */
    private SgroupPO getPointedSgroupPO() {
        if (!getSelectionDoc().isEmpty()) {
            return null;
        }
        final PointedObject po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO) po;
        }
        else if (po instanceof AtomPO) {
            return getSgroupPOfor(((AtomPO) po).getAtom());
        }
        else if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO) po);
        }
        else if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO) po).getMObject());
        }
        return null;
    }

        public AtomPO getAtomPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            final MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            if (MoleculeDrawingUtil.isAtom(m)) {
                return new AtomPO(m.getAtom(0));
            }
        }
        return null;
    }

    public BondPO getBondPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            final MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            // A selection of at most two atoms and exactly one bond is offered as that bond.
            if (m.getAtomCount() <= 2 && m.getBondCount() == 1) {
                return new BondPO(m.getBond(0));
            }
        }
        return null;
    }

    public SgroupPO getSgroupPOForMenu() {
        final MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
        SgroupPO result = getSgroupPO(m);
        if (result == null) {
            result = getSgroupPOForObjects();
        }
        return result;
    }

    /**
     * Returns an SgroupPO containing all of the atoms in the given <code>m</code>
     * molgraph provided there is one.
     * If the atoms lie in nested SGroups, the enclosing one is returned.
     * Returns <code>null</code> otherwise (when the atoms of <code>m</code> are parts
     * of <em>different</em> SGroups).
     *
     * @param m is a molgraph should be contained by an sgoup
     * @return an SgroupPO for <code>m</code>; <code>null</code> if there is no
     *      SGroup containing the atoms of <code>m</code> or if the atoms of
     *      <code>m</code> are from different SGroups
     */
    public SgroupPO getSgroupPO(final MoleculeGraph m) {
        Sgroup sg = null;
        Sgroup g;
        final Molecule mol = getMol();
        for (int i = 0; i < m.getAtomCount(); i++) {
            g = mol.findSmallestSgroupContaining(m.getAtom(i));
            if (i == 0) {
                sg = g;
            }
            else if (sg != g) {
                if (g != null && sg != null && sg.isDescendantOf(g)) {
                    sg = g;
                }
                else if (g != null && sg != null && g.isDescendantOf(sg)) {
                    // noop, we keep sg
                }
                else {
                    return null;
                }
            }
        }
        return sg != null ? new SgroupPO(sg) : null;
    }

    /**
     * Empty selection: the focused text box if there is one. Simple molecule selection: atom, then
     * bond, then sgroup. A selection of exactly two entries with an empty structure graph yields
     * the non-structure one.
     */
    public PointedObject getObjectForMenu() {
        final MDocument seldoc = getSelectionDoc();
        PointedObject po;
        if (seldoc.isEmpty()) {
            final MTextBox tbox = getFocusedMTextBox();
            return tbox != null ? new MObjectPO(tbox) : null;
        }
        if (seldoc.isSimpleMolecule()) {
            po = null;
            if ((po = getAtomPOForMenu()) != null) {
                return po;
            }
            if ((po = getBondPOForMenu()) != null) {
                return po;
            }
            if ((po = getSgroupPOForMenu()) != null) {
                return po;
            }
        }
        else if (seldoc.getObjectCount() == 2 && seldoc.getMainMoleculeGraph().isEmpty()) {
            // last chanche: a single non-molecule object
            for (int i = 0; i < 2; i++) {
                final MObject mo = seldoc.getObject(i);
                if (!(mo instanceof MChemicalStruct)) {
                    return createMObjectPO(mo);
                }
            }
        }
        return null;
    }

    public PointedObject getObjectForPopup() {
        // Falls back to the pointed object only when nothing is selected.
        final PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        return getSelectionDoc().isEmpty() ? getPointedObject() : null;
    }

    /**
     * Returns the dimension of the current mol.
     * @return the dimension of the current mol
     */
    public int getMolDim() {
        // Never below 2; a null molecule also gives 2.
        final Molecule mol = getMol();
        int d = mol != null ? mol.getDim() : 0;
        return d >= 2 ? d : 2;
    }

    public int getUndo() {
        return history.getCapacity();
    }

    public void setUndo(int capacity) {
        // Changing capacity also historizes the current state.
        history.setCapacity(capacity);
        historize(false);

    }

    public void clearHistory() {
        history.clear();
    }

    public void setHistory(History hist) {
        history = hist;
    }

    public History getHistory() {
        return history;
    }

    public boolean hasChanged() {
        return history.hasChanged();
    }

    public boolean isDocumentEdited() {
        return documentEdited;
    }

    public void setDocumentEdited() {
        documentEdited = true;
    }

    public boolean isUndoEnabled() {
        return history.isUndoable();
    }

    public synchronized boolean isRedoEnabled() {
        return history.isRedoable();
    }

    public synchronized boolean backInHistory() {
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }

    /**
     * Pending keyboard changes and a non-empty focused text box are historized first so they can
     * be undone too. The molecule is read before stepping back, then document, corner, scroll bars
     * and rotation are restored from history and the listener receives the old and new molecules.
     */
    public synchronized boolean undo() {
        if (!isNewKeyboardMotion()) {
            historize(false);
            setNewKeyboardMotion(true);
        }
        
        final MObject focusedo = document.getFocus();
        if (focusedo != null && focusedo instanceof MTextBox && !focusedo.isEmpty()) {
            historize(false);
        }
        if (history.isUndoable()) {
            Molecule oldMolecule = history.getMolecule();
            MDocument doc = history.back();
            
            final Point2D newCorner = history.getCorner();
            getPainter().setCorner(newCorner);

            setDocument(doc, true);
            resetEditor();

            Molecule newMolecule = getMol();
            fireMolPropertyChange(oldMolecule, newMolecule);
            updateName(newMolecule);
            
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
            
            scrollBarVals = history.getScrollBarHist();
            
            getPainter().setRTransform(history.getRotationMatrix());
            updateSelectionHPoints();
            return true;
        }
        return false;
    }

    /**
     * Stores the given scale in the history if historizing is enabled.
     * @param scale the scale to store
     */
    public void saveScaleToHistory(double scale) {
        if (historizeEnabled) {
            history.setScale(scale);
        }
    }

    public int[] getScrollBarVals() {
        return scrollBarVals;
    }

    /**
     * The corner before stepping forward is compared with the new one; only when the view moved is
     * a stored zoom target applied again, the current selection when selectionToZoom is set and
     * the saved graphs otherwise. A target array of another length prints a stack trace and still
     * uses its first graph.
     */
    public synchronized boolean redo() {
        if (history.isRedoable()) {
            Point oldCorner = history.getCorner();
            MDocument doc = history.forward();
            Point2D newCorner = history.getCorner();
            
            getPainter().setCorner(newCorner);
            scrollBarVals = history.getScrollBarHist();
            setDocument(doc, true);
            resetEditor();
            
            Molecule oldMolecule = history.getMolecule();
            Molecule newMolecule = getMol();
            fireMolPropertyChange(oldMolecule, newMolecule);
            updateName(newMolecule);
            
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
            
            MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
            boolean selectionToZoom = history.getSelectionToZoom();
            
            getPainter().setRTransform(history.getRotationMatrix());
            
            if (!(oldCorner.equals(newCorner))) {
                if (selectionToZoom || (molgToZoom != null)) {
                    MoleculeGraph[] mg = null;
                    if (selectionToZoom) {
                        mg = new MoleculeGraph[] {getSelectionDoc().getMainMoleculeGraph()};
                    } else {
                        mg = molgToZoom;
                    }
                    if ((mg == null) || (mg.length != 1)) {
                        System.err.println("unsupportedOldBehaviour");
                        new Exception().printStackTrace();
                        if (mg != null) {
                            getPainter().setBoundsFor(mg[0]);
                        }
                    } else {
                        getPainter().setBoundsFor(mg[0]);
                    }
                }
            } 
            updateSelectionHPoints();
            return true;
        }
        return false;
    }

    /**
     * Each name text box receives the molecule's graph invariant and a generated name; when export
     * throws, its message goes into the box instead of propagating.
     */
    public void updateName(Molecule mol) {
        final MDocument doc = mol.getDocument();
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                final MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                textBox.setGrinv(mol.getGrinvCC());
                String name;
                try {
                    name = MolExporter.exportToFormat(mol, "name:ascii");
                } catch(Exception e) {
                    name = "Name cannot be generated.\nReason:\t" + e.getMessage() + ".";
                }
                textBox.setText(name);
                getPainter().setToAlignNameTextBox();
            }
        }
    }

    private void fireMolPropertyChange(Molecule oldMolecule, Molecule newMolecule) {
        if (listener != null) {
            listener.moleculeChanged(oldMolecule, newMolecule);
        }
    }

    /**
     * Informal molecule changed notification. 
     * Just fires a {@link EditorListener#moleculeChanged(String, Molecule)}
     * event with the given property and a <code>null</code> molecule.
     * 
     * @param property the property name to fire
     */
    public void fireMoleculeChanged(String property) {
        if (listener != null) {
            listener.moleculeChanged(property, null);
        }
    }

    /**
     * Informal molecule changed notification.
     * Just fires a {@link EditorListener#moleculeChanged(String, Molecule)}
     * event with the given property and the given <code>newMol</code> molecule.
     * 
     * @param property the property name to fire
     * @param newMol the hypothetically new molecule
     */
    public void fireMoleculeChanged(String property, Molecule newMol) {
        if (listener != null) {
            listener.moleculeChanged(property, newMol);
        }
    }

    /**
     * Sets whether the history features are enabled ('turned on')
     * 
     * @param enabled <code>true</code> = turns on the history features
     *      <code>false</code> = turns off the history features
     * @return the previous value of the history feature switch
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        boolean old = historizeEnabled;
        historizeEnabled = enabled;
        return old;
    }

    /**
     * The zoom targets are attached to the entry just historized, where redo reads them back.
     */
    public void historizeAfterZoom(boolean isSel, MoleculeGraph[] molg) {
        if (!historizeEnabled) {
            return;
        }
        historize(false);        
        history.setSelectionToZoom(isSel);
        history.setMolGraphToZoom(molg);
    }

    void clearLastSelectionToPrepareHistorizing() {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0;
        selectionHistorized = false;
    }

    /**
     * Clones the whole document now; historize stores this clone before the current state if a
     * selection still exists then.
     */
    public void setLastSelectionToPrepareHistorizing() {
        if (!historizeEnabled) {
            return;
        }
        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = getPainter().getCorner();
        lastSelectionScale = getPainter().getScale();
        selectionHistorized = (lastSelectionDoc != null);
    }

    public void setHistorizeUnSelection(boolean histUnSel) {
        historizeUnSelection = histUnSel;
    }

    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }

    /**
     * First a pending selection snapshot is stored (only with a selection), then the current
     * document with corner, scale and view transform, so undo passes through both. For chemical
     * changes the listener gets history.getMolecule() and the current molecule unless
     * deserializing; names are regenerated, documentEdited follows undo and redo availability, and
     * a chemical change empties the molecule's name.
     */
    public void historize(boolean isChemicalChange) {
        if (!historizeEnabled) {
            return;
        }
        
        final MDocument doc = document;
        final MoleculeGraph mol = doc.getMainMoleculeGraph();
        final double scale = getPainter().getScale();
        
        if (hasSelection()) {
            if (selectionHistorized) {
                history.historize(lastSelectionDoc, lastSelectionCorner, 0, lastSelectionScale, getPainterViewTransform());
                history.setSelectionToZoom(false);
                history.setMolGraphToZoom(null);
                setHistorizeUnSelection(true);
            }
        }
        clearLastSelectionToPrepareHistorizing();
        
        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(), 0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }
        
        final Molecule newMolecule = getMol(); 
        if (!deserializing) {
            if (isChemicalChange) {
                final Molecule oldMolecule = history.getMolecule();
                fireMolPropertyChange(oldMolecule, newMolecule);
            }
            updateSelectionHPoints();
        }
        updateName(newMolecule);
        documentEdited = history.isUndoable() || history.isRedoable();

        if (isChemicalChange) {
            handleChemicalChange();
        }
    }

    private void handleChemicalChange() {
        if (document.getMainMoleculeGraph() instanceof Molecule) {
            ((Molecule) document.getMainMoleculeGraph()).setName("");
        }
    }

    /**
     * Same steps as historize without the listener notification and the handle point update.
     */
    void historizeWithNoMolPropertyChange(boolean isChemicalChange) {
        if (!historizeEnabled) {
            return;
        }
        
        final MDocument doc = document;
        final MoleculeGraph mol = doc.getMainMoleculeGraph();
        final double scale = getPainter().getScale();
        
        if (hasSelection()) {
            if (selectionHistorized) {
                history.historize(lastSelectionDoc, lastSelectionCorner, 0, lastSelectionScale, getPainterViewTransform());
                history.setSelectionToZoom(false);
                history.setMolGraphToZoom(null);
                setHistorizeUnSelection(true);
            }
        }
        clearLastSelectionToPrepareHistorizing();
        
        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(), 0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }
        
        updateName(getMol());
        documentEdited = history.isUndoable() || history.isRedoable();

        if (isChemicalChange) {
            handleChemicalChange();
        }
    }

    public void resetDocumentEdited() {
        documentEdited = false;
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean draggedAlong) {
        bondDraggedAlong = draggedAlong;
    }

    public void setDragged(boolean dragged) {
        inputState.setDragged(dragged);
    }

    public boolean isDragged() {
        return inputState.isDragged();
    }

    public int getModifiers() {
        return inputState.getModifiers();
    }

    /**
     * Sets the current tool and passes the editor's fragment and rotation state to it.
     * @param mode the new tool of the editor, may be <code>null</code>
     */
    public void setTool(EditorTool mode) {
        // Pushes every mirrored field into the new tool; the flag for painting only the sprouted
        // fragment comes from the old tool, since the editor keeps no copy of it, and is false
        // when there was no tool.
        EditorTool oldTool = currentTool;    
        currentTool = mode;
        if (currentTool != null) {
            currentTool.setPointedSgroups(getPointedSgroups());
            currentTool.setShadowedFragment(prevCurfrag);
            currentTool.setPaintOnlyTheSproutedFragment(oldTool != null ? oldTool.isPaintOnlyTheSproutedFragment() : false);
            currentTool.setSproutedFragment(showMolecule);
            currentTool.setFlyingBondMol(flyingBondMol);
            currentTool.setJointAtom(jointAtom);
            currentTool.setCurrentFragment(curfrag);
            currentTool.setPiece(piece);
            currentTool.setMoveMode(moveMode);
            currentTool.setAtomBranchPiece(atomBranchPiece);
            currentTool.setCurrentFragmentRotationEnabled(canRotCurfrag);
            currentTool.setCurrentFragmentTranslationEnabled(canMovCurfrag);
            currentTool.setRotationCenter(rotO);
            currentTool.setRotationAxisPoint(rotAxisPoint);
            currentTool.setCurrentFragmentRadius(curfragR);
            currentTool.setRotateZPhi(rotateZPhi);
            currentTool.setRotate3DPhiVector(rotate3dPhiX, rotate3dPhiY);
            currentTool.set3DRotationAngle(rotate3dPhi);
            currentTool.set3DRotationDirection(rotate3direction);
        }
    }

    /**
     * Sets the 'sprouted' fragment to be drawn on the drawing area.
     * The fragment (its document if it has one) is transformed by the
     * inverse view transform, then passed to the current tool.
     * 
     * @param pieceMol the new 'sprouted' fragment, may be <code>null</code>
     * @param origMol the original molecule of the piece.
     *      Can be <code>null</code>.
     */
    public void setPiece0(Molecule pieceMol, Molecule origMol) {
        // The piece arrives in screen orientation and is brought into model space by the inverse
        // view transform, through its document when it has one so its other objects move with it.
        if (pieceMol != null) {
            final MDocument pieceDoc = pieceMol.getDocument();
            if (pieceDoc != null) { 
                pieceDoc.transform(getPainterInvViewTransform());
            } else {
                pieceMol.transform(getPainterInvViewTransform());
            }
        }
        piece = pieceMol;

        if (currentTool != null) {
            currentTool.setPiece(piece); 
        }

        pieceOriginalObject = origMol;
    }

    /**
     * null clears pointing only when a bond is pointed; a bond replaces the pointed object only
     * when it differs from the one already pointed.
     */
    public void setPntbond(MolBond bond) {
        final PointedObject po = getPointedObject();
        final BondPO bpo = po instanceof BondPO ? (BondPO) po : null;
        if (bond == null && bpo != null) {
            setPointedObject(null);
        }
        else if (bond != null && (bpo == null || bpo.getBond() != bond)) {
            setPointedObject(new BondPO(bond));
        }
    }

    public PointedObject getPointedObject() {
        return pntObject;
    }

    public void setPointedObject(PointedObject po) {
        pntObject = po;
    }

    public void clearCurfrag() {
        curfrag.clear();
        NoStructure.removeAllFromDocument(curfrag);
        setFlyingBondMol(null);
    }

    /**
     * Begin to join/merge the moveable fragment to the molecule being edited.
     */
    public void putPiece() {
        // Works on clones: the piece in hand is copied first and put back at the end, so the same
        // piece can be placed again. The clone is joined, secondary results become curfrag, and
        // rotation or 3D rotation is prepared around the join point depending on the join points
        // and dimension.
        if (piece == null) {
            return;
        }
        Molecule pieceInHand = piece.cloneMoleculeWithDocument();
        ReactionEditUtils.prepareForJoin((Molecule) document.getMainMoleculeGraph(), piece);
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            // piece is tested again inside the molecule lock.
            if (piece == null) {
                return;
            }
            if (!(piece.isEmpty())) {
                document.moveMainMoleculeGraphToFront();
            }

            // A piece whose original carries sgroup ligands is cloned again from the original,
            // moved to the pointer and given the document's default set colour.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeRelatedUtilities.cloneMol(pieceOriginalObject);
                if (currentTool != null) {
                    currentTool.setPiece(piece);
                }
                MoleculeRelatedUtilities.moveTo(getPointerPos(), piece);
                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            Molecule mcf = MoleculeRelatedUtilities.cloneMol(piece);

            // Nitrogen atoms of the clone are collected before the join; their aromatic bonds are
            // processed right after it.
            List<MolAtom> nitrogensToFix = findNitrogens(mcf);

            // The "sgroupState" property decides whether an sgroup piece is expanded or
            // contracted; the clean helper is created only when that property exists.
            String sgrs = MPropHandler.convertToString(mcf.properties(), "sgroupState");

            CleanAfterSgroupJoinHelper cleanHelper = null;
            if (MoleculeDrawingUtil.isSgroup(piece)) {
                if (sgrs != null) {
                    cleanHelper = new CleanAfterSgroupJoinHelper(mol, MoleculeDrawingUtil.getSgroup(piece));
                    if (sgrs.equals("expand")) {
                        mcf.expandSgroups();
                    } else {
                        mcf.contractSgroups();
                    }
                }
            }

            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }
            setCurfrag(mcfdoc);


            if ((mol.getDocument() != null) && (mcf.getDocument() != null)) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }
            MolJoinBuilder molJoinBuilder = MolJoin.builder()
                                                   .setHostMolecule(mol)
                                                   .setGuestMolecule(mcf)
                                                   .setStickDistance(stickdst)
                                                   .setMergeDistance(mergedst)
                                                   .setRotationCenter(jointAtom)
                                                   .setViewTranformation(getPainterViewTransform());
            MolJoin j = molJoinBuilder.createMolJoin();
            this.curfragJoin = j;

            // Primary join points are filtered for multicenter sgroups; any non-null result
            // removes attachment points from superatom atoms of the clone before joining.
            List<MolAtom> pri = j.getPrimaryJoinPoints(new JoinPointFilter[] {new MulticenterSgroupJoinFilter(mol, mcf)});

            if (pri != null) {
                //Need to remove attachment points for Sgroups, when they fuze together
                removeSuperfluousAttachmentPoints(mcf);
            }

            boolean isAtom = MoleculeDrawingUtil.isAtom(piece);
            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();
                // An atom piece with code 0, 209 or 210, or a code 138 atom without attachment
                // order, that has no primary join point is not joined: curfrag is cleared and the
                // method returns, leaving piece as it is.
                if ((pri == null) && ((atno == 0) || (atno == 209) || (atno == 210) || ((atno == 138) && (a.getRgroupAttachmentPointOrder() == -1)))) { //  R# atom without attach point
                    bondDrawMode = false;
                    clearCurfrag(); // restore editor state without joining
                    curfragJoin = null;
                    mcf = null;
                    return;
                }
            }

            MolAtom atom = null;
            MolAtom patom = null;
            if (isAtom) {
                // With at least two primary points, atom is the first and patom the second;
                // otherwise both are the clone's single atom.
                atom = (pri != null && pri.size() > 1) ? pri.get(0) : mcf.getAtom(0);
                patom = (pri != null && pri.size() > 1) ? pri.get(1) : mcf.getAtom(0);
            }

            // Join option 3 for atom pieces, 1 for everything else.
            int flag = MoleculeDrawingUtil.isAtom(piece) ? 3 : 1;

            MDocument scf = join(j, curfrag, flag); // scf == secondary curfrag, cf == primary curfrag
            nitrogensToFix.forEach(BondUtil::fixAromaticBondsOfNitrogen);
            // A secondary fragment becomes the new curfrag; without one, atom is valence-checked
            // with local aromatic checking turned off.
            if (scf != null) {
                setCurfrag(scf);

                //In reaction mode check for consistency because of the rgroup connections
                RxnActions.restoreNonReactionIfPossible(getContext());
                if (patom != null && isAttachmentPointChanged(patom, atom)) {
                    AtomActions.addRgroupAttachment(atom);
                }
            } else {
                if (atom != null && atom.getParent() != null && atom.getParent().isValenceCheckEnabled()) {
                    ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                    builder.setLocalAromaticChecking(false);
                    atom.getParent().setValenceCheckOptions(builder.build());
                    atom.valenceCheck();
                }
            }

            if (isAtom) {
                // When the join merged atom away, patom is used, and pointing moves to it when it
                // sits exactly where the previously pointed atom was.
                MolAtom a = document.getMainMoleculeGraph().contains(atom) ? atom : patom;

                PointedObject po = getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO) po).getAtom();
                    if (a != null && pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }
            setMoveMode(0, false);

            Object[] g = calcRotGeom(curfrag); // { DPoint3 loc[, Double Float], [Double Float] }

            // With join points and more than one counted point: in 2D with two primary and no
            // secondary points, curfrag turns about the second primary point with a fresh angle
            // and the sgroup clean-up runs; in 3D the centre is that point and two secondary
            // points supply the axis.
            if (pri != null && pri.size() > 0) {
                if (g.length > 1) {
                    boolean is3D = mol.getDim() == 3 || getPainterViewTransform().is3d();
                    List<MolAtom> sec = j.getSecondaryJoinPoints(new JoinPointFilter[] {});
                    if (pri.size() == 2 && sec.isEmpty() && !is3D) {
                        setMoveMode(2, false);
                        setJointAtom(pri.get(1));
                        setRotationOrigoPoint(jointAtom.getLocation());
                        setCurfragRadius(((Double) g[1]).doubleValue());
                        setRotateZPhi(0);
                        if (cleanHelper != null) {
                            cleanHelper.clean();
                        }
                    } else if (is3D) {
                        setRotationOrigoPoint(pri.get(1).getLocation());
                        if (pri.size() == 2 && sec == null) {
                            setMoveMode(3, false);
                            setRotAxisPoint(curfrag, pri.get(1));
                            setActualRotate3dPhiX_Y(false);
                            setCurfragRadius(((Double) g[1]).doubleValue());
                        } else if (pri.size() == 2 && sec != null && sec.size() == 2) {
                            setMoveMode(3, false);
                            MolAtom axis = sec.get(1);
                            setRotationAxisPoint(new DPoint3(axis.getX(), axis.getY(), axis.getZ()));
                            setActualRotate3dPhiX_Y(false);
                            setCurfragRadius(((Double) g[1]).doubleValue());
                        }
                    }
                }

            } else if (g != null && g.length > 1) { // free stickings (drop)
                // Without join points but with several points, curfrag turns about its centre;
                // with a single point, centre and radius are reset.
                setMoveMode(2, false);
                if (g[0] instanceof DPoint3) {
                    setRotationOrigoPoint((DPoint3) g[0]);
                }
                setCurfragRadius(((Double) g[1]).doubleValue());
            } else {
                setRotationOrigoPoint(new DPoint3());
                setCurfragRadius(0);
            }

            // The reaction is checked against the automatic-reaction setting and listeners learn
            // that the piece was added.
            MolPainterCommon common = getPainter().getCommon();
            ReactionEditUtils.fixReaction(mol, common.isAutomaticReactionEnabled(), this);
            fireMoleculeChanged("SketchEvent-MoleculeAdded", piece);
        }
        piece = pieceInHand;
        // currentTool must be set when a piece is placed.
        currentTool.setPiece(piece);
    }

    private List<MolAtom> findNitrogens(Molecule fragment) {
        List<MolAtom> result = new ArrayList<>();
        for (MolAtom a : fragment.getAtomArray()) {
            if (a.getAtno() == 7) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * True when patom has code 134 and its R-group number equals atom's R-group id in the
     * molecule, or when patom has code 138 without attachment order.
     */
    private boolean isAttachmentPointChanged(MolAtom patom, MolAtom atom) {
        return (patom.getAtno() == 134) && (rgroupIdOf(atom) == patom.getRgroup())
               ||
               (patom.getRgroupAttachmentPointOrder() == -1) && (patom.getAtno() == 138);
    }

    /**
     * Local aromatic checking is switched off before the valence checks; every atom attached to a
     * superatom sgroup loses its attachment points there and is checked again.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        if (umol.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
            builder.setLocalAromaticChecking(false);
            umol.setValenceCheckOptions(builder.build());
        }
        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);
            Sgroup sg = a.getAttachParentSgroup();
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup) sg;
                sasg.removeAttachmentPoints(a);
                a.valenceCheck();
            }
        }
    }

    public void setPaintOnlyShowMolecule(boolean onlyShow) {
        if (currentTool != null) {
            currentTool.setPaintOnlyTheSproutedFragment(onlyShow);
        }
    }

    /**
     * Sets the temporary molecule to paint to the editor.
     * A reaction is simplified to a molecule. The passed molecule is transformed in place,
     * so it should not be the molecule being edited.
     *
     * @param showMol the molecule to show
     * @param onlyShow whether only the shown molecule is painted
     */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow) {
        showPossibleMolecule(showMol, onlyShow, false);
    }

    /**
     * A reaction loses its arrow and becomes a plain molecule. When an atom is pointed and spiroSg
     * is false, the shown molecule is turned about its first atom by getInitialRotationAngle. The
     * piece is also handed on as the atom branch piece.
     */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow, boolean spiroSg) {
        showMolecule = simplifyReactionToMolecule(showMol);
        PointedObject po = currentTool.getPointedObject(painter.getTransformations());
        if (po instanceof AtomPO && !spiroSg) {
            MolAtom a = ((AtomPO) po).getAtom();
            MolAtom a1 = showMolecule.getAtom(0);
            DPoint3 pa1 = a1.getLocation();
            double phi = getInitialRotationAngle(a, a1);
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(pa1);
            showMolecule.transform(t);
        }
        inputState.setDragged(onlyShow);
        setPaintOnlyShowMolecule(onlyShow);
        currentTool.setSproutedFragment(showMolecule);
        setAtomBranchPiece(this.getPiece());
    }

    private Molecule simplifyReactionToMolecule(MoleculeGraph moleculeGraph) {
        if (moleculeGraph instanceof RxnMolecule) {
            ((RxnMolecule) moleculeGraph).removeReactionArrow();
            return ((RxnMolecule) moleculeGraph).simplifyToMolecule();
        }
        return (Molecule) moleculeGraph;
    }

    /**
     * Turns the shown molecule so its reference bond points at the pointer: the angles of the
     * pointer and of p[1] around p[0] are measured in screen space and the difference is applied
     * in model space between the inverse and forward view transforms. Unless mod has bit 1 (the
     * MOD_SHIFT value) the angle snaps to π/60 steps: a 10° difference divided by 3° is 3.33,
     * rounded to 3, giving 9°. Returns false when nothing is shown.
     */
    public boolean beginPossibleMoleculeDrawing(int mod) {
        DPoint3 pa = getPointerPos();
        if (isShowMoleculeSet()) {
            inputState.setDragged(true);
            setPaintOnlyShowMolecule(false);
            DPoint3[] p = getPointsForRotationAngle();
            CTransform3D tinv = getPainterViewTransform();
            CTransform3D t = new CTransform3D();
            t.setTranslation(-p[0].x, -p[0].y, -p[0].z);
            tinv.setTranslation(p[0]);
            tinv.mul(t); // tinv = getPainterViewTransform() * translation(-p[0])
            tinv.transform(pa);
            tinv.transform(p[0]);
            tinv.transform(p[1]);
            double alpha = pa.angle2D(p[0].x, p[0].y);
            double beta = p[1].angle2D(p[0].x, p[0].y);
            CTransform3D t1 = new CTransform3D();
            if ((mod & 1) != 0) { // free rotation, no snapping to steps
                t1.setRotation(0, 0, 1, alpha - beta);
            } else {
                double df = Math.PI / 60; // the rotation step angle
                t1.setRotation(0, 0, 1, Math.round((alpha - beta) / df) * df);
            }
            t1.setRotationCenter(p[0]);
            CTransform3D t2 = getPainterInvViewTransform();
            t2.mul(t1); // simply: t2 = inv(getPainterViewTransform()) * z_rot(alpha-beta) * getPainterViewTransform()
            t2.mul(getPainterViewTransform());
            t2.setRotationCenter(p[0]);
            t1 = t2;
            showMolecule.transform(t1);
            return true;
        }
        return false;
    }

    /**
     * The first two atoms of a clone give p[0] and p[1]; when the first sgroup spans the whole
     * parent molecule, its first free attachment atom and that atom's first neighbour are used
     * instead.
     */
    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];
        Molecule showMol = showMolecule.clone();
        MolAtom ao = showMol.getAtom(0);
        MolAtom a = showMol.getAtom(1);
        if (showMol.getSgroupCount() > 0) {
            int sgatno = showMol.getSgroup(0).getAtomCount();
            int paratno = showMol.getSgroup(0).getParentMolecule().getAtomCount();
            if (paratno == sgatno) { // the whole molecule is one superatom S-group: use its free attachment atom
                SuperatomSgroup sg = (SuperatomSgroup) showMol.getSgroup(0);
                MolAtom[] attach = sg.getFreeAttachAtoms();
                ao = attach[0];
                a = ao.getLigand(0);
            }
        }
        points[0] = ao.getLocation();
        points[1] = a.getLocation();
        return points;
    }

    /**
     * Ends drawing the molecule and the join.
     *
     * @return draw molecule end code
     */
    public int endShowMoleculeDrawing() {
        if (showMolecule == null) {
            if (getAtomBranchPiece() != null) {
                getAtomBranchPiece().moveTo(getPointerPos());
                setPiece0(getAtomBranchPiece(), null);
                setAtomBranchPiece(null);
            }

            return 0;
        }

        double sr = stickdst;
        double mr = mergedst;
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            CTransform3D trot = getPainterViewTransform();
            if (showMolecule.getSgroupCount() > 0) {
                SuperatomSgroup sas = (SuperatomSgroup) showMolecule.getSgroup(0);
                if (sas.isExpanded()) {
                    CleanAfterSgroupJoinHelper cleanHelper = null;
                    PointedObject po = getPointedObject();
                    MolAtom pnta = (po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
                    if (pnta != null && pnta.getBondCount() == 1) {
                        if (inputState.isDragged()) {
                            double[] savedmcoords = CleanUtil.createSavedCoordsArray(showMolecule);
                            CleanUtil.saveCoords(showMolecule, savedmcoords);
                            cleanHelper = joinSgroup(sr, mr, mol, trot, pnta, true);
                            CleanUtil.restoreCoords(cleanHelper.getSgroup().getSgroupGraph(), savedmcoords);
                        } else {
                            cleanHelper = joinSgroup(sr, mr, mol, trot, pnta, true);
                        }
                    } else {
                        cleanHelper = joinSgroup(sr, mr, mol, trot, pnta, false);
                    }
                    cleanHelper.clean();
                } else {
                    MolJoinBuilder builder = MolJoin.builder()
                                                    .setHostMolecule(mol)
                                                    .setGuestMolecule(showMolecule)
                                                    .setStickDistance(sr)
                                                    .setMergeDistance(mr)
                                                    .setViewTranformation(trot);
                    MolJoin j = builder.createMolJoin();
                    j.join(showMolecule, 1);
                }
            } else {
                MolJoinBuilder builder = MolJoin.builder()
                                                .setHostMolecule(mol)
                                                .setGuestMolecule(showMolecule)
                                                .setStickDistance(sr)
                                                .setMergeDistance(mr)
                                                .setViewTranformation(trot);
                MolJoin j = builder.createMolJoin();
                j.join(showMolecule, 1);
            }
        }

        if (getAtomBranchPiece() != null) {
            getAtomBranchPiece().moveTo(getPointerPos());
            setPiece0(getAtomBranchPiece(), null);
            setAtomBranchPiece(null);
        }
        inputState.setDragged(false);
        clearShowMolecule();
        return 2;
    }

    /**
     * Takes the molecule's last sgroup after the join as the joined superatom sgroup, so the join
     * must have appended it there; it is expanded after the clean helper records it.
     */
    private CleanAfterSgroupJoinHelper joinSgroup(double sr, double mr, Molecule mol, CTransform3D trot, MolAtom pnta, boolean reCenter) {
        showMolecule.contractSgroups();
        if (reCenter) {
            DPoint3 center = new DPoint3();
            showMolecule.calcCenter(center);
            showMolecule.setLocation(center);
            showMolecule.moveTo(pnta.getLocation());
        }
        MolJoinBuilder builder = MolJoin.builder()
                                        .setHostMolecule(mol)
                                        .setGuestMolecule(showMolecule)
                                        .setStickDistance(sr)
                                        .setMergeDistance(mr)
                                        .setViewTranformation(trot);
        MolJoin j = builder.createMolJoin();
        j.join(showMolecule, 1);
        int sgroupCount = mol.getSgroupCount();
        SuperatomSgroup sgroup = (SuperatomSgroup) mol.getSgroup(sgroupCount - 1);
        CleanAfterSgroupJoinHelper cleanHelper = new CleanAfterSgroupJoinHelper(mol, sgroup);
        sgroup.expand(0);
        return cleanHelper;
    }

    public void clearShowMolecule() {
        showMolecule = null;
        if (currentTool != null) {
            currentTool.setSproutedFragment(null);
        }
    }

    /**
     * Returns {@literal true} when showMolecule is not null.
     *
     * @return whether a molecule to show is set
     */
    public boolean isShowMoleculeSet() {
        return showMolecule != null;
    }

    /**
     * Only in 2D: how 0 looks at bonds after b in index order, how 1 at bonds before it, and true
     * means at least one of them crosses b.
     */
    public boolean canArrangeCrossingBond(MolBond b, int how) {
        if (getMolDim() == 2) {
            MoleculeGraph m = getMol().getGraphUnion();
            if (how == 0) {
                return hasCrossing(b, m, m.indexOf(b) + 1, m.getBondCount());
            } else if (how == 1) {
                return hasCrossing(b, m, 0, m.indexOf(b));
            }
        }
        return false;
    }

    private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
        for (int i = start; i < end; i++) {
            MolBond bb = m.getBond(i);
            DPoint3 p = MolPainter.crossing(m, b, bb);
            if (p != null) {
                return true;
            }
        }
        return false;
    }

    public void arrangeCrossingBond(MolBond bond, int how) {
        // Reordering is recorded as a chemical change.
        BondCrossingUtil.arrangeCrossingBonds(bond, getMol(), how == 0);
        historize(true);
    }

    /**
     * Updates the pointing. Finds out which object(s) the current tool should
     * operate on.
     *
     * @param initAtNewPosOrIsSelectionTransformed whether the rotation center and radius of the
     * selection may be recalculated.
     * @return true if pointing was invalidated because of either pointing changed or center of rotation is invalidated.
     */
    public boolean pntAB(boolean initAtNewPosOrIsSelectionTransformed) {
        Molecule mol = getMol();
        double stickdst = this.stickdst;

        // The previous pointing and rotation state is saved so the end of the method can tell
        // whether anything changed.
        synchronized (mol.getLock()) {
            boolean isDirty = false;

            boolean oldRotCurfrag = canRotCurfrag;
            boolean oldMovCurfrag = canMovCurfrag;

            double oldRotateZPhi = rotateZPhi;
            double oldcurfragR = curfragR;
            double oldRotOx = this.rotO.x;
            double oldRotOy = this.rotO.y;
            double oldRotOz = this.rotO.z;

            PointedObject oldPinfo = getPointedObject();
            int oldNofPointedSgroups = this.getContext().getPointedSgroups().size();

            MolAtom pointedAtom = null;
            MolBond pointedBond = null;
            MolAtom[] pointedAtoms = null;
            Sgroup pointedSgroup = null;
            MObject pointedObject = null;
            MObject pointedObjectParent = null;

            setPointedObject(null);
            document.unhighlightAll();
            setCurrfragRotateEnabled(false);
            setCurrfragTranslateEnabled(false);

            // nothing is moved and the selection helper is not selecting
            if (this.moveMode == 0 && !this.currentTool.isSelectHelperSelecting()) {
                CTransform3D painterViewTransform = getPainterViewTransform();

                // handle all objects in the following order:
                // atom, bond, atom pair, rotation, mobject, sgroup

                // find atom near (x, y)
                MolAtom atom2 = null;
                double x = inputState.getPointerLocation().x;
                double y = inputState.getPointerLocation().y;
                if (this.currentTool.canPointToAtom()) {
                    MolAtom[] pointableAtoms = this.currentTool.getPointableAtoms(mol);
                    // The two searches differ only in their boolean flag; a hit in the second one
                    // blocks bond, pair and rotation pointing.
                    pointedAtom = Distance2D.findNearAtom(pointableAtoms, x, y, stickdst, true, painterViewTransform);
                    atom2 = Distance2D.findNearAtom(pointableAtoms, x, y, stickdst, false, painterViewTransform);
                }

                boolean shouldRotateOrMoveCurrentFragment = atom2 == null;

                // select bond
                if (shouldRotateOrMoveCurrentFragment && pointedAtom == null && this.currentTool.canPointToBond()) {
                    MolBond[] pointableBonds = this.currentTool.getPointableBonds(mol);
                    pointedBond = Distance2D.findNearBond(pointableBonds, x, y, this.stickdst, painterViewTransform);
                }

                // point atom pair if any
                if (shouldRotateOrMoveCurrentFragment && pointedBond == null && this.currentTool.canPointToAtomPair()) {
                    MolAtom[][] pointableAtomPairs = this.currentTool.getPointableAtomPairs(mol);
                    double pointedTolerance = this.currentTool.getPointedAtomPairMinDstRatio();
                    pointedAtoms = findNearAtomPair(pointableAtomPairs, x, y, this.stickdst, pointedTolerance, painterViewTransform);
                }

                // if no atom is pointed then check rotation
                if (shouldRotateOrMoveCurrentFragment && pointedAtom == null && initAtNewPosOrIsSelectionTransformed
                        && inputState.isDragged() == false && hasSelection()) {

                    // set rotO and radius
                    Object[] geom = this.calcRotGeom(this.getSelectionDoc());
                    if (geom != null && geom.length == 2) {
                        setRotateZPhi(0.);
                        Object gObj0 = geom[0];
                        Object gObj1 = geom[1]; // gObj1 should be double
                        DPoint3 location;
                        // While isAxisSet is true the existing centre and joint atom are kept.
                        if (gObj0 instanceof DPoint3 && isAxisSet == false) {
                            location = (DPoint3) gObj0;
                            setRotationOrigoPoint(location);
                            setJointAtom(null);
                        } else if (gObj0 instanceof MolAtom && isAxisSet == false) {
                            MolAtom atom = (MolAtom) gObj0;
                            location = atom.getLocation();
                            setRotationOrigoPoint(location);
                            setJointAtom(atom);
                        }

                        // calc "radius" and set "canRotate/Translate"
                        double dx = x - this.rotO.x;
                        double dy = y - this.rotO.y;
                        double rsq = Math.sqrt(dx * dx + dy * dy); // current mouse rotO distance
                        double r = ((Double) gObj1).doubleValue(); // squared radius around current center
                        this.setCurfragRadius(Math.sqrt(r));

                        // A selection made of a single text box gets neither translation nor
                        // rotation.
                        MTextBox sgmtb = this.getTheSelectedMTextBox();
                        if (sgmtb == null) {
                            boolean canTranslate = (rsq < 0.5 * r);
                            this.setCurrfragTranslateEnabled(canTranslate);
                            boolean canRotate = (rsq < r) && this.canMovCurfrag == false && canTransformStructure();
                            this.setCurrfragRotateEnabled(canRotate);
                        }
                        // Moving or turning the fragment takes precedence over pointing a bond or
                        // atom pair.
                        if (this.canRotCurfrag || this.canMovCurfrag) {
                            pointedBond = null;
                            pointedAtoms = null;
                        }
                    } else { // no rotation geometry -> no rotation is possible
                        this.setRotationOrigoPoint(new DPoint3());
                        double r = 0.;
                        this.setCurfragRadius(r);
                    }
                }

                // tracking mObject
                //////////////////////
                MObject focusObject = document.getFocus();
                // Drawing objects are tracked only when nothing is focused or the focused object
                // is selected.
                if (this.currentTool.canPointToMObject() && (focusObject == null || focusObject.isSelected())) {
                    isDirty = this.currentTool.detectMObjectHit(x, y);
                    pointedObject = this.currentTool.getPointedMObject();
                    pointedObjectParent = this.currentTool.getPointedMObjectParent();
                }

                // tracking sgroup with label
                /////////////////////////////
                if (this.currentTool.canPointToSgroup() && this.canRotCurfrag == false && this.canMovCurfrag == false) {
                    pointedSgroup = this.findSgroupAt(x, y);
                }
            }

            // The joint atom is kept only while rotation is possible or the move mode is 2.
            if (this.canRotCurfrag == false && this.moveMode != 2) {
                this.setJointAtom(null);
            }

            // bracket pointing priority
            ///////////////////////////
            if (pointedObject instanceof MBracket || pointedObjectParent instanceof MBracket) {
                if (pointedObject != null && pointedBond != null) {
                    pointedBond = null;
                    pointedSgroup = null;
                }
            }

            // construct pointed object
            ///////////////////////////
            PointedObject pinfo = null;

            // Priority of the pointed object: atom, bond, atom pair, sgroup, drawing object; a
            // pointed object's parent replaces it unless the tool can point midpoints.
            if (pointedAtom != null) {
                pinfo = new AtomPO(pointedAtom);
            } else if (pointedBond != null) {
                pinfo = new BondPO(pointedBond);
            } else if (pointedAtoms != null) {
                pinfo = new AtomPairPO(pointedAtoms, this.currentTool.getAtomPairLocationWeights());
            } else if (pointedSgroup != null) {
                pinfo = new SgroupPO(pointedSgroup);
                if (this.isDataSgroupLabelPointed) {
                    ((SgroupPO) pinfo).isDataLabelPointed = true;
                }
            } else if (pointedObject != null) {
                pinfo = createMObjectPO(pointedObject);
                document.highlight(pointedObject);

                if (pointedObjectParent != null) {
                    if (this.currentTool.canPointToMMidPoint() == false) {
                        pinfo = createMObjectPO(pointedObjectParent);
                    }
                    document.highlight(pointedObjectParent);
                }

            }

            // set tool's Pinfo
            if ((this.currentTool instanceof RubberSM) == false) {
                pinfo = this.currentTool.getPointedObject(painter.getTransformations());
            }
            this.setPointedObject(pinfo);

            // invalidation checks
            ///////////////////////
            if ((oldPinfo == null && pinfo != null) || (oldPinfo != null && (pinfo == null || (oldPinfo.getContainedObject() != pinfo.getContainedObject()))) || (oldNofPointedSgroups != this.getContext().getPointedSgroups().size()) || (oldRotCurfrag != this.canRotCurfrag) || (oldMovCurfrag != this.canMovCurfrag) || oldRotateZPhi != this.rotateZPhi || oldRotOx != this.rotO.x || oldRotOy != this.rotO.y || oldRotOz != this.rotO.z || oldcurfragR != this.curfragR) {

                isDirty = true;
            }

            return isDirty;
        }
    }

    public void resetMoveModeFeedBack() {
        // Same centre choice as pntAB, without the isAxisSet check and without changing
        // permissions; the radius is the square root of the returned spread.
        Object[] geom = this.calcRotGeom(getSelectionDoc());
        if (geom != null && geom.length > 0) {
            DPoint3 location;
            if (geom.length > 0) {
                if (geom[0] instanceof MolAtom) {
                    MolAtom atom = (MolAtom) geom[0];
                    location = atom.getLocation();
                    this.setRotationOrigoPoint(location);
                } else if (geom[0] instanceof DPoint3) {
                    location = (DPoint3) geom[0];
                    this.setRotationOrigoPoint(location);
                }
            }

            if (geom.length > 1) {
                this.setCurfragRadius(Math.sqrt((Double) geom[1]));
            }
        } else { // no rotation geometry -> no rotation is possible
            this.setRotationOrigoPoint(new DPoint3());
            double r = 0.;
            this.setCurfragRadius(r);
        }
    }

    private static MObjectPO createMObjectPO(MObject mobject) {
        return new MObjectPO(mobject);
    }

    public MTextBox getFocusedMTextBox() {
        MObject focusObject = this.document.getFocus();
        if (focusObject instanceof MTextBox) {
            return (MTextBox) focusObject;
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the nearest selection handle point within
     * a distance of 0.3 or -1 if none found.
     * @param pointer The pointer position
     * @return The index of the nearest selection handle point within
     * a distance of 0.3 or -1 if none found.
     */
    public int findSelectionHPointsAt(DPoint3 pointer) {
        int closest = -1;
        double dmin = Double.MAX_VALUE;
        if (this.selectionHPoints == null) {
            return closest;
        }
        CTransform3D trot = getPainterViewTransform();

        for (int i = 0; i < 4; ++i) {
            if (this.selectionHPoints[i] != null) {
                DPoint3 p = selectionHPoints[i].clone();
                if (trot != null) {
                    this.getPainter().getTransformations().invTransform(p);
                }
                double dx = p.x - pointer.x;
                double dy = p.y - pointer.y;
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d < dmin) {
                    if (d < 0.3) {
                        dmin = d;
                        closest = i;
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Skips invisible sgroups and superatom sgroups whose superatom is in the molecule. A hit on a
     * data sgroup label sets area 0 and the label flag. Each sgroup's atom box in screen space is
     * widened by stickdst on every side, and the smallest box containing the pointer wins; e.g.
     * with stickdst 0.5, atoms spanning x 1..3 and y 1..2 give a box of area 4 × 2 = 8.
     */
    private Sgroup findSgroupAt(double x, double y) {
        this.isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double smallestarea = Double.MAX_VALUE;
        Sgroup smallest = null;
        List<Sgroup> pointedGroups = new ArrayList<Sgroup>();
        synchronized (mol.getLock()) {
            DPoint3 p = new DPoint3();
            Sgroup sgroupObj;

            CTransform3D trot = getPainterViewTransform();
            for (int i = 0; i < mol.getSgroupCount(); ++i) {
                sgroupObj = mol.getSgroup(i);
                if (!sgroupObj.isVisible()) {
                    continue;
                }
                if (sgroupObj instanceof SuperatomSgroup) {
                    SuperatomSgroup supsg = (SuperatomSgroup) sgroupObj;
                    if (mol.contains(supsg.getSuperAtom())) {
                        continue;
                    }
                }
                if (sgroupObj instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sgroupObj;
                    if (isInDataSgroupLabel(dsg, x, y)) {
                        smallestarea = 0.;
                        smallest = sgroupObj;
                        pointedGroups.add(sgroupObj);
                        this.isDataSgroupLabelPointed = true;
                    }

                }
                double minxi = Double.MAX_VALUE;
                double minyi = Double.MAX_VALUE;
                double maxxi = -Double.MAX_VALUE;
                double maxyi = -Double.MAX_VALUE;
                //calculate bounding box for the sgroup in view-transformed coordinates
                for (int j = 0; j < sgroupObj.getAtomCount(); ++j) {
                    MolAtom atom = sgroupObj.getAtom(j);
                    atom.getLocation(p);
                    trot.transform(p);

                    if (p.x < minxi) {
                        minxi = p.x;
                    }
                    if (p.y < minyi) {
                        minyi = p.y;
                    }
                    if (p.x > maxxi) {
                        maxxi = p.x;
                    }
                    if (p.y > maxyi) {
                        maxyi = p.y;
                    }

                }
                double d = this.stickdst;
                minxi -= d;
                minyi -= d;
                maxxi += d;
                maxyi += d;

                // if x/y is inside BB then keep the smallest one
                if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
                    pointedGroups.add(sgroupObj);
                    double area = (maxxi - minxi) * (maxyi - minyi);
                    if (area < smallestarea) {
                        smallestarea = area;
                        smallest = sgroupObj;
                    }
                }
            }

            Sgroup[] array = pointedGroups.toArray(new Sgroup[pointedGroups.size()]);
            Sgroup.sort(array, 2);
            // All hit sgroups, sorted, become the pointed sgroups as a side effect of the search.
            this.setPointedSgroups(new ArrayList(Arrays.asList(array)));

            return smallest;
        }
    }

    /**
     * A detached label is tested at its absolute position, an attached one at each atom's
     * position.
     */
    private boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {
        DPoint3 p = new DPoint3();

        boolean isInDsgLabel = false;
        Rectangle2D labelBounds = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, this.getPainter().getFontSettings());
        if (dsg.isDataDetached()) {
            p = dsg.getAbsoluteXY();
            if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                isInDsgLabel = true;
            }
        } else {
            for (int j = 0; j < dsg.getAtomCount(); ++j) {
                MolAtom atom = dsg.getAtom(j);
                atom.getLocation(p);
                if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                    isInDsgLabel = true;
                }
            }
        }
        return isInDsgLabel;
    }

    /**
     * Label bounds are in pixels, so they are divided by the painter scale, and y is subtracted
     * because screen y grows downwards. E.g. p = (0,0), bounds x 10, y -20, width 30, height 10,
     * scale 10 give the box x 1..4, y 1..2.
     */
    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle2D labelBounds, double x, double y) {
        CTransform3D trot = getPainterViewTransform();
        trot.transform(p);

        double scale = this.getPainter().getScale();

        DPoint3 p1 = new DPoint3(p.x + labelBounds.getX() / scale, p.y - labelBounds.getY() / scale, 0.);

        double p2x = p.x + (labelBounds.getX() + labelBounds.getWidth()) / scale;
        double p2y = p.y - (labelBounds.getY() + labelBounds.getHeight()) / scale;
        DPoint3 p2 = new DPoint3(p2x, p2y, 0.);

        boolean insideLabel = p1.x < x && x < p2.x && p2.y < y && y < p1.y;

        return insideLabel;
    }

    private CTransform3D getPainterViewTransform() {
        return this.getPainter().getTransformations().getViewTransform();
    }

    private CTransform3D getPainterInvViewTransform() {
        return this.getPainter().getTransformations().getInvViewTransform();
    }

    /**
     * Each atom's largest free bond angle is reduced to its middle direction, and the result turns
     * one middle onto the opposite of the other: gaps starting at 0 and π, both of width π, give
     * β0 = π/2, β1 = 3π/2 and a rotation of 0.
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0] + largest0[1] / 2.;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0] + largest1[1] / 2.;
        return Math.PI + beta0 - beta1;
    }

    public void setIdentityTransform() {
        this.getPainter().setIdentityTransform();
        this.transformMatrix.setIdentity();
    }

    /**
     * True when the view matrix mixes z with x or y, which happens only when the view is rotated
     * out of the screen plane.
     */
    public boolean isTransform3D() {
        CTransform3D transform = getPainterViewTransform();
        return transform.m02 != 0. || transform.m12 != 0. ||
                transform.m20 != 0. || transform.m21 != 0.;
    }

    /**
     * Called after deserialization.
     */
    private void initTransient() {
        this.transformMatrix = new CTransform3D();

        this.setPointedSgroups(new ArrayList<Sgroup>());
        // transient fields are not initialized by deserialization
        if (this.inputState == null) {
            this.inputState = new EditorInput();
        }
        this.inputState.reset();
    }

    /**
     * deserializing is true while transient state is rebuilt, so historize skips listener calls
     * and handle point updates meanwhile.
     */
    private void readObject(java.io.ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();
        this.deserializing = true;
        this.initTransient();
        this.context = new EditorContext(this);
        this.deserializing = false;
    }

    //-----------------------------------------------------------------
    // move data sgroup label
    //-----------------------------------------------------------------
    /**
     * Moves the label of the selected data sgroup.
     *
     * @return true if the position of label changed
     */
    public boolean moveDataSgroupLabel() {
        // dataSgroupObject must have been set by setDataSgroupObject; the label moves by the
        // pointer difference only when x or y changed.
        DPoint3 diff = getPointerPosDiff();
        if ((diff.x != 0.) || (diff.y != 0.)) {
            DPoint3 origin = this.dataSgroupObject.getAbsoluteXY();
            origin.x += diff.x;
            origin.y += diff.y;
            origin.z += diff.z;
            this.dataSgroupObject.setAbsoluteXY(origin);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the currently selected, edited data sgroup.
     *
     * @param dataSgroupObject the data sgroup object
     */
    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    //---------------------------------------------------------------------------
    // Multipage
    //---------------------------------------------------------------------------
    /**
     * Updates the multipage cells in the view.
     *
     * @param size Size of the view
     */
    public void updateMultipage(java.awt.Dimension size) {
        if (isMultipageEnabled()) {
            getPainter().updateMultipage(this.document.getPageSettings(), size);
        }

    }

    /**
     * Returns the multipage scale that fits the molecule into the height of the view.
     *
     * @param size Size of the view
     * @return the multipage scale that fits the molecule into the height of the view.
     *
     * @see beldetia.marvin.paint.internal.MolPainter#getHeightFitScale(java.awt.Dimension, beldetia.struc.MDocument)
     */
    public double getHeightFitScale(java.awt.Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getHeightFitScale(size, document);
        } else {
            return 1.0;
        }
    }

    /**
     * Returns the indexes of the selected cell in the multipage array.
     *
     * @return the indexes of the selected
     * cell in the multipage array
     */
    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = this.document.getPageSettings();
            return getPainter().getSelectedMultipageCell(ps);
        } else {
            return new DPoint3(0., 0., 0.);
        }
    }

    /**
     * Returns the multipage scale that fits the molecule into the width of the view.
     *
     * @param size Size of the view
     * @return the multipage scale that fits the molecule into the width of the view.
     *
     * @see beldetia.marvin.paint.internal.MolPainter#getWidthFitScale(java.awt.Dimension, beldetia.struc.MDocument)
     */
    public double getWidthFitScale(java.awt.Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getWidthFitScale(size, document);
        } else {
            return 1.0;
        }
    }

    /**
     * Returns the bounds of the multipage cells.
     *
     * @return the bounds of the multipage cells
     */
    public java.awt.Dimension getMultipageCellBounds() {
        Dimension bounds = new Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = this.document.getPageSettings();
            return getPainter().getMultipageCellBounds(ps);
        }
        return bounds;
    }

    /**
     * Returns the bounding rect of the contents of the visible multipage cells.
     *
     * @return the bounding rect of the contents of the visible multipage cells
     */
    public Rectangle2D calcMultipageBoundingRectangle() {
        // The page cells span columns × width and rows × height from the upper-left point; both
        // corners are converted by calcGP, shifted by the corner and united with the molecule
        // bounds. Zero columns or rows return just the molecule bounds.
        PageSettings ps = this.document.getPageSettings();
        Rectangle2D molBounds = this.calcMolBoundingRectangle();
        if (ps.getColumnCount() != 0 && ps.getRowCount() != 0) {
            Point corner = this.getCorner();
            DPoint3 point1 = new DPoint3(ps.getUpperLeftPoint().x, ps.getUpperLeftPoint().y, 0);
            DPoint3 point2 = new DPoint3(ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(), ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(), 0);

            getPainter().calcGP(point1);
            getPainter().calcGP(point2);

            double xmin = point1.x + corner.x;
            double width = point2.x - point1.x;
            double ymin = point1.y + corner.y;
            double height = point2.y - point1.y;
            double xmax = Math.max(xmin + width, molBounds.getX() + molBounds.getWidth());
            double ymax = Math.max(ymin + height, molBounds.getY() + molBounds.getHeight());
            xmin = Math.min(xmin, molBounds.getX());
            ymin = Math.min(ymin, molBounds.getY());

            Rectangle2D.Double pageCellsBounds = new Rectangle2D.Double(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
            return pageCellsBounds;
        } else {
            return molBounds;
        }
    }

    /**
     * Returns true if multi page mode is enabled. When it is true, the molecule is drawn on multiple
     * cells, the outlines of the cells are also painted.
     *
     * @return true if multi page mode is enabled. When it is true, the molecule is drawn on
     * multiple cells, the outlines of the cells are also painted
     */
    public boolean isMultipageEnabled() {

        //Note: multipage state is stored in the document
        if (this.document == null) {
            return false;
        } else {
            return this.document.getPageSettings().isMultiPageEnabled();
        }
    }

    /**
     * Fires when the selection state flipped, or when a selection exists and the history reports a
     * change; a non-empty selection also has all its objects flagged selected before the handle
     * points are recalculated.
     */
    public void invokeSelectionChangedEvent() {
        boolean b = !this.getSelectionDoc().isEmpty();
        if (this.hasChanged() && b || this.hadSelection != b) {
            String msg = b ? "selected" : "unselected";
            this.hadSelection = b;
            if (b) {
                this.getSelectionDoc().selectAllObjects(true);
            }
            this.updateSelectionHPoints();
            if (this.listener != null) {
                this.listener.selectionChanged(msg, this.hasSelection());
            }
        }
    }

    void invokeRgroupCreatedEvent() {
        if (listener != null) {
            listener.rgroupCreated();
        }
    }

    /**
     * True for midpoints of reaction arrows and of arrow polylines whose arrow flags at index 1
     * differ from 128.
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        if ((Object) o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) (Object) o).getParentLine();
            if (parentLine != null) {
                isRMidPoint = (parentLine instanceof MRArrow) || (parentLine.isArrow() && parentLine.getArrowFlags(1) != 128);
            }
        }
        return isRMidPoint;
    }

    /**
     * No selection allows it. Several selected fragments need no join atoms; a single fragment
     * allows at most one, and also needs selected points or no non-structure items.
     */
    public boolean canTransformStructure() {
        if (!hasSelection()) return true;

        List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        int fragCount = sel.getFragCount(1);

        if (fragCount > 1) return na == 0;
        return na <= 1 && (MoleculeRelatedUtilities.getSelectedPointCount(getSelectionDoc()) != 0 || NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty());
    }

    /**
     * Needs a selection; several fragments need no join atoms, a single fragment allows up to two.
     */
    public boolean can3DRotateStructure() {
        if (!hasSelection()) return false;

        List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
        int na = al.size();

        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        int fragCount = sel.getFragCount(1);
        if (fragCount > 1) return na == 0;
        return na <= 2;
    }

    /**
     * Setting up a fixed axis during a 3D rotating action.
     */
    public int setRotationAxisPoint() {
        // Returns the number of join atoms, 0 when the axis is already fixed or there is no
        // selection document, and -1 when a single join atom has three or more bonds leaving the
        // selection.
        if (isAxisSet) return 0;
        if (getSelectionDoc() != null) {
            List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
            int na = al.size();
            if (na == 1) {
                setRotationOrigoPoint(al.get(0).getLocation());
                int nb = setRotAxisPoint(getSelectionDoc(), al.get(0));
                if (nb >= 3) {
                    return -1;
                }
            }
            if (na == 2) {
                setRotationOrigoPoint(al.get(0).getLocation());
                setRotationAxisPoint(al.get(1).getLocation());
            }
            return na;
        }
        return 0;
    }

    /**
     * One outgoing bond: the axis runs to the outside neighbour. Two: the second neighbour's point
     * is scaled to the first neighbour's distance along its own direction, and the axis runs to
     * the midpoint; neighbours at (1,0,0) and (0,2,0) of an atom at the origin give (0,1,0) and an
     * axis point of (0.5,0.5,0).
     */
    private int setRotAxisPoint(MDocument doc, MolAtom a) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        List<MolBond> bonds = new ArrayList<MolBond>(); //the bonds going away from the selection
        for (int k = a.getBondCount() - 1; k >= 0; k--) {
            if (!molg.contains(a.getLigand(k))) bonds.add(a.getBond(k));
        }
        int nb = bonds.size();
        if (nb == 1) {
            MolAtom oa = bonds.get(0).getOtherAtom(a);
            setRotationAxisPoint(oa.getLocation()); //the axis point is the location of the 
            // other atom
        } else if (nb == 2) {
            MolAtom oa0 = bonds.get(0).getOtherAtom(a);
            MolAtom oa1 = bonds.get(1).getOtherAtom(a);
            DPoint3 pa = a.getLocation(); //the selected atom location is the other points location
            DPoint3 pa0 = oa0.getLocation(); //the other atoms locations
            DPoint3 pa1 = oa1.getLocation(); //the other atoms locations
            // here we change the position of the pa1
            // to be strictly belaong to 3d rotation action and to be visible
            double d0 = pa.distance(pa0);
            double d1 = pa.distance(pa1);
            if (d0 != d1) {
                double p1x = pa.x + (pa1.x - pa.x) * d0 / d1;
                double p1y = pa.y + (pa1.y - pa.y) * d0 / d1;
                double p1z = pa.z + (pa1.z - pa.z) * d0 / d1;
                pa1.set(new DPoint3(p1x, p1y, p1z));
            }

            setRotationAxisPoint(new DPoint3((pa0.x + pa1.x) / 2, (pa0.y + pa1.y) / 2, (pa0.z + pa1.z) / 2));
        }

        return nb;

    }

    /**
     * Checks if the currfrag can be planed (works only if the currfrag containes 3 atoms)
     *
     * @return true if the currfrag can be planed
     */
    public boolean canFragmentPlanedIn3D() {
        // True only for exactly three selected atoms that share one fragment in the graph union.
        if (!hasSelection()) return false;

        MSelectionDocument selectionDocument = MoleculeRelatedUtilities.createSelectionDoc(document);
        SelectionMolecule selMol = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();

        MolAtom[] aa = selMol.getAtomArray();
        //This functionality in the current version will function only if the currfrag contains three atoms
        if (aa.length != 3) return false;

        MoleculeGraph molg = getMol().getGraphUnion();
        int[] fragIds = molg.getFragIds(1);
        int ind1 = molg.indexOf(aa[0]);
        int ind2 = molg.indexOf(aa[1]);
        int ind3 = molg.indexOf(aa[2]);
        if ((fragIds[ind1] == fragIds[ind2]) && (fragIds[ind2] == fragIds[ind3])) return true;
        return false;
    }

    /**
     * Plans the currfrag in 3D space.Works only if the currfrag contains 3 atoms.
     *
     * @return true
     */
    private boolean plane3DFragment() {
        final double PI = 3.14159265358979323846;
        //first rotate around the y axis
        CTransform3D t = new CTransform3D();

        MolAtom[] aa = getSelectionDoc().getMainMoleculeGraph().getAtomArray();
        MoleculeGraph umol = getMol().getGraphUnion();
        SelectionMolecule frag = new SelectionMolecule();
        umol.findFrag(umol.indexOf(aa[0]), 1, frag);

        //get the vector from the three atoms in the current molecule graph
        CTransform3D tinv = getPainterViewTransform();
        DPoint3[] p = new DPoint3[3];
        double minz = Double.MAX_VALUE;
        int mini = 0; // first transl to the atom p[mini]
        for (int i = 0; i < 3; i++) {
            p[i] = aa[i].getLocation();
            tinv.transform(p[i]);
            if (Math.abs(p[i].z) < minz) {
                minz = p[i].z;
                mini = i;
            }
        }

        //putting the minmum z plane to the z=0
        t.setTranslation(0, 0, -minz);
        CTransform3D t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());

        frag.transform(t2);

        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);
        int ind1 = (mini == 0) ? 1 : 0;
        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);
        double phi = Math.atan2(p[1].z - p[0].z, p[1].x - p[0].x);
        // Angles are folded into -π/2..π/2, so 3π/4 becomes -π/4 and the smaller equivalent turn
        // is used.
        if (phi > PI / 2)
            phi -= PI;
        else if (phi < -PI / 2)
            phi += PI;

        //getting the angle between the vector (1,0,0) and the vector(p[0], p[1])

        CTransform3D t1 = new CTransform3D();
        t1.setRotation(0, 1, 0, phi);
        t1.setRotationCenter(p[0]);

        t2 = getPainterInvViewTransform();
        t2.mul(t1);
        t2.mul(getPainterViewTransform());

        frag.transform(t2);

        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);
        p[1] = aa[ind1].getLocation();
        tinv.transform(p[1]);

        double alpha = Math.atan2(p[0].y - p[1].y, p[0].x - p[1].x);
        //second, to rotate around the z axis
        t.setIdentity();
        t.setRotation(0, 0, 1, -alpha);
        t.setRotationCenter(p[0]);
        t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());

        frag.transform(t2);

        //third, to rotate around the x axis
        p[0] = aa[mini].getLocation();
        tinv.transform(p[0]);


        int ind2 = (mini == 2) ? 1 : 2;
        p[2] = aa[ind2].getLocation();
        tinv.transform(p[2]);
        phi = Math.atan2(p[2].z - p[0].z, p[2].y - p[0].y);
        if (phi > PI / 2)
            phi -= PI;
        else if (phi < -PI / 2)
            phi += PI;
        t1.setIdentity();
        t1.setRotation(1, 0, 0, -phi);
        t1.setRotationCenter(p[0]);
        t2 = getPainterInvViewTransform();
        t2.mul(t1);
        t2.mul(getPainterViewTransform());


        frag.transform(t2);

        t.setIdentity();
        t.setRotation(0, 0, 1, alpha);
        t.setRotationCenter(p[0]);
        t2 = getPainterInvViewTransform();
        t2.mul(t);
        t2.mul(getPainterViewTransform());
        frag.transform(t2);


        return true;
    }

    /**
     * Checks whether the given mirror action can be performed.
     *
     * @param cmd One of the flip action constants.
     * @return true if the action can be performed
     */
    public boolean canMirror(int cmd) {
        // 18, 19 and 32 follow canTransformStructure, 33 needs a single selected fragment with an
        // outgoing bond, and any other code throws.
        switch (cmd) {
            case 18:
            case 19:
            case 32: {
                return canTransformStructure();
            }
            case 33: {
                return canMirrorSelection();
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    private boolean canMirrorSelection() {
        if (!hasSelection()) return false;

        SelectionMolecule sel = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
        if (sel.getFragCount(1) != 1) return false;
        return MoleculeRelatedUtilities.findOneOutGoingBond(sel) != null;
    }

    public boolean canFlipSelection() {
        if (!hasSelection()) return false;

        // Needs a selection with an outgoing bond, found by MoleculeRelatedUtilities.
        return MoleculeRelatedUtilities.findOneOutGoingBond(getSelectionDoc().getMainMoleculeGraph()) != null;
    }

    /**
     * Updates the molecule in the editor.
     */
    public void updateMolecule() {
        Molecule mol = getMol();
        // Each sgroup's content is adjusted to its brackets.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }

    /**
     * Collects one pair per MAssigner from its single-atom points, walking points from last to
     * first, so index 0 holds the last such point and later ones overwrite index 1, which stays
     * null when only one exists. The fragments of the first pair's atoms are written into from and
     * to; with remove, every assigner is removed from the document afterwards.
     */
    public Vector<MolAtom[]> getAssignments(SelectionMolecule from, SelectionMolecule to,  boolean remove) {

        Vector<MolAtom[]> atomPairs = new Vector<MolAtom[]>();
        MDocument document = getMol().getDocument();
        ArrayList<MAssigner> schouldRemove = new ArrayList<>();
        for (MObject object : document.getAllObjects()) {
            if (object instanceof MAssigner) {
                MAssigner assigner = (MAssigner) object;
                schouldRemove.add(assigner);
                MolAtom[] atomPair = null;
                for (int pairIndex = object.getPointCount() - 1; pairIndex >= 0; pairIndex--) {
                    MPoint point = object.getPoint(pairIndex);
                    if (point instanceof MAtomSetPoint) {
                        MAtomSetPoint atomSetPoint = (MAtomSetPoint) point;
                        MolAtom[] atoms = atomSetPoint.getAtoms();
                        if (atoms.length == 1) {
                            if (atomPair == null) {
                                atomPair = new MolAtom[2];
                                atomPair[0] = atoms[0];
                            } else {
                                atomPair[1] = atoms[0];
                            }
                        }
                    }
                }
                boolean atomPairIsPresent = (atomPair != null);
                if (atomPairIsPresent) {
                    atomPairs.add(atomPair);
                }
            }
        }
        if (atomPairs.size() > 0) {
            MolAtom[] firstAtomPair = atomPairs.get(0);
            MolAtom firstSideOfThePair = firstAtomPair[0];
            MolAtom secondSideOfThePair = firstAtomPair[1];
            MoleculeGraph molecule = firstSideOfThePair.getParent();
            int indexOfTheFirstSideOfThePair = molecule.indexOf(firstSideOfThePair);
            int indexOfTheSecondSideOfThePair = molecule.indexOf(secondSideOfThePair);
            molecule.findFrag(indexOfTheFirstSideOfThePair, 1, from);
            molecule.findFrag(indexOfTheSecondSideOfThePair, 1, to);
        }
        if (remove) {
            for (MAssigner arrow : schouldRemove) {
                document.removeObject(arrow);
            }
        }

        return atomPairs;
    }

    public boolean isDirectedMergeEnabled() {
        MDocument document = getMol().getDocument();
        List<MObject> objects = document.getAllObjects();
        int assignerCount = 0;
        for (MObject object : objects) {
            if (object instanceof MPolyline) {
                MPolyline polyline = (MPolyline) object;
                if (polyline instanceof MAssigner) {
                    assignerCount++;
                }
            }
        }
        // True for one to three assigners in the molecule's document.
        return ((assignerCount > 0) && (assignerCount < 4));
    }

    public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
        this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
    }

    public boolean isDeleteRemovesTerminalAtoms() {
        return deleteRemovesTerminalAtoms;
    }

    /**
     * When a mode starts from none, the current selection is cloned into prevCurfrag, shown by the
     * tool as shadow, and cleared; leaving or switching modes only updates the field.
     */
    private void setAtomSelectionMode(int atomSelectionMode) {
        if (this.atomSelectionMode == atomSelectionMode) return;
        if (!isAtomSelectionMode()) {
            prevCurfrag = getSelectionDoc().cloneDocument();
            currentTool.setShadowedFragment(prevCurfrag);
            clearSelection();
        }
        this.atomSelectionMode = atomSelectionMode;
    }

    private int getMaxSelectedAtomCount() {
        switch (atomSelectionMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    public boolean isAtomSelectionMode() {
        return atomSelectionMode != 0;
    }

    /**
     * True when exactly the mode's maximum number of atoms is selected; outside the mode that
     * means an empty selection.
     */
    public boolean canEndAtomSelectionMode() {
        SelectionMolecule selectionMolecule = (SelectionMolecule) getSelectionDoc().getMainMoleculeGraph();
        return getMaxSelectedAtomCount() == selectionMolecule.getAtomCount();
    }

    /**
     * Refuses the whole batch when it would exceed the mode's maximum, e.g. two atoms added to one
     * already selected in mode 2; outside the mode every addition is refused.
     */
    public void addToAtomSelection(MolAtom... atoms) {
        if (atoms.length + ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomCount() > getMaxSelectedAtomCount())
            return;
        for (MolAtom a : atoms) {
            MoleculeRelatedUtilities.selectAtom(a, getSelectionDoc().getMainMoleculeGraph());
        }
        
        getDocument().setObjectContainingSelection(null);
        getSelectionDoc().setObjectContainingSelection(null);
        // Prepare to the selection change.
        
        clearCurfrag();
    }

    /**
     * Mode 1 mirrors the restored selection through the chosen atom; mode 2 sets the axis and
     * starts persistent 3D rotation. The mode is left at the end either way.
     */
    public void endAtomSelectionMode() {
        if (atomSelectionMode == 0) return;

        synchronized (getMol().getLock()) {
            switch (atomSelectionMode) {
                case 1:
                    endCenterSelection();
                    break;
                case 2:
                    endAxisSelection();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        setAtomSelectionMode(0);
    }

    private void endCenterSelection() {
        // The chosen atoms are read before fusePrevCurf puts the earlier selection back, and the
        // first one is the mirror centre.
        MolAtom[] aa = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomArray();
        
        fusePrevCurf();
        Mirror.mirror(getSelectionDoc().getMainMoleculeGraph(), aa[0]);

    }

    private void endAxisSelection() {
        MolAtom[] aa = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getAtomArray();

        setRotationOrigoPoint(aa[0].getLocation());
        setRotationAxisPoint(aa[1].getLocation());
        
        fusePrevCurf();

        setMoveMode(3, true);
        setActualRotate3dPhiX_Y(false);
    }

    /**
     * Reverts the current fragment to the previos state it was before the first change.
     */
    private void fusePrevCurf() {
        // The saved selection replaces the chosen atoms and becomes curfrag, so setCurfrag clears
        // the previous curfrag document.
        MDocument prevCurf = prevCurfrag;
        unselect();
        MoleculeGraph prevsel = prevCurf.getMainMoleculeGraph();
        ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).fuse(prevsel);
        setCurfrag(prevCurf);
        select();
    }

    /**
     * Inverts the selection or replaces the selection by two new selections.
     *
     * @param isAxis : <code>true</code> on axis invertion, <code>false</code> on reflection
     * @return the new selection state.
     */
    boolean invertSelection(boolean isAxis) {
        // Axis inversion only starts one-atom selection mode and returns true; otherwise each
        // fragment of the selection is mirrored separately and false is returned.
        if (isAxis) {
            setAtomSelectionMode(1);
        } else {
            MoleculeGraph[] fragments = ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).getFragCount(1) > 1 ? ((SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()).findFrags(SelectionMolecule.class, 1) : new MoleculeGraph[]{(SelectionMolecule) getSelectionDoc().getMainMoleculeGraph()};
            for (MoleculeGraph fragment : fragments) {
                Mirror.mirror(fragment);
            }
        }
        return isAxis;
    }

    /**
     * Deselects the selection.
     */
    private void clearSelection() {
        getSelectionDoc().clear();
    }

    /**
     * Returns the <code>SelectionMoleculeHandler</code>.
     *
     * @return the <code>SelectionMoleculeHandler</code>.
     */
    public MSelectionDocument getSelectionDoc() {
        return selectionDoc;
    }

    /**
     * Tells is the ctrl is needed to be pushed for selection or not.
     *
     * @return <code>true</code> if the molecule can be selected and marked without pushing the ctrl key,
     * <code>false</code>
     * otherwise.
     */
    public boolean isNewKeyboardMotion() {
        return newKeyboardMotion;
    }

    /**
     * Tells is the ctrl is needed to be pushed for selection or not.
     *
     * @param newKbMov : <code>true</code> if the molecule can be selected and marked without pushing the ctrl key,
     * <code>false</code>
     * otherwise.
     */
    public void setNewKeyboardMotion(boolean newKbMov) {
        newKeyboardMotion = newKbMov;
    }

    DPoint3[] getSelectionHPoints() {
        return selectionHPoints;
    }

    /**
     * Returns the calculated selection points after the screen rotation.
     */
    public DPoint3[] getScreenSelectionHPoints() {
        CTransform3D trot = getPainterViewTransform();
        if (trot != null) {
            DPoint3[] p = new DPoint3[4];
            for (int i = 0; i < 4; i++) {
                p[i] = selectionHPoints[i].clone();
            }
            return p;
        } else {
            return getSelectionHPoints();
        }
    }

    /**
     * Updates the rectangle coordinates of the selection.
     */
    public void updateSelectionHPoints() {
        // Recomputed only when a selection exists, from a selection document built again from the
        // document; the corners are (min x, max y), (min x, min y), (max x, min y), (max x, max y)
        // from preCalcBounds indexes 0, 1, 3 and 4. Otherwise the old points remain.
        if (hasSelection()) {
            MSelectionDocument selectionDocument = MoleculeRelatedUtilities.createSelectionDoc(document);
            SelectionMolecule selMol = (SelectionMolecule) selectionDocument.getMainMoleculeGraph();
            // we concider as actual selection the document that contain currfrag
            // because currfrag can differ from the selection
            boolean isSelecting = currentTool != null && currentTool.isSelector();
            if (isSelecting || !selMol.isEmpty()) {
                double[] borders = getPainter().preCalcBounds(selMol);
                selectionHPoints[0] = new DPoint3(borders[0], borders[4], 0);
                selectionHPoints[1] = new DPoint3(borders[0], borders[1], 0);
                selectionHPoints[2] = new DPoint3(borders[3], borders[1], 0);
                selectionHPoints[3] = new DPoint3(borders[3], borders[4], 0);
            }
        }

    }

    /**
     * Nullifies the selection points.
     */
    private void clearSelectionHPoints() {
        if (selectionHPoints != null) {
            for (int i = 0; i < 4; i++) {
                selectionHPoints[i] = null;
            }
        }
    }

    /**
     * Cancellate a running drag and drop action. Resets the editor to the initial state.
     */
    public synchronized void resetEditor() {
        // Clears pointing and fragment permissions, sets move mode 0 (which also ends 3D
        // rotation), resets the tool, drops the joint atom and drag, leaves atom selection mode
        // and empties the shadow fragment; currentTool must be set when prevCurfrag exists.
        setPointedObject(null);
        setPntbond(null);
        setPointedSgroups(new ArrayList<>());
        setCurrfragRotateEnabled(false);
        setCurrfragTranslateEnabled(false);
        setMoveMode(0, false);
        if (currentTool != null) {
            currentTool.reset();
        }
        setJointAtom(null);
        inputState.setDragged(false);
    	setAtomSelectionMode(0);

        if (prevCurfrag != null) {
            prevCurfrag.clear();
            currentTool.setShadowedFragment(prevCurfrag);
        }
    }

    /**
     * Finds an atom pair on the one side of an input coordinates.
     *
     * @param pairs the atom pairs to search.
     * @param x current coordinates.
     * @param y current coordinates.
     * @param mindist the average bond lenght which is helpful to find an appropriate atom pair.
     * @param mindistrel relative minimum atom distance from the current point.
     * @return the atom pair.
     */
    private static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double mindist, double mindistrel, CTransform3D transform) {
        if (pairs == null) return null;
        double dpom;
        double dp;
        int ipom = -1;
        dp = mindist;
        for (int i = 0; i < pairs.length; i++) {
            double pairdist = DistanceCalculations.calculate2DDistance(pairs[i][0], pairs[i][1], transform);
            if (!(pairdist < 1.54 || DistanceCalculations.calculate2DDistance(pairs[i][1], x, y, transform) <= pairdist * mindistrel)) {
                continue;
            }
            dpom = DistanceCalculations.distanceFromAtomPair(pairs[i][0], pairs[i][1], transform, x, y);
            if (dp > dpom) {
                dp = dpom;
                ipom = i;
            }
        }
        return (ipom > -1) ? pairs[ipom] : null;
    }

    /**
     * Reads and removes the marker property, so a second call on the same molecule gives false;
     * only the value "true" counts.
     */
    private boolean isOriginAFile(Molecule mol) {
        MProp prop = mol.properties().get("ClipboardOriginIsFile");
        mol.properties().remove(prop);
        return (prop != null && prop.getPropValue().equals("true"));
    }

    /**
     * Returns weather the cursor is inside the editor panel.
     *
     * @return <code>true</code> if the cursor is inside the editor panel, <code>false</code> otherwise.
     */
    public boolean isMouseInside() {
        return inputState.isMouseInside();
    }
}
