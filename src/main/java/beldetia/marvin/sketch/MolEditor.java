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

/**
 * MolEditor class implements an editor for molecular sketching
 * (2D/3D molecule creation-editing utilities).
 */
public class MolEditor implements Serializable, StereoConstants {

    private EditorTool currentTool;
    private transient EditorContext context;

    /**
     * Changing this value makes previously serialized editors unreadable.
     */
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

    public static final int SELECTALL = 13;
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;

    public static final int CLEAR       = 21;
 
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
    
    /**
     * Several of these codes reuse values from other groups, such as 11, 13 and 14. A code is only
     * meaningful together with the call it is passed to.
     */
    public static final int HYDROGENIZE             = 11;
    public static final int ABSSTEREO               = 13;
    public static final int INVERT                  = 14;

    public static final int HALIGNTOBOND            = 13;

    public static final int VALIGNTOBOND            = 14;

    public static final int RXN_GROUPFRAGS          = 15;

    public static final int RXN_GROUPSPLIT          = 23;
    
    public static final int SETBONDSPACING          = 11;
    public static final int SETMERGEDST             = 12;
    public static final int SETSTICKDST             = 13;

    public static final int SETMOL    = 0;
    public static final int SETMOL_CLEANED      = 1;
    
    // object type constants for various setSelectionObjectSetting parameters 
    public static final int MOVEOBJECTINSTACK = 0;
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
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;
    
    // object type constants for setObjectSize parameters
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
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
    public static final int MOV_ROT3D_ARBITRARY = 0;
    public static final int MOV_ROT3D_X = 1;
    public static final int MOV_ROT3D_Y = 2;
    public static final int MOV_ROT3D_Z = 3;
    public static final int MOV_ROT3D_FREE = 4;
    public static final int MOV_ROT3D_GROUP = 5;

    // private constants
    private static final int NO_SELECTION_MODE = 0;
    private static final int CENTER_SELECTION_MODE = 1;
    private static final int AXIS_SELECTION_MODE = 2;

    // pointed object
    private transient PointedObject pntObject;
    /**
     * Field initializers do not run on deserialization, so transient fields such as this one start
     * as null or zero afterwards.
     */
    private transient List<Sgroup> pntSgroups = new ArrayList<Sgroup>();

    private int moveMode; // Mouse movement mode
    private boolean persistentMoveMode;
    private MDocument document; // Reference to MDocument

    //MSelectionDocument referred by MolEditor
    private MSelectionDocument selectionDoc;

    private static volatile Map<String, List<Integer>> extraBondIdMapping;
    private static volatile Map<String, List<Integer>> queryAtomIdMapping;
    private static volatile Map<String, List<Integer>> atomStringIdMapping;

    private List<Integer> elements;
    private Set<Integer> queryAtoms;
    private Set<Integer> extraBonds;
    private Set<Integer> atomStrings;
    
    private Set<String> disabledAliases = new HashSet<String>();
    
    private boolean lpEnabled = true;
    private boolean starEnabled = true;
    private boolean reactionSupported = true;
    
    private double stickdst; // snap-to-terminal-bond distance
    private double mergedst; // merge distance
    /**
     * Being transient, this field reads 0 after deserialization, which is not one of the
     * MAPATOMS_* values.
     */
    private transient int mappingMethod = MAPATOMS_COMPLETE;

    private History history;

    private MolPainter painter;
    private transient CTransform3D transformMatrix; // the actual 3d transformation matrix of the document

    private MDocument curfrag;
    private MDocument prevCurfrag; // a backup of the current fragment before it changes

    private MoleculeGraph flyingBondMol; // flying bond molecule represented as a molgraph

    public boolean curfragMoved;
    private boolean canRotCurfrag; // whether the molecule displayed as current fragment can rotate
    private boolean canMovCurfrag; // whether the molecule displayed as current fragment can move

    private int atomSelectionMode;
    private double curfragR;
    private DPoint3 rotO = new DPoint3(); // the center of rotation
    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;
    private double rotateZPhi; // temp value for holding the angle of rotation
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx; // 3d rotation internal var
    private double rotate3dy; // 3d rotation internal var
    private int rotate3direction;

    private Molecule atomBranchPiece; // for atom+fragment icons
    private Molecule piece; // molecule "piece" for cursorpole icon and current fragment
    private Molecule pieceOriginalObject;

    /** Internal reference for show molecule. */
    private Molecule showMolecule;


    public boolean bondDrawMode;
    public int lastBondFlags;
    /** The query bond string. */
    public String lastQueryBondString;
    /** Internal helper reference for joining. */
    private MolAtom jointAtom;

    private MolJoin curfragJoin;

    private boolean bondDraggedAlong = true;
    private boolean historizeEnabled = true;

    private boolean documentEdited;

    // is deserializing?
    private transient boolean deserializing;

    /** Data sgroup label pointed. */
    private boolean isDataSgroupLabelPointed;
    /** Data sgroup object. */
    private DataSgroup dataSgroupObject;

