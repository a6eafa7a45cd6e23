package beldetia.calculations.clean;

import beldetia.calculations.cip.recognizer.CIPStereoRecognizer;
import beldetia.common.util.CommutativePair;
import beldetia.common.util.IntVector;
import beldetia.core.io.MolExporterIFace;
import beldetia.core.util.BondTable;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.StereoConstants;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;
import beldetia.calculations.clean.hydrogenclean.HydrogenCleaner;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.BasicEnvironment;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;
import com.beldetia.search.util.ShortestPath;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 * Title: Clean2D
 * </p>
 * <p>
 * Description: 2D structure cleaning.
 * </p>
 * The Clean2D class provides methods to calculate 2D coordinates for a molecule, meaning that
 * the Z coordinates of the atoms will be 0 after the calculation.
 * <p>Functions for calculating two dimensional molecular structures.</p>
 * Class for generating 2D molecule coordinates.
 * The coordinates are built from the ring structure
 * and refined by optimization.
 * Atom flags kept by this class: the low six bits (mask 0x3f) are the atom type (2 chain, 4 chain
 * end, 8 multiple bond atom, 0x10, 0x20), and an atom counts as untyped while these bits are zero.
 * 0x200 marks a fixed atom, 0x40000 the longest chain, 0x400000 an attachment point.
 * <code>Clean2D</code> is responsible for the 2D coordinate calculation.
 * Atom z values double as markers in this class: 2 means fixed and 1 means free. On the cloned
 * graph, an atom map of 2 marks a fixed atom until getAndSetFixedIdxes moves that mark into z.
 * Mock bonds added to the clone are recorded in fakeBonds.
 * Throughout this class the z coordinate serves as a marker; z 2 marks a fixed atom.
 * @see beldetia.struc.StereoConstants
 * @undocumented
 */
// 2D coordinate cleaning. Atoms whose z coordinate is 2.0 are treated as already placed (fixed).
public class Clean2D implements StereoConstants {

    private static final double SHORT_H_BONDLENGTH = 1.0;

    /**
     * Here we collect the artificial bonds that could be and are added
     * to the help molecule used for the cleaning process. We store the indexes
     * of the two atoms connected by the artificial bonds. <br>
     * This list is usefull to be able to remove all artificial bonds from the original (full) molecule;
     * for example if such bonds added; but still there are atoms without 2D coordinates.
     */
    private List<CommutativePair<Integer>> fakeBonds = new ArrayList<CommutativePair<Integer>>();

    private class PartialOptimization extends FRPRMinimalization {
        // in this implementation, individual terms are simply added together to an overall penalty function. 
        // obviously some weighting needs to be applied to each term. 

        private static final int WEIGHT_OF_BONDLENGTH = 20;

        private static final int WEIGHT_OF_DISTANCE = 5;

        private static final int WEIGHT_OF_RINGSYMM = 20;

        private static final int WEIGHT_OF_REALTIVEFIX = 1000;

        private static final double CCLENGTH = 1.54;
        private static final double DIST_LIMIT = 3.0;

        // squared distance limit for the repulsion of non-bonded atoms
        private final double distLimit = 21.3444;

        private int[] eP1;
        private int[] eP2;

        private BondTable btab;

        private boolean[] fixed;

        private int rings[][];

        /**
         * idealR, centersX and centersY are indexed by ring, so each must be at least rings.length
         * long.
         */
        private double idealR[]; // ideal radius
        private double centersX[];
        private double centersY[];

        private int[] feP1; // element #1 of fixed bond pairs
        private int[] feP2; // element #2 of fixed bond pairs
        private double[] idealDistance; // distance to keep between fixed atoms


        @Override
        double f(final double[] x) throws Exception {

            double sumA = 0.0;
            double sumB = 0.0;
            double sumC = 0.0;

            // Coordinates are interleaved: atom i is at x[2i] (x) and x[2i+1] (y). eP1 and eP2 are
            // parallel arrays of bonded atom indices.
            int l = eP1.length;
            // quality measure according to bond lengths
            // (in a best case scenario all bond lengths are equal)
            for (int i = 0; i < l; i++) {
                final int ep1 = eP1[i];
                final int ep2 = eP2[i];
                final double tx = x[ep1 * 2] - x[ep2 * 2];
                final double tx2 = tx * tx;
                final double ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
                final double ty2 = ty * ty;
                double d = Math.sqrt(tx2 + ty2) - CCLENGTH;
                final double d2 = d * d;
                sumA += d2;
            }
            sumA *= WEIGHT_OF_BONDLENGTH;
            // A = sum_(bonds) (bond length - CCLENGTH)^2 * WEIGHT_OF_BONDLENGTH

            // quality according to inter-atom distances
            l = x.length / 2;
            // Every atom pair is visited, O(n^2). Bonded pairs are excluded through btab, since
            // they are already scored by term A.
            for (int i = 0; i < l; i++)
                for (int j = i + 1; j < l; j++)
                    if (btab.getBondIndex(i, j) < 0) {
                        final double tx = x[i * 2] - x[j * 2];
                        final double ty = x[i * 2 + 1] - x[j * 2 + 1];
                        final double sum = tx * tx + ty * ty;
                        // Two coincident non-bonded atoms would make the 1/sum term infinite, so
                        // evaluation is aborted with an exception instead.
                        if (sum == 0.0)
                            throw new Exception(
                                    "division by zero: In optimization f function elements "
                                            + i + " " + j);
                        // Only pairs closer than 4.62 repel. Farther pairs add nothing, so the
                        // repulsion cost per pair stays bounded at about 1/21.3444.
                        if (sum < distLimit)
                            sumB += 1.0 / sum;
                    }
            // B = sum_(close atom pairs) (rho)^-2 * WEIGHT_OF_DISTANCE
            // Where rho is the distance between two atoms not connected by a bond

            sumB *= WEIGHT_OF_DISTANCE;

            // quality according to ring symmetry
            if (rings != null) {
                final int rsl = rings.length;

                // Go through all rings and calculate its mass center
                for (int i = 0; i < rsl; i++) {
                    final int ring[] = rings[i];
                    final int rl = ring.length;
                    double sx = 0.0;
                    double sy = 0.0;
                    for (final int aN : ring) {
                        sx += x[aN * 2];
                        sy += x[aN * 2 + 1];
                    }
                    // A ring must have at least one atom, or the centre becomes NaN.
                    centersX[i] = sx / rl;
                    centersY[i] = sy / rl;
                }

                // Sum the (radius of atom around ring center in atom position)
                //    - (radius in ideal position (where atoms are just meant to be on a circle))
                // for every atom in every ring
                for (int i = 0; i < rsl; i++) {
                    final int ring[] = rings[i];
                    double d2 = 0.0;
                    for (final int aN : ring) {
                        final double dx = x[aN * 2] - centersX[i];
                        final double dy = x[aN * 2 + 1] - centersY[i];
                        double d = Math.sqrt(dx * dx + dy * dy) - idealR[i];
                        d2 += d * d;
                    }
                    sumC += d2 * WEIGHT_OF_RINGSYMM;
                }
            }
            // C = sum_(ring atoms) (radius around ring center in atom position - radius in ideal position)^2 * WEIGHT_OF_RINGSYMM

            final double result = sumA + sumB + sumC;

            // f(x) = A + B + C

            return result;
        }


        @Override
        double[] df(final double[] x, final double[] d) {

            final double eps = FRPRMinimalization.EPS;
            double prefix1 = 2.0 * WEIGHT_OF_BONDLENGTH;
            int l = eP1.length;

            for (int j = 0; j < l; j++) {
                final int ep1 = eP1[j];
                final int ep2 = eP2[j];
                final double tx = x[ep1 * 2] - x[ep2 * 2];
                final double tx2 = tx * tx;
                final double ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
                final double ty2 = ty * ty;
                final double sqrt = Math.sqrt(tx2 + ty2);

                final double recsqrt = 1.0 / sqrt;
                final double diffFromIdeal = sqrt - CCLENGTH;
                // d/dx of w * (r - L)^2 is 2w * (r - L) / r * tx. The partner atom gets the same
                // value with the opposite sign.
                final double prod = prefix1 * diffFromIdeal * recsqrt;

                final double dfdx = prod * tx;
                final double dfdy = prod * ty;

                if (!fixed[ep1]) {
                    d[ep1 * 2] += dfdx;
                    d[ep1 * 2 + 1] += dfdy;
                }
                if (!fixed[ep2]) {
                    d[ep2 * 2] -= dfdx;
                    d[ep2 * 2 + 1] -= dfdy;
                }
            }

            l = x.length / 2;
            // d/dx of 1/r^2 is -2 * tx / r^4. Since sum is r^2, this is prefix1 / sum^2 times tx.
            prefix1 = -2.0 * WEIGHT_OF_DISTANCE;
            for (int i = 0; i < l; i++)
                for (int j = i + 1; j < l; j++)
                    if (btab.getBondIndex(i, j) < 0 && (
                            !fixed[i] || !fixed[j])) {
                        final double tx = x[i * 2] - x[j * 2];
                        final double ty = x[i * 2 + 1] - x[j * 2 + 1];
                        final double sum = tx * tx + ty * ty;
                        if (sum < distLimit) {
                            final double prefix2 = prefix1 / (sum * sum);
                            final double dfdx = prefix2 * tx;
                            final double dfdy = prefix2 * ty;

                            if (!fixed[i]) {
                                d[i * 2] += dfdx;
                                d[i * 2 + 1] += dfdy;
                            }
                            if (!fixed[j]) {
                                d[j * 2] -= dfdx;
                                d[j * 2 + 1] -= dfdy;
                            }
                        }
                    }

            // This term reads the ring centres that f stored in centersX/centersY. They match x
            // only when f was evaluated at the same x before df.
            prefix1 = 2.0 * WEIGHT_OF_RINGSYMM;
            if (rings != null) {
                final int rsl = rings.length;
                for (int i = 0; i < rsl; i++) {
                    final int ring[] = rings[i];
                    final int rl = ring.length;
                    // An atom also moves its own ring centre by 1/rl of its step, so its radial
                    // derivative is scaled by (rl - 1)/rl. For a hexagon that is 5/6.
                    final double prefix2 = prefix1 * (rl - 1) / rl;
                    for (final int aN : ring) {
                        if (!fixed[aN]) {
                            final double dx = x[aN * 2] - centersX[i];
                            final double dy = x[aN * 2 + 1] - centersY[i];
                            double dk = Math.sqrt(dx * dx + dy * dy);
                            // An atom sitting exactly on its ring centre would divide by zero, so
                            // the distance is replaced by EPS.
                            dk = dk == 0 ? eps : dk;
                            final double prefix3 = prefix2 * (dk - idealR[i]) / dk;
                            d[aN * 2] += prefix3 * dx;
                            d[aN * 2 + 1] += prefix3 * dy;
                        }
                    }
                }
            }

            prefix1 = 2.0 * WEIGHT_OF_REALTIVEFIX;
            // A null feP1 means there are no relatively fixed pairs. Otherwise feP2 and
            // idealDistance must be at least as long as feP1.
            l = (feP1 == null) ? 0 : feP1.length;
            for (int j = 0; j < l; j++) {
                int ep1 = feP1[j];
                int ep2 = feP2[j];
                final double tx = x[ep1 * 2] - x[ep2 * 2];
                final double tx2 = tx * tx;
                final double ty = x[ep1 * 2 + 1] - x[ep2 * 2 + 1];
                final double ty2 = ty * ty;
                final double sqrt = Math.sqrt(tx2 + ty2);

                final double recsqrt = 1.0 / sqrt;
                final double diffFromIdeal = sqrt - idealDistance[j];
                final double prod = prefix1 * diffFromIdeal * recsqrt;

                final double dfdx = prod * tx;
                final double dfdy = prod * ty;

                if (!fixed[ep1]) {
                    d[ep1 * 2] += dfdx;
                    d[ep1 * 2 + 1] += dfdy;
                }
                if (!fixed[ep2]) {
                    d[ep2 * 2] -= dfdx;
                    d[ep2 * 2 + 1] -= dfdy;
                }
            }

            return d;
        }
    }


    private static final Logger LOGGER = Logger.getLogger(Clean2D.class.getName());

    private final static int SMALL_RING_SIZE = 10;

    private final static double INT_ANGLE_SET = 1.0;

    private final static double ATOM_FIXED = 2.0;

    private final static double ATOM_TMP_FIXED = 3.0;

    private final static double REMOVED_H = 5.0;

    private final static double ROOT_ATOM = 10.0;

    private final static double NON_TERMINAL_ATOM_SCALE = 0.9;

    private final static double TWOPI = Math.PI * 2;

    private final static int CISTRANS = 192;

    private final static int STEREO1_MASK = 48;

    private final static double CCLENGTH = 1.54;

    /**
     * 1.54^2 = 2.3716.
     */
    final static double CCLENGTH2 = 2.3716;

    /**
     * (1.54 / 3)^2 = 2.3716 / 9.
     */
    private final static double DIST2 = 0.2635111111111111;

    /**
     * (1.54 / 6)^2 = 2.3716 / 36.
     */
    private final static double MIN_DIST2 = 0.06587777777777777;

    /**
     * One hundredth of CCLENGTH.
     */
    private final static double COLL_DIST = 0.0154;

    /**
     * Regular hexagon with side 1.54 and one vertical edge: 1.54 * cos 30 deg = 1.33368. The y
     * values 2.31 and -0.77 are 1.5 * 1.54 and -1.54 / 2.
     */
    private final static double HEX_2_X = 1.3336791159999999;

    private final static double HEX_3_X = 2.6673582319999998;

    private final static DPoint3 HEXAGON[] = {
            new DPoint3(0.0, 0.0, 0.0), new DPoint3(0.0, 1.54, 0.0),
            new DPoint3(HEX_2_X, 2.31, 0.0),
            new DPoint3(HEX_3_X, 1.54, 0.0), new DPoint3(HEX_3_X, 0.0, 0.0),
            new DPoint3(HEX_2_X, -0.77, 0.0)};

    /**
     * Regular pentagon with side 1.54: 1.54 * cos 18 deg = 1.46463 and 1.54 * sin 18 deg = 0.4759.
     * The apex y value 2.01586 is 1.54 + PENT_2_Y.
     */
    private final static double PENT_2_X = 1.4646324000000002;

    private final static double PENT_2_Y = 0.47586;

    /**
     * Consecutive points are 1.54 apart, forming a regular pentagon. The array is shared and
     * static, and transform() rewrites it in place.
     */
    private final static DPoint3 PENTAGON[] = {new DPoint3(0.0, 0.0, 0.0),
            new DPoint3(0.0, 1.54, 0.0), new DPoint3(PENT_2_X, 2.01586, 0.0),
            new DPoint3(2.3698136, 0.77, 0.0),
            new DPoint3(PENT_2_X, -PENT_2_Y, 0.0)};

    private static String sep = System.getProperty("file.separator");
    private static String dir = null;
    private static String userhome = null;

    private String templateLocal[] = null;

    private String templatefiles[] = {
            "/beldetia/marvin/templates/default_templates.ser"};

    private String cagetemplatefiles[] = {
            "/beldetia/marvin/templates/default_cage_templates.ser"};

    // 0=no debugging messages, higher values print more details
    // default: no debugging messages
    // >1 more debug info, >4 also saving molecule files
    private static int debugLevel = 0;

    // ms, start time of cleanStructure
    private long timeStart = 0;

    // set when the fields of a fragment are calculated
    private long timeStartStructure = 0;

    /**
     * Both limits are taken from the static debugLevel when the instance is created. Changing
     * debugLevel later affects only new instances.
     * debugLevel is static and read here when the instance is created. A 'd' option therefore
     * changes the default limits only for instances created afterwards.
     * Both limits are set from debugLevel once, when the object is built.
     * A value of 0 means no time limit.
     */
    // milisec, time limit of whole procedure
    // the limit of the running time of the generate coordinates step (in milliseconds)
    // millisec
    //in milliseconds
    private long timeLimit = debugLevel < 4 ? 2000 : 0;

    // miliseconds
    // millisec
    private long timeLimitStructure = debugLevel < 4 ? 1000 : 0;

    private IntVector moleculeInvariants[] = null;

    /**
     * Its length is read from cagetemplatefiles during instance field initialisation. The array
     * must therefore stay declared above this field, or it is still null here.
     */
    private final IntVector CageMolInv[] = new IntVector[cagetemplatefiles.length];

    // use 1.0 instead of 1.54 as hydrogen bond length
    /// determines if hydrogen heavy atom bonds are shortened
    private boolean useShortHBondLength = false;

    // data export...
    /** The exporter used to export/save the structures for visual check. */
    static MolExporterIFace exporter = null;

    private final static int STD_ERR = 1;

    // option letter E
    //0: no output, 1: output errors
    // 1: warning messages on console with System.err
    /**
     * Static, so it is shared by all instances.
     * The value is shared by all instances. It is compared with 1 before diagnostics are printed
     * to standard error, and it also gates some early returns in isClosedPath.
     */
    private static int errorLevel = 0;

    // number of cleaned molecules
    private int molCount = 0;

    private final PartialOptimization opt = new PartialOptimization();

    /**
     * The option values are distinct powers of two, so they can be combined as bits.
     */
    private static final int FIXED_ATOMS_ONLY = 1;

    private static final int ADDH = 2;

    private static final int FORCE_IDEAL_SMALLRINGS = 4;

    private static final int ABSOLUTE_FIXED_ATOMS = 8;

    private static final int RELATIVE_FIXED_ATOMS = 16;

    // keep CT_EITHER bonds unchanged (for 3D=>2D cleaning)
    private boolean keepCTEither = false;

    // clean only a part of fragments
    private boolean partialCleanForMolecules = false;

    // clean only some frags of molecules
    // true if more than one atom of the fragment is fixed
    private boolean partialClean = false;

    // indices of not to change atoms
    // the indexes of the fixed atoms
    private int[] fixedAtoms = null;

    // use 2D alignment of molecules
    private boolean use2DAlignment = false;

    // add explicit hydrogens to chiral atoms
    private boolean addHydrogensToChiralAtoms = false;

    // set parities of imported molecule
    private boolean setParities = true;

    // use the input bond stereo flags (wedge and hatch), instead asking Signstereogen
    private boolean useStereoFromFlags = false;

    //wedge option
    private boolean wedgeClean = false;

    //only wedge option
    private boolean onlyWedgeClean = false;

    // force use of templates
    private boolean forceTemplates = false;

    // the molecule being cleaned
    private MoleculeGraph originalMolecule;


    static {

        Class c = null;
        Constructor constructor = null;

        try {
            c = Class.forName("beldetia.formats.util.MolExporterUtil");
            constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            exporter = (MolExporterIFace) constructor.newInstance();
        } catch (Exception e) {
            // exporter stays null when the exporter class is not available
        }
    }


    /**
     * userhome and dir are static, so each construction overwrites them for all instances. If
     * reading the property throws, dir keeps its earlier value, which is null before any success.
     */
    Clean2D() {
        try {
            userhome = System.getProperty("user.home");
            // With a "/" separator the directory name gets a leading dot; otherwise it is
            // "beldetia".
            dir = userhome + sep + ("/".equals(sep) ? ".beldetia" : "beldetia");
        } catch (Exception e) {
            LOGGER.config("Beldetia directory at user home not found.");
        }

        templateLocal = dir == null ? new String[0]
                : new String[]{dir + "/cleantemplates.t"};

        // There is one slot per bundled template file plus one per local template file.
        moleculeInvariants = new IntVector[templatefiles.length + templateLocal.length];
    }

    int clean(final MoleculeGraph m, final String opts) {
        return clean(m, opts, null);
    }

    int clean(final MoleculeGraph m, final String opts, final int[] fixedAtoms) {
        originalMolecule = m;
        final int originalDimension = m.getDim();

        this.fixedAtoms = fixedAtoms;
        if (fixedAtoms != null && fixedAtoms.length > 0) {
            partialCleanForMolecules = true;
        }
        readOptions(opts);

        EnumSet<CIPStereoDescriptorIface.CIPType> checkedStereoTypes = getCheckedStereoTypes(m);
        Collection<CIPStereoDescriptorIface> stereosBefore = Collections.emptyList();

        // CISTRANS is always added, so this set is never empty and the descriptors are always
        // computed before cleaning.
        if (!checkedStereoTypes.isEmpty()) {
            stereosBefore = CIPStereoRecognizer
                    .calculateCIPStereoDescriptors(m, checkedStereoTypes, true);
        }

        int success = cleanMoleculeStructure();

        if (!stereosBefore.isEmpty()) {
            Collection<CIPStereoDescriptorIface> stereosAfter
                    = CIPStereoRecognizer.calculateCIPStereoDescriptors(m, checkedStereoTypes, true);
            if (!checkAndFixStereo(m, stereosBefore, stereosAfter)) {
                success = STEREO_MISMATCH;
                LOGGER.warning("Stereochemical descriptor mismatch after 2D coordinate generation");
            }
        }
        if (success != SUCCESS) {
            postCheckCoordinates(originalDimension);
        }
        // Every non-success code, STEREO_MISMATCH included, is collapsed to 1.
        return success == SUCCESS ? success : 1;
    }

    /**
     * The original dimension is restored only when every atom still sits at the origin. A molecule
     * with no atoms also gets its dimension restored.
     */
    private void postCheckCoordinates(int originalDimension) {
        for (MolAtom atom : originalMolecule.atoms()) {
            if (atom.getX() != 0.0 || atom.getY() != 0.0 || atom.getZ() != 0.0) {
                return;
            }
        }
        originalMolecule.setDim(originalDimension);
    }

    private EnumSet<CIPStereoDescriptorIface.CIPType> getCheckedStereoTypes(MoleculeGraph mol) {
        EnumSet<CIPStereoDescriptorIface.CIPType> stereotypes = EnumSet.noneOf(
                CIPStereoDescriptorIface.CIPType.class);
        if (setParities) {
            stereotypes.add(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL);
        }
        stereotypes.add(CIPStereoDescriptorIface.CIPType.CISTRANS);
        if (Clean2DUtil.canHaveAxialStereo(mol)) {
            stereotypes.add(CIPStereoDescriptorIface.CIPType.AXIAL);
        }
        int[][] sssr = mol.getSSSR();
        if (Clean2DUtil.canHaveAtropStereo(sssr)) {
            stereotypes.add(CIPStereoDescriptorIface.CIPType.ATROP);
        }
        return stereotypes;
    }

    private boolean checkAndFixStereo(MoleculeGraph mol, Collection<CIPStereoDescriptorIface> stereosBefore,
                                      Collection<CIPStereoDescriptorIface> stereosAfter) {
        boolean allStereoMatches = true;
        // Each descriptor before cleaning is paired with the first descriptor after cleaning that
        // has the same active parts. A descriptor with no partner is neither fixed nor counted as
        // a mismatch.
        for (CIPStereoDescriptorIface stereoBefore : stereosBefore) {
            for (CIPStereoDescriptorIface stereoAfter : stereosAfter) {
                if (equalsStereoActiveParts(stereoBefore, stereoAfter) &&
                        notRStereoActiveAtom(mol, stereoAfter.getStereoActiveParts())) {
                    fixStereo(mol, stereoBefore, stereoAfter);
                    allStereoMatches &= checkStereoForClean(stereoAfter, stereoBefore);
                    break;
                }
            }
        }
        return allStereoMatches;
    }


    /**
     * Active atom indices at or beyond the atom count are ignored. Any in-range active atom with
     * atomic number 134 excludes the descriptor.
     */
    private boolean notRStereoActiveAtom(MoleculeGraph mol, StereoActivePart[] stereoActiveParts) {
        for (StereoActivePart s : stereoActiveParts) {
            int stereoActiveAtom = s.getStereoActiveAtom();
            if (!(stereoActiveAtom < mol.getAtomCount())) {
                continue;
            }
            if (mol.getAtom(stereoActiveAtom).getAtno() == 134) {
                return false;
            }
        }
        return true;
    }

    /**
     * For tetrahedral centres, WIGGLY before and UNKNOWN after counts as a match. For cis/trans,
     * UNKNOWN before and WIGGLY after counts as a match. Otherwise the values must be equal.
     */
    private boolean checkStereoForClean(CIPStereoDescriptorIface after, CIPStereoDescriptorIface before) {
        if (after.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL) {
            if (before.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.WIGGLY
                    && after.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN) {
                return true;
            }
        } else if (after.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS) {
            if (before.getStereoValue() == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN
                    && after.getStereoValue() == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.WIGGLY) {
                return true;
            }
        }
        return after.getStereoValue() == before.getStereoValue();
    }

    /**
     * A swapped odd/even value flips the wedge, and a value that became unknown is rebuilt from
     * the value before cleaning. An unknown value before cleaning is left alone.
     */
    private void fixStereo(MoleculeGraph mol, CIPStereoDescriptorIface stereoBefore, CIPStereoDescriptorIface stereoAfter) {
        CIPStereoDescriptorIface.CIPValue stereoValueBefore = stereoBefore.getStereoValue();
        CIPStereoDescriptorIface.CIPValue stereoValueAfter = stereoAfter.getStereoValue();
        if (CIPStereoDescriptorUtil.isOdd(stereoValueBefore)) {
            if (CIPStereoDescriptorUtil.isEven(stereoValueAfter)) {
                flipWedge(mol, stereoAfter);
            } else if (CIPStereoDescriptorUtil.isUnknown(stereoValueAfter)) {
                setWedge(mol, stereoBefore);
            }
        } else if (CIPStereoDescriptorUtil.isEven(stereoValueBefore)) {
            if (CIPStereoDescriptorUtil.isOdd(stereoValueAfter)) {
                flipWedge(mol, stereoAfter);
            } else if (CIPStereoDescriptorUtil.isUnknown(stereoValueAfter)) {
                setWedge(mol, stereoBefore);
            }
        }
    }

    /**
     * Nothing changes unless some active part has exactly one ligand. Only the first such part is
     * used.
     */
    private void setWedgeOfAxialSystem(MoleculeGraph mol, CIPStereoDescriptorIface requiredStereo) {

        StereoActivePart stereoActivePart =
                getStereoActivePartWithOneLigand(requiredStereo.getStereoActiveParts());

        if (stereoActivePart == null) {
            return;
        }

        MolAtom stereoActiveAtom =
                mol.getAtom(stereoActivePart.getStereoActiveAtom());

        // bond from the stereo active atom to its single ligand
        MolBond bondToSetFlag =
                stereoActiveAtom.getBondTo(mol.getAtom(stereoActivePart.getLigands()[0]));

        // First try flag value 16 within STEREO1_MASK and recompute the axial descriptor. If it
        // differs from the required one, switch to 32 without rechecking.
        bondToSetFlag.setFlags(16, 48);

        // The stereo active atom is made the bond's first atom, so the flag set above refers to
        // the bond starting at that atom.
        setWedgeOrientation(bondToSetFlag, stereoActiveAtom);

        Collection<CIPStereoDescriptorIface> descriptors
                = CIPStereoRecognizer.calculateCIPStereoDescriptors(mol, EnumSet.of(CIPStereoDescriptorIface.CIPType.AXIAL), true);

        // The result is dereferenced directly, so a descriptor with the same active parts must be
        // present.
        CIPStereoDescriptorIface actualStereo = findSameSAPStereo(requiredStereo, descriptors);

        if (actualStereo.getStereoValue() != requiredStereo.getStereoValue()) {
            bondToSetFlag.setFlags(32, 48);
        }

    }

    private void setWedgeOrientation(MolBond bond, MolAtom firstAtomInBond) {
        if (bond.getAtom1() != firstAtomInBond) {
            bond.swap();
        }
    }

    private StereoActivePart getStereoActivePartWithOneLigand(
            StereoActivePart[] stereoActivePart) {
        for (StereoActivePart aStereoActivePart : stereoActivePart) {
            if (aStereoActivePart.getLigands().length == 1) {
                return aStereoActivePart;
            }
        }
        return null;
    }


    private static final int RINGATOM = 1;

    private static final int CHAINATOM = 2;

    private static final int TERMINALATOM = 4;

    private static final int CHAINEND = CHAINATOM | TERMINALATOM;

    private static final int STEREOATOM = 8;

    private static final int LONEATOM = 16;

    private static final int SMALLFRAG = 32;

    /**
     * The six atom-type bits, 1 through 32, combine to 63.
     */
    private static final int ATOMTYPE_MASK = 32 + 16 + STEREOATOM + TERMINALATOM + CHAINATOM + RINGATOM;

    private static final int DEGENERATE = 64;

    private static final int BRANCHSTART = 128;

    private static final int AROMATOM = 256;

    private static final int FIXED_AT_PARTIALCLEAN = 512;

    private static final int STEREO_FIXED = 1024;

    private static final int PARTIALLY_FIXED = 2048;

    private static final int LONEDBSTEREO = 4096;

    private static final int TEMPLATECAGEATOM = 8192;

    private static final int ORGANOMETALLIC = 16384;

    private static final int INTANG_FIXED = 32768;

    private static final int SPIRO = 65536;

    private static final int READY = 131072;

    private static final int LONGESTCHAIN = 262144;

    private static final int ADAMANTANE = 2097152;

    private static final int LONGESTCHAINSTART = 4194304;


    private static final int MAP_PARTIALCLEAN = 2;

    /**
     * 128 | 8 | 4 = 140.
     */
    private static final int NONRECURSETYPE = BRANCHSTART | STEREOATOM | TERMINALATOM;


    static final int SUCCESS = 0;

    private static final int COLLISION = 1;

    private static final int PARTIALCLEAN_FAILURE = 2;

    private static final int FAILURE = 3;

    /**
     * Stereo descriptors could not be kept during cleaning
     */
    private static final int STEREO_MISMATCH = 6;

    private static final int STEP_LIMIT = 4;

    private static final int BT_LIMIT = 5;

    /**
     * lookAhead limit.
     */
    // reduce cpu-time: do not allow so many recursions.
    private int levelAheadLimit = Integer.MAX_VALUE;

    private static final int DEFAULT_STEP_LIMIT = 4999;

    /**
     * maximum step limit.
     */
    // reduce cpu-time: do not process too large molecules.
    private int stepLimit = DEFAULT_STEP_LIMIT;


    private int cssr[][];

    // connection table
    // Internals of class, fields /////////////////////////////////////
    /// table with ligands
    private int ctab[][];

    private BondTable btab;

    private int bondFlags[];

    // id of the fragments (and atoms) in the molecule, needed in coincidingAtoms and postProcessRingSystem methods
    /**
     * The low 16 bits hold the fragment ID and the upper bits a stereo double bond ID, so readers
     * mask with 0xffff.
     * Only the low 16 bits of each entry hold the fragment id; every reader masks with 0xFFFF.
     */
    // last is next free ID
    /// information about ring systems, components, etc.
    private int fragID[];

    /**
     * The low 16 bits of a fragID entry hold the fragment ID, so at most 65535 is kept. Bits from
     * DB_ID_OFFSET upward are separate.
     */
    private static final int FRAGMENT_ID_MASK = 0xFFFF;

    private static final int DB_ID_OFFSET = 16;


    // the array which holds the internal angles of the molecule
    // intang[i][j] will hold the angle between bonds i and j
    /**
     * Signed angles between bonds around a shared atom, indexed by bond index pair. It is kept
     * antisymmetric.
     */
    /// internal angles
    private double intang[][];

    private BitSet ringBitset[];

    // length== b.count, TRUE if bonds[] is part of the SSSR
    private boolean isRingBond[];

    // which rings the atom is located in
    // rings an atom belongs to
    /** Contains the ring-indices for every atoms. an atom can be in none, one or more rings, in the latter case
     * the rings (or at least the digits being the corresponding ring's index in the smallest ring set) are
     * stored in this array.
     */
    private int atomInRing[][];

    // the number of common atoms of two rings
    private int commRingAtomNu[][];

    /**
     * (1.54 / 2)^2 = 0.77^2.
     */
    private static final double COLLISION_DIST_SQ = 0.5929;

    /*****************************
     * 
     * 
     *  wedge clean
     * 
     * 
     ***************************/
    /**
     * Sets the wedge according to the stereo descriptor.
     * @param mol the molecule on which the wedge will be set (must be copy of the mol on which the stereo descriptor was calculated)
     * @param expectedStereo the stereo descriptor that describes the structure
     */
    private void setWedge(MoleculeGraph mol, CIPStereoDescriptorIface expectedStereo) {
        switch (expectedStereo.getType()) {
            case ATROP:
                setWedgeOfAtropSystem(mol, expectedStereo);
                break;
            case AXIAL:
                setWedgeOfAxialSystem(mol, expectedStereo);
            default:
                break;
        }
    }

    /**
     * Sets the wedges of the atropisomer centre bonds according to the parameter descriptor.
     * @param mol the molecule on which the wedges (bond flags) will be set
     * @param expectedStereo a descriptor (must be calculated on a clone of parameter mol)
     */
    private void setWedgeOfAtropSystem(MoleculeGraph mol, CIPStereoDescriptorIface expectedStereo) {
        MolBond bondToSetFlag = determineBondToSetFlag(mol, expectedStereo);

        // Sets the first wedge value (16) within the two wedge bits (48), then reads the
        // descriptor back from the molecule. If it disagrees with the expected value, the other
        // wedge value (32) is used instead. So the right choice is found by trial rather than
        // derived from geometry.
        bondToSetFlag.setFlags(16, 48);

        // The descriptor is recalculated on mol itself, so it reflects the wedge just set.
        Collection<CIPStereoDescriptorIface> descriptors = CIPStereoRecognizer.calculateCIPStereoDescriptors(mol, EnumSet.of(CIPStereoDescriptorIface.CIPType.ATROP), true);

        // The expected descriptor comes from a clone, so it is matched by its stereo active parts
        // rather than by object identity.
        CIPStereoDescriptorIface actualStereo = findSameSAPStereo(expectedStereo, descriptors);
        if (actualStereo.getStereoValue() != expectedStereo.getStereoValue()) {
            bondToSetFlag.setFlags(32, 48);
        }
    }

    private CIPStereoDescriptorIface findSameSAPStereo(CIPStereoDescriptorIface expectedStereo, Collection<CIPStereoDescriptorIface> descriptors) {
        for (CIPStereoDescriptorIface descriptor : descriptors) {
            if (equalsStereoActiveParts(descriptor, expectedStereo)) {
                return descriptor;
            }
        }
        return null;
    }

    private MolBond determineBondToSetFlag(MoleculeGraph mol, CIPStereoDescriptorIface stereo) {
        // Only the first stereo active part is used. The wedge goes on the bond from the centre to
        // the first ligand if that bond is single or aromatic; otherwise it goes to the second
        // ligand.
        StereoActivePart sap = stereo.getStereoActiveParts()[0];
        int center = sap.getStereoActiveAtom();
        int[] ligands = sap.getLigands();
        MolBond bondToSetFlag;

        MolBond bond = mol.getAtom(center).getBondTo(mol.getAtom(ligands[0]));
        if (bond.getBondType() == BondType.SINGLE || bond.getBondType() == BondType.AROMATIC) {
            bondToSetFlag = bond;
        } else {
            bondToSetFlag = mol.getAtom(center).getBondTo(mol.getAtom(ligands[1]));
        }
        return bondToSetFlag;
    }

    /**
     * Flips the first wedge found on the ligand bonds of the stereo active parts of the descriptor.
     * The descriptor must be calculated on this molecule.
     */
    private void flipWedge(MoleculeGraph mol, CIPStereoDescriptorIface atropDescriptor) {
        for (StereoActivePart stereoActivePart : atropDescriptor.getStereoActiveParts()) {
            int stereoActiveAtom = stereoActivePart.getStereoActiveAtom();
            for (int ligand : stereoActivePart.getLigands()) {
                MolBond bond = mol.getAtom(stereoActiveAtom).getBondTo(mol.getAtom(ligand));
                // 0x30 is the same two-bit mask as 48. Only a single wedge value (16 or 32) is
                // flipped. 0 (no wedge) and 48 (both bits) are left alone, and only the first
                // wedge found is changed.
                int stereoFlags = bond.getFlags() & 0x30;
                if (stereoFlags != 0 && stereoFlags != 48) {
                    int invertedWedge = (stereoFlags == 16) ? 32 : 16;
                    bond.setFlags(invertedWedge, 48);
                    return;
                }
            }
        }
    }

    private boolean equalsStereoActiveParts(CIPStereoDescriptorIface descriptor1, CIPStereoDescriptorIface descriptor2) {
        StereoActivePart[] parts1 = descriptor1.getStereoActiveParts();
        StereoActivePart[] parts2 = descriptor2.getStereoActiveParts();
        // Descriptors with one part compare that part. Descriptors with two parts match in either
        // order, so a pair given as (A,B) equals (B,A). Parts beyond the second are not compared.
        return parts1.length == parts2.length
                && (parts1.length == 1
                ? parts1[0].equals(parts2[0])
                : (parts1[0].equals(parts2[0]) && parts1[1].equals(parts2[1])
                || parts1[0].equals(parts2[1]) && parts1[1].equals(parts2[0])));
    }

    /**
     * Takes the hold 2D coordinates of atoms and coordinate them according a 2D template
     *
     * @param m target molecule which atom would be coordinated
     * @param opts simple options (explicit hydrogens are processed at 'p','2Dalignment'=>'2'), can be use in wedge clean too
     * @param template template molecule which has coordinates
     * @param map the relation (mapping) between template and molecule. Map array length must be same length as number of atoms in template. template.getAtomCount() == map.length
     * 	map[0] must be 3 if the first target atom(according the map) has the same 2d coordinates as the 4th template atom.
     *  map[0] = -1 means there is no link to that atom.
     * 	
     * @return int 0 ok, 1 failed(e.g. atoms does not match) 
     */
    int partialClean(MoleculeGraph m, String opts, MoleculeGraph template, int[] map) {
        originalMolecule = m;
        fixedAtoms = null;
        boolean success = partialClean(originalMolecule, template, map, opts);
        return success ? 0 : 1;
    }

    /**
     * molecule will be cleaned according templates.
     * 
     * @param m input molecule can be modified during the method
     * @param opts simple options, letters are case sensitive
     * 	'2' => subsequently the hold mapped atom positions will be aligned to templates coordinate 
     *  
     * i.e. Clean2d.partialClean(m, "2", myTemplates)   
     * @param template array of templates, which will be compared against the structure
     * 	The template can contains parity information too.
     * @return int 0 ok, 1 failed
     */
    int partialClean(Molecule m, String opts, Molecule[] template) {
        originalMolecule = m;
        fixedAtoms = null;
        boolean success = partialClean((Molecule) originalMolecule, template, opts);
        return success ? 0 : 1;
    }

    /////////////////////////////////////////////////////////////
    //
    //   methods for user settings
    //
    /////////////////////////////////////////////////////////////
    /**
     * reads and sets parameters
     * @param opts
     */
    private void readOptions(String opts) {
        if (opts != null) {
            char c;
            for (int i = 0; i < opts.length(); i++) {
                c = opts.charAt(i);
                switch (c) {
                    // Forcing Clean2D to calculate coordinates with alternative method
                    case '2':
                        use2DAlignment = true;
                        break;
                    case 'E':
                        // Only a single digit is read, so "E3" gives 3. An 'E' not followed by a
                        // digit gives 1. errorLevel is static and shared by all instances.
                        if (i < opts.length() - 1) {
                            c = opts.charAt(i + 1);
                            if (c >= '0' && c <= '9') {
                                errorLevel = c - '0';
                                i++;
                                break;
                            }
                        }
                        errorLevel = 1;
                        break;
                    case 'H':
                        // 'H' implies 'w'.
                        addHydrogensToChiralAtoms = true;
                    // falls through to 'w'
                    case 'w':
                        wedgeClean = true;
                        break;
                    case 'T':

                        // 'T' may be followed by any run of the modifiers 'f', '{name}' and "off",
                        // for example "T{a.ser}f". Each modifier branch leaves i on its last
                        // character, and the increment below moves past it.
                        while (i + 1 < opts.length() ? ((c = opts.charAt(i + 1)) == 'f' || c == '{' || c == 'o') : false) {

                            if (c == 'f') {
                                //template first
                                forceTemplates = true;

                            } else if (c == '{') {
                                // i now points at '{'. The loop below leaves i on the last name
                                // character, so the closing '}' is skipped by the step at the end
                                // of the outer loop.
                                i++;
                                // start filename
                                String filenames = "";
                                while (i < opts.length() - 1 ? (c = opts.charAt(i + 1)) != '}' : false) {
                                    filenames += c;
                                    i++;
                                }
                                // Each new name is put first, so the last file given on the option
                                // line comes first in templateLocal.
                                int l = templateLocal.length;
                                String[] tmp = new String[l + 1];
                                tmp[0] = filenames;
                                System.arraycopy(templateLocal, 0, tmp, 1, l);
                                templateLocal = tmp;
                                // next filename
                                moleculeInvariants = new IntVector[templatefiles.length + templateLocal.length];

                            } else if (c == 'o' && opts.charAt(i + 2) == 'f' && opts.charAt(i + 3) == 'f') {
                                // all default templates off
                                templatefiles = new String[0];
                                cagetemplatefiles = new String[0];
                                // Together with the increment below, this consumes "off".
                                i += 2;

                            }

                            i++;
                        }

                        break;
                    case 't':
                        // "ts<digits>" sets the per-structure limit and "t<digits>" the overall
                        // limit. Digits accumulate in decimal, so "t500" gives 500. With no digits
                        // the limit becomes 0.
                        if (opts.charAt(i + 1) == 's') {
                            // To restrict cleaning to ts(timeoutStucture) milliseconds, write ts and the number in milliseconds
                            timeLimitStructure = 0;
                            i++;
                            while (i < opts.length() - 1 ? (c = opts.charAt(i + 1)) >= '0' && c <= '9' : false) {
                                int n = c - '0';
                                timeLimitStructure = timeLimitStructure * 10 + n;
                                i++;
                            }
                        } else {
                            // To restrict cleaning time to t milliseconds, write t and the release time in milliseconds
                            timeLimit = 0;
                            while (i < opts.length() - 1 ? (c = opts.charAt(i + 1)) >= '0' && c <= '9' : false) {
                                int n = c - '0';
                                timeLimit = timeLimit * 10 + n;
                                i++;
                            }
                        }
                        break;
                    case 'd':
                        if (i < opts.length() - 1) {
                            c = opts.charAt(i + 1);
                            if (c >= '0' && c <= '9') {
                                debugLevel = c - '0';
                                i++;
                                break;
                            }
                        }
                        debugLevel = 1;
                        break;
                    case 'l':
                        //levelAhead for lookahead functions
                        levelAheadLimit = 0;
                        while (i < opts.length() - 1 ? (c = opts.charAt(i + 1)) >= '0' && c <= '9' : false) {
                            int n = c - '0';
                            levelAheadLimit = levelAheadLimit * 10 + n;
                            i++;
                        }
                        // "l" with no digits, or "l0", becomes 1, so the lookahead limit is never
                        // 0.
                        if (levelAheadLimit == 0) {
                            levelAheadLimit = 1;
                        }
                        break;
                    case 'b':
                        //stepLimit
                        stepLimit = 0;
                        // "b" with no digits leaves stepLimit at 0.
                        while (i < opts.length() - 1 ? (c = opts.charAt(i + 1)) >= '0' && c <= '9' : false) {
                            int n = c - '0';
                            stepLimit = stepLimit * 10 + n;
                            i++;
                        }
                        break;
                    // p: suppress setting parity information
                    case 'p':
                        setParities = false;
                        break;
                    // reads flags of double or triple bonds instead of using the SignStereogen
                    case 'f':
                        useStereoFromFlags = true;
                        break;
                    case 'e':
                        keepCTEither = true;
                        break;
                    case 'W':
                        onlyWedgeClean = true;
                        break;
                    case 's':
                        useShortHBondLength = true;
                        break;
                    default:
                        // An unknown letter is only reported; parsing continues with the next
                        // character.
                        System.err.println(c + ": bad Clean2D option");
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////
    //
    //   private methods for templates best match search 
    //
    /////////////////////////////////////////////////////////////

    /**
     * molecule will be cleaned according templates (align and stereo clean)
     * 
     * @param m target molecule containing 2D coordinates
     * @param template template molecule being compared against the structure.
     * @param map mapping from template atom indices to target atom indices (-1: unmapped)
     * @param opts
     * @return true if cleaning succeeded
     */
    private static boolean partialClean(MoleculeGraph m, MoleculeGraph template, int[] map, String opts) {

        // map must have exactly one entry per template atom.
        if (map.length != template.getAtomCount()) {
            return false; //just check
        }
        //use Cleaner partialClean
        //original parities
        int[] parities = new int[m.getAtomCount()];
        for (int i = 0; i < parities.length; i++) {
            parities[i] = m.getParity(i);
        }

        //    Set cis/trans flags at cisTrans bonds
        for (int i = m.getBondCount() - 1; i >= 0; i--) {
            MolBond b = m.getBond(i);
            MolAtom atom1 = b.getCTAtom1();
            MolAtom atom4 = b.getCTAtom4();
            if (atom1 == null || atom4 == null) {
                continue;
            }
            // The cis/trans configuration of the current geometry is stored in the bond flags
            // under mask 448 before the atoms are moved. Other flag bits are kept.
            int stereo = m.getStereo2(b, atom1, atom4, false);
            b.setFlags(stereo, 448);
        }
        int excludedN = 0;
        // align the target molecule m to template
        for (int i = 0; i < template.getAtomCount(); i++) {
            MolAtom templateAtom = template.getAtom(i);
            int idx = map[i];
            if (idx >= 0) {
                MolAtom mAtom = m.getAtom(idx);
                mAtom.setXYZ(templateAtom.getX(), templateAtom.getY(), 0.0);
            } else {
                excludedN++;
            }
        }
        // fixed lists the target indices of mapped atoms, which Cleaner holds in place. For
        // example, map {3,-1,5} gives fixed {3,5}; with no -1 entries, map is used as is.
        int[] fixed = map;
        if (excludedN > 0) {
            int ml = map.length;
            fixed = new int[ml - excludedN];
            int n = 0;
            for (int i = 0; i < ml; i++) {
                int idx = map[i];
                if (idx >= 0) {
                    fixed[n++] = idx;
                }
            }
        }
        boolean templateHasWedge = false;
        for (int i = 0; i < template.getBondCount() && !templateHasWedge; i++) {
            MolBond b = template.getBond(i);
            templateHasWedge = (b.getFlags() & 0x30) != 0;
        }
        // If the template carries any wedge, all target wedges are cleared so that only wedges
        // copied from the template remain.
        if (templateHasWedge) {
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond mBond = m.getBond(i);
                mBond.setFlags(0, 48);
            }
        }
        boolean success = Cleaner.partialClean(m, 2, fixed, (opts == null ? "p" : opts + "p"));
        // Wedges are copied only from 2D templates, and only for bonds whose two atoms are both
        // mapped.
        if (templateHasWedge && template.getDim() == 2) {
            BondTable targetBtab = null;
            int bc = template.getBondCount();
            for (int i = 0; i < bc; i++) {
                MolBond templateBond = template.getBond(i);
                if ((templateBond.getFlags() & 0x30) != 0) {
                    MolAtom atom1 = templateBond.getAtom1();
                    MolAtom atom2 = templateBond.getAtom2();
                    int atom1Index = template.indexOf(atom1);
                    int atom2Index = template.indexOf(atom2);
                    int targetIdx1 = map[atom1Index];
                    int targetIdx2 = map[atom2Index];
                    if (targetIdx1 >= 0 && targetIdx2 >= 0) {
                        if (targetBtab == null) {
                            targetBtab = m.getBondTable();
                        }
                        MolBond tb = m.getBond(targetBtab.getBondIndex(targetIdx1, targetIdx2));
                        // The target bond is turned so its first atom corresponds to the template
                        // bond's first atom, because a wedge's meaning depends on the bond's
                        // direction.
                        if (m.indexOf(tb.getAtom1()) != targetIdx1) {
                            tb.swap();
                        }
                        tb.setFlags(templateBond.getFlags() & 0x30, 48);
                    }
                }
            }
        }
        // A partial parity result is logged, not treated as a failure.
        if (!m.setParity(parities)) {
            LOGGER.warning("Partial parity information is applied.");
        }
        CleanUtil.arrangeComponents(m, false);
        CleanUtil.arrangeDataSgroupData(m);
        CleanUtil.arrangeSgBrackets(m);
        return success;
    }

    /**
     * template search returns with the first found template
     * m contains 2D coordinates
     *
     * @param m target molecule containing 2D coordinates
     * @param template array of templates, which will be compared against the structure.
     * @param opts
     * @return true if a matching template was applied successfully
     */
    private boolean partialClean(Molecule m, Molecule[] template, String opts) {
        // Only the first template hit that passes both the ring check and the cis/trans check is
        // applied. Its result is returned even if cleaning fails, and later templates are not
        // tried.
        BitSet smallRingBond = getSmallringBondSet(m);
        int l = template.length;
        // Charges are ignored when matching templates.
        SssSearchOptions options = new SssSearchOptions.Builder().chargeMatching(false).build();
        SubstructureSearch sss = new SubstructureSearch(options);
        sss.setTarget(m);
        for (int i = 0; i < l; i++) {
            Molecule query = template[i];
            // Templates that are not 2D or have no bonds are skipped.
            if (query.getDim() == 2 && query.getBondCount() > 0) {
                sss.setQuery(query);
                while (sss.hasNextHit()) {
                    int[] map = sss.nextHit();
                    if (ringToRingCorrespondance(m, query, map)) {
                        if (cisTransInformationCheck(m, query, map, smallRingBond)) {
                            return Cleaner.partialClean(m, query, map, opts);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks that the match is a ring-ring to ring-ring match.
     *
     * @param m molecule containing 2D coordinates
     * @param query query query match (hint: the coordinations of query atoms are not use)
     * @param map the map
     * @return boolean
     */
    private static boolean ringToRingCorrespondance(Molecule m, Molecule query, int[] map) {
        //if map has no bond correspondance, invMap's elements has value -1
        int[] invMap = new int[m.getAtomCount()];
        Arrays.fill(invMap, -1);
        for (int i = 0; i < map.length; i++) {
            int tIdx = map[i]; // the translated index
            invMap[tIdx] = i;
        }
        BondTable btab = query.getBondTable();
        int[][] sssr = m.getSSSR();
        int h, n, th, tn; //head,next, indices
        int l = sssr.length, rl, tbidx; // ring...count, tranlatedBond...
        int ml = map.length;

        BitSet sssrBondSetT = query.getSSSRBondSet();
        // Every target SSSR ring bond with both ends mapped must correspond to a ring bond of the
        // query. Target chain bonds are not checked.
        for (int i = 0; i < l; i++) {
            int[] r = sssr[i];
            rl = r.length;
            // ring-ring condition
            for (int j = 0; j < rl; j++) {
                h = r[j];
                n = r[(j + 1) % rl];

                if (h < ml && n < ml) {
                    th = invMap[h];
                    tn = invMap[n];

                    if (th >= 0 && tn >= 0) {
                        // translated
                        tbidx = btab.getBondIndex(th, tn);
                        if (!sssrBondSetT.get(tbidx)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;

    }

    //////////////////////////////////////////////////////////////
    //
    //   private methods for main cleaning 
    //
    /////////////////////////////////////////////////////////////
    private int cleanMoleculeStructure() {
        if (debugLevel > 3) {
            try {
                if (!exporter.isInitialized()) {
                    exporter.setFileAndOptions("save.mrv", "mrv:S");
                }
            } catch (IOException ignored) {
            }
        }
        // The wedge-only mode changes no coordinates and returns 0 on success or 3 on failure.
        if (onlyWedgeClean) {
            return originalMolecule.stereoClean() ? 0 : 3;
        }
        timeStart = System.currentTimeMillis();
        molCount++;

        int structureSuccess = 0;
        MoleculeGraph moleculeForClean = cloneAndInitialize(originalMolecule);         //clone
        // An empty molecule returns 0 at once, before the dimension is set.
        if (moleculeForClean.getAtomCount() == 0) {
            return structureSuccess;
        }

        MolAtom[] clonedAndCleanedAtoms = moleculeForClean.getAtomArray();             //cloned and cleaned molecule atom array
        // Fake bonds are left out, so only bonds of the original molecule are written back.
        MolBond[] clonedAndCleanedBonds = getClonesOfBondsInOriginalMolecule(moleculeForClean.getBondArray());  //and bond array to detect parities
        int[] atomFlags = new int[clonedAndCleanedAtoms.length];                              // atommflags (A6 atoms or substitute atoms that has no template)

        boolean hasMulticenterSG = false;
        if (originalMolecule instanceof Molecule) {
            Molecule m = (Molecule) originalMolecule;                                         // may have Sgroups
            hasMulticenterSG = hasMulticentSGroup(null, m);
        }

        // clean all fragments of the molecule with cleanFragment method.
        int success;
        MoleculeGraph[] mols = moleculeForClean.findBasicFrags(Molecule.class);         // all molecule fragments
        int fragCount = mols.length;
        boolean arrangeMolecules = !partialCleanForMolecules;                               // divide new fragments
        int startAtomCount = 0;
        for (int s = 0; s < fragCount; s++) {
            success = 0;
            MoleculeGraph frag = mols[s];                                               // fragment
            if (debugLevel > 0) {
                System.err.println(s + ". FRAGMENT atoms " + frag.getAtomCount());
            }

            int ac = frag.getAtomCount();
            int[] fragAtomFlags = new int[ac];                                          // flags of atoms of the actual fragment
            success = cleanFragment(frag, fragAtomFlags);
            if (debugLevel > 1) {
                System.err.println("cleanFragment " + ((success == 0) ? "success" : (success == 2) ? "PARTIALCLEAN_FAILURE" : ((success == 3) ? "FAILURE" : "???")));
            }

            // A fragment result of 2 or 3 gives 3; anything else gives 0. The value is reassigned
            // for each fragment.
            structureSuccess = ((success == 3) ? 3 : (success == 2) ? 3 : 0);
            // atomFlags grows when needed, and each fragment's flags are placed at its running
            // atom offset.
            if (atomFlags.length < startAtomCount + ac) {
                int[] tmp = new int[startAtomCount + ac];
                System.arraycopy(atomFlags, 0, tmp, 0, atomFlags.length);
                atomFlags = tmp;
            }
            System.arraycopy(fragAtomFlags, 0, atomFlags, startAtomCount, ac);
            startAtomCount += frag.getAtomCount();
        }

        // Coordinates are written back here because the arrangement steps below work on
        // originalMolecule.
        writeCoordsandBonds(clonedAndCleanedAtoms, clonedAndCleanedBonds, originalMolecule);

        // writeCoordsandBonds saved the preliminary clean structure to the original molecule

        bondCrossArrangement(originalMolecule, atomFlags);                                     // arrange bond cross the molecule
        // fragments at the same place:
        arrangeMolecules = fragsAtTheSamePlace(mols) ? true : arrangeMolecules;                // divide new fragments

        if (!partialCleanForMolecules && hasMulticenterSG && !arrangeMultiCenter(originalMolecule)) {    // arrange multicenter Sgroups, if present
            structureSuccess = 3;
        }

        // cleanReaction
        fragCount = mols.length;
        // With multicenter Sgroups, fragments are counted on a copy of the union graph instead of
        // using the earlier fragment list.
        if (hasMulticenterSG) {
            // if Sgroups exist, determine the number of the fragments the hard way
            Molecule mol = new Molecule();
            MoleculeGraph umol = originalMolecule.getGraphUnion();
            umol.clonecopy(mol);
            fragCount = mol.findFrags(Molecule.class, 1).length;
        }
        if (fragCount > 1) {
            // Salt arrangement applies to reactions, including an RgMolecule whose root is a
            // reaction.
            boolean reaction = originalMolecule instanceof RxnMolecule;            // divide new fragments
            if (!reaction) {
                if (originalMolecule instanceof RgMolecule) {
                    RgMolecule m = (RgMolecule) originalMolecule;
                    Object r = m.getRoot();
                    if (r instanceof RxnMolecule) {
                        reaction = true;
                    }
                }
            }
            if (reaction) {
                arrangeSaltMolecules(originalMolecule);
            }                             // arrange salt (disconnected) parts for reactions
            if (arrangeMolecules) {
                // Fake bonds are added back so that components joined by them are arranged as one.
                // If arrangeComponents fails, the fragments are arranged individually.
                MoleculeGraph moleculeWithFakeBonds = restoreFakeBonds();
                if (!CleanUtil.arrangeComponents(moleculeWithFakeBonds, false)) {
                    MoleculeGraph ORIGUnion = moleculeWithFakeBonds.getGraphUnion();
                    MoleculeGraph[] frags = ORIGUnion.findFrags(SelectionMolecule.class, 1);
                    CleanUtil.arrangeMolecules(frags, 2, -1);
                }
                // under normal conditions moleculeWithFakeBonds == originalMolecule
                setCoordinatesInOriginalMolecule(moleculeWithFakeBonds);
            }
        }
        CleanUtil.arrangeDataSgroupData(originalMolecule);
        CleanUtil.arrangeSgBrackets(originalMolecule);
        originalMolecule.setDim(2);

        if (debugLevel > 1) {
            System.err.println("cleanStructure end");
            if (debugLevel > 3 && exporter != null) {
                try {
                    exporter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return structureSuccess;
    }

    /**
     * If molecule differ from originalMolecule, 2d cordinates are translated to originalMolecule
     * @param moleculeWithFakeBonds 
     */
    private void setCoordinatesInOriginalMolecule(MoleculeGraph moleculeWithFakeBonds) {
        // Nothing to copy when no fake bonds were added. Otherwise coordinates are copied by atom
        // index, which relies on the clone keeping atom order and adding only bonds.
        if (moleculeWithFakeBonds != originalMolecule) {
            MolAtom[] fakeMolAtomArray = moleculeWithFakeBonds.getAtomArray();
            MolAtom[] originalAtomArray = originalMolecule.getAtomArray();
            for (int i = 0; i < fakeMolAtomArray.length; i++) {
                originalAtomArray[i].setLocation(fakeMolAtomArray[i].getLocation());
            }
        }
    }

    /**
     * get a molecule which contains the fake bonds if fakeBonds not empty. Otherwise return the originalMolecule.
     * @return the molecule with the fake bonds, or the originalMolecule
     */
    private MoleculeGraph restoreFakeBonds() {
        // The clone is made only when fake bonds exist, so an empty list returns the original
        // object itself.
        if (fakeBonds.isEmpty()) {
            return originalMolecule;
        } else {
            MoleculeGraph moleculeWithFakeBonds = originalMolecule.clone();
            for (CommutativePair<Integer> fakeBond : fakeBonds) {
                MolBond bond = new MolBond(moleculeWithFakeBonds.getAtom(fakeBond.left()), moleculeWithFakeBonds.getAtom(fakeBond.right()));
                moleculeWithFakeBonds.add(bond);
            }
            return moleculeWithFakeBonds;
        }
    }

    /**
     * Returns the given bonds except the fake bonds.
     * @param clonedAndCleanedBonds
     * @return the bonds that are not fake bonds
     */
    private MolBond[] getClonesOfBondsInOriginalMolecule(MolBond[] clonedAndCleanedBonds) {
        ArrayList<MolBond> result = new ArrayList<>();
        for (MolBond b : clonedAndCleanedBonds) {
            MoleculeGraph mg = b.getParent();
            // Bonds are matched as unordered atom-index pairs, so bond direction does not affect
            // the fake-bond test.
            CommutativePair<Integer> p = new CommutativePair<>(mg.indexOf(b.getAtom1()), mg.indexOf(b.getAtom2()));
            if (!fakeBonds.contains(p)) {
                result.add(b);
            }
        }
        return result.toArray(new MolBond[]{});
    }

    /**
     * Generates 2D coordiantes for a fragment
     *
     * @param molfrag the fragment to be cleaned
     * @param atomFlags the flags of the atoms in the fragment
     * @return error value:
     * 0 - no error
     * 2 - the fixed atoms are in different fragments in a partial clean
     * 3 - the clean failed
     */
    private int cleanFragment(MoleculeGraph molfrag, int[] atomFlags) {
        if (molfrag.getAtomCount() < 2) {
            return 0;
        }
        // A one-element array, so calcRingCoordinates can switch alignment off for this method.
        boolean[] alignFragment = new boolean[1];
        alignFragment[0] = !use2DAlignment;
        DPoint3 fragmentCenter = calculateFieldsForFragment(molfrag);
        final int[] fixedIdxes = getAndSetFixedIdxes(molfrag); // only for one fragment
        DPoint3 fixedAtomCenterOfMass = calculateFixedAtomCM(molfrag, fixedIdxes);

        int ac = molfrag.getAtomCount();
        // When every atom is fixed, the coordinates are kept and only flattened.
        if ((fixedIdxes != null) && (fixedIdxes.length == ac)) {
            setZ(molfrag, 0.0);
            return 0;
        }

        boolean oneAtomFixed = (fixedIdxes != null) && (fixedIdxes.length == 1);
        DPoint3 fCoords = null;
        if (oneAtomFixed) {
            MolAtom fixedAtom = molfrag.getAtom(fixedIdxes[0]);
            fCoords = fixedAtom.getLocation();
            fixedAtom.setZ(0.0);
        }
        // Only two or more fixed atoms give a partial clean. A single fixed atom is moved back by
        // the translation in postProcessAlignment.
        partialClean = (fixedIdxes != null) && (fixedIdxes.length > 1);

        if (debugLevel > 0) {
            System.err.println("The fragment needs partialClean " + partialClean);
        }

        if (getFragCount(molfrag, fixedIdxes) > 1) {
            if (debugLevel > 0) {
                System.err.println("The fixed indexes are located in more than one fragment");
            }
            setZ(molfrag, 0.0);
            return 2;
        }
        if (partialClean) {
            alignFragment[0] = false;
        }

        MoleculeGraph frag_noH = molfrag;

        // In a partial clean hydrogens are kept, so the fixed indexes still address molfrag. cssr,
        // ctab and btab keep the values set for molfrag in calculateFieldsForFragment.
        if (!partialClean) {
            frag_noH = removeTerminalHydrogens(molfrag);
            ctab = frag_noH.getCtab();
            btab = frag_noH.getBondTable();
            cssr = frag_noH.getCSSR();
        }

        if (!CleanUtil.removeCTflagFromSmallRings(frag_noH)) {
            System.err.println("Warning: TRANS ring bond in ring smaller than size 8. Stereo property is removed. ");
        }

        int bc = frag_noH.getBondCount();
        ac = frag_noH.getAtomCount();

        // Two values per atom, restored when the fixed atoms collide in setFixedAtomsToFlags.
        double[] saved_coords = new double[ac * 2];
        saveCoordinates(frag_noH, saved_coords);

        int[] atomFlags_frag = new int[ac];

        int rl = cssr.length;
        ringBitset = new BitSet[rl];
        atomInRing = new int[ac][];
        commRingAtomNu = new int[rl][rl];
        isRingBond = new boolean[bc];
        Clean2D.setupRingInfo(cssr, frag_noH, null, ringBitset, atomFlags_frag, atomInRing, commRingAtomNu, btab, isRingBond);

        frag_noH.setDim(2);

        // Quadratic in the bond count: 1000 bonds need 1,000,000 doubles, about 8 MB.
        intang = new double[bc][bc];
        fragID = new int[frag_noH.getAtomCount() + 1];
        // One slot longer than the atom count; the last slot starts at 1.
        fragID[fragID.length - 1]++;

        boolean molCleaned = calcInitialGeometry(frag_noH, alignFragment, stepLimit, saved_coords, atomFlags_frag);

        if (!frag_noH.equals(molfrag)) {

            atomFlags_frag = addRemovedHydrogens(molfrag, atomFlags, bondFlags, frag_noH, atomFlags_frag);
        }

        // Clears the z markers, 5.0 on removed hydrogens and 2.0 after addRemovedHydrogens, on the
        // success and the failure path alike.
        setZ(molfrag, 0.0);

        if (!molCleaned) {
            logError(frag_noH);
            // The atom flags are handed back even when the clean fails.
            System.arraycopy(atomFlags_frag, 0, atomFlags, 0, atomFlags_frag.length);
            return 3;
        }

        postProcessAlignment(molfrag, alignFragment, fixedIdxes, oneAtomFixed, fCoords, atomFlags_frag, fragmentCenter, fixedAtomCenterOfMass);

        postProcessStereo(molfrag, atomFlags_frag);

        System.arraycopy(atomFlags_frag, 0, atomFlags, 0, atomFlags_frag.length);

        return 0;
    }

    private DPoint3 calculateFixedAtomCM(MoleculeGraph molfrag, final int[] fixedIdxes) {
        DPoint3 fixedAtomCenterOfMass = null;
        if (fixedIdxes != null && fixedIdxes.length >= 1) {
            fixedAtomCenterOfMass = new DPoint3();
            for (int atomIdx : fixedIdxes) {
                fixedAtomCenterOfMass.add(molfrag.getAtom(atomIdx).getLocation());
            }
            // Mean of the fixed atom locations, e.g. (0,0) and (2,0) give (1,0). z is zeroed, so
            // the distance check compares x and y only.
            fixedAtomCenterOfMass.scale(1.0 / fixedIdxes.length);
            fixedAtomCenterOfMass.z = 0.0;
        }
        return fixedAtomCenterOfMass;
    }

    private void logError(MoleculeGraph frag_noH) {
        if (errorLevel == 1 || debugLevel > 0) {
            java.lang.System.err.println("Geometry calculation failure");
            if (debugLevel > 0) {
                saveMoleculeToFile(frag_noH, false, "clean_fail_" + molCount + ".mrv");
            }
        }
    }

    /**
     * Order matters. The fragment is oriented first, then moved back to its original center. A
     * single fixed atom is moved back to its own x and y last, so that step overrides the
     * centering.
     */
    private void postProcessAlignment(MoleculeGraph molfrag, boolean[] alignFragment, final int[] fixedIdxes, boolean oneAtomFixed, DPoint3 fCoords, int[] atomFlags_frag, DPoint3 fragmentCenter, DPoint3 fixedAtomCenterOfMass) {
        if (alignFragment[0]) {
            orientMolecule(molfrag, ctab, btab, atomFlags_frag, fragID, cssr, atomInRing);
        }
        // Equivalent to translating unless this is a partial clean whose fixed atoms' center moved
        // by at most 0.308.
        if (!partialClean || (partialClean && fixedAtomCenterOfMassDiffers(fixedAtomCenterOfMass, molfrag, fixedIdxes))) {
            translateToCenter(fragmentCenter, molfrag);
        }
        if (oneAtomFixed) {
            CTransform3D transform = new CTransform3D();
            DPoint3 fixedLocation = molfrag.getAtom(fixedIdxes[0]).getLocation();
            transform.setTranslation(fCoords.x - fixedLocation.x, fCoords.y - fixedLocation.y, 0.0);
            molfrag.transform(transform);
        }
    }

    private boolean fixedAtomCenterOfMassDiffers(DPoint3 fixedAtomCenterOfMass, MoleculeGraph molfrag, final int[] fixedIdxes) {
        if (fixedAtomCenterOfMass == null) {
            return false;
        }
        DPoint3 fixedCM = calculateFixedAtomCM(molfrag, fixedIdxes);
        return fixedAtomCenterOfMass.distance(fixedCM) > 0.308;
    }

    private void postProcessStereo(MoleculeGraph molfrag, int[] atomFlags_frag) {
        if (setParities) {
            molfrag.setDim(2);
            if (!setParityFromFlags(molfrag, !wedgeClean)) {
                if (errorLevel == 1) {
                    System.err.println("setParity error");
                }
            }
        }
        // Runs after the parities are set from the flags.
        removeCTStereo(molfrag, 192);

        if (!keepCTEither) {
            removeSuperfluousCisTransBonds(atomFlags_frag, molfrag);
            CleanUtil.setCTWigglyBond(molfrag);
        }
    }

    private DPoint3 calculateFieldsForFragment(MoleculeGraph molfrag) {
        timeStartStructure = System.currentTimeMillis();

        cssr = molfrag.getCSSR();
        ctab = molfrag.getCtab();
        btab = molfrag.getBondTable();

        DPoint3 fragmentCenter = null;
        boolean dimGreater2 = isMoleculeNot0Dimension(molfrag);
        if (dimGreater2) {
            // fragmentCenter stays null when isMoleculeNot0Dimension is false.
            fragmentCenter = molfrag.calcCenter();
        }

        bondFlags = null;
        if (!useStereoFromFlags) {
            // Stereo is read from the input coordinates before setZ flattens them below.
            bondFlags = storeStereoInFlags(molfrag, cssr, btab, dimGreater2, partialClean, addHydrogensToChiralAtoms);
        }

        setZ(molfrag, 0.0);
        return fragmentCenter;
    }

    private int[] addRemovedHydrogens(MoleculeGraph molfrag, int[] atomFlags, int[] bondFlags, MoleculeGraph frag_noH, int[] atomFlags_frag) {
        if (debugLevel > 2) {
            System.err.println("EXPLICIT H in the molecule (atomcount " + molfrag.getAtomCount() + ")");
        }

        setBondFlags(bondFlags, molfrag);
        setNonHCoordinates(frag_noH, molfrag);

        ctab = molfrag.getCtab();
        btab = molfrag.getBondTable();
        cssr = molfrag.getCSSR();

        int rl = cssr.length;
        int bc = molfrag.getBondCount();
        int ac = molfrag.getAtomCount();

        atomInRing = new int[ac][];

        int[] newfragID = new int[ac + 1];
        transformAtomFlagsAndIDs(atomFlags, atomFlags_frag, newfragID, fragID, molfrag);

        atomFlags_frag = atomFlags;
        fragID = newfragID;

        isRingBond = new boolean[bc];
        ringBitset = new BitSet[rl];
        // With null atomFlags and commRingAtomNu, only ringBitset, atomInRing and isRingBond are
        // rebuilt for the graph with hydrogens.
        Clean2D.setupRingInfo(cssr, molfrag, null, ringBitset, null, atomInRing, (int[][]) null, btab, isRingBond);

        intang = new double[bc][bc];

        generateInternalAngleForFixedLigands(molfrag);

        double hBondLength = (useShortHBondLength ? 1.0 : 1.54);
        HydrogenCleaner.clean(molfrag, hBondLength);


        for (MolAtom atom : molfrag.getAtomArray()) {
            // Every atom keeps z 2.0 until cleanFragment resets it to 0.
            atom.setZ(2.0);
        }
        return atomFlags_frag;
    }

    /**
     * Clears the cis/trans flags of the bonds flagged 192 whose both
     * end atoms carry the atom flag 256.
     *
     * @param atomFlags the atom flags of the fragment
     * @param m the molecule graph of the fragment
     **/
    private static void removeSuperfluousCisTransBonds(int[] atomFlags, MoleculeGraph m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond bond = m.getBond(i);
            // 0x1c0 is 448, bits 6 to 8; 192 (0xc0) is one value of that field.
            int stereo = (bond.getFlags() & 0x1c0);
            if (stereo == 192) {
                int atomIdx1 = m.indexOf(bond.getAtom1());
                int atomIdx2 = m.indexOf(bond.getAtom2());
                if (((atomFlags[atomIdx1] & 0x100) == 256) && (((atomFlags[atomIdx2] & 0x100) == 256))) {
                    bond.setFlags(0, 448);
                }
            }
        }
    }

    private static MoleculeGraph removeTerminalHydrogens(MoleculeGraph m) {
        Molecule m_noH = new Molecule();

        m.clonecopy(m_noH);

        int removeFlags = -163;
        boolean hremoved = false;
        int ac = m_noH.getAtomCount();

        // Bond counts are taken before any removal. With the live count checked below, only the
        // higher-indexed hydrogen of H-H is removed, so the fragment keeps one atom.
        int[] bondc = new int[ac];
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom atom = m_noH.getAtom(i);
            bondc[i] = atom.getBondCount();
        }

        // Walking from the last index down means removing atom i never shifts an index still to be
        // visited, so i addresses the same atom in m and in m_noH.
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom atom = m_noH.getAtom(i);
            if (atom.getAtno() == 1 && bondc[i] == 1 && atom.getBondCount() == 1) {
                int dbs = 0;
                MolBond dbsb = null;
                MolAtom ligand = atom.getLigand(0);

                int ligandBondCount = ligand.getBondCount();
                for (int j = 0; j < ligandBondCount; j++) {
                    MolBond bond = ligand.getBond(j);
                    int type = bond.getType();
                    if (type == 2) {
                        dbs = (bond.getFlags() & 0x1c0);
                        if ((dbs == 128 || dbs == 64)
                                && (bond.getCTAtom1() == atom || bond.getCTAtom4() == atom)) {
                            // Swaps 128 and 64 (0x80 ^ 0xc0 = 0x40, 0x40 ^ 0xc0 = 0x80) when the
                            // removed hydrogen is a reference atom of the double bond; other
                            // values are written back unchanged.
                            dbs = (dbs & 0xc0) ^ 0xc0;
                        }
                        // Only the last double bond of the ligand is remembered and rewritten.
                        dbsb = bond;
                    }
                }
                if (!(m_noH.getAtom(i) instanceof LeavingGroupAtom)) {
                    m_noH.removeAtom(i, removeFlags);
                }
                // The removed hydrogen is marked with z 5.0 in the input graph. setNonHCoordinates
                // skips exactly these atoms, so the other atoms of m must keep the same order as
                // the atoms of m_noH.
                m.getAtom(i).setZ(5.0);
                hremoved = true;
                if (dbsb != null && dbs != 0) {
                    // 448 is 0x1c0, so only that three-bit field of the flags is replaced.
                    dbsb.setFlags(dbs, 448);
                }
            }
        }
        // When no hydrogen was removed, the input graph itself is returned. cleanFragment tests
        // this with equals to decide whether hydrogens are added back.
        return hremoved ? m_noH : m;
    }

    private static void setNonHCoordinates(MoleculeGraph from, MoleculeGraph to) {
        int ac = to.getAtomCount();
        int n = 0;

        for (int i = 0; i < ac; i++) {
            MolAtom a = to.getAtom(i);
            // The n-th atom of to without the 5.0 marker takes the location of the n-th atom of
            // from.
            if (a.getZ() != 5.0) {
                MolAtom a_from = from.getAtom(n++);
                a.setLocation(a_from.getLocation());
            }
        }
    }

    private static void setupRingInfo(int[][] cssr, MoleculeGraph m, int[] minRS, BitSet[] ringBitset, int[] atomFlags,
                                      int[][] atomInRing, int[][] commRingAtomNu, BondTable btab, boolean[] isRingBond) {
        MoleculeGraph aromm = m.clone();
        // Aromaticity is read from an aromatized clone, so m itself is not aromatized.
        aromm.aromatize();
        int ac = m.getAtomCount();

        int[] atomInRl = new int[atomInRing.length];
        // Each row first gets room for every ring, the most rings one atom can be in, and is
        // trimmed below.
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            int[] tmp = new int[cssr.length];
            atomInRing[i] = tmp;
        }

        // calculating which ring the atom belongs to
        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] ring = cssr[i];
            BitSet ringSet = null;
            if (ringBitset != null) {
                ringSet = new BitSet(ac);
            }
            for (int j = ring.length - 1; j >= 0; j--) {
                int idx = ring[j];
                if (ringBitset != null) {
                    ringSet.set(idx);
                }
                if (atomFlags != null) {
                    // Bit 1 marks a ring atom; 256 is added when the atom is aromatic in the
                    // clone.
                    atomFlags[idx] |= 1;
                    atomFlags[idx] |= (isAromatic(aromm.getAtom(idx)) ? 256 : 0);
                }
                atomInRing[idx][atomInRl[idx]++] = i;
            }
            if (ringBitset != null) {
                ringBitset[i] = ringSet;
            }
        }

        // trim the rows of atomInRing to the number of rings found
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            int rl = atomInRl[i];
            int[] tmp = new int[rl];
            System.arraycopy(atomInRing[i], 0, tmp, 0, rl);
            atomInRing[i] = tmp;
        }

        if (ringBitset != null && commRingAtomNu != null) {
            // calculating number of common atoms of any two rings
            for (int i = cssr.length - 1; i >= 0; i--) {
                BitSet s1 = ringBitset[i];
                for (int j = i - 1; j >= 0; j--) {
                    // Cloned so that the and below does not change ringBitset[j].
                    BitSet s2 = (BitSet) ringBitset[j].clone();
                    s2.and(s1);
                    int commonCount = s2.cardinality();
                    int[] commRow = commRingAtomNu[i];
                    // Only pairs with j < i are computed and mirrored; the diagonal stays 0.
                    commRingAtomNu[j][i] = commonCount;
                    commRow[j] = commonCount;
                }
            }

        }

        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] ring = cssr[i];
            int ringSize = ring.length;
            for (int j = ringSize - 1; j >= 0; j--) {
                int from = ring[j];
                // Consecutive ring atoms form a bond, and the modulo closes the ring: in a ring of
                // 6, j = 5 pairs with j = 0. This needs cssr to list ring atoms in ring order.
                int next = ring[(j + 1) % ringSize];
                int bondIdx = btab.getBondIndex(from, next);
                isRingBond[bondIdx] = true;
                if (minRS != null) {
                    // 0 means unset; otherwise the smallest ring containing the bond wins.
                    if (minRS[bondIdx] == 0 || minRS[bondIdx] > ringSize) {
                        minRS[bondIdx] = ringSize;
                    }
                }
            }
        }
    }

    private boolean calcInitialGeometry(MoleculeGraph m, boolean[] align, int step_limit, double[] saved_coords,
                                        int[] atomFlags) {
        if (oneAtomMolecule(m)) {
            return true;
        }

        int ac = m.getAtomCount();

        step_limit = tuneStepLimit(step_limit, ac);

        if (!setFixedAtomsToFlags(m, saved_coords, atomFlags)) return false;

        setTerminalAtoms(m, atomFlags, fragID);

        int[][] shortestPath = new int[ac][];
        int[][] prevIdx = new int[ac][];

        int[] longestChainIdx = setLongestChain(atomFlags, ctab, shortestPath, prevIdx);
        setAtomTypes(m, atomFlags, ctab, fragID);

        setDegenerateFlags(m, ctab, atomFlags);

        if (!setCoordinatesForRings(m, align, atomFlags)) return false;

        if (Clean2D.timeLimit(timeStart, timeLimit, timeStartStructure, timeLimitStructure)) return false;

        if (debugLevel > 5) {
            java.lang.System.err.println(atomFlags2String(atomFlags, fragID));
        }

        calculateInternalAngles(m, atomFlags, longestChainIdx);

        // On timeout, coordinates are still generated without backtracking, but false reports the
        // clean as failed.
        if (Clean2D.timeLimit(timeStart, timeLimit, timeStartStructure, timeLimitStructure)) {
            if (debugLevel > 0) {
                java.lang.System.err.println("Time limit reached. Set coordinates without backtrack.");
            }
            generateCoordinates(m, atomFlags, 0, 0, 0L, 0L, 0L, 0L, 0.0, (int[][]) null, (int[][]) null);
            return false;
        }

        generateCoordinates(m, atomFlags, levelAheadLimit, step_limit, timeStart, timeLimit, timeStartStructure, timeLimitStructure, 0.5929, shortestPath, prevIdx);

        return resolveCollision(m, step_limit, atomFlags);

    }

private static int tuneStepLimit(int step_limit, int ac) {
    // Only the default 4999 is scaled by atom count: below 50 atoms 4999, below 100 2499, below
    // 200 1249, below 400 624, else 100. Any other value passes unchanged.
    if (step_limit == 4999) {
        if (ac < 50) {
            step_limit = 4999;
        } else {
            if (ac < 100) {
                step_limit = 2499;
            } else {
                if (ac < 200) {
                    step_limit = 1249;
                } else {
                    if (ac < 400) {
                        step_limit = 624;
                    } else {
                        step_limit = 100;
                    }
                }
            }
        }
    }
    return step_limit;
}

    private void calculateInternalAngles(MoleculeGraph m, int[] atomFlags, int[] longestChainIdx) {
        setStereoAtomIntAng(m, atomFlags);

        fixLongestChainInternalAngleToTrans(longestChainIdx, m, atomFlags);

        fixChainInternalAngles(m, atomFlags);

        fixIntAngForRestAtoms(m, atomFlags);

        if (partialClean) {
            generateInternalAngleForFixedLigands(m);
            generateIntangAtPartialClean(m, atomFlags);
        }
    }

    private boolean resolveCollision(MoleculeGraph m, int step_limit, int[] atomFlags) {
        // A step limit of 0 or less skips collision correction and counts as success.
        if (step_limit <= 0) return true;
        else {
            correctCoordsForOptimization(m, atomFlags, 0.2635111111111111);

            // if atoms still collapse, the coordinates are generated again without backtrack
            if (Clean2D.checkMolCollapsion(m, atomFlags)) {
                if (debugLevel > 0) {
                    java.lang.System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
                }
                // Same fallback as on timeout: the atoms get coordinates, but the result is a
                // failure.
                generateCoordinates(m, atomFlags, 0, 0, 0L, 0L, 0L, 0L, 0.0, (int[][]) null, (int[][]) null);
                return false;
            }
            return true;
        }
    }

    private boolean setCoordinatesForRings(MoleculeGraph m, boolean[] align, int[] atomFlags) {
        boolean success = true;
        if (cssr.length > 0) {
            if (partialClean) {
                setZ(m, 0.0);
                success = fixPartialRingCoordinates(m, atomFlags);
                fixFixedAtoms(m, atomFlags);
            } else {
                success = calcRingCoordinates(m, atomFlags, align);
            }
        }
        return success;
    }

private boolean setFixedAtomsToFlags(MoleculeGraph m, double[] saved_coords, int[] atomFlags) {
    if ((fixedAtoms != null) && (fixedAtoms.length > 0)) {
        if (!setFixFlag(m, atomFlags)) {
            if (debugLevel > 1) {
                System.err.println("Collision of fixed atoms!");
            }
            restoreCoordinates(m, saved_coords);
            return false;
        }
    }
    return true;
}

private static boolean oneAtomMolecule(MoleculeGraph m) {
    if (m.getAtomCount() < 2) {
        // z 2.0 is the value generateInternalAngleForFixedLigands looks for.
        m.getAtom(0).setZ(2.0);
        return true;
    }
    return false;
}

    private void generateInternalAngleForFixedLigands(MoleculeGraph m) {
        // the internal angles around atoms with z == 2 are taken from their coordinates
        int ac = m.getAtomCount();

        for (int i = 0; i < ac; i++) {
            // Internal angles around these atoms are taken from their present coordinates.
            if (m.getAtom(i).getZ() == 2.0) {
                coordinate2IntAng(i, ctab[i], btab, m, intang);
            }
        }
    }

    private void generateIntangAtPartialClean(MoleculeGraph m, int[] atomFlags) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            int[] neighbors = ctab[i];

            if ((atomFlags[i] & 0x200) != 0) {
                if ((atomFlags[i] & 0x8000) == 0) {
                    if (hasNonfixedLigand(m, neighbors)) {
                        generateIntAngForLigands(i, ctab, btab, m, intang, atomInRing, cssr, ringBitset, atomFlags, false, isRingBond);
                    }
                }
            }
        }
    }

    private boolean fixPartialRingCoordinates(MoleculeGraph m, int[] atomFlags) {
        int sl = cssr.length;
        int ac = m.getAtomCount();
        BitSet ringSet = new BitSet(sl);
        for (int i = ringBitset.length - 1; i >= 0; i--) {
            ringSet.set(i);
        }

        BitSet ringSystemSet = new BitSet(sl);
        while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {
            if(debugLevel>0) {
                System.err.println("Partial clean Ring System " + ringSystemSet.toString() + "  " + ringSet.toString());
            }

            // set fragment id to atoms in ring system
            // the fragment id will be used if post-processing of the ring systems
            //   (in postProcessRingSystem) is required
            assignFragIdToRingSystem(ringSystemSet, cssr, fragID);

            BitSet commonBonds = new BitSet(m.getBondCount());
            int[] ringRemovalOrder = partialCleanRingDegradation(ringBitset, ringSystemSet, commonBonds, cssr, atomFlags, m);

            // coordinates are generated
            BitSet ringSystemAtoms = new BitSet(m.getAtomCount()); // all atoms in the system

            // With fixed atoms the root is built from the existing coordinates; without them the
            // remaining root rings are placed from scratch.
            boolean hasfixedAtoms = hasAtomFixedPartialClean(ringSystemSet, cssr, atomFlags);

            boolean success = true;
            if (hasfixedAtoms) {
                success = setRootSystemFromPartialInfo(m, ringSystemSet, ringSystemAtoms, commonBonds, atomFlags);
            }
            else {
                // throw a ring into the system, regardless of its degradation value
                double[] c = setRingSystem(m, ringSystemSet, ringSystemAtoms, commonBonds, atomFlags, null);
                // Returning here leaves the coordinates of ring systems placed earlier on the
                // atoms.
                if (c == null) return false; //TODO

                // save the coordinates of the first system, this is the origin, center of the cleanup
                int n = 0;
                for (int k = ringSystemAtoms.nextSetBit(0); k >= 0; k = ringSystemAtoms.nextSetBit(k + 1)) {
                    MolAtom a = m.getAtom(k);
                    a.setXYZ(c[n], c[n + 1], 2.);
                    n += 2;
                }
            }
            if (!success) { //TODO
                return false;
            }

            // rings are thrown into the system and connected,
            //   according to the order calculated in partialCleanRingDegradation
            // the ring is used to calculate coordinates only if it has an atom in common with the "old" ring system
            // the order of dropping the rings is determined by the degradation values
            //   -> atoms are placed more accurately
            BitSet complexRingSet = new BitSet(sl);
            // The order is used from the end, so the ring put into the order last, the one closest
            // to the fixed root, is placed first. Each placed ring can then attach to atoms
            // already set.
            for (int i = ringRemovalOrder.length - 1; i >= 0; i--) {
                int ridx = ringRemovalOrder[i];
                complexRingSet.clear();
                complexRingSet.set(ridx);

                BitSet ringAtomSetToAttach = new BitSet(ac); // all atoms in ringSystemSetToAttach
                double[] c = setRingSystem(m, complexRingSet, ringAtomSetToAttach, commonBonds, atomFlags, null);
                if (c == null) return false; //TODO

                connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms);
                ringSystemSet.or(complexRingSet);
            }
            // calculation of the new ring system coordinates finished


            ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
            generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags,
                ctab, btab, intang, atomInRing, ringBitset, isRingBond);

            setZToIntAngle(m, ringSystemSet, cssr);

            ringSystemSet.clear();
        }
        return true;
    }

    /**
     * Calculates the coordinates of all ring systems in the molecule.
     *
     * @param m molecule to be processed.
     */
    private boolean calcRingCoordinates(MoleculeGraph m, int[] atomFlags, boolean[] align) {
        int ac = m.getAtomCount();
        int sl = cssr.length;
        BitSet ringSet = new BitSet(sl);
        for (int i = ringBitset.length - 1; i >= 0; i--) {
            ringSet.set(i);
        }

        BitSet ringSystemSet = new BitSet(sl);
        while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {
            if(debugLevel>0) {
                System.err.println("Ring System " + ringSystemSet.toString() + "  rest rings in the molecule " + ringSet.toString());
            }

            // set fragment id to atoms in ring system
            // the fragment id will be used if post-processing of the ring systems
            //   (in postProcessRingSystem) is required
            int fragmentID = assignFragIdToRingSystem(ringSystemSet, cssr, fragID);

            BitSet commonBonds = new BitSet(m.getBondCount());
            int[][] ringRemovalOrder = ringSeparation(ringBitset, ringSystemSet, commonBonds, m);

            // coordinates are generated
            BitSet complexRingSet = new BitSet(sl);
            BitSet ringSystemAtoms = new BitSet(ac); // all atoms in the system

            // Batches are placed in reverse removal order: the core removed last comes first, then
            // outer batches attach to it.
            for (int i = ringRemovalOrder.length - 1; i >= 0; i--) {
                // The time limits are checked before every batch; running over aborts all ring
                // placement with false.
                if (timeLimit(timeStart, timeLimit, timeStartStructure, timeLimitStructure)) {
                    return false; //TODO
                }
                int[] ring = ringRemovalOrder[i];

                if(debugLevel>1) {
                    System.err.print("Set coordinates and attach rings: ");
                    for (int k = 0; k < ring.length; k++) {
                        System.err.print(ring[k] + " ");
                    }
                    System.err.println("\n     fixed rings "+ringSystemSet);
                }

                complexRingSet.clear();
                for (int j = 0; j < ring.length; j++) {
                    complexRingSet.set(ring[j]);
                }

                BitSet ringAtomSetToAttach = new BitSet(ac); // all atoms in ringSystemSetToAttach
                double[] c = setRingSystem(m, complexRingSet, ringAtomSetToAttach, commonBonds, atomFlags, align);
                if (c == null) return false; //TODO

                // The first batch has nothing to attach to, so its coordinates are taken as they
                // are and become the origin of this system.
                if (ringSystemSet.cardinality() != 0) {
                    connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms);
                }
                else {
                    // save the coordinates of the first system, this is the origin, center of the cleanup
                    int n = 0;
                    // c holds an x,y pair per atom in ascending atom index order of the set, e.g.
                    // the third set atom reads c[4] and c[5].
                    for (int k = ringAtomSetToAttach.nextSetBit(0); k >= 0; k = ringAtomSetToAttach.nextSetBit(k + 1)) {
                        MolAtom a = m.getAtom(k);
                        a.setXYZ(c[n], c[n + 1], 2.);
                        n += 2;
                        ringSystemAtoms.set(k);
                    }
                }

                if (ring.length == 1) {
                    ringSystemSet.set(ring[0]);
                }
                else {
                    ringSystemSet.or(complexRingSet);
                }
            }
            // calculation of the new ring system coordinates finished
            postProcessRingSystem(ringSystemSet, ringBitset, m, fragmentID, fragID, atomFlags);


            ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
            generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags,
                ctab, btab, intang, atomInRing, ringBitset, isRingBond);

            setZToIntAngle(m, ringSystemSet, cssr);

            ringSystemSet.clear();
        }
        return true;
    }

    /**
     * Find a group of connected rings or a single ring.
     *
     * @param ringSystemSet set of rings of the connected rings, if return value is TRUE
     * @param ringSet set of rings in the molecule.
     * @param commAtNu represents the number of common atoms between two rings
                           example from NSC-19703 molecule:
                           -1  1  0  0  0  1  0 3 1 0  0
                            1 -1  0  1  0  0  0 2 0 0  0
                            0  0 -1  0 13 12  0 0 0 2 14
                            0  1  0 -1  0  1  0 2 0 0  0
                            0  0 13  0 -1 11  6 0 0 6  6
                            1  0 12  1 11 -1  0 0 0 6  5
                            0  0  0  0  6  0 -1 0 0 0  0
                            3  2  0  2  0  0  0 -1 0 0 0
                            1  0  0  0  0  0  0 0 -1 0 0
                            0  0  2  0  6  6  0 0 0 -1 0
                            0  0 14  0  6  5  0 0 0 0 -1
     * @return whether the method finds any rings at all
     *
     */
    private static boolean locateRingSystem(BitSet ringSystemSet, BitSet ringSet, int[][] commAtNu) {
        // An empty ringSet returns false, which ends the callers' loops. ringSystemSet is only
        // added to, never cleared here, so callers clear it after each system.
        if (ringSet.cardinality() == 0) {
            return false; // no rings in the molecule
        }

        int f_idx = -1;
        // The seed is the highest-index ring still in ringSet. All rings above it are already
        // taken, so the search below only scans indices under f_idx.
        for (int i = commAtNu.length - 1; i >= 0 && f_idx < 0; i--) {
            if (ringSet.get(i)) {
                ringSystemSet.set(i);
                ringSet.clear(i);
                f_idx = i;
            }
        }

        boolean added = false;
        // Repeats until no ring is added, so the set becomes every ring linked to the seed through
        // shared atoms, directly or through other rings.
        do {
            added = false;

            for (int i = f_idx; i >= 0; i--) {
                //TODO check only if new ring was added
                if (ringSystemSet.get(i)) {
                    for (int j = f_idx - 1; j >= 0; j--) {
                        if (ringSet.get(j)) {
                            if (commAtNu[i][j] > 0) {
                                ringSystemSet.set(j);
                                ringSet.clear(j);
                                added = true;
                            }
                        }
                    }
                }
            }

            //TODO check only the new ringSystemSet elements avctually added in the loop
        } while (added);

        return true;
    }

    // set fragment id to the actoms in ring system
    // needed in coincidingAtoms and postProcessRingSystem methods
    private static int assignFragIdToRingSystem(BitSet ringSystemSet, int[][] cssr, int[] fragID) {
        // The last slot of fragID is not an atom but the counter of fragment ids: its current
        // value becomes this system's id and the slot is advanced for the next system.
        int id = fragID[fragID.length - 1]++;
        for (int i = cssr.length - 1; i >= 0; i--) {
            if (ringSystemSet.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    // Each atom keeps the bits above the low 16 of its old value and gets the new
                    // id in the low 16 bits, e.g. old 0x30005 with id 7 gives 0x30007. This holds
                    // only while ids stay below 0x10000; a larger id would carry into the kept
                    // bits.
                    int sid = fragID[r[j]] & ~0xffff;
                    fragID[r[j]] = id + sid;
                }
            }
        }
        return id;
    }

    /**
     * Partial clean:
     *   determining the order the rings are added to the current system, based on
     *     the number and orientation of the ring atoms which are existing in the current system.
     *   only the small rings are placed on the top of the fixed system.
     * @param rs ring atoms, given in atoms map values
     * @param ringSet set of the rings that are needed to place
     * @param cb set of common bonds with other rings
     * @param cssr set of ring atoms
     * @param atomFlags flags of atoms
     * @param m molecule with coordinate info
     * @return list of ring indexes in the order they are placed
     */
    private static int[] partialCleanRingDegradation(BitSet[] rs, BitSet ringSet, BitSet cb, int[][] cssr,
                                                     int[] atomFlags, MoleculeGraph m) {

        // Sized for every ring, then trimmed to the n rings actually ordered.
        int[] ringRemovalOrder = new int[rs.length];
        boolean[] smallRings = new boolean[rs.length];
        boolean[] fullyFixedR = new boolean[rs.length];

        for (int i = rs.length - 1; i >= 0; i--) {
            int[] r = cssr[i];

            fullyFixedR[i] = true;
            for (int j = r.length - 1; j > 0; j--) {
                // A ring counts as fully fixed only when every atom checked carries flag bit
                // 0x200; such rings are never put into the order.
                if ((atomFlags[r[j]] & 0x200) == 0) {
                    fullyFixedR[i] = false;
                    break;
                }
            }

            if (r.length < 10) {
                // ring with fewer than 10 atoms is a small ring
                smallRings[i] = true;
            }
        }

        int n = 0;
        int common = 1;
        boolean removed = false;
        do {
            removed = false;
            for (int i = rs.length - 1; i >= 0; i--) {
                // The ringSet passed in is the caller's ring system set and is changed here: every
                // ring put into the order is cleared from it. What remains (fully fixed rings,
                // rings of 10 or more atoms, and rings that never qualify) is the root the caller
                // places first.
                if (ringSet.get(i) && smallRings[i] && !fullyFixedR[i]) { // only rings that has to be cleaned
                    if (checkRingCommonIdx(i, common, rs, ringSet, cb, m)) {
                        ringRemovalOrder[n++] = i;
                        ringSet.clear(i);
                        removed = true;
                    }
                }
            }
            if (removed) {
                common = 1; // a ring was thrown to the structure, restart the process with common index 1
            }
            else {
                // The shared-atom limit rises only when a whole pass places nothing, and any
                // placement restarts it at 1. The loop ends after a pass at limit 2 places
                // nothing, so rings sharing more atoms stay out of the order.
                common++;
            }
        } while (common < 3 || removed);

        int[] tmp = new int[n];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, n);
        return tmp;
    }

    /**
     * Checks the validity of found common of ring, how many atoms and\or bonds do A and B
     * rings have in common, and these units have to be identical.
     * @param idx index of ring in ring system
     * @param common number of common atom or bond to check among rings
     * @param rs ring atoms, given in atoms map values
     * @param ringSet current set of rings
     * @param cb set of common bonds between two rings in the system
     * @param m the molecule
     * @return the ring is a leaf ring plus loose end atoms (TODO in case of x>2) or not
     */
    private static boolean checkRingCommonIdx(int idx, int common, BitSet[] rs, BitSet ringSet, BitSet cb,
                                              MoleculeGraph m) {
        BondTable btab = null;

        BitSet tmp = new BitSet(rs[0].length());
        BitSet checkRingSet = new BitSet(rs[0].length());
        BitSet commonBits = new BitSet(rs[0].length());
        BitSet commonBond = new BitSet(cb.size());

        checkRingSet.or(rs[idx]); // realy, no clone...
        boolean found = false;

        for (int i = rs.length - 1; i >= 0; i--) {  //rings only in the same system
            if (idx != i && ringSet.get(i)) {
                checkRingSet.and(rs[i]);
                int c = checkRingSet.cardinality();

                if (c > 0) { // there are common atoms/bonds
                    if (c == common) {

                        if (!found) {
                            commonBits.or(checkRingSet);
                            if (c == 2) {
                                // The bond table is fetched lazily, at most once per call.
                                btab = (btab == null) ? m.getBondTable() : btab;

                                int a1 = checkRingSet.nextSetBit(0);
                                int a2 = checkRingSet.nextSetBit(a1 + 1);
                                // Two shared atoms count as a shared bond only if they are bonded;
                                // otherwise this overlap does not set found.
                                int b_idx = btab.getBondIndex(a1, a2);
                                if (b_idx >= 0) {
                                    commonBond.set(b_idx);
                                    found = true;
                                }
                            }
                        }
                        else {
                            if (commonBits.cardinality() < common) {
                                tmp.or(checkRingSet);
                                tmp.or(commonBits);
                                if (tmp.equals(checkRingSet)) {
                                    commonBits.or(checkRingSet); //save all common units
                                }
                                else {
                                    // Every further overlap must fall inside the atoms already
                                    // recorded as common; a ring overlapping at different places
                                    // is rejected.
                                    return false; // the other commonBits do not contain the common atoms
                                }
                            }
                            else {
                                tmp.or(commonBits);
                                tmp.or(checkRingSet);
                                if (!tmp.equals(commonBits)) {
                                    return false; // the common part of rings has to be the same at all overlapping rings (not partially)
                                }
                            }
                        }
                    }
                    else if (c > common) {
                        return false;
                    }
                    else { //c<common
                        if (!found) {
                            commonBits.or(checkRingSet);
                            found = true;
                        }
                        else {
                            tmp.or(commonBits);
                            tmp.or(checkRingSet);
                            if (!tmp.equals(commonBits)) {
                                return false;
                            }
                            else {
                                tmp.clear();
                            }
                        }
                    }
                }
                // AND only keeps a subset of rs[idx], so OR-ing rs[idx] back restores the exact
                // atom set of ring idx before the next ring is compared.
                checkRingSet.or(rs[idx]);
            }
        }
        // cb gains the shared bond only when the ring is accepted, so rejected rings leave it
        // unchanged.
        if (found) {
            cb.or(commonBond);
        }

        return found;
    }

    // separate rings according to their sharing,
    //   order the rings in which they can be added to the system of fixed coordinated
    private static int[][] ringSeparation(BitSet[] rs, BitSet ringSet, BitSet cb, MoleculeGraph m) {

        int rsl = rs.length;
        int[][] ringRemovalOrder = new int[rsl][];

        MoleculeGraph ringGraph = new MoleculeGraph();
        // Ring graph: one node per ring in the system, its atom map holding the ring index. Bond
        // type is 1 for one shared atom (spiro), 2 for two (fused), 3 for three or more (bridged).
        for (int i = 0; i < rsl; i++) {
            if (ringSet.get(i)) {
                MolAtom a = new MolAtom(6);
                a.setAtomMap(i);
                ringGraph.add(a);
            }
        }

        int rac = ringGraph.getAtomCount();

        BitSet commonAtomSet = new BitSet();
        for (int i = 0; i < rac; i++) {

            MolAtom r1 = ringGraph.getAtom(i);
            BitSet set1 = rs[r1.getAtomMap()];

            for (int j = i + 1; j < rac; j++) {

                commonAtomSet.clear();
                commonAtomSet.or(set1);

                MolAtom r2 = ringGraph.getAtom(j);
                BitSet set2 = rs[r2.getAtomMap()];

                commonAtomSet.and(set2);

                switch (commonAtomSet.cardinality()) {
                case 0: //no connection, no bond between r1 and r2
                    break;
                case 1: //spiro connection, bond of type 1 between r1 and r2
                    ringGraph.add(new MolBond(r1, r2, 1));
                    break;
                case 2: //fused connection, bond of type 2 between r1 and r2
                    ringGraph.add(new MolBond(r1, r2, 2));
                    break;
                default: // bridged rings, bond of type 3 between r1 and r2
                    ringGraph.add(new MolBond(r1, r2, 3));
                    break;
                }
            }
        }

        int removed = 0;
        BitSet removedAtomSet = new BitSet(); // atoms which belong to removed rings
        do {
            removedAtomSet.clear();
            commonAtomSet.clear();

            int[] removedIdxes = findRemovableNodes(ringGraph, rs);

            for (int i = removedIdxes.length - 1; i >= 0; i--) {
                // The caller's ring system set is emptied here batch by batch; calcRingCoordinates
                // rebuilds it while placing the batches.
                ringSet.clear(removedIdxes[i]);
                removedAtomSet.or(rs[removedIdxes[i]]);
            }

            // Atoms of the rings still left, intersected with the atoms just removed, are the
            // atoms where the removed batch touches the rest. Two or more of them can hold shared
            // bonds, which setCommonBonds then marks.
            setCurrentAtomset(commonAtomSet, rs, ringSet);
            commonAtomSet.and(removedAtomSet);

            if (commonAtomSet.cardinality() > 1) {
                // there are common bonds in two rings
                setCommonBonds(commonAtomSet, cb, m);
            }

            ringRemovalOrder[removed++] = removedIdxes;

        } while (ringSet.cardinality() > 0);

        int[][] tmp = new int[removed][];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, removed);

        return tmp;
    }

    // if two rings contain the same two atoms, then the common bond between them
    //   does not have to be taken into account
    //   (rings do not look like non-fused rings anymore if the bond is removed,
    //       therefore it is not wanted to cut the bond)
    // if there is a common biphenyl subunit in two fused ring, then it is sure that
    //   it is impossible to place these rings together on the same plane,
    //   therefore one of the ring has to be rotated around this pair of atoms
    private static void removeDuplicatBondsFromRing(MoleculeGraph g, BitSet[] rs) {
        int[][] sssr = g.getSSSR();

        for (int i = 0; i < sssr.length; i++) {
            int[] r = sssr[i];
            int l = r.length;
            BitSet[] cas = new BitSet[l];

            for (int j = 0; j < l; j++) {
                int h = r[j];
                int n = r[(j + 1) % l];
                int ringIdx1 = g.getAtom(h).getAtomMap();
                int ringIdx2 = g.getAtom(n).getAtomMap();
                BitSet t = new BitSet(); //TODO do not create BitSets in this for
                t.or(rs[ringIdx1]);
                t.and(rs[ringIdx2]);
                cas[j] = t;
            }

            int remove = -1;
            for (int j = 0; j < l && remove < 0; j++) {
                BitSet set1 = cas[j];
                for (int k = j + 1; k < l && remove < 0; k++) {
                    // Two links of one ring-graph cycle sharing exactly the same atoms, e.g. three
                    // rings meeting at one atom, close a cycle with no new contact. The later of
                    // the two links is cut. Only bonds are removed, so the SSSR atom indices stay
                    // valid.
                    if (set1.equals(cas[k])) {
                        remove = k;
                    }
                }
            }
            if (remove >= 0) {
                MolAtom a1 = g.getAtom(r[remove]);
                MolAtom a2 = g.getAtom(r[(remove + 1) % l]);
                MolBond e = a1.getBondTo(a2);
                g.removeBond(e);
            }
        }

    }

    private static void setCurrentAtomset(BitSet s, BitSet[] rs, BitSet ringSet) {

        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1)) {
            s.or(rs[i]);
        }
    }

    private static void setCommonBonds(BitSet c, BitSet cb, MoleculeGraph m) {
        BondTable btab = m.getBondTable();

        for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
            for (int j = c.nextSetBit(i + 1); j >= 0; j = c.nextSetBit(j + 1)) {
                int bidx = btab.getBondIndex(i, j);
                if (bidx >= 0) {
                    cb.set(bidx);
                }
            }
        }
    }

    private static int[] findRemovableNodes(MoleculeGraph g, BitSet[] rs) {
        int[] ringIdxes = null;

        // first priority: terminal atoms of single bonds
        //    (mind inappropriate coordinate calculation at spiro connections!)
        MolAtom t1Atom = null;
        // second priority: terminal atoms of double bonds
        //    (mind inappropriate coordinate calculation at spiro connections!)
        MolAtom t2Atom = null;
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);

            // A leaf joined by a spiro bond is taken at once. A leaf joined by a fused bond is
            // only remembered, so the lowest-index one wins. Leaves joined by bridged bonds are
            // never taken singly.
            if (n.getBondCount() == 1) {
                MolBond b = n.getBond(0);
                int cc = b.getType();
                if (cc == 1) {
                    t1Atom = n;
                    break;
                }
                else if (cc == 2) {
                    t2Atom = n;
                }
            }
        }

        if (t1Atom != null) {
            g.removeAtom(t1Atom);
            return new int[]{t1Atom.getAtomMap()};
        }
        else if (t2Atom != null) {
            g.removeAtom(t2Atom);
            return new int[]{t2Atom.getAtomMap()};
        }


        removeDuplicatBondsFromRing(g, rs);

        // With the duplicate links cut the graph may fall apart. The first fragment found without
        // a leaf, scanning from the end, is removed whole.
        MoleculeGraph[] gf = g.findFrags(SelectionMolecule.class, 1);
        if (gf.length != 1) {
            if (gf.length > 2 && errorLevel == 1) {
                System.err.println("Some unexpected situation in findRemovableNodes");
            }

            for (int i = gf.length - 1; i >= 0; i--) { //TODO what about the case if both fragments match the condition
                MoleculeGraph sg = gf[i];
                boolean hasTerminal = false;
                for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom n = sg.getAtom(j);
                    if (n.getBondCount() == 1) {
                        hasTerminal = true;
                        break;
                    }
                }
                if (!hasTerminal) {
                    int nc = sg.getAtomCount();
                    ringIdxes = new int[nc];
                    for (int j = nc - 1; j >= 0; j--) {
                        MolAtom n = sg.getAtom(j);
                        ringIdxes[j] = n.getAtomMap();
                        g.removeAtom(n);
                    }
                    return ringIdxes;
                }
            }
        }

        int grSize = Integer.MAX_VALUE;
        MolBond breakb = null;
        for (int i = g.getBondCount() - 1; i >= 0; i--) {
            MolBond b = g.getBond(i);
            int cc = b.getType();
            // Bridged links are never cut. Each other link is removed, the fragment sizes
            // measured, and the link restored with g.add before the next trial.
            if (cc < 3) {
                g.removeBond(b);
                MoleculeGraph[] f = g.findFrags(SelectionMolecule.class, 1);

                boolean smallerFrag = false;
                boolean equalFrag = false;
                for (int j = 0; j < f.length; j++) {
                    int fnc = f[j].getAtomCount();
                    // grSize carries over between trials, so the chosen link gives the smallest
                    // fragment seen so far. A single link also wins on a tie; a double link only
                    // on a strict improvement.
                    if (fnc < grSize) { // save which bond breaks into the smallest fragment, but prefer single bonds
                        grSize = fnc;
                        smallerFrag = true;
                    }
                    else if (fnc == grSize && !smallerFrag) { // single bond breaks into two equal halves
                        equalFrag = true;
                    }
                }
                if (cc == 1 && (smallerFrag || equalFrag)) {
                    breakb = b;
                }
                else if (cc == 2 && smallerFrag) {
                    breakb = b;
                }
                g.add(b);
            }
        }

        if (breakb != null) {
            g.removeBond(breakb);
            MoleculeGraph[] f = g.findFrags(SelectionMolecule.class, 1);
            MoleculeGraph frag = null;

            // find the broken bond and remove the smallest part from the original graph
            for (int j = 0; j < f.length; j++) {
                int fnc = f[j].getAtomCount();
                // After the chosen link is cut, the fragment whose size equals grSize is the piece
                // removed from the graph.
                if (fnc == grSize) {
                    frag = f[j];
                    break;
                }
            }
            ringIdxes = new int[grSize];
            for (int i = grSize - 1; i >= 0; i--) {
                MolAtom n = frag.getAtom(i);
                ringIdxes[i] = n.getAtomMap();
                g.removeAtom(n);
            }

            return ringIdxes;
        }
        // if nothing else works, remove everything
        // this should not happen.
        int nc = g.getAtomCount();
        ringIdxes = new int[nc];
        for (int i = nc - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);
            ringIdxes[i] = n.getAtomMap();
            // Removing by index from the top down keeps the lower indices still to be visited
            // valid.
            g.removeAtom(i);
        }
        return ringIdxes;
    }

    private static void postProcessRingSystem(BitSet ringSystemSet, BitSet[] ringBitset, MoleculeGraph m, int fID,
                                              int[] fragID, int[] atomFlags)
    {
        IntVector[] spiroRingConnIdxes = null;
        IntVector spiroAtomIdxes = new IntVector();
        if ((spiroRingConnIdxes = locateSpiroAtomIdxes(ringSystemSet, ringBitset, spiroAtomIdxes, atomFlags)) != null) {
            // Spiro connections are rearranged only when atoms of this fragment coincide within
            // 0.0154. The loop stops as soon as none coincide or every spiro atom has been tried.
            // Index 0 is read unconditionally, so a non-null result needs at least one spiro atom.
            if (coincidingAtoms(fID, m, fragID, 0.0154)) {
                if (debugLevel > 2) {
                    System.err.println("arrangeSpiroRingConnections");
                }
                int i = 0;
                do {
                    int idx = spiroAtomIdxes.get(i);
                    // Only spiro atoms joining more than two ring connections are rearranged.
                    if (spiroRingConnIdxes[i].size() > 2) {
                        rearrangeAndElongateSpiro(idx, m, ringSystemSet, ringBitset, spiroRingConnIdxes[i]);
                    }
                    i++;
                } while (coincidingAtoms(fID, m, fragID, 0.0154) && i < spiroAtomIdxes.size());

            }
        }
    }

    /**
     * Finds atoms shared by exactly one atom between two rings of the system. It sets flag 0x10000
     * on each one and appends it to idxes. Entry k of the result lists the ring indices that meet
     * at idxes[k]. Returns null when no such atom exists.
     */
    private static IntVector[] locateSpiroAtomIdxes(BitSet ringSystemSet, BitSet[] ringBitset, IntVector idxes, int[] atomFlags) {
        int l = ringSystemSet.length();
        IntVector[] spCR = new IntVector[0];
        BitSet b = new BitSet(ringBitset[0].size());
        for (int i = 0; i < l; i++) {
            if (ringSystemSet.get(i)) {
                BitSet s1 = ringBitset[i];
                // b starts as a copy of ring i. Each inner pass intersects it with ring j and then
                // ORs ring i back in, which restores b to ring i because the intersection is a
                // subset of it.
                b.or(s1);
                for (int j = i + 1; j < l; j++) {
                    if (ringSystemSet.get(j)) {
                        BitSet s2 = ringBitset[j];
                        b.and(s2);
                        // two rings sharing exactly one atom meet in a spiro atom
                        if (b.cardinality() == 1) {
                            int spiroIdx = b.nextSetBit(0);
                            atomFlags[spiroIdx] |= 0x10000;
                            int index = idxes.indexOf(spiroIdx);
                            if (index < 0) {
                                idxes.add(spiroIdx);
                                int size = idxes.size();
                                IntVector spr = new IntVector();
                                spr.add(i);
                                spr.add(j);
                                // Grows the result by one slot per newly found atom so it stays
                                // parallel to idxes.
                                if (size > spCR.length) {
                                    IntVector tmp[] = new IntVector[size];
                                    System.arraycopy(spCR, 0, tmp, 0, size - 1);
                                    spCR = tmp;
                                }
                                spCR[size - 1] = spr;
                            } else {
                                IntVector spr = spCR[index];
                                if (!spr.contains(i)) {
                                    spr.add(i);
                                }
                                if (!spr.contains(j)) {
                                    spr.add(j);
                                }
                            }
                        }
                        b.or(s1);
                    }
                }
                b.clear();
            }
        }
        return spCR.length == 0 ? null : spCR;
    }

    /**
     * Spreads the ring branches meeting at a spiro atom evenly around it. With n = 3, ring centres
     * end up at fi_0, fi_0 + 120° and fi_0 + 240°.
     */
    private static void rearrangeAndElongateSpiro(int idx, MoleculeGraph m, BitSet ringSystemSet, BitSet[] ringBitset, IntVector ringIdxes) {
        MolAtom a = m.getAtom(idx);
        int spiroRingIdx[] = ringIdxes.toArray();
        int n = spiroRingIdx.length;
        BitSet [] system = new BitSet[n];
        double[][] cm = new double[n][];
        for (int i = 0; i < n; i++) {
            system[i] = getSystemFromRing(spiroRingIdx[i], idx, ringSystemSet, ringBitset);
            // The spiro atom is removed from every branch, so neither the rotation nor the
            // translation below moves it.
            system[i].clear(idx);
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
        }
        double fi_rot = 2 * Math.PI / n;
        DPoint3 c = a.getLocation();
        double fi_0 = c.angle2D(cm[0][0], cm[0][1]);
        CTransform3D T = new CTransform3D();
        for (int i = 1; i < n; i++) {
            double fi = fi_0 + i * fi_rot;
            double fi_orig = c.angle2D(cm[i][0], cm[i][1]);
            T.setIdentity();
            T.setRotation(0, 0, 1, fi - fi_orig);
            T.setRotationCenter(c);
            transform(system[i], m, T);
        }
        // Centres are recomputed because the rotation moved them. Each branch is then pushed
        // outward by the vector from the spiro atom to its own ring centre.
        for (int i = 0; i < n; i++) {
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
            T.setIdentity();
            T.setTranslation(cm[i][0] - c.x, cm[i][1] - c.y, 0);
            transform(system[i], m, T);
        }
    }

    /**
     * Collects the atoms of the branch that starts at the given ring. It adds every overlapping
     * ring that does not contain the spiro atom, so other branches joined only through that atom
     * stay out.
     */
    private static BitSet getSystemFromRing(int spiroRingIdx, int idx, BitSet ringSystemSet, BitSet[] ringBitset) {
        BitSet set = (BitSet) ringSystemSet.clone();
        BitSet toFlip = new BitSet();
        toFlip.or(ringBitset[spiroRingIdx]);
        set.clear(spiroRingIdx);
        int l = ringSystemSet.length();
        boolean added = false;
        // Repeats until nothing is added, since a ring can become reachable only after another
        // ring joined the branch.
        do {
            added = false;
            for (int i = 0; i < l; i++) {
                if (set.get(i) && !ringBitset[i].get(idx)) {
                    if (toFlip.intersects(ringBitset[i])) {
                        toFlip.or(ringBitset[i]);
                        set.clear(i);
                        added = true;
                    }
                }
            }
        } while (added);
        return toFlip;
    }

    /**
     * Flag 0x200 marks an atom whose coordinates are fixed.
     */
    private static boolean hasAtomFixedPartialClean(BitSet ringSet, int[][] cssr, int[] atomFlags) {
        for (int i = ringSet.length() - 1; i >= 0; i--) {
            if (ringSet.get(i)) {
                int r[] = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    int idx = r[j];
                    if ((atomFlags[idx] & 0x200) != 0) return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays out a ring system while keeping atoms flagged 0x200 in place. A z coordinate of 2.0
     * marks atoms that already have coordinates.
     */
    private boolean setRootSystemFromPartialInfo(MoleculeGraph m, BitSet ringSet, BitSet ringA, BitSet cb, int atomFlags[])
    {
        if (debugLevel > 1) System.err.println("setRootSystemFromPartialInfo ");
        int ac = m.getAtomCount();
        int oneFixedIdx = -1;
        int fixedAtomCount = 0;
        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1))
        {
            if (ringSet.get(i)) {
                int r[] = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    int idx = r[j];
                    // ringA is checked before being set, so an atom shared by several rings is
                    // counted as fixed only once.
                    if (!ringA.get(idx) && (atomFlags[idx] & 0x200) != 0) {
                        oneFixedIdx = idx;
                        fixedAtomCount++;
                    }
                    ringA.set(idx);
                }
            }
        }
        int nOfAtomInTheSystem = ringA.cardinality();
        // If every atom is fixed, the atoms are only marked as placed and keep their current
        // coordinates.
        if (nOfAtomInTheSystem <= fixedAtomCount) {
            int [] fixedIdxes = new int[fixedAtomCount];
            int n = 0;
            for (int i = ringA.length() - 1; i >= 0; i--) {
                if (ringA.get(i)) fixedIdxes[n++] = i;
            }
            setZ (fixedIdxes, m, 2.0);
            return true;
        }
        // With one fixed atom, the system is built fresh. It is translated so the fixed atom
        // returns to its original position, then rotated about that atom.
        if (fixedAtomCount == 1) {
            int[][] ctab = m.getCtab();
            MolAtom fixedAtom = m.getAtom(oneFixedIdx);
            DPoint3 c_orig = fixedAtom.getLocation();
            double[] c = setRingSystem(m, ringSet, ringA, cb, atomFlags, null);
            if (c == null) return false;
            int n = 0;
            for (int k = ringA.nextSetBit(0); k >= 0; k = ringA.nextSetBit(k + 1)) {
                MolAtom a = m.getAtom(k);
                // The returned coordinates are x,y pairs in ascending atom-index order of ringA.
                a.setXYZ(c[n], c[n+1], 2.0);
                n += 2;
            }
            DPoint3 c_t = fixedAtom.getLocation();
            CTransform3D T = new CTransform3D ();
            T.setTranslation(c_orig.x - c_t.x, c_orig.y - c_t.y ,0 );
            for (int i = 0; i < ac; i++) {
                if (ringA.get(i)) {
                    MolAtom a = m.getAtom (i);
                    a.transform(T, false);
                }
            }
            //rotate
            ringCoordsToIntang(m, ringSet, cssr, ctab, btab, intang);
            generateIntAngForLigands(oneFixedIdx, ctab, btab, m, intang, atomInRing, cssr, ringBitset, atomFlags, false, isRingBond);
            int fixedLigandIdx = -1;
            double fixedLigandAngle = 0.0;
            int nonFixedLigandIdx = -1;
            int [] an = ctab[oneFixedIdx];
            int l = an.length;
            for (int i = 0; i < l; i++) {
                int idx = an[i];
                MolAtom a = m.getAtom(idx);
                // A neighbour with z 2.0 was already placed and sets the reference direction.
                if (a.getZ() == 2.0) {
                    fixedLigandIdx = idx;
                    fixedLigandAngle = c_orig.angle2D(a.getX(), a.getY());
                } else {
                    nonFixedLigandIdx = idx;
                }
            }
            
            // The rotation brings the unplaced neighbour to the ideal internal angle measured from
            // the placed one. It is skipped unless both kinds of neighbour exist.
            if (fixedLigandIdx >= 0 && nonFixedLigandIdx >= 0) {
                double fi = intang [btab.getBondIndex(fixedLigandIdx, oneFixedIdx)][btab.getBondIndex(nonFixedLigandIdx, oneFixedIdx)];
                MolAtom a = m.getAtom(nonFixedLigandIdx);
                double fi_0 = c_orig.angle2D(a.getX(), a.getY());
                T.setIdentity();
                T.setRotation (0, 0, 1, fi_0 - (fixedLigandAngle + fi));
                T.setRotationCenter(c_orig);
                for (int i = 0; i < ac; i++) {
                    if (ringA.get(i)) {
                        a = m.getAtom (i);
                        a.transform(T, false);
                    }
                }
            }
            return true;
        }
        generateNonFixedCordinates(ringSet, m, atomFlags, cssr, ringA);
        // Maps a molecule atom index to its position in coords, or -1 for atoms outside the
        // system.
        int[] idxToIdx = new int [ac];
        boolean [] fixed = new boolean [nOfAtomInTheSystem];
        double [] coords = new double [nOfAtomInTheSystem * 2];
        int n = 0;
        for (int i = 0; i < ac; i++) {
            if (ringA.get(i)) {
                idxToIdx[i] = n;
                MolAtom a = m.getAtom(i);
                if ((atomFlags[i] & 0x200) != 0) {
                    fixed[n] = true;
                }
                coords [n * 2] = a.getX();
                coords [n++ * 2 + 1] = a.getY();
            } else {
                idxToIdx [i] = -1;
            }
        }
        int bc = m.getBondCount();
        int [] eP1 = new int[bc];
        int [] eP2 = new int [bc];
        n = 0;
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            int n1 = m.indexOf(b.getAtom1());
            int n2 = m.indexOf(b.getAtom2());
            if (ringA.get(n1) && ringA.get(n2)) {
                eP1[n] = idxToIdx[n1];
                eP2[n++] = idxToIdx[n2];
            }
        }
        // The bond arrays are trimmed to the n bonds that have both ends inside the system.
        int [] tmp = new int [n];
        System.arraycopy(eP1, 0, tmp, 0, n);
        eP1 = tmp;
        tmp = new int [n];
        System.arraycopy(eP2, 0, tmp, 0, n);
        eP2 = tmp;
        int[] iter = new int[1];
        iter[0] = 0;
        double[] d = new double[coords.length];
        opt.eP1 = eP1;
        opt.eP2 = eP2;
        opt.fixed = fixed;
        opt.btab = m.getBondTable();
        try
        {
            opt.frprmin(coords, null, 1e-5, iter, d, System.currentTimeMillis());
        }
        catch (Exception e)
        {
            // A failed optimization leaves the atoms unchanged and reports failure.
            return false;
        }
        n = 0;
        // Optimized coordinates are written only if every non-fixed ring atom stays convex.
        // Otherwise the earlier coordinates remain and true is still returned.
        if (ringCoordsAreConvex(coords, idxToIdx, ringSet, cssr, atomFlags))
        {
            for (int i = 0; i < ac; i++) {
                if (ringA.get(i)) {
                    MolAtom a = m.getAtom(i);
                    a.setXYZ(coords[n * 2], coords[n * 2 + 1], 2.0);
                    if ((atomFlags[i] & 0x200) == 0) {
                        // Written atoms become fixed, so later passes keep them.
                        atomFlags[i] |= 0x200;
                    }
                    n++;
                }
            }
        }
        return true;
    }

    private static boolean ringCoordsAreConvex(double[] coords, int[] idxToIdx, BitSet ringSet, int[][] cssr, int[] atomFlags) {
        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1)) {
            int[] r = cssr[i];
            double[] c = new double[r.length * 2];
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = idxToIdx[r[j]];
                c[j * 2] = coords[idx * 2];
                c[j * 2 + 1] = coords[idx * 2 + 1];
            }
            for (int j = r.length - 1; j >= 0; j--) {
                if ((atomFlags[r[j]] & 0x200) == 0 && !isConvex(j, c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void generateNonFixedCordinates(BitSet ringSet, MoleculeGraph m, int[] atomFlags, int[][] sssr, BitSet ringA) {
        int setL = ringSet.cardinality();
        // Only a lone ring gets an ideal polygon here. Fused systems rely on the optimizer alone.
        if (setL > 1) {
            return;
        }
        int [] r = sssr[ringSet.nextSetBit(0)];
        int l = r.length;
        double [] c = new double[l * 2];
        idealPolygon(c);
        double [] cc = new double [l * 2];
        int n = 0;
        // Reorders the polygon vertices from ring order to ascending atom-index order of ringA.
        for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
            int idx = indexOf(r, i);
            cc [n++] = c[idx * 2];
            cc [n++] = c[idx * 2 + 1];
        }
        c = cc;
        fitCoordinatesToAtoms(c, r, m, atomFlags, ringA);
        n = 0;
        for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
            MolAtom a = m.getAtom(i);
            // Atoms that are already placed or fixed keep their coordinates.
            if (a.getZ() != 2.0 && (atomFlags[i] & 0x200) == 0) {
                a.setXYZ(c[n * 2], c[n * 2 + 1], 2.0);
            }
            n++;
        }
    }

    private static void fitCoordinatesToAtoms(double[] c, int[] r, MoleculeGraph m, int[] atomFlags, BitSet ringA) {
        BitSet fixedRingAtoms = new BitSet(atomFlags.length);
        for (int idx : r) {
            if ((atomFlags[idx] & 0x200) != 0 || m.getAtom(idx).getZ() == 2) {
                fixedRingAtoms.set(idx);
            }
        }
        // The polygon is aligned on the first two fixed or placed ring atoms.
        int idx1 = fixedRingAtoms.nextSetBit(0);
        int idx2 = fixedRingAtoms.nextSetBit(idx1 + 1);
        attachWOB(idx1, idx2, c, ringA, fixedRingAtoms, true, m, 0);
    }

	private double[] setRingSystem(MoleculeGraph m, BitSet ringSet, BitSet ringA, BitSet cb, int atomFlags[], boolean align[])
	{
		if (debugLevel > 2) System.err.println("\tRings in system " + ringSet.toString());

		// A lone ring skips the root structure unless templates are forced.
		if (ringSet.cardinality() == 1 && !forceTemplates) return oneRingCase(m, ringBitset, ringSet, ringA, cssr, btab, cb);
		// Root atoms are marked with z = 10 before createRootStructure, which selects atoms by
		// that value.
		int rootAtomCount = markRootAtoms(m, ringBitset, ringSet, ringA, cssr);
		boolean isMetalloOrganic = rootStrucHasHeavyAtom(m);
		int[] convIdx = new int[rootAtomCount];
		BitSet clc = new BitSet(rootAtomCount);
		Molecule root = createRootStructure(m, convIdx, clc);
		SSSWorkAround(root);

		root.setDim(0);
		BitSet commonBonds = transformCisTransInfo(m, btab, cb, convIdx, root);

		// For a root with a heavy atom, a multicenter layout is tried first. Success flags the
		// ring atoms 0x4000 and ends the layout.
		if (isMetalloOrganic && !hasMulticentSGroup(ringA, (Molecule) m))
		{
			if (debugLevel > 2) System.err.println("\tCONVERT to MULTICENTER");
			if (changeToAndCleanMulticenter(root, ringBitset, convIdx, opt))
			{
				if (debugLevel > 2) System.err.println("\tMULTICENTER clean successful");
				for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
				{
					atomFlags[i] |= 0x4000;
				}
				return getMolCoordinates(root);
			}
			if (debugLevel > 2) System.err.println("\tMULTICENTER clean fail or not necessary");
		}
		// For a connected root, bonds - atoms + 1 is the number of independent rings, so 12 bonds
		// on 10 atoms gives 3. A ring set of another size is treated as a cage.
		int sssrl = root.getBondCount() - root.getAtomCount() + 1;
		boolean isCageMolecule = ringSet.cardinality() != sssrl;

		if (debugLevel > 2) System.err.println("\tCAGE root system " + isCageMolecule + " common bonds " + commonBonds.toString());

		if (isCageMolecule)
		{
			double[] coords = caseCageMolecule(ringA, commonBonds, CageMolInv, atomFlags, opt, align, clc, root);
			// If the cage layout returns null, the code falls through to the simple-ring build.
			if (coords != null) return coords;
		}
		else if (setCoordinatesFromTemplates(commonBonds, null, root))
		{
			if (debugLevel > 0) System.err.println("\tCoordinate set from template");
			// align[0] is set to false when template coordinates are used.
			if (align != null) align[0] = false;
			return getMolCoordinates(root);
		}
		buildFromSimpleRings(root, commonBonds, opt, debugLevel);
		if (debugLevel > 0) System.err.println("\tCoordinate set from simple rings");
		return getMolCoordinates(root);
	}

	/**
	 * Carries cis/trans information over to the root. The returned set is indexed by root bond,
	 * while cb is indexed by bond of m.
	 */
	private BitSet transformCisTransInfo(MoleculeGraph m, BondTable btab, BitSet cb, int[] convIdx, Molecule root)
	{
		int bc = root.getBondCount();
		BitSet cb_t = new BitSet(bc);
		for (int i = 0; i < bc; i++)
		{
			MolBond b = root.getBond(i);
			MolAtom a2 = b.getAtom1();
			int idx2 = root.indexOf(a2);
			MolAtom a3 = b.getAtom2();
			int idx3 = root.indexOf(a3);
			if (a2.getBondCount() > 1 && a3.getBondCount() > 1 && b.getType() == 2)
			{
				// A reference ligand is picked on each end of the double bond, and the flags of m
				// are re-expressed relative to those ligands.
				MolAtom a1 = a2.getLigand(0) == a3 ? a2.getLigand(1) : a2.getLigand(0);
				MolAtom a4 = a3.getLigand(0) == a2 ? a3.getLigand(1) : a3.getLigand(0);
				int bidx = btab.getBondIndex(convIdx[idx2], convIdx[idx3]);

				// 0xc0: cis/trans flags of the bond
				if ((b.getFlags() & 0xc0) != 0)
				{
					int idx1 = root.indexOf(a1);
					int idx4 = root.indexOf(a4);
					MolBond b_m = m.getBond(bidx);
					a1 = m.getAtom(convIdx[idx1]);
					a4 = m.getAtom(convIdx[idx4]);
					int f = b_m.transformCT(a1, a4, b_m.getFlags());
					b.setFlags(f);
				}
				else if (cb.get(bidx)) cb_t.set(i);
			}
			else
				b.setFlags(b.getFlags() & (~0xc0));
		}
		return cb_t;
	}

	private Molecule createRootStructure(MoleculeGraph m, int[] convIdx, BitSet clc)
	{
		int n = 0;
		SelectionMolecule s = new SelectionMolecule();
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			MolAtom a = m.getAtom(i);
			if (a.getZ() == 10) {
				s.add(a);
				// Entry n maps root atom n back to its index in m, filled in atom order.
				convIdx[n] = i;
				for (int j = 0; j < a.getBondCount(); j++) {
					MolAtom l = a.getLigand(j);
					if (l.getZ() != 10) {
						// clc marks root atoms that are bonded to at least one atom outside the
						// root.
						clc.set(n);
						break;
					}
				}
				n++;
			}
		}
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++)
		{
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			if (a1.getZ() == 10 && a2.getZ() == 10) s.add(b);
		}

		Molecule root = new Molecule();
		s.clonecopy(root);
		for (MolAtom a : root.getAtomArray())
		{
			a.clear();
			if (a.getAtno() > 118) a.setAtno(131);
		}
		return root;
	}

	private static boolean rootStrucHasHeavyAtom(MoleculeGraph m)
	{
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			MolAtom a = m.getAtom(i);
			if (a.getZ() == 10 && isHeavy(a)) return true;
		}
		return false;
	}

	// root atoms are marked by a z coordinate of 10
	private int markRootAtoms(MoleculeGraph m, BitSet rs[], BitSet ringSet, BitSet ringA, int[][] cssr)
	{
		int rootAc = 0;
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1))
		{
			int r[] = cssr[i];
			ringA.or(rs[i]);
			for (int j = r.length - 1; j >= 0; j--)
			{
				int idx = r[j];
				MolAtom a = m.getAtom(idx);
				if (a.getZ() != 10)
				{
					m.getAtom(idx).setZ(10);
					// Only newly marked atoms are counted, so an atom shared by fused rings counts
					// once.
					rootAc++;
				}
			}
		}
		return rootAc;
	}

	private double[] oneRingCase(MoleculeGraph m, BitSet[] rs, BitSet ringSet, BitSet ringA, int[][] cssr, BondTable btab, BitSet cb)
	{
		if (debugLevel > 2) System.err.println("\tTry one ring with cis trans ");
		int idx = ringSet.nextSetBit(0);
		int[] r = cssr[idx];
		double[] c = singleRingCoordinate(m, r, cb, btab, null, null, debugLevel);
		ringA.or(rs[idx]);
		double[] coords = new double[c.length];
		int n = 0;
		for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
		{
			// Converts ring-order coordinates to ascending atom-index order of ringA, the order
			// callers read results in.
			int k = indexOf(r, i);
			coords[2 * n] = c[2 * k];
			coords[(2 * n) + 1] = c[(2 * k) + 1];
			n++;
		}
		return coords;
	}

	/* Set coordinates for a cage ring system, from cage templates or built from its largest ring
	 * param ringA: atoms to be marked as cage atoms
	 * param cb: common bond set
	 * param CageMolInv: for caching molecule invariants
	 * param atomFlags: cage atoms get flag 0x2000, atoms needing bond rearrangement get flag 0x200000
	 * param opt: optimization used when the ring system is built without template
	 * param align: first cell of array is cleared when coordinates were set from a template
	 * param clc: common linker unchanged atoms set
	 * param root: molecule which will have coordinates calculated
	 * @return coordinates of root, or null if no coordinates were set
	 */
	private double[] caseCageMolecule(BitSet ringA, BitSet cb, IntVector[] CageMolInv, int[] atomFlags,
		PartialOptimization opt, boolean[] align, BitSet clc, Molecule root)
	{
		boolean[] isCageWithPossBondRearr = new boolean[1];

		boolean success =setCoordinatesFromCageTemplates(cb, clc, root, CageMolInv, isCageWithPossBondRearr, debugLevel);
		boolean coordSet = true;
		if (!success)
		{
			if (debugLevel > 1)
			{
				System.err.println("\tcage root template not found\n");
			}
			coordSet = setCoordinatesForCageRingSystem(cb, clc, root, opt, debugLevel);
		}
		else
		{
			if (align != null)
			{
				// align[0] is cleared only when a cage template supplied the coordinates.
				align[0] = false;
			}
		}
		if (coordSet)
		{
			// marking cage atoms
			for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
			{
				atomFlags[i] |= 0x2000;
			}

			// The flag is set by the cage template search, so it reflects the template candidates
			// examined there.
			if (isCageWithPossBondRearr[0])
			{
				// marking atoms which have to rearrange
				for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
				{
					atomFlags[i] |= 0x200000;

				}

			}
			// Returned as interleaved x, y pairs.
			return getMolCoordinates(root);
		}
		return null;
	}

	private static double[] getMolCoordinates(MoleculeGraph m)
	{
		int ac =m.getAtomCount();
		// x goes to cell 2i and y to 2i+1, so atom 3 uses cells 6 and 7. z is dropped.
		double[] c = new double[ac * 2];
		for (int i = 0; i < ac; i++)
		{
			MolAtom a = m.getAtom(i);
			c[2 * i] =a.getX();
			c[2 * i + 1] =a.getY();
		}
		return c;
	}

	/* Set coordinates for atoms in a ring system
	 * first set atoms of the largest ring to an ideal polygon formation,
	 * then place the remaining ring atoms in lines between already fixed atoms until all atoms are fixed.
	 * @param cb
	 * @param clc
	 * @param m
	 * @param opt
	 * @param Debug
	 * @return if coordinates set or not
	 */
	private static boolean setCoordinatesForCageRingSystem(BitSet cb, BitSet clc, MoleculeGraph m,
		PartialOptimization opt, int Debug)
	{
		if (Debug > 1)
		{
			System.err.println("setCoordinatesForCageRingSystem ");
		}


		int[] r = getLargestSet(cb, clc, m);
		if (r != null)
		{
			double[] c = new double[r.length * 2];
			//ideal polygon
			idealPolygon(c);
			// Only the largest ring is placed here; the other ring atoms are filled in below.
			for (int i = 0; i < r.length; i++)
			{
				MolAtom a = m.getAtom(r[i]);
				a.setXYZ(c[i * 2], c[i * 2 + 1], 2.0);//Z coordinate is 2 to be different from 3D coordinates. Can be considered as flag
			}

			int[][] sssr = m.getSSSR();
			int l = sssr.length;
			int ac =m.getAtomCount();
			// Passes repeat until every atom carries the fixed flag. In each pass, every ring
			// whose path convertContinuousAtomIndex returns is laid out in a line.
			while (getFixedAtomCount(m) != ac)
			{
				BitSet fixedAtoms = getFixedIdxSet(m);
				for (int i = 0; i < l; i++)
				{
					int[] bridge = convertContinuousAtomIndex(sssr[i], fixedAtoms);
					if (bridge != null)
					{
						arrangeAtomsInLine(bridge, m);
					}
				}
			}

			if (checkMolCollapsion(m))
			{
				correctStructure(m);
			}

			// The optimizer runs only when bondLengthAcceptable rejects the layout for this
			// threshold.
			if (!bondLengthAcceptable(1.8479999999999999, m))
			{
				if (Debug > 4)
				{
					System.err.println("setCoordinatesForCageRingSystem optimization");
				}
				optimizeMolecule(m, null, opt, 0, 0, Debug);
			}
			return true;
		}
		else
		{
			if (Debug > 1)
			{
				System.err.println("getLargestSet fail");
			}
		}
		return false;
	}

	/* Find the largest ring in the given molecule.
	 * The search starts from the first atom of the first common bond, or from the first common linker atom.
	 * @param bidx: common bond set
	 * @param clc: common linker atom set
	 * @param m
	 * @return null if no ring was found else the atom indexes of the largest ring
	 */
	private static int[] getLargestSet(BitSet bidx, BitSet clc, MoleculeGraph m)
	{
		int[][] ctab = m.getCtab();
		int start = 0;
		if (bidx != null && bidx.cardinality() > 0)
		{
			// bidx holds bond indexes, so the start is the first atom of the first common bond.
			// clc holds atom indexes and is used directly. With neither, the search starts at atom
			// 0.
			start = bidx.nextSetBit(0);
			MolBond b = m.getBond(start);
			start = m.indexOf(b.getAtom1());
		}
		else if (clc != null && clc.cardinality() > 0)
		{
			start = clc.nextSetBit(0);
		}
		IntVector largestR = new IntVector();

		BitSet s = new BitSet();
		IntVector r = new IntVector();
		r.add(0);//step
		r.add(0);//common linker atom count in ring
		// The first two cells are the step count and the linker count, as getLargestRing expects.
		// 10000 bounds the total number of atom visits.
		if (getLargestRing(start, -1, ctab, r, s, largestR, clc, 10000))
		{
			// Drops the linker count, leaving only ring atom indexes. null is returned only when
			// the step limit is exceeded.
			largestR.remove(0);
			return largestR.toArray();
		}
		return null;
	}

	/* Find the largest ring. Recursive method
	 * @param idx: start atom index
	 * @param from: from this atom we get to idx atom
	 * @param ctab: connection table
	 * @param t: temp array. index 0 is the step count, index 1 the common linker atom count in the path, then the path atoms
	 * @param s: atoms of the current path
	 * @param r: list for largest ring atom indexes
	 * @param clc: common linker atoms
	 * @param stepLimit: maximal number of steps
	 * @return false if the step limit was exceeded
	 */
	private static boolean getLargestRing(int idx, int from, int[][] ctab, IntVector t, BitSet s, IntVector r,
		BitSet clc, int stepLimit)
	{
		if (s.get(idx))
		{
			// Reaching an atom already on the path closes a ring only when it is the path's first
			// atom, t[2]. A longer path wins, and a tie goes to the path with more common linker
			// atoms. Revisits of inner path atoms are ignored.
			if (t.get(2) == idx && (t.size() - 1 > r.size() || (t.size() - 1 == r.size() && r.get(0) < t.get(1))))
			{
				r.clear();
				// r keeps t without the step cell, so r[0] is the linker count and r.size() is
				// compared with t.size() - 1.
				r.addAll(t);
				r.remove(0);
			}
		}
		else
		{
			t.add(idx);
			// The step cell is never decremented on backtrack, so it counts every atom visit of
			// the whole search. Past stepLimit the search aborts and every caller up the chain
			// gets false.
			int step = t.get(0);
			if (step > stepLimit)
			{
				return false;
			}
			t.set(0, ++step);
			s.set(idx);
			int w = t.get(1);
			if (clc.get(idx))
			{
				t.set(1, ++w);
			}
			int[] an =ctab[idx];
			for (int next : an)
			{
				// Skipping the atom we came from stops a single bond from being read as a two-atom
				// ring.
				if (next !=from)
				{
					if (!getLargestRing(next, idx, ctab, t, s, r, clc, stepLimit))
					{
						return false;
					}
				}
			}
			// Backtrack: the path, the visited mark and the linker count are undone so sibling
			// branches see the state as it was before this atom.
			t.remove(t.size() - 1);
			s.clear(idx);
			if (clc.get(idx))
			{
				t.set(1, --w);
			}
		}
		return true;
	}

	/* Convert fragments to multicenter superatom and clean.
	 * Heavy atoms whose neighbours all belong to more ring sets are removed, the remaining fragments
	 * become multicenter superatoms, then the removed atoms are bound to the central atoms and the molecule is cleaned.
	 * @param g
	 * @param rs: ring sets
	 * @param convIdx: if g is not continuous indexed
	 * @param opt:
	 * @return the result of cleaning, false if there was nothing to clean
	 */
	private static boolean changeToAndCleanMulticenter(MoleculeGraph g, BitSet[] rs, int[] convIdx,
		PartialOptimization opt)
	{
		Molecule f = (Molecule) g.clone();
		int ac =f.getAtomCount();
		// removeAtom shifts later indexes, so z carries the original index through the clone and
		// its fragments.
		for (int i = ac - 1; i >= 0; i--)
		{
			MolAtom a = f.getAtom(i);
			a.setZ(i);
			// z stores the original atom index
		}

		/* Removed atoms are those atoms which belongs to more cycle
		 * removedAtomConnIdxes[i]  store their connected atom indexes
		 */
		BitSet[] tmp = new BitSet[ac];
		int[][] ctab = g.getCtab();
		int removedHeavyAC = 0;
		boolean[] removedAtom = new boolean[ac];
		// Descending order keeps the unvisited lower indexes of f equal to those of g, so ctab,
		// taken from g, and f.getAtom(i) refer to the same atom. An atom with no neighbours passes
		// idxesInMoreSSSR and is removed too.
		for (int i = ac - 1; i >= 0; i--)
		{
			MolAtom a =f.getAtom(i);
			int[] an =ctab[i];
			int[] origIdxes = convert(an, convIdx);
			if (isHeavy(a) && idxesInMoreSSSR(origIdxes, rs))
			{
				BitSet s = new BitSet(ac);
				for (int j = an.length - 1; j >= 0; j--)
				{
					s.set(an[j]);
				}
				removedAtom[i] = true;
				f.removeAtom(i);
				// tmp is filled in descending atom order. The later loops over removedAtom walk
				// the same order, so their counter n lines up with these entries.
				tmp[removedHeavyAC++] = s;
			}
		}

		if (removedHeavyAC < 1)
		{
			return false;
		}

		BitSet[] removedAtomConnIdxes = new BitSet[removedHeavyAC];
		System.arraycopy(tmp, 0, removedAtomConnIdxes, 0, removedHeavyAC);

		MoleculeGraph[] frags = f.findBasicFrags(SelectionMolecule.class);
		int sgroupCount =frags.length;

		// if the molecules have no ring => no need to be cleaned
		boolean hasRings = false;
		for (int i = 0; i < sgroupCount && !hasRings; i++)
		{
			int[][] fragRings = frags[i].getSSSR();
			if (fragRings.length != 0)
			{
				hasRings = true;
			}
		}

		if (!hasRings)
		{
			return false;
		}

		Molecule m =null;
		boolean success;
		if (sgroupCount == 1)
		{
			m = (Molecule) g.clone();
			/*
			 * Connection atom indexes
			 *		Enough remember for every bond connection atom index only.
			 */

			BitSet connPoints = new BitSet();
			List<MolBond> edges = new ArrayList<>();
			MolAtom heavyAtom1 = null;
			int n = 0;
			for (int i = ac - 1; i >= 0; i--)
			{
				MolAtom a = m.getAtom(i);
				if (isHeavy(a))
				{
					n++;
					heavyAtom1 = a;
					int[] an = ctab[i];
					// Walking bonds from the last keeps lower bond indexes valid while bonds are
					// removed. an[j] is taken as the neighbour across bond j.
					for (int j =a.getBondCount() - 1; j >= 0; j--)
					{
						MolBond e =a.getBond(j);
						edges.add(e);
						m.removeBond(e);
						connPoints.set(an[j]);
					}

				}
			}


			success = Cleaner.clean(m, 2, null);
			double[] cm = calcCM(connPoints, m);
			// A single heavy atom is placed at the centre of its former neighbours. With more, the
			// bonds are restored and the optimizer gets flag 0 for heavy atoms and 1 for the
			// others.
			if (n == 1)
			{
				heavyAtom1.setXYZ(cm[0], cm[1],0);
			}
			else
			{
				for (int i = edges.size() - 1; i >= 0; i--)
				{
					m.add(edges.get(i));
				}

				//flag 1 for non-heavy atoms, 0 for heavy atoms
				int[] flags = new int[ac];
				for (int i = 0; i < ac; i++)
				{
					MolAtom a =m.getAtom(i);
					flags[i] = isHeavy(a) ? 0 : 1;
				}

				optimizeMolecule(m, flags, opt, 8, 1, debugLevel);
			}
		}
		else
		{
			m = (Molecule) g.clone();

			//Change each fragment to a multicenter superatom
			for (int i = 0; i < sgroupCount; i++)
			{
				MoleculeGraph frag = frags[i];
				for (int k = frag.getAtomCount() - 1; k >= 0; k--)
				{
					// Fragment atoms belong to f, whose z holds the original index. m's z is
					// overwritten here with the fragment index, which is read back when rebinding.
					int idx = (int) frag.getAtom(k).getZ();
					MolAtom n = m.getAtom(idx);
					n.setZ(i);//z now stores the fragment index
				}
			}

			removeCTStereo(m, 0);

			MulticenterSgroup[] sg = new MulticenterSgroup[sgroupCount];
			BitSet[] fragmentSet = new BitSet[sgroupCount];
			for (int i = 0; i < sgroupCount; i++)
			{
				sg[i] = new MulticenterSgroup(m);
				BitSet s = new BitSet();
				MoleculeGraph frag = frags[i];
				for (int k = frag.getAtomCount() - 1; k >= 0; k--)
				{
					int idx = (int) frag.getAtom(k).getZ();
					s.set(idx);
					MolAtom n = m.getAtom(idx);
					m.setSgroupParent(n, sg[i], true);
				}
				sg[i].addCentralAtom();
				fragmentSet[i] = s;
			}
			/* For each removed atom collect its neighbours lying in a fragment
			 * which contains more than one of its neighbours
			 */
			int n = 0;
			BitSet[] multipleConnectionFragAt = new BitSet[removedHeavyAC];
			BitSet tmpSet = new BitSet(ac);
			// Only neighbours lying in a fragment that holds at least two of them are rebound. A
			// fragment touched by a single neighbour keeps its direct bond.
			for (int i = ac - 1; i >= 0; i--)
			{
				if (removedAtom[i])
				{
					BitSet s = new BitSet(ac);
					for (int k = sgroupCount - 1; k >= 0; k--)
					{
						tmpSet.clear();
						tmpSet.or(fragmentSet[k]);
						tmpSet.and(removedAtomConnIdxes[n]);
						if (tmpSet.cardinality() > 1)
						{
							s.or(tmpSet);
						}
					}
					multipleConnectionFragAt[n++] = s;
				}
			}

			/*
			 * Binding the removed atoms to the multicenter central atoms
			 */
			n = 0;
			IntVector idxes = new IntVector();
			for (int i = ac - 1; i >= 0; i--)
			{
				MolAtom a = m.getAtom(i);
				if (removedAtom[i])
				{
					idxes.clear();
					int[] an = ctab[i];
					for (int j = a.getBondCount() - 1; j >= 0; j--)
					{
						MolAtom l = a.getLigand(j);
						int fidx = (int) l.getZ();
						int idx = an[j];
						if (multipleConnectionFragAt[n].get(idx))
						{//bind to central atom instead
							m.removeBond(a.getBond(j));

							// One bond per fragment. Neighbours that were removed themselves are
							// skipped because their z is not a fragment index.
							if (!removedAtom[idx] && !idxes.contains(fidx))
							{
								idxes.add(fidx);
							}
						}
					}

					for (int j = idxes.size() - 1; j >= 0; j--)
					{
						int idx = idxes.get(j);
						MolAtom c = sg[idx].getCentralAtom();
						// Each group of removed bonds becomes a single bond of type 9 to the
						// fragment's central atom.
						m.add(new MolBond(a, c, 9));
					}
					n++;
				}
			}

			// remove multicenters with closed central atoms (atoms with no neighbours)
			int removedSgroup = 0;
			// A central atom with no bonds means no removed atom was bound to that fragment, so
			// the group is dissolved. If none is left, there is nothing to clean.
			for (int i = sgroupCount - 1; i >= 0; i--)
			{
				MolAtom c = sg[i].getCentralAtom();
				if (c.getBondCount() == 0)
				{
					sg[i].removeAtom(c);
					m.ungroupSgroup(sg[i]);
					removedSgroup++;
				}
			}

			if (sgroupCount == removedSgroup)
			{
				return false;
			}

			success = Cleaner.clean(m, 2, null);
		}

		// Coordinates are copied by index over g's atom count.
		copyMolCoordinates(m, g);
		return success;
	}

	/* Check if each index is in at least two ring sets (SSSR)
	 * @param an: atom indexes
	 * @param rs: sssr array
	 * @return true if every index is contained by at least two ring sets
	 */
	private static boolean idxesInMoreSSSR(int[] an, BitSet[] rs)
	{
		int l = an.length;
		for (int i = 0; i < l; i++)
		{
			int idx = an[i];
			int n = 0;
			// Counting stops at two. An empty index list returns true.
			for (int j = 0; j < rs.length && n < 2; j++)
			{
				if (rs[j].get(idx))
				{
					n++;
				}
			}
			if (n < 2)
			{
				return false;
			}
		}
		return true;
	}

	/* Check if two atom are in the same ring
	 * @param i1
	 * @param i2
	 * @param rs: sssr array
	 * @return true if the two atom are in the same ring
	 */
	private static boolean inTheSameRing(int i1, int i2, BitSet[] rs)
	{
		int l = rs.length;
		for (int i = 0; i < l; i++)
		{
			BitSet bitSet = rs[i];
			if (bitSet.get(i1) && bitSet.get(i2))
			{
				return true;
			}
		}
		return false;
	}

	/* Set atom coordinates from an other molecule
	 * Coordinates copied by connection index, z is set to 2
	 * @param from
	 * @param to
	 */
	private static void copyMolCoordinates(MoleculeGraph from, MoleculeGraph to)
	{
		int ac = to.getAtomCount();
		DPoint3 p = new DPoint3();
		for (int i = 0; i < ac; i++)
		{
			MolAtom a_orig = to.getAtom(i);
			MolAtom a_cleaned = from.getAtom(i);
			a_cleaned.getLocation(p);
			a_orig.setLocation(p);
			// z = 2 is the same fixed-atom flag set in setCoordinatesForCageRingSystem. from must
			// have at least as many atoms as to.
			a_orig.setZ(2);
		}
	}

	private void buildFromSimpleRings(MoleculeGraph m, BitSet cb, PartialOptimization opt, int Debug)
	{
		if (Debug > 2)
		{
			System.err.println("\tTry build system from single rings, common bonds " + cb);
		}
		int[][] cssr =m.getCSSR();
		sortCSSR(cssr);
		if (!joinFromSingleRings(m, cssr, cb, opt, Debug))
		{
			if (Debug > 4)
			{
				System.err.println("\tjoin from single rings failed");
			}
			//no 3D coordinates will be considered with this
			setZ(m, 0);
			// Fallback when joining fails. z is reset first so no earlier z value acts as a flag.
			singleRingCoordinates(m, cssr, cb, useShortHBondLength, Debug);
		}
		else if (Debug > 2)
		{
			System.err.println("\tjoinFromSingleRings success");
		}

		if (Debug > 7)
		{
			System.err.println("Molecule After SimpleRing build saved to save.mrv");
			MoleculeGraph clone =getFixedClone(m);
			saveMoleculeToFile(clone, "After SimpleRing build");
		}

		// If there is a collapsation => try to correct the structure
		if (checkMolCollapsion(m))
		{
			correctStructure(m);
		}

		if (!bondLengthAcceptable(1.8479999999999999, m))
		{
			if (Debug > 4)
			{
				System.err.println("\tbuildFromSimpleRings optimization");
			}
			// flag 1 marks atoms of common bonds
			int[] f = new int[m.getAtomCount()];
			// cb holds bond indexes; both end atoms of each common bond get flag 1.
			for (int i =m.getBondCount() - 1; i >= 0; i--)
			{
				if (cb.get(i))
				{
					MolBond e = m.getBond(i);
					int n = m.indexOf(e.getAtom1());
					f[n] |= 1;
					n = m.indexOf(e.getAtom2());
					f[n] |= 1;
				}
			}
			optimizeMolecule(m, f, opt, 12, 1, Debug);

			if (Debug > 7)
			{
				System.err.println("Molecule After optimization saved to save.sdf");
				saveMoleculeToFile(m, "After SimpleRing build optimization");
			}
		}
	}

	////  METHODS FOR SETTING COORDINATES FROM TEMPLATES  ////////////////////

	/* Set coordinates for the ringsystem using templates
	 * @param cb
	 * @param clc
	 * @param m
	 * @return if coordinates set or not
	 */
	private boolean setCoordinatesFromTemplates(BitSet cb, BitSet clc, Molecule m)
	{
		if (debugLevel > 2)
		{
			System.err.println("\tTry from templates ");
		}

		int inv =calcInvariant(m);
		Molecule target = new Molecule();
		//first check templates from caller
		if (checkTemplateFiles(templateLocal, false, 0, inv, target, m, cb, clc, moleculeInvariants, null, debugLevel))
		{
			return true;
		}

		//default templates
		if (checkTemplateFiles(templatefiles, true, templateLocal.length, inv, target, m, cb, clc, moleculeInvariants,
			null, debugLevel))
		{
			return true;
		}

		return false;
	}

	private boolean setCoordinatesFromCageTemplates(BitSet cb, BitSet clc, Molecule m,
		IntVector[] cageInvariants, boolean[] isCageWithPossBondRearr, int Debug)
	{
		if (Debug > 2)
		{
			System.err.println("\tTry from cage templates ");
		}

		int inv =calcInvariant(m);
		Molecule target = new Molecule();
		//only default templates
		return checkTemplateFiles(cagetemplatefiles, true, 0, inv, target, m, cb, clc, cageInvariants,
			isCageWithPossBondRearr, Debug);
	}

	/* Check all files and return if we found one which coordinate can be set to m
	 * @param filenames: template file names
	 * @param system: use resources as stream from system
	 * @param invStart: start index in moleculeInvariants for caching the invariants of these files
	 * @param inv: invariant of m
	 * @param target: pointer for molecule which can be set as coordinate source
	 * @param m: current molecule
	 * @param cb:
	 * @param clc:
	 * @param moleculeInvariants: vector for storing matching invariants
	 * @param isCageWithPossBondRearr: if template is a cage molecule with rearranged bond
	 * @return true if one file contains a molecule with the same structure
	 */
	private static boolean checkTemplateFiles(String[] filenames, boolean system, int invStart, int inv, Molecule target,
		Molecule m, BitSet cb, BitSet clc, IntVector[] moleculeInvariants, boolean[] isCageWithPossBondRearr,
		int debugLevel)
	{

		int[] n = new int[1];
		try
		{
			int l = filenames.length;
			for (int i = 0; i < l; i++)
			{
				// Positions restart for each file because each file gets its own iterator and
				// cache slot.
				n[0] = 0;
				InputStream is = null;
				if (system)
				{
					is = BasicEnvironment.getResourceAsStream(Molecule.class, filenames[i]);
				}
				else
				{
					try
					{
						is = new FileInputStream(filenames[i]);
					}
					catch (FileNotFoundException e)
					{

					}
				}
				if (is == null)
				{
					// A missing file is reported, when errorLevel is 1, except for the last one in
					// the list. Either way the next file is tried.
					if (i != l - 1)
					{
						if(errorLevel == 1)
						{
							System.err.println("Cannot find template file "+filenames[i]);
						}
					}
					continue;
				}
				String type = filenames[i].endsWith("ser") ? "serialized" : "file";

				// The cache slot is i + invStart. Caller files take slots from 0 and default files
				// start at templateLocal.length, so the array must hold both lists.
				if (moleculeInvariants[i + invStart] == null)
				{
					moleculeInvariants[i + invStart] = new IntVector();
				}
				IntVector molInvariants = moleculeInvariants[i + invStart];


				if (debugLevel > 5)
				{
					System.err.println("Use template file " + filenames[i]);
				}

				MoleculeIterator molimp = MoleculeIteratorLocator.loadIterator(is, type);
				if (molimp == null)
				{
					LOGGER.severe("Can't load template reader for Clean2D. Needed type " + type);
					is.close();
					continue;
				}
				while ((target = locateTarget(molimp, target, molInvariants, n, inv)) != null)
				{
					if (debugLevel > 3)
					{
						System.err.println("Found a possible template");
					}
					if (isCageWithPossBondRearr != null)
					{
						// Set for each candidate before matching, so after a success it describes
						// the template that matched.
						isCageWithPossBondRearr[0] = needToRearrangeBond(target);
					}

					if (matchTarget(m, target, cb, clc, debugLevel))
					{
						if (debugLevel > 3)
						{
							System.err.println("\tCoordinate set from template");
						}
						is.close();
						return true;
					}
				}
				is.close();
			}
		}
		catch (IOException e)
		{
			if(errorLevel == 1)
			{
				System.err.println("Error in template file");
				e.printStackTrace();
			}
		}
		return false;
	}

	/* Decide if template cage molecule must rearrange its bond
	 * currently only needed for adamantane
	 * @param m must contain its templates name
	 * @return true if the molecules needs ring bond rearrangement
	 */
	private static boolean needToRearrangeBond(Molecule m)
	{
		String name = m.getName();
		// The name match ignores case. A template without a name never needs rearrangement.
		return name != null && name.toLowerCase().equals("adamantane");
	}

	/* Calculate molecule invariant
	 * Doesn't need to be a valid invariant. it can be simply atomCount, bondCount
	 * @param  m: Molecule
	 * @return invariant
	 */
	private static int calcInvariant(MoleculeGraph m)
	{
		int ac =m.getAtomCount();
		int bc = m.getBondCount();
		int ligandSum = 0;
		int ligandSqr = 1;
		for (int i = 0; i < ac; i++)
		{
			int lc = m.getAtom(i).getBondCount();
			ligandSum += lc;
			// The product may overflow, and it is 0 as soon as one atom has no bonds. Equal
			// invariants only preselect candidates; matchTarget does the real comparison.
			ligandSqr *= lc;
		}
		// The terms are combined with bitwise OR after int arithmetic that may wrap, so different
		// molecules can share an invariant. Equal atom count, bond count and degree list always
		// give the same value.
		return ligandSum | ligandSqr | ac * 1013904223 | 1664525 * bc + 1013904223;//linear congruential generator constants
	}

	/* Finds the next molecule in the given molecule iterator which invariant match with the target
	 * And stores the other molecule invariants also.  So only those molecules load to memory which has different invariant
	 * from the current invariant
	 * @param molimp
	 * @param t: current target molecule
	 * @param molInvariants: cached invariants of the molecules in the iterator
	 * @param p: first cell holds the position in the iterator
	 * @param inv
	 * @return return value is the new t value (t = returnValue). If return value is null no molecule was found
	 * @throws IOException
	 */
	private static Molecule locateTarget(MoleculeIterator molimp, Molecule t, IntVector molInvariants, int[] p, int inv)
		throws IOException
	{
		// molInvariants is indexed by position in the file. 0 means not yet computed, and ALLC
		// stored just past the last molecule means the whole file has been read once. The iterator
		// must stay at position n, so every skip or next advances n by one.
		int n=p[0];
		int ALLC = Integer.MAX_VALUE;
		//If and only if you call molimp.next for last time the last element
		//in the vector will be MAX_VALUE
		boolean allInvCalculated = molInvariants.size() != 0 && molInvariants.lastElement() == ALLC;
		if (allInvCalculated)
		{
			int l = molInvariants.size() - 1;
			// With a complete cache, non-matching molecules are skipped without being read.
			// Example: cache {5, 7, ALLC}, inv 7, p[0] 0: position 0 is skipped, position 1 is
			// read and returned, and p[0] becomes 2.
			for (int i = n; i < l;)
			{
				int i1 = molInvariants.get(i);
				if (i1 == inv)
				{
					t = molimp.next();
					p[0] = i + 1;
					return t;
				}
				else
				{
					molimp.skip();
				}
				i++;
			}
			p[0] = l;
			return null;
		}
		else
		{
			boolean hasMore = true;
			boolean molLoaded = false;
			do
			{
				molLoaded = false;
				int l = molInvariants.size();
				// Unknown position: the molecule is read and its invariant stored, so a later call
				// on the same file can skip it.
				if (n >= l || molInvariants.get(n) == 0)
				{
					t = molimp.next();
					hasMore = (t != null);
					if (!hasMore)
					{
						// End of file: the sentinel goes at the position just past the last
						// molecule.
						molInvariants.setSize(n + 1);
						molInvariants.set(n, ALLC);
						return null;
					}
					else
					{
						molLoaded = true;
						if (n >= l)
						{
							molInvariants.setSize(n + 1);
						}
						molInvariants.set(n, calcInvariant(t));
					}
				}
				if (molInvariants.get(n) == inv)
				{
					// The invariant was cached but the molecule not read yet, so it must be read
					// now to be returned.
					if (!molLoaded)
					{
						t = molimp.next();
						hasMore = t != null;
					}
					if (hasMore)
					{
						n++;
						p[0] = n;
						return t;
					}
				}
				else
				{
					// Keeps the iterator in step with n when the molecule was neither read nor
					// matched.
					if (!molLoaded)
					{
						hasMore = molimp.skip();
					}
				}
				n++;
			}
			while (hasMore);
			//there is no more molecule
			return null;
		}
	}

    private static boolean matchTarget(Molecule m, Molecule target, BitSet cb, BitSet clc, int Debug){
	if(Debug>8) System.err.println("Match target start ");
	int[] map = null;
	int clcl = clc==null?0:clc.cardinality();
	int ac = m.getAtomCount();

	// we don't check atom, bond type or charge matching
    	SssSearchOptions options = new SssSearchOptions.Builder().atomTypeMatching(false).bondTypeMatching(false).chargeMatching(false).build();
	SubstructureSearch sss = new SubstructureSearch(options);
	sss.setQuery(m);
	sss.setTarget(target);
	int[] mapWithCT = null;
	// The first hit that passes both the cis-trans check and the perimeter ligand count wins.
	// Otherwise the last hit that passed only the cis-trans check is used. The method returns
	// false only when no hit passes cisTransMatch.
	while ( sss.hasNextHit() )
	{
	    if(Debug>8) System.err.println("Try  match ");
	    map = sss.nextHit();
	    if (cisTransMatch(m, target, map, cb)){
		// The hit is copied because the perimeter test may reject it and a later hit may be
		// rejected by cisTransMatch.
		mapWithCT = mapWithCT==null?new int[ac]:mapWithCT; // create an array to be returned 
		System.arraycopy(map, 0, mapWithCT, 0, ac);
		if(clcl==0 || ligandConnectionsAtPerimeter(target, map, clc)==clcl){
		    if(Debug>7) System.err.println("Match target found");
		    setCoordinates(m, target, map);
		    return true;
		}
	    }
	}
	if(mapWithCT != null){ // matched with cis-trans but number of ligands at perimeter is not correct
	    setCoordinates(m, target, mapWithCT);
	    return true;
	}
	if(Debug>8) System.err.println("Match target not found");
	return false;

    }

    private static void setCoordinates(Molecule query, Molecule target, int[] map){
	int ac = query.getAtomCount();
	for(int i=0; i<ac; i++){
	    MolAtom qa = query.getAtom(i);
	    MolAtom ta = target.getAtom(map[i]);	
	    qa.setLocation(ta.getLocation());
	}
    }

    private static boolean cisTransMatch(MoleculeGraph query, MoleculeGraph target, int[] map, BitSet cb){
    
	// This aromatizes the query in place before the bond types are read.
	query.aromatize();
	BondTable btab_t = target.getBondTable();
	int bc = query.getBondCount();
	int id[] = new int[4];
	for(int i=0; i<bc; i++){
	    MolBond b = query.getBond(i);
	    id[1] = query.indexOf(b.getAtom1());
	    id[2] = query.indexOf(b.getAtom2());
	    if(b.getType()==2){

		int f = b.getFlags() & 0xc0;
		if(f != 0){
		
		    id[0] = query.indexOf(b.getCTAtom1());
		    id[3] = query.indexOf(b.getCTAtom4());
		
		    double c[][] = new double[4][2];
		    for(int j=0; j<4; j++){
			MolAtom a = target.getAtom(map[id[j]]);
			c[j][0] = a.getX();
			c[j][1] = a.getY();
		    }
		    int stereo = getStereo2(c[0], c[1], c[2], c[3]);
		    if(f != stereo) return false;
		}
	    }
	    // Every bond set in cb must not cross another target bond and must come out with stereo
	    // 128, the value setupRingCisTransInfo records into cb_f. cb must not be null.
	    if(cb.get(i)){
		int t_bidx = btab_t.getBondIndex(map[id[1]], map[id[2]]);
		if(bondCross(target.getBond(t_bidx), target)) return false;
	    
		id[0] = query.indexOf(b.getCTAtom1());
		id[3] = query.indexOf(b.getCTAtom4());
		double c[][] = new double[4][2];
		for(int j=0; j<4; j++){
		    MolAtom a = target.getAtom(map[id[j]]);
		    c[j][0] = a.getX();
		    c[j][1] = a.getY();
		}
	    
		int stereo = getStereo2(c[0], c[1], c[2], c[3]);
		if(stereo != 128) return false;
	    }
	}
	return true;
    }

    private static int ligandConnectionsAtPerimeter(Molecule m, int[] map, BitSet clc) {
	BitSet envelope = buildEnvelopePolygonIndexes(m);
	int n=0;
	// Counts the clc atoms whose mapped target atom lies on the envelope.
	for(int i=clc.nextSetBit(0); i>=0; i=clc.nextSetBit(i+1)){
	    if(envelope.get(map[i])) n++;
	}
	return n;
    }

    private static BitSet buildEnvelopePolygonIndexes(Molecule m){
	int ac = m.getAtomCount();
	BitSet p = new BitSet(ac);
	// find left most atom
	double minX = Double.MAX_VALUE;
	int minIdx = 0;
	MolAtom a;
	for(int i=0; i<ac; i++){
	    a = m.getAtom(i);
	    if(a.getX()<minX){
		minX = a.getX();
		minIdx = i;
	    }
	}
	// The leftmost atom is the start of the perimeter walk. The walk stops as soon as it reaches
	// an atom already in p.
	p.set(minIdx);
	MolAtom ref = m.getAtom(minIdx);
	int l = ref.getBondCount();
	// find smallest y-coord ligand
	double minY = Double.MAX_VALUE;
	MolAtom center = null;
	for(int i=0; i<l; i++){
	    a = ref.getLigand(i);
	    if(a.getY()<minY){
		minY = a.getY();
		center = a;
	    }
	}
	int nextIdx = -1;
	do {
	    MolAtom next = ligandWithSmallestAngle(center, ref);
	    nextIdx = m.indexOf(next);
	    int centerIdx = m.indexOf(center);
	    p.set(centerIdx);
	    ref = center;
	    center = next;
	} while(!p.get(nextIdx));
	return p;
    }

    private static MolAtom ligandWithSmallestAngle(MolAtom c, MolAtom ref){
	int l = c.getBondCount();
	DPoint3 center = c.getLocation();
	double refAngle = center.angle2D(ref.getX(), ref.getY());
	double minAngle = Double.MAX_VALUE;
	MolAtom a, ret=null;
	for(int i=0; i<l; i++){
	    a = c.getLigand(i);
	    // Returns null when ref is the only ligand of c.
	    if(a!=ref){
		double phy = center.angle2D(a.getX(), a.getY())-refAngle;
		if(phy<minAngle){
		    minAngle = phy;
		    ret = a;
		}
	    }
	}
	return ret;
    }

    private static void connectToFixedSystem(double[] c, MoleculeGraph m, BitSet ringA, BitSet fixedRingAtoms){
	if(debugLevel>4) System.err.println("connect to system ");
	if(debugLevel>4) System.err.println("ring atoms "+ringA+" fixed atoms "+fixedRingAtoms+" coordintates "+c.length);
	BitSet cs = (BitSet)ringA.clone();
	cs.and(fixedRingAtoms);
	int cn = cs.cardinality();
	// One shared atom means a spiro junction. Otherwise only the first two shared atoms are used
	// as the fused bond.
	if(cn == 1){ // spiro
	    int idx = cs.nextSetBit(0);
	    attachAsSpiro(idx, c, ringA, m);
	}
	else{ // the rings are connected with a bond
	    int idx1 = cs.nextSetBit(0);
	    int idx2 = cs.nextSetBit(idx1+1);
	    if(debugLevel>4) System.err.println(idx1+"-"+idx2+" common atoms");
	    attachWOB(idx1, idx2, c, ringA, fixedRingAtoms, false, m, debugLevel);
	}
	int n=0;
	MolAtom a;
	// c must hold the ring atoms in the set-bit order of ringA, the order in which they are
	// written back here.
	for(int i=ringA.nextSetBit(0); i>=0; i=ringA.nextSetBit(i+1)){
	    a = m.getAtom(i);
	    // The z value 2.0 marks an atom as placed; attachAsSpiro counts only ligands with z equal
	    // to 2.0 when it turns the next ring away from them.
	    a.setXYZ(c[n*2], c[n*2+1], 2.0);
	    n++;
	    fixedRingAtoms.set(i);
	}
    }

    private static boolean attachAsSpiro(int idx, double[] c, BitSet s, MoleculeGraph m){
	CTransform3D T = new CTransform3D();
	MolAtom a = m.getAtom(idx);
	// move the ring to the atom position
	int ref = numberOfSetBitUntil(s, idx);
	T.setTranslation(a.getX() - c[2*ref], a.getY() - c[2*ref+1], 0);
	transform(c, T);
	// find the rotation parameters
	double[] cm = calcCM(c);
	// collect the ligands of the atom, which are not part of this ring
	double[] cml = new double[2];
	int n = 0;
	for(int i = a.getBondCount()-1; i>=0; i--){
	    MolAtom ligand = a.getLigand(i);
	    if(ligand.getZ() == 2.0){
		cml[0] += ligand.getX();
		cml[1] += ligand.getY();
		n++;
	    }
	}
	cml[0] /= n;
	cml[1] /= n;
	// set the parameter of the rotation: rotate ring around the connection
	// atom by pi+x, where x is the angle between the rotation center, the
	// ring CM and the position of the other ligands
	DPoint3 o = a.getLocation();
	// Worked example: if the placed ligands' average lies at angle 0 from o and the ring centre at
	// pi/2, phi is pi/2, which turns the centre to pi, opposite the ligands. If no ligand is
	// placed, n is 0 and cml becomes NaN.
	double phi = o.angle2D(cml[0], cml[1])+Math.PI - o.angle2D(cm[0], cm[1]);
	T.setIdentity();
									
	T.setRotation(0.0, 0.0, 1.0, phi);
	T.setRotationCenter(o);
	transform(c, T);
									
	return true;
    }

    /**
     * Attach a new ring to a fixed system with one bond.
     * The current implementation checks only whether the actual ring is
     * set on the side
     */
    private static boolean attachWOB(int idx1, int idx2, double[] c, BitSet ringA, BitSet fixedA, boolean sameside, MoleculeGraph m, int debugLevel){
	CTransform3D T = new CTransform3D();
	MolAtom a1 = m.getAtom(idx1);
	// move the ring to the atom position
	int ref1 = numberOfSetBitUntil(ringA,idx1);
	T.setTranslation(a1.getX() - c[2*ref1], a1.getY() - c[2*ref1+1], 0);
	transform(c, T);
	DPoint3 o = a1.getLocation();
	// find the rotation parameters
	MolAtom a2 = m.getAtom(idx2);
	int ref2 = numberOfSetBitUntil(ringA,idx2);
	// Turns the ring about idx1 so that its copy of idx2 points the same way as the fixed idx2.
	// Only the direction is matched, not the distance.
	double phi = o.angle2D(a2.getX(), a2.getY()) - o.angle2D(c[2*ref2], c[2*ref2+1]);
	T.setIdentity();
									
	T.setRotation(0.0, 0.0, 1.0, phi);
	T.setRotationCenter(o);
	transform(c, T);
	double[] rco=new double[fixedA.cardinality()*2];
	int n = 0;
	for(int i=fixedA.nextSetBit(0); i>=0; i=fixedA.nextSetBit(i+1)){
	    MolAtom a = m.getAtom(i);
	    rco[n*2] = a.getX();
	    rco[n*2+1] = a.getY();
	    n++;
	}
	double p[] = {c[2*ref1], c[2*ref1+1], c[2*ref2], c[2*ref2+1]};
	boolean cmAway = isCentOfMassAway(p[0], p[1], p[2], p[3], c, rco);
	// The only caller passes sameside false, so the ring is mirrored across the shared bond
	// whenever isCentOfMassAway returns false.
	if(!(sameside ^ cmAway)){ // source says different, target says the same
	    if(debugLevel>4) System.err.println("Setup ring at the other side ");
	    mirrorCoords(p[0], p[1], p[2], p[3], c);
	}
	return true;
    }

    private static double[] singleRingCoordinate(MoleculeGraph m, int[] sr, BitSet cb,
					 BondTable btab,
					 BitSet cb_f, BitSet tb_f, int Debug){
						 
	int l = sr.length;
	boolean aromaticRing = true;
	// The ring cis-trans sets are derived only when the caller passes neither one.
	if(cb_f==null && tb_f==null){
	    cb_f = new BitSet();
	    tb_f = new BitSet();
	    setupRingCisTransInfo(m, sr, btab, l, cb_f, tb_f);
	}
	// Because the ring is cyclic, the pairs (second, third) cover every ring bond once. Any bond
	// not of type 4 makes the ring non-aromatic.
	for(int i=0; i<l; i++){
	    int second = sr[(i+1)%l];
	    int third = sr[(i+2)%l];
	    int b_idx = btab.getBondIndex(second, third);
	    MolBond b = m.getBond(b_idx);
	    if(b.getType()!=4) aromaticRing=false;
	}
	if(Debug>1) System.err.println("\tsingleRingCoordinate ring count "+l+" aromatic "+aromaticRing);
	if(aromaticRing){
	    double c[] = new double[sr.length*2];
	    idealPolygon(c);
	    if(Debug>2) System.err.println("\tIdealpolygon format "+(c!=null));
	    return c;
	}
	else if(l==10){
	    double c[] = new double[2*l]; // 2 coordinates for each atom
	    if(Debug>2) System.err.println("\t RingSize 10 ");
			
	    CTransform3D T = new CTransform3D();
	    initHEXAGON(HEXAGON);	
	    // copy the double hexagon to the polygon representation
	    for(int i=0; i<4; i++){
		c[2*i] = HEXAGON[i].x;
		c[2*i+1] = HEXAGON[i].y;
	    }
	    c[16] = HEXAGON[4].x;
	    c[17] = HEXAGON[4].y;
	    c[18] = HEXAGON[5].x;
	    c[19] = HEXAGON[5].y;
	    // transpose the second ring
	    T.setTranslation(HEXAGON[4].x, 0, 0);
	    transform(HEXAGON, T);
	    for(int i=2; i<6; i++){
		c[2*(i+2)] = HEXAGON[i].x;
		c[2*(i+2)+1] = HEXAGON[i].y;
	    }
	    BitSet cidx = convertBondToAtomIndex(cb, m);
	    boolean success = transformCoordinateAccordingToCisTrans(sr, c, null, null, cb_f, tb_f, cidx, btab, Debug);
	    if(Debug>2) System.err.println("\t ringSize 10  "+success);
	    // If the cis-trans transform fails, the plain polygon is used.
	    if(success) return c;
	}
	else if(l>10){
	    if(isCrownEther(m, sr)){
		double[] c = crownEther(m, sr);
		if(c!=null) return c;
	    }
	    else if((l-10)%2==0){
		// Worked example: l=14 gives x=4, and l=13 at line 346 gives (13-9)/2+2, also 4. A null
		// result falls back to polygon.
		int x = (l-10)/2;
		x += 2;
		double c[] = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
		if(Debug>2) System.err.println("\tEVEN double row format "+(c!=null?"set":"not successfull"));
		if(c!=null) return c;
	    }
	    else{
		int x = (l-9)/2;
		x += 2;
		double c[] = ringDoubleRowForm(m, sr, x, cb, cb_f, tb_f, btab, Debug);
		if(Debug>2) System.err.println("\tODD double row format "+(c!=null?"set":"not successfull"));
		if(c!=null) return c;
	    }
	}

	return polygon(sr, cb, null, cb_f, tb_f, btab, Debug);
    }

    private static void setupRingCisTransInfo(MoleculeGraph m, int[] sr, BondTable btab, int l, BitSet cb_f, BitSet tb_f){
	for(int i=0; i<l; i++){
	    int first = sr[i];
	    int second = sr[(i+1)%l];
	    int third = sr[(i+2)%l];
	    int fourth = sr[(i+3)%l];
	    int b_idx = btab.getBondIndex(second, third);
	    MolBond b = m.getBond(b_idx);
	    if(b.getType()==2){
		int s = b.getFlags() & 0x1c0;
		if(s == 128 || s == 64){
		    MolAtom a1 = m.getAtom(first);
		    MolAtom a4 = m.getAtom(fourth);
		    // This re-expresses the flag relative to the ring neighbours first and fourth, so that
		    // cb_f and tb_f describe the ring path itself. The results are keyed by bond index.
		    s = b.transformCT(a1, a4, s);
		    if(s == 64){
			tb_f.set(b_idx);
		    }
		    else if(s == 128){
			cb_f.set(b_idx);
		    }
		}
	    }
	}
    }

    private static double[] crownEther(MoleculeGraph m, int[] sr){
	int length = sr.length;
	double[] coords = new double[length*2];
	int firstCC=-1;
	for(int i=0; i<sr.length-1; i++){
	    if(m.getAtom(sr[i]).getAtno()==6 && m.getAtom(sr[i+1]).getAtno()==6){
		firstCC=i;
		break;
	    }
	}
	// Without two adjacent carbons (the wrap pair last-first is not checked), the caller falls
	// back to another layout.
	if(firstCC<0) return null;
	coords[firstCC] = 0.0;
	coords[firstCC+1] = 0.0;
	coords[firstCC+2] = 1.54; // bondlength
	coords[firstCC+3] = 0.0;
	DPoint3 c1 = new DPoint3();
	DPoint3 c2 = new DPoint3();
	CTransform3D T = new CTransform3D();
	for(int i=firstCC+2; i<length+firstCC+1; i++){ // ring is closed
	    int p = (i-2)%length;
	    int h = (i-1)%length;
	    int n = i%length;
	    c1.x = coords[2*p];
	    c1.y = coords[2*p+1];
	    c2.x = coords[2*h];
	    c2.y = coords[2*h+1];
	    double fi = 0;
	    // Per repeating unit of three atoms, two turns are -2pi/3 and one is pi/3+6pi/length, for
	    // example 5pi/6 when length is 12.
	    switch((i-firstCC-2)%3){
	    case 0:
				
	    case 2:
		fi = -Math.PI*2/3;
		break;
	    case 1:
		fi = Math.PI/3+6*Math.PI/length;
		break;
	    }
	    T.setIdentity();
	    T.setRotation(0.0, 0.0, 1.0, fi);
	    T.setRotationCenter(c2);
	    T.transform(c1);
	    coords[2*n] = c1.x;
	    coords[2*n+1] = c1.y;
	}
	return coords;
    }

    private static int getShiftedIndexInArray(int[] sr, int shift, int i){
	return (i+shift)%sr.length;
    }

    // rings of at least 12 atoms built from repeating hetero atom - C - C units
    private static boolean isCrownEther(MoleculeGraph m, int ring[]){
	// Needs at least 12 atoms and a multiple of 3. Counting starts at the first non-carbon, and
	// every later non-carbon must follow exactly two carbons. A 12-ring thus needs 4 non-carbons
	// and 8 carbons.
	if(ring.length>11 && ring.length%3==0){
	    int firstO = getIndexoOfFirstNonCarbon(m, ring);
	    if(firstO<0) return false;
	    int cCount=0, oCount=0, cChainLength=0, oChainLength=0;
	    for(int i=0; i<ring.length; i++){
		int index = getShiftedIndexInArray(ring, i, firstO);
		if(m.getAtom(ring[index]).getAtno()==6){
		    cCount++;
		    cChainLength++;
		    if(oChainLength>1) return false;
		    oChainLength=0;
		}
		else{
		    if(cChainLength==2 || i==0){
			cChainLength=0;
			oCount++;
		    }
		    else return false;
		}
	    }
	    return oCount*2 == cCount;
	}
	return false;
    }

    // find the index of the first non-carbon atom among the first 4 ring atoms
    private static int getIndexoOfFirstNonCarbon(MoleculeGraph m, int[] ring){
	// Reads four ring entries; isCrownEther only calls this for rings longer than 11.
	for(int i=0; i<4; i++){
	    if(m.getAtom(ring[i]).getAtno()!=6){
		return i;
	    }
	}
	return -1;
    }

    /**
     * Converts a set of bond indexes to the set of the indexes of their end atoms.
     */
    private static BitSet convertBondToAtomIndex(BitSet b, MoleculeGraph m){
	    // A null bond set gives null, not an empty set.
	    if(b==null) return null;
	    BitSet convexAtomIdx = new BitSet(m.getAtomCount());
	    for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)){
		MolBond e = m.getBond(i);
		MolAtom node = e.getAtom1();
		convexAtomIdx.set(m.indexOf(node));
		node = e.getAtom2();
		convexAtomIdx.set(m.indexOf(node));
	    }
	return convexAtomIdx;
    }

    private static double[] polygon(int[] r, BitSet cb, BitSet tb,
		     BitSet cb_f, BitSet tb_f, BondTable btab,
		     int Debug){
	int l = r.length;
	double[] c = new double[2*l]; // 2 coordinates for each atom
	BitSet cisb=new BitSet();
	BitSet transb=new BitSet();
	
	if(cb!=null) cisb.or(cb);
	if(cb_f!=null) cisb.or(cb_f);
	if(tb!=null) transb.or(tb);
	if(tb_f!=null) transb.or(tb_f);
	
	if(Debug>3) System.err.println("makeFromIdealPolygon l "+l);
	if(Debug>3) System.err.println("trans "+transb.toString());
	idealPolygon(c);
	// check if the ring is without preset trans information 
	if(transb.cardinality()==0){
	    return c;
	}
	else{
	    // Rings above 64 atoms keep the plain polygon and ignore the trans marks.
	    if(l>64){
		System.err.println("64 limit reached in 2d clean");
		return c;
	    }
	    double c1[] = new double[2];
	    double c2[] = new double[2];
	    double c3[] = new double[2];
	    double c4[] = new double[2];
	    int k;
	    for(int i=0; i<l; i++){
		int p = r[(i-1+l)%l];
		int h = r[i];
		int n = r[(i+1)%l];
		int nn = r[(i+2)%l];
		k = (i-1+l)%l;
		c1[0] = c[k*2];
		c1[1] = c[k*2+1];
		k = i;
		c2[0] = c[k*2];
		c2[1] = c[k*2+1];
		k = (i+1)%l;
		c3[0] = c[k*2];
		c3[1] = c[k*2+1];
		k = (i+2)%l;
		c4[0] = c[k*2];
		c4[1] = c[k*2+1];
				
		int b_idx = btab.getBondIndex(h, n);
				
		int s = getStereo2(c1, c2, c3, c4);
		// A trans-marked bond (h,n) that is not already 64 gets one end atom reflected across the
		// line through that atom's two ring neighbours. Neighbouring trans bonds take precedence
		// over cis bonds in choosing which end. c is changed in place, so later bonds see the
		// flipped atom.
		if(transb.get(b_idx) && s!=64){ // write only
							    // the desired
							    // trans bond
		    int p_idx=-1;
		    int bn_idx = btab.getBondIndex(n, nn);
		    int bp_idx = btab.getBondIndex(p, h);
		    if(transb.get(bn_idx))
			p_idx = i+1;
		    else if(transb.get(bp_idx))
			p_idx = i;
		    else if(cisb.get(bn_idx))
			p_idx = i;
		    else if(cisb.get(bp_idx))
			p_idx = i+1;
		    else{
			p_idx = i;
		    }
		    p = r[(p_idx - 1 +l)%l];
		    h = r[(p_idx)%l];
		    n = r[(p_idx + 1)%l];
					
		    double[] selected = new double[2];
		    k = (p_idx)%l;
		    selected[0] = c[k*2];
		    selected[1] = c[k*2+1];
		    double[] c_c = new double[4];
		    k = (p_idx - 1 +l)%l;
		    c_c[0] = c[k*2];
		    c_c[1] = c[k*2+1];
		    k = (p_idx + 1)%l;
		    c_c[2] = c[k*2];
		    c_c[3] = c[k*2+1];
		    mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], selected);
		    k = (p_idx)%l;
		    c[k*2] = selected[0];
		    c[k*2+1] = selected[1];
		}
	    }
	    return c;
	}
    }

    /** 
     * Fills c with the coordinates of a regular polygon of c.length/2 vertices.
     */
    private static void idealPolygon(double[] c){
	int l = c.length/2;
	CTransform3D T = new CTransform3D();
	// This is the interior angle of a regular l-gon, for example 2pi/3 for l=6. Each new atom is
	// the atom two back rotated by it around the previous atom. c needs room for at least two
	// atoms.
	double fi = Math.PI - 2 * Math.PI / l;
	// set up first two atoms of the ring
	c[0] = 0;
	c[1] = 0;
	c[2] = 0;
	c[3] = 1.54; // bondlength
	DPoint3 c1 = new DPoint3();
	DPoint3 c2 = new DPoint3();
	// set up the rest of the ring
	for(int i=2; i<l; i++){
	    int p = i-2;
	    int h = i-1;
	    int n = i;
			
	    c1.x = c[2*p];
	    c1.y = c[2*p+1];
	    c2.x = c[2*h];
	    c2.y = c[2*h+1];
	    T.setIdentity();
	    T.setRotation(0.0, 0.0, 1.0, fi);
	    T.setRotationCenter(c2);
	    T.transform(c1);
	    c[2*n] = c1.x;
	    c[2*n+1] = c1.y;
	}
    }

    private static double[] ringDoubleRowForm(MoleculeGraph m, int[] r, int n, BitSet cb, BitSet cb_f, BitSet tb_f, BondTable btab, int Debug) {
        // For n >= 2 the walk below writes 2n+6 points, or 2n+5 when l is odd, so l must equal
        // that count. For example, n=2 needs l=10 (or 9). A shorter ring overruns c; a longer one
        // leaves trailing (0,0) points.
        int l = r.length;
        // x,y pairs in ring order: atom r[k] lands at c[2k], c[2k+1].
        double[] c = new double[2 * l];
        initHEXAGON(HEXAGON);

        int x = 4;
        // An odd-sized ring replaces the first hexagon corner with a pentagon. The pentagon is
        // turned by -30 degrees and moved so that its point 3 sits on HEXAGON[4].
        if (l % 2 == 1) { // insert pentagon
            initPENTAGON(PENTAGON);
            CTransform3D T = new CTransform3D();

            T.setRotationCenter(new DPoint3(0.0, 0.0, 0.0));
            T.setRotation(0.0, 0.0, 1.0, -Math.PI / 6);
            transform(PENTAGON, T);
            T.setIdentity();
            T.setTranslation(HEXAGON[4].x - PENTAGON[3].x, HEXAGON[4].y - PENTAGON[3].y, 0.0);
            transform(PENTAGON, T);

            // The pentagon supplies only three leading points instead of the hexagon's four, which
            // gives the odd atom count.
            x = 3;
            for (int i = 0; i < x; i++) {
                c[2 * i] = PENTAGON[i].x;
                c[2 * i + 1] = PENTAGON[i].y;
            }

        } else {
            for (int i = 0; i < x; i++) {
                c[2 * i] = HEXAGON[i].x;
                c[2 * i + 1] = HEXAGON[i].y;
            }
        }

        CTransform3D T = new CTransform3D();
        T.setTranslation(2.6673582319999998, 0.0, 0.0);
        // Upper row, walking right. Each step adds two points, and (n-1)/2 steps leave (n+1)/2
        // hexagons in this row.
        for (int i = 0; i < (n - 1) / 2; i++) {
            transform(HEXAGON, T);
            c[2 * x] = HEXAGON[2].x;
            c[2 * x + 1] = HEXAGON[2].y;
            x++;
            c[2 * x] = HEXAGON[3].x;
            c[2 * x + 1] = HEXAGON[3].y;
            x++;
        }

        c[2 * x] = HEXAGON[4].x;
        c[2 * x + 1] = HEXAGON[4].y;
        x++;

        // The lower row drops 2.31 and shifts by half the horizontal step: right for even n, left
        // for odd n.
        if (n % 2 == 0) {
            T.setTranslation(1.3336791159999999, -2.31, 0.0);
        } else {
            T.setTranslation(-1.3336791159999999, -2.31, 0.0);
        }

        transform(HEXAGON, T);
        c[2 * x] = HEXAGON[3].x;
        c[2 * x + 1] = HEXAGON[3].y;
        x++;
        c[2 * x] = HEXAGON[4].x;
        c[2 * x + 1] = HEXAGON[4].y;
        x++;
        c[2 * x] = HEXAGON[5].x;
        c[2 * x + 1] = HEXAGON[5].y;
        x++;

        T.setTranslation(-2.6673582319999998, 0.0, 0.0);
        // Lower row, walking back left. It has n/2 hexagons, so both rows hold n together.
        for (int i = 0; i < n / 2 - 1; i++) {
            transform(HEXAGON, T);
            c[2 * x] = HEXAGON[4].x;
            c[2 * x + 1] = HEXAGON[4].y;
            x++;
            c[2 * x] = HEXAGON[5].x;
            c[2 * x + 1] = HEXAGON[5].y;
            x++;
        }

        c[2 * x] = HEXAGON[0].x;
        c[2 * x + 1] = HEXAGON[0].y;
        x++;

        // An odd ring closes on the pentagon's last point instead of HEXAGON[1].
        if (l % 2 == 1) {
            c[2 * x] = PENTAGON[4].x;
            c[2 * x + 1] = PENTAGON[4].y;
        } else {
            c[2 * x] = HEXAGON[1].x;
            c[2 * x + 1] = HEXAGON[1].y;
        }
        x++;

        BitSet cidx = convertBondToAtomIndex(cb, m);

        if (!transformCoordinateAccordingToCisTrans(r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {

            // reverse the atom order (keeping the first atom) and try again
            for (int i = 1; i <= (l - 1) / 2; i++) {
                double t = c[2 * i];
                c[2 * i] = c[2 * (l - i)];
                c[2 * (l - i)] = t;
                t = c[2 * i + 1];
                c[2 * i + 1] = c[2 * (l - i) + 1];
                c[2 * (l - i) + 1] = t;
            }

            // Returns null when neither winding passes the cis/trans check.
            if (!transformCoordinateAccordingToCisTrans(r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {
                return null;
            }
        }

        return c;
    }

    private static boolean joinFromSingleRings(MoleculeGraph m, int[][] cssr, BitSet cb, PartialOptimization opt, int Debug) {
        int cssrLength = cssr.length;
        int[] ringLength = new int[cssrLength];

        for (int i = 0; i < cssrLength; i++) {
            ringLength[i] = cssr[i].length;
        }

        BondTable btab = m.getBondTable();
        int nLarge = 0;
        int endOfSmallR = -1;
        for (int i = 0; i < cssrLength; i++) {
            // Only the leading run of rings with 10 or more atoms counts as large. Indexes above
            // endOfSmallR go to the small-ring layout, and endOfSmallR stays -1 when ring 0 is
            // small.
            if (ringLength[i] < 10) {
                break;
            }
            nLarge++;
            endOfSmallR = i;
        }

        BitSet[] ringBonds = new BitSet[cssrLength];
        BitSet[] ringAtoms = new BitSet[cssrLength];
        for (int i = cssrLength - 1; i >= 0; i--) {
            ringBonds[i] = generateRingBondSet(cssr[i], btab);
            ringAtoms[i] = generateRingAtomSet(cssr[i]);
        }

        if (Debug > 3) {
            System.err.println("\tjoinFromSingleRings sssr size " + cssrLength + " large rings " + nLarge);
        }
        if (nLarge == 0 && cssrLength < 3 && mergeTwoRings(ringBonds, cb, m)) {
            if (Debug > 3) {
                System.err.println("mergeTwoRings success");
            }
            return true;
        }

        // Each ring gets its own ideal polygon, so shared atoms exist once per ring until
        // setCoordinates writes them.
        double[][] c = new double[cssrLength][];
        for (int i = cssrLength - 1; i >= 0; i--) {
            int[] r = cssr[i];
            c[i] = new double[r.length * 2];
            idealPolygon(c[i]);
        }

        boolean[] fixedR = new boolean[cssrLength];
        int[] rC = getRingConnections(cssr, endOfSmallR, ringBonds);
        Vector<BitSet> smallRingSystems = generateCoordinatesForSmallrings(m, cssr, opt, Debug, cssrLength, endOfSmallR, ringBonds, c, fixedR, rC);

        // With no large ring, the small-ring layout is final.
        if (nLarge == 0) {
            setCoordinates(m, cssr, c);
            return true;
        }

        for (int i = cssrLength - 1; i >= 0; i--) {
            if (ringLength[i] >= 10) {
                if (!largeRingFromPolygons(i, cssr, c, ringAtoms, smallRingSystems, m, Debug)) {
                    // Rings with more than 20 atoms restart from an ideal polygon before being
                    // fitted from their neighbours.
                    if (ringLength[i] > 20) {
                        idealPolygon(c[i]);
                    }
                    boolean[] join = locateCommonRings(i, ringBonds);
                    setCoordinatesFromRings(i, join, c, cssr, smallRingSystems, ringAtoms);
                }
                joinSystems(smallRingSystems, i);
            }
        }

        if (Debug > 7) {

            for (int i = 0; i < cssr.length; i++) {
                String filename = "largeRing" + i + ".mrv";
                System.err.println("ring coordinates saved: " + filename);
                doubleArray_toMolecule(c[i], filename);
            }
        }

        setCoordinates(m, cssr, c);
        return true;
    }

    private static Vector<BitSet> generateCoordinatesForSmallrings(MoleculeGraph m, int[][] cssr, PartialOptimization opt,
                                                                   int Debug, int cssrl, int endOfSmallR, BitSet[] ringBonds,
                                                                   double[][] c, boolean[] fixedR, int[] ringConnections) {

        BitSet ringSystemBondSet = new BitSet();
        Vector<BitSet> smallRingSystems = new Vector<>(); // bitsets of the cssr indexes of fixed rings

        int ringIdxToAttach;
        // Each pass seeds one ring system. The loop ends when getRingSystemStart returns -1,
        // meaning every ring above endOfSmallR is fixed.
        while ((ringIdxToAttach = getRingSystemStart(fixedR, ringConnections, endOfSmallR)) >= 0) {
            BitSet smallRingIdxSet = new BitSet();
            fixedR[ringIdxToAttach] = true;
            smallRingIdxSet.set(ringIdxToAttach);

            // Integer.MAX_VALUE is the sentinel for no fixed ring sharing a bond with an unfixed
            // one.
            while (ringIdxToAttach != Integer.MAX_VALUE) {

                if (Debug > 6) {
                    System.err.println("\t\tInitial ring idx " + ringIdxToAttach + " atom indexes " + Arrays.toString(cssr[ringIdxToAttach]));
                }

                BitSet commonBondSet = new BitSet();
                BitSet currentRingBondSet1 = ringBonds[ringIdxToAttach];
                commonBondSet.or(currentRingBondSet1);
                ringSystemBondSet.or(currentRingBondSet1);

                for (int i = cssrl - 1; i > endOfSmallR; i--) {
                    if (!fixedR[i]) {
                        BitSet currentRingBondSet2 = ringBonds[i];
                        commonBondSet.and(currentRingBondSet2);
                        ringSystemBondSet.or(currentRingBondSet2);

                        attachRings(ringIdxToAttach, i, m, cssr, opt, Debug, c, fixedR, smallRingIdxSet, commonBondSet);

                        // Reset so that the next candidate is intersected with the current ring
                        // only, not with earlier candidates.
                        commonBondSet.clear();
                        commonBondSet.or(ringBonds[ringIdxToAttach]);
                    }
                }

                ringIdxToAttach = getRingIdxToFixTo(fixedR, cssr, endOfSmallR, ringBonds);
            }
            smallRingSystems.add(smallRingIdxSet);
            if (Debug > 4) {
                System.err.println(smallRingIdxSet);
            }
        }
        return smallRingSystems;
    }

    private static void attachRings(int ringIdx1, int ringIdx2, MoleculeGraph m, int[][] cssr, PartialOptimization opt,
                                    int Debug, double[][] coordinates, boolean[] fixedRing, BitSet smallRingIdxSet, BitSet commonBondSet) {
        int numberOfCommonBond = commonBondSet.cardinality();
        if (numberOfCommonBond > 0) {
            // join it
            if (Debug > 6) {
                System.err.println("\t\t  join ring idx " + ringIdx2 + " atom indexes " + Arrays.toString(cssr[ringIdx2]));
            }
            // The two rings are aligned on the lowest-index shared bond; any other shared bonds
            // play no part in the placement.
            attachCoordinates(coordinates[ringIdx1], coordinates[ringIdx2], cssr[ringIdx1], cssr[ringIdx2], commonBondSet.nextSetBit(0), m);
            optimizeAttachedRingIfNeeded(ringIdx2, coordinates, cssr, smallRingIdxSet, m, opt, Debug);
            // Marked fixed so the outer loops never attach this ring again.
            fixedRing[ringIdx2] = true;
            smallRingIdxSet.set(ringIdx2);
        }
    }

    private static boolean mergeTwoRings(BitSet[] ringBonds, BitSet cb, MoleculeGraph m) {
        BitSet lls = new BitSet();
        // The symmetric difference leaves the perimeter bonds, because bonds shared by both rings
        // cancel.
        lls.or(ringBonds[0]);
        lls.xor(ringBonds[1]);

        // Rejection happens before any atom is moved.
        for (int i = cb.nextSetBit(0); i >= 0; i = cb.nextSetBit(i + 1)) {
            if (!lls.get(i)) {
                return false;
            }
        }

        // A cycle has as many atoms as bonds, so there is one polygon vertex per perimeter bond.
        double[] c = new double[lls.cardinality() * 2];
        idealPolygon(c);

        int bidx = lls.nextSetBit(0);
        MolBond b = m.getBond(bidx);
        MolAtom a = b.getAtom1();

        int n = 0;
        // z = 2 marks an atom as already placed; arrangeAtomsInLine skips such atoms.
        a.setXYZ(c[n], c[n + 1], 2.);
        lls.clear(bidx);
        n++;

        // getConnectingAtom clears each bond it follows, so the walk cannot turn back.
        while ((a = getConnectingAtom(a, m, lls)) != null) {
            a.setXYZ(c[2 * n], c[2 * n + 1], 2.);
            n++;
        }

        // lls is reused for the bonds shared by both rings.
        lls.clear();
        lls.or(ringBonds[0]);
        lls.and(ringBonds[1]);
        int[] bridge = convertBondToContinuousAtomIndex(lls, m);
        arrangeAtomsInLine(bridge, m);

        return true;
    }

    private static MolAtom getConnectingAtom(MolAtom a, MoleculeGraph m, BitSet s) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            int bidx = m.indexOf(b);
            if (s.get(bidx)) {
                s.clear(bidx);
                return a.getLigand(i);
            }
        }
        return null;
    }

    private static void arrangeAtomsInLine(int[] idx, MoleculeGraph m) {
        boolean bridgeOrientationInside = true;
        int[][] cssr = m.getCSSR();

        if (cssr.length == 2) {
            // This is the number of ring bonds outside the bridge. For example, a 6-ring with a
            // 2-atom bridge gives 5.
            int segmentSize1 = cssr[0].length - idx.length + 1;
            int segmentSize2 = cssr[1].length - idx.length + 1;
            int smallestSegment = segmentSize1 <= segmentSize2 ? segmentSize1 : segmentSize2;

            int bridgeSize = idx.length - 1;

            // The offset side flips only when the shorter segment is odd, the bridge has an even
            // bond count and the atoms outside the bridge are odd in number.
            if (smallestSegment % 2 == 1 && bridgeSize % 2 == 0 && (m.getAtomCount() - idx.length) % 2 == 1) {
                bridgeOrientationInside = false;
            }
        }

        int l = idx.length - 1;

        double[] c = new double[4];
        MolAtom a = m.getAtom(idx[0]);
        c[0] = a.getX();
        c[1] = a.getY();

        a = m.getAtom(idx[l]);
        c[2] = a.getX();
        c[3] = a.getY();

        // Bridge atoms are spaced evenly between the ends and pushed a quarter step sideways. For
        // example, ends (0,0) and (2,0) with 3 atoms give dx=1, and the middle atom goes to (1,
        // 0.25), or (1, -0.25) when flipped.
        double dx = (c[2] - c[0]) / l;
        double dy = (c[3] - c[1]) / l;

        for (int i = 1; i < l; i++) {

            a = m.getAtom(idx[i]);

            if (a.getZ() == 2.) {
                continue;
            }
            if (bridgeOrientationInside) {
                a.setXYZ(c[0] + i * dx - dy / 4., c[1] + i * dy + dx / 4., 2.);
            } else {
                a.setXYZ(c[0] + i * dx + dy / 4., c[1] + i * dy - dx / 4., 2.);
            }
        }
    }

    /**
     * Orders the atoms of the bonds in the set into a continuous chain of atom indexes.
     *
     * @param s the bond indexes
     * @param m the molecule
     * @return the atom indexes along the chain
     */
    private static int[] convertBondToContinuousAtomIndex(BitSet s, MoleculeGraph m) {
        IntVector aidx = new IntVector();
        // A copy, so clearing consumed bonds leaves the caller's set intact.
        BitSet bset = (BitSet) s.clone();
        // Whichever end of a bond is not yet in aset is the one appended.
        BitSet aset = new BitSet(); // atoms already in aidx

        int bidx = bset.nextSetBit(0);
        MolBond b = m.getBond(bidx);
        bset.clear(bidx);
        MolAtom node;

        node = b.getAtom1();
        int n = m.indexOf(node);
        aidx.add(n);
        aset.set(n);

        node = b.getAtom2();
        n = m.indexOf(node);
        aset.set(n);

        aidx.add(n);

        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);

            node = b.getAtom1();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                aidx.add(n);
                aset.set(n);
                continue;
            }

            node = b.getAtom2();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                aidx.add(n);
                aset.set(n);
            }

        }

        node = b.getAtom1();
        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);

            node = b.getAtom1();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                // The backward walk prepends, keeping the chain in order.
                aidx.add(0, n);
                aset.set(n);
                continue;
            }

            node = b.getAtom2();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                aidx.add(0, n);
                aset.set(n);
            }
        }

        return aidx.toArray();
    }

    /**
     * Collects the ring atoms starting at an atom in the set that is followed by an atom outside it,
     * up to and including the next atom in the set.
     *
     * @param r the ring atom indexes
     * @param s the atom index set
     * @return the collected atom indexes, or null if there is no such start atom
     */
    private static int[] convertContinuousAtomIndex(int[] r, BitSet s) {
        // For example, r=[0..5] and s={0,1} start at atom 1 and return [1,2,3,4,5,0]. The result
        // is null when s holds every ring atom or none.
        int l = r.length;
        IntVector bridge = new IntVector();
        int start = -1;

        for (int i = 0; i < l; i++) {
            int idx = r[i];
            int nidx = r[(i + 1) % l];
            if (!s.get(nidx) && s.get(idx)) {
                start = i;
                break;
            }
        }
        if (start == -1) {
            return null;
        }

        for (int i = 0; i < l; i++) {
            int idx = r[(i + start) % l];
            int nidx = r[(i + start + 1) % l];

            if (s.get(nidx) && !s.get(idx)) {
                bridge.add(idx);
                bridge.add(nidx);
                break;
            }
            bridge.add(idx);
        }

        return bridge.toArray();
    }

    private static int getConnectingBond(MolAtom n, BitSet set, MoleculeGraph m) {
        int l = n.getBondCount();
        for (int i = 0; i < l; i++) {
            int eidx = m.indexOf(n.getBond(i));
            if (set.get(eidx)) {
                return eidx;
            }
        }
        return -1;
    }

    private static int[] getRingConnections(int[][] cssr, int l, BitSet[] rb) {

        BitSet s = new BitSet();
        int cssrl = cssr.length;
        int[] rC = new int[cssrl];

        // Only rings above l are counted. rC[i] is the number of those rings sharing at least one
        // bond with ring i; other entries stay 0.
        for (int i = cssrl - 1; i > l; i--) {
            for (int j = cssrl - 1; j > l; j--) {
                if (i == j) {
                    continue;
                }

                s.clear();
                s.or(rb[i]);
                s.and(rb[j]);
                int c = s.cardinality();

                if (c > 0) {
                    rC[i]++; // number of rings sharing a bond with ring i
                }
            }
        }

        return rC;
    }

    // fixed ring of a fixed/unfixed pair sharing bonds; a single shared bond is preferred
    private static int getRingIdxToFixTo(boolean[] fixed, int[][] cssr, int l, BitSet[] rb) {

        BitSet s = new BitSet();
        int cssrl = cssr.length;
        // Stays Integer.MAX_VALUE when no fixed/unfixed pair shares a bond.
        int highConnectedRingIdx = Integer.MAX_VALUE;
        int connectionCount = Integer.MAX_VALUE;

        for (int i = cssrl - 1; i > l; i--) {
            for (int j = i - 1; j > l; j--) {

                if (fixed[i] != fixed[j]) {
                    s.clear();
                    s.or(rb[i]);
                    s.and(rb[j]);
                    int c = s.cardinality();

                    if (c == 1) {
                        return fixed[i] ? i : j;
                    }
                    if (c > 0 && c < connectionCount) {
                        highConnectedRingIdx = fixed[i] ? i : j;
                        connectionCount = c;
                    }
                }
            }
        }

        return highConnectedRingIdx;
    }

    /**
     * Rings with zero connections can still start a system because max begins at -1. Ties go to
     * the highest index.
     */
    private static int getRingSystemStart(boolean[] fixed, int[] rc, int l) {
        int cssrl = fixed.length;
        int max = -1;
        int maxid = -1;

        for (int i = cssrl - 1; i > l; i--) {
            if (!fixed[i] && rc[i] > max) {
                max = rc[i];
                maxid = i;
            }
        }

        return maxid;
    }

    private static void setCoordinates(MoleculeGraph m, int[][] cssr, double[][] c) {
        int cssrl = cssr.length;

        // Rings are written from the highest index down, so an atom in several rings ends with the
        // coordinates of the lowest-index ring. z is reset to 0.
        for (int i = cssrl - 1; i >= 0; i--) {
            int[] r = cssr[i];
            int l = r.length;
            double[] coord = c[i];
            for (int j = 0; j < l; j++) {
                MolAtom a = m.getAtom(r[j]);
                a.setXYZ(coord[j * 2], coord[j * 2 + 1], 0.);
            }
        }
    }

    private static double[] getCoordinates(int idx, int ex, int[][] r, double[][] c) {
        for (int i = r.length - 1; i >= 0; i--) {
            if (i == ex) {
                continue;
            }

            int[] ring = r[i];
            for (int j = ring.length - 1; j >= 0; j--) {
                if (ring[j] == idx) {
                    return new double[]{c[i][2 * j], c[i][2 * j + 1]};
                }
            }
        }

        // An atom found in no other ring falls back to the origin.
        return new double[]{0., 0.};
    }

    private static boolean attachCoordinates(double[] c1, double[] c2, int[] r1, int[] r2, int b_idx, MoleculeGraph m) {

        MolBond b = m.getBond(b_idx);
        int i1 = m.indexOf(b.getAtom1());
        int i2 = m.indexOf(b.getAtom2());
        // Layout: 0-1 atom1 in ring 1, 2-3 atom2 in ring 1, 4-5 atom1 in ring 2, 6-7 atom2 in ring
        // 2. Both bond atoms must occur in both rings, or their slots stay 0.
        double[] c_c = new double[8];

        for (int i = r1.length - 1; i >= 0; i--) {
            if (r1[i] == i1) {
                c_c[0] = c1[i * 2];
                c_c[1] = c1[i * 2 + 1];
            } else if (r1[i] == i2) {
                c_c[2] = c1[i * 2];
                c_c[3] = c1[i * 2 + 1];
            }
        }

        for (int i = r2.length - 1; i >= 0; i--) {
            if (r2[i] == i1) {
                c_c[4] = c2[i * 2];
                c_c[5] = c2[i * 2 + 1];
            } else if (r2[i] == i2) {
                c_c[6] = c2[i * 2];
                c_c[7] = c2[i * 2 + 1];
            }
        }

        CTransform3D T = new CTransform3D();

        T.setTranslation(c_c[0] - c_c[4], c_c[1] - c_c[5], 0.0);
        transform(c2, T);
        // The moved atom2 is tracked by hand instead of being re-read from c2.
        c_c[6] += c_c[0] - c_c[4];
        c_c[7] += c_c[1] - c_c[5];

        //modify c2 to equalize c_c[0],c_c[1] with c_c[6],c_c[7] and moving <c_c[6] c_c[7]> to <c_c[2] c_c[3]>
        T.setIdentity();
        DPoint3 c = new DPoint3();
        c.x = c_c[0];
        c.y = c_c[1];

        // Rotation about atom1 that turns ring 2's atom2 onto ring 1's atom2.
        double phi = c.angle2D(c_c[2], c_c[3]) - c.angle2D(c_c[6], c_c[7]);

        T.setRotation(0.0, 0.0, 1.0, phi);
        T.setRotationCenter(c);

        transform(c2, T);

        // When isCentOfMassAway fails, c2 is mirrored using the shared bond's two end points.
        if (!isCentOfMassAway(c_c[0], c_c[1], c_c[2], c_c[3], c1, c2)) {
            mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], c2);
        }

        return true;
    }

    /** Optimize (part of) molecule with ring fixed.
     * @param r_idx index of the ring whose overlapping atoms are moved
     * @param c coordinates 
     * @param cssr ring sets
     * @param ss set of rings whose atoms are fixed
     * @param m molecular structure 
     * @param opt object containing optimization parameters 
     * @param Debug debugging flag
     */ 
    private static void optimizeAttachedRingIfNeeded(int r_idx, double[][] c, int[][] cssr, BitSet ss, 
                                                     MoleculeGraph m, PartialOptimization opt, int Debug) {
        int ac = m.getAtomCount();
        // 2*ac slots are enough because the fs test adds each atom at most once.
        double[] tmp = new double[2*ac];
        BitSet fs = new BitSet(ac);
        int n = 0;
        for (int i = ss.nextSetBit(0); i >= 0; i = ss. nextSetBit(i+1)) {
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                int idx = r[j];
                //place coordinates from the originating rings
                MolAtom a = m.getAtom(idx);
                // An atom in several fixed rings ends up with the coordinates of the ring visited
                // last, while mc keeps the first pair recorded for it.
                a.setXYZ(c[i][2*j], c[i][2*j+1], 0.);
                //add coordinates to the fixed atom position vector, if not yet there
                if (!fs.get(idx)) {
                    fs.set(idx);
                    tmp[n++] = c[i][2*j];
                    tmp[n++] = c[i][2*j+1];
                }
            }
        }
        double[] mc = new double[n];
        System.arraycopy(tmp, 0, mc, 0, mc.length);
		
        //Test ring from original coordinates
        int[] r = cssr[r_idx];
        double[] cr = c[r_idx];
        boolean overlap = false;
        double[] c_1 = new double[2];
        double[] c_2 = new double[2];
        for (int i = r.length-1; i >= 0; i--) {
            int idx = r[i];
            if (!fs.get(idx)) {
                c_2[0] = cr[2*i]; c_2[1] = cr[2*i+1];
                // mc holds x,y pairs, so it is read backwards two at a time; mc[j-1] is x.
                for (int j = mc.length-1; j >= 0; j-=2) {
                    c_1[1] = mc[j]; c_1[0] = mc[j-1];
                    if (dist2(c_1, c_2) < 0.0154) {
                        overlap = true;
                        // The shift is taken from the unchanged c_2, so several close fixed atoms
                        // move the atom only once, by 0.077 (1.54/20) in both x and y. This writes
                        // into c[r_idx] directly.
                        cr[2*i]   = c_2[0]+0.077;
                        cr[2*i+1] = c_2[1]+0.077;
                    }
                }
            }
        }
        if (overlap) {
            BitSet ms = new BitSet(ac);
            for (int i = r.length-1; i >= 0; i--) {
                int idx = r[i];
                if (!fs.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    a.setXYZ(c[r_idx][2*i], c[r_idx][2*i+1], 0.);
                    ms.set(idx);
                }
            }
            // f marks the fixed atoms with 1. Both fixed and moved ring atoms get z = 2 before the
            // optimization.
            int[] f = new int[ac];
            for (int i = 0; i < ac; i++) {
                MolAtom a = m.getAtom(i);
                if (fs.get(i)) {
                    f[i] = 1;
                    a.setZ(2.);
                } else if (ms.get(i)) {
                    a.setZ(2.);
                }
            }
            optimizeMolecule(m, f, opt, 9, 1, Debug);
            // Only the moved, non-fixed atoms of ring r_idx are copied back; fixed atoms keep
            // their ring coordinates.
            for (int i = r.length-1; i >= 0; i--) {
                int idx = r[i];
                if (ms.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    c[r_idx][2*i]   = a.getX();
                    c[r_idx][2*i+1] = a.getY();
                }
            }
        }
    }

    /** Calculate coordinates for those molecules that can be built from single rings
     * @param m molecular structure
     * @param cssr ring sets
     * @param cb common bonds
     * @param shortenHbonds false to keep H-bond lengths normal
     * @param Debug debugging flag
     */
    private static void singleRingCoordinates(MoleculeGraph m, int[][] cssr, 
                                              BitSet cb, boolean shortenHbonds, int Debug) {
        if(Debug > 2) System.err.println("Try build from single rings ");
        
        int cssrl = cssr.length;
        int ac = m.getAtomCount();
        //calculate ring atoms
        BitSet[] rs = new BitSet[cssrl];
        for (int i = 0; i < cssrl; i++) {
            BitSet s = new BitSet(ac);
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                s.set(r[j]);
            }
            rs[i] = s;
        }
        
        BondTable btab = m.getBondTable();
        
        boolean[] fixedR = new boolean[cssrl];
		
        // The last ring is the seed. Its atoms get z = 2, the mark that setXY with checkfixed
        // treats as already placed.
        int[] r = cssr[cssrl-1];
        double[] c = singleRingCoordinate(m, r, cb, btab, null, null, Debug);
        for (int i = 0; i < r.length; i++) {
            MolAtom a = m.getAtom(r[i]);
            a.setXYZ(c[2*i], c[2*i+1], 2.);
        }
        fixedR[cssrl-1] = true;
        
        BitSet fixedAtoms = new BitSet(ac);
        fixedAtoms.or(rs[cssrl-1]);
        // Every ring must be reachable from the last ring through pairs of shared atoms. Otherwise
        // fixedRingCount never reaches cssrl and the do-while below does not end. An empty cssr
        // fails already at cssr[cssrl-1].
        int fixedRingCount = 1;
        //cycle to check all rings if they have common atoms
        //with fixed ones (they can be placed already or during the loop)
        do {
            for (int i = 0; i < cssrl; i++) {
                //check if a common atom is fixed and place current ring
                BitSet fixed = new BitSet(ac);
                fixed.or(fixedAtoms);
                fixed.and(rs[i]);
                // A ring is placed only when at least two of its atoms, a shared bond, are already
                // fixed. One shared atom is not enough to orient it.
                if(!fixedR[i] && fixed.cardinality() > 1) {
                    r = cssr[i]; 
                    int[] fixedr = null;
                    //find another ring that contains the common atoms
                    for (int j = 0; j < cssrl && fixedr == null; j++) {
                        fixed.clear();
                        fixed.or(rs[i]);
                        fixed.and(rs[j]);
                        if(fixedR[j] && fixed.cardinality() > 1) {
                            fixedr = cssr[j];
                        }
                    }
                    // The search above stops right after a match, so fixed still holds the atoms
                    // shared with fixedr, which is the set the rearrangement needs.
                    rearrangeRingAccording(r, fixedr, fixed);
                    
                    //place atoms
                    int rl = r.length;
                    // This is the interior angle of a regular polygon: 120 degrees for rl = 6 and
                    // 108 degrees for rl = 5.
                    double fi = Math.PI - 2*Math.PI/rl;
                    // After the rearrangement r[0] and r[1] are the shared, already placed atoms,
                    // so placing starts at r[2] from the direction r[0] -> r[1].
                    for (int j = 1; j < rl; j++) {
                        int p = r[j-1]; // prev
                        int h = r[j]; //act
                        int n = r[(j+1)%rl]; //next
                        MolAtom ap = m.getAtom(p);
                        MolAtom ah = m.getAtom(h);
                        MolAtom an = m.getAtom(n);
                        MolBond b = m.getBond(btab.getBondIndex(n,h));
                        setXY(m, ap, ah, an, b, fi, false, shortenHbonds, 0);
                    }
                    fixedR[i] = true;
                    fixedRingCount++;
                    fixedAtoms.or(rs[i]);
                }
            }
        } while (fixedRingCount < cssrl);    
    }

    /** Collects the bonds of a ring.
     * @param r ring atom indexes
     * @param btab bond table
     * @return bitset with the bond indexes of the ring
     */
    private static BitSet generateRingBondSet(int[] r, BondTable btab) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            int h = r[i];
            int n = r[(i+1)%l]; 
            // This includes the closing bond r[l-1]-r[0].
            s.set(btab.getBondIndex(h,n));
        }
        return s;
    }

    /** Collects the atoms of a ring.
     * @param r ring atom indexes
     * @return bitset with the atom indexes of the ring
     */
    private static BitSet generateRingAtomSet(int[] r) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            s.set(r[i]);
        }
        return s;
    }

    /** Checks if mirroring the first coordinate set to the line through
     * (x_0, y_0) and (x_1, y_1) moves its center of mass closer
     * to the center of mass of the second coordinate set.
     * @param c1 first coordinates
     * @param c2 second coordinates
     * @return true if the mirrored center of mass is closer
     */
    private static boolean isCentOfMassAway(double x_0, double y_0, double x_1, double y_1, 
                                            double[] c1, double[] c2) {
        double[] cm1 = new double[2];
        // The arrays hold x,y pairs read from the end, so their lengths must be even.
        for (int i = c1.length-1; i >= 0; i--, i--) {
            cm1[1] += c1[i];
            cm1[0] += c1[i-1];
        }
        // An empty array gives 0/0 = NaN, and the final comparison then returns false.
        cm1[0] /= (double)(c1.length/2);
        cm1[1] /= (double)(c1.length/2);
        double[] cm2 = new double[2];
        for (int i = c2.length-1; i >= 0; i--, i--) {
            cm2[1] += c2[i];
            cm2[0] += c2[i-1];
        }
        cm2[1] /= (double)(c2.length/2);
        cm2[0] /= (double)(c2.length/2);
        double dist1_x = cm1[0] - cm2[0];
        double dist1_y = cm1[1] - cm2[1];
        double dist1 = dist1_x*dist1_x + dist1_y*dist1_y;
        mirrorCoords(x_0, y_0, x_1, y_1, cm1);
        double dist2_x = cm1[0] - cm2[0];
        double dist2_y = cm1[1] - cm2[1];
        double dist2 = dist2_x*dist2_x + dist2_y*dist2_y;
        return dist1 > dist2;
    }

    /** Builds the coordinates of a large ring as a polygon respecting
     * cis/trans information, then fits the systems of the smaller rings
     * sharing atoms with it onto the polygon.
     * @param idx index of the large ring
     * @param r ring sets
     * @param c ring coordinates
     * @param ringAtoms atom sets of the rings
     * @param rss ring systems
     * @param m molecular structure
     * @param Debug debugging flag
     * @return true if the polygon could be built
     */
    private static boolean largeRingFromPolygons(int idx, int[][] r, double[][] c, BitSet[] ringAtoms,
                                                 Vector<BitSet> rss, MoleculeGraph m, int Debug) {
        if(Debug > 3) System.err.println("\t\tlarge Ring From Polygons");
        
        int[] lr = r[idx];
        int l = lr.length;
        BitSet llset = ringAtoms[idx];
        BitSet common = new BitSet();
        BitSet cx = new BitSet();
        BitSet cc = new BitSet();
        //collect common atoms with small rings: cc inside a common chain, cx at its ends
        for (int i = r.length-1; i >= 0; i--) {
            // Rings with 10 or more atoms are not treated as small rings, and neither is the large
            // ring itself when l >= 10.
            if (r[i].length < 10) {
                common.clear();
                common.or(llset);
                common.and(ringAtoms[i]);
                if (common.cardinality() > 1) {
                    for (int j = 0; j < l; j++) {
                        int p = lr[(j-1+l)%l];
                        int h = lr[j];
                        int n = lr[(j+1)%l];
                        if (common.get(h)) {
                            if (common.get(p) && common.get(n)) {
                                cc.set(h);
                            } else {
                                cx.set(h);
                            }
                        }
                    }
                }
            }
        }
        
        BondTable btab = m.getBondTable();
        BitSet cb_f = new BitSet();
        BitSet tb_f = new BitSet();
        setupRingCisTransInfo(m, lr, btab, l, cb_f, tb_f);
        double[] coord = singleRingCoordinate(m, lr, null, btab, cb_f, tb_f, 0);
        boolean success = transformCoordinateAccordingToCisTrans(lr, coord, cx, cc, cb_f, tb_f, null, btab, Debug);
        if (!success) {
            //try with the reversed coordinate order
            for (int i = 1; i < l/2; i++) {
                // This swaps positions i and l-i and keeps index 0. For l = 8 it swaps 1-7, 2-6
                // and 3-5 and keeps 0 and 4.
                double t = coord[2*i];
                coord[2*i] = coord[2*(l-i)];
                coord[2*(l-i)] = t;
                t = coord[2*i+1];
                coord[2*i+1] = coord[2*(l-i)+1];
                coord[2*(l-i)+1] = t;
            }
            success = transformCoordinateAccordingToCisTrans(lr, coord, cx, cc, cb_f, tb_f, null, btab, Debug);
        }
        if(Debug > 3) System.err.println("large ring from polygons " + success);
        
        if (success) {
            c[idx] = coord;
            for (int j = rss.size()-1; j >= 0; j--) {
                BitSet s = rss.get(j);
                common.clear();
                for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k+1)) {
                    common.or(ringAtoms[k]);
                }
                common.and(llset);
                //first and last common atom positions in the large ring
                int idx1 = -1;
                int idx2 = -1;
                // idx1 is the first matching position and idx2 keeps the last. With a single
                // common atom idx2 stays -1 and the system is left alone.
                for (int k = 0; k < l; k++) {
                    int h = lr[k];
                    if (common.get(h)) {
                        if (idx1 == -1) {
                            idx1 = k;
                        } else {
                            idx2 = k;
                        }
                    }
                }
                if (idx1 >= 0 && idx2 >= 0) {
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, s);
                    if (!commonAtomCoordinateMatch(common, r, c, idx)) {
                        // Mirroring across the line through the two aligned anchor atoms keeps
                        // those anchors in place.
                        double[] p = new double[] {c[idx][2*idx1], c[idx][2*idx1+1], c[idx][2*idx2], c[idx][2*idx2+1]};
                        for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k+1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[k]);
                        }
                    }
                    // The large ring joins the system only after the transform, so
                    // transformCoordinatesToIndexes does not move it.
                    s.set(idx);
                }
            }
        }
        return success;
    }

    /** Checks if the common atoms of ring idx are placed close
     * to their coordinates in the other rings.
     * @param cs common atom set
     * @param r ring sets
     * @param c ring coordinates
     * @param idx index of the ring
     * @return true if all common atoms match
     */
    private static boolean commonAtomCoordinateMatch(BitSet cs, int[][] r, double[][] c, int idx) {
        int[] lr = r[idx];
        int l = lr.length;
        for (int i = 0; i < l; i++) {
            int h = lr[i];
            if (cs.get(h)) {
                double[] llcoord = new double[] {c[idx][2*i], c[idx][2*i+1]};
                double[] coord = getCoordinates(h, idx, r, c);
                double dx = llcoord[0] - coord[0];
                double dy = llcoord[1] - coord[1];
                // The tolerance is (1.54/3)^2 = 0.51333^2, compared with the squared distance.
                if (dx*dx + dy*dy > 0.2635111111111111) {
                    return false;
                }
            }
        }
        return true;
    }

    /** For the ring with index idx, marks the rings with greater index
     * that have at least one common bond with this ring.
     * @param idx ring index
     * @param ringBonds bond sets of the rings
     * @return array in the length of rings, true where a ring shares a bond with ring idx
     */
    private static boolean[] locateCommonRings(int idx, BitSet[] ringBonds) {

        int l = ringBonds.length;
        boolean[] commonrings = new boolean[l];
        BitSet largeRB = ringBonds[idx];
        BitSet cs = new BitSet();
        cs.or(largeRB);
        // Only rings with an index greater than idx are examined; all other entries stay false.
        for (int i = l-1; i > idx; i--) {
            cs.and(ringBonds[i]);
            if (cs.cardinality() > 0) {
                commonrings[i] = true;
            }
            cs.clear();
            cs.or(largeRB);
        }
        return commonrings;
    }

    /** Moves the ring systems joined to ring idx onto its common atoms,
     * choosing the mirror side by the centers of mass, then copies the
     * coordinates of the common atoms back into ring idx.
     * @param idx index of actual ring
     * @param join rings to be joined to the actual ring
     * @param c ring coordinates
     * @param r ring sets
     * @param rss ring systems
     * @param ringAtoms atom sets of the rings
     */
    private static void setCoordinatesFromRings(int idx, boolean[] join, double[][] c, 
                                                int[][] r, Vector<BitSet> rss, BitSet[] ringAtoms) {
        int[] lr = r[idx];
        int l = lr.length;
        
        //moved systems
        boolean[] moved = new boolean[join.length];
        BitSet commonAtoms = new BitSet();
        BitSet commonAtomsWithActuatSystem = new BitSet();
        //go through all ring systems which could be
        //mirrored to actual system
        for (int i = join.length-1; i >= 0; i--) {
            if (join[i] && !moved[i]) {
                commonAtomsWithActuatSystem.clear();
                commonAtomsWithActuatSystem.or(ringAtoms[idx]); //all atoms in actual ring
                BitSet rs = null;
                //locate the system containing this ring
                for (int j = rss.size()-1; j >= 0; j--) {
                    BitSet s = rss.get(j);
                    // The last system in rss that contains ring i is used.
                    if (s.get(i)) {
                        rs = s;
                        break;
                    }
                }
                //no system to join
                if (rs == null) {
                    continue;
                }
                
                //collect atoms of the moved system
                BitSet atomSystemSet = new BitSet(); 
                for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                    atomSystemSet.or(ringAtoms[j]);
                    moved[j] = true;
                }
                
                commonAtomsWithActuatSystem.and(atomSystemSet); 
                
                //Find the first and last atoms of the common chain in the actual ring
                int idx1 = -1;
                int idx2 = -1;
                // Scanning downwards, the final idx1 and idx2 are the lowest positions where a
                // chain starts or ends. If the whole ring lies in the system, neither is set and
                // the system is skipped.
                for (int j = l-1; j >= 0; j--) {
                    int p = lr[(j+l-1)%l];
                    int h = lr[j];
                    int n = lr[(j+1)%l];
                    if (atomSystemSet.get(h) && !atomSystemSet.get(p)) {
                        idx1 = j;
                    } else if (atomSystemSet.get(h) && !atomSystemSet.get(n)) {
                        idx2 = j;
                    }
                }
                
                if (idx1 >= 0 && idx2 >= 0) {
                    BitSet nonCommonAtoms = new BitSet(l);
                    nonCommonAtoms.or(ringAtoms[idx]);
                    double[] cm = calcCM(c[idx], lr, nonCommonAtoms);
                    
                    //transform system (atomset) coordinates to nice position
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, rs);
                    
                    //distance of the centers before mirroring
                    double[] cms = new double[2];
                    int n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    // n is at least 1, because rs contains ring i.
                    cms[0] /= n;
                    cms[1] /= n;
                    double dx = cm[0] - cms[0];
                    double dy = cm[1] - cms[1];
                    double d1 = Math.sqrt(dx*dx + dy*dy);
                    
                    // The system ends on the side where its averaged ring centers are farther from
                    // the center computed for the actual ring. Mirroring twice restores the
                    // coordinates.
                    double[] p = new double[] {c[idx][2*idx1], c[idx][2*idx1+1], c[idx][2*idx2], c[idx][2*idx2+1]};
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                        mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                    }
                    
                    //distance of the centers after mirroring
                    cms[0] = 0;
                    cms[1] = 0;
                    n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    cms[0] /= n;
                    cms[1] /= n;
                    dx = cm[0] - cms[0];
                    dy = cm[1] - cms[1];
                    double d2 = Math.sqrt(dx*dx + dy*dy);
                    
                    //mirror back if the original side was farther
                    if (d1 > d2) {
                        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                        }	
                    } 
                    
                    //copy coordinates of the common atoms into the main ring
                    double[] llc = c[idx];
                    for (int j = l-1; j >= 0; j--) {
                        int h = lr[j];
                        if (atomSystemSet.get(h)) {	// the atom is in the new system?
                            double[] coord = getCoordinates(h, idx, r, c); 
                            llc[2*j] = coord[0];
                            llc[2*j+1] = coord[1];
                        }
                    }
                }
                
                //rs contains already mirrored systems
                rs.set(idx);
            }
            commonAtoms.or(commonAtomsWithActuatSystem);
            moved[i] = true;
        }		
    }

    /** Joins all systems containing the given ring into the first such system
     * and removes the others from the Vector.
     * @param s Vector containing BitSets of ring indexes
     * @param idx index of the ring whose systems are joined
     */
    private static void joinSystems(Vector<BitSet> s, int idx) {
        int l = s.size();
        for (int i = 0; i < l; i++) {
            BitSet ss = s.get(i);
            if (ss.get(idx)) {
                // This runs downwards so that removeElementAt does not shift the entries still to
                // be checked.
                for (int j = l-1; j >= i+1; j--) {
                    BitSet js = s.get(j);
                    if (js.get(idx)) {
                        ss.or(js);
                        s.removeElementAt(j);
                    }
                }
                return;
            }
        }
    }

    /** Transform coordinates of a system so that its atoms at idx1 and idx2
     * of the actual ring get to their positions in the actual ring.
     * @param idx1 index of first common atom in actual ring
     * @param idx2 index of second common atom in actual ring
     * @param r ring sets
     * @param c coordinates
     * @param idx index of actual ring
     * @param rs bitset representing a set of systems
     */
    private static void transformCoordinatesToIndexes(int idx1, int idx2, int[][] r, double[][] c, int idx, BitSet rs) {
        double[] llc = c[idx]; //coordinates of actual ring system
        int atomIdx1 = r[idx][idx1];
        int atomIdx2 = r[idx][idx2];
        double[] coord = getCoordinates(atomIdx1, idx, r, c); 
        
        CTransform3D T = new CTransform3D(); //transform to ideal place
        // The translation must come first, because the rotation below turns about the target
        // position of atom idx1. Only translation and rotation are applied, so atom idx2 matches
        // exactly only when its distance to atom idx1 is the same in both rings.
        T.setTranslation(llc[idx1*2]-coord[0], llc[idx1*2+1]-coord[1], 0);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j], T);
        }
        
        coord = getCoordinates(atomIdx2, idx, r, c); 
        
        //rotate to be in the same direction
        DPoint3 p = new DPoint3();
        p.x = llc[idx1*2];
        p.y = llc[idx1*2+1];
        // phi is the difference between the direction from p to atom idx2 in the actual ring and
        // the direction to its current position in the system.
        double phi = p.angle2D(llc[idx2*2], llc[idx2*2+1]) - p.angle2D(coord[0], coord[1]);
        T.setRotation(0, 0, 1, phi);        
        T.setRotationCenter(p);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j], T);
        }
    }

    /** Mirrors coordinates to the line through (x_0, y_0) and (x_1, y_1).
     * @param c coordinates (x, y pairs)
     */
    private static void mirrorCoords(double x_0, double y_0, double x_1, double y_1, double[] c) {
        double n_x = x_0 - x_1;
        double n_y = y_0 - y_1;
        // The two line points must differ; otherwise n_l is 0 and every result is NaN.
        double n_l = Math.sqrt(n_x*n_x + n_y*n_y);
        n_x /= n_l;
        n_y /= n_l;
        for (int i = c.length-1; i >= 0; i--, i--) {
            double y = c[i];
            double x = c[i-1];
            //projection to the line
            double d = (x-x_0)*n_x + (y-y_0)*n_y;
            // This is the reflection P' = 2*foot - P. For the line through (0,0) and (1,0), n =
            // (-1,0); the point (2,3) has d = -2, foot (2,0), and maps to (2,-3).
            c[i] = -y + 2*(y_0 + n_y*d);
            c[i-1] = -x + 2*(x_0 + n_x*d);
        }
    }

    /** Rotates the ring so that its first bond is a common one.
     * @param r ring atom indexes
     * @param cs common atom set
     * @return false if the ring has no common bond
     */
    private static boolean rearrangeRingTohaveCommonAtFirst(int[] r, BitSet cs) {
        int rl = r.length;
        for (int i = 0; i < rl; i++) {
            int h = r[i];
            int n = r[(i+1)%rl];
            if (cs.get(h) && cs.get(n)) {
                int[] tmp = new int[rl];
                // Rotates in place so the common bond comes first. For example, {a,b,c,d} with b
                // and c common becomes {b,c,d,a}. When no bond is common, r is left unchanged.
                System.arraycopy(r, i, tmp, 0, rl-i);
                System.arraycopy(r, 0, tmp, rl-i, i);
                System.arraycopy(tmp, 0, r, 0, rl);
                return true;
            }
        }
        return false;
    }

    /** Orders r1 opposite to r2 along their first common bond
     * and rotates r1 to start with a common bond.
     * @param r1 ring to be rearranged
     * @param r2 already placed ring
     * @param cs common atom set
     */
    private static void rearrangeRingAccording(int[] r1, int[] r2, BitSet cs) {
        int l = r1.length;
        // Only bonds r1[i]-r1[i+1] inside the array are tested here; the closing bond
        // r1[l-1]-r1[0] is never used to pick the direction.
        for (int i = 0; i < l-1; i++) {
            int idx = r1[i];
            int idx_n = r1[i+1];
            if (!cs.get(idx) || !cs.get(idx_n)) {
                continue;
            }
            int j;
            for (j = r2.length-1; j >= 0 && r2[j] != idx; j--) {}
            // Diagnostics print only when errorLevel is 1. With the default of 0, a shared atom
            // missing from r2 leaves j at -1 and the method carries on silently.
            if (j < 0 && errorLevel == 1) {
                System.err.println(" Error rearranging rings at idx loc");
            }
            int j1 = j;
            for (j = r2.length-1; j >= 0 && r2[j] != idx_n; j--) {}
            if (j < 0 && errorLevel == 1) {
                System.err.println(" Error rearrangingr rings at idx_n loc");
            }
            int l2 = r2.length;
            // If r2 walks the shared bond idx -> idx_n in the same direction as r1, r1 is flipped,
            // so the two rings run along their common bond in opposite directions.
            if ((j1+1)%l2 == j) {
                flipRing(r1);
            } else if ((j1-1+l2)%l2 != j && errorLevel == 1) {
                System.err.println(" Error rearranging rings " + j1 + " " + j);
            }
            break;
        }
        if (!rearrangeRingTohaveCommonAtFirst(r1, cs) && errorLevel == 1) {
            System.err.println(" Error rearrangingr rings");
        }
    }

    /** Places atom an next to ac, rotating the direction of ao by angle fi.
     * @param m molecular structure
     * @param ao previous atom
     * @param ac central atom
     * @param an atom to be placed
     * @param bnew bond between ac and an
     * @param fi angle
     * @param checkfixed true to leave already fixed atoms in place
     * @param shortenHbonds true to shorten H-bonds
     * @param Debug debugging flag
     */
    private static void setXY(MoleculeGraph m, MolAtom ao, MolAtom ac, MolAtom an, MolBond bnew, double fi,
                              boolean checkfixed, boolean shortenHbonds, int Debug) {
        // With checkfixed, an atom whose z is already 2 keeps its place.
        if (!checkfixed || an.getZ() != 2.) {
            double l = getDesiredBondLength(bnew, shortenHbonds);
            double dx = ao.getX() - ac.getX();
            double dy = ao.getY() - ac.getY();
            double c = Math.cos(fi);
            double s = Math.sin(fi);
            double dxn = c*dx - s*dy;
            double dyn = c*dy + s*dx;
            // Dividing by dn makes the new bond length l whatever the length of ao-ac. ao and ac
            // must not coincide.
            double dn = Math.sqrt(dxn*dxn + dyn*dyn);
            an.setXYZ(ac.getX() + dxn/dn*l, ac.getY() + dyn/dn*l, 2.);
            if(Debug > 7) {
                System.err.println("atom " + (m.indexOf(an)+1) + "  angle " + (m.indexOf(ao)+1) + "-"
                                   + (m.indexOf(ac)+1) + "-" + (m.indexOf(an)+1) + ":   " + fi/Math.PI*180);
            }
        }
    }

    /** Places c2 at bond length distance from c1, rotating the direction of c0 by angle fi.
     * @param c0 previous coordinates
     * @param c1 central coordinates
     * @param c2 coordinates to be set
     * @param fi angle
     */
    private static void setXY(double[] c0, double[] c1, double[] c2, double fi) {
        // With c1 = (0,0), c0 = (1,0) and fi = PI/2, c2 becomes (0, 1.54).
        double l = 1.54;
        double dx = c0[0] - c1[0];
        double dy = c0[1] - c1[1];
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        double dxn = c*dx - s*dy;
        double dyn = c*dy + s*dx;
        double dn = Math.sqrt(dxn*dxn + dyn*dyn);
        c2[0] = c1[0] + dxn/dn*l;
        c2[1] = c1[1] + dyn/dn*l;
    }

    /**
     * Rotates the ring's coordinates until its geometry agrees with the requested constraints.
     * Position i of r owns bit i of each long, and bond i runs from r[i] to r[i+1]. Returns false,
     * leaving c untouched, when the ring is longer than 64 and has spiro or trans constraints, or
     * when no rotation fits.
     */
    private static boolean transformCoordinateAccordingToCisTrans(int[] r, double[] c,
                                                                  BitSet convexAtoms, BitSet spiroCAtoms,
                                                                  BitSet cisBonds, BitSet transBonds,
                                                                  BitSet startConvexing,
                                                                  BondTable btab, 
                                                                  int Debug) {
        int l = r.length;

        if (l > 64 && ((spiroCAtoms != null && spiroCAtoms.cardinality() > 0) ||
                (transBonds != null && transBonds.cardinality() > 0))) {
            return false;
        }

        long[] bitsets = new long[9];

        int n;
        for (int i = 0; i < l; i++) {
            int atomIdx = r[i];
            int nextAtomIdx = r[(i + 1) % l]; // look at the next bond
            n = (i - 1 + l) % l;
            double[] c1 = { c[2 * n], c[2 * n + 1] };
            double[] c2 = { c[2 * i], c[2* i + 1] };
            n = (i + 1) % l;
            double[] c3 = { c[2 * n], c[2* n + 1] };
            n = (i + 2) % l;
            double[] c4 = { c[2 * n], c[2* n + 1] };
            long bn = 1L << i;

            int b_idx = btab.getBondIndex(atomIdx, nextAtomIdx);
            // Uses the four consecutive ring positions i-1, i, i+1 and i+2 around bond i.
            int s = getStereo2(c1, c2, c3, c4);

            if (s == 64) {
                bitsets[0] |= bn;
            } else if (s == 128) {
                bitsets[1] |= bn;
            }

            if (isConvex(i, c)) {
                bitsets[6] |= bn;
            } else {
                bitsets[7] |= bn;
            }

            // ************* cis/trans settings ************

            if (convexAtoms != null) {
                if (convexAtoms.get(atomIdx)) {
                    bitsets[2] |= bn;
                }
            }

            if (spiroCAtoms != null) {
                if (spiroCAtoms.get(atomIdx)) {
                    bitsets[3] |= bn;
                }
            }
            
            if (cisBonds != null) {
                if (cisBonds.get(b_idx)) {
                    bitsets[5] |= bn;
                }
            }
            
            if (transBonds != null) {
                if (transBonds.get(b_idx)) {
                    bitsets[4] |= bn;
                }
            }

            if (startConvexing != null) {
                if (startConvexing.get(atomIdx)) {
                    bitsets[8] |= bn;
                }
            }

        } // for

        int shift = 0;
        // Keeps rotated bits inside the low l bits, so bits carried out of position l-1 wrap back
        // to position 0.
        long mask = (1L << l) - 1;

        // Only the geometry sets (0, 1, 6, 7) are rotated; the constraint sets stay put. Pairings:
        // convex atoms and start-convexing atoms need convex positions, spiro atoms need
        // non-convex ones, trans bonds need stereo 64, and cis bonds need stereo 128. An empty
        // constraint set always matches.
        while ((shift < l) &&
               !(
                 isTheSetsMatch(bitsets[2], bitsets[6]) && 
                 isTheSetsMatch(bitsets[3], bitsets[7]) && 
                 isTheSetsMatch(bitsets[4], bitsets[0]) &&
                 isTheSetsMatch(bitsets[5], bitsets[1]) &&
                 isTheSetsMatch(bitsets[8], bitsets[6])
                )
              ) {
            shift ++;
            // rotate bits
            bitsets[0] = ((bitsets[0] << 1 | bitsets[0] >>> (l - 1)) & mask);
            bitsets[1] = ((bitsets[1] << 1 | bitsets[1] >>> (l - 1)) & mask);
            bitsets[6] = ((bitsets[6] << 1 | bitsets[6] >>> (l - 1)) & mask);
            bitsets[7] = ((bitsets[7] << 1 | bitsets[7] >>> (l - 1)) & mask);
        }

        // Every rotation was tried and none satisfied all constraints, so the coordinates are left
        // as they were.
        if (shift >= l) {
            if(Debug > 3) {
                System.err.println("transformCoordinateAccordingToCisTrans failure shift " + shift);
            }
            return false;
        }

        if (shift == 0) {
            return true;
        }

        double[] tmp = new double[2 * l];

        // Moves every coordinate pair forward by shift positions, the same direction the bits were
        // rotated. With l = 5 and shift = 2, new slots 0 and 1 take old slots 3 and 4, and new
        // slots 2 to 4 take old slots 0 to 2.
        System.arraycopy(c, 2 * (l - shift), tmp, 0, 2 * shift);
        System.arraycopy(c, 0, tmp, 2 * shift, 2 * (l - shift));

        System.arraycopy(tmp, 0, c, 0, 2 * l);

        return true;
    }

    /**
     * True when every bit of first is also set in second, that is, when first is a subset of
     * second.
     */
    private static boolean isTheSetsMatch(long first, long second) {
        long andset = first & second;

        if (andset == first) {
            return true;
        }
        return false;
    }

    /**
     * Reverses the ring order in place; the middle atom of an odd-length ring stays put.
     */
    private static void flipRing(int[] r) {
        int l = r.length;

        for (int i = (l/2 - 1); i >= 0; i--) {
            int t = r[i];
            r[i] = r[(l - 1) - i];
            r[(l - 1) - i] = t;
        }
    }

    private static void ringCoordsToIntang(MoleculeGraph m, BitSet system,
                                           int[][] cssr, int[][] ctab,
                                           BondTable btab,
                                           double[][] intang) {

        for (int i = cssr.length - 1; i >= 0; i--) {
            if (!system.get(i)) {
                continue;
            }

            int[] r = cssr[i];
            
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = r[j];
                coordinate2IntAng(idx, ctab[idx], btab, m, intang);
            }
        }
    }

    /**
     * Records the signed angle between every pair of fixed neighbours of idx.
     */
    private static void coordinate2IntAng(int idx, int[] ct, BondTable btab,
                                          MoleculeGraph m, double[][] intang) {
        MolAtom a1;
        MolAtom a2;
        MolAtom center = m.getAtom(idx);

        for (int i = ct.length - 1; i >= 0; i--) {
            int l1 = ct[i];    
            a1 = m.getAtom(l1);
            
            // A z value of 2.0 marks a fixed atom (see fixFixedAtoms), not a real depth.
            if (a1.getZ() == 2.0) {
                int b1 = btab.getBondIndex(idx, l1);
                
                for (int j = i - 1; j >= 0; j--) {
                    int l2 = ct[j];    
                    a2 = m.getAtom(l2);

                    if (a2.getZ() != 2.0) {
                        continue;
                    }

                    double fi = getAngleFromCoords(a1, center, a2);
                    int b2 = btab.getBondIndex(idx, l2);
                    intang[b1][b2] = fi;
                    intang[b2][b1] = -fi;
                }
            }
        }
    }

    private static double getAngleFromCoords(MolAtom a1, MolAtom c, MolAtom a2) {
        double x1 = a1.getX() - c.getX();
        double y1 = a1.getY() - c.getY();
        double x2 = a2.getX() - c.getX();
        double y2 = a2.getY() - c.getY();

        double x = (x1*x2 + y1*y2) / 
                   (Math.sqrt(x1*x1 + y1*y1) * Math.sqrt(x2*x2+y2*y2));

        // Rounding can push the cosine slightly past ±1, where acos would return NaN.
        x = ((x > 1.0) ? 1.0 : ((x < -1.0) ? -1.0 : x));

        double fi = Math.acos(x);
        // The sign of the 2D cross product makes the result positive for a counterclockwise turn
        // from a1 to a2, giving a range of [-π, π].
        double s  = (x1*y2 - x2*y1);

        return (s < 0.0) ? (-fi) : fi;
    }

    private static void generateIntAngForRingLigands(MoleculeGraph m,
                                                     BitSet system,
                                                     int[][] cssr, int[] atomFlags,
                                                     int[][] ctab,
                                                     BondTable btab,
                                                     double[][] intang,
                                                     int[][] atomInRing,
                                                     BitSet[] rs,
                                                     boolean[] isRingBond) {

        for (int i = cssr.length - 1; i >= 0; i--) {
            if (!system.get(i)) {
                continue; 
            }

            int[] r = cssr[i];
            
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = r[j];

                // 0x8000 is set at the end of generateIntAngForLigands, so an atom shared by
                // several rings is handled once.
                if ((atomFlags[idx] & 0x8000) != 0) { // already processed
                    continue;
                }

                generateIntAngForLigands(idx, ctab, btab, m, intang, atomInRing, cssr, rs, atomFlags, false, isRingBond);

                // Flags 0x40 on an atom with three neighbours, in exactly one ring, where
                // hasTerminal holds.
                if ((ctab[idx].length == 3) && (atomInRing[idx].length == 1) &&
                    hasTerminal(ctab[idx], atomFlags)) {                   
                    atomFlags[idx] |= 0x40;
                }
            }
        }
    }

    private static void generateIntAngForLigands(int idx, 
                                                 int[][] ctab,
                                                 BondTable btab,
                                                 MoleculeGraph m,
                                                 double[][] intang,
                                                 int[][] atomInRing,
                                                 int[][] cssr,
                                                 BitSet[] rs,
                                                 int[] atomFlags,
                                                 boolean isH,
                                                 boolean[] isRingBond) {

        MolAtom a1;
        MolAtom center = m.getAtom(idx);
        int[] an = ctab[idx];
        int ac = an.length;
        int fixedC = 0;
        int nonfixedC = 0;
        int fixedNonRingC = 0;
        int b[] = new int[ac];
        int l[] = new int[ac]; // the index of the fixed ligand atom
        int ref = -1;
        boolean triplebond = false;
        int oneNonfixedIdx = -1;
        boolean allNonFixedIsH = true;

        for (int i = 0; i < ac; i++) {
            int ligand = an[i];
            a1 = m.getAtom(ligand);

            if (a1.getZ() == 2.0) {
                int bidx = btab.getBondIndex(idx, ligand);
                b[fixedC] = bidx;
                l[fixedC] = ligand;

                if (ref == -1) {
                    ref = i; // take the first fixed
                }

                fixedC++;

                if (atomInRing[ligand].length == 0) {
                    fixedNonRingC ++;
                }
            } else {
                if (a1.getAtno() != 1) { // not H
                    allNonFixedIsH = false;
                }
                nonfixedC++;
                oneNonfixedIdx = ligand;
            }

            // Do not reorder: this reads allNonFixedIsH after the current ligand has been counted.
            isH = (isH == false) ? true : allNonFixedIsH;

            // Bond i of the centre is taken to be the bond to an[i], so ctab[idx] must list
            // ligands in the atom's bond order.
            int t = center.getBond(i).getType();

            if (t == 3) {
                triplebond = true;
            }
        }

        // Returns before the 0x8000 mark is set, so an atom whose ligands are all fixed is not
        // marked as touched.
        if (nonfixedC == 0) { // all ligands are fixed
            return;
        }

        int f = 0;

        if (atomFlags != null) {
            atomFlags[idx] |= 0x80;
            f = atomFlags[idx];
        }

        // From here on nonfixedC is the free count plus one: the number of equal slices the free
        // sector is cut into. For example, 2 free ligands in a 240° sector give 80° steps.
        nonfixedC ++;

        if (fixedC == 0) {
            // With no fixed ligand, the reference is an[0] itself. Up to 2 free ligands get 120°
            // steps; 4 free ligands get 90° steps.
            double fi_0 = ((nonfixedC - 1) < 3) ? (2*Math.PI/3) : ((2*Math.PI) / (nonfixedC - 1));
            ref = 0;
            b[0] = btab.getBondIndex(idx, an[0]);
            setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
        } else if (fixedC == 1) {
            double fi_0 = ((2*Math.PI) / (nonfixedC));

            // A single free ligand opposite one fixed ligand is bent to 120°. A triple bond or an
            // SgroupAtom centre keeps the straight 180°.
            if (((nonfixedC - 1) == 1) && 
                (!triplebond) && 
                (!(center instanceof SgroupAtom))
               ) {
                fi_0 = (2*Math.PI/3);
            } 

            setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);

            // If the bond to the fixed ligand carries 0xc0 stereo flags, the free ligands are
            // mirrored by negating the step whenever the first placement contradicts that stereo.
            int s  = m.getBond(b[0]).getFlags() & 0xc0;

            if ((s != 0) && (!intAngCorrespondToStereo(b[0], btab, intang, m))) {
                setUnsetIntang(idx, ref, an, m, btab, -fi_0, b[0], intang);
            }
        } else if (fixedC == 2) {
            double fi_fix = intang[b[0]][b[1]];
            double fi_0 = 0;

            boolean convex = true;
            int largestRingSize = 0;

            // Only reached with atomFlags non-null, since f stays 0 otherwise. That is what makes
            // the atomFlags lookup in the non-convex branch reachable.
            if ((f & 1) != 0 && (f & 0x400) == 0) {
                convex = isConvexInSmallestRing(idx, cssr, atomInRing[idx], m);
                int[] rings = atomInRing[idx];

                if (rings.length > 1) {
                    BitSet commonRingPart = new BitSet();
                    commonRingPart.or(rs[rings[0]]);

                    largestRingSize += commonRingPart.cardinality();

                    for (int rc = 1; rc < rings.length; rc++) {
                        commonRingPart.and(rs[rings[rc]]);
                        largestRingSize += rs[rings[rc]].cardinality();
                    }

                    // largestRingSize becomes the atom count of the fused outline. Two 6-rings
                    // sharing one bond give 6 + 6 - 1 * 2 = 10. For a single ring it stays 0, so
                    // the odd-size test below is false.
                    int commonRingPartSize = commonRingPart.cardinality() - 1;

                    largestRingSize -= (commonRingPartSize * rings.length);
                }
            }
            
            if (convex) {
                // Takes the outer sector, with the opposite sign. A fixed angle of 120° gives
                // -240°, so one free ligand lands at -120°, bisecting the outer side.
                fi_0 = (fi_fix < 0.0) ? (2*Math.PI + fi_fix) : (-(2*Math.PI) + fi_fix);
            } else { 
                // two groups will overlap
                if (((nonfixedC - 1) == 1) && ((largestRingSize % 2 == 1) || atomFlags[oneNonfixedIdx] == 4)) {
                    // two groups will overlap and there is only 1 non-fixed group
                    fi_0 = (fi_fix < 0.0) ? (2*Math.PI + fi_fix) : (-(2*Math.PI) + fi_fix);
                } else {
                    fi_0 = fi_fix;
                }
            }

            fi_0 = fi_0 / (nonfixedC);

            if (isH && (nonfixedC - 1) == 2) {
                int n = 1;

                for (int i = 1; i < ac; i++) {
                    int ligand = an[(ref + i) % ac];
                    a1 = m.getAtom(ligand);

                    if (a1.getZ() != 2.0) {
                        int b1 = btab.getBondIndex(idx, ligand);
                        // Two free hydrogens are split unevenly, at 1.15 and 1.85 slices. In a
                        // 240° sector that places them at 92° and 148° instead of 80° and 160°.
                        double fi = (n == 1) ? (n++ * fi_0 * 1.15) : (fi_0 * 1.85);
                        intang[b[0]][b1] =  fi;
                        intang[b1][b[0]] = -fi;
                    }
                }

                resolveIntAngFromReference(an[ref], idx, btab, an, intang);
            } else {
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            }
        } else if (fixedC > 2) {
            int idxInRings = atomInRing[idx].length;

            if (idxInRings == 0) {
                if (isH) {
                    int new_ref = putWedgeBondToTheTop(center, b, an, m);
                    ref = (new_ref >= 0) ? new_ref : ref;
                }

                double fi_fix = intang[b[0]][b[1]];
                double fi_0 = fi_fix / (nonfixedC);

                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);

            } else if (atomFlags != null && (atomFlags[idx] & 0x10000) == 0x10000) {
                // spiro atom
                calcIntAngAroundSpiroAtom(idx, an, rs, btab, intang, m);
            } else {

                double fi_fix;
                double fi_0;

                if (idxInRings == 1) {
                    // ring aromatic atoms (e.g.: n)

                    int n = 0;
                    boolean ringBondLocated = false;

                    for (int i = 0; (i < fixedC) && (n < 3); i++) {

                        if (!isRingBond[b[i]]) {
                            // Keeps every non-ring fixed bond and only the first ring bond,
                            // compacting them into the front of b. b[0] and b[1] then span the
                            // free sector.
                            if (n == 0) { // guessing: first non-ring-att point will be the reference
                                ref = indexOf(an, l[i]);
                            }
                            b[n++] = b[i];
                        } else if (ringBondLocated == false) {

                            // the first ring att point will be the reference
                            if (n == 0) {
                                ref = indexOf(an, l[i]);
                            }

                            b[n++] = b[i];
                            ringBondLocated = true;
                        } 
                    }

                    fi_fix = intang[b[0]][b[1]];
                    fi_0 = fi_fix;
                } else if (idxInRings == 2) {
                    // possibilities:
                    // single bond (collinear edge) 
                    // common single bond
                    // common bonds

                    int[] rIdxes = atomInRing[idx];
                    int n = 0;
                    int bCommonIdx = -1;

                    for (int i = 0; i < fixedC; i++) {

                        // A fixed ligand that shares both rings of idx, per allContains, marks the
                        // common bond. The others bound the free sector.
                        if (!allContains(rIdxes, atomInRing[l[i]])) {

                            if (n == 0) {
                                ref = indexOf(an, l[i]);
                            }

                            b[n++] = b[i];
                        } else {
                            bCommonIdx = b[i];
                        }
                    }

                    fi_fix = intang[b[0]][b[1]];

                    boolean convex = true;

                    // collinear edges
                    if (fi_fix == Math.PI || fi_fix == -Math.PI) { 
                        if (bCommonIdx < 0) {
                            convex = true;
                        } else {
                            double fi_to_common = intang[b[0]][bCommonIdx];

                            fi_to_common = convertToPos(fi_to_common);

                            if (fi_to_common > Math.PI) { 
                                fi_fix = -Math.PI;
                                convex = true;
                            } else {
                                fi_fix = Math.PI;
                            }
                        }
                    } else {
                        convex = isConvexInRings(idx, btab, cssr, atomInRing[idx], m);
                    }

                    if (convex) {
                        fi_0 = (fi_fix < 0.0) ? (2*Math.PI + fi_fix) : (-(2*Math.PI) + fi_fix);
                    } else { 
                        // two groups will overlap
                        fi_0 = fi_fix;
                    }
                } else { // greater than 2 bond in rings

                    fi_fix = 0;

                    int b0 = 0;

                    for (int i = 0; i < fixedC; i++) {
                        int bn = (i + 1) % fixedC;

                        double fi = intang[b[i]][b[bn]] % (2*Math.PI);

                        // Picks the widest gap between consecutive fixed bonds, reduced modulo 2π,
                        // as the sector and reference for the free ligands.
                        if (Math.abs(fi) > Math.abs(fi_fix)) { // look for the largest ligand-free space
                            fi_fix = fi;
                            ref = indexOf(an, l[i]);
                            b0 = b[i];
                        }
                    }

                    b[0] = b0;

                    // decide which side to put h and the 0th terminal

                    double[] polyeder = new double[fixedC * 2];

                    for (int i = 0; i < fixedC; i++) {
                        MolAtom ligandAtom = m.getAtom(l[i]);
                        polyeder[i * 2] = ligandAtom.getX();
                        polyeder[i * 2 + 1] = ligandAtom.getY();
                    }

                    // coordinates of the atom
                    double[] centerc = { center.getX(), center.getY() };

                    // if the atom is inside of the ligands hull, fi_fix is kept,
                    // otherwise the other side is taken

                    boolean inside = inpoly(polyeder, centerc);
                    // If the centre lies inside the polygon of its fixed ligands, the gap itself
                    // is used; otherwise its complement, measured the other way round, is used.
                    fi_0 = (inside ? fi_fix : (- (2*Math.PI) + fi_fix));
                }
                
                if (isH && (fixedNonRingC == 1)) {
                    fi_0 = fi_fix;
                }

                // distribute among the terminals
                fi_0 = fi_0 / (nonfixedC);
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            }
        } else {
            if (errorLevel == 1) {
                System.err.println("not yet supported ");
            }
        }

        if (atomFlags != null) {
            // Lets generateIntAngForRingLigands skip this atom when it is reached again through
            // another ring.
            atomFlags[idx] |= 0x8000; // mark atom touched
        }
    }

    private static int putWedgeBondToTheTop(MolAtom c, 
                                            int[] bidxes,
                                            int[] an,
                                            MoleculeGraph m) {

        int l = bidxes.length;
        int t = 0;
        MolBond b = null;

        for (int i = 0; i < l; i++) {
            b = m.getBond(bidxes[i]);

            // Moves the first bond that starts at c and carries 0x30 wedge flags into slot 0, so
            // it becomes the reference.
            if ((b.getAtom1() == c) && ((b.getFlags() & 0x30) != 0)) {
                t = bidxes[0];
                bidxes[0] = bidxes[i];
                bidxes[i] = t;
                break;
            }
        }

        if (b == null) {
            return -1;
        }

        int idx = m.indexOf(b.getAtom2());

        return indexOf(an, idx);
    }

    /**
     * Spreads the free ligands of a spiro centre over the gaps between consecutive fixed ligands
     * that are not in a common ring. It assumes an[i] is ligand i of the atom. Returns false,
     * writing nothing, when there is no such gap.
     */
    private static boolean calcIntAngAroundSpiroAtom(int idx,
                                                     int[] an,
                                                     BitSet[] rs,
                                                     BondTable btab,
                                                     double[][] intang,
                                                     MoleculeGraph m) {
        MolAtom a0 = m.getAtom(idx);
        int l = a0.getBondCount();

        int[] tmp = new int[l];

        int n = 0;

        for (int i = 0; i < l; i++) {
            MolAtom lig = a0.getLigand(i);

            if (lig.getZ() == 2.0) {
                tmp[n++] = i;
            }
        }

        int nonFixedC = l - n;

        int[] bi = new int[n]; // the indices of bonds whose other end is fixed
        
        System.arraycopy(tmp, 0, bi, 0, n);
        double[] angles = GeomUtil.bondAngles(a0, bi);
        double[] diffs = GeomUtil.calcAngleDiffs(angles, bi, null);

        n = 0;

        l = bi.length;

        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];
            int id2 = an[bi[(i + 1) % l]];  // next atom 
            
            if (!inTheSameRing(id1, id2, rs)) {
                n++;
            }
        }

        if (n <= 0) {
            return false; // no space for the ligands
        }

        int possiblePos = n;

        // Even share per gap; the last gap takes the remainder. For example, 3 free ligands over 2
        // gaps gives 1 and 2.
        int arrangeC = nonFixedC / n;

        int ac = an.length;

        int ref = -1;  // take the first fixed
        double dfi_ref = 0.0; // the first fixed bond angle from the polygon to the 1st free point (intang)
        int b0 = -1;

        int j = 1;

        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];  // current atom
            int id2 = an[bi[(i + 1) % l]];  // next atom

            if (!inTheSameRing(id1, id2, rs)) {
                n--;

                if (ref == -1) {
                    ref = indexOf(an, id1);
                    b0 = btab.getBondIndex(id1, idx);
                }
                
                if (n == 0) {
                    arrangeC = nonFixedC - (possiblePos - 1) * arrangeC;
                }

                double fi_0 = diffs[i] / (arrangeC + 1);
                int count = 0;

                // j is not reset, so free ligands are consumed in cyclic order after ref across
                // all gaps.
                for (; (j < ac) && (count < arrangeC); j++) {
                    int ligand = an[(ref + j) % ac];
                    MolAtom a1 = m.getAtom(ligand);
                    
                    if (a1.getZ() != 2.0) {
                        int b = btab.getBondIndex(idx, ligand);
                        count ++;
                        // dfi_ref is the angle from the reference bond to the start of the current
                        // gap. It is still 0 for the reference's own gap, because it grows only
                        // after placement.
                        double fi = count * fi_0 + dfi_ref;
                        intang[b0][b] =  fi;
                        intang[b][b0] = -fi;
                    }
                }
            }

            if (ref >= 0) {
                dfi_ref += diffs[i];
            }
        }

        resolveIntAngFromReference(an[ref], idx, btab, an, intang); 
                
        return true;
    }

    /**
     * True when idx lies outside the polygon formed by the outline of all its rings with idx
     * itself removed.
     */
    private static boolean isConvexInRings(int idx,
                                           BondTable btab,
                                           int[][] cssr,
                                           int[] inRing,
                                           MoleculeGraph m) {
        BitSet[] bs = new BitSet[inRing.length];

        for (int i = inRing.length - 1; i >= 0; i--) {
            int ridx = inRing[i];
            BitSet rbs = generateRingBondSet(cssr[ridx], btab);
            bs[i] = rbs;
        }

        // get the bonds without the common bond(s)
        BitSet joinedRingBonds = new BitSet();

        for (int i = bs.length - 1; i >= 0; i--) {
            joinedRingBonds.or(bs[i]);
        }

        BitSet common = new BitSet();
        BitSet tmp = new BitSet();

        // Each pass leaves tmp as the intersection of all ring bond sets, so common holds the
        // bonds shared by every ring.
        for (int i = bs.length - 1; i >= 0; i--) {
            tmp.clear(); // empty, no cloning
            tmp.or(bs[i]);

            for (int j = bs.length - 1; j >= 0; j--) {
                tmp.and(bs[j]);
            }

            common.or(tmp);
        }

        joinedRingBonds.andNot(common);

        int[] atomIdxes = convertBondToContinuousAtomIndex(joinedRingBonds, m);

        int l = atomIdxes.length;
        int n = 0;

        // get the position of idx in the new r

        for (int i = 0; i < l; i++) {
            if (atomIdxes[i] == idx) {
                n = i;
                break;
            }
        }

        l--;

        int[] modIdxes = new int[l];

        System.arraycopy(atomIdxes, 0, modIdxes, 0, n);
        System.arraycopy(atomIdxes, n + 1, modIdxes, n, l - n);

        double[] c = new double[l * 2];

        n = 0;

        for (int i = 0; i < l; i++) {
            MolAtom ringAtom = m.getAtom(modIdxes[i]);
            c[n++] = ringAtom.getX();
            c[n++] = ringAtom.getY();
        }

        MolAtom atom = m.getAtom(idx);

        double[] atomc = { atom.getX(), atom.getY() };

        return !(inpoly(c, atomc));
    }

    /**
     * Walks ligands cyclically, starting after ref. The k-th free ligand gets angle k * fi_0 from
     * bond b0; fixed ligands are skipped and do not advance k. With fi_0 = -60° the angles are
     * -60°, -120°, -180°.
     */
    private static void setUnsetIntang(int idx, int ref, int[] an, 
                                       MoleculeGraph m,
                                       BondTable btab,
                                       double fi_0, int b0, double[][] intang) {
        int ac = an.length;
        int n = 1;

        for (int i = 1; i < ac; i++) {
            int ligand = an[(ref + i) % ac];
            MolAtom a1 = m.getAtom(ligand);

            if (a1.getZ() != 2.0) {
                int b = btab.getBondIndex(idx, ligand);
                double fi = n++ * fi_0;
                // intang is kept antisymmetric: the angle from b to b0 is the negation of the
                // angle from b0 to b.
                intang[b0][b] =  fi;
                intang[b][b0] = -fi;
            }
        }

        resolveIntAngFromReference(an[ref], idx, btab, an, intang);
    }

    /**
     * Atoms flagged 0x200 get z = 2.0, the marker that every "fixed" test here reads.
     */
    private static void fixFixedAtoms(MoleculeGraph m, int[] atomFlags) {
        int ac = m.getAtomCount();

        for (int i = ac - 1; i >= 0; i--) {
            if ((atomFlags[i] & 0x200) != 0) {
                MolAtom a = m.getAtom(i);
                a.setZ(2.0); // fix atom
            }
        }
    }

   /**
    * the next method checks the fixed atom coordinates, sets their flag and
    * returns false if there are errors in coordinates
    */
   private static boolean setFixFlag(MoleculeGraph m, int[] atomFlags) {
      int ac = m.getAtomCount();
      for (int i = ac - 1; i >= 0; i--) {
          MolAtom a = m.getAtom(i);
          // Z == 2 marks an atom whose 2D coordinates must be kept.
          if (a.getZ() == 2) {  // fixed atom
              if (Double.isNaN(a.getX()) || Double.isNaN(a.getY())) {
                  return false;
              }
              atomFlags[i] |= 0x200; // fixed
              if (debugLevel > 1) {
                  System.err.println(i + " fixed at PC");
              }
              // Only lower indexes are checked, so each pair of fixed atoms is compared once.
              for (int j = i - 1; j >= 0; j--) {
                  MolAtom a2 = m.getAtom(j);
                  if (a2.getZ() == 2) { // two fixed atoms are dangerously near
                      double d2 = dist2(a, a2);
                      // dist2 is squared, so the limit is 0.124 * 0.124 = 0.015376, rounded to
                      // 0.0154.
                      if (d2 < 0.0154) { //=0.124 minimum allowed distance between fixed atoms
                          return false;
                      }
                  }
              }
          }
      }
      return true;
   }

   /**
    *goal : set the fragID and the terminal flags
    * The last element of fragID is the next free ID
    */
   private static void setTerminalAtoms(MoleculeGraph m, int[] atomFlags, int[] fragID) {
      int ac = m.getAtomCount();
      int id = fragID[fragID.length - 1];
      for (int i = ac - 1; i >= 0; i--) {
         MolAtom a = m.getAtom(i);
         int f = atomFlags[i];
         // Only untyped atoms with a single bond become chain ends, and each one gets its own new
         // fragment ID.
         if ((f&0x3f) == 0 && MoleculeUtil.getBondCount(a) == 1) {
            atomFlags[i] |= 4; // chain end
            fragID[i] |= id++;
         }
         if (a.isPseudo() && "attach".equals(a.getAliasstr())) {
             atomFlags[i] |= 0x400000; // attachment point
         }
      }
      // The advanced counter is stored back so the next step continues from it.
      fragID[fragID.length - 1] = id;
   }

   /**
    * The longest chain is the chain with the maximal graph distance between
    * its end atoms. Atoms flagged with 0x400000 are used as end points (the
    * flag is cleared); if there is only one of them, the farthest atom from it
    * is the other end. The atoms of the chain are flagged with 0x40000.
    *@return the indexes of the atoms in the chain
    *
    */
   private final static int[] setLongestChain(int[] atomFlags, int[][] ctab, int[][] d, int[][] pred) {
      distanceMatrix(ctab, d, pred);
      int l = d.length;
      int max = -1, max_i = -1, max_j = -1;
      BitSet lcidxes = new BitSet(l);
      for (int i = 0; i < l; i++) {
         if ((atomFlags[i] & 0x400000) != 0) {
           // If several atoms carry 0x400000, max_i is overwritten here but is set again from the
           // best pair below.
           max_i = i;
           atomFlags[i] &= ~0x400000;
           lcidxes.set(i);
         }
      }
      int startCount = lcidxes.cardinality();
      if (startCount == 1) {
         for (int i = 0; i < l; i++) {
            if (d[max_i][i] > max) {
               max = d[max_i][i];
               max_j = i;
            }
         }
      } else if(startCount > 1) {
         for (int i = lcidxes.nextSetBit(0); i >= 0; i = lcidxes.nextSetBit(i + 1)){
            // j starts at i, so the pair (i, i) with distance 0 is also tried.
            for(int j = lcidxes.nextSetBit(i); j >= 0; j = lcidxes.nextSetBit(j +1)){
                if (d[i][j] > max) {
                  max = d[i][j];
                  max_i = i;
                  max_j = j;
                }
            }
         }
      } else {
         for (int i = 0; i < l; i++) {
            for (int j = i + 1; j < l; j++) {
               if (d[i][j] > max) {
                  max = d[i][j];
                  max_i = i;
                  max_j = j;
               }
            }
         }
      }
      // A graph distance of max bonds has max + 1 atoms, e.g. distance 4 gives a 5 atom chain.
      int[] chain = new int[max + 1];
      int n = 0;
      // The path is walked backwards from max_j through pred, so chain[0] is the far end and the
      // last element is max_i.
      for (; pred[max_i][max_j] != -1 && max_i != max_j; max_j = pred[max_i][max_j])
      {
         atomFlags[max_j] |= 0x40000;
         chain[n++] = max_j;
      }
      atomFlags[max_i] |= 0x40000;
      chain[n++] = max_i;

      return chain;
   }

   /**
    * Sets the atom type flags: 8 for double and triple bond atoms (0x400 and
    * 0x1000 for stereo double bonds), 0x10 for ligands of atoms with more
    * than three neighbours, 2 for chain atoms, 4 for chain ends, 0x10 and 0x20
    * for the remaining atoms. New fragment IDs are assigned on the way.
    *
    */
   private static void setAtomTypes(MoleculeGraph m, int[] atomFlags, int[][]
   ctab, int[] fragID) {
      if (debugLevel > 2) {
         System.err.println("Set Atom Types");
      }
      int ac = m.getAtomCount();
      int terminalArom = 4;
      int id = fragID[fragID.length - 1];
      int sid = 0;
      for (int i = m.getBondCount() - 1; i >= 0; i--) {
         MolBond b = m.getBond(i);
         int t = b.getType();
         if (t == 2 || t == 3) {
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int idx1 = m.indexOf(a1);
            int idx2 = m.indexOf(a2);
            // terminalArom is flag 4: a double or triple bond that touches a chain end is left
            // untyped.
            if ((atomFlags[idx1] & terminalArom) == 0 &&
                (atomFlags[idx2] & terminalArom) == 0) {
           //bonds to chain end atoms are skipped
               boolean inc = false;
               atomFlags[idx1] |= 8;
               atomFlags[idx2] |= 8;
               if( fragID[idx1] == 0 && (atomFlags[idx1]&1) == 0) {
                  fragID[idx1] = id;
                  inc = true;
               }
               if( fragID[idx2] == 0 && (atomFlags[idx2]&1) == 0) {
                  fragID[idx2] = id;
                  inc = true;
               }
               // At most one new ID is used per bond, so both atoms of the bond share it. Atoms
               // with flag 1 never get an ID here.
               if (inc) {
                  id++;
               }

               int ctinfo = b.getFlags() & 0xc0;
               if (ctinfo == 128 ||
                   ctinfo == 64) {
                  // stereo double bond: the stereo ID is kept in the upper 16 bits
                  sid++;
                  // Shifting by 16 keeps the stereo ID clear of the fragment ID, e.g. the second
                  // stereo bond ORs 0x20000 into both atoms.
                  int sID = sid << 16;
                  atomFlags[idx1] |= 0x400;
                  fragID[idx1] |= sID;
                  atomFlags[idx2] |= 0x400;
                  fragID[idx2] |= sID;

                  // 0x1000 goes only to the side without flag 1, and only when the other side has
                  // it.
                  if ( (atomFlags[idx1]&1) == 0 &&
                       (atomFlags[idx2] & 1) != 0) {
                      atomFlags[idx1] |= 0x1000;
                  } else if ( (atomFlags[idx2]&1) == 0 &&
                             (atomFlags[idx1] & 1) != 0) {
                      atomFlags[idx2] |= 0x1000;
                  }
               }
            }
         }
      }

      /*
       * for untyped atoms with more than three neighbours, one further
       * ligand of each neighbour is flagged with 0x10
       */
      for (int k = ac - 1; k >= 0; k--) {
         int lc = ctab[k].length;
         if (lc > 3 && (atomFlags[k] & 0x3f) == 0) {
            for (int i = 0; i < lc; i++) {
               int idx = ctab[k][i];
               int[] an = ctab[idx];
               for (int j = an.length - 1; j >= 0; j--) {
                  int lidx = an[j];
                  // The first other ligand that is not a chain end is flagged, then the scan moves
                  // to the next neighbour.
                  if (lidx != k && (atomFlags[lidx] & 4) == 0) {
                     atomFlags[lidx] |= 0x10;
                     break;
                  }
               }
            }
         }
      }

      /*
       * the longest chains of untyped atoms are flagged as chain atoms (2)
       * while they are longer than 3
       */
      boolean inc = false;
      boolean[] lSet = new boolean[ac];
      while(true){
         // The length counts atoms. Flagging a chain with 2 removes its atoms from the next
         // search, so the loop ends once no chain of more than 3 atoms is left.
         int longestLength = getLongestChainSet(m, ctab, atomFlags, lSet);
         if (longestLength <= 3) {
             break;
         }

         inc = false;
         for (int k = ac - 1; k >= 0; k--) {
            if (lSet[k]) {
               atomFlags[k] |= 2;
               // All atoms of one chain share one new fragment ID.
               if (fragID[k] == 0 && (atomFlags[k] & 1) == 0) {
                  fragID[k] = id;
                  inc = true;
               }
            }
         }
         if (inc) {
            id++;
         }
      }


      /*
       * A chain atom with only one chain neighbour is a chain end
       */
      for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         if ((f & 0x3f) == 2) {
            int[] ct = ctab[i];
            int chainAtomCount = 0;
            // Counting stops at 2, since only exactly one chain neighbour matters.
            for (int j = ct.length - 1; j >= 0 && chainAtomCount < 2; j--) {
               int l = ct[j];
               int fl = atomFlags[l];
               if ( (fl & 2) != 0) {
                  chainAtomCount++;
               }
            }
            if (chainAtomCount == 1) {
               atomFlags[i] |= 4;
            }
         }
      }

      /*
       * The remaining untyped atoms get type 16 if all their ligands are
       * already flagged, otherwise they and their unflagged ligands get
       * type 32. fragment ID (fragID) is set for the found atoms
       */
      for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         inc = false;
         if ( (f&0x3f) == 0) {
            int[] ct = ctab[i];
            int notAssignedLigandCount = 0;
            for (int j = ct.length - 1; j >= 0; j--) {
               int l = ct[j];
               int fl = atomFlags[l];
               // Here the whole flag word is tested, so a ligand with any flag, such as fixed or
               // attachment point, counts as assigned.
               if (fl == 0) {  //no flag set
                  notAssignedLigandCount++;
               }
            }
            if (notAssignedLigandCount == 0) {
               // Type 16 atoms always get the current ID, even if they already had one.
               atomFlags[i] |= 0x10; //type 16
               fragID[i] = id;
               inc = true;
            } else {
               atomFlags[i] |= 0x20; //type 32
               if (fragID[i] == 0) {
                  fragID[i] = id;
                  inc = true;
               }
               for (int j = ct.length - 1; j >= 0; j--) {
                  int lidx = ct[j];
                  if (atomFlags[lidx] == 0) {
                     atomFlags[lidx] |= 0x20;
                     if (fragID[lidx] == 0) {
                        fragID[lidx] = id;
                        inc = true;
                     }
                  }
               }
            }
            if (inc) {
               id++;
            }
         }
      }
      fragID[fragID.length - 1] = id;
   }

/**
 * returns the length of the longest chain of untyped atoms, starting
 * from an untyped atom with exactly one untyped neighbour
 * @param m the MoleculeGraph
 * @param ctab the connection table of the atoms
 * @param atomFlags the flags of the atoms
 * @param longestSet the atoms of the longest chain are set here
 */
private static int getLongestChainSet(MoleculeGraph m, int[][] ctab, int[] atomFlags, boolean[] longestSet){
    int ac = m.getAtomCount();
    int longestLength = 0;
    boolean[] lSet = new boolean[ac];
    for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         // Only untyped atoms with exactly one untyped neighbour start a search.
         if ( (f&0x3f) == 0) {
            int[] ct = ctab[i];
            int notAssignedlLigandCount = 0;
            for (int j = ct.length - 1; j >= 0; j--) {
               int l = ct[j];
               int fl = atomFlags[l];
               if ( (fl&0x3f) == 0) {
                  notAssignedlLigandCount++;
               }
            }
            if (notAssignedlLigandCount == 1) { //end of a chain
                boolean[] set = new boolean[ac];
                // d[0] is the current path length and d[1] the best so far, both in atoms, so a
                // lone start atom has length 1.
                int[] d = {1,1};  // path length and longest path length
                int longestChainLength = getLongestChainSet(i, d, ctab, lSet, set, atomFlags);
                if(longestChainLength > longestLength){
                    longestLength = longestChainLength;
                    // The whole array is copied, so no marks from an earlier, shorter chain
                    // remain.
                    System.arraycopy(lSet, 0, longestSet, 0, ac);
                }
            }
        }  
    }
    return longestLength;
}

private static int getLongestChainSet(int idx, int[] d, int[][] ctab, boolean[] lset, boolean[] set, int[] atomFlags){
    // set marks the current path and is cleared on return, so every simple path from the start is
    // tried. The search time grows with branching.
    set[idx] = true;
    if(d[0] > d[1]){
        System.arraycopy(set, 0, lset, 0, set.length);
        d[1] = d[0];
    }
    for(int i = ctab[idx].length -1; i >= 0; i--){
        int lig = ctab[idx][i];
        // A null atomFlags lets the search use every neighbour.
        if(!set[lig] && (atomFlags == null || (atomFlags[lig]&0x3f) == 0)){
           d[0]++;
           getLongestChainSet(lig, d, ctab, lset, set, atomFlags);
           d[0]--;
        }
    }
    set[idx] = false;
return d[1];
}

   /**
    * flags (0x40) the atoms whose non fixed ligands are not all
    * distinguishable by their graph invariants, or which have no non fixed
    * ligand at all
    */
   private static void setDegenerateFlags(MoleculeGraph m, int[][] ctab, int[] atomFlags) {
      int ac = m.getAtomCount();
      int[] grinv = new int[ac];
      m.getGrinv(grinv, 0);
      for (int i = ac - 1; i >= 0; i--) {
         int[] an = ctab[i];
         int l = an.length;
         int nonfixed = 0;
         // Atoms with one ligand are skipped. An atom with no ligands has nonfixed == 0 and is
         // flagged.
         if (l != 1) {
            boolean degenerate = false;
            int grinv11 = -1;
            int grinv2 = -1;
            int diffGrinv = 0;
            /*
             * check all ligands except the fixed ones to compute the number of
             * different graph invariants
             */
            for (int j = 0; j < l; j++) {
               int idx = an[j];
               if (m.getAtom(idx).getZ() == 2) { //ignore fixed atom
                   continue;
               }
               if ((atomFlags[idx]&0x200) != 0) {
                   continue; //ignore fixed atom
               }
               int g = grinv[idx];
               nonfixed++;
               if (grinv11 == -1) {
                  diffGrinv++;
                  grinv11 = g;
               } else if (grinv11 != g) {
                  if (grinv2 == -1) {
                     diffGrinv++;
                     grinv2 = g;
                  } else if (grinv2 != g) {
                     // Counting stops at three distinct values, so such an atom is never
                     // degenerate.
                     diffGrinv++;
                     break;
                  }
               }
            }
            // Degenerate means fewer than three distinct values and a repeated value, e.g.
            // invariants 5, 5, 7 give nonfixed 3 and diffGrinv 2.
            if (nonfixed == 0 ||
                diffGrinv < 3 && (nonfixed - diffGrinv) > 0) {
               degenerate = true;
            }
            if (degenerate) {
               atomFlags[i] |= 0x40;
            }
         }
      }
   }

   /**
    * goal here is to set all atoms of the longest chain to
    * a trans internal angle like presentation.
    */
   private final void fixLongestChainInternalAngleToTrans(int[] chain, MoleculeGraph m, int[] atomFlags) {
      if (debugLevel > 2) {
         System.err.println("Fix Longest Chain Atoms");
      }

      int l = chain.length;
      // The two end atoms have no internal angle to set. Only atoms with Z == 0 are changed.
      for (int i = 1; i < l - 1; i++) {
         int idx = chain[i];
         int from = chain[i - 1];
         int next = chain[i + 1];
         MolAtom c = m.getAtom(idx);
         if (c.getZ() == 0) {
            setIntAng(idx, from, next, m, null, atomFlags, -1, true);
         }
      }
      refineLongestChainInternalAngles(chain, ctab, btab, m, intang, atomFlags);
   }

   private final static void refineLongestChainInternalAngles(int[] chain,
                                                              int[][] ctab,
                                                              BondTable btab,
                                                              MoleculeGraph m,
                                                              double[][] intang,
                                                              int[] atomFlags) {
      double RATIO = .25d;
      int l = chain.length;
      double[] c = new double[l * 2];
      fillCoordinates(chain, c, btab, intang, m);
      if (rectangleCheck(c, l, RATIO)) {
         return; // OK already
      }
      double[] c0 = new double[] {c[0], c[1]};
      double[] ce = new double[] {0, 0};
      final int STEP = 5;
      int[] possChangeIdxes = new int[STEP];
      int n = 0;
      /*
       * the candidate atoms are collected in groups of STEP; in each group
       * the first flip that increases the end to end distance is kept
       */
      for (int i = 1; i < l; i++) {
         int idx = chain[i];
         int f = atomFlags[idx];
         // 9 is 1 | 8.
         if ( (f & 9) != 0) {
             continue; // ignore fixed and double bond atoms
         }
         if (getHypotheticalEdges(m.getAtom(idx)) != 3) {
             continue;
             }
         possChangeIdxes[n++] = idx;
         // In each group of STEP candidates, only the first flip that increases the squared end to
         // end distance is kept. The rest of the group stays as it was.
         if ( (n == STEP) || i == l - 1) {
            ce[0] = c[ (i + 1) * 2 + 1];
            ce[1] = c[ (i + 1) * 2];
            double distmax = dist2(c0, ce);
            for (int j = 0; j < n; j++) {
               idx = possChangeIdxes[j];
               flipInternalAngle(idx, ctab[idx], btab, intang);
               fillCoordinates(chain, c, btab, intang, m);
               ce[0] = c[ (i + 1) * 2 + 1];
               ce[1] = c[ (i + 1) * 2];
               double d = dist2(c0, ce);
               if (distmax < d) {
                  distmax = d;
                  break;
               } else { // no improvement, flip back
                  // A second flip restores the previous angle.
                  flipInternalAngle(idx, ctab[idx], btab, intang);
                  fillCoordinates(chain, c, btab, intang, m);
               }
            }
            n = 0;
         }
      }
   }

   private void fixChainInternalAngles(MoleculeGraph m, int[] atomFlags) {
      if (debugLevel > 2) {
         System.err.println("Fix Chains");
      }

      for (int i = m.getAtomCount() - 1; i >= 0; i--) {
         int f = atomFlags[i];
         // 6 means both the chain (2) and chain end (4) bits are set and no other type bit.
         if ( (f & 0x3f) == 6) {
            MolAtom a = m.getAtom(i);
            /*
             * the internal angle of a chain end atom is set starting from a
             * neighbour which is not a plain chain atom (type 2)
             */
            if (a.getZ() == 0) {
               int fID = fragID[i] & 0xffff; // to clear added data
               // fromIdx is -1 when every neighbour is a plain chain atom.
               int fromIdx = getOneAtomNotType(2, ctab[i],
                                               atomFlags);
               if (debugLevel > 5) {
                  System.err.println("atom idx " + (i + 1) + " fix Chain " +
                                     "frag " + fID);
               }
               setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, true);
           }
         }
      }
   }

   /**
    * returns a neighbour whose type differs from the given one, or -1
    */
   private static int getOneAtomNotType(int type, int[] an, int[] atomFlags) {
      int retIdx = -1;
      // The scan runs backwards, so the last matching neighbour in ctab order is returned.
      for (int i = an.length - 1; i >= 0; i--) {
         int idx = an[i];
         if ((atomFlags[idx] & 0x3f) != type) {
            return idx;
         }
      }
      return retIdx;
   }

   /**
    * returns a neighbour with fixed coordinates, or -1
    */
   private static int getOneFixedAtom(int[] an, MoleculeGraph m) {
      if (an.length < 1) {
         return -1;
      }
      for (int i = an.length - 1; i >= 0; i--) {
         int idx = an[i];
         if (m.getAtom(idx).getZ() == 2) {
            return idx;
         }
      }
      return -1;
   }

   /**
    * sets the internal angles of double bond stereo atoms; 0x20000 marks
    * the already handled atoms and is cleared at the end
    */
   private void setStereoAtomIntAng(MoleculeGraph m, int[] atomFlags) {
      if (debugLevel > 2) {
         System.err.println("Fix Stereo Atoms");
      }
      // 1161 is 0x400 | 0x80 | 8 | 1, and all four bits must be set.
      int ringStereoBranch = 1161;
      int ac = m.getAtomCount();
      for (int i = ac - 1; i >= 0; i--) {
         int f = atomFlags[i];
         int fID = fragID[i] & 0xffff;
         if ((f & 0x3f) == 8 && (f & 0x200) == 0 && (f & 0x1000) == 0
             && m.getAtom(i).getZ() != 1) {
            if (debugLevel > 6) {
               System.err.println(i + 1 + " EndChain STEREO");
            }
            MolAtom a = m.getAtom(i);
            int t = a.getBond(0).getType();
            // This relies on ctab[i][j] being the partner of a.getBond(j), so the neighbour across
            // a non multiple bond is used.
            int fromIdx = t != 2 && t != 3 ? ctab[i][0] : ctab[i][1];
            boolean flip = true;
            setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, flip);
         } else if ((f & 0x1000) != 0 && (f & 0x20000) == 0) {
            if (debugLevel > 6) {
               System.err.println(i + 1 + " LONEDBSTEREO ");
            }
            int fromIdx = -1;
            MolAtom a = m.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
               int t = a.getBond(j).getType();
               if (t == 2 || t == 3) {
                  fromIdx = ctab[i][j];
               }
            }
            if (fromIdx >= 0) {
               boolean flip = false;
               setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, flip);
               f |= 0x20000;
               // The partner is marked so the same double bond is not handled again from its other
               // side.
               atomFlags[fromIdx] |= 0x20000;
            }
         } else if ((f & ringStereoBranch) == ringStereoBranch && (f & 0x20000) == 0) {
            int fromIdx = getIdxWithFlag(ringStereoBranch, atomFlags, ctab[i]);
            int b_idx = 0;
            // stereo double bond between two different rings
            if (fromIdx != -1 && atomInRing[i][0] != atomInRing[fromIdx][0]
                && m.getBond(b_idx = btab.getBondIndex(i, fromIdx)).getType() == 2) {
               if (debugLevel > 6) {
                  System.err.println(i + 1 + "-" + (fromIdx + 1) + " Ring Ring STEREO");
               }
               if (!intAngCorrespondToStereo(b_idx, btab, intang, m)) {
                  MolAtom a1 = m.getAtom(i);
                  DPoint3 p1 = a1.getLocation();
                  int i0 = ctab[i][0];
                  i0 = i0 == fromIdx ? ctab[i][1] : i0;
                  DPoint3 p2 = calculateCoordFromIntang(fromIdx, i, i0, intang, btab, m);
                  flipCoordinatesWithId(p1, p2, fID, fragID, m);
                  boolean[] done = new boolean[ac];
                  done[fromIdx] = true;
                  for (int j = 0; j < ac; j++) {
                     // Only the fragment part of fragID is compared, so stereo IDs in the upper
                     // bits do not matter.
                     if ((fragID[j] & 0xffff) == fID) {
                        flipInternalAngle(j, ctab[j], btab, intang);
                        recursiveIntangChange(j, intang, ctab, btab, atomFlags, done);
                     }
                  }
               }
               f |= 0x20000;
               atomFlags[fromIdx] |= 0x20000;
            }
         }
      }
      // 0x20000 is only a marker for this pass and must not remain for later steps.
      for (int i = ac - 1; i >= 0; i--) {
         atomFlags[i] &= ~0x20000;
      }
   }

   /**
    * checks whether the internal angles around the given double bond agree
    * with its cis/trans flag
    */
   private static boolean intAngCorrespondToStereo(int b_idx, BondTable btab,
                                                   double[][] intang, MoleculeGraph m) {
      MolBond b = m.getBond(b_idx);
      int i1 = m.indexOf(b.getCTAtom1());
      int i2 = m.indexOf(b.getAtom1());
      int i3 = m.indexOf(b.getAtom2());
      int i4 = m.indexOf(b.getCTAtom4());
      int b1 = btab.getBondIndex(i1, i2);
      int b2 = btab.getBondIndex(i2, i3);
      int b3 = btab.getBondIndex(i3, i4);
      int stereo = b.getFlags() & 0xc0;
      // Flag 128 means cis; any other value, e.g. 64, is treated as trans.
      boolean flagCis = stereo == 128;
      double fi1 = intang[b1][b2];
      fi1 = convertToPos(fi1);
      double fi2 = intang[b2][b3];
      fi2 = convertToPos(fi2);
      boolean fi1_p = fi1 < Math.PI;
      boolean fi2_p = fi2 < Math.PI;
      // The bond is drawn trans when the two positive angles fall on different sides of PI.
      boolean intAngTrans = fi1_p ^ fi2_p;
      // This is true when the drawing agrees with the flag: cis with angles on the same side, or
      // trans with angles on different sides.
      return flagCis ^ intAngTrans;
   }

   /**
    * rotates the position of atom i0 around atom i1 by the internal angle
    * between the bonds i0-i1 and i1-i2
    */
   private static DPoint3 calculateCoordFromIntang(int i2, int i1, int i0,
                                                   double[][] intang, BondTable btab,
                                                   MoleculeGraph m) {
      int b0 = btab.getBondIndex(i0, i1);
      int b1 = btab.getBondIndex(i1, i2);
      double phi = intang[b0][b1];
      DPoint3 p0 = m.getAtom(i0).getLocation();
      DPoint3 p1 = m.getAtom(i1).getLocation();
      // A clone is rotated, so the atom's own location is left unchanged.
      DPoint3 p3 = p0.clone();
      CTransform3D rotation = new CTransform3D();
      rotation.setRotationCenter(p1);
      // The rotation is about the z axis through atom i1, which keeps the point in the 2D plane.
      rotation.setRotation(0, 0, 1, phi);
      rotation.transform(p3);
      return p3;
   }

   private void setIntAng(int cIdx, int prevIdx, int next, MoleculeGraph m, int[] fragID, int[] atomFlags, int fID,
						   boolean flip)
   {
	  int[] an = ctab[cIdx]; // Atoms connected to atom_I
	  int bondCount = an.length;
	  MolAtom center = m.getAtom(cIdx);
	  int hedges = getHypotheticalEdges(center);
	  int refNextInFrag = -1;
	  int oppIdx = next;
	  int startRef = -1;

	  if (next >= 0)
	  {
		 for (int i = 0; i < bondCount; i++)
		 {
			int nextIdx = an[i];
			if (nextIdx == oppIdx)
			{
			   startRef = i;
			   break;
			}
		 }
		 if (startRef < 0)
		 {
			System.err.println(
						   "Next index is badly specified in internal angle calculation, recalculating ...");
			next = -1;
		 }
	  }

	  if (next < 0)
	  {
		 int ref_other = -1;
		 for (int i = 0; i < bondCount; i++)
		 {
			int nextIdx = an[i];
			// A negative fID never matches, because a masked id is always 0..65535. Callers
			// passing -1 get no in-fragment continuation.
			int id = (fragID != null) ? (fragID[nextIdx] & 0x0000ffff) : -1;
			boolean notfixed = (nextIdx != prevIdx) && (m.getAtom(nextIdx).getZ() == 0.0);

			if (id == fID && nextIdx != prevIdx)
			   refNextInFrag = i;
			else if (((atomFlags[nextIdx] & 4) == 0) && notfixed)
			   ref_other = i;
		 }
		 // Choice of the reference ligand, in this order: a neighbour in fragment fID, then an
		 // unflagged neighbour with zero z, then the first neighbour that is not prevIdx.
		 startRef = (refNextInFrag >= 0) ? refNextInFrag : -1;
		 startRef = (startRef < 0) ? ref_other : refNextInFrag;
		 startRef = (startRef < 0) ? ((an[0] == prevIdx) ? 1 : 0) : startRef;
		 oppIdx = an[startRef % bondCount];
	  }
	  // The center already has a nonzero z and has a same-fragment neighbour, so no angles are
	  // written here. The walk moves on to that neighbour, and flip is inverted only for 3 edges.
	  if (center.getZ() > 0.0 && refNextInFrag >= 0) // fixed ligand study flips all
	  {

		 boolean newFlip = (hedges == 3) ? !flip : flip;
		 //				fix ligand case, center atom is already fixed
		 setIntAng(oppIdx, cIdx, -1, m, fragID, atomFlags, fID, newFlip);
		 return;
	  }
      /* calculate internal angle from previous angle */

	  int bPrevIdx;
	  if (prevIdx < 0)
	  {
		 prevIdx = an[0];
		 bPrevIdx = btab.getBondIndex(cIdx, prevIdx);
	  } else
		 bPrevIdx = btab.getBondIndex(cIdx, prevIdx);
	  MolBond b_prev = m.getBond(bPrevIdx);
	  // One slot per hypothetical edge; for example, 3 edges give 120 degrees and 4 give 90
	  // degrees.
	  double fi = (2.0 * Math.PI) / hedges;
	  int stereo = b_prev.getFlags() & 0xc0;

	  if (((stereo != 0) && (stereo != 192)) && (ctab[prevIdx].length > 1))
	  {
		 /*	if atom centered itt, but the previous passes CIS info of prev atom is ok,
			otherwise calculate the stereo of the center atom	*/
		 int i0 = ctab[prevIdx][0] == cIdx ? ctab[prevIdx][1] : ctab[prevIdx][0];
		 stereo = b_prev.transformCT(m.getAtom(i0), m.getAtom(oppIdx), stereo);
		 // reset fi to transform stereo for itt center
		 double fi_p = intang[btab.getBondIndex(prevIdx, i0)][bPrevIdx];
		 // Keep the sign of fi only when exactly one holds: the stored angle at the previous atom
		 // lies beyond pi, or stereo is 128 (printed as CIS in the debug output). Otherwise
		 // reverse it.
		 fi = ((convertToPos(fi_p) > Math.PI) ^ (stereo == 128)) ? fi : -fi;
		 atomFlags[cIdx] |= 0x8000;
	  } else
	  {
		 if (hedges != 4 && ((atomFlags[cIdx] & 0x40000) != 0)
			 && ((atomFlags[prevIdx] & 0x40000) != 0)
			 && ((atomFlags[oppIdx] & 0x40000) != 0))
		 {
			// the previous relevant internal angle should be used !
			double fi_p = getPreviousRelevantIntang(prevIdx, cIdx, ctab, btab, atomFlags, intang, m);
			// A result of 0.0 means no earlier 3-edge center was found, so fi keeps its sign.
			if (fi_p != 0.0)
			{
			   fi = (convertToPos(fi_p) < Math.PI) ? -fi : fi;
			}
		 } else
			fi = flip ? -fi : fi;
	  }
	  if (debugLevel > 6)
	  {
		 System.err.println(
						"   SetIntAng    prev " + (prevIdx + 1) + " center " + (cIdx + 1) + "  fragId " +
						fID + " h_edges " + hedges +
						"\n                CIS " + (stereo == 128) + " flip " +
						flip +
						" refNextInFrag " +
						(refNextInFrag >= 0 ? (an[refNextInFrag] + 1) : -1) + " oppIdx " + (oppIdx + 1) +
						" fi " + (fi / Math.PI * 180.0));
	  }
	  if (oppIdx >= 0)
	  {
		 int bNextIdx = btab.getBondIndex(cIdx, oppIdx);
		 // The opposite ligand takes slot hedges/2 (integer division). With 4 edges that is 2*90 =
		 // 180 degrees; with 3 it is 1*120 = 120 degrees.
		 intang[bPrevIdx][bNextIdx] = (hedges / 2) * fi;
		 // The angle table is kept antisymmetric: [b][a] is always the negation of [a][b].
		 intang[bNextIdx][bPrevIdx] = -(hedges / 2) * fi;
		 if (debugLevel > 6)
			System.err.println(
						   "   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) + "-" + (oppIdx + 1) + " " +
						   ((hedges / 2) * fi / Math.PI * 180.0));
		 for (int i = 1, n = 1; i < bondCount; i++)
		 {
			int nextIdx = an[(i + startRef) % bondCount];
			if (nextIdx != prevIdx)
			{
			   if (nextIdx == oppIdx)
				  System.err.println("   ERROR opposit should not be here ");
			   // The other ligands fill the remaining slots. With 3 edges they get 240 degrees;
			   // with 4 they get 90 and 270 degrees.
			   if (n == hedges / 2) // skip the slot of the opposite ligand
				  n++;
			   bNextIdx = btab.getBondIndex(cIdx, nextIdx);
			   intang[bPrevIdx][bNextIdx] = n * fi;
			   intang[bNextIdx][bPrevIdx] = -n * fi;
			   if (debugLevel > 6)
				  System.err.println(
							 "   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) + "-" + (nextIdx + 1) + " " +
							 (n * fi / Math.PI * 180.0));
			   n++;
			}
		 }
	  } else
		 //				all atoms are ligands
		 for (int i = 0, n = 1; i < bondCount; i++)
		 {
			int nextIdx = an[i];
			if (nextIdx != prevIdx)
			{
			   int bNextIdx = btab.getBondIndex(cIdx, nextIdx);
			   intang[bPrevIdx][bNextIdx] = n * fi;
			   intang[bNextIdx][bPrevIdx] = -n * fi;
			   if (debugLevel > 6)
				  System.err.println(
							 "   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) + "-" + (nextIdx + 1) + " (" +
							 bPrevIdx + ":" + bNextIdx + ") " + (n * fi / Math.PI * 180.0));
			   n++;
			}
		 }

	  // Fills the angles between every pair of non-reference ligands as the difference of their
	  // angles from the reference. For example, 120 and 240 give -120 at [nb2][nb1].
	  resolveIntAngFromReference(prevIdx, cIdx, btab, an, intang);

	  // A z of 1.0 marks that the angles of this center have been set; callers skip atoms with
	  // nonzero z.
	  if ((atomFlags[cIdx] & 0x200) == 0)
		 center.setZ(1.0);
	  if (refNextInFrag >= 0)
	  {
		 boolean newFlip;
		 newFlip = (hedges == 3) ? !flip : flip;
		 setIntAng(an[refNextInFrag], cIdx, -1, m, fragID, atomFlags, fID, newFlip);
	  }
   }

   static private final double getPreviousRelevantIntang(int idx, int from, int[][] ctab, BondTable btab,
														 int[] atomFlags, double[][] intang, MoleculeGraph m)
   {
	  // Follows neighbours carrying bit 0x40000 until it reaches an atom with 3 hypothetical
	  // edges. It returns 0.0 if the chain ends first.
	  int[] c = getCenterWith3Edges(idx, from, ctab, m, atomFlags);
	  if (c == null)
		 return 0.0;
	  int a1 = c[0]; // center
	  int a0 = c[1];
	  int a2 = -1;
	  int anl = 0;
	  int[] an = ctab[a1];
	  anl = an.length;
	  // The descending loop leaves a2 at the lowest-index qualifying neighbour.
	  for (int i = anl - 1; i >= 0; i--)
	  {
		 int l = an[i];
		 if (l != a0 && (atomFlags[l] & 0x40000) != 0)
			a2 = l;
	  }
	  if (a2 < 0)
		 return 0.0;
	  return intang[btab.getBondIndex(a2, a1)][btab.getBondIndex(a1, a0)];
   }

   static private final int[] getCenterWith3Edges(int idx, int from, int[][] ctab, MoleculeGraph m, int[] atomFlags)
   {
	  int hedges = getHypotheticalEdges(m.getAtom(idx));
	  if (hedges == 3)
		 return new int[]{idx, from};
	  int[] an = ctab[idx];
	  int anl = an.length;
	  // The descending loop follows the highest-index qualifying neighbour first.
	  for (int i = anl - 1; i >= 0; i--)
	  {
		 int l = an[i];
		 if (l != from && (atomFlags[l] & 0x40000) != 0)
			return getCenterWith3Edges(l, idx, ctab, m, atomFlags);
	  }
	  return null;
   }

   static private void resolveIntAngFromReference(int refIdx, int cIdx, BondTable btab, int[] an, double[][] intang)
   {
	  int anl = an.length;
	  int refEIdx = btab.getBondIndex(refIdx, cIdx);
	  for (int i = 0; i < anl; i++)
	  {
		 if (an[i] == refIdx)
			continue;
		 int nb1 = btab.getBondIndex(an[i], cIdx);
		 double ia1 = intang[refEIdx][nb1];
		 for (int j = i + 1; j < anl; j++)
		 {
			if (an[j] == refIdx)
			   continue;
			int nb2 = btab.getBondIndex(an[j], cIdx);
			double ia2 = intang[refEIdx][nb2];
			double fi = ia1 - ia2;
			intang[nb2][nb1] = fi;
			intang[nb1][nb2] = -fi;
		 }

	  }
   }

   private void fixIntAngForRestAtoms(MoleculeGraph m, int[] atomFlags)
   {
	  int n;
	  boolean flip;
	  int ac = m.getAtomCount();
	  if (debugLevel > 2)
		 System.err.println("Fix Rest Atoms");
	  for (int i = ac - 1; i >= 0; i--)
	  {
		 // step 1: fix smallfrags
		 if ((atomFlags[i] & 0x20) == 0)
			continue;
		 if (m.getAtom(i).getZ() != 0.0)
			continue;
		 int fID = fragID[i] & 0x0000ffff;
		 int fromIdx = getOneAtomNotType(32, ctab[i], atomFlags);

		 if (fromIdx >= 0)
		 {
			setIntAng(i, fromIdx, -1, m, fragID, atomFlags, fID, true);
			if (debugLevel > 4)
			   System.err.println("Fix SMALLFRAG " + (i + 1) + " from atom " + (fromIdx + 1));
		 }
	  }
	  // STEP 2: fix loneatoms
	  for (int i = ac - 1; i >= 0; i--)
	  {
		 MolAtom a = m.getAtom(i);
		 if ((atomFlags[i] & 0x10) == 0)
			continue;
		 if (a.getZ() != 0.0)
			continue;
		 int cIdx = -1;
		 int[] an = ctab[i];
		 n = an.length;
		 // The descending loop leaves cIdx at the lowest-index matching neighbour. If no neighbour
		 // matches, cIdx stays -1 and setIntAng falls back to the first neighbour as the previous
		 // atom.
		 for (int j = n - 1; j >= 0; j--)
		 {
			int l1 = an[j];
			if (((atomFlags[l1] & 4) == 0)
				|| ((atomFlags[l1] & 4) != 0 && (atomFlags[l1] & 2) != 0))
			   cIdx = l1;
		 }
		 flip = true;
		 if (cIdx >= 0)
		 {
			int i0 = ctab[cIdx][0] == i ? ctab[cIdx][1] : ctab[cIdx][0];
			double fi = intang[btab.getBondIndex(cIdx, i)][btab.getBondIndex(cIdx, i0)];
			// The flip direction follows which side the existing angle at cIdx lies on.
			flip = convertToPos(fi) > Math.PI;
		 }
		 if (debugLevel > 4)
			System.err.println("Fix LONEATOM " + (i + 1) + " from atom " + (cIdx + 1));
		 setIntAng(i, cIdx, -1, m, fragID, atomFlags, -1, flip);
	  }
   }

   private boolean generateCoordinates(MoleculeGraph m,
										int[] atomFlags,
										int levelAheadLimit,
										int stepLimit,
										long timeStart,
										long timeLimit,
										long timeStart_structure,
										long timeLimit_structure,
										double coll_dist_sq,
										int[][] d, int[][] pred)
   {
	  // A zero step limit skips the search; only coordinates from the current angles are built.
	  if (stepLimit == 0)
	  {
		 fixInternalAngles(m, atomFlags);
		 return true;
	  }

	  int ac = m.getAtomCount();
	  double[] savedRingCoord = new double[2 * ac];
	  saveCoordinates(m, savedRingCoord);
	  boolean initStartSystem = true;
	  if (!partialClean)
		 fixStartSystem(m, atomFlags, debugLevel);
	  else
		 fixFixedSystems(m, atomFlags);
	  int bc = m.getBondCount();
	  double intangc[][] = new double[bc][bc];
	  if (debugLevel > 3)
	  {
		 System.err.println("    Saving the molecule to save.sdf ");
		 saveMoleculeToFile(m, "Initial system");
	  }
	  IntVector startIndexes = new IntVector();
	  locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
	  if (debugLevel > 4)
	  {
		 System.err.println(" startIndexes: ");
		 for (int i = 0; i < startIndexes.size(); i++)
			System.err.println("     fixed: " + (startIndexes.get(i) + 1));
	  }
	  int success = 1;
	  int[] bt = new int[7];
	  double[][] bestArrangement = new double[][]{new double[1], null};
	  double[][] bestIA = new double[bc][bc];

	  // Repeats until a pass reports 0. The debug text reads 4 as step limit, 5 as bt limit, 1 as
	  // collision and 3 as failure. Code 5 only relocates the start atoms and retries.
	  while (success != 0)
	  {
		 copy(intang, intangc);
		 if (debugLevel > 1)
			System.err.println("GenerateCoordinatesBT ");
		 bt[0] = 0;
		 bt[1] = 0;
		 bt[2] = levelAheadLimit;
		 bt[3] = stepLimit;
		 bt[4] = 0;
		 bt[5] = 1;
		 bt[6] = 0;
		 BitSet as = new BitSet(ac);
		 success = generateCoordinatesBackTrack(startIndexes, 0, m, atomFlags, ctab, btab, intangc, fragID, partialClean,
												useShortHBondLength, bt, as, coll_dist_sq);
		 if (debugLevel > 2)
			System.err.println(
						   (success == 0) ? "success" : (success == 4) ? "step limit" :
						   (success == 5) ?
						   "bt limit" : (success == 1) ? "collision" : (success == 3) ? "failure" :
						   " valami mas");
		 if (success == 3) // no further attempt
			return false;
		 if (success == 4 || success == 1)
		 // create the best coordinates starting from the last succesfull/collinear
		 // start arrangement at first
		 {
			if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure))
			   return false;
			// The first retry restores every ring atom. Later retries keep ring atoms that have
			// bit 0x800 or z 2.0.
			if (initStartSystem)
			{
			   if (debugLevel > 2)
				  System.err.println("Restore all coordinates");
			   restoreRingCoordinates(m, atomFlags, savedRingCoord, true);
			   initStartSystem = false;
			} else
			{
			   if (debugLevel > 2)
				  System.err.println("Restore unfixed ring coordinates");
			   restoreRingCoordinates(m, atomFlags, savedRingCoord, false);
			}
			if (debugLevel > 1)
			{
			   System.err.println(
							  "POSTPROCESS until level " + bt[4]
							  + " collision found at level " + bt[1]);
			   if (debugLevel > 3)
				  saveMoleculeToFile(m, "PostProcess start");
			}
			// eloszor konstrualj halokat, amelyek megelozik a postpprociessort
			bestArrangement[0][0] = Double.MAX_VALUE; // distSqSum
			bt[0] = 0;
			bt[2] = bt[4]; // levelAheadLimit
			bt[5] = 1; // possibility
			bt[1] = 0; // original bt num
			bt[4] = 0; // prepostprocess level limit
			copy(intang, intangc);
			getBestCoordinates(startIndexes, 0, m, atomFlags, ctab, btab, intangc, fragID, bt, bestArrangement, bestIA,
							   partialClean, useShortHBondLength);
			int fixedC = bestArrangementToCoordinate(m, bestArrangement);
			if (debugLevel > 3)
			{
			   System.err.println("mol saved: BestCoord");
			   saveMoleculeToFile(m, "BestCoord \nRDistSqSum " + bestArrangement[0][0]);
			}
			// The angles of the best arrangement replace the working angles before postprocessing.
			copy(bestIA, intang);
			if (!postProcess(m, atomFlags, d, pred, fixedC))
			   return false;
			generateInternalAngleForFixedLigands(m);
			bt[2] = levelAheadLimit;
			copy(intang, intangc);
			//	set savedRingCoord array
			saveCoordinates(m, savedRingCoord);
			if (debugLevel > 3)
			{
			   System.err.println("mol saved: after PostProcess ");
			   saveMoleculeToFile(m, "after PostProcess");
			}
		 }
		 // The working copy of the angles from this pass becomes the current angle set.
		 copy(intangc, intang);
		 startIndexes.clear();
		 locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
	  }
	  return true;
   }

   private int bestArrangementToCoordinate(MoleculeGraph m, double[][] bestArrangement)
   {
	  // The layout is three entries per atom: x, y and a z marker. A null array fixes nothing and
	  // returns 0.
	  double[] c = bestArrangement[1];
	  int fixedC = 0;
	  for (int i = 0; i < m.getAtomCount() && c != null; i++)
	  {
		 int n = i * 3;
		 MolAtom a = m.getAtom(i);
		 double z_coord = c[n + 2];

		 // Only markers 2.0 and 3.0 are applied: 3.0 resets z to 0.0 and 2.0 keeps it. The count
		 // also includes atoms that already had z 2.0.
		 if ((z_coord == 2.0) || (z_coord == 3.0))
		 {
			a.setX(c[n]);
			a.setY(c[n + 1]);
			a.setZ((z_coord == 3.0) ? 0.0 : 2.0);
		 }
		 if (a.getZ() == 2.0)
			fixedC++;
	  }
	  return fixedC;
   }

   private void fixInternalAngles(MoleculeGraph m, int[] atomFlags)
   {
	  if (!partialClean)
		 fixStartSystem(m, atomFlags, 0);
	  else
		 fixFixedSystems(m, atomFlags);
	  IntVector startIndexes = new IntVector();
	  int l = 0;
	  // Placing some atoms can expose new non-fixed ligands, so this loops until a pass finds
	  // none.
	  do
	  {
		 locateNonfixedLigand(startIndexes, 10000, m, ctab, atomFlags, fragID, partialClean);
		 l = startIndexes.size();
		 for (int i = 0; i < l; i++)
		 {
			int fixed = startIndexes.get(i);
			int fromIdx = getOneFixedAtom(ctab[fixed], m);
			setCoordsFromIntangRecursively(fixed, fromIdx, -1, ctab, btab, intang, fragID, atomFlags, m, null, false,
										   useShortHBondLength, 0);
		 }
		 startIndexes.clear();
	  } while (l > 0);
   }

   static private void restoreRingCoordinates(MoleculeGraph m, int[] atomFlags, double[] savedRingCoord, boolean all)
   {
	  // n advances by 2 even for skipped atoms, so it always equals 2*i.
	  for (int i = 0, ac = m.getAtomCount(), n = 0; i < ac; i++, n += 2)
	  {
		 MolAtom a = m.getAtom(i);
		 int f = atomFlags[i];
		 if ((f & 1) == 0)
			continue;
		 if (all || (((f & 0x800) == 0) && (a.getZ() != 2.0)))
		 {
			a.setX(savedRingCoord[n]);
			a.setY(savedRingCoord[n + 1]);
		 }
	  }
   }

   static private void
   getBestCoordinates(IntVector startIndexes,
					  int p,
					  MoleculeGraph m,
					  int[] atomFlags,
					  int[][] ctab,
					  BondTable btab,
					  double[][] intang,
					  int[] fragID,
					  int[] bt,
					  double[][] bestArr,
					  double[][] bestIA,
					  boolean partialClean,
					  boolean shortenHbonds)
   {
	  int ac = m.getAtomCount();
	  int level = bt[0];
	  int btLimit = bt[2];
	  int stepLimit = bt[3];
	  int idx = startIndexes.get(p);
	  int[] an = ctab[idx];
	  int fromIdx = getOneFixedAtom(an, m);
	  if (fromIdx < 0)
		 System.err.println(" no fixed atom found for " + (idx + 1));
	  int poss = getNumberOfPossibilities(idx, atomFlags, fragID, an, m);
	  int possibilities = poss + 1;
	  int l = startIndexes.size();
	  BitSet fixedLigands = null;
	  // Tries poss+1 orientations at each start atom and recurses into the next one, enumerating
	  // every combination depth-first. After the last start atom it goes one level deeper until
	  // btLimit.
	  for (int i = 0; i < possibilities; i++)
	  {
		 if (i > 0)
			bt[5]++;

		 // The set is only collected on the first try, so the reset below always clears the same
		 // atoms.
		 if (fixedLigands == null)
		 {
			fixedLigands = new BitSet(ac);
			BitSet fixedBonds = new BitSet(m.getBondCount());
			setCoordinatesForLigands(idx, fromIdx, fixedLigands, fixedBonds, fragID, ctab, btab, intang,
									 atomFlags, m, shortenHbonds, debugLevel);
		 } else
			setCoordinatesForLigands(idx, fromIdx, null, null, fragID, ctab, btab, intang, atomFlags, m,
									 shortenHbonds, debugLevel);

		 if (p == l - 1)
		 {
			if (level == btLimit)
			{
			   storeCoordinates(m, intang, bestArr, bestIA, ctab, atomFlags, fragID, debugLevel, bt[5]);
			} else
			{
			   IntVector newStartIndexes = new IntVector();
			   locateNonfixedLigand(newStartIndexes, stepLimit, m, ctab, atomFlags, fragID,
									partialClean);
			   if (newStartIndexes.size() > 0)
			   {
				  bt[0]++;
				  getBestCoordinates(newStartIndexes, 0, m, atomFlags, ctab, btab, intang, fragID, bt,
									 bestArr, bestIA, partialClean, shortenHbonds);
				  // Level is restored so that sibling branches see the same depth.
				  bt[0]--;
			   } else
				  storeCoordinates(m, intang, bestArr, bestIA, ctab, atomFlags, fragID, debugLevel,
								   bt[5]);
			}
		 } else
			getBestCoordinates(startIndexes, p + 1, m, atomFlags, ctab, btab, intang, fragID, bt, bestArr,
							   bestIA, partialClean, shortenHbonds);
		 setFragmentTo(1.0, fixedLigands, m);
		 // Rotates the angle for the next try; the last try leaves it as it is.
		 if (i < possibilities - 1)
			changeInternalAngleAtFixed(idx, atomFlags, fragID, intang, ctab, btab, m);
	  }
   }

   static private void storeCoordinates(MoleculeGraph m, double[][] intang, double[][] bestArr, double[][] bestIA,
										 int[][] ctab, int[] atomFlags, int[] fragID, int Debug, int step)
   {
	  double sum = getDistanceSqSumms(m, atomFlags);
	  int ac = m.getAtomCount();
	  BitSet idSet = getTemporalFixSet(m, ctab, atomFlags, fragID, ac);

	  // Strictly lower sums win, so on a tie the earlier arrangement is kept.
	  if (sum < bestArr[0][0])
	  {
		 bestArr[0][0] = sum;
		 double[] coords = bestArr[1];
		 // The array is reused when it already holds 3 entries per atom.
		 if (coords == null || coords.length != 3 * ac)
			coords = new double[3 * ac];
		 storeCoordinatesInArray(m, idSet, coords);
		 bestArr[1] = coords;
		 copy(intang, bestIA);
		 if (Debug > 4)
		 {
			System.err.println("mol saved: bestcoord canidate" + step);
			saveMoleculeToFile(m, "bestcoord canidate \nstep " + step + " dss " + sum);
		 }
	  }
   }

   static private BitSet getTemporalFixSet(MoleculeGraph m, int[][] ctab, int[] atomFlags, int[] fragID, int ac)
   {
	  BitSet idSet = new BitSet(ac); // ac = atomCount
	  for (int i = 0; i < ac; i++)
	  {
		 if (m.getAtom(i).getZ() == 2.0)
		 {
			int id = fragID[i] & 0x0000ffff;
			// A z-2.0 ring atom whose fragment still has a non-fixed ring atom marks its whole
			// fragment, matched by the low 16 bits of fragID.
			if (!idSet.get(i) && (atomFlags[i] & 1) != 0)
			{
			   if (hasNonfixedRingAtom(i, id, ctab[i], atomFlags, fragID, m))
			   {
				  for (int j = 0; j < ac; j++)
				  {
					 if ((fragID[j] & 0x0000ffff) == id)
						idSet.set(j);
				  }
			   }
			}
		 }
	  }
	  return idSet;
   }

    // Functions ////////////////////////////////////////////////////////////
    
    /**
     * Saves the coordinates into an array. The z coordinate of a non fixed
     * atom contained in idSet is stored as 3.
     */
    private static void storeCoordinatesInArray (
            MoleculeGraph m, BitSet idSet, double[] coords) {
        // coords needs 3 entries per atom. A fixed atom keeps z 2, and other atoms in idSet are
        // marked with z 3.
        for (int k = 0; k < m.getAtomCount(); k++) {
            MolAtom a = m.getAtom(k);
            final int n = k * 3;
            coords[n] = a.getX();
            coords[n + 1] = a.getY();
            coords[n + 2] = ((a.getZ() != 2.) && idSet.get(k)) ? 3. : a.getZ();
        }
    }

    /**
     * Generates coordinates for non fixed ligands with backtracking algorithm
     */
    private static int generateCoordinatesBackTrack(IntVector startIndexes, int p,
        MoleculeGraph m, int[] atomFlags, int[][] ctab, BondTable btab,
        double[][] intang, int[] fragID, boolean partialClean,
        boolean shortenHbonds, int[] bt, BitSet usedAtoms,
        double coll_dist_sq
    ) {
        if (startIndexes.size() == 0) {
            return 0;
        }

        // bt is shared by the whole recursion. bt[0] is the current depth, bt[2] bounds it, bt[3]
        // bounds the product of states kept in bt[5], and bt[1] and bt[4] record levels. Return
        // codes: 0 done, 1 not successful, 3 error, 4 backtrack, 5 no available path.
        final int level = bt[0];
        final int levelAheadLimit = bt[2];
        final int stepLimit = bt[3];

        int sumPoss = bt[5];
        final int fixedAtom = startIndexes.get(p);

        final int[] an = ctab[fixedAtom];
        final int fromIdx = getOneFixedAtom(an, m);

        // Ligands are placed relative to a fixed neighbour. Without one, the error code 3 is
        // passed unchanged by every caller.
        if (fromIdx < 0) {
            if (errorLevel == 1) {
                System.err.println(" No from Idx found at level " + level + " fixed " + (fixedAtom + 1));
            }

            return 3; // error
        }

        int poss = getNumberOfPossibilities(fixedAtom, atomFlags, fragID, an, m);
        // Counts the current arrangement plus its poss alternatives. Retries continue while more
        // than one is left.
        int possibilities = poss + 1;

        // The product grows only on an atom's first visit. For example, sumPoss 6 with poss 2
        // gives 18.
        sumPoss = addToSumm(poss, fixedAtom, usedAtoms, sumPoss);
        
        if (usedAtoms != null) {
            usedAtoms.set(fixedAtom);
        }

        if (debugLevel > 1) {
            System.err.println("   At level " + level + " the number of possible state: " + sumPoss + "  actual Step " + bt[6]);
        }

        // While the state product is under the step limit, bt[4] is raised to one below the
        // current level.
        if ((sumPoss < bt[3])&& (level - 1 > bt[4])) {
            bt[4] = (level > 0) ? (level - 1) : 0;
        }
        bt[5] = sumPoss;

        if (debugLevel > 2) {
            System.err.println(" startindexes at level " + level + " : " + toString(startIndexes));
            System.err.println("   Start branch for " + (fixedAtom + 1) + " fixed " + (fromIdx + 1));
        }

        final boolean nonFixedTerminalLigand = isTheOnlyNonFixedLigandTerminal(m, an);

        // These sets are filled by the first placement only. Later placements pass null, so
        // collision checks keep judging the same ligands and bonds.
        BitSet fixedLigands = new BitSet (ctab.length);
        BitSet fixedBonds = new BitSet (m.getBondCount());

        setCoordinatesForLigands(fixedAtom, fromIdx, fixedLigands, fixedBonds,
                              fragID, ctab, btab, intang, atomFlags, m,
                              shortenHbonds, debugLevel);

        if (debugLevel > 4) {
            final String s = "fixed " + (fixedAtom + 1) + " level " + level + " poss " + possibilities;
            System.err.println("    Saving the molecule to save.mrv: " + s);
            saveMoleculeToFile(m, s, fixedAtom);
        }

        int
        o_assigned = 0;     /* result of the deeper search */

        boolean coincidence = false;

        while (true) {

            if (debugLevel > 2) {
                System.err.println("    Coordinate set, around atom  " + (fixedAtom + 1) +
                    " level " + level + " poss " + possibilities);
            }

            // The condition parses as (nonFixedTerminalLigand && possibilities > 1) ? ... : ...,
            // so the doubled squared distance applies only when the single non-fixed ligand is
            // terminal and alternatives remain.
            coincidence =
                checkCoincidence(fixedLigands, fixedBonds, fragID, m,
                                nonFixedTerminalLigand &&
                                   ((possibilities > 1)) ? (2 * coll_dist_sq) : coll_dist_sq);

            // try the other arrangements around the atom
            while (possibilities > 1 &&
                (((o_assigned != 0) || coincidence))) {
                if (debugLevel > 3) {
                    if (o_assigned != 0) {
                        System.err.println("       Return from not successful arrangement fixedIdx " + (fixedAtom + 1) +
                            " possibilities " + possibilities);
                    }
                    else if (coincidence) {
                        System.err.println("       Coincidence  fixedIdx " + (fixedAtom + 1) + " possibilities " + possibilities);
                    }
                }

                // Each retry changes the internal angle at the fixed atom and places the ligands
                // again, consuming one possibility.
                changeInternalAngleAtFixed(fixedAtom, atomFlags, fragID, intang, ctab, btab, fixedLigands, m);
                possibilities--;
                setCoordinatesForLigands(fixedAtom, fromIdx, null, null,
                                      fragID, ctab, btab, intang,
                                      atomFlags, m, shortenHbonds, debugLevel);

                if (debugLevel > 4) {
                    final String s = "fixed " + (fixedAtom + 1) + " level " + level + " poss " + possibilities;
                    System.err.println("    Saving the molecule to save.mrv: " + s);
                    saveMoleculeToFile(m, s, fixedAtom);
                }

                // Clears the deeper result so the new arrangement is judged by collision alone
                // until it is searched again.
                o_assigned = 0;
                coincidence =
                    checkCoincidence(fixedLigands, fixedBonds, fragID, m,
                                nonFixedTerminalLigand &&
                                   ((possibilities > 1)) ? (2 * coll_dist_sq) : coll_dist_sq);
            }

            // All alternatives at this atom are used up and the current one still collides or
            // failed deeper, so fall through to the failure return 1.
            if (((coincidence || (o_assigned != 0))) && (possibilities <= 1)) {
                break;
            }

            // First the next start atom of this list at the same level. Once the list is
            // exhausted, a fresh list is searched one level deeper, as long as that level stays
            // below levelAheadLimit.
            if (p + 1 < startIndexes.size()) {
                o_assigned = generateCoordinatesBackTrack(startIndexes, p + 1, m,
                        atomFlags, ctab, btab, intang, fragID, 
                        partialClean, shortenHbonds, bt, usedAtoms, coll_dist_sq);
            } else if ((bt[0] + 1) < levelAheadLimit) {
                if (debugLevel > 4) {
                    System.err.println("  new Startindexes ");
                    saveMoleculeToFile(m, "new startidxes " + (bt[0] + 1));
                }

                IntVector newStartIndexes = new IntVector ();
                locateNonfixedLigand(newStartIndexes, stepLimit, m, ctab, atomFlags,
                        fragID, partialClean);
                if (newStartIndexes.size() > 0) {
                    // The level is raised only around the nested call and restored afterwards, so
                    // later siblings see their own level.
                    bt[0]++;
                    o_assigned = generateCoordinatesBackTrack(newStartIndexes, 0, m,
                            atomFlags, ctab, btab, intang, fragID, 
                            partialClean, shortenHbonds, bt, usedAtoms, coll_dist_sq);
                    bt[0]--;
                }
            }
            else {
                // The depth limit is reached with no start atoms left, which counts as no
                // available path.
                return 5; // no available path
            }

            // A deeper backtrack (4), or a deeper failure (1) once the state product in bt[5]
            // exceeds the step limit, resets this fragment and passes 4 up. A deeper 1 under the
            // limit loops again, and the inner loop then tries the next arrangement here.
            if (o_assigned == 4 || ((o_assigned == 1) && bt[5] > bt[3])) {
                setFragmentTo(1., fixedLigands, m); // set z of the assigned fragment members to 1
                return 4;  // backtrack
            } else if (o_assigned == 5) {
                return 5; // no available path deeper in the tree
            } else if (o_assigned == 3) {
                return 3; // error
            } else if (o_assigned == 0) {
                return o_assigned;
            }
        }

        if (debugLevel > 3) {
            System.err.println("  not successfull arrangement starting from atom " + (fixedAtom + 1) + "  fromidx " + (fromIdx + 1));
        }

        setFragmentTo(1., fixedLigands,  m); // set z of the assigned fragment members to 1

        // Keeps the highest level at which an arrangement failed.
        bt[1] = (bt[1] < level) ? level : bt[1];

        return 1; // not successful
    }

    // Checks whether the only non fixed ligand is a terminal atom.
    private static boolean isTheOnlyNonFixedLigandTerminal(MoleculeGraph mol, int[] ligandIndexes) {
        // True only when exactly one ligand is not fixed and it has a single bond. All-fixed
        // ligands give false.
        int nonFixedLigands = 0;
        int nonFixedTerminalLigands = 0;

        for (int ligandIndex : ligandIndexes) {
            MolAtom ligand = mol.getAtom(ligandIndex);
            if (ligand.getZ() != 2.) { // fixed atoms have z = 2
                nonFixedLigands++;
                if (ligand.getBondCount() == 1) {
                    nonFixedTerminalLigands++;
                }
            }
        }


        return ((nonFixedLigands == 1) && (nonFixedTerminalLigands == 1));
    }

    // getNumberOfPossibilities begin ////////////////////////////////////////////

    /**
     * Return the internal angle possibilities that should be searched
     */
    private static int getNumberOfPossibilities(int idx, int[] atomFlags,
        int[] fragID, int[] an, MoleculeGraph m) {
        // Atoms with flag 0x40 get 0 or 1 alternative. For the others it is hypothetical edges
        // minus fixed ligands minus one, e.g. 4 edges with 1 fixed ligand gives 2.
        final int f = atomFlags[idx];
        final MolAtom a = m.getAtom(idx);
        int degeneratePlacementPossibilities = 0;

        if (((f) & 0x40) != 0) {
            int degenerateChainLigandsInSameFragment = 0;
            for (int ligand : an) {
                if (fragID[ligand] == fragID[idx]) {
                    if (((atomFlags[ligand]) & 2) != 0)  {
                        degenerateChainLigandsInSameFragment++;
                    }
                }
            }
            // One alternative only when every ligand but one is in the same fragment with flag 2.
            if (degenerateChainLigandsInSameFragment == ((an.length) - 1)) degeneratePlacementPossibilities = 1;
        }

        int poss = (((f) & 0x40) != 0) ?
            (degeneratePlacementPossibilities)
            : (getHypotheticalEdges(a) - fixedLigandCount(a) - 1);

        if (poss > 0) {
            final boolean hasFixedDB = hasFixedStereoDB(idx, an, atomFlags, fragID, m);
            // A fixed partner in the same stereo double bond system leaves no freedom for flag 8
            // atoms.
            if ((((f) & 8) != 0) &&
                (hasFixedDB)) {
                poss = 0;
            }
        }

        return poss < 0 ? 0 : poss;
    }

    /**
     * Checks whether a ligand belonging to the same stereo double bond
     * system as the atom is already fixed.
     *
     *  @param idx Atom index.
     */
    private static boolean hasFixedStereoDB(int idx, int[] an, int[] atomFlags,
        int[] fragID, MoleculeGraph m) {
        int f = atomFlags[idx];
        if (((f) & 0x400) != 0) {
            // The high 16 bits of fragID hold the stereo system id. Elsewhere the low 16 bits give
            // the fragment id.
            final int stereoID = fragID[idx] >> 16;
            for (int i = (an.length) - 1; i >= 0; i--) {
                final int l = an[i];
                final int stereoID_ligand = fragID[l] >> 16;
                if (stereoID == stereoID_ligand && m.getAtom(l).getZ() == 2.) {
                    return true;
                }
            }
        }
        return false;
    }

    // Multiplies the number of possible states, avoiding overflow.
    private static int addToSumm(int p, int idx, BitSet usedAtoms, int sumPoss) {
        
        // Atoms already in usedAtoms do not multiply again.
        if (!((idx >= 0) && usedAtoms.get(idx))) {
            // Saturates instead of overflowing. With p 2, any sumPoss of at least
            // Integer.MAX_VALUE / 3 becomes Integer.MAX_VALUE.
            if (sumPoss < (Integer.MAX_VALUE / (p + 1))) {
                sumPoss *= (p < 0) ? 1 : (p + 1);
            }
            else {
                sumPoss = Integer.MAX_VALUE;
            }
        }
        return sumPoss;
    }

    /**
     * Fixes the start system: the largest organometallic ring, ring system
     * or fragment.
     */
    private void fixStartSystem(
        MoleculeGraph m, int[] atomFlags, int debugLevel
    ) {

        // The start system is chosen by priority: largest organometallic ring system (0x4000),
        // then ring system (flag 1), then any fragment, sized by the low 16 bits of fragID.
        int organoMetRingID = 0;
        int largestOrganoMetRingAtC = 0;
        int largestRingId = 0;
        int largestRingAtCount = 0;
        int largestId = 0;
        int largestAtCount = 0;

        int id;
        // Indexed by low 16-bit fragment ids and sized from the last fragID entry.
        int[] IDCount = new int[fragID[(fragID.length) - 1]];
        for (int i = (atomFlags.length) - 1; i >= 0; i--) {
            id = fragID[i] & 0xffff;
            // Id 0 gets -1 so it never wins. The running count reaches the fragment's full size at
            // its last atom.
            final int c = (id > 0) ? (++(IDCount[id])) : -1;

            if (((atomFlags[i]) & 0x4000) != 0) {
                if (largestOrganoMetRingAtC < c) {
                    largestOrganoMetRingAtC = c;
                    organoMetRingID = id;
                }
            } else if (((atomFlags[i]) & 1) != 0) {
                if (largestRingAtCount < c) {
                    largestRingAtCount = c;
                    largestRingId = id;
                }
            } else if (largestAtCount < c) {
                largestAtCount = c;
                largestId = id;
            }
        }

        id =
            (largestOrganoMetRingAtC > 1) ?
            organoMetRingID :
            ((largestRingAtCount > 1) ? largestRingId : largestId);

        final int count =
            (largestOrganoMetRingAtC > 1) ?
            largestOrganoMetRingAtC :
            ((largestRingAtCount > 1) ? largestRingAtCount : largestAtCount);

        // no fragment with at least two atoms
        id = (count < 2) ? -1 : id;

        if (debugLevel > 3) {
            System.err.println("fixStartSystem id " + id + " atomcount " + count);
        }

        // Without a multi-atom ring system, one atom goes to the origin and its first neighbour in
        // the fragment goes along x at bond length. Coordinates then grow from the internal angles
        // in both directions.
        if ((largestOrganoMetRingAtC <= 1) && (largestRingAtCount <= 1)) { // no ring system with more than one atom

            //find one atom and assign the initial coordinates

            int
            c1 = 0, c2 = 0;
            boolean fixed = false;
            for (int i = (ctab.length) - 1; i >= 0; i--) {
                if (id == -1 || ((fragID[i] & 0xffff) == id)) {
                    c1 = i;
                    MolAtom a = m.getAtom(i);
                    a.setXYZ(0, 0, 2.);
                    if (debugLevel > 7) {
                        System.err.println(" start fixed  " + (i + 1));
                    }
                    int[] an = ctab[i];
                    for (int j = (an.length) - 1; j >= 0; j--) {
                        final int idx = an[j];
                        if (id == -1 || ((fragID[idx] & 0xffff) == id)) {
                            c2 = idx;
                            a = m.getAtom(idx);
                            MolBond b = m.getBond(btab.getBondIndex(i, idx));
                            final double l = getDesiredBondLength(b, useShortHBondLength);
                            a.setXYZ(l, 0, 2.);
                            fixed = true;
                            if (debugLevel > 7) {
                                System.err.println(" start fixed  " + (idx + 1));
                            }

                            break;
                        }
                    }
                    break;
                }
                if (fixed) {
                    break;
                }
            }

            // Id -1 means no fragment has two atoms, so only the placed atoms stay fixed.
            if (id >= 0) {
                setCoordsFromIntangRecursively(c1, c2, id , ctab, btab, intang, fragID, atomFlags, m, null, true, useShortHBondLength, debugLevel);
                setCoordsFromIntangRecursively(c2, c1, id , ctab, btab, intang, fragID, atomFlags, m, null, true, useShortHBondLength, debugLevel);
            }
        } // if there is no bigger ring
        else {
            // A ring system keeps its current x and y and is only marked fixed.
            for (int i = (ctab.length) - 1; i >= 0; i--) {
                if ((fragID[i] & 0xffff) == id) {
                    MolAtom a = m.getAtom(i);
                    a.setZ(2.);
                    if (debugLevel > 7) {
                        System.err.println(" start fixed  " + (i + 1) + " x " + a.getX() + " " + a.getY());
                    }
                }
            }
        }
    }

    /**
     * Set all previously fixed atom Z
     */
    private void fixFixedSystems(MoleculeGraph m, int[] atomFlags) {
        // Atoms flagged 0x200 become fixed, together with their whole fragment when they also
        // carry ring flag 1.
        for (int i = (ctab.length) - 1; i >= 0; i--) {
            if (((atomFlags[i]) & 0x200) != 0) {
                if (((atomFlags[i]) & 1) != 0) {
                    final int fid = fragID[i] & 0xffff;
                    fixFragment(fid, fragID, atomFlags, m);
                }
                m.getAtom(i).setZ(2.);
            }
        }

        // At least two fixed atoms are ensured. If none is fixed, atom 0 goes to the origin. This
        // relies on the fixed atom having at least one bond.
        if (getFixedAtomCount(m) < 2) {
            int fixedIdx = getFixedIdx(m);
            if (fixedIdx < 0) {
                MolAtom a = m.getAtom(0);
                a.setXYZ(0., 0., 2.);
                fixedIdx = 0;
            }
            // naive positioning of ligands
            final MolAtom ac = m.getAtom(fixedIdx);
            final MolBond b = ac.getBond(0);
            final int[] an = ctab[fixedIdx];
            final int idx = an[0];
            final MolAtom a = m.getAtom(idx);
            final double l = getDesiredBondLength(b, useShortHBondLength);
            a.setXYZ((ac.getX()) + l, ac.getY(), 2.);
        }
    }

    // POSTPROCESSING
    private boolean postProcess(
        MoleculeGraph m, int[] atomFlags,
        int[][] d, int[][] pred, int fixedC
    ) {
        if (debugLevel > 3) {
            System.err.println("POSTPROCESSSING ");
        }

        final int ac = m.getAtomCount();
        int n = 0;
        double[] fixedc = null;

        // Saves the x and y of atoms with z 2 in atom order. fixedC must equal their count to fit
        // the array.
        if (fixedC > 0) {
            fixedc = new double [2 * fixedC];
            for (int i = 0; i < ac; i++) {
                final MolAtom a = m.getAtom(i);
                if (a.getZ() == 2.) {
                    fixedc[n++] = a.getX();
                    fixedc[n++] = a.getY();
                }
            }
        }

        int step_limit = 20;
        n = 0;
        int[] path = null;

        final double coll_dist_sq = 0.2635111111111111;

        // n reaches step_limit only when collisions remain after 19 angle changes.
        while (((path =
            hasCoincidence(m, atomFlags, d, pred, fragID, coll_dist_sq))!= null) &&
          (++n) < step_limit) {
            if (debugLevel > 2) {
                System.err.println("     Collision at :" + (path[0] + 1) + " " + (path[(path.length) - 1] + 1));
            }

            if (debugLevel > 4) {
                System.err.print("     Shortest path atom indexes :");
                for (int i = (path.length) - 1; i >= 0; i--) {
                    final int idx = path[i];
                    System.err.print(" " + (idx + 1));
                }
                System.err.println();
                saveMoleculeToFile(m, "postProcess");
            }

            postprocessToAvoidCollision(m, atomFlags, ctab, btab, intang, path, debugLevel);
        }

        if (n >= step_limit) {
            if (debugLevel > 2) {
                System.err.println("     Optimize in postprocess");
            }
            n = 0;
            // restore the coordinates of the fixed atoms
            for (int i = 0; i < ac && fixedC > 0; i++) {
                final MolAtom a = m.getAtom(i);
                if (a.getZ() == 2.) {
                    a.setX(fixedc[n++]);
                    a.setY(fixedc[n++]);
                }
            }

            //optimize molecule
            optimizeMolecule(m, atomFlags, opt, 11, 1, debugLevel);
            if (!coordinatesNot0D(m, true)) {
                if (debugLevel > 2) {
                    System.err.println("     Optimization was not successfull");
                }
                return false;
            }
        }

        // Fixed ring atoms that still have non-fixed ring atoms get their ring reshaped from the
        // internal angles.
        for (int i = 0; i < ac; i++) {
            if (m.getAtom(i).getZ() == 2.) {
                final int f = atomFlags[i];
                final int fid = fragID[i] & 0xffff;
                if (
                    (((f) & 1) != 0) &&
                    hasNonfixedRingAtom(i, fid, ctab[i], atomFlags, fragID, m)
                ) {
                    tranformRingAccordingToIntang(i, fid, ctab, btab, intang, fragID, m, useShortHBondLength);
                }
            }
        }

        return true;
    }

    // Changes an internal angle on the shortest path between colliding atoms
    private static boolean postprocessToAvoidCollision(
        MoleculeGraph m,
        int[] atomFlags, int[][] ctab, BondTable btab, double[][] intang, 
        int[] shortestPath, int Debug
    ) {
        int idx_inPath = 0;

        final int l = shortestPath.length;

        // Fewer than three atoms give no internal angle to change.
        if (l < 3) {
            return false;
        }

        int i1 = -1, i2 = -1, i3 = -1;

        // An end atom that was not fixed earlier and has flag 4 is preferred, with the angle taken
        // at its path neighbour. idx_inPath stays 0 here, so the change below is applied.
        if (
            (((atomFlags[shortestPath[0]]) & (0x200)) == 0) &&
            (((atomFlags[shortestPath[0]]) & 4) != 0)
        ) {
            i1 = shortestPath[2];
            i2 = shortestPath[1];
            i3 = shortestPath[0];
        } else if (
            (((atomFlags[shortestPath[l - 1]]) & (0x200)) == 0) &&
            (((atomFlags[shortestPath[l - 1]]) & 4) != 0)
        ) {
            i1 = shortestPath[l - 3];
            i2 = shortestPath[l - 2];
            i3 = shortestPath[l - 1];
        } else {
            idx_inPath = locateUsableMiddle(shortestPath, atomFlags);

            if (idx_inPath != -1) {
                i2 = shortestPath[idx_inPath];

                // The angle vertex is oriented so that the i3 side holds no previously fixed
                // (0x200) atom. If both sides hold one, no angle is changed.
                if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, 1, atomFlags)) {
                    i1 = shortestPath[idx_inPath - 1];
                    i3 = shortestPath[idx_inPath + 1];
                } else if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, -1, atomFlags)) {
                    i3 = shortestPath[idx_inPath - 1];
                    i1 = shortestPath[idx_inPath + 1];
                } else {
                    idx_inPath = -1;
                }
            }
        }

        if (idx_inPath != -1) {
            if (Debug > 4) {
                System.err.println("\tInternal angle change: " + (i1 + 1) + "-" + (i2 + 1) + "-" + (i3 + 1));
            }

            final double fi = 0.3141592653589793; // 18 degrees

            final MolAtom cA = m.getAtom(i2);
            intangChange(i1, i2, i3, cA, fi, ctab, btab, intang, m);
            return true;
        } else {
            return false;
        }
    }

    // Returns the path index of a usable atom, searching outwards from the middle of the path, or -1
    private static int locateUsableMiddle(int[] path, int[] atomFlags) {
        // Candidates are visited outward from the middle. For length 7 the order is 3, 2, 4, 1, 5.
        // The scan stops at the first endpoint reached, so path ends are never returned.
        final int mid = path.length / 2;
        int n = 0;
        boolean p = true;

        for (int i = mid; i > 0 && i < (path.length) - 1;) {
            int idx = path[i];
            final int f = atomFlags[idx];

            // The atom counts as linear chain only when it and both path neighbours carry flag 2.
            final boolean chain =
                (((atomFlags[path[i + 1]]) &
                     (f) &
                     (atomFlags[path[i - 1]])) &
                  (2)) != 0;

            // && binds tighter than ||, so flag 8 makes the atom usable only when flag 0x400 is
            // absent.
            if (
                (((f) & 0x20) != 0) ||
                (((f) & 0x10) != 0) ||
                (((f) & 6) == 6) ||
                (((f) & 0x80) != 0) ||
                (((f) & 8) != 0) && (((f) & 0x400) == 0) ||
                !chain // if the atom is not connected linearly 
            ) {
                return i;
            }

            if (p) {
                n++;
                i = mid - n;
            } else {
                i = mid + n;
            }
            p = !p;
        }

        return -1;
    }

    // Check if there is on the path previously fixed atom
    private static boolean hasPreviouslyFixedAtom(
      int[] p, int s, int d, int[] atomFlags
    ) {
        // Walks from the atom after s in direction d (1 toward the end, -1 toward the start). s
        // itself is not checked.
        final int l = p.length;
        for (int i = s + d; i >= 0 && i < l; i += d) {
            final int idx = p[i];
            if (((atomFlags[idx]) & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places ring fragment id around idx using the stored angles to a fixed neighbour.
     */
    private static void tranformRingAccordingToIntang(int idx, int id, int[][] ctab, BondTable btab, double[][] intang, int[] fragID, MoleculeGraph m, boolean shortenHbonds) {
        int[] an = ctab[idx];
        int fromIdx = -1;
        int trf1 = -1;
        int trf2 = -1;
        // find one fixed neighbour and two neighbours belonging to the ring fragment
        for (int i = an.length - 1; i >= 0 && (fromIdx < 0 || trf2 < 0); --i) {
            int lig = an[i];
            if (m.getAtom(lig).getZ() == 2.0) {
                fromIdx = lig;
                continue;
            }
            // The loop stops once a fixed neighbour and a second fragment neighbour have been
            // found.
            if ((fragID[lig] & 0xFFFF) != id) continue;
            if (trf1 == -1) {
                trf1 = lig;
                continue;
            }
            trf2 = lig;
        }
        if (fromIdx != -1 && trf1 != -1 && trf2 != -1) {
            int b1 = btab.getBondIndex(idx, fromIdx);
            int b2 = btab.getBondIndex(idx, trf1);
            int b3 = btab.getBondIndex(idx, trf2);
            double fi = intang[b1][b2];
            CTransform3D T = new CTransform3D();
            MolAtom ao = m.getAtom(fromIdx);
            MolAtom ac = m.getAtom(idx);
            MolAtom a_trf1 = m.getAtom(trf1);
            double l = Clean2D.getDesiredBondLength(m.getBond(b2), shortenHbonds);
            double dx = ao.getX() - ac.getX();
            double dy = ao.getY() - ac.getY();
            double c = Math.cos(fi);
            double s = Math.sin(fi);
            // Rotates (dx, dy) counterclockwise by fi; for (1, 0) and fi = pi/2 it gives (0, 1).
            // dn equals the length of (dx, dy), so fromIdx must not lie on idx.
            double dxn = c * dx - s * dy;
            double dyn = c * dy + s * dx;
            double dn = Math.sqrt(dxn * dxn + dyn * dyn);
            // After this translation trf1 sits at distance l from idx, at angle intang[b1][b2]
            // from the idx-fromIdx bond. The fragment moves rigidly.
            T.setTranslation(ac.getX() + dxn / dn * l - a_trf1.getX(), ac.getY() + dyn / dn * l - a_trf1.getY(), 0.0);
            Clean2D.transformNonfixedFrag(T, id, fragID, m);
            l = Clean2D.getDesiredBondLength(m.getBond(b3), shortenHbonds);
            fi = intang[b1][b3];
            c = Math.cos(fi);
            s = Math.sin(fi);
            dxn = c * dx - s * dy;
            dyn = c * dy + s * dx;
            dn = Math.sqrt(dxn * dxn + dyn * dyn);
            DPoint3 loc_2 = new DPoint3(ac.getX() + dxn / dn * l, ac.getY() + dyn / dn * l, 0.0);
            T.setIdentity();
            DPoint3 o = a_trf1.getLocation();
            DPoint3 p_trf2 = m.getAtom(trf2).getLocation();
            double phi = o.angle2D(loc_2.x, loc_2.y);
            double phi_orig = o.angle2D(p_trf2.x, p_trf2.y);
            // The rotation is centred on the moved trf1, so trf1 stays where it was put and only
            // the direction to trf2 is corrected.
            T.setRotation(0.0, 0.0, 1.0, phi - phi_orig);
            T.setRotationCenter(o);
            Clean2D.transformNonfixedFrag(T, id, fragID, m);
            return;
        }
        // With no fixed neighbour or fewer than two fragment neighbours nothing moves. The message
        // is printed only at errorLevel 1.
        if (errorLevel == 1) {
            System.err.println("Error in ringtransformation");
        }
    }

    private static void intangChange(int i1, int i2, int i3, MolAtom a2, double fi_0, int[][] ctab, BondTable btab, double[][] intang, MoleculeGraph m) {
        int[] an = ctab[i2];
        int b0 = btab.getBondIndex(i1, i2);
        int b1 = btab.getBondIndex(i2, i3);
        double phi_orig = intang[b0][b1];
        int l = an.length;
        int ref = Clean2D.indexOf(an, i1);
        for (int i = 1; i < l; ++i) {
            double fi;
            int lig = an[(ref + i) % l];
            int b = btab.getBondIndex(i2, lig);
            if (lig == i3) {
                fi = intang[b0][b];
                fi = Clean2D.convertToPos(fi);
                // The bond to i3 gets the full fi_0 and every other ligand gets fi_0/(l-1); with
                // three ligands and fi_0 = 0.3 that is 0.3 and 0.15. Angles below pi are increased
                // and the rest decreased.
                fi = fi < 3.141592653589793 ? fi + fi_0 : fi - fi_0;
            } else {
                fi = intang[b0][b];
                fi = Clean2D.convertToPos(fi);
                fi = fi < 3.141592653589793 ? fi + fi_0 / (double)(l - 1) : fi - fi_0 / (double)(l - 1);
            }
            intang[b0][b] = fi;
            // intang stays antisymmetric: the reverse bond pair holds the negated angle.
            intang[b][b0] = -fi;
        }
        Clean2D.resolveIntAngFromReference(i1, i2, btab, an, intang);
        double phi = intang[b0][b1];
        CTransform3D R = new CTransform3D();
        R.setRotation(0.0, 0.0, 1.0, phi - phi_orig);
        DPoint3 o = a2.getLocation();
        R.setRotationCenter(o);
        int ac = m.getAtomCount();
        BitSet needToTransform = new BitSet(ac);
        // Marking i2 first stops the search from crossing back through the centre, so only atoms
        // reached from i3 without passing i2 are selected. i2 is cleared afterwards because it is
        // the rotation centre.
        needToTransform.set(i2);
        needToTransform.set(i3);
        Clean2D.recursiveSelectAtomToTransformation(i3, ctab, needToTransform);
        needToTransform.clear(i2);
        for (int i = needToTransform.nextSetBit(0); i >= 0; i = needToTransform.nextSetBit(i + 1)) {
            MolAtom a = m.getAtom(i);
            // Only atoms already at z = 2.0 are rotated here.
            if (a.getZ() != 2.0) continue;
            a.transform(R, false);
        }
    }

    /**
     * Depth-first search; an atom is marked before its neighbours are visited, so each atom is
     * entered once and set bits act as barriers. Recursion depth grows with the longest path.
     */
    private static void recursiveSelectAtomToTransformation(int idx, int[][] ctab, BitSet needToTransform) {
        needToTransform.set(idx);
        for (int i = ctab[idx].length - 1; i >= 0; --i) {
            int lig = ctab[idx][i];
            if (!needToTransform.get(lig)) {
                recursiveSelectAtomToTransformation(lig, ctab, needToTransform);
            }
        }
    }

    private static void setCoordsFromIntangRecursively(int c, int prev, int id, int[][] ctab, BondTable btab, double[][] intang, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet fixed, boolean recursive, boolean shortenHBonds, int Debug) {
        int b0 = btab.getBondIndex(c, prev);
        MolAtom cAtom = m.getAtom(c);
        int[] an = ctab[c];
        for (int i = an.length - 1; i >= 0; --i) {
            int idx = an[i];
            MolAtom a = m.getAtom(idx);
            int fID = fragID[idx] & 0xFFFF;
            // Skips the atom it came from, atoms already at z = 2.0 and, when id is non-negative,
            // atoms of other fragments.
            if (idx == prev || a.getZ() == 2.0 || id >= 0 && fID != id) continue;
            int b1 = btab.getBondIndex(c, idx);
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];
            // Ring atoms (flag bit 1) are placed together with their whole fragment only when id
            // is positive; with id 0 they go through setXY like any other atom.
            if (id > 0 && (f & 1) != 0) {
                boolean fixall = recursive || (f & 0x8C) == 0;
                if (Debug > 6) {
                    System.err.println(" ringatom " + (idx + 1) + " all " + fixall + "  " + (prev + 1) + "-" + (c + 1) + "-" + (idx + 1));
                }
                Clean2D.attachRingsWithId(c, prev, idx, b0, b1, fi, id, fragID, fixall, ctab, btab, intang, atomFlags, m, fixed, shortenHBonds);
                if (Debug <= 6) continue;
                System.err.println(" atom " + (idx + 1) + " fixed");
                continue;
            }
            if (fixed != null) {
                fixed.set(idx);
            }
            Clean2D.setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, shortenHBonds, Debug);
            if (Debug > 6) {
                System.err.println(" atom " + (idx + 1) + " fixed recursive " + (recursive || (f & 0x8C) == 0));
            }
            // The first call descends only into atoms without any 0x8C flag bit; deeper calls pass
            // recursive = true and descend everywhere.
            if (!recursive && (f & 0x8C) != 0) continue;
            Clean2D.setCoordsFromIntangRecursively(idx, c, id, ctab, btab, intang, fragID, atomFlags, m, fixed, true, shortenHBonds, Debug);
        }
    }

    private static void printSiCoord(MoleculeGraph m, Object marker) {
        int i = 0;
        // Prints only the first silicon atom (atomic number 14) with its index, or nothing if
        // there is none.
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == 14) {
                System.err.printf("Si [%s]: %s  ; %s%n", i, a.getLocation(), marker);
                break;
            }
            ++i;
        }
    }

    private static void setCoordsForLigands(int c, int prev, int[][] ctab, BondTable btab, double[][] intang, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet fixed, boolean shortenHbonds, int Debug) {
        MolAtom a;
        int[] an;
        MolAtom cAtom = m.getAtom(c);
        int b0 = btab.getBondIndex(c, prev);
        for (int i = (an = ctab[c]).length - 1; i >= 0; --i) {
            int idx = an[i];
            a = m.getAtom(idx);
            if (a.getZ() == 2.0) continue;
            int b1 = btab.getBondIndex(c, idx);
            MolBond b = m.getBond(b1);
            double fi = intang[b0][b1];
            int f = atomFlags[idx];
            // idx is recorded in fixed before either branch, ring atom or not.
            if (fixed != null) {
                fixed.set(idx);
            }
            if ((f & 1) != 0) {
                int fID = fragID[idx] & 0xFFFF;
                // fixall is false here, so of the ring fragment only idx itself becomes fixed.
                Clean2D.attachRingsWithId(c, prev, idx, b0, b1, fi, fID, fragID, false, ctab, btab, intang, atomFlags, m, fixed, shortenHbonds);
                if (Debug <= 6) continue;
                System.err.println(" ring with id " + fID + " fixed ");
                continue;
            }
            Clean2D.setXY(m, m.getAtom(prev), cAtom, m.getAtom(idx), b, fi, true, shortenHbonds, Debug);
            if (Debug <= 6) continue;
            System.err.println(" atom " + (idx + 1) + " fixed ");
        }
    }

    private static void setCoordinatesForLigands(int idx, int from, BitSet fixedA, BitSet fixedB, int[] fragID, int[][] ctab, BondTable btab, double[][] intang, int[] atomFlags, MoleculeGraph m, boolean shortenHbonds, int Debug) {
        int fid = fragID[idx] & 0xFFFF;
        if (Debug > 6) {
            System.err.println("setCoordinatesForLigands " + (idx + 1) + " Fragment set " + fid);
        }
        int f = atomFlags[idx];
        int[] an = ctab[idx];
        // A ring atom whose fragment still has unplaced ring atoms gets the whole fragment set at
        // once. Otherwise placement spreads through the fragment from idx.
        if ((f & 1) != 0 && Clean2D.hasNonfixedRingAtom(idx, fid, an, atomFlags, fragID, m)) {
            Clean2D.setFragmentTo(2.0, fid, fragID, atomFlags, m, fixedA);
            if (Debug > 6) {
                System.err.println("atom " + (idx + 1) + " Fragment set " + fid);
            }
        } else {
            Clean2D.setCoordsFromIntangRecursively(idx, from, fid, ctab, btab, intang, fragID, atomFlags, m, fixedA, false, shortenHbonds, Debug);
        }
        Clean2D.setCoordsForLigands(idx, from, ctab, btab, intang, fragID, atomFlags, m, fixedA, shortenHbonds, Debug);
        if (fixedB != null) {
            // idx is added only while collecting bonds, so bonds from idx to the atoms fixed above
            // land in fixedB. It is removed from fixedA afterwards.
            fixedA.set(idx);
            Clean2D.generateBondSetFromAtomSet(fixedA, fixedB, m, ctab, btab);
            fixedA.clear(idx);
        }
    }

    /**
     * Sets in sB every bond whose two atoms are both in sA. Each such bond is seen from both ends,
     * which sets the same bit twice.
     */
    private static void generateBondSetFromAtomSet(BitSet sA, BitSet sB, MoleculeGraph m, int[][] ctab, BondTable btab) {
        for (int i = sA.nextSetBit(0); i >= 0; i = sA.nextSetBit(i + 1)) {
            int[] an = ctab[i];
            for (int j = 0; j < an.length; ++j) {
                int k = an[j];
                if (!sA.get(k)) continue;
                int bidx = btab.getBondIndex(i, k);
                sB.set(bidx);
            }
        }
    }

    /**
     * Moves the whole fragment id so that next lands at the desired bond length from center, at
     * angle fi from the center-prev bond. It then turns the fragment about next so the angle
     * between bond b1 and next's in-fragment bond equals intang[b1][b2].
     */
    private static void attachRingsWithId(int center, int prev, int next, int b0, int b1, double fi, int id, int[] fragID, boolean fixall, int[][] ctab, BondTable btab, double[][] intang, int[] atomFlags, MoleculeGraph m, BitSet fixed, boolean shortenHbonds) {
        MolAtom a;
        int[] ct;
        CTransform3D T = new CTransform3D();
        MolBond attachBond = m.getBond(b1);
        double bl = Clean2D.getDesiredBondLength(attachBond, shortenHbonds);
        MolAtom ao = m.getAtom(prev);
        MolAtom ac = m.getAtom(center);
        MolAtom an = m.getAtom(next);
        double dx = ao.getX() - ac.getX();
        double dy = ao.getY() - ac.getY();
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        double dxn = c * dx - s * dy;
        double dyn = c * dy + s * dx;
        double dn = Math.sqrt(dxn * dxn + dyn * dyn);
        T.setTranslation(ac.getX() + dxn / dn * bl - an.getX(), ac.getY() + dyn / dn * bl - an.getY(), 0.0);
        CTransform3D R = new CTransform3D();
        MolAtom nexta = m.getAtom(next);
        int lig = 0;
        // Takes the first neighbour of next, scanning from the end, whose fragment is id. If none
        // matches, lig is left as ct[0], or 0 when next has no neighbours.
        for (int i = (ct = ctab[next]).length - 1; i >= 0; --i) {
            lig = ct[i];
            int fID = fragID[lig] & 0xFFFF;
            if (fID == id) break;
        }
        int b2 = btab.getBondIndex(next, lig);
        DPoint3 nextp = nexta.getLocation();
        DPoint3 ligp = m.getAtom(lig).getLocation();
        DPoint3 acp = ac.getLocation();
        // This is measured before next is moved; the translation does not change this direction.
        double nextLigPhi = nextp.angle2D(ligp.x, ligp.y);
        T.transform(nextp);
        double nextCenterPhi = nextp.angle2D(acp.x, acp.y);
        // delta is the current angle at next between lig and center, so rotating by intang[b1][b2]
        // - delta gives the stored angle.
        double delta = nextLigPhi - nextCenterPhi;
        double psi = intang[b1][b2] - delta;
        R.setRotation(0.0, 0.0, 1.0, psi);
        // The centre is next's position taken before any atom is transformed.
        R.setRotationCenter(nexta.getLocation());
        T.mul(R);
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            int fID = fragID[i] & 0xFFFF;
            if (fID != id) continue;
            a = m.getAtom(i);
            a.transform(T, false);
            // Every fragment atom gets flag 0x800, but unless fixall is set only next itself is
            // marked fixed and given z = 2.0.
            atomFlags[i] = atomFlags[i] | 0x800;
            if (!fixall && next != i) continue;
            if (fixed != null) {
                fixed.set(i);
            }
            a.setZ(2.0);
        }
    }

    private static int[] storeStereoInFlags(MoleculeGraph m, int[][] cssr, BondTable btab, boolean d2, boolean partialClean, boolean hAdded) {
        // Parities go into the low three atom flag bits (mask 7): from getParity for 3D molecules
        // and from getLocalParity otherwise. A non-positive parity clears them.
        if (!hAdded) {
            int ac = m.getAtomCount();
            int[] p = new int[ac];
            int pl = p.length;
            int dim = m.getDim();
            for (int i = 0; i < pl; ++i) {
                if (dim == 3) {
                    p[i] = m.getParity(i);
                    continue;
                }
                p[i] = m.getLocalParity(i);
            }
            for (int i = 0; i < ac; ++i) {
                MolAtom a = m.getAtom(i);
                if (p[i] > 0) {
                    a.setFlags(p[i], 7);
                    continue;
                }
                a.setFlags(0, 7);
            }
        }
        int bondCount = m.getBondCount();
        int[] bondFlags = new int[bondCount];
        if (d2) {
            for (int i = 0; i < bondCount; ++i) {
                int s = 0;
                MolBond b = m.getBond(i);
                // Only double bonds are examined whose flags do not have both 0xC0 bits set and
                // whose two atoms each have another bond.
                if ((b.getFlags() & 0xC0) != 192 && b.getType() == 2) {
                    MolAtom n2 = b.getAtom1();
                    MolAtom n3 = b.getAtom2();
                    if (n2.getBondCount() > 1 && n3.getBondCount() > 1) {
                        MolAtom a1 = null;
                        MolAtom a4 = null;
                        // For a partial clean the reference ligands must be fixed atoms (z = 2.0),
                        // and the stereo is read from their present 2D positions. Without both
                        // ligands no flags are set.
                        if (partialClean) {
                            for (int j = n2.getBondCount() - 1; j >= 0 && a1 == null; --j) {
                                MolAtom a = n2.getLigand(j);
                                if (a == n3 || a.getZ() != 2.0) continue;
                                a1 = a;
                            }
                            if (a1 != null) {
                                for (int j = n3.getBondCount() - 1; j >= 0 && a4 == null; --j) {
                                    MolAtom a = n3.getLigand(j);
                                    if (a == n2 || a.getZ() != 2.0) continue;
                                    a4 = a;
                                }
                            }
                            if (a1 != null && a4 != null) {
                                MolAtom a2 = n2;
                                MolAtom a3 = n3;
                                double[][] c = new double[][]{{a1.getX(), a1.getY()}, {a2.getX(), a2.getY()}, {a3.getX(), a3.getY()}, {a4.getX(), a4.getY()}};
                                s = Clean2D.getStereo2(c[0], c[1], c[2], c[3]);
                            }
                        } else {
                            a1 = b.getCTAtom1();
                            a4 = b.getCTAtom4();
                            s = m.getStereo2(b, a1, a4);
                        }
                        // A value of 512 leaves the bond flags untouched.
                        if (s != 512) {
                            b.setStereo2Flags(a1, a4, s);
                        }
                    }
                }
                // Snapshot of the flags after the update, taken before small-ring bonds are
                // cleared.
                bondFlags[i] = b.getFlags();
            }
        } else {
            for (int i = 0; i < bondCount; ++i) {
                MolAtom a4;
                MolAtom a1;
                int s = 0;
                MolBond b = m.getBond(i);
                if (b.getType() == 2) {
                    if ((a1 = b.getCTAtom1()) != null && (a4 = b.getCTAtom4()) != null) {
                        s = m.getStereo2(b, a1, a4);
                        // Bits 0x1C0 (448) are rewritten only when the computed value has both
                        // 0xC0 bits set or is zero. They are cleared if the two atoms cannot be
                        // cis/trans.
                        if ((s & 0xC0) == 192 || s == 0) {
                            if (!m.canBeCT(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()))) {
                                b.setFlags(0, 448);
                            } else {
                                b.setFlags(s, 448);
                            }
                        }
                    } else {
                        b.setFlags(0, 448);
                    }
                }
                bondFlags[i] = b.getFlags();
            }
        }
        // bonds in small rings cannot carry cis/trans information
        for (int i = 0; i < cssr.length; ++i) {
            int[] r = cssr[i];
            int l = r.length;
            // Rings of eight or more atoms keep their flags.
            if (l >= 8) continue;
            for (int j = l - 1; j >= 0; --j) {
                int h = r[j];
                int n = r[(j + 1) % l];
                int bn = btab.getBondIndex(h, n);
                MolBond b = m.getBond(bn);
                // This runs after bondFlags was filled, so the returned array still holds the
                // cis/trans bits cleared here. The modulo includes the closing bond r[l-1]-r[0].
                b.setFlags(0, 448);
            }
        }
        return bondFlags;
    }

    /**
     * Overwrites all flags of the first bf.length bonds; a null array does nothing.
     */
    private static void setBondFlags(int[] bf, MoleculeGraph m) {
        if (bf == null) {
            return;
        }
        int l = bf.length;
        for (int i = 0; i < l; ++i) {
            MolBond b = m.getBond(i);
            b.setFlags(bf[i]);
        }
    }

    private static void writeCoordsandBonds(MolAtom[] atoms, MolBond[] bonds, MoleculeGraph m) {
        // Atoms map to the graph union by position: atoms[i] goes to to.getAtom(i).
        MoleculeGraph to = m.getGraphUnion();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            MolAtom atomToCoord = to.getAtom(i);
            atomToCoord.setLocation(a.getLocation());
        }
        // Bond flags are copied only when both sides have the same bond count, because bonds are
        // matched by index.
        if (to.getBondCount() == bonds.length) {
            for (int i = 0; i < to.getBondCount(); ++i) {
                MolBond b = bonds[i];
                int f = b.getFlags() & 0x30;
                MolBond tob = to.getBond(i);
                // The bond is turned first so that the copied 0x30 bits apply with the same first
                // atom as in b.
                Clean2D.swapBondIfNeeded(atoms, to, b, tob);
                tob.setFlags(f, 48);
                if (b.getType() != 2) continue;
                tob = to.getBond(i);
                tob.setFlags(b.getFlags(), 448);
            }
        }
        // Dimension is set to 2 even when no bond flags were copied.
        to.setDim(2);
    }

    private static void swapBondIfNeeded(MolAtom[] atoms, MoleculeGraph to, MolBond b, MolBond tob) {
        if (Clean2D.indexOf(atoms, b.getAtom1()) != to.indexOf(tob.getAtom1())) {
            tob.swap();
        }
    }

    private static boolean isMoleculeNot0Dimension(MoleculeGraph m) {
        // Fewer than two dimensions counts as having no coordinates.
        if (m.getDim() < 2) {
            return false;
        }
        return Clean2D.coordinatesNot0D(m, false);
    }

    private static boolean coordinatesNot0D(MoleculeGraph m, boolean fixed) {
        double x1 = 0.0;
        double y1 = 0.0;
        double z1 = 0.0;
        int l = m.getAtomCount();
        for (int i = 0; i < l; ++i) {
            MolAtom a = m.getAtom(i);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            // With fixed set, only atoms at z = 2.0 are checked.
            if (fixed && !(fixed && z == 2.0)) continue;
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
                return false;
            }
            // The reference is atom 0's position; if atom 0 is skipped it stays (0, 0, 0). Only
            // coincidence with this reference is checked, not coincidence between other pairs. No
            // atoms or a single atom gives true.
            if (i == 0) {
                x1 = x;
                y1 = y;
                z1 = z;
                continue;
            }
            if (x == x1 && y == y1 && z == z1) {
                return false;
            }
        }
        return true;
    }

    private static boolean contractedSgroup(MolAtom a) {
        if (a instanceof SgroupAtom) {
            SuperatomSgroup s = ((SgroupAtom)a).getSgroup();
            return s.isContracted();
        }
        return false;
    }

    private static void arrangeSaltMolecules(MoleculeGraph mol) {
        RxnMolecule rxn = null;
        // Only reactions are arranged, given directly or as the root of an RgMolecule; other
        // molecules are left unchanged.
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)mol;
            Object r = rgm.getRoot();
            if (r instanceof RxnMolecule) {
                rxn = (RxnMolecule)r;
            }
        } else {
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule)mol;
            }
        }
        if (rxn != null) {
            int f;
            int i;
            Molecule m;
            for (i = 0; i < rxn.getReactantCount(); ++i) {
                m = rxn.getReactant(i);
                f = m.getFragCount(1);
                // Components with a single fragment are not rearranged.
                if (f <= 1) continue;
                CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class, 1), 3, f);
            }
            for (i = 0; i < rxn.getAgentCount(); ++i) {
                m = rxn.getAgent(i);
                f = m.getFragCount(1);
                if (f <= 1) continue;
                CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class, 1), 2, f);
            }
            for (i = 0; i < rxn.getProductCount(); ++i) {
                m = rxn.getProduct(i);
                f = m.getFragCount(1);
                if (f <= 1) continue;
                CleanUtil.arrangeMolecules(m.findFrags(SelectionMolecule.class, 1), 2, f);
            }
        }
    }

    private static boolean arrangeMultiCenter(MoleculeGraph m) {
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)m;
            return Clean2D.arrangeMultiCenter(rg);
        }
        // Anything that is not an RgMolecule must be a Molecule, or this cast throws
        // ClassCastException.
        Molecule mol = (Molecule)m;
        return Clean2D.arrangeMultiCenter(mol);
    }

    /**
     * Arranges multicenter groups of a RgMolecule.
     * @param m the RgMolecule
     * @return true for success
     */
    private static boolean arrangeMultiCenter(RgMolecule m){
        // The root is arranged first. The first failure stops the walk, leaving later R-group
        // members unchanged.
        if (!arrangeMultiCenter(m.getRoot())) {
            return false;
        }
        for (int i=0, l=m.getRgroupCount(); i<l; i++){
            for(int j=0, rgm=m.getRgroupMemberCount(i); j<rgm; j++){
                if (!arrangeMultiCenter(m.getRgroupMember(i,j))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Arranges multicenter groups of a molecule.
     * @param molecule the molecule
     * @return true for success
     */
    private static boolean arrangeMultiCenter(Molecule molecule) {
        if (debugLevel>0) System.err.println("arrangeMultiCenter molecule ");
        // expand collapsed superatom parents of sgroups of type 14
        ArrayList<Sgroup> expandedParents = new ArrayList<Sgroup>();
        // Parents are expanded so that the sgroup atoms belong to the molecule graph. Both return
        // paths below contract them again.
        for(int i = 0; i < molecule.getSgroupCount(); i++) {
            Sgroup s = molecule.getSgroup(i);
            if (s.getType() == 14) {
                Sgroup parent = s.getParentSgroup();
                if (parent != null && parent.getType() == 0 && ((SuperatomSgroup)parent).getXState() == 2) {
                    ((SuperatomSgroup)parent).expand(0);
                    expandedParents.add(parent);
                }
            }
        }

        MoleculeGraph[] frags = molecule.findBasicFrags(SelectionMolecule.class);
        int fragCount = frags.length;
        // atomidx to fragid mapping: fragid at idx is the basic fragment to which the atom belongs
        int atomCount = molecule.getAtomCount();
        // Taken after expansion, so expanded atoms are covered. Any atom not in a fragment keeps
        // fragment id 0.
        int[] fragsID = new int[atomCount];
        for(int i = 0; i < fragCount; i++){
            MoleculeGraph fragment = frags[i];
            for(int j = fragment.getAtomCount()-1; j >= 0; j--){
                MolAtom n = fragment.getAtom(j);
                int idx = molecule.indexOf(n);
                fragsID[idx] = i;
            }
        }
        // we create a molecule graph connecting the basic fragments
        // atoms of this frag graph are the basic fragments
        // the aim is to find foci for the basic fragments which are
        // not yet handled by multicenter groups in order
        // to create their coordinates
        Molecule moleculeOverFragments = new Molecule();
        for(int i = 0; i < fragCount; i++){
            // One placeholder atom per basic fragment, so super-graph atom index i is fragment
            // index i. fragsID, frags and the BitSet all rely on this.
            MolAtom atom = new MolAtom(136);
            moleculeOverFragments.add(atom);
        }
        boolean bondsadded = false;
        // add bonds between fragments which are connected by multicenter sgroups
        for(int i = 0; i < molecule.getSgroupCount(); i++){
            Sgroup sg = molecule.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup mulCenterSg = (MulticenterSgroup)sg;
                MolAtom centralAtom = mulCenterSg.getCentralAtom();
                int centralAtomIdx = molecule.indexOf(centralAtom);
                // A central atom indexed at or beyond atomCount has no fragment id. It is only
                // placed at the sgroup graph's calcCenter, with its Z kept.
                if(centralAtomIdx < atomCount){
                    int fragIDOfCentralAtom = fragsID[centralAtomIdx];
                    MolAtom frag1 = moleculeOverFragments.getAtom(fragIDOfCentralAtom);

                    for(int j = mulCenterSg.getAtomCount()-1; j >= 0; j--){
                        MolAtom atom = mulCenterSg.getAtom(j);
                        int fragIDOfAtom = fragsID[molecule.indexOf(atom)];
                        MolAtom frag2 = moleculeOverFragments.getAtom(fragIDOfAtom);

                        // Only one bond is added per fragment pair, so a super atom's bond count
                        // is the number of distinct fragments linked to it. That count ranks the
                        // fragments below.
                        if(!hasBondBetween(frag1, frag2)){
                            MolBond bond = new MolBond(frag1,frag2,1);
                            moleculeOverFragments.add(bond);
                            bondsadded = true;
                        }
                    }
                }
                else{
                    //we don't know automatically where the central atoms of metal multicenter sgroups
                    //should be located.  so just set the central atom at the point of mass center of the fragment 
                    DPoint3 center = mulCenterSg.getSgroupGraph().calcCenter();
                    centralAtom.setXYZ(center.x, center.y, centralAtom.getZ());
                }
            }
        }
        // Without links between fragments the super graph is not cleaned and nothing is
        // rearranged. The expanded parents are still contracted.
        if (bondsadded) {
            //Try to use flat arrangement for fragments
            Cleaner.clean(moleculeOverFragments, 2, null);

            // fragments handled by mulitcenter sgroups
            BitSet hasMulticenterSgroup = new BitSet(fragCount);
            for(int i = 0; i < molecule.getSgroupCount(); i++){
                Sgroup sg = molecule.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    int sgAtomCount = sg.getAtomCount();
                    for(int j = 0; j < sgAtomCount; j++){
                        MolAtom atom = sg.getAtom(j);
                        int idx = molecule.indexOf(atom);
                        hasMulticenterSgroup.set(fragsID[idx]);
                    }
                }
            }

            // We take todo fragments one by one, starting on the one with the most connections
            int fixAround = -1;
            // This stays true through arrangeMcSgFragmentAround calls. It is switched off only
            // after the first arrangeCentralAtomFragsAround, so that step lengthens bonds once.
            boolean needBondIncrease = true;
            // Each round picks the unvisited fragment with most links and marks it. The loop ends
            // when locateFirstFragment finds no atom with Z other than 2.
            while( (fixAround = locateFirstFragment(moleculeOverFragments,frags,hasMulticenterSgroup)) >=0){
                // The Z coordinate of a super-graph atom is the visited mark. A value of 2 means
                // the fragment is placed, and every search skips it. Fragment atoms are reset to Z
                // = 0 at the end.
                moleculeOverFragments.getAtom(fixAround).setZ(2);
                while (fixAround >=0){
                    // if todo fragment have multi atoms, matchg atoms together
                    if (hasMulticenterAtom(frags[fixAround])){
                        arrangeMcSgFragmentAround(frags, moleculeOverFragments, fixAround, molecule, fragsID, needBondIncrease);
                    }
                    // if todo fragment has connection with a central atom of a multurcentergroup
                    else if ((hasMulticenterSgroup.get(fixAround))){
                        arrangeCentralAtomFragsAround(frags, moleculeOverFragments, fixAround, molecule, fragsID, needBondIncrease);
                        needBondIncrease = false;
                    }
                    fixAround = locateNextFragToFixAround(fixAround, moleculeOverFragments, frags);
                }
            }
            //correc the central coordinates of multicenter sgroups
            for(int i = 0; i < molecule.getSgroupCount(); i++){
                Sgroup sg = molecule.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mulCenterSg = (MulticenterSgroup)sg;
                    MolAtom centralAtom = mulCenterSg.getCentralAtom();
                    int centralAtomIdx = molecule.indexOf(centralAtom);
                    if(centralAtomIdx < atomCount){
                        // This is set whenever the group has an atom, so n > 0 and the division
                        // below cannot be by zero.
                        boolean hasMultiInOneFrag = false;
                        double[] massCenter = new double[2];
                        int n = 0;
                        for(int j = mulCenterSg.getAtomCount()-1; j >= 0; j--){
                            MolAtom groupAtom = mulCenterSg.getAtom(j);
                            hasMultiInOneFrag = true;
                            massCenter[0] += groupAtom.getX();
                            massCenter[1] += groupAtom.getY();
                            n++;
                        }
                        if(hasMultiInOneFrag){
                            centralAtom.setXYZ(massCenter[0]/n,massCenter[1]/n,centralAtom.getZ());
                        }
                    }
                }
            }
            // revert z changes
            for(int i = 0; i < fragCount; i++){
                setZ(frags[i], 0);
            }
            // contract the expanded parent sgroups
            for (Sgroup sgroup : expandedParents) {
                ((SuperatomSgroup)sgroup).contract(0);
            }
            // Reports failure when checkMolCollapsion finds collapsed atoms.
            return !checkMolCollapsion(molecule);
        } else {
            // contract the expanded parent sgroups
            for (Sgroup sgroup : expandedParents) {
                ((SuperatomSgroup) sgroup).contract(0);
            }
        }
        return true;
    }

    /**
     * Returns the unvisited super atom with the most bonds. Ties go to the first one in
     * hasMulticenterSgroup. Returns -1 when all are visited.
     */
    private static int locateFirstFragment(MoleculeGraph superGraph, MoleculeGraph[] f, BitSet hasMulticenterSgroup){
        int maxConn = -1;
        int fixAround = -1;
        boolean hasMulticenterSg = false;
        int atomCount = superGraph.getAtomCount();
        for (int i=0; i<atomCount; i++){
            MolAtom atom = superGraph.getAtom(i);
            if (atom.getZ() != 2){
                if ( atom.getBondCount()>maxConn){
                    maxConn = atom.getBondCount();
                    hasMulticenterSg = hasMulticenterSgroup.get(i);
                    fixAround = i;
                }
                else if(atom.getBondCount()==maxConn){
                    if(!hasMulticenterSg){
                        if(hasMulticenterSgroup.get(i)){
                            hasMulticenterSg = hasMulticenterSgroup.get(i);
                            fixAround = i;
                        }
                    }
                }
            }
        }
        return fixAround;
    }

    private static boolean hasMulticenterAtom(MoleculeGraph m){
        for (int i= m.getAtomCount()-1; i>=0; i--){
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 137) return true;
        }
        return false;
    }

    /**
     * Returns an unvisited neighbour of idx, preferring the one whose fragment has fewer atoms, or
     * -1 when none qualifies.
     */
    private static int locateNextFragToFixAround(int idx, MoleculeGraph m, MoleculeGraph[] f){
        MolAtom atom = m.getAtom(idx);
        int fixAround = -1;
        int maxConn = 0;
        int bondCount = atom.getBondCount();
        for(int i = 0; i < bondCount; i++){
            MolAtom n = atom.getLigand(i);
            int atomIdx = m.indexOf(n);
            if(n.getZ() != 2){
                if (n.getBondCount() > maxConn){
                    maxConn = atom.getBondCount();
                    if (fixAround<0 || f[fixAround].getAtomCount() > f[atomIdx].getAtomCount()){
                        fixAround = atomIdx;
                    }
                }
            }
        }
        return fixAround;
    }

    /**
     * Places every unvisited neighbour fragment against the fixed one and marks it, so each is
     * placed only once.
     */
    private static void arrangeMcSgFragmentAround(MoleculeGraph[] fragments, MoleculeGraph superGraph, int fixedID, Molecule m, int[] fragsID, boolean needBondIncrease){
        if(needBondIncrease){
            increaseCoordBondLength(fragments[fixedID], 0.5);
        }
        MolAtom startAtom = superGraph.getAtom(fixedID);
        int bondCount = startAtom.getBondCount();
        for(int i = 0; i < bondCount; i++){
            MolAtom ligand = startAtom.getLigand(i);
            int fId = superGraph.indexOf(ligand);
            if(ligand.getZ() != 2){
                fixMcSgFrag(fId,fixedID,fragments,m,fragsID);
                ligand.setZ(2);
            }
        }
    }

    /**
     * Collects atoms of the fixed fragment with atomic number 137 that connectToFrag links to the
     * fragment being moved, with the matching sgroup index.
     */
    private static void fixMcSgFrag(int id_toFix, int id_fixed, MoleculeGraph[] fragments,Molecule m,int[] fragsID){
        CTransform3D T = new CTransform3D();
        MoleculeGraph fragTofix = fragments[id_toFix];
        MoleculeGraph fixedFrag = fragments[id_fixed];
        // fixed atom
        int fc = fixedFrag.getAtomCount();
        IntVector cIdx = new IntVector();
        IntVector mcsgIdx = new IntVector();
        for (int i=0; i<fc; i++){
            MolAtom a = fixedFrag.getAtom(i);
            int mcsg = -1;
            if (a.getAtno() == 137 && (mcsg = connectToFrag(a, id_toFix,m,fragsID)) >= 0){
                cIdx.add(i);
                mcsgIdx.add(mcsg);
            }
        }
        int l = mcsgIdx.size();
        if (l==1){
            int centerIdx = cIdx.get(0);
            MolAtom a = fixedFrag.getAtom(centerIdx);
            int mcsgIndex = mcsgIdx.get(0);
            MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(mcsgIndex);
            double[] cm = calcCM(mcsg);
            // Puts the sgroup's calcCM on atom a. The rotation below then turns around that same
            // point.
            T.setTranslation(a.getX()-cm[0], a.getY()-cm[1], 0);
            fragTofix.transform(T);
            if(a.getBondCount() > 1 && mcsg.getAtomCount() > 1){
                DPoint3 o = new DPoint3(a.getX(), a.getY(), 0 );
                int ctab[][] = fixedFrag.getCtab();
                // One pair per bonded neighbour of the center atom, each paired with the same
                // sgroup index, for getDist.
                IntVector lIdx = new IntVector(ctab[centerIdx]);
                IntVector mcIdx = new IntVector();
                for (int i=0; i<lIdx.size(); i++){
                    mcIdx.add(mcsgIndex);
                }
                double fi = 0;
                if (fragTofix.getAtomCount() == 2){
                    double s_tofix = slope(fragTofix.getAtomArray());
                    double s_fixed = slope(fixedFrag.getAtomArray());
                    // The cosine of the angle between two lines with slopes s1 and s2. Subtracting
                    // PI/2 makes them perpendicular; for s1 = s2 = 0, fi = -PI/2.
                    fi = Math.acos( (1+s_tofix*s_fixed)/( Math.sqrt(1+s_tofix*s_tofix)*Math.sqrt(1+s_fixed*s_fixed)) );
                    fi -= Math.PI/2;
                }else{
                    //rotate 360/n step
                    int n = 10;
                    int min_angle = rotateToMinDist(fragTofix,o,n,mcIdx,lIdx,T,fixedFrag,m);
                    fi = 2*Math.PI/n*(min_angle+1);
                }
                T.setRotation(0,0,1,fi);
                T.setRotationCenter(o);
                fragTofix.transform(T);
            }
        } else if (l>1){
            // Case with several matched centers: align their mean with the mean of the sgroup
            // centers, then rotate in 10 degree steps.
            double[] cm_c = new double[2]; // center of the fixed coordinate
            for (int i=0; i<l; i++){
                MolAtom a = fixedFrag.getAtom(cIdx.get(i));
                cm_c[0] += a.getX();
                cm_c[1] += a.getY();
            }
            cm_c[0] /= l;
            cm_c[1] /= l;
            double[] cm_g = new double[2];
            double[][] cm_s = new double[l][2];
            for (int i=0; i<l; i++){
                MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(mcsgIdx.get(i));
                cm_s[i] = calcCM(mcsg);
                cm_g[0] += cm_s[i][0];
                cm_g[1] += cm_s[i][1];
            }
            cm_g[0] /= l;
            cm_g[1] /= l;
            //move to center of the fixed frag
            T.setTranslation(cm_c[0]-cm_g[0],cm_c[1]-cm_g[1],0);
            fragTofix.transform(T);
            //rotate to minimum distances between matching centers
            DPoint3 o = new DPoint3(cm_c[0],cm_c[1],0);
            int n = 36; //rotate in 36 steps
            int min_angle = rotateToMinDist(fragTofix,o,n,mcsgIdx,cIdx,T,fixedFrag,m);
            T.setRotation(0,0,1,2*Math.PI/n*(min_angle+1));
            T.setRotationCenter(o);
            fragTofix.transform(T);
            //move matching centers to the same position
            for(int i=0; i<l; i++){
                MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(mcsgIdx.get(i));
                cm_s[i] = calcCM(mcsg);
                MolAtom a = fixedFrag.getAtom(cIdx.get(i));
                a.setXYZ(cm_s[i][0],cm_s[i][1],a.getZ());
            }
        } else if (errorLevel == 1){
            System.err.println("Some unexpected situation during multicenter arrangement");
        }
    }

    /**
     * Keeps the earliest step on ties, since the comparison is strict. T is overwritten with the
     * step rotation.
     */
    private static int rotateToMinDist(MoleculeGraph f, DPoint3 o, int n, IntVector mcsgIdx,IntVector cIdx, CTransform3D T, MoleculeGraph fixed, Molecule m){
        int min_angle = 0;
        double dist_min = Double.MAX_VALUE;
        T.setIdentity();
        T.setRotation(0, 0, 1, 2*Math.PI/n);
        T.setRotationCenter(o);
        // After the loop the fragment has turned n steps of 2*PI/n, a full circle, so it is back
        // where it started. The returned i therefore means i+1 steps; with n = 36 and i = 4 the
        // caller rotates by 5 * 10 = 50 degrees.
        for (int i=0; i<n; i++){
            f.transform(T);
            double d = getDist(mcsgIdx,m,cIdx,fixed);
            if (d<dist_min){
                dist_min = d;
                min_angle = i;
            }
        }
        return min_angle;
    }

    private static void arrangeCentralAtomFragsAround(MoleculeGraph[] fragments, MoleculeGraph superGraph, int fixedID, Molecule molecule, int[] fragsID, boolean needBondIncrease){
        CTransform3D T = new CTransform3D();
        IntVector mcSgroupIndices = new IntVector();
        // collect the indices of all multicenter sgroups of the molecule
        for(int i = 0; i < molecule.getSgroupCount(); i++){
            Sgroup sg = molecule.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                int sgAtomCount = sg.getAtomCount();
                for(int j = 0; j < sgAtomCount; j++){
                    // This adds i once, as soon as the sgroup has one atom, so multicenter sgroups
                    // with no atoms never enter the arrangement.
                    if(!mcSgroupIndices.contains(i)){
                        mcSgroupIndices.add(i);
                    }
                }
            }
        }

        int mcSgroupCount = mcSgroupIndices.size();
        // Group ids start at 1; 0 means the sgroup has not joined a group yet. The size of a group
        // is counted at the slot of the sgroup that opened or was matched.
        int[] groups = new int[mcSgroupCount]; // groups of multicenters which match the same direction
        int[] groupc = new int[mcSgroupCount+1]; // groups counter, number of members in a group
        int[] centralAtoms = new int[mcSgroupCount]; //central atom indices of multicenter sgroups
        int[] fragIdx = new int[mcSgroupCount];// multicenter to fragment mapping: fragIdx[multicentersgroup] = molecule fragment in which it is the central atoms

        int n = 0;
        for(int i = 0; i < mcSgroupCount; i++){
            MulticenterSgroup mulCenterSgroup = (MulticenterSgroup)molecule.getSgroup(mcSgroupIndices.get(i));
            //1. preposition it close to the centraltom (put its centerofmass ont he centralatom)
            double[] massCenter = calcCM(mulCenterSgroup);
            MolAtom centralAtom = mulCenterSgroup.getCentralAtom();
            int idx = molecule.indexOf(centralAtom);
            centralAtoms[i] = idx;
            int id_toFix = fragsID[idx];
            fragIdx[i] = id_toFix;
            MoleculeGraph fragTofix = fragments[id_toFix];
            //2. if needed, increase foci lengths in this fragment
            if(needBondIncrease){
                increaseCoordBondLength(fragTofix, 0.5);
            }
            T.setIdentity();
            // Shifts the whole fragment by calcCM minus the central atom, so the central atom
            // lands on the group's calcCM.
            T.setTranslation(massCenter[0]-centralAtom.getX(), massCenter[1]-centralAtom.getY(), 0 );
            fragTofix.transform(T);

            // find equal directions, group them
            for(int j = 0; j < i; j++){
                // actual sgroup has a group already
                MolAtom atom = molecule.getAtom(centralAtoms[j]);
                double d2 = dist2(centralAtom,atom);
                // Compares dist2 of the already moved central atoms. A value below 0.154 means the
                // two point the same way and share a group.
                if ( d2<0.154 ){
                    groups[i] = groups[j];
                    groupc[j]++;
                    break;
                }
            }
            if (groups[i] == 0){
                n++;
                // actual sgroup belongs to a new group
                groups[i] = n;
                groupc[i]++;
            }
            // 3. if it has atomlist is greater than 0
            if(centralAtom.getBondCount() > 0){
                // 3a. calculate the needed angle of fragment (the direction of its atom list)
                double fi = calcNeededAngle(mulCenterSgroup, massCenter);
                // 3b. caldulate the actial angle of the central atom
                DPoint3 centralAtomLoc = centralAtom.getLocation();
                MolAtom ligand = centralAtom.getLigand(0);
                double fi_0 = centralAtomLoc.angle2D(ligand.getX() , ligand.getY());
                // 3c. rotate the fragment by actiàl angle - needed agngle around central atom
                T.setIdentity();
                // Turns the fragment about the central atom so that the direction to its first
                // ligand becomes the needed angle fi.
                T.setRotation(0,0,1,fi-fi_0);
                T.setRotationCenter(centralAtomLoc);
                fragTofix.transform(T);
            }
            superGraph.getAtom(id_toFix).setZ(2);
        }
        // 4. if multiple multigeoup are pointed to smiler direction, add extra rotation int he right/left side's fragment
        for(int i = 0; i < mcSgroupCount; i++){
            int count = groupc[i];
            if(count > 1){
                int g = groups[i];
                double dfi = 0;
                if (count%2 == 1){
                    // Here n is reused as the member counter within the group, no longer the group
                    // count.
                    n = 1;    //we are at 90 degree. correction must be in the other direction
                }else{
                    n = 0;
                    dfi = Math.PI/8; //fine tune needed;
                }
                for(int j = i; j < mcSgroupCount; j++){
                    if(g == groups[j]){
                        MolAtom centralAtom = molecule.getAtom(centralAtoms[j]);
                        // 4a move to the first ligand a little 
                        if(centralAtom.getBondCount() > 0){
                            DPoint3 centralAtomLocation = centralAtom.getLocation();
                            MolAtom ligand = centralAtom.getLigand(0);
                            MoleculeGraph fragTofix = fragments[fragIdx[j]];
                            T.setIdentity();
                            // Moves the fragment a quarter of the way toward the central atom's
                            // first ligand before the spreading rotation.
                            T.setTranslation((ligand.getX() - centralAtom.getX())/4, (ligand.getY() - centralAtom.getY())/4,0);
                            fragTofix.transform(T);

                            // 4b rotate it to right angle 
                            int pm = n%2 == 0 ? 1 : -1;
                            // Integer n/2 with alternating sign spreads the members. For an odd
                            // count, n starts at 1, giving 0, +45 and -45 degrees. For an even
                            // count, n starts at 0, giving +22.5, -22.5, +67.5 and -67.5 degrees.
                            T.setRotation(0, 0, 1, pm*(n/2)*Math.PI/4 + pm*dfi);
                            T.setRotationCenter(centralAtomLocation);
                            fragTofix.transform(T);

                            // 4c. remove it from the group
                            groupc[j] = 0;
                            n++;
                        }
                    }
                }
            }
            groupc[i] = 0;
        }
        // 5. if fragment have 2 or more multicenter and removed atomlist point to the right direction, rotate around the first atom
        for(int i = 0; i < mcSgroupCount; i++){
            int fid = fragIdx[i];

            boolean fragHasMoreConnection = false;
            for(int j = i+1; j < mcSgroupCount; j++){
                if(fragIdx[j] == fid){
                    fragHasMoreConnection = true;
                    break;
                }
            }
            if(fragHasMoreConnection){
                MoleculeGraph attached = fragments[fid];
                MoleculeGraph fixed = fragments[fixedID];

                // Arguments are swapped relative to other calls: the fixed fragment is moved
                // against fragment fid.
                fixMcSgFrag(fixedID,fid,fragments,molecule,fragsID);
                boolean alreadyFixed = true;
                for(MolBond bond : superGraph.getAtom(fid).getBondArray()){
                    if(bond.getOtherAtom(superGraph.getAtom(fid)).getZ() != 2){
                        alreadyFixed = false;
                        break;
                    }
                }
                if(!alreadyFixed){
                    MolAtom a0 = fixed.getAtom(0);
                    MolAtom a1 = fixed.getAtomCount() > 1 ? fixed.getAtom(1) : null;

                    DPoint3 p0 = a0.getLocation();
                    DPoint3 p1 = (a1 != null ? a1.getLocation() : null);

                    //move a0 to p0
                    T.setIdentity();
                    T.setTranslation(a0.getX()-p0.x, a0.getY()-p0.y, 0);
                    fixed.transform(T);
                    attached.transform(T);
                    //rotate around a0 to match p1
                    if(a1 != null){
                        double fi = p0.angle2D(p1.x, p1.y) - p0.angle2D(a1.getX(), a1.getY());
                        T.setRotation(0,0,1,fi);
                        T.setRotationCenter(p0);
                        fixed.transform(T);
                        attached.transform(T);
                    }
                }
            }
        }
    }

    /**
     * For fewer than 3 atoms, returns the angle from the mean of outside ligands toward cm.
     * Otherwise it returns the angle from cm toward the mean of atoms having at least two ligands
     * inside the sgroup. Returns 0 when the points are within dist2 0.077.
     */
    private static double calcNeededAngle(MulticenterSgroup m, double[] cm){
        int ac = m.getAtomCount();
        if (ac < 3){
            double[] cm2 = new double[2];
            int n = 0;
            for (int j=0; j<m.getAtomCount(); j++){
                MolAtom a = m.getAtom(j);
                for (int i=0; i<a.getBondCount(); i++){
                    MolAtom l = a.getLigand(i);
                    if (!m.hasAtom(l)){
                        cm2[0] += l.getX();
                        cm2[1] += l.getY();
                        n++;
                    }
                }
            }
            cm2[0] /= n;
            cm2[1] /= n;
            if ( dist2(cm,cm2) < 0.077 ){
                return 0;   // The atom is very close to sthe center of its neighbours
            }
            DPoint3 o = new DPoint3(cm2[0],cm2[1],0);
            return o.angle2D(cm[0], cm[1]);
        }
        else{
            double[] cm2 = new double[2];
            int n = 0;
            for (int i=0; i<ac; i++){
                MolAtom a = m.getAtom(i);
                int nn = 0;
                // Counting stops at two, since only "more than one" matters.
                for (int j=0; j<a.getBondCount() && nn < 2; j++){
                    MolAtom l = a.getLigand(j);
                    if (m.hasAtom(l)){
                        nn++;
                    }
                }
                if (nn>1){
                    n++;
                    cm2[0] += a.getX();
                    cm2[1] += a.getY();
                }
            }
            cm2[0] /= n;
            cm2[1] /= n;
            if ( dist2(cm, cm2) < 0.077 ) return 0;   // The atom is very close to sthe center of its neighbours
            DPoint3 o = new DPoint3(cm[0],cm[1],0);
            return o.angle2D(cm2[0], cm2[1]);
        }
    }

	/**
	 * Average slope from the first atom to each other one; needs at least two atoms.
	 */
	private static double slope(MolAtom[] a){
		double s = 0;
		int l = a.length;
		double x0 = a[0].getX();
		double y0 = a[0].getY();
		for(int i = 1;i<l;i++){
			s += (a[i].getY() - y0) / (a[i].getX() - x0);
		}
		s /= (l-1);
		return s;
	}

	/**
	 * mcsgIdx and cIdx are parallel; sums squared distances from each fixedFrag atom to every atom
	 * of its paired multicenter Sgroup.
	 */
	private static double getDist(IntVector mcsgIdx, Molecule m, IntVector cIdx, MoleculeGraph fixedFrag){
		double d = 0;
		for(int i = 0; i<mcsgIdx.size();i++){
			MolAtom a = fixedFrag.getAtom(cIdx.get(i));
			double x = a.getX();
			double y = a.getY();
			int idx = mcsgIdx.get(i);
			MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(idx);
			for(int j = 0;j<mcsg.getAtomCount();j++){
				MolAtom sa = mcsg.getAtom(j);
				double dx = x - sa.getX();
				double dy = y - sa.getY();
				d += (dx*dx + dy*dy);
			}
		}
		return d;
	}

	private static int connectToFrag(MolAtom a, int id, Molecule m, int[] fragsID){
		MulticenterSgroup mcsg = m.findContainingMulticenterSgroup(a);
		// a must belong to a multicenter Sgroup; only the first atom of that Sgroup decides its
		// fragment. Returns the Sgroup index or -1.
		MolAtom sa = mcsg.getAtom(0);
		int idx = m.indexOf(sa);
		if(fragsID[idx] == id){
			return m.indexOf(mcsg);
		}
		return -1;
	}

	private static void increaseCoordBondLength(MoleculeGraph m, double f){
		DPoint3 c = m.calcCenter();
		CTransform3D T = new CTransform3D();
		for(int i = m.getBondCount()-1;i>=0;i--){
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			// Moves the atom of number 137 away from its partner by f times the bond vector: with
			// the partner at (0,0), the atom at (1,0) and f = 0.5 it goes to (1.5,0). An atom in
			// several such bonds moves once per bond.
			if(a1.getAtno() == 137){
				T.setTranslation((a1.getX()-a2.getX())*f,(a1.getY()-a2.getY())*f,0);
				a1.transform(T,false);
			}else if(a2.getAtno() == 137){
				T.setTranslation((a2.getX()-a1.getX())*f,(a2.getY()-a1.getY())*f,0);
				a2.transform(T,false);
			}
		}
		DPoint3 c_new = m.calcCenter();
		// Shifts the whole graph back so its center stays where it was before the stretch.
		T.setTranslation(c.x - c_new.x,c.y - c_new.y,0);
		m.transform(T);
	}

	private static double[] calcCM(BitSet s, MoleculeGraph m){
		double[] cm = new double[2];
		int l = s.length();
		int n = 0;
		for(int i = 0;i<l;i++){
			if(s.get(i)){
				MolAtom a = m.getAtom(i);
				cm[0] += a.getX();
				cm[1] += a.getY();
				n++;
			}
		}
		cm[0] /= (double)n;
		cm[1] /= (double)n;
		
		return cm;
	}

	private static double[] calcCM(Sgroup s){
		double[] cm = new double[2];
		int l = s.getAtomCount();
		
		for(int i = 0;i<l;i++){
			MolAtom a = s.getAtom(i);
			cm[0] += a.getX();
			cm[1] += a.getY();
		}
		cm[0] /= (double)l;
		cm[1] /= (double)l;
		
		return cm;
	}

	private static double[] calcCM(double[] c){
		// c holds interleaved x, y values and must have even length; {0,0,2,4} gives (1,2).
		double[] cm = new double[2];
		for(int i = c.length-1;i>=0;i--){
			cm[1] += c[i];
			i--;
			cm[0] += c[i];
		}
		cm[0] /= (double)(c.length/2);
		cm[1] /= (double)(c.length/2);
		
		return cm;
	}

	private static double[] calcCM(double[] c, int[] r, BitSet s){
		double[] cm = new double[2];
		
		for(int i = r.length-1;i>=0;i--){
			if(s.get(r[i])){	
				cm[1] += c[i*2];
				cm[0] += c[i*2+1];
			}
		}
		cm[0] /= (double)(c.length/2);
		cm[1] /= (double)(c.length/2);
		
		return cm;
	}

	private static boolean setParityFromFlags(MoleculeGraph m, boolean useActualWedges){
		MoleculeGraph expandedMol = m;
		Map<MolAtom, MolAtom> originalToExpandedAtom = null;
		// Parity is computed on a clone whose Sgroup atoms are replaced by atoms of number 136,
		// leaving the atoms of m untouched; only bond flags are copied back.
		if((m instanceof Molecule) && ((Molecule)m).isExpandable(0)){
			Molecule cloneMol = (Molecule)m.clone();
			originalToExpandedAtom = new HashMap<MolAtom, MolAtom>();
			for(int i = 0; i< cloneMol.getAtomCount(); i++){
				MolAtom atom = cloneMol.getAtom(i);
				if(atom instanceof SgroupAtom){
					MolAtom replacerAtom = replaceSgroupAtomWithPseudo(cloneMol, atom);
					// Atoms are paired by index, which relies on the clone keeping the atom order
					// of m.
					originalToExpandedAtom.put(m.getAtom(i), replacerAtom);
				}else{
					originalToExpandedAtom.put(m.getAtom(i), atom);
				}
			}
			expandedMol = cloneMol;
		}
		
		int atomCount = expandedMol.getAtomCount();
		int[] p = new int[atomCount];
		for(int i = 0; i<atomCount; i++){
			// The low three flag bits are passed on as the parity of each atom.
			p[i] = expandedMol.getAtom(i).getFlags() & 0x07;
		}
		boolean success = expandedMol.setParity(p,useActualWedges);
		if(expandedMol != m){
			copyBondFlags(expandedMol, m, originalToExpandedAtom);
		}
		return success;
	}

	private static MolAtom replaceSgroupAtomWithPseudo(Molecule molecule, MolAtom atom) {
		MolAtom pseudo = new MolAtom(136);
		molecule.replaceAtom(molecule.indexOf(atom), pseudo);
		return pseudo;
	}

	private static void copyBondFlags(MoleculeGraph from, MoleculeGraph to, Map<MolAtom, MolAtom> atomAtomMap) {
		for(int i = 0; i < from.getBondCount(); i++){
			MolBond fromBond = from.getBond(i);
			int fromBondFlags = fromBond.getFlags();
            // Bonds are matched by index, so both graphs must list bonds in the same order.
            MolBond toBond = to.getBond(i);
            int toBondFlags = toBond.getFlags();
            if(fromBondFlags != toBondFlags){
                // If the target bond runs the other way it is reversed first, so the copied flags
                // refer to the same first atom; only the 0x30 bits are copied.
                if(atomAtomMap.get(toBond.getAtom1()) != fromBond.getAtom1()){
                    toBond.swap();
                }
                toBond.setFlags(fromBondFlags, 0x30);
            }
        }
	}

	private static boolean hasBondBetween(MolAtom a1, MolAtom a2){
		int l = a1.getBondCount();
		for(int i = 0;i<l;i++){
			if(a1.getLigand(i) == a2){
				return true;
			}
		}
		return false;
	}

	private static int[] hasCoincidence(MoleculeGraph m, int[] atomFlags, int[][] d, int[][] pred, int[] fragID, double distLimit2){
		int[] coll = new int[2];
		if(coincidingAtoms(-1, m, fragID, distLimit2, coll)){
			int i = coll[0];
			int j = coll[1];
			// d must hold topological distances matching pred; the path has d[i][j] + 1 atoms.
			int pathL = d[i][j];
			int[] path = new int[pathL+1];
			getPath(i,j,path,pred);
			return path;
		}else if(coincidingBonds(-1, m, fragID, distLimit2, coll)){
			MolBond b1 = m.getBond(coll[0]);
			int[] n = new int[4];
			n[0] = m.indexOf(b1.getAtom1());
			n[1] = m.indexOf(b1.getAtom2());
			MolBond b2 = m.getBond(coll[1]);
			n[2] = m.indexOf(b2.getAtom1());
			n[3] = m.indexOf(b2.getAtom2());
			int idx1 = -1;
			int idx2 = -1;
			int pathL=-1;
			// Uses the endpoint pair with the longest topological distance, so the returned path
			// spans both bonds.
			for(int i = 0;i<2;i++){
				for(int j = 2;j<4;j++){
					if(d[n[i]][n[j]] > pathL){
						pathL = d[n[i]][n[j]];
						idx1 = n[i];
						idx2 = n[j];
					}
				}
			}
			int[] path = new int[pathL+1];
			getPath(idx1,idx2,path,pred);
			return path;
		}
		return null;
	}

	private static boolean checkCoincidence(BitSet s, BitSet b, int[] fragID, MoleculeGraph m, double coll_dist_sq){		
		// Stops at the first atom or bond of the given sets that coincides.
		for(int i = s.nextSetBit(0); i >= 0; i=s.nextSetBit(i+1)){
			if(atomCoincidence(i, m, fragID, coll_dist_sq, null)){
				return true;
			}
		}
		for(int i = b.nextSetBit(0); i >= 0; i=b.nextSetBit(i+1)){
			if(bondCoincidence(i, m, fragID, coll_dist_sq, null)){
				return true;
			}
		}
		
		return false;
	}

	private static boolean coincidingBonds(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb){
		int bc = m.getBondCount();
		for(int i = 0;i<bc;i++){
			MolBond b1 = m.getBond(i);
			MolAtom a1_1 = b1.getAtom1();
			int idx1 = m.indexOf(a1_1);
			MolAtom a1_2 = b1.getAtom2();
			int idx2 = m.indexOf(a1_2);
			
			int fID1 = fragID[idx1]&0xFFFF;
			int fID2 = fragID[idx2]&0xFFFF;
			// A fid of -1 selects every bond; otherwise one end must lie in fragment fid.
			if(fid == -1 || (fID1 == fid) || (fID2 == fid)){
				if(a1_1.getZ() == 2.0 && a1_2.getZ() == 2.0){
					for(int j = 0;j<bc;j++){
						MolBond b2 = m.getBond(j);
						MolAtom a2_1 = b2.getAtom1();
						int idx3 = m.indexOf(a2_1);
						MolAtom a2_2 = b2.getAtom2();
						int idx4 = m.indexOf(a2_2);
						int fID3 = fragID[idx3]&0xFFFF;
						int fID4 = fragID[idx4]&0xFFFF;
						int[] fIDs = {fID1, fID2, fID3, fID4};
						// Sorts fIDs in place; pairs where three or four endpoints share one
						// fragment are skipped.
						int common = numberOfCommonElement(fIDs);
						
						if(idx1 != idx3 &&
								idx1 != idx4 &&
								idx2 != idx3 &&
								idx2 != idx4 &&
								a2_1.getZ() == 2.0 && a2_2.getZ() == 2.0 &&
								common < 3){
							//atoms from 3 different fragments aren't allowed to collide
							boolean common3FragId = common3(fID1, fID2, fID3, fID4);
							// A crossing always counts; mere closeness counts only when common3 is
							// false.
							if(crossing(b1, b2) || (common3FragId != true && calcDist(b1, b2) < distLimit2)){
								if(cb != null){
									cb[0] = i;
									cb[1] = j;
								}
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns the largest multiplicity of any value, e.g. {3,1,3,3} gives 3; arrays shorter than
	 * two give 1. The argument is sorted in place.
	 */
	private static int numberOfCommonElement(int[] x){
		if(x.length < 2){
			return 1;
		}
		Arrays.sort(x);
		int n = 1;
		int max = n;
		for(int i = 1;i<x.length;i++){
			int p = x[i-1];
			if(p == x[i]){
				n++;
				if(n > max){
					max = n;
				}
			}else{
				n = 1;
			}
		}
		return max;
	}

	private static boolean bondCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb){
		int bc = m.getBondCount();
		MolBond b1 = m.getBond(idx);
		MolAtom a1_1 = b1.getAtom1();
		int idx1 = m.indexOf(a1_1);
		MolAtom a1_2 = b1.getAtom2();
		int idx2 = m.indexOf(a1_2);
		
		int fID1 = fragID[idx1]&0xFFFF;
		int fID2 = fragID[idx2]&0xFFFF;
		int fid1 = fID1 == fID2 ? fID1 : -1;
		
		for(int i = 0;i<bc;i++){
			MolBond b2 = m.getBond(i);
			MolAtom a2_1 = b2.getAtom1();
			int idx3 = m.indexOf(a2_1);
			MolAtom a2_2 = b2.getAtom2();
			int idx4 = m.indexOf(a2_2);
			
			int fID3 = fragID[idx3]&0xFFFF;
			int fID4 = fragID[idx4]&0xFFFF;
			int fid2 = fID3 == fID4 ? fID3 : -1;
			
			if(idx1 != idx3 &&
					idx1 != idx4 &&
					idx2 != idx3 &&
					idx2 != idx4 &&
					a2_1.getZ() == 2.0 && a2_2.getZ() == 2.0){
				// Pairs of bonds lying wholly inside the same single fragment are skipped; b1
				// itself is excluded by the shared-atom test above.
				if(fid1 == -1 || fid1 != fid2){
					//atoms from 3 different fragments aren't allowed to collide
					boolean common3FragId = common3(fID1, fID2, fID3, fID4);
					if(crossing(b1, b2) || (common3FragId != true && calcDist(b1, b2) < distLimit2)){
						if(cb != null){
							cb[0] = idx;
							cb[1] = i;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean bondCross(MolBond bond, MoleculeGraph m){
		int bc = m.getBondCount();
		for(int i = 0;i<bc;i++){
			MolBond b = m.getBond(i);
			
			if(hasCommonAtom(b, bond) == false){
				if(crossing(b, bond)){
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasCommonAtom(MolBond e1, MolBond e2){
		return GeomUtil.hasCommonAtom(e1, e2);
	}

	static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca){
		int ac = m.getAtomCount();
		int id1=-1;
		for(int i = 0;i<ac;i++){
			MolAtom a1 = m.getAtom(i);
			// With a null fragID only fid -1 selects atoms; each atom is tested against atoms of
			// other fragments.
			if((fragID != null && (id1=(fragID[i]&0xffff)) == fid) || fid == -1){
				if(a1.getZ() == 2.0){
					for(int j = 0;j<ac;j++){
						MolAtom a2 = m.getAtom(j);
						if(a2.getZ() == 2.0 && (fragID == null || (fragID[j]&0xffff) != id1)){
							final double d2 = dist2(a1,a2);
							if(d2 < distLimit2){
								if(ca != null){
									ca[0] = i;
									ca[1] = j;
								}
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2){
		int ac = m.getAtomCount();
		int id1=-1;
		for(int i = 0;i<ac;i++){
			MolAtom a1 = m.getAtom(i);
			// Unlike the overload above, this checks atoms within the same fragment, ignores z and
			// needs a non-null fragID.
			if((id1=(fragID[i]&0xffff)) == fid){
				for(int j = 0;j<ac;j++){
					MolAtom a2 = m.getAtom(j);
					if(i!=j && (fragID[j]&0xffff) == id1){
						final double d2 = dist2(a1,a2);
						if(d2 < distLimit2){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static boolean atomCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca){
		int ac = m.getAtomCount();
		MolAtom a1 = m.getAtom(idx);
		// fragID must be non-null, since it is read before the loop.
		int id1 = fragID[idx]&0xffff;
		for(int i = 0;i<ac;i++){
			MolAtom a2 = m.getAtom(i);
			if(i != idx && a2.getZ() == 2.0 && (fragID == null || (fragID[i]&0xffff) != id1)){
				final double d2 = dist2(a1,a2);
				if(d2 < distLimit2){
					if(ca != null){
						ca[0] = idx;
						ca[1] = i;
					}
					return true;
				} 
			}
		}
		return false;
	}

	private static double getDistanceSqSumms(MoleculeGraph m, int[] atomFlags){
		int ac = m.getAtomCount();
		double sum = 0;
		for(int i = 0;i<ac;i++){
			MolAtom a1 = m.getAtom(i);
			int f1 = atomFlags[i];
			if(a1.getZ() == 2.0){
				double x1 = a1.getX();
				double y1 = a1.getY();
				for(int j = 0;j<ac;j++){
					MolAtom a2 = m.getAtom(j);
					int f2 = atomFlags[j];
					if(a2.getZ() == 2.0){
						double xd = x1 - a2.getX();
						double yd = y1 - a2.getY();
						double d = xd*xd+yd*yd;
						boolean terminal1 = hasTerminalFlag(f1);
						boolean terminal2 = hasTerminalFlag(f2);
						// Pairs closer than the floor count as the floor, raised 1.5 times per
						// terminal atom, so two terminal atoms count as 0.0658777 × 2.25 ≈ 0.1482.
						// Every z 2.0 atom also pairs with itself (d = 0), and each other pair is
						// counted twice.
						if(d < 0.06587777777777777){
							// lower bound for the squared distance, raised further for terminal atoms
							d = 0.06587777777777777;
							if(terminal1){
								d *= 1.5;
							}
							if(terminal2){
								d *= 1.5;
							}
						}else if(terminal1 != true){
							d *= 0.9;
						}
						sum += (1/d);
					}
				}
			}
		}
		return sum;
	}

	private static boolean hasTerminalFlag(int f1) {
		return ((f1&0x04) ==  0x04);
	}

	private static boolean bondLengthAcceptable(double t, MoleculeGraph m){
		double t2 = t*t;
		for(int i = m.getBondCount()-1;i>=0;i--){
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			// Compares squared lengths: 2.3716 is 1.54 squared and the allowed deviation is t
			// squared, so with t = 0.1 a bond of 1.6 (2.56, off by 0.1884) fails.
			if(Math.abs(dist2(a1, a2) - 2.3716) > t2){
				return false;
			}
		}
		return true;
	}

	private static void changeInternalAngleAtFixed(int idx, int[] atomFlags, int[] fragID, double[][] intang, int[][] ctab, BondTable btab, BitSet s, MoleculeGraph m){ 
		setFragmentTo(1.0, s, m);
		changeInternalAngleAtFixed(idx, atomFlags, fragID, intang, ctab, btab, m);
	}

	private static void changeInternalAngleAtFixed(int idx, int[] atomFlags, int[] fragID, double[][] intang, int[][] ctab, BondTable btab, MoleculeGraph m){
		int[] an = ctab[idx];
		int anl = an.length;
		int f = atomFlags[idx];
		int id = fragID[idx]&0xFFFF;
		if(debugLevel > 5){
			System.err.println("        changeInternalAngleAtFixed "+(idx+1));
		}
		
		if((f&0x01) != 0 && hasNonfixedRingAtom(idx, id, an, atomFlags, fragID, m)){
			int from = -1;
			for(int i = an.length - 1;i>=0 && from < 0;i--){
				int l = an[i];
				MolAtom a = m.getAtom(l);
				if(a.getZ() == 2.0){
					from = l;
				}
			}
			// Without a neighbour at z 2.0 there is no reference for the ring flip, so nothing
			// changes.
			if (from == -1) {
                if ((Clean2D.errorLevel ) == 1) {
                    System.err.println("No from atom found for ring flip");
                }
                return;
            }
			flipRingCoordinatesAndIntAngs(idx, from, ctab, btab, fragID, intang, atomFlags, m);
			if(debugLevel > 5){System.err.println("        Ring Internal Angle changed");}
			return;
		}else if((f&0x0400) != 0){
			if(debugLevel > 5){System.err.println("        "+(idx+1)+" STEREOATOM flip");}
			// The high 16 bits of a fragID entry hold the stereo id; the low 16 bits, read
			// elsewhere with & 0xFFFF, hold the fragment id.
			int sid = fragID[idx] >> 16;
			// Only the first neighbour with the same stereo id and z other than 2.0 is flipped;
			// the angle at idx itself is still changed below.
			for(int i = 0;i<anl;i++){
				int l = an[i];
				MolAtom a = m.getAtom(l);
				int sid_l = fragID[l] >> 16;
				if(sid == sid_l && (a.getZ() != 2.0)){
					if(debugLevel > 5){System.err.println("also flip STEREOATOM "+(l+1));}

					int f_l = atomFlags[l];
					if((f_l&0x01) != 0){
						flipRingWithStereoAtom(idx, atomFlags, fragID, intang, ctab, btab, m, l);
						break;
					}else{
						flipInternalAngle(l, ctab[l], btab, intang);
						break;
					}
				}
			}
		}
		if(anl < 4){
			flipInternalAngle(idx, an, btab, intang);
		}else{
			// The count from fixedLigandCount must equal the number of neighbours whose z is not
			// 2.0, or the arrays below overflow.
			int nonf = anl - fixedLigandCount(m.getAtom(idx));
			int fixeda = 0;
			int fixedb = 0;
			int[] nonfixedb = new int[nonf];
			int[] nonfixeda = new int[nonf];
			double[] intangf = new double[nonf];
			int nf = 0;
			
			for(int i = 0;i<anl;i++){
				int l = an[i];
				if(m.getAtom(l).getZ() == 2.0){
					// If several neighbours have z 2.0, the last one becomes the reference.
					fixedb = btab.getBondIndex(idx, l);
					fixeda = l;
				}else{
					nonfixedb[nf] = btab.getBondIndex(idx, l);
					nonfixeda[nf] = l;
					nf++;
				}
			}
			
			for(int i = 0;i<nf;i++){
				intangf[i] = intang[fixedb][nonfixedb[i]];
			}

			for(int i = 0;i<nf;i++){
				// Rotates the angles between the fixed bond and the other bonds by one step; with
				// three non-fixed bonds the angles [a, b, c] become [c, a, b].
				intang[fixedb][nonfixedb[(i+1)%nf]] = intangf[i];
			}
			
			resolveIntAngFromReference(fixeda, idx, btab, an, intang);
		}
	}

    private static void flipRingWithStereoAtom(int idx, int[] atomFlags,
                                               int[] fragID, double[][] intang, int[][] ctab, BondTable btab,
                                               MoleculeGraph m,
                                               int otherStereoIdx) {
        int ac = ctab.length;
        BitSet needToTransform = new BitSet(ac);
        needToTransform.set(idx);
        recursiveSelectAtomToTransformation(otherStereoIdx, ctab,
                needToTransform);
        // The stereo atom itself is never moved.
        needToTransform.clear(idx);
        for (int j = 0; j < ac; j++) {
            if (needToTransform.get(j)) {
                MolAtom a = m.getAtom(j);
                // Only fixed atoms on the far side are kept. They are set to 1 for the duration of
                // the flip and restored to 2 after being transformed.
                if (a.getZ() == 2) {
                    a.setZ(1);
                } else {
                    needToTransform.clear(j);
                }
            }
        }
        if (needToTransform.cardinality() > 0) {
            MolAtom a = m.getAtom(otherStereoIdx);
            // The pivot is marked fixed only for the flip, so the z check in
            // flipRingCoordinatesAndIntAngs skips its recursive angle change. Afterwards it is
            // reset to 1, even though the rest of its fragment stays at 2.
            a.setZ(2); //temporarily
            BitSet flipped = flipRingCoordinatesAndIntAngs(otherStereoIdx, idx, ctab, btab,
                    fragID, intang, atomFlags, m);
            // Atoms already moved with the fragment are removed here so they are not transformed a
            // second time.
            needToTransform.andNot(flipped);
            // Both atoms lie on the mirror line, so computing the transform after the flip gives
            // the same line.
            CTransform3D T = getFlippingTrasformation(otherStereoIdx, idx, m);
            for (int j = needToTransform.nextSetBit(0); j >= 0; j = needToTransform
                    .nextSetBit(j + 1)) {
                if (needToTransform.get(j)) {
                    MolAtom tr = m.getAtom(j);
                    tr.transform(T, false);
                    tr.setZ(2);
                }
            }
            a.setZ(1);
        } else {

            flipRingCoordinatesAndIntAngs(otherStereoIdx, idx, ctab, btab, fragID, intang,
                        atomFlags, m, false);

        }
    }

    private static BitSet flipRingCoordinatesAndIntAngs(int idx, int from,
                                                        int[][] ctab, BondTable btab, int[] fragID, double[][] intang,
                                                        int[] atomFlags, MoleculeGraph m, boolean setAtomsFixed) {
        // Only the low 16 bits are compared as the fragment id.
        int id = fragID[idx] & 0xffff;
        int ac = ctab.length;
        boolean[] done = new boolean[ac];
        // Marking `from` as done keeps the recursion from crossing back through it.
        done[from] = true;
        for (int i = 0; i < ac; i++) {
            int fID = fragID[i] & 0xffff;
            if (fID == id) {
                flipInternalAngle(i, ctab[i], btab, intang);
                if (m.getAtom(i).getZ() != 2 && (atomFlags[i] & 0x400) != 0) {
                    recursiveIntangChange(i, intang, ctab, btab, atomFlags, done);
                }
            }
        }
        CTransform3D T = getFlippingTrasformation(idx, from, m);
        BitSet flipped = new BitSet(ac);
        for (int i = ac - 1; i >= 0; i--) {
            int lid = fragID[i] & 0xffff;
            if (lid == id) {
                flipped.set(i);
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
                if (setAtomsFixed) {
                    a.setZ(2);
                }
            }
        }
        return flipped;
    }

    private static BitSet flipRingCoordinatesAndIntAngs(int idx, int from,
                                                        int[][] ctab, BondTable btab, int[] fragID, double[][] intang,
                                                        int[] atomFlags, MoleculeGraph m) {
        return flipRingCoordinatesAndIntAngs(idx, from, ctab, btab, fragID, intang,
                atomFlags, m, true);
    }

    private static void recursiveIntangChange(int idx, double[][] intang,
                                              int[][] ctab, BondTable btab, int[] atomFlags, boolean[] done) {
        done[idx] = true;
        int[] an = ctab[idx];
        int ac = an.length;
        for (int i = 0; i < ac; i++) {
            int lig = an[i];
            // Neighbours with flag bit 1 set stop the recursion and keep their angles.
            if (!done[lig] && (atomFlags[lig] & 1) == 0) {
                flipInternalAngle(lig, ctab[lig], btab, intang);
                recursiveIntangChange(lig, intang, ctab, btab, atomFlags, done);
            }
        }
    }

    private static void flipInternalAngle(int idx, int[] an, BondTable btab,
                                          double[][] intang) {
        int ac = an.length;
        for (int i = 0; i < ac; i++) {
            int b0 = btab.getBondIndex(an[i], idx);
            for (int j = i + 1; j < ac; j++) {
                int b1 = btab.getBondIndex(an[j], idx);
                double fi = intang[b0][b1];
                // This assumes intang[b1][b0] == -intang[b0][b1], and both entries are negated so
                // that relation holds. For example, 2.0/-2.0 becomes -2.0/2.0.
                intang[b0][b1] = -fi;
                intang[b1][b0] = fi;
            }
        }
    }

    private static CTransform3D getFlippingTrasformation(int i1, int i2,
                                                         MoleculeGraph m) {
        MolAtom a1 = m.getAtom(i1);
        MolAtom a2 = m.getAtom(i2);
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        return getFlippingTrasformation(p1, p2);
    }

    private static CTransform3D getFlippingTrasformation(DPoint3 p1,
                                                         DPoint3 p2) {
        CTransform3D T = new CTransform3D();
        // This is a half-turn about an in-plane axis through p1 along p1-p2, which mirrors x and y
        // across that line. Because z may change too, callers rewrite the z markers afterwards.
        T.setRotation(p1.x - p2.x, p1.y - p2.y, 0, Math.PI);
        T.setRotationCenter(p1);
        return T;
    }

    private static void flipCoordinatesWithId(DPoint3 p1, DPoint3 p2, int id,
                                              int[] fragID, MoleculeGraph m) {
        CTransform3D T = getFlippingTrasformation(p1, p2);
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            int lid = fragID[i] & 0xffff;
            if (lid == id) {
                MolAtom a = m.getAtom(i);
                // The marker is read before the transform because the transform may move z.
                boolean fixed = a.getZ() == 2;
                a.transform(T, false);
                if (fixed) {
                    a.setZ(2);
                } else {
                    a.setZ(1);
                }
            }
        }
    }

    private MoleculeGraph cloneAndInitialize(MoleculeGraph m) {
        MoleculeGraph umol = m.getGraphUnion();


        if (addHydrogensToChiralAtoms) {
            int[][] localctab = umol.getCtab();
            int l = localctab.length;
            int[] c = new int[l];
            for (int i = 0; i < l; i++)
                c[i] = umol.getParity(i);

            if (!useStereoFromFlags) {
                for (int i = 0; i < l; i++) {
                    MolAtom a = m.getAtom(i);
                    if (c[i] > 0) {
                        // Positive parities are written into the flag bits selected by mask 7 of
                        // the atoms of m. The umol indexes are used on m directly.
                        a.setFlags(c[i], 7);
                    }
                }
            }

            for (int i = 0; i < l; i++) {
                // Hydrogens are added only for parity 1 or 2, only when the center has implicit
                // hydrogens, only when no ligand is terminal, and only when the center is outside
                // an attachment sgroup.
                if (c[i] == 1
                        || c[i] == 2) {
                    MolAtom center = umol.getAtom(i);
                    //If center has no implicit hydrogen, end-of-conversation
                    if (center.getImplicitHcount() > 0) {
                        // If any of the ligands is terminal, no need to put H atom in
                        boolean terminalLigand = false;
                        int[] an = localctab[i];
                        for (int j = 0; j < an.length; j++) {
                            int ligandIdx = an[j];
                            if (localctab[ligandIdx].length == 1) {
                                terminalLigand = true;
                                break;
                            }
                        }
                        if (!terminalLigand && center.getAttachParentSgroup() == null) {
                            MolAtom H = new MolAtom(1);
                            umol.add(H);
                            umol.add(new MolBond(center, H, 1));
                        }
                    }
                }
            }
        }

        MoleculeGraph mol = new MoleculeGraph();
        umol.clonecopy(mol);
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            // Map values are cleared because a map of 2 later means fixed. A user map of 2 would
            // otherwise read as a fixed atom.
            a.setAtomMap(0);
        }

        // The order matters. ionicBondSetup runs last, so its bond counts include the mock bonds
        // added by the first two steps.
        electronFlowSetup(m, umol, mol);
        multicenterBondSetup(m, mol);
        ionicBondSetup(m, mol);

        //mark the atoms to be fixed on the cloned molecule
        if (partialCleanForMolecules) {
            // fixedAtoms must be non-null when partialCleanForMolecules is set. Its entries are
            // indexes into the cloned molecule.
            int fixedl = fixedAtoms.length;
            for (int i = 0; i < fixedl; i++) {
                int fixIdx = fixedAtoms[i];
                MolAtom a = mol.getAtom(fixIdx);
                a.setAtomMap(2);
            }
        }

        return mol;
    }

    //fakeBonds
    private void ionicBondSetup(MoleculeGraph originalMol, MoleculeGraph clonedMol) {
        List<Integer> positiveStandaloneIons = new ArrayList<>();
        List<Integer> negativeStandaloneIons = new ArrayList<>();
        List<Integer> nonStandaloneIons = new ArrayList<>();
        for (int i = 0; i < clonedMol.getAtomArray().length; i++) {
            MolAtom atom = clonedMol.getAtom(i);
            // A charged atom with exactly one bond is paired whatever its sign. A charged atom
            // with no bonds is sorted by sign, and charged atoms with two or more bonds are
            // ignored.
            if (atom.getCharge() != 0 && atom.getBondCount() == 1) {
                nonStandaloneIons.add(i);
            } else if (atom.getCharge() < 0 && atom.getBondCount() == 0) {
                negativeStandaloneIons.add(i);
            } else if (atom.getCharge() > 0 && atom.getBondCount() == 0){
                positiveStandaloneIons.add(i);
            }
        }
        pairIons(originalMol, clonedMol, nonStandaloneIons, negativeStandaloneIons, positiveStandaloneIons);
    }

    //fakeBonds
    private void pairIons(MoleculeGraph originalMol, MoleculeGraph clonedMol, List<Integer> nonStandaloneIons, List<Integer> negativeStandaloneIons, List<Integer> positiveStandalIons) {
        Iterator<Integer> nonStandaloneIterator = nonStandaloneIons.iterator();
        Iterator<Integer> negativeIterator = negativeStandaloneIons.iterator();
        Iterator<Integer> positiveIterator = positiveStandalIons.iterator();
        while(nonStandaloneIterator.hasNext()) {
            int nonStandaloneIonIndex = nonStandaloneIterator.next();
            MolAtom nonStandaloneIon = clonedMol.getAtom(nonStandaloneIonIndex);
            if (nonStandaloneIon.getCharge() > 0 ) {
                if (negativeIterator.hasNext()) {
                    // The candidate is consumed even when the parent check below rejects it; it is
                    // not offered to a later ion.
                    int negativeIonIndex = negativeIterator.next();
                    MolAtom negativeIon = clonedMol.getAtom(negativeIonIndex);
                    //Only add bonds between atoms from the same sgroup
                    if (originalMol.getAtom(negativeIonIndex).getParent() == originalMol.getAtom(nonStandaloneIonIndex).getParent()) {
                        clonedMol.add(new MolBond(nonStandaloneIon, negativeIon, 3));
                        fakeBonds.add(new CommutativePair<>(nonStandaloneIonIndex, negativeIonIndex));
                    }
                }
            } else {
                if (positiveIterator.hasNext()) {
                    int positiveIonIndex = positiveIterator.next();
                    MolAtom positiveIon = clonedMol.getAtom(positiveIonIndex);
                    //Only add bonds between atoms from the same sgroup
                    if (originalMol.getAtom(positiveIonIndex).getParent() == originalMol.getAtom(nonStandaloneIonIndex).getParent()) {
                        clonedMol.add(new MolBond(nonStandaloneIon, positiveIon, 3));
                        fakeBonds.add(new CommutativePair<>(positiveIonIndex, nonStandaloneIonIndex));
                    }
                }

            }
        }
        // Leftover standalone ions are paired one to one in index order. For example, with
        // one-bonded +1, free -1, free -1 and free +1, the first ion takes the first -1, and the
        // free +1 then takes the second -1.
        while (positiveIterator.hasNext() && negativeIterator.hasNext()) {
            int positiveIonIndex = positiveIterator.next();
            MolAtom positiveIon = clonedMol.getAtom(positiveIonIndex);
            int negativeIonIndex = negativeIterator.next();
            MolAtom negativeIon = clonedMol.getAtom(negativeIonIndex);
            if (originalMol.getAtom(positiveIonIndex).getParent() == originalMol.getAtom(negativeIonIndex).getParent()) {
                clonedMol.add(new MolBond(positiveIon, negativeIon, 3));
                fakeBonds.add(new CommutativePair<>(positiveIonIndex, negativeIonIndex));
            }
        }
    }

    //fakeBonds
    private void electronFlowSetup(MoleculeGraph m, MoleculeGraph umol,
                                   MoleculeGraph mol) {
        MDocument mrvDoc = m.getDocument();
        if (mrvDoc != null) {
            int objCount = mrvDoc.getObjectCount();
            for (int i = 0; i < objCount; i++) {
                MObject obj = mrvDoc.getObject(i);
                if (obj instanceof MEFlow) {
                    MEFlow eflow = (MEFlow) obj;
                    //the sink is either an atom pair or a single atom
                    Object sink = eflow.getMolObject(1);
                    if (sink instanceof MolAtom[]) {
                        MolAtom[] sinkAtoms = (MolAtom[]) sink;
                        // umol atoms are mapped to mol by index, which relies on clonecopy keeping
                        // atom order.
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtoms[0]));
                        MolAtom sink2 = mol.getAtom(umol.indexOf(sinkAtoms[1]));
                        MolBond mockBond = new MolBond(sink1, sink2, 0);
                        // The check skips a pair mol already contains, so it gets neither a second
                        // mock bond nor a second fakeBonds entry.
                        if (!MoleculeUtil.contains(mol, mockBond)) {
                            mol.add(mockBond);
                            fakeBonds.add(new CommutativePair<>(mol.indexOf(sink1), mol.indexOf(sink2)));
                        }
                    } else if (sink instanceof MolAtom) {
                        MolAtom sinkAtom = (MolAtom) sink;
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtom));
                        Object source = eflow.getMolObject(0);
                        // When the source is not a single atom, nothing is added for a single-atom
                        // sink.
                        if (source instanceof MolAtom) {
                            MolAtom sourceAtom = (MolAtom) source;
                            MolAtom source1 = mol.getAtom(umol.indexOf(sourceAtom));
                            MolBond mockBond = new MolBond(source1, sink1, 0);
                            if (!MoleculeUtil.contains(mol, mockBond)) {
                                mol.add(mockBond);
                                fakeBonds.add(new CommutativePair<>(mol.indexOf(source1), mol.indexOf(sink1)));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void multicenterBondSetup(MoleculeGraph m_orig,
                                             MoleculeGraph mol) {
        //here we will create mock bonds between multicentre atoms and their ligands, outside the multicenter group
        if (m_orig instanceof Molecule) {
            Molecule m = (Molecule) m_orig;
            MolBond[] bondCorr = mol.getBondArray();
            for (int i = 0; i < m.getSgroupCount(); i++) {
                Sgroup sg = m.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mcsg = (MulticenterSgroup) sg;
                    MolAtom ca = mcsg.getCentralAtom();
                    int bc = ca.getBondCount();
                    for (int j = 0; j < bc; j++) {
                        MolBond mcb = ca.getBond(j);
                        MolAtom closingAtom = isClosedPath(mcb, ca, m, mol, mcsg);
                        if (closingAtom != null) {
                            MolAtom ca_mol = mol.getAtom(m.indexOf(ca));
                            int mcb_idx = m.indexOf(mcb);
                            MolBond mcb_mol = bondCorr[mcb_idx];
                            MolAtom a2 = mcb_mol.getOtherAtom(ca_mol);
                            MolBond bnew = new MolBond(a2, closingAtom, mcb
                                    .getFlags());
                            mol.add(bnew);
                            // bondCorr maps bond indexes of m to bonds of mol, so the entry is
                            // pointed at the replacement bond. The replacement keeps the flags of
                            // the bond from the central atom.
                            bondCorr[mcb_idx] = bnew;
                            mol.removeBond(mcb_mol);
                        }
                    }
                }
            }
        }
    }

    private static MolAtom isClosedPath(MolBond b, MolAtom ca, Molecule m,
                                        MoleculeGraph mol, MulticenterSgroup mcsg) {
        //Handling sgroup exapnsion: If the parent of the mcsg is a SuperAtom in Expand/step through
        // state, then we need to use non contracted version of the molecule for the investigation
        Sgroup parent = mcsg.getParentSgroup();
        //We will use this later to set it back to original state
        boolean parentExpanded = false;
        // A type 0 parent is treated as a superatom. In state 2 or 3 it is expanded here and
        // contracted again before the later returns.
        if ((parent != null) && (parent.getType() == 0) && ((((SuperatomSgroup) parent).getXState() == 2) || (((SuperatomSgroup) parent).getXState() == 3))) {
            ((SuperatomSgroup) parent).expand(0);
            parentExpanded = true;
        }
        //check if ligand b leads to a ring which is closed through bond with ligand atom
        //of multicenter sgroup
        MolAtom endp1 = b.getOtherAtom(ca);
        // A ligand that is itself the central atom of a multicenter group is replaced by that
        // group's first atom.
        endp1 = replaceCenterAtomWithSgroupAtom(endp1, m);
        int ep = m.indexOf(endp1);
        if (ep < 0 && errorLevel == 1) {
            System.err
                    .println("Some problem during multicenterBondSetup, close path finding");
            return null;
        }
        //create atom set for ligand atoms in multicenter sgroup
        int mcsg_ac = mcsg.getAtomCount();
        BitSet mset = new BitSet(mcsg_ac);
        for (int i = 0; i < mcsg_ac; i++) {
            MolAtom a = mcsg.getAtom(i);
            if (a != ca) {
                int idx = m.indexOf(a);
                if (idx >= 0) {
                    mset.set(idx);
                } else {
                    if (errorLevel == 1){
                        System.err
                                .println("Some problem during multicenterBondSetup, multicenter atom identification");
                    }
                }
            }
        }
        int[][] ctabmc;
        if (parentExpanded) {
            // After expansion, m's own connection table reflects the expanded atoms.
            ctabmc = m.getCtab();
        } else {
            ctabmc = mol.getCtab();
        }
        IntVector cp = new IntVector(); //closing points
        BitSet used = new BitSet(mol.getAtomCount());
        used.set(ep);
        backTrack(ep, ctabmc, used, cp, mset);
        // Exactly one path must reach the group. If two paths reach the same member, cp holds two
        // entries and the bond is left alone.
        if (cp.size() != 1) {
            if (parentExpanded) {
                ((SuperatomSgroup) parent).contract(0);
            }
            return null;
        }
        //Multicenter atoms connected by ring
        MolAtom sgroupConn = m.getAtom(cp.get(0));
        int sgConn = mcsg.indexOf(sgroupConn);
        //center:
        int ac = mcsg.getAtomCount();
        boolean[] lSet = new boolean[ac];
        boolean[] set = new boolean[ac];
        int[] d = {1, 1};
        int[][] mcctab = getCtab(mcsg);
        int l = getLongestChainSet(sgConn, d, mcctab, lSet, set, null);
        // The walk from the connecting atom takes l / 2 steps. For example, l = 5 gives 2 steps.
        int c_idx = getElemenetAt(sgConn, l / 2, lSet, mcctab);
        if (c_idx < 0 && errorLevel == 1) {
            System.err
                    .println("Some problem during multicenterBondSetup, center atom location");
            if (parentExpanded) {
                ((SuperatomSgroup) parent).contract(0);
            }
            return null;
        }
        //convert indexes to real molecule
        int c_idx_in_mol = m.indexOf(mcsg.getAtom(c_idx));

        if (parentExpanded) {
            ((SuperatomSgroup) parent).contract(0);
        }

        // The result is the group atom to be bonded to the ligand in place of the central atom.
        return mol.getAtom(c_idx_in_mol);
    }

    private static MolAtom replaceCenterAtomWithSgroupAtom(MolAtom a,
                                                           Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup mcsg = (MulticenterSgroup) sg;
                MolAtom ca = mcsg.getCentralAtom();
                if (ca == a) {
                    a = mcsg.getAtom(0);
                    return a;
                }
            }
        }
        return a;
    }

    /**
     * All simple paths from idx are explored because `used` is cleared on return, so the cost
     * grows with the number of paths. A path stops at the first member of `set`, and that member
     * is added once per path reaching it.
     */
    private static void backTrack(int idx, int[][] ctab, BitSet used,
                                  IntVector cp, BitSet set) {
        int[] an = ctab[idx];
        for (int i = 0; i < an.length; i++) {
            int lig = an[i];
            if (!used.get(lig)) {
                used.set(lig);
                if (set.get(lig)) {
                    cp.add(lig);
                } else {
                    backTrack(lig, ctab, used, cp, set);
                }
                used.clear(lig);
            }
        }
    }

    /**
     * At each step the walk takes the first neighbour marked in s. It returns -1 when a step finds
     * no marked neighbour before d reaches 0.
     */
    private static int getElemenetAt(int idx, int d, boolean[] s, int[][] ctab) {
        if (d == 0)
            return idx;
        int[] an = ctab[idx];
        for (int i = 0; i < an.length; i++) {
            int lig = an[i];
            if (s[lig])
                return getElemenetAt(lig, d - 1, s, ctab);
        }
        return -1;
    }

    private static int[][] getCtab(Sgroup sg) {
        SelectionMolecule sgg = sg.getSgroupGraph();
        return sgg.getCtab();
    }

    /**
     * This is the squared distance in x and y only, since z holds markers. For example, (0,0) and
     * (3,4) give 25.
     */
    public static double dist2(MolAtom a1, MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        return dx * dx + dy * dy;
    }

    private static double dist2(double[] c1, double[] c2) {
        double dx = c1[0] - c2[0];
        double dy = c1[1] - c2[1];
        return dx * dx + dy * dy;
    }

    /**
     * This returns the first atom with z == 2, or -1 when there is none.
     */
    private static int getFixedIdx(MoleculeGraph m) {
        int l = m.getAtomCount();
        for (int i = 0; i < l; i++) {
            if (m.getAtom(i).getZ() == 2)
                return i;
        }
        return -1;
    }

    private static BitSet getFixedIdxSet(MoleculeGraph m) {
        int l = m.getAtomCount();
        BitSet s = new BitSet(l);
        for (int i = 0; i < l; i++) {
            if (m.getAtom(i).getZ() == 2)
                s.set(i);
        }
        return s;
    }

    /**
     * Each map value of 2 becomes z = 2 and the map is cleared. The method returns null rather
     * than an empty array when no atom is marked.
     */
    private static int[] getAndSetFixedIdxes(MoleculeGraph m) {
        int l = m.getAtomCount();
        int[] tmp = new int[l];
        int n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtomMap() == 2) {
                a.setZ(2);
                a.setAtomMap(0);
                tmp[n] = i;
                n++;
            }
        }
        if (n < 1)
            return null;
        int[] f = new int[n];
        System.arraycopy(tmp, 0, f, 0, n);
        return f;
    }

    private static int fixedLigandCount(MolAtom a) {
        int l = a.getBondCount();
        int n = 0;
        for (int i = 0; i < l; i++) {
            // Ligands are taken per bond, so the result is the number of bonds to fixed atoms.
            if (a.getLigand(i).getZ() == 2)
                n++;
        }
        return n;
    }

    /**
     * This counts the distinct components holding the fixed atoms in f. For example, component ids
     * {0, 0, 3} give 2. It returns -1 for null f or when no ids are returned.
     */
    private static int getFragCount(MoleculeGraph m, int[] f) {
        if (f == null)
            return -1;
        int[] compIds = m.findComponentIds(f);
        if (compIds.length == 0)
            return -1;
        BitSet s = new BitSet();
        for (int i = 0; i < compIds.length; i++)
            s.set(compIds[i]);
        return s.cardinality();
    }

    private static boolean hasMulticentSGroup(BitSet s, Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                // A null set means any multicenter S-group matches, whatever its atoms.
                if (s == null)
                    return true;
                int sgac = sg.getAtomCount();
                for (int j = 0; j < sgac; j++) {
                    MolAtom a = sg.getAtom(j);
                    int idx = m.indexOf(a);
                    if (s.get(idx)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the z coordinate of the atoms of the selected rings to 1.
     * @param m      molecule
     * @param system selected ring indexes
     * @param cssr   rings
     */
    private static void setZToIntAngle(MoleculeGraph m, BitSet system, int[][] cssr) {
        for (int i = cssr.length - 1; i >= 0; --i) {
            if (system.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; --j) {
                    int idx = r[j];
                    m.getAtom(idx).setZ(1);
                }
            }
        }
    }

    private static boolean isAromatic(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            MolBond b = a.getBond(i);
            if (b.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHeavy(MolAtom a) {
        int n = a.getAtno();
        // True for atomic numbers below 5, from 9 to 13, and above 16.
        return n < 5 || (n > 8 && n < 14) || n > 16;
    }

    private static boolean hasTerminal(int[] an, int[] flags) {
        for (int i = an.length - 1; i >= 0; --i) {
            int idx = an[i];
            // Only the low six bits of the flag are compared.
            if ((flags[idx] & 0x3f) == 4) {
                return true;
            }
        }
        return false;
    }

    private static void locateNonfixedLigand(IntVector startIndexes, int stepLimit, MoleculeGraph m, int[][] ctab, int[] atomFlags, int[] fragID, boolean partialClean) {
        int poss = 0;
        int sumPoss = 1;
        for (int i = ctab.length - 1; i >= 0; --i) {
            MolAtom c = m.getAtom(i);
            // core must be fixed atom
            if (c.getZ() == 2) {
                // Each fixed core atom is added at most once, on its first non-fixed neighbour. A
                // neighbour whose whole flag word equals 4 is not added itself.
                boolean fixedAdded = false;
                int[] an = ctab[i];
                for (int j = an.length - 1; j >= 0; --j) {
                    int idx = an[j];
                    int f = atomFlags[idx];
                    MolAtom a = m.getAtom(idx);
                    if (a.getZ() != 2) {
                        if (!fixedAdded) {
                            fixedAdded = true;
                            poss = getNumberOfPossibilities(i, atomFlags, fragID, an, m);
                            // The running count is checked against stepLimit before the index is
                            // added. Once the limit is reached the method returns without adding
                            // the atom that reached it.
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.add(i);
                        }
                        if (f != 4) {
                            int[] anl = ctab[idx];
                            poss = getNumberOfPossibilities(idx, atomFlags, fragID, anl, m);
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.add(idx);
                        }
                    }
                }
            }
        }
    }

    private static boolean hasNonfixedLigand(MoleculeGraph m, int[] an) {
        for (int i = an.length - 1; i >= 0; --i) {
            MolAtom a = m.getAtom(an[i]);
            if (a.getZ() != 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonfixedRingAtom(int idx, int id, int[] an, int[] atomFlags, int[] fragID, MoleculeGraph m) {
        for (int i = an.length - 1; i >= 0; --i) {
            int lig = an[i];
            int lid = fragID[lig] & 0xFFFF;
            MolAtom a = m.getAtom(lig);
            if ((atomFlags[lig] & 1) != 0 && id == lid && a.getZ() != 2) {
                return true;
            }
        }
        return false;
    }

    private static void fixFragment(int id, int[] fragID, int[] atomFlags, MoleculeGraph m) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            // Only the low 16 bits of fragID hold the fragment id.
            int fID = fragID[i] & 0xFFFF;
            if (fID == id) {
                MolAtom a = m.getAtom(i);
                a.setZ(2);
                atomFlags[i] &= ~0x800;
            }
        }
    }

    /**
     * Sets the z coordinate of the atoms of the given fragment to the given value.
     * @param value     new z coordinate
     * @param id        fragment id to search
     * @param fragID    fragment ids of the atoms
     * @param atomFlags atom flags
     * @param m         molecule
     * @param s         collects the indexes of the changed atoms, may be null
     */
    private static void setFragmentTo(double value, int id, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet s) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            int fID = fragID[i] & 0xFFFF;
            if (fID == id) {
                MolAtom a = m.getAtom(i);
                // The 0x800 bit is cleared for every atom of the fragment, but s records only the
                // atoms whose z actually changed.
                atomFlags[i] &= ~0x800;
                if (a.getZ() != value) {
                    a.setZ(value);
                    if (s != null) {
                        s.set(i);
                    }
                }
            }
        }
    }

    /**
     * Sets the z coordinate of the given atoms to the given value.
     * @param value new z coordinate
     * @param s   bitSet representation of set atoms
     * @param m   molecule
     */
    private static void setFragmentTo(double value, BitSet s, MoleculeGraph m) {
        for (int i = s.nextSetBit(0); i >= 0; i = s.nextSetBit(i + 1)) {
            MolAtom a = m.getAtom(i);
            a.setZ(value);
        }
    }

    private static void setZ(MoleculeGraph m, double n) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            m.getAtom(i).setZ(n);
        }
    }

    private static void setZ(int[] x, MoleculeGraph m, double n) {
        for (int i = x.length - 1; i >= 0; --i) {
            MolAtom a = m.getAtom(x[i]);
            a.setZ(n);
        }
    }

    private static void saveCoordinates(MoleculeGraph m, double[] c) {
        int ac = m.getAtomCount();
        int p = c.length / ac;
        // Stride p is c.length divided by the atom count: 3 stores x, y, z, 2 stores x, y, 1
        // stores x only. For example 30 values for 10 atoms store x, y, z. The molecule needs at
        // least one atom.
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            int n = i * p;
            c[n] = a.getX();
            if (p > 1) {
                c[n + 1] = a.getY();
            }
            if (p > 2) {
                c[n + 2] = a.getZ();
            }
        }
    }

    /**
     * Try to restore coordinates
     * @param m molecule graph
     * @param d coordinates.
     * @return false, if d is null
     */
    private static boolean restoreCoordinates(MoleculeGraph m, double[] d) {
        int ac = m.getAtomCount();
        // The null check comes before the division below, so a null array returns false without
        // touching any atom. A missing y or z becomes 0.
        if (d == null) {
            return false;
        }
        int p = d.length / ac;
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            int n = i * p;
            a.setXYZ(d[n],
                    p > 1 ? d[n + 1] : 0.0,
                    p > 2 ? d[n + 2] : 0.0);
        }
        return true;
    }

    /**
     * Returns the number of fixed atoms (atoms with z coordinate 2).
     * @param m molecule
     * @return the number of fixed atoms
     */
    private static int getFixedAtomCount(MoleculeGraph m) {
        int ac = m.getAtomCount();
        int n = 0;
        for (int i = 0; i < ac; ++i) {
            if (m.getAtom(i).getZ() == 2) {
                ++n;
            }
        }
        return n;
    }

    private static int getHypotheticalEdges(MolAtom a) {
        int bc = a.getBondCount();
        // Only atoms with exactly two bonds are adjusted. A bond of type 3 or 9, or two bonds of
        // type 2, gives 2; otherwise the result is 3 unless contractedSgroup or isHeavy holds.
        if (bc == 2) {
            int dbc = 0;
            for (int i = 0; i < bc; ++i) {
                int t = a.getBond(i).getType();
                if (t == 3 || t == 9) {
                    return 2;
                }
                if (t == 2) {
                    dbc += 1;
                }
            }
            if (dbc == bc) {
                return 2;
            }
            if (contractedSgroup(a) || isHeavy(a)) {
                return bc;
            } else {
                return 3;
            }
        }
        return bc;
    }

    private static int getIdxWithFlag(int f, int[] atomFlags, int[] idxes) {
        int l = idxes.length;
        for (int i = 0; i < l; ++i) {
            if ((atomFlags[idxes[i]] & f) == f) {
                return idxes[i];
            }
        }
        return -1;
    }

    private static int[] convert(int[] an, int[] convTable) {
        int l = an.length;
        int[] idxes = new int[l];
        for (int i = 0; i < l; ++i) {
            idxes[i] = convTable[an[i]];
        }
        return idxes;
    }

    /**
     *
     * @param r
     * @param a
     * @return the first index of a, or -1 (for equality, the == is used)
     */
    private static int indexOf(Object[] r, Object a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            // Uses identity comparison, so an equal but distinct object is not found.
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * @param r
     * @param a
     * @return the first index of a, or -1
     */
    private static int indexOf(int[] r, int a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    private static boolean allContains(int[] a, int[] b) {
        // An empty a gives true. The cost is a.length times b.length.
        int l = a.length;
        for (int i = 0; i < l; ++i) {
            if (indexOf(b, a[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int numberOfSetBitUntil(BitSet s, int idx) {
        int n = 0;
        // Counts set bits strictly below idx; for bits {1, 4, 7} and idx 7 the result is 2.
        for (int i = s.nextSetBit(0); i >= 0 && i < idx; i = s.nextSetBit(i + 1)) {
            ++n;
        }
        return n;
    }

    /**
     * Transform 2Dpoints in array (x1, y1, x2, y2, ...)
     * @param c
     * @param t
     */
    private static void transform(double[] c, CTransform3D t) {
        DPoint3 p = new DPoint3();
        // Pairs (c[i - 1], c[i]) are read from the end, so c.length must be even. Only x and y are
        // written back.
        for (int i = c.length - 1; i >= 0; --i, --i) {
            p.y = c[i];
            p.x = c[i - 1];
            t.transform(p);
            c[i] = p.y;
            c[i - 1] = p.x;
        }
    }

    private static void transform(DPoint3[] p, CTransform3D t) {
        for (int i = p.length - 1; i >= 0; --i) {
            t.transform(p[i]);
        }
    }

    /**
     * Transforms the atoms in the given set by T.
     * @param set
     * @param m
     * @param T
     */
    private static void transform(BitSet set, MoleculeGraph m, CTransform3D T) {
        for (int i = 0; i < set.length(); i++) {
            if (set.get(i)) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
            }
        }
    }

    /**
     * Transforms the nonfixed atoms of the given fragment by T.
     * @param T
     * @param id
     * @param fragID
     * @param m
     */
    private static void transformNonfixedFrag(CTransform3D T, int id, int[] fragID, MoleculeGraph m) {
        // fragID needs at least as many entries as the molecule has atoms. Fixed atoms (z 2) are
        // not moved.
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            int fID = fragID[i] & 0xFFFF;
            if (fID == id && a.getZ() != 2) {
                a.transform(T, false);
            }
        }
    }

    private static void removeCTStereo(MoleculeGraph m, int flags) {
        for (int i = m.getBondCount() - 1; i >= 0; --i) {
            MolBond b = m.getBond(i);
            if (b.getType() == 2 &&
                    (flags == 0 || (b.getFlags() & 0xc0) != 192)) {
                // Writes 0 under mask 192 on double bonds. With nonzero flags, bonds whose two 192
                // bits are both set are left alone.
                b.setFlags(0, 192);
            }
        }
    }

    private static void sortCSSR(int[][] cssr) {
        int cssrl = cssr.length;
        int[] ringl = new int[cssrl];
        for (int i = 0; i < cssrl; ++i) {
            ringl[i] = cssr[i].length;
        }
        // Rings are reordered together with their lengths, longest first.
        ArrayTools.sortDescending(ringl, cssr);
    }

    /**
     * Get the 2D bond stereo descriptor.
     * @param c1 point 1
     * @param c2 point 2
     * @param c3 point 3
     * @param c4 point 4
     * @return 64 or 128 by the relative position of the end points, 192 if it cannot be determined
     */
    private static int getStereo2(double[] c1, double[] c2, double[] c3, double[] c4) {
        double ax = c1[0] - c2[0];
        double ay = c1[1] - c2[1];
        double bx = c3[0] - c2[0];
        double by = c3[1] - c2[1];
        double cx = c4[0] - c3[0];
        double cy = c4[1] - c3[1];

        double ab = ax * bx + ay * by;
        double ac = ax * cx + ay * cy;
        double bb = bx * bx + by * by;
        double bc = bx * cx + by * cy;

        // With a = c1 - c2, b = c3 - c2 and c = c4 - c3, this equals -|b|^2 times the dot product
        // of the parts of a and c perpendicular to b. It is negative when c1 and c4 lie on the
        // same side of the c2-c3 line and positive when they lie on opposite sides. Example: c1
        // (0,1), c2 (0,0), c3 (1,0), c4 (1,1) gives ab 0, ac 1, bb 1, bc 0, so scalar is -1 and
        // the result is 128.
        double scalar = ab * bc - ac * bb;
        double normsq = bb * bb * (ax * ax + ay * ay) * (cx * cx + cy * cy);
        // scalar^2 / normsq is the squared product of the sines of the two end vectors' angles to
        // the middle bond. Below 5.77e-5 (a sine product under about 0.0076) the ends count as in
        // line, and 192 is returned.
        final double epsilon = 5.77e-5;

        /* Determine whether the points are trans or cis. Catch small numerical errors. */
        return scalar * scalar < normsq * epsilon ? 192 : scalar > 0.0 ? 64 : 128;
    }

    /**
     * Determine whether point with the given index is convex or not
     * @param idx
     * @param c
     * @return
     */
    private static boolean isConvex(int idx, double[] c) {
        int l = c.length;
        // c holds x, y pairs. The point at idx is removed and tested against the polygon of the
        // remaining points.
        double[] p = new double[l - 2];
        int n = 0;
        for (int i = 0; i < l / 2; ++i) {
            if (i != idx) {
                p[n++] = c[2 * i];
                p[n++] = c[2 * i + 1];
            }
        }
        double[] coord = new double[2];
        coord[0] = c[2 * idx];
        coord[1] = c[2 * idx + 1];
        return !inpoly(p, coord);
    }

    private static boolean isConvexInSmallestRing(int idx, int[][] cssr, int[] ridx, MoleculeGraph m) {
        int l = ridx.length;
        int[] smallestRing = null;
        int smallestlength = Integer.MAX_VALUE;
        for (int i = 0; i < l; ++i) {
            int[] r = cssr[ridx[i]];
            if (r.length < smallestlength && indexOf(r, idx) >= 0) {
                smallestRing = r;
                smallestlength = r.length;
            }
        }
        if (smallestRing != null) {
            // convert "c" coordinate array, for "inpoly"
            double[] c = new double[smallestlength * 2 - 2];
            double[] atomc = new double[2];
            int n = 0;
            for (int i = smallestlength - 1; i >= 0; --i) {
                int aidx = smallestRing[i];
                MolAtom a = m.getAtom(aidx);
                if (aidx != idx) {
                    c[n++] = a.getX();
                    c[n++] = a.getY();
                } else {
                    atomc[0] = a.getX();
                    atomc[1] = a.getY();
                }
            }
            return !inpoly(c, atomc);
        }
        return true;
    }

    private static void correctCoordsForOptimization(MoleculeGraph m, int[] atomFlags, double distLimit2) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) == 0) && a1.getZ() == 2) {
                int j = -1;
                int n = 0;
                // The scan restarts from atom 0 after every move, so it ends only when a full pass
                // finds no fixed atom inside the limit. Moves one to five step along the axes;
                // later moves go in a random direction.
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (!(i == j) && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            if (n < 5) {
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            j = -1; // restart
                        }
                    }
                } while (j < ac - 1);
            }
        }
        // The second pass handles fixed atoms that carry 0x200, after the others have moved. With
        // null atomFlags both passes visit every fixed atom.
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) != 0) && a1.getZ() == 2) {
                int j = -1;
                int n = 0;
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (!(i == j) && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            if (n < 5) {
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            j = -1; // restart
                        }
                    }
                } while (j < ac - 1);
            }
        }
    }

    private static void moveFurther(MolAtom a1, MolAtom a2, boolean randomly) {
        double x1 = a1.getX();
        double y1 = a1.getY();
        if (!randomly) {
            double x2 = a2.getX();
            double y2 = a2.getY();
            double dx = x1 - x2;
            double dy = y1 - y2;
            // Each axis moves by the sign of the difference, 0.154 per step. A zero difference
            // counts as +1, so two coincident atoms separate by (+0.154, +0.154).
            dx = dx == 0 ? 1.0 : (dx / Math.abs(dx));
            dy = dy == 0 ? 1.0 : (dy / Math.abs(dy));
            a1.setXYZ(x1 + dx * 0.1 * 1.54, y1 + dy * 0.1 * 1.54, a1.getZ());
        } else {
            // move in a random direction
            double fi = Math.random() * (2.0 * Math.PI);
            a1.setXYZ(x1 + 0.1 * 1.54 * Math.cos(fi), y1 + 0.1 * 1.54 * Math.sin(fi), a1.getZ());
        }
    }

    /**
     * Optimizes the 2D coordinates of the molecule.
     * Atoms with z coordinate 2 are the fixed ones; with the fixed-only flag only these are optimized.
     * The ideal radius of rings smaller than 10 atoms is 0.77 / sin(PI / ring size).
     *
     * @param m molecule
     * @param atomFlags atom flags, may be null
     * @param optFlags optimization flags
     * @return true if optimization has finished
     */
    private static boolean optimizeMolecule(MoleculeGraph m, int[] atomFlags, PartialOptimization opt, int optFlags, int fixFlag, int debugLevel) {

        // Must run before the coordinates are copied into coords below, or the separation would
        // not reach the optimizer. The limit is a squared distance, as the trailing comment shows.
        correctCoordsForOptimization(m, atomFlags, 0.2635111111111111); // (1.54 / 3)^2

        final boolean fixedOnly = (optFlags & 1) != 0;
        final boolean addH = (optFlags & 2) != 0;
        boolean useRings = (optFlags & 4) != 0;
        final boolean absoluteFix = (optFlags & 8) != 0;
        final boolean relativeFix = (optFlags & 0x10) != 0;
        if (debugLevel > 5) {
            System.err.println("Optimization parameters:");
            System.err.println((fixedOnly ? "Only Fixed Atoms " : "") +
                    (addH ? "Add Hydrogen atoms " : "") +
                    (useRings ? "Force ideal small rings " : "") +
                    (absoluteFix ? "Absolute fixed atoms " : "") +
                    (relativeFix ? "Relative fixed atoms" : "")
            );
        }

        int acBefore = m.getAtomCount();

        if (addH) {
            addExplicitHydrogens(m, fixedOnly);
        }

        final int ac = m.getAtomCount();
        // if true then fixed
        boolean[] fixed = new boolean[ac];

        // converted indexes from calculation
        int[] atomConv = new int[ac];

        double[] coords = new double[ac * 2];
        int n = 0;
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            if ((!fixedOnly) || (a.getZ() == 2)) {
                coords[n++] = a.getX();
                coords[n++] = a.getY();
                // atomConv maps a molecule atom index to its pair index in coords. It is
                // meaningful only for atoms that passed the test above. fixed[] is indexed by the
                // same pair index.
                atomConv[i] = n / 2 - 1;

                // Hydrogens added above sit at indexes from acBefore on and have no atomFlags
                // entry, so they are never marked fixed.
                if (atomFlags != null &&
                        i < acBefore) {
                    if (((atomFlags[i] & 0x200) != 0) ||
                            (absoluteFix && (atomFlags[i] & fixFlag) != 0)) {
                        fixed[n / 2 - 1] = true;
                    }
                }
            }
        }

        // shrink arrays
        if (fixedOnly) {
            double[] tmp = new double[n];
            System.arraycopy(coords, 0, tmp, 0, n);
            coords = tmp;

            boolean[] t = new boolean[n / 2];
            System.arraycopy(fixed, 0, t, 0, n / 2);
            fixed = t;
        }

        // Reached when no atom was selected, for example fixed-only mode with no atom at z 2, or
        // an empty molecule.
        if (coords.length == 0) {
            // nothing to optimize
            if (debugLevel > 5) {
                System.err.println("No atoms selected for optimization.");
            }
            return true;
        }

        n = 0;
        int bc = m.getBondCount();
        int eP1[] = new int[bc];
        int[] eP2 = new int[bc];
        for (int i = 0; i < bc; ++i) {
            MolBond b = m.getBond(i);
            MolAtom n1 = b.getAtom1();
            MolAtom n2 = b.getAtom2();
            // In fixed-only mode a bond is kept only if both its ends were packed, so eP1 and eP2
            // never point at unselected atoms.
            if ((!fixedOnly) || (n1.getZ() == 2 && n2.getZ() == 2)) {
                int n1Idx = m.indexOf(n1);
                int n2Idx = m.indexOf(n2);
                eP1[n] = atomConv[n1Idx];
                eP2[n] = atomConv[n2Idx];
                ++n;
            }
        }

        // shrink arrays
        if (fixedOnly) {
            int[] _tmp = new int[n];
            System.arraycopy(eP1, 0, _tmp, 0, n);
            eP1 = _tmp;
            _tmp = new int[n];
            System.arraycopy(eP2, 0, _tmp, 0, n);
            eP2 = _tmp;
        }

        int[][] rings = null;

        if (useRings) {
            // keep the rings smaller than 10 atoms
            int[][] t = m.getCSSR();

            n = 0;
            // Counting first lets rings be sized to exactly the number of rings under 10 atoms.
            for (int i = 0; i < t.length; ++i) {
                if (t[i].length < 10) {
                    ++n;
                }
            }

            rings = new int[n][];

            n = 0;
            for (int i = 0; i < t.length; ++i) {
                if (t[i].length < 10) {
                    rings[n++] = t[i];
                }
            }

            // create ring specific vars
            int l = rings.length;
            double[] idealR = new double[l];
            for (int i = 0; i < l; ++i) {
                int rl = rings[i].length;
                // ideal ring radius
                idealR[i] = 0.77 / Math.sin(Math.PI / rl);
            }
            opt.idealR = idealR;
            opt.centersX = new double[l];
            opt.centersY = new double[l];
        }

        if (!fixedOnly && relativeFix) {
            IntVector atomIdxes = new IntVector();
            int l = generateFixMesh(m, atomFlags, fixFlag, atomIdxes);
            int[] feP1 = new int[l];
            int[] feP2 = new int[l];
            double[] distances = new double[l];

            n = 0;
            for (int i = 0; i < atomIdxes.size(); ++i) {
                // atomIdxes contain molecule atom indexes
                int id1 = atomIdxes.get(i);
                if (id1 >= 0) {
                    int id2 = atomIdxes.get(++i);
                    feP1[n] = id1;
                    feP2[n] = id2;

                    MolAtom a1 = m.getAtom(id1);
                    MolAtom a2 = m.getAtom(id2);
                    double dx = a1.getX() - a2.getX();
                    double dy = a1.getY() - a2.getY();
                    distances[n] = Math.sqrt(dx * dx + dy * dy);
                    ++n;
                }
            }
        }

        int[] iter = new int[1];
        iter[0] = 0;
        double[] dn = new double[coords.length];
        opt.eP1 = eP1;
        opt.eP2 = eP2;
        opt.fixed = fixed;
        opt.btab = m.getBondTable();
        opt.rings = rings;

        boolean success = true;
        try {
            // iter is a one-element array so the optimizer can report its iteration count. Any
            // exception it throws turns into a false return.
            opt.frprmin(coords, null, 1e-5, iter, dn, System.currentTimeMillis());
        } catch (Exception e) {
            if (debugLevel > 0) {
                System.err.println("Optimization failed");
            }
            success = false;
        }

        if (debugLevel > 7) {
            System.err.println("Optimization: " +
                    coords.length + " atoms");
            System.err.println(" Iterations " + iter[0]);
        }

        if (addH) {
            // Atoms are removed from the highest index down, so the indexes of the remaining added
            // atoms stay valid. This happens before the success check, so both the failure and
            // success returns below leave the original atom count.
            for (int i = ac - 1; i >= acBefore; --i) {
                m.removeAtom(i, -161);
            }
        }
        // added hydrogens are removed before returning
        if (!success) {
            return false;
        }

        // write coordinates back only if success
        n = 0;
        // This loop must use the same order and the same selection test as the packing loop, so
        // the coords pairs line up. Pairs of added hydrogens come after acBefore and are skipped.
        for (int i = 0; i < acBefore; i++) {
            MolAtom a = m.getAtom(i);
            if ((!fixedOnly) || (a.getZ() == 2)) {
                double x = coords[n++];
                double y = coords[n++];
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    if (debugLevel > 0) {
                        System.err.println("Optimization failed");
                    }
                    // Atoms written before the NaN keep their new coordinates.
                    return false; //reject invalid coordinates
                }
                // Every written atom gets z 2, so without fixed-only all original atoms end up
                // marked fixed.
                a.setXYZ(x, y, 2);
            }
        }

        return true;
    }

    /**
     * Only atoms that exist on entry are visited, so added hydrogens are never given hydrogens
     * themselves. Each eligible atom gets at most one hydrogen, placed 1.54 away.
     */
    private static void addExplicitHydrogens(MoleculeGraph m, boolean addToFixed) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int ec = a.getBondCount();
            boolean triplebond = false;
            for (int j = 0; j < ec && !triplebond; j++) {
                if (a.getBond(j).getType() == MolBond.TRIPLE)
                    triplebond = true;
            }
            if (!triplebond && ec < 3 && 
                    (!addToFixed || a.getZ() == 2.0) &&
                    a.getAtno() != 135) {
                double[] angles = AtomBranchCoords.branchAngles2d(a, 1);
                double phi0 = angles[0];
                double dphi = angles[1];
                double phi = phi0 + dphi;
                double x = a.getX() + 1.54 * Math.cos(phi);
                double y = a.getY() + 1.54 * Math.sin(phi);
                double z = addToFixed ? 2.0 : 0;
                MolAtom H = new MolAtom(1, x, y, z);
                MolBond b = new MolBond(a, H);
                m.add(H);
                m.add(b);
            }
        }
    }

    /**
     * Removes every atom whose flag lacks the fix bits, keeping only the fixed ones. Removal runs
     * from the highest index down so the indices still to be removed stay valid. Returns the
     * number of fixed atoms.
     */
    private static int generateFixMesh(MoleculeGraph m, int[] f, int fix, IntVector mesh) {
        MoleculeGraph mf = m.clone();
        for (int i = f.length-1; i >= 0; i--) {
            if ((f[i]&fix) == 0) {
                mf.removeAtom(i);
            }
        }
        // conv maps an atom index in the reduced copy back to its index in m. This relies on the
        // copy keeping the atom order of m.
        int[] conv = new int[mf.getAtomCount()];
        int n = 0;
        for (int i = 0; i < f.length; i++) {
            if ((f[i]&fix) != 0) {
                conv[n] = i;
                n++;
            }
        }
        MoleculeGraph[] frags = mf.findFrags(SelectionMolecule.class, 1);
        for (int i = 0; i < frags.length; i++) {
            MoleculeGraph frag = frags[i];
            for (int j = 0; j < frag.getAtomCount(); j++) {
                MolAtom node = frag.getAtom(j);
                int l = node.getBondCount();
                if (l > 1) {
                    int idx1 = conv[mf.indexOf(node)];
                    for (int k = 0; k < l; k++) {
                        MolAtom ligand = node.getLigand(k);
                        int idx2 = conv[mf.indexOf(ligand)];
                        addIfNotIn(idx1, idx2, mesh);
                    }
                }
            }
            // -1 separates the pair lists of successive fragments. Edges come only from atoms with
            // more than one bond, so a two-atom fragment adds no pairs.
            if (mesh.size() > 0) {
                mesh.add(-1);
            }
        }
        return n;
    }

    /**
     * v holds flat index pairs with -1 separators between them. A separator is skipped alone, and
     * a pair counts as present in either order, so (3,5) blocks (5,3).
     */
    private static void addIfNotIn(int idx1, int idx2, IntVector v) {
        for (int i = 0; i < v.size(); i++) {
            int id1 = v.get(i);
            if (id1 >= 0) {
                i++;
                int id2 = v.get(i);
                if ((id1 == idx1 && id2 == idx2) || (id1 == idx2 && id2 == idx1))
                    return;
            }
        }
        v.add(idx1);
        v.add(idx2);
    }

    /**
     * Rotates the molecule to a preferred orientation: along its longest chain
     * if that is long enough, otherwise according to its rings.
     */
    private static void orientMolecule(MoleculeGraph m, int[][] ctab, BondTable btab, int[] atomFlags, int[] fragID, int[][] cssr, int[][] atomInRing) {
        // The chain must have more atoms than there are rings to win over ring-based orientation.
        // For example, 3 rings need at least 4 chain atoms.
        int minChainLength = cssr.length + 1;
        if (rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, minChainLength)) {
            return;
        }
        CTransform3D R = new CTransform3D();
        if (cssr != null && cssr.length > 0) {
            int[] ringsystem = null;
            // An entry longer than 1 marks an atom shared by several rings. The atom in the most
            // rings seeds the system, and on a tie the highest index is kept.
            for (int i = atomInRing.length-1; i >= 0; i--) {   //align the largest scc to X axis
                int ainr = atomInRing[i].length;
                if (ainr > 1 &&
                        (ringsystem == null || ainr > ringsystem.length)) {
                    ringsystem = atomInRing[i];
                }
            }
            if (ringsystem == null) {   //no ringsystem
                //rotate the first ring around its center so that its most connected atom points up
                DPoint3 c = new DPoint3();
                MolAtom ref = null;
                int[] r = cssr[0];
                if (!isCrownEther(m, r)) {
                    for (int i = r.length-1; i >= 0; i--) {
                        final MolAtom a = m.getAtom(r[i]);
                        c.x += a.getX();
                        c.y += a.getY();

                        if (ref == null ||
                                ref.getBondCount() < a.getBondCount()) {
                            ref = a;
                        }
                    }
                    c.x /= r.length;
                    c.y /= r.length;
                    // Turns the ring about its centre so its most bonded atom ends up straight
                    // above the centre, at an angle of pi/2.
                    final double phi = Math.PI / 2.0 - c.angle2D(ref.getX(), ref.getY());
                    R.setRotation(0, 0, 1, phi);
                    R.setRotationCenter(c);
                    m.transform(R);
                }
            } else {
                IntVector rSystem = new IntVector();
                for (int i = ringsystem.length-1; i >= 0; i--) {
                    rSystem.add(ringsystem[i]);
                }
                // rSystem grows while it is scanned. Every ring that shares an atom with a
                // collected ring is appended, until the fused system is closed.
                for (int i = 0; i < rSystem.size(); i++) {
                    final int r_idx = rSystem.get(i);
                    int[] r = cssr[r_idx];
                    for (int j = r.length-1; j >= 0; j--) {
                        final int[] r_idxes = atomInRing[r[j]];
                        for (int k = r_idxes.length-1; k >= 0; k--) {
                            if (!rSystem.contains(r_idxes[k]))
                                rSystem.add(r_idxes[k]);
                        }
                    }
                }
                int l = rSystem.size();
                double[][] rc = new double[l][2];
                for (int i = 0; i < l; i++) {
                    int[] r = cssr[rSystem.get(i)];
                    for (int j = r.length-1; j >= 0; j--) {
                        final MolAtom a = m.getAtom(r[j]);
                        rc[i][0] += a.getX();
                        rc[i][1] += a.getY();
                    }
                    rc[i][0] /= r.length;
                    rc[i][1] /= r.length;
                }
                // With exactly two ring centres, those two already form the axis.
                if(rc.length>2)
                    shortAccordingToDistance(rc);
                DPoint3 c = new DPoint3(rc[0][0], rc[0][1], 0);
                double phi = c.angle2D(rc[1][0], rc[1][1]);
                // Rotates so the line between the two farthest ring centres lies along the X axis.
                R.setRotation(0.0, 0.0, 1.0, -phi);
                R.setRotationCenter(c);
                m.transform(R);
            }
        } else {
            rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, 0);
        }
    }

    private static void translateToCenter(DPoint3 c, MoleculeGraph m) {
        CTransform3D R = new CTransform3D();
        // A null centre leaves m untouched. Only x and y are shifted.
        if (c != null) {
            DPoint3 center2 = m.calcCenter();
            R.setIdentity();
            R.setTranslation(c.x - center2.x, c.y - center2.y, 0.0);
            m.transform(R);
        }
    }

    private static boolean rotateToLongestTransChain(int[][] ctab, BondTable btab, MoleculeGraph m, int[] atomFlags, int[] fragID, int minChainLength) {
        final int l = atomFlags.length;
        // The last element of fragID holds the id count, and the low 16 bits of each atom entry
        // hold its id. Ids must stay below that count to index sizes, and id 0 is never counted.
        final int size_l = fragID[fragID.length-1];
        final int[] sizes = new int[size_l];
        for (int i = 0; i < l; i++) {
            final int id = fragID[i] & 0xffff;
            if ((atomFlags[i] & 2) != 0 && id > 0)
                sizes[id]++;
        }
        int longest = 0;
        int id = -1;
        for (int i = 1; i < size_l; i++) {
            if (sizes[i] > longest) {
                longest = sizes[i];
                id = i;
            }
        }
        if (longest < minChainLength)
            return false;
        
        boolean smallfragBond = false;
        // Only reachable when minChainLength is 0. The last atom carrying flag 0x20 decides the
        // id.
        if (longest == 0) {
            for (int i = 0; i < l; i++) {
                final int fid = fragID[i] & 0xffff;
                if ((atomFlags[i] & 0x20) != 0 && fid > 0) {
                    id = fid;
                    smallfragBond = true;
                }
            }
        }

        int cidx1;
        MolAtom a1 = null;
        MolAtom a2 = null;
        if (id > 0) {
            cidx1 = -1;
            for (int i = 0; i < l; i++) {
                final int fid = fragID[i] & 0xffff;
                if (fid == id) {
                    cidx1 = i;
                    break;
                }
            }
            if (cidx1 < 0)
                return false;
            int cidx2 = getLigandWithID(id, ctab[cidx1], fragID);
            if (cidx2 < 0)
                return false;
            int idx1 = getChainEnd(id, cidx1, cidx2, ctab, fragID);
            // With an even atom count, the first end is moved one atom inward along the chain. The
            // other end is then found by walking from cidx2 in the opposite direction.
            if (longest % 2 == 0) {
                if (!smallfragBond)
                    idx1 = getLigandWithID(id, ctab[idx1], fragID);
            }
            a1 = m.getAtom(idx1);
            a2 = m.getAtom(getChainEnd(id, cidx2, cidx1, ctab, fragID));
        } else {   //three-atom molecule: use its two terminal atoms
            if (l != 3)
                return false;
            for (int i = 0; i < l; i++) {
                MolAtom a = m.getAtom(i);
                if (a.getBondCount() == 1) {
                    if (a1 == null)
                        a1 = a;
                    else if (a2 == null)
                        a2 = a;
                }
            }
        }
        DPoint3 p1 = a1.getLocation();
        double fi = p1.angle2D(a2.getX(), a2.getY());
        // The fallback fragment found through flag 0x20 is turned by an extra 30 degrees.
        fi = smallfragBond? fi - Math.PI/6 : fi;
        CTransform3D T = new CTransform3D();
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, -fi);
        T.setRotationCenter(p1);
        m.transform(T);
        
        return true;
    }

    /**
     * Walks recursively along neighbours that share the id, never stepping back to from, and
     * returns the last atom reached. The recursion depth equals the length of the walk. At a
     * branch, the neighbour listed last is followed.
     */
    private static int getChainEnd(int id, int idx, int from, int[][] ctab, int[] fragID) {
        final int[] an = ctab[idx];
        for (int i = an.length-1; i >= 0; i--) {
            final int n = an[i];
            final int fID = fragID[n] & 0xffff;
            if (fID == id && from != n)
                return getChainEnd(id, n, idx, ctab, fragID);
        }
        return idx;
    }

    /**
     * Returns the neighbour listed last that has the id, or -1 if none has it.
     */
    private static int getLigandWithID(int id, int[] an, int[] fragID) {
        for (int i = an.length-1; i >= 0; i--) {
            final int n = an[i];
            final int fID = fragID[n] & 0xffff;
            if (fID == id)
                return an[i];
        }
        return -1;
    }

    /**
     * Moves the two points that are farthest from each other to the first two positions.
     */
    private static void shortAccordingToDistance(double[][] c) {
        final int l = c.length;
        double maxd = 0;
        int max_i = -1, max_j = -1; 
        double d = 0;
        for (int i = 0; i < l-1; i++) {
            double[] c1 = c[i];
            for (int j = i+1; j < l; j++) {
                double[] c2 = c[j];
                d = dist2(c1, c2);
                if (maxd < d) {
                    maxd = d;
                    max_i = i; max_j = j;
                }
            }
        }
        double[] tmp = c[0];
        c[0] = c[max_i];
        c[max_i] = tmp;
        tmp = c[1];
        c[1] = c[max_j];
        c[max_j] = tmp;
    }

    private static void transformAtomFlagsAndIDs(int[] f, int[] of, int[] iDs, int[] oIds, MoleculeGraph m) {
        int n = 0;
        int ac = f.length;
        for (int i = 0; i < ac; i++) {
            // Atoms with z equal to 5.0 keep their entries. All others take the packed old values
            // in order.
            if (m.getAtom(i).getZ() != 5.0) {
                f[i] = of[n];
                iDs[i] = oIds[n++];
            }
        }
        // Copies the trailing id count across.
        iDs[iDs.length-1] = oIds[oIds.length-1];
    }

    private static boolean inpoly(double[] r, double[] c) {
        boolean inp = false;
        double ax = c[0];
        double ay = c[1];
        int rl = r.length/2;
        for (int i = 0, j = rl-1; i < rl; j = i++) {
            int n = i*2;
            int k = j*2;
            // Even-odd ray casting over r, a flat array of x,y vertex pairs. The half-open y test
            // counts a shared vertex only once. It also means the division runs only when the
            // edge's two y values differ.
            if ( ( ((r[n+1] <= ay) && (ay < r[k+1])) 
                    ||
                   ((r[k+1] <= ay) && (ay < r[n+1])) 
                 )
                 &&
                 (ax < (r[k] - r[n]) 
                   * 
                   (ay - r[n+1]) / (r[k+1] - r[n+1])
                   +
                   r[n])
                ) {
                inp = !inp;
            }
        }       
        return inp;
    }

    private static double calcDist(MolBond b1, MolBond b2) {
        MolAtom a1 = b1.getAtom1();
        MolAtom a2 = b1.getAtom2();
        double x11 = a1.getX(), y11 = a1.getY(), x12 = a2.getX(), y12 = a2.getY();
        a1 = b2.getAtom1();
        a2 = b2.getAtom2();
        double x21 = a1.getX(), y21 = a1.getY(), x22 = a2.getX(), y22 = a2.getY();
        
        double x12x11 = x12 - x11,
               x11x21 = x11 - x21,
               y12y11 = y12 - y11,
               y11y21 = y11 - y21,
               x22x21 = x22 - x21,
               y22y21 = y22 - y21;

        double l1 = x12x11*x12x11 + y12y11*y12y11,
               sqrl1 = Math.sqrt(l1),
               d1 = (-x11x21*x12x11 + -y11y21*y12y11) / l1;
        // 999 marks an endpoint whose perpendicular foot falls outside the other segment. If every
        // foot does, the code falls through to the endpoint-distance pass below.
        d1 =  d1>=0 && d1<=1 ? Math.abs((y11y21*x12x11 - x11x21*y12y11)/sqrl1) : 999;
        double d2 =  (((x22-x11)*x12x11 + (y22-y11)*y12y11) / l1);
        d2 =  d2>=0 && d2<=1 ? Math.abs(((y11-y22)*x12x11 - (x11-x22)*y12y11)/sqrl1) : 999;
        double db1 = Math.min( d1, d2 );

        double l2 = x22x21*x22x21 + y22y21*y22y21,
               sqrl2 = Math.sqrt(l2);
        d1 = (x11x21*x22x21 + y11y21*y22y21)/l2;
        d1 =  d1>=0 && d1<=1 ? Math.abs((-y11y21*x22x21 - -x11x21*y22y21)/sqrl2) : 999;
        d2 = (((x12-x21)*x22x21 + (y12-y21)*y22y21) / l2);
        d2 =  d2>=0 && d2<=1 ? Math.abs(((y21-y12)*x22x21 - (x21-x12)*y22y21)/sqrl2) : 999;
        d2 =  d2>=0 && d2<=1 ? d2 : 999;
        double db2 = Math.min( d1, d2 );

        double r = Math.min( db1, db2 );

        if(r < 998) return r;

        double r2 = (-x11x21*x12x11 + -y11y21*y12y11) / sqrl1;
        if(r2 < 0)      d1 = Math.sqrt(x11x21*x11x21 + y11y21*y11y21);
        else if(r2 > 1) d1 = Math.sqrt((x12-x21)*(x12-x21) + (y12-y21)*(y12-y21));
        else            d1 = (y11y21*x12x11 - x11x21*y12y11)/sqrl1;

        r2 = ((x22-x11)*x12x11 + (y22-y11)*y12y11) / sqrl1;
        if(r2 < 0)      d2 = Math.sqrt((x11-x22)*(x11-x22) + (y11-y22)*(y11-y22));
        else if(r2 > 1) d2 = Math.sqrt((x12-x22)*(x12-x22) + (y12-y22)*(y12-y22));
        else            d2 = ((y11-y22)*x12x11 - (x11-x22)*y12y11) / sqrl1;

        db1 = Math.min( Math.abs(d1), Math.abs(d2) );

        r2 = (x11x21*x22x21 + y11y21*y22y21) / sqrl2;
        if(r2 < 0)      d1 = Math.sqrt(-x11x21*-x11x21 + -y11y21*-y11y21);
        else if(r2 > 1) d1 = Math.sqrt((x22-x11)*(x22-x11) + (y22-y11)*(y22-y11));
        else            d1 = (-y11y21*x22x21 - -x11x21*y22y21)/sqrl2;

        r2 = ((x12-x21)*x22x21 + (y12-y21)*y22y21) / sqrl2;
        if(r2 < 0)      d2 = Math.sqrt((x21-x12)*(x21-x12) + (y21-y12)*(y21-y12));
        else if(r2 > 1) d2 = Math.sqrt((x22-x12)*(x22-x12) + (y22-y12)*(y22-y12));
        else            d2 = ((y21-y12)*x22x21 - (x21-x12)*y22y21)/sqrl2;

        db2 = Math.min( Math.abs(d1), Math.abs(d2) );

        return Math.min( db1, db2 );
    }

    public static boolean crossing(MolBond e1, MolBond e2) {
        return GeomUtil.crossing(e1, e2);
    }

    private static boolean common3(int i1, int i2, int i3, int i4) {
        int n = 0;
        if(i1 == i2) n++;
        if(i1 == i3) n++;
        if(i1 == i4) n++;
        if(i2 == i3) n++;
        if(i2 == i4) n++;
        if(i3 == i4) n++;
        // True only when at least three of the four indices are equal, as in (1,1,1,2), where
        // three pairs match. Two separate pairs such as (1,1,2,2) give 2 and return false.
        return n > 2 ? true : false;
    }

    private static double convertToPos(double phi) {
        
        // The result lies in [0, 2pi), and NaN gives 0. For example, -pi/2 becomes 3pi/2. Below
        // -2pi the remainder is still negative, so the method recurses.
        if(Double.isNaN(phi)) return 0.0;
        double phic = (phi + Math.PI*2) % (Math.PI*2);
        return phic>=0 ? phic : convertToPos(phic);
    }

    private static void copy(double[][] from, double[][] to) {
        for (int i = from.length-1; i >= 0; i--) {
            System.arraycopy(from[i], 0, to[i], 0, from.length);
        }
    }

    /**
     * Two independent deadlines, and a limit of 0 or less turns its deadline off. A message is
     * printed only at errorLevel 1.
     */
    private static boolean timeLimit(long start, long limit, long start2, long limit2) {
        if (limit > 0) {
            boolean limitReached = start + limit < System.currentTimeMillis(); 
            if (limitReached && errorLevel == 1)
                System.err.println("Time limit " + limit/1000 + "s reached.");
            if (limitReached) {
                return true;
            }
        }
        if (limit2 > 0) {
            boolean limitReached = start2 + limit2 < System.currentTimeMillis(); 
            if (limitReached && errorLevel == 1)
                System.err.println("Time limit " + limit2/1000 + "s reached.");
            if (limitReached) {
                return true;
            }
        }
        return false;
    }

    private static final void fillCoordinates(int[] idxes, double[] c, BondTable btab, double[][] intang, MoleculeGraph m) {
        double[] c0 = new double[2];
        double[] c1 = new double[2];
        double[] c2 = new double[2];
        int l = idxes.length;
        c[0] = 0.0;
        c[1] = 0.0;
        // The first atom sits at the origin and the second at (1.54, 0). Each later atom follows
        // from the two before it and the stored angle between their bonds. c needs at least 2 *
        // idxes.length entries, and never fewer than 4.
        c[2] = 1.54;
        c[3] = 0.0;
        for (int i = 2; i < l; i++) {
            int p  = idxes[i-2];
            int h  = idxes[i-1];
            int n  = idxes[i];
            double fi  = intang[btab.getBondIndex(p, h)][btab.getBondIndex(h, n)];
            c0[0] = c[(i-2)*2];
            c0[1] = c[(i-2)*2+1];
            c1[0] = c[(i-1)*2];
            c1[1] = c[(i-1)*2+1];
            setXY(c0, c1, c2, fi);
            c[i*2] = c2[0];
            c[i*2+1] = c2[1];
        }
    }

    private static final boolean rectangleCheck(double[] c, int n, double ratio) {
        DPoint3 p1 = new DPoint3(c[0], c[1], 0);
        double fi = p1.angle2D(c[2*n-2], c[2*n-1]);
        CTransform3D T = new CTransform3D();
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, -fi);
        T.setRotationCenter(p1);
        transform(c, T);
        // The starting bounds assume all coordinates lie within plus or minus 1000.
        double[] minmax = new double[] {1000, -1000, 1000, -1000};
        for (int i = 0; i < n; i++) {
            double x = c[2*i],
                   y = c[2*i+1];
            if (x > minmax[1])
                minmax[1] = x;
            if (x < minmax[0])
                minmax[0] = x;
            if (y > minmax[3])
                minmax[3] = y;
            if (y < minmax[2])
                minmax[2] = y;
        }
        // The bounding box is measured after rotating the first-to-last line onto the X axis, and
        // c is changed in place. The ratio is folded to at most 1. Collinear points give zero
        // height, an infinite ratio, and fold to 0, which passes.
        double r = Math.abs((minmax[1]-minmax[0])/(minmax[3]-minmax[2]));
        r = r > 1 ? 1/r : r;
        return r < ratio;
    }

    /**
     * A regular hexagon with side 1.54. For example, 1.3336791 is 1.54 * cos 30°, and 2.31 is 1.54
     * + 0.77.
     */
    private static void initHEXAGON(DPoint3[] h) {
        h[0].x = 0;
        h[0].y = 0;
        h[0].z = 0;

        h[1].x = 0;
        h[1].y = 1.54;
        h[1].z = 0;

        h[2].x = 1.3336791159999999;
        h[2].y = 2.31;
        h[2].z = 0;

        h[3].x = 2.6673582319999998;
        h[3].y = 1.54;
        h[3].z = 0;

        h[4].x = 2.6673582319999998;
        h[4].y = 0;
        h[4].z = 0;

        h[5].x = 1.3336791159999999;
        h[5].y = -0.77;
        h[5].z = 0;
    }

    /**
     * A regular pentagon with side 1.54, built from the same first edge as the hexagon.
     */
    private static void initPENTAGON(DPoint3[] h) {
        h[0].x = 0;
        h[0].y = 0;
        h[0].z = 0;

        h[1].x = 0;
        h[1].y = 1.54;
        h[1].z = 0;

        h[2].x = 1.4646324000000002;
        h[2].y = 2.01586;
        h[2].z = 0;

        h[3].x = 2.3698136;
        h[3].y = 0.77;
        h[3].z = 0;

        h[4].x = 1.4646324000000002;
        h[4].y = -0.47586;
        h[4].z = 0;
    }

    /**
     * Returns true if the molcule collapsed (two atoms placed virtually on the
     * same place), false otherwise.
     */
    private static boolean checkMolCollapsion(MoleculeGraph m) {
        return checkMolCollapsion(m, null);
    }

	/**
	 * Checks whether the molecule has NaN coordinates or atoms placed on top of each other.
	 * @param m the molecule to check
	 * @param f atom flags, atoms flagged with 0x2000 are only checked against unflagged atoms (may be null)
	 * @return true if a NaN coordinate or collapsed atoms were found
	 */
	private static boolean checkMolCollapsion(MoleculeGraph m, int[] f)
	{
		int atomCount = m.getAtomCount();
		for (int i=0;i<atomCount;i++)
		{
			MolAtom atom = m.getAtom(i);
			double x = atom.getX();
			double y = atom.getY();
			
			if (Double.isNaN(x) || Double.isNaN(y))
			{
				return true;
			}
			
			// Flagged atoms are not compared with each other; a pair is tested only if at least
			// one atom lacks 0x2000. A NaN in the outer atom is reported whatever its flag.
			boolean checkA1 = (f == null) || ((f[i] & 0x2000) == 0);
			
			for (int j=i+1;j<atomCount;j++)
			{
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();
				boolean checkA2 = (f == null) || ((f[j] & 0x2000) == 0);
				
				// Collapsed means closer than 0.0154 on both axes, a square test, not a circular
				// distance.
				if ((checkA1 || checkA2) && (Double.isNaN(x2) || Double.isNaN(y2) || 
						(Math.abs(x - x2) < 0.0154 && Math.abs(y - y2) < 0.0154)))
				{
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * scans the molecules and cure bad or non-existing coordinates
	 * @param m
	 */
	private static void correctStructure(MoleculeGraph m)
	{
		double DELTA = 0.15400000000000003;
		double smallx = 0d;
		double smally = 0d;
		int ac = m.getAtomCount();
		// The do-while reads atom 0 before testing the count, so the molecule must have at least
		// one atom.
		int i = 0;
		// restarts from the first atom whenever a coordinate was changed
		do
		{
	
			// Any change restarts the scan from atom 0, because a moved atom may now collide with
			// one already checked.
			boolean reset =  false;
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();

			if (Double.isNaN(x))
			{
				// NaN coordinates are replaced by a growing series: 0, 0.154, 0.308, ... on each
				// axis separately.
				a.setX(smallx);
				smallx += DELTA;
				reset = true;
			}
			if (Double.isNaN(y))
			{
				a.setY(smally);
				smally += DELTA;
				reset = true;
			}

			for (int j=i+1;j<ac && !reset;j++)
			{
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();

				if (Double.isNaN(x2))
				{
					a2.setX(smallx);
					x2 = a2.getX();
					smallx += DELTA;
					reset = true;
				}	
				if (Double.isNaN(y2))
				{
					a2.setY(smally);
					y2 = a2.getY();
					smally += DELTA;
					reset = true;
				}

				if (Math.abs(x - x2) < 0.0154 && 
						Math.abs(y - y2) < 0.0154)
				{
					// The second atom is moved by 0.0154 + DELTA = 0.1694 on both axes from the
					// first atom's position.
					a2.setX(x + 0.0154 + DELTA);
					a2.setY(y + 0.0154 + DELTA);
					reset = true;
				}
			}
			i++;
			if (reset)
			{
				i=0;
			}
		}
		while (i < ac);
	}

	/**
	 * indicates that the molecules in mols are placed at the same place by mistake (usually fragments)
	 * @param mols
	 * @return true if two molecules with the same atom count have nearly the same center
	 */
	private static boolean fragsAtTheSamePlace(MoleculeGraph[] mols)
	{
		int count = mols.length;
		for (int i=0;i<count;i++)
		{
			MoleculeGraph m1 = mols[i];
			DPoint3 c1 = m1.calcCenter();
			for (int j=i+1;j<count;j++)
			{
				MoleculeGraph m2 = mols[j];
				// Only fragments with the same atom count are compared; centers closer than 0.154
				// count as the same place.
				if (m1.getAtomCount() == m2.getAtomCount())
				{
					DPoint3 c2 = m2.calcCenter();
					if (c1.distance2D(c2) < 0.154)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * changes the order of bonds where there are adamantane type bonds which are vertical
	 * @param m
	 * @param atomFlags
	 */
	private static void bondCrossArrangement(MoleculeGraph m, int[] atomFlags)
	{
		BitSet adamantaneBondSet = null;
		BitSet verticalBondSet = null;
		int bc = m.getBondCount();
		for (int i=0;i<bc;i++)
		{
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			
			int idx1 = m.indexOf(a1);
			int idx2 = m.indexOf(a2);
			
			int flag1 = atomFlags[idx1];
			int flag2 = atomFlags[idx2];
			
			if (((flag1 & 0x200000) != 0) && ((flag2 & 0x200000) != 0))
			{
				if(adamantaneBondSet == null)
				{
					adamantaneBondSet = new BitSet(bc);
				}
				adamantaneBondSet.set(i);
				if (Math.abs(a1.getX() - a2.getX()) <= 0.001)
				{
					if (verticalBondSet == null)
					{
						// adamantaneBondSet is always created before this, so it is non-null
						// whenever this set is.
						verticalBondSet = new BitSet(bc); //lazy init
					}
					verticalBondSet.set(i);
				}
			}
		}
		if (verticalBondSet != null)
		{
			MolBond[] bonds = new MolBond[bc];
			for (int i=0;i<bc;i++)
			{
				bonds[i] = m.getBond(i);
			}
			// After the xor this set holds only the adamantane bonds that are not vertical, so
			// vertical and non-vertical indexes never overlap and each bond index is written at
			// most once below.
			adamantaneBondSet.xor(verticalBondSet);
			// Each vertical bond, lowest index first, swaps places with the highest remaining
			// non-vertical one, which moves vertical bonds later in the bond order. Example:
			// adamantane bonds 2,3,5,7 with 2 and 5 vertical; 2 swaps with 7, then for 5 the
			// highest left is 3, so the loop stops.
			for (int i=verticalBondSet.nextSetBit(0);i>=0;i=verticalBondSet.nextSetBit(i+1))
			{
				int to = adamantaneBondSet.length()-1;
				// An empty non-vertical set gives length() 0 and to == -1, which also ends the
				// loop.
				if (to <= i)
				{
					break;
				}
				adamantaneBondSet.clear(to);
				bonds[i] = m.getBond(to);
				bonds[to] = m.getBond(i);
			}
			m.sortBondsAccordingTo(bonds);
		}
	}

	/**
	 * returns a BitSet which contains the small ring bonds.
	 * A ring is considered as small IF it consists less atoms than 8,
	 * 8 is excluded.
	 * @param m
	 * @return
	 */
	private static BitSet getSmallringBondSet(Molecule m)
	{
		BitSet srs = new BitSet();
		BondTable btab = m.getBondTable();

		int[][] sssr = m.getSSSR();
		for (int i=0;i<sssr.length;i++)
		{
			int[] r = sssr[i];
			int l = r.length;
			if (l < 8)
			{
				for (int j=0;j<l;j++)
				{
					int h = r[j];
					// The modulo closes the ring by bonding the last ring atom back to the first.
					// Rings of size 7 are included, 8 is not.
					int n = r[(j+1)%l];
					int bidx = btab.getBondIndex(h, n);
					srs.set(bidx);
				}
			}
		}
		return srs;
	}

	/** 
	 * @param target the structure to which the query has been matched
	 * @param query the query structure
	 * @param map the index map
	 * @param smallRingBond
	 * @return false if a cis/trans configuration of the target differs from the query
	 */
	private static boolean cisTransInformationCheck(MoleculeGraph target, MoleculeGraph query, int[] map, BitSet smallRingBond)
	{
		int bc = query.getBondCount();
		for (int i=0;i<bc;i++)
		{
			MolBond qb = query.getBond(i);
			MolAtom queryAtom1 = qb.getAtom1();
			MolAtom queryAtom2 = qb.getAtom2();
			int queryIdx1 = query.indexOf(queryAtom1);
			int queryIdx2 = query.indexOf(queryAtom2);
			int targetIdx1 = map[queryIdx1];
			int targetIdx2 = map[queryIdx2];
			// A query bond with only one mapped end gets a new hydrogen-numbered atom appended to
			// the target and mapped, so the target and map are changed by this check. Bonds with
			// neither end mapped are left alone.
			if (targetIdx1 < 0 && targetIdx2 >= 0)
			{
				MolAtom newAtom = new MolAtom(1);
				MolBond newBond = new MolBond(newAtom, target.getAtom(targetIdx2), 1);
				target.add(newAtom);
				target.add(newBond);
				int atomCount = target.getAtomCount();
				map[queryIdx1] = atomCount - 1;
				targetIdx1 = atomCount - 1;
			}
			else if (targetIdx1 >= 0 && targetIdx2 < 0)
			{	
				MolAtom newAtom = new MolAtom(1);
				MolBond newBond = new MolBond(newAtom, target.getAtom(targetIdx1), 1);
				target.add(newAtom);
				target.add(newBond);
				int atomCount = target.getAtomCount();
				map[queryIdx2] = atomCount - 1;
				targetIdx2 = atomCount - 1;
			}
		}

		// The bond table is read only after the additions above so it covers the new bonds.
		BondTable tbtab = target.getBondTable();

		for (int i=0;i<bc;i++)
		{
			MolBond qb = query.getBond(i);
			MolAtom queryAtom1 = qb.getAtom1();
			MolAtom queryAtom2 = qb.getAtom2();
			int queryIdx1 = query.indexOf(queryAtom1);
			int queryIdx2 = query.indexOf(queryAtom2);
			int targetIdx1 = map[queryIdx1];
			int targetIdx2 = map[queryIdx2];
			if (targetIdx1 >= 0 && targetIdx2 >= 0)
			{
				int tbidx = tbtab.getBondIndex(targetIdx1, targetIdx2);

				if (target.canBeCT(targetIdx1, targetIdx2, false))
				{
					// smallRingBond is indexed by target bond index; bonds appended above are
					// never in it.
					if (!smallRingBond.get(tbidx))
					{
						MolAtom queryCtAtom1 = qb.getCTAtom1();
						MolAtom queryCtAtom4 = qb.getCTAtom4();
						if (queryCtAtom1 != null && queryCtAtom4 != null)
						{
							int querySt = qb.calcStereo2(queryCtAtom1, queryCtAtom4);

							int queryCtIdx1 = query.indexOf(queryCtAtom1);
							int queryCtIdx4 = query.indexOf(queryCtAtom4);
							int targetCtIdx1 = map[queryCtIdx1];
							int targetCtIdx4 = map[queryCtIdx4];

							MolBond targetBond = target.getBond(tbidx);
							MolAtom targetCtAtom1 = target.getAtom(targetCtIdx1);
							MolAtom targetCtAtom4 = target.getAtom(targetCtIdx4);
							int targetSt = targetBond.calcStereo2(targetCtAtom1, targetCtAtom4);
							if (targetSt != querySt)
							{
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Workaround for the SSSR calculation:
	 * hydrogens having more than one bond get a special atomic number (131).
	 * @param m
	 */
	private static void SSSWorkAround(Molecule m)
	{
		int ac = m.getAtomCount();
		for (int i=0;i<ac;i++)
		{
			MolAtom a = m.getAtom(i);
			// Only hydrogens with more than one bond are renumbered.
			if (a.getBondCount() > 1 && a.getAtno() == 1)
			{
				a.setAtno(131);
			}
		}
	}

	/**
	 * returns a clone of the molecule with all atoms marked as fixed (z = 2)
	 * @param m 
	 * @return
	 */
	private static MoleculeGraph getFixedClone(MoleculeGraph m)
	{
		MoleculeGraph clone = m.clone();
		for (MolAtom a:clone.getAtomArray())
		{
			a.setZ(2d);
		}
		return clone;
	}

	/**
	 * Do not use except debug.
	 * (Save the molecule to the file "save.mrv" in mrv format)
	 * @param origm
	 * @param name the value of the "Name" property of the saved molecule
	 */
	private static void saveMoleculeToFile(MoleculeGraph origm, String name)
	{
		saveMoleculeToFile(origm, name, -1);
	}

	/** Do not use except for debug. Except if you want to save a selected atom.
	 * (Save the molecule to the file "save.mrv" in mrv format)
	 * @param origm
	 * @param name the value of the "Name" property of the saved molecule
	 * @param idx index of the atom to select (ie fix)
	 */
	private static void saveMoleculeToFile(MoleculeGraph origm, String name, int idx)
	{
		boolean newFile = false;
		// If the exporter is already initialized its stream is left open for later writes; only a
		// file opened here is closed after this write.
		if (!exporter.isInitialized())
		{
			try
			{
				exporter.setFileAndOptions("save.mrv", "mrv");
				newFile = true;
			}
			catch (IOException e) {}
		}
		Molecule m = getFixedMolecule(origm, name, idx);

		try
		{
			exporter.write(m);
			if (newFile)
			{
				exporter.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the fixed part of the molecule in mrv format.
	 * @param origm
	 * @param name the value of the "Name" property of the exported molecule
	 * @param idx index of the atom to mark by a selection mark
	 * @return the mrv string
	 */
	private static String fixedMoleculeToString(MoleculeGraph origm, String name, int idx)
	{
		Molecule m = getFixedMolecule(origm, name, idx);
		
		return m.toFormat("mrv");
	}

	/**
	 * creates a molecule from origm for export, containing only the fixed atoms
	 * @param origm
	 * @param name the value of the "Name" property
	 * @param idx index of the atom to select (ie fix)
	 * @return
	 */
	private static Molecule getFixedMolecule(MoleculeGraph origm, String name, int idx)
	{
		Molecule m = (Molecule)origm.clone();
		for (int i=m.getAtomCount()-1;i>=0;i--)
		{
			MolAtom a = m.getAtom(i);
			// Atom maps are set before removal so the remaining atoms keep their original 1-based
			// index.
			a.setAtomMap(i+1);
		}
		if (idx >= 0)
		{
			// idx refers to the original atom order, because the selection is made before atoms
			// are removed.
			m.getAtom(idx).setSelected(true);
		}
		
		// Removing from the highest index down keeps the indexes of the atoms still to visit
		// unchanged.
		for (int i=m.getAtomCount()-1;i>=0;i--)
		{
			MolAtom a = m.getAtom(i);
			if (a.getZ() != 2.0)
			{
				m.removeAtom(a);
			}
		}
		setDimensionByReflection(2, m);
		setZ(m, 0d);
		
		m.setProperty("Name", name);
		return m;
	}

	private static void setDimensionByReflection(int d, Molecule m)
	{
		try
		{
			// The fields are looked up on the direct superclass of the runtime class; if not found
			// there, the exception is printed and the molecule is left as it was.
			Field field = m.getClass().getSuperclass().getDeclaredField("DIM_MASK");
			field.setAccessible(true);
			int DIM_MASK = field.getInt(m);

			field = m.getClass().getSuperclass().getDeclaredField("flags");
			field.setAccessible(true);
			int flags = field.getInt(m);

			flags = (flags & DIM_MASK) | (d & DIM_MASK);
			field.setInt(m, flags);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The molecule is saved to a file
	 * @param origm can be a coordinate array clad to a Molecule
	 * @param fixedOnly true means all free atom will be deleted (only the fixed part is saved)
	 * @param filename the name of the file + extension
	 */
	private static void saveMoleculeToFile(MoleculeGraph origm, boolean fixedOnly, String filename)
	{
		OutputStream out = null;
		int dot = filename.lastIndexOf(".");
		// The format is the text after the last dot; with no dot the whole file name is used.
		String format = filename.substring(dot+1);
		try {
			out = new FileOutputStream(filename);
		} catch (IOException e1) {}
		Molecule m = null;

		if (origm instanceof Molecule)
		{
			m = (Molecule)origm.clone();
			for (int i=m.getAtomCount()-1;i>=0;i--)
			{
				MolAtom a = m.getAtom(i);
				a.setAtomMap(i+1);
			}

			if (fixedOnly)
			{
				for (int i=m.getAtomCount()-1;i>=0;i--)
				{
					MolAtom a = m.getAtom(i);
					if (a.getZ() != 2.0)
					{
						m.removeAtom(a);
					}
				}
			}

			setZ(m, 0d);
			if (m.getDim() < 2)
			{
				Clean2D.setDimensionByReflection(2, m);
			}
			
			try {
				String data = exporter.exportToFormat(m, format);
				if (data != null)
				{
					out.write(data.getBytes("UTF-8"));
					System.err.println(" mol saved to " + filename);
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			//export the coordinates in the Molecule which is cladded
			int ac = origm.getAtomCount();
			double[] coords = new double[ac*2];
			for (int i=0;i<ac;i++)
			{
				MolAtom a = origm.getAtom(i);
				coords[i*2] = a.getX();
				coords[i*2+1] = a.getY();
			}
			// The coordinates are written out as a ring molecule; that call comes back here with a
			// Molecule.
			Clean2D.doubleArray_toMolecule(coords, filename);
		}
	}

	/**
	 * generates a bond ring from an array of 2D coordinates and saves it to a file
	 * @param c coordinate array (always 2D)
	 * @param name the name of the file which will be saved
	 */
	private static void doubleArray_toMolecule(double[] c, String name)
	{
		Molecule m = new Molecule();
		int l = c.length/2;
		for (int i=0;i<l;i++)
		{
			MolAtom a = new MolAtom(c[i*2], c[i*2+1]);
			m.add(a);
		}
		for (int i=0;i<l;i++)
		{
			MolAtom a1 = m.getAtom(i);
			// The modulo bonds the last point to the first. Example: 3 points give bonds 0-1, 1-2,
			// 2-0.
			MolAtom a2 = m.getAtom((i+1)%l);
			MolBond b = new MolBond(a1, a2);
			m.add(b);
		}
		Clean2D.saveMoleculeToFile(m, false, name);
	}

	private static String atomFlags2String(int[] atomFlags, int[] fragID)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<atomFlags.length;i++)
		{
			int f = atomFlags[i];
			// The low 16 bits of fragID hold the fragment id, the bits above it the stereo id
			// (arithmetic shift, so the sign is kept).
			int id = ((fragID != null) ? (fragID[i] & 0xFFFF) : 0);
			int sid = ((fragID != null) ? (fragID[i] >> 16) : 0);
			sb.append((i+1 + " id " + id + " stereoID " + sid + " " + atomFlags2String(f)) + "\n");
		}
		return sb.toString();
	}

	private static String atomFlags2String(int f)
	{
		return " " +
		((f & 0x1) != 0 ? "RINGATOM " : "") +
		((f & 0x80) != 0 ? "BRANCHSTART " : "") +
		((f & 0x2) != 0 ? "CHAINATOM " : "") +
		((f & 0x4) != 0 ? "TERMINALATOM " : "") +
		((f & 0x8) != 0 ? "STEREOATOM " : "") +
		((f & 0x400) != 0 ? "STEREO_FIXED " : "") +
		((f & 0x10) != 0 ? "LONEATOM " : "") +
		((f & 0x20) != 0 ? "SMALLFRAG " : "") +
		((f & 0x1000) != 0 ? "LONEDBSTEREO " : "") +
		((f & 0x200) != 0 ? "FIXED_AT_PARTIALCLEAN " : "") +
		((f & 0x800) != 0 ? "PARTIALLY_FIXED " : "") +
		((f & 0x40) != 0 ? "DEGENERATE " : "") +    			
		((f & 0x40000) != 0 ? "LONGESTCHAIN " : "");
	}

	/**
	 * true if the atom is at its final place (z == 2)
	 */
	private static final boolean isFixed(MolAtom a)
	{
		// The exact value 2.0 marks a fixed atom; getFixedClone sets it on every atom of the
		// clone.
		return a.getZ() == 2.0;
	}

	private static void printIntAng(int idx, MoleculeGraph m, double[][] intang)
	{
		int[][] ctab = m.getCtab();
		int[] an = ctab[idx];
		for (int i=0;i<an.length;i++)
		{
			for (int j=0;j<an.length;j++)
			{
				printIntAng(an[i], idx, an[j], m, intang);
			}
		}
	}

	private static void printIntAng(int i, int j, int k, MoleculeGraph m, double[][] intang)
	{
		BondTable btab = m.getBondTable();
		int b1 = btab.getBondIndex(i, j);
		int b2 = btab.getBondIndex(j, k);
		// Atom pairs that are not bonded are skipped.
		if (b1 >=0 && b2 >= 0)
		{
			System.err.println((i+1) + "-" + (j+1) + "-" + (k+1) + " " + intang[b1][b2]);
		}
	}

	private static void printIntAng(int c, int p, MoleculeGraph m, double[][] intang)
	{
		int[][] ctab = m.getCtab();
		BondTable btab = m.getBondTable();
		int[] an = ctab[c];
		int b1 = btab.getBondIndex(c, p);
		for (int i=0;i<an.length;i++)
		{
			if (an[i] != p)
			{
				int b2 = btab.getBondIndex(c, an[i]);
				System.err.println((p+1) + "-" + (c+1) + "-" + (an[i]+1) + " " + intang[b1][b2]);
			}
		}
	}

	private static void printIntAng(MoleculeGraph m, double[][] intang)
	{
		int[][] ctab = m.getCtab();
		BondTable btab = m.getBondTable();
		for (int i=0;i<ctab.length;i++)
		{
			int[] an = ctab[i];
			// The first neighbor is the reference bond, so every atom must have at least one
			// neighbor.
			int b1 = btab.getBondIndex(i, an[0]);
			for (int j=1;j<an.length;j++)
			{
				int b2 = btab.getBondIndex(i, an[j]);
				System.err.println((an[0]+1) + "-" + (i+1) + "-" + (an[j]+1) + " " + intang[b1][b2]);
			}
		}
	}

	private static void printBitSetVector(Vector<BitSet> v)
	{
		for (int i=0;i<v.size();i++)
		{
			BitSet s = v.get(i);
			System.err.println(i + "th " + s);
		}
	}

	private static void print(int[][] x)
	{
		for (int i=0;i<x.length;i++)
		{
			print(x[i]);
		}
	}

	private static void print(int[] x)
	{
		for (int i=0;i<x.length;i++)
		{
			System.err.print(x[i] + " ");
		}
		System.err.println();
	}

	private static void print(boolean[] x)
	{
		for (int i=0;i<x.length;i++)
		{
			if (x[i])
			{
				System.err.print(i + " ");
			}
		}
		System.err.println();
	}

	private static void print(MolAtom[] a, MoleculeGraph m)
	{
		for (int i=0;i<a.length;i++)
		{
			System.err.print(m.indexOf(a[i]) + " ");
		}
		System.err.println();
	}

	private static void printZ(MoleculeGraph m)
	{
		for (int i=0;i<m.getAtomCount();i++)
		{
			MolAtom a = m.getAtom(i);
			System.err.println(i + " " + a.getZ());
		}
	}

	private static void print(double[] x)
	{
		for (int i=0;i<x.length;i++)
		{
			System.err.print(x[i] + " ");
		}
		System.err.println();
	}

	private static void print(double[][] x)
	{
		for (int i=0;i<x.length;i++)
		{
			for (int j=0;j<x[i].length;j++)
			{
				System.err.print(x[i][j] + " ");
			}
			System.err.println();
		}
	}

	private static void printBond(int idx, MoleculeGraph m)
	{
		MolBond b = m.getBond(idx);
		System.err.println(m.indexOf(b.getAtom1())+1 + "-" + (m.indexOf(b.getAtom2())+1));
	}

	private static void printDoubleCol(double[] x, int n)
	{
		// n <= 0 prints every coordinate pair.
		int l = (n <= 0)? x.length/2 : n;
		for (int i=0;i<l;i++)
		{
			System.err.println(x[i*2] + " " + x[i*2+1]);
		}
		System.err.println();
	}

	private static void printset(long x)
	{
		for (int i=0;i<64;i++)
		{
			long bit = 1l << i;
			if ((bit & x) == bit)
			{
				System.err.print(i + " ");
			}
		}
		System.err.println();
	}

	private static void printFixedIdxes(MoleculeGraph m)
	{
		System.err.println("Fixed indexes ");
		for (int i=m.getAtomCount()-1;i>=0;i--)
		{
			MolAtom a = m.getAtom(i);
			if (isFixed(a))
			{
				System.err.print(i + 1 + " ");
			}
		}
		System.err.println();
	}

	private static String toString(Object[] v)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<v.length;i++)
		{
			s.append(" " + v[i]);
		}
		return s.toString();
	}

	private static String toString(IntVector v)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<v.size();i++)
		{
			// Indexes are shown 1-based.
			s.append(" " + (v.get(i) + 1));
		}
		return s.toString();
	}

	private static void distanceMatrix(int[][] ctab, int[][] d, int[][] pred)
	{
		ShortestPath sp = new ShortestPath(ctab);
		int[][] distMatrix = sp.getDistanceMatrix();
		int[][] predMatrix = sp.getPredecessorMatrix();
		for (int i=0;i<distMatrix.length;i++)
		{
			// The row arrays are assigned, not copied; d and pred need at least as many rows as
			// there are atoms.
			d[i] = distMatrix[i];
			pred[i] = predMatrix[i];
		}
	}

	private static int getPath(int a, int b, int[] nodes, int[][] pred)
	{
		int len = 0;
		// Walks predecessors from b back to a, so nodes are filled from b to a. Example: path
		// a-x-b gives nodes b, x, a and length 3; a == b gives just a and length 1.
		while (pred[a][b] != -1 && a != b)
		{
			nodes[len++] = b;
			b = pred[a][b];
		}
		nodes[len++] = a;
		return len;
	}

	public static void printMol(MoleculeGraph m)
	{
		System.err.println(m);
		System.err.println("Dim " + m.getDim());
		System.err.println("Atoms :" + m.getAtomCount());
		System.err.println("Bonds :" + m.getBondCount());
		
		for (int i=0;i<m.getAtomCount();i++)
		{
			MolAtom a = m.getAtom(i);
			System.err.println(i +" atom " +  a.toString() + " " + a.getLocation());
		}
		for (int i=0;i<m.getBondCount();i++)
		{
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			System.err.println("bond " + i + ": " + m.indexOf(a1) + " " + m.indexOf(a2));
		}
	}

    /**
     * Calculates reasonable bond lengths at a dimension level of 2.
     * 
     * @param shortenHbonds - X-H bond lengths in case one of the atoms is H.
     * @return the desired bond length to use in this molecule graph (2D)
     */
    private static double getDesiredBondLength(MolBond b, boolean shortenHbonds) {
        return getDesiredBondLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType(), shortenHbonds);
    }

    /**
     * see {@link MolBond#desiredLength(int, int, int, int)}
     */
    private static double getDesiredBondLength(int atno1, int atno2, int type, boolean shortenHBonds) {
        // shortened X-H bond length (dim 2 is default parameter)
        if (shortenHBonds && (atno1 == 1 || atno2 == 1)) {
            return 1.0;
        }

        return MolBond.desiredLength(atno1, atno2, type, 2);
    }
}
