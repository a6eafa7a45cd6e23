package beldetia.calculations.clean;

import beldetia.calculations.cip.recognizer.CIPStereoRecognizer;
import beldetia.common.util.CommutativePair;
import beldetia.common.util.IntVector;
import beldetia.core.io.MolExporterIFace;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.BondType;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoActivePart;
import beldetia.struc.StereoConstants;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * <p>
 * Title: Clean2D
 * </p>
 * <p>
 * Description: 2D structure cleaning.
 * </p>
 */
public class Clean2D implements StereoConstants {

    private List<CommutativePair<Integer>> fakeBonds = new ArrayList<>();
    private static final Logger LOGGER = Logger.getLogger(Clean2D.class.getName());
    private String[] templateLocal = null;
    private String[] templatefiles = new String[]{"/beldetia/marvin/templates/default_templates.ser"};
    private String[] cagetemplatefiles = new String[]{"/beldetia/marvin/templates/default_cage_templates.ser"};
    private static int debugLevel = 0; // 0=no debugging messages, higher values print more details

    private long timeStart = 0;          // ms, start time of cleanStructure
    /**
     * debugLevel is static and read here when the instance is created. A 'd' option therefore
     * changes the default limits only for instances created afterwards.
     */
    private long timeLimit = (debugLevel < 4) ? 2000 : 0; // milisec, time limit of whole procedure
    private long timeLimitStructure = (debugLevel < 4) ? 1000 : 0; // miliseconds

    private IntVector[] moleculeInvariants = null;
    private boolean useShortHBondLength = false;

    static MolExporterIFace exporter; // data export...
    private static int errorLevel; // option letter E

    private int molCount = 0;               // number of cleaned molecules

    private boolean keepCTEither = false; // keep CT_EITHER bonds unchanged (for 3D=>2D cleaning)
    private boolean partialCleanForMolecules = false; // clean only a part of fragments
    private boolean partialClean = false; // clean only some frags of molecules
    private int fixedAtoms[] = null; // indices of not to change atoms
    private boolean use2DAlignment = false; // use 2D alignment of molecules
    private boolean addHydrogensToChiralAtoms = false; // add explicit hydrogens to chiral atoms
    private boolean setParities = true; // set parities of imported molecule
    private boolean useStereoFromFlags = false; // use the input bond stereo flags (wedge and hatch), instead asking Signstereogen
    private boolean wedgeClean = false; //wedge option
    private boolean onlyWedgeClean = false; //only wedge option
    private boolean forceTemplates = false; // force use of templates

    // the molecule being cleaned
    private MoleculeGraph originalMolecule;

    /**
     * lookAhead limit.
     */
    private int levelAheadLimit = Integer.MAX_VALUE; // reduce cpu-time: do not allow so many recursions.

    /**
     * maximum step limit.
     */
    private int stepLimit = 4999;                   // reduce cpu-time: do not process too large molecules.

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
            fragCount = ((Molecule[]) (mol.findFrags(Molecule.class, 1))).length;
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
}