    private boolean hadSelection = true;
    /** The frozen scrollbar values. */
    private int[] scrollBarVals = new int[4];

    private MDocument lastSelectionDoc;
    private Point lastSelectionCorner;
    private double lastSelectionScale = 0;
    private boolean selectionHistorized;
    private boolean historizeUnSelection;

    private boolean deleteRemovesTerminalAtoms = true;

    /**
     * -1 means no 3D rotation mode is active. Valid modes are 0..5.
     */
    private int rotation3DMode = MOV_ROT3D_NONE;

    private boolean newKeyboardMotion = true;

    private DPoint3[] selectionHPoints = new DPoint3[4];

    /**
     * Internal state of the editor input.
     */
    private transient EditorInput inputState = new EditorInput();

    private transient EditorListener listener;

    public MolEditor(final MolPainter painter) {
        history = new History();
        setPainter(painter);
        initTransient();
        
        final Molecule mol = new RgMolecule();
        new MDocument(mol);
        setMol(mol);
        // The current fragment starts as an empty selection document rather than null.
        curfrag = new MSelectionDocument(new SelectionMolecule());
        this.context = new EditorContext(this);
    }

    /**
     * The setters below keep the field and the current tool in step. With no tool set, only the
     * field holds the value, so the value is not passed on to a tool set later by these methods.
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
     * rotO is never replaced, only overwritten. The tool gets its own copy, so changes made by the
     * tool do not reach rotO.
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
     * null clears the axis point. An existing point is overwritten in place, and otherwise the
     * caller's object itself is stored. The tool receives the same reference, not a copy.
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
     * Lazy one-time setup. The map is fully filled in a local variable and then published with a
     * single volatile write, so a concurrent caller may build it twice but never sees a
     * half-filled map.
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
        // Only the first non-null string takes effect; later calls keep the existing list.
        if (elementsStr != null && elements == null) {
            elements = new ArrayList<Integer>();
            // Delimiters are returned as tokens (third argument true), which is how "-" is told
            // apart from "," below.
            StringTokenizer st = new StringTokenizer(elementsStr, ",-", true);
            int atomNum;
            int prevAtomNum = 0;
            boolean intervalDefinition = false;
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (t.equals("-")) {
                    intervalDefinition = true;
                } else if (!t.equals(",")) {
                    // An unrecognised symbol leaves atomNum at 0, so 0 is added and also becomes
                    // the start of any following interval.
                    atomNum = 0;
                    try {
                        atomNum = PeriodicSystem.findAtomicNumber(t);
                    } catch (final IllegalArgumentException ex) {
                        // ignore the format error here, because
                        // the settings parser is responsible for
                        // checking the settings string
                    }
                    // The interval start was already added as a single element, so filling starts
                    // at prevAtomNum + 1. For example, "H,C-O" gives 1, 6, 7, 8. A leading "-N"
                    // fills from 1, and a reversed interval such as "O-C" adds only the start.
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
     * Matching is by substring, not by token. A key is enabled whenever it occurs anywhere in str.
     * For example, "aromany" also contains "arom", so asking for "aromany" adds 4 along with 6 and
     * 7. Likewise "hashed_single" also enables "hashed". New keys must be chosen with this overlap
     * in mind.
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
     * atomStrings must exist before the aliases are disabled. Initialising it with null enables
     * every atom string, and any later initAllowedAtomStrings call then returns without changing
     * it.
     */
    public void disableSpecialNode() {
        lpEnabled = false;
        starEnabled = false;
        if (atomStrings == null) {
            initAllowedAtomStrings(null);
        }
        // isAllowed(String) compares against the lower-cased alias, so entries here must be lower
        // case to ever match.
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

    public void initAllowedQueryAtoms(final String queryAtomStr, final boolean appendAnyAndHetero) {
        if (queryAtomStr != null && queryAtoms == null) {
            initQueryAtomIdMapping();
            if (appendAnyAndHetero) {
                // Prepending "any,hetero," guarantees both of those query atoms are enabled
                // whatever queryAtomStr contains.
                queryAtoms = initSettingsListBasedOnStringAndMapping("any,hetero," + queryAtomStr, queryAtomIdMapping);
            } else {
                queryAtoms = initSettingsListBasedOnStringAndMapping(queryAtomStr, queryAtomIdMapping);
            }
        }
    }

    /**
     * The first call wins. A null argument enables every atom string from the mapping, while a
     * string enables only the keys it contains.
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
     * Only single atoms and single bonds are filtered. Sgroups, chains, anything else and null are
     * accepted.
     */
    public final boolean isAllowed(final Molecule mol) {
        if (mol != null) {
            // The sgroup test comes first, so an sgroup is accepted without going through the atom
            // or bond filters.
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
     * True for a single SgroupAtom, or when all selected atoms share one non-null attach-parent
     * sgroup and every atom of that sgroup is in the selection. An empty selection gives false.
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
     * Bonds registered as sgroup bonds are rejected before any flag is looked at.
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

}
