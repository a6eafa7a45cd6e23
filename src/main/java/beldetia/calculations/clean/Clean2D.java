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

public class Clean2D implements StereoConstants {

    private static final double SHORT_H_BONDLENGTH = 1.0;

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

    private static int debugLevel = 0;

    private long timeStart = 0;

    private long timeStartStructure = 0;

    /**
     * Both limits are taken from the static debugLevel when the instance is created. Changing
     * debugLevel later affects only new instances.
     */
    private long timeLimit = debugLevel < 4 ? 2000 : 0;

    private long timeLimitStructure = debugLevel < 4 ? 1000 : 0;

    private IntVector moleculeInvariants[] = null;

    /**
     * Its length is read from cagetemplatefiles during instance field initialisation. The array
     * must therefore stay declared above this field, or it is still null here.
     */
    private final IntVector CageMolInv[] = new IntVector[cagetemplatefiles.length];

    private boolean useShortHBondLength = false;

    static MolExporterIFace exporter = null;

    private final static int STD_ERR = 1;

    private static int errorLevel = 0;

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

    private boolean keepCTEither = false;

    private boolean partialCleanForMolecules = false;

    private boolean partialClean = false;

    private int[] fixedAtoms = null;

    private boolean use2DAlignment = false;

    private boolean addHydrogensToChiralAtoms = false;

    private boolean setParities = true;

    private boolean useStereoFromFlags = false;

    private boolean wedgeClean = false;

    private boolean onlyWedgeClean = false;

    private boolean forceTemplates = false;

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

    private int levelAheadLimit = Integer.MAX_VALUE;

    private static final int DEFAULT_STEP_LIMIT = 4999;

    private int stepLimit = DEFAULT_STEP_LIMIT;


    private int cssr[][];

    private int ctab[][];

    private BondTable btab;

    private int bondFlags[];

    private int fragID[];

    /**
     * The low 16 bits of a fragID entry hold the fragment ID, so at most 65535 is kept. Bits from
     * DB_ID_OFFSET upward are separate.
     */
    private static final int FRAGMENT_ID_MASK = 0xFFFF;

    private static final int DB_ID_OFFSET = 16;


    private double intang[][];

    private BitSet ringBitset[];

    private boolean isRingBond[];

    private int atomInRing[][];

    private int commRingAtomNu[][];

    /**
     * (1.54 / 2)^2 = 0.77^2.
     */
    private static final double COLLISION_DIST_SQ = 0.5929;

}
