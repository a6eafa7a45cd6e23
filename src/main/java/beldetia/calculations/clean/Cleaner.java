package beldetia.calculations.clean;

import beldetia.calculations.clean.sequence.SequenceCleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.Clean3DIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Entry point for applicable molecule cleanation methods.<br/>
 * Detailed documentation can be found at individual calling points below.
 */
@PublicAPI
public class Cleaner {

    /**
     * Cleans a MoleculeGraph.
     *
     * The @dim parameter can be 2 or 3 or 0.
     *
     * - when @dim is set to zero, only the dimension of the molecule is set to zero.
     * - when @dim is set to 3, the 3D clean is only applied to Molecule objects and it can use the @monitor object.
     *
     * @param mol
     *            MoleculeGraph to clean
     * @param dim
     *            dimension of output clean, can be 0, 2 or 3
     * @param opts
     *            Clean command line options
     * @param monitor
     *            progress monitor, can be null
     * @return true
     *            returns true if cleaning was successful
     *
     */
    public static boolean clean(MoleculeGraph mol, int dim, String opts, MProgressMonitor monitor) {
        // Dimension 0 only clears the coordinate dimension and never moves atoms.
        if (dim == 0) {
            mol.setDim(0);
            return true;
        }
        // SelectionMolecule is tested first because it is also a Molecule and needs its own
        // handling.
        if (mol instanceof SelectionMolecule) {
            return cleanSelectionMol((SelectionMolecule) mol, dim, opts, monitor);
        } else if (mol instanceof Molecule) {
            return cleanMol((Molecule) mol, dim, opts, monitor);
        } else if (mol instanceof MoleculeGraph) {
            return cleanMolGraph(mol, dim, opts, monitor);
        } else {
            return false;
        }
    }

    /**
     * Cleans a MoleculeGraph.
     *
     * This method is similar to {@link #clean(MoleculeGraph, int, String, MProgressMonitor)} however the @monitor
     * argument is substituted with @null.
     *
     * @param mol
     *            MoleculeGraph to clean
     * @param dim
     *            dimension of output clean, can be 0, 2 or 3
     * @param opts
     *            Clean command line options
     * @return true
     *            returns true if cleaning was successful
     */
    public static boolean clean(MoleculeGraph mol, int dim, String opts) {
        return clean(mol, dim, opts, null);
    }

    /**
     * Cleans a MoleculeGraph.
     *
     * This method is similar to {@link #clean(MoleculeGraph, int, String, MProgressMonitor)} however the @opts and
     * @monitor arguments are substituted with @null.
     *
     * @param mol
     *            MoleculeGraph to clean
     * @param dim
     *            dimension of output clean, can be 0, 2 or 3
     * @return true
     *            returns true if cleaning was successful
     */
    public static boolean clean(MoleculeGraph mol, int dim) {
        return clean(mol, dim, null, null);
    }

    /**
     * Partially cleans a MoleculeGraph in 2D using a template.
     *
     * @param mol
     *            MoleculeGraph to partially clean
     * @param template
     *            MoleculeGraph for partial cleaning
     * @param templateMap
     *            map describes templates atom to @mol's atoms by index
     * @param opts
     *            additional options for clean
     * @return true
     *            returns true if cleaning was successful
     */
    public static boolean partialClean(MoleculeGraph mol, MoleculeGraph template, int[] templateMap, String opts) {
        Clean2D c2d = new Clean2D();
        int ret = c2d.partialClean(mol, opts, template, templateMap);
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Partially cleans a MoleculeGraph keeping the given atoms fixed.
     *
     * The "f" flag is always added to the options. This option is only applicable to 2D Clean.
     *
     * @param mol
     *            MoleculeGraph to partially clean
     * @param dim
     *            dimension of output clean, can be 2
     * @param fixedAtoms
     *            array describes atom indices from @mol's atoms that will be kept fixed
     * @param opts
     *            additional options for clean
     * @return true
     *            returns true if cleaning was successful
     */
    public static boolean partialClean(MoleculeGraph mol, int dim, int[] fixedAtoms, String opts) {
        if (mol instanceof Molecule) {
            return partialCleanMol((Molecule) mol, dim, fixedAtoms, opts, false);
        }
        else if (mol instanceof MoleculeGraph) {
            return partialCleanMolGraph(mol, dim, fixedAtoms, opts, false);
        }
        return false;
    }

    /**
     * Partially cleans a MoleculeGraph keeping the given atoms fixed.
     *
     * The "f" flag is only added to the options when the molecule has no coordinates (dimension 0).
     * This option is only applicable to 2D Clean.
     *
     * @param mol
     *            MoleculeGraph to partially clean
     * @param dim
     *            dimension of output clean, can be 2
     * @param fixedAtoms
     *            array describes atom indices from @mol's atoms that will be kept fixed
     * @param opts
     *            additional options for clean
     * @return true
     *            returns true if cleaning was successful
     */
    public static boolean partialCleanWithStereo(MoleculeGraph mol, int dim, int[] fixedAtoms, String opts) {
        if (mol instanceof Molecule) {
            return partialCleanMol((Molecule) mol, dim, fixedAtoms, opts, true);
        }
        else if (mol instanceof MoleculeGraph) {
            return partialCleanMolGraph(mol, dim, fixedAtoms, opts, true);
        }
        return false;
    }

    /**
     * Partially cleans a Molecule in 2D using templates.
     *
     * @param mol
     *            Molecule to partially clean
     * @param templates
     *            array of Molecules for partial cleaning
     * @param opts
     *            additional options for clean
     * @return true
     *            returns true if cleaning was successful
     */
    public static boolean partialClean(Molecule mol, Molecule[] templates, String opts) {
        // Sgroups are contracted for the duration of the clean only when none are contracted yet,
        // and the finally block restores the expanded state even if cleaning throws.
        boolean autocontract = mol.getSgroupCount() != 0 && !mol.hasContractedSgroup();
        if (autocontract) {
            mol.setGUIContracted(true);
        }
        try {
            Sgroup[] cleaningScope = getContractedSgroups(mol);
            Clean2D c2d = new Clean2D();
            boolean cleaningSuccessful = (0 == c2d.partialClean(mol, opts, templates));
            if (cleaningSuccessful) {
                postClean(mol);
            }
            // Sgroup contents are cleaned after the main template clean, whether or not that clean
            // succeeded.
            cleanSgroups(cleaningScope, 2, opts);
            return cleaningSuccessful;
        } finally {
            if (autocontract) {
                mol.setGUIContracted(false);
            }
        }
    }

    private static boolean cleanMolGraph(MoleculeGraph mol, int dim, String opts, MProgressMonitor monitor) {
        if (dim == 2) {
            Clean2D c2d = new Clean2D();
            // Clean2D reports success with 0; the dimension is set only then.
            int ret = c2d.clean(mol, opts);
            if (ret == 0) {
                mol.setDim(dim);
                return true;
            }
        }
        if (dim == 3 && mol instanceof Molecule) {
            Clean3DIface c3d = null;
            try {
                // Clean3D is loaded by reflection, so it can be absent at runtime; if loading
                // fails a warning is logged and false is returned.
                Class<?> clean3dClass = Class.forName("beldetia.calculations.clean.Clean3D");

                Constructor<?> cons = clean3dClass.getDeclaredConstructor();
                c3d = (Clean3DIface) cons.newInstance();
            } catch (Exception e) {
                Logger.getLogger(Cleaner.class.getName()).warning("Clean3D could not be loaded");
                return false;
            }
            // c3d is always loaded at this point.
            int ret = c3d.optimization3D((Molecule) mol, opts, monitor);
            if (ret != 0) {
                return false;
            }
            mol.setDim(dim);
            return true;
        }
        return false;
    }

    private static boolean partialCleanMolGraph(MoleculeGraph mol, int dim, int[] fixedAtoms, String opts, boolean fixStereo) {
        if (dim == 2) {
            Clean2D c2d = new Clean2D();
            String mode = "";
            // Fixing atoms with "f" is skipped when stereo should be kept, unless there are no
            // coordinates to keep yet.
            if (!fixStereo || mol.getDim() == 0) {
                mode = "f";
            }
            int ret = c2d.clean(mol, mode + (opts == null ? "" : opts), fixedAtoms);
            if (ret == 0) {
                mol.setDim(dim);
                return true;
            }
        }
        return false;
    }

    private static boolean cleanMol(Molecule mol, int dim, String opts, MProgressMonitor monitor) {
        if (dim == 3) {
            // The 3D clean works on the expanded structure, so contracted sgroups are expanded
            // first and are not contracted again afterwards.
            if (mol.hasContractedSgroup()) {
                // expand the contracted sgroups before the 3D clean
                mol.setGUIContracted(false);
            }
            if (opts != null && opts.contains("prehydrogenize")) {
                // ungroup the sgroups of type 1 and 0 before the 3D clean
                mol.ungroupSgroup(1);
                mol.ungroupSgroup(0);
            }
            boolean ret = cleanMolGraph(mol, dim, opts, monitor);
            if (ret) {
                postClean(mol);
            }
            return ret;
        }
        boolean autocontract = mol.getSgroupCount() != 0 && !mol.hasContractedSgroup();
        if (autocontract) {
            mol.setGUIContracted(true);
        }
        try {
            Sgroup[] cleaningScope = getContractedSgroups(mol);
            // In 2D the sgroup contents are cleaned before the whole molecule, the reverse of the
            // template path in partialClean.
            cleanSgroups(cleaningScope, dim, opts);
            boolean ret = cleanMolGraph(mol, dim, opts, null);
            if (ret) {
                postClean(mol);
            }
            return ret;
        } finally {
            if (autocontract) {
                mol.setGUIContracted(false);
            }
        }
    }

    /**
     * Each contracted superatom is cleaned alone, with a temporary pseudo atom (atno 136, alias
     * "attach") bonded to every bound attachment atom so the cleaner sees where the outside
     * connections lie.
     */
    private static void cleanSgroups(Sgroup[] cleaningScope, int dim, String opts) {
        for (int i = 0, iMax = (cleaningScope == null ? 0 : cleaningScope.length); i < iMax; i++) {
            if (cleaningScope[i] instanceof SuperatomSgroup) {
                SuperatomSgroup sg = (SuperatomSgroup) cleaningScope[i];
                SelectionMolecule m = SuperatomSgroupUtil.getExactSgroupGraph(sg);
                MolAtom[] attach = sg.getBoundAttachAtoms();

                //create dummy, sgrouped atom
                //attach to all attachable atoms
                //add atoms to sgroup
                Map<SuperatomSgroup, List<Integer>> addRemoveOrders = new HashMap<SuperatomSgroup, List<Integer>>();
                // Pseudo atoms and bonds added here must all be removed below; those later steps
                // find them again by atno 136 and the "attach" alias.
                for (int j = 0; j < attach.length; ++j) {
                    MolAtom attachAtom = attach[j];
                    addAttachmentPointInformations(sg, attachAtom, addRemoveOrders); //extra AP information needed for cleaning
                    MolAtom pseudo = new MolAtom(136);
                    pseudo.setAliasstr("attach");
                    MolBond bond = new MolBond(attachAtom, pseudo);
                    sg.add(pseudo);
                    sg.getParentMolecule().add(bond);
                }

                //run common cleaning
                cleanMolGraph(m, dim, opts, null);

                //remove dummy atom, bond
                for (int j = 0; j < attach.length; ++j) {
                    MolAtom attachAtom = attach[j];
                    // Only the first matching pseudo ligand is removed per attachment atom,
                    // matching the single one added above.
                    for (int k = 0; k < attachAtom.getBondCount(); ++k) {
                        MolAtom lig = attachAtom.getLigand(k);
                        if (lig.getAtno() == 136 && ("attach").equals(lig.getAliasstr())) {
                            MolBond bond = attachAtom.getBond(k);
                            sg.getParentMolecule().removeBond(bond);
                            sg.removeAtom(lig);
                            break;
                        }
                    }
                }
                // Attachment points that were only added for this clean are removed last, after
                // the pseudo bonds are gone.
                removeAttachmentPointInformation(addRemoveOrders);
            }
        }
    }

    private static void removeAttachmentPointInformation(Map<SuperatomSgroup, List<Integer>> addRemoveOrders) {
        Set<Map.Entry<SuperatomSgroup, List<Integer>>> groupAndAttachmentOrders = addRemoveOrders.entrySet();
        for (Map.Entry<SuperatomSgroup, List<Integer>> groupAndOrders : groupAndAttachmentOrders) {
            SuperatomSgroup superatomSgroup = groupAndOrders.getKey();
            List<Integer> attachmentOrdersToRemove = groupAndOrders.getValue();
            for (Iterator<Integer> integerIterator = attachmentOrdersToRemove.iterator(); integerIterator.hasNext();) {
                int order = integerIterator.next();
                superatomSgroup.removeAttachmentPoint(order);
            }
        }
    }

    /**
     * Adds an attachment point for atom when it has no free one, recording its order so it can be
     * removed later.
     */
    private static void addAttachmentPointInformations(SuperatomSgroup parentSgroup, MolAtom atom, Map<SuperatomSgroup, List<Integer>> addRemoveOrders) {
        List<Integer> superfluousOrders = new ArrayList<Integer>();
        List<Integer> apOrders = parentSgroup.getFreeAttachmentPointOrders(atom);
        if (apOrders.isEmpty()) {
            int order = parentSgroup.addAttachmentPoint(atom);
            superfluousOrders.add(Integer.valueOf(order));
        }
        if (addRemoveOrders.containsKey(parentSgroup)) {
            addRemoveOrders.get(parentSgroup).addAll(superfluousOrders);
        } else {
            addRemoveOrders.put(parentSgroup, superfluousOrders);
        }
        // A nested superatom atom with no free attachment point gets one on its first atom as
        // well, recursively.
        if (atom instanceof SgroupAtom) {
            SuperatomSgroup sasg = ((SgroupAtom) atom).getSgroup();
            List<Integer> freeOrders = sasg.getFreeAttachmentPointOrders();
            if (freeOrders.isEmpty()) {
                addAttachmentPointInformations(sasg, sasg.getAtom(0), addRemoveOrders);
            }
        }
    }

    private static boolean partialCleanMol(Molecule mol, int cleanOptions, int[] fixedCliningAtoms, String opts, boolean fixStereo) {
        // Only the lowest two bits of the dimension are kept, e.g. 6 becomes 2.
        cleanOptions &= 3;
        boolean autocontract = mol.getSgroupCount() != 0 && !mol.hasContractedSgroup();
        if (autocontract) {
            // Fixed atom indices refer to the expanded atom order, so atoms are captured before
            // contraction and mapped to their contracted indices.
            MolAtom[] expandedAtomOrder = mol.getAtomArray();
            mol.setGUIContracted(true);

            int[] contractedfixedCleaningAtoms = new int[fixedCliningAtoms.length];
            int index = 0;
            for (int i = 0, iMax = fixedCliningAtoms.length; i < iMax; i++) {
                int ind = fixedCliningAtoms[i];
                MolAtom atom = expandedAtomOrder[ind];
                int indexIfContracted = mol.indexOf(atom);
                // Atoms hidden inside a contracted sgroup have no index and are dropped from the
                // fixed set.
                if (indexIfContracted >= 0) {
                    contractedfixedCleaningAtoms[index++] = indexIfContracted;
                }
            }
            fixedCliningAtoms = new int[index];
            System.arraycopy(contractedfixedCleaningAtoms, 0, fixedCliningAtoms, 0, index);
        }
        try {
            return partialCleanMolGraph(mol, cleanOptions, fixedCliningAtoms, opts, fixStereo);
        } finally {
            if (autocontract) {
                mol.setGUIContracted(false);
            }
        }
    }

    private static boolean cleanSelectionMol(SelectionMolecule mol, int cleanMode, String opts, MProgressMonitor monitor) {
        cleanMode &= 3;
        if (cleanMode == 2) {
            int[] fixatoms = null;
            boolean hasnull = false;
            SelectionMolecule fusedmol = new SelectionMolecule();
            // The selection is cleaned inside the merged parent molecules, with every atom outside
            // the selection held fixed.
            for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                MolAtom a = mol.getAtom(i);
                if (a.getParent() == null) {
                    //there is a null parent in the selection: not a single molecule anymore
                    hasnull = true;
                    break;
                }
                fusedmol.fuse(a.getParent());
            }
            if (hasnull) {
                fusedmol = mol; //without the parents
            } else {
                // This sizing assumes every selected atom appears in fusedmol, so the difference
                // is the number of atoms to fix.
                fixatoms = new int[fusedmol.getAtomCount() - mol.getAtomCount()];

                //collect the atoms of the selection molecule that needs to be fixed
                int n = 0;
                for (int i = fusedmol.getAtomCount() - 1; i >= 0; --i) {
                    MolAtom a = fusedmol.getAtom(i);
                    if (!mol.contains(a)) {
                        fixatoms[n++] = i;
                    }
                }
            }

            //copy the local parities into the atom flags
            for (int i = 0; i < fusedmol.getAtomCount(); ++i) {
                MolAtom a = fusedmol.getAtom(i);
                a.setFlags(fusedmol.getLocalParity(i));
            }
            opts = (opts == null) ? "2" : opts + "2";
            return partialCleanMolGraph(fusedmol, 2, fixatoms, opts, false);
        }
        return cleanMolGraph(mol, cleanMode, opts, monitor);
    }

    /**
     * Returns collapsed expandable sgroups in reverse sorted order, or null when there are none;
     * callers handle null.
     */
    private static Sgroup[] getContractedSgroups(Molecule mol) {
        Sgroup[] cleaningScope = mol.getSortedSgroups();
        int l = cleaningScope.length;
        Sgroup[] collapsedSgroups = new Sgroup[l];
        int n = 0;
        for (int i = cleaningScope.length - 1; i >= 0; --i) {
            Sgroup sg = cleaningScope[i];
            if (sg instanceof Expandable) {
                Expandable expandable = (Expandable) sg;
                if (!expandable.isExpanded()) {
                    collapsedSgroups[n++] = sg;
                }
            }
        }
        if (n > 0) {
            Sgroup[] tmp = new Sgroup[n];
            System.arraycopy(collapsedSgroups, 0, tmp, 0, n);
            return tmp;
        } else {
            return null;
        }
    }

    private static void contractGUIContractedSgroups(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup supsg = (SuperatomSgroup) sg;
                if (supsg.getXState() == 3) {
                    supsg.contract(0);
                }
            }
        }
    }

    private static void postClean(Molecule molecule) {
        contractGUIContractedSgroups(molecule);
        if (molecule instanceof RgMolecule) {
            Molecule root = ((RgMolecule) molecule).getRoot();
            // A sequence layout applied to an Rgroup molecule stops the postprocessing of its
            // reaction root.
            if (!arrangeSequences(molecule) && root instanceof RxnMolecule) {
                postClean(root);
            }
            arrangeNucleicAcidTerminals(root);
        } else if (molecule instanceof RxnMolecule) {
            ((RxnMolecule) molecule).recalcReactionArrow();
            correctReactionArrow(((RxnMolecule) molecule));
        } else {
            arrangeSequences(molecule);
            arrangeNucleicAcidTerminals(molecule);
        }
    }

    static final double SEQUENCE_FRAGMENT_SPACING = 2.1D;

    private static boolean arrangeSequences(Molecule molecule) {
        // Layout is done on a clone so bond removal and fragment splitting leave the real molecule
        // unchanged; only coordinates and bond flags are copied back, by index.
        Molecule clone = molecule.clone();
        MolAtom[] atoms = clone.getAtomArray();
        MolBond[] bonds = clone.getBondArray();
        removeBentBonds(clone);
        Molecule[] frags = clone.findFrags(Molecule.class, 1);
        final BitSet sequenceIndices = new BitSet(frags.length);
        for (int i = 0; i < frags.length; i++) {
            Molecule frag = frags[i];
            SequenceCleaner sequenceCleaner = new SequenceCleaner(frag);
            if (sequenceCleaner.hasSequences() && noWedgeBetweenSgroups(frag)) {
                sequenceCleaner.clean();
                sequenceIndices.set(i);
            }
        }
        final int sequenceCount = sequenceIndices.cardinality();
        if (sequenceCount > 0) {
            double y = 0D;
            int[] fragQueue = new int[frags.length];

            //make the queue for placing the fragments on the molecule: sequences first, then everything else
            int seq = 0, noSeq = 0;
            for (int i = 0; i < frags.length; i++) {
                if (sequenceIndices.get(i)) {
                    fragQueue[seq++] = i;
                } else {
                    // Non-sequence fragments go after all sequences, e.g. with 2 sequences the
                    // first other fragment goes to slot 2.
                    fragQueue[noSeq++ + sequenceCount] = i;
                }
            }

            for (int i = 0; i < fragQueue.length; i++) {
                Molecule sequence = frags[fragQueue[i]];
                // Each fragment's top left corner is placed at x 0, with its top 2.1 below the
                // previous fragment's bottom.
                DPoint3[] bounding = translateTo(sequence, new DPoint3(0D, y, 0D));
                y = bounding[0].y - SEQUENCE_FRAGMENT_SPACING;
            }
            setAtomLocationsAndWedges(molecule, atoms, bonds);
            return true;
        } else {
            return false;
        }
    }

    private static boolean noWedgeBetweenSgroups(Molecule mol) {
        for (MolBond bond : mol.bonds()) {
            // Bits 0x30 of the bond flags hold the wedge type; a wedge between different sgroups
            // blocks sequence layout.
            int stereoFlags = (bond.getFlags() & 0x30);
            if (stereoFlags != 0) {
                if (bond.getAtom1().getAttachParentSgroup() != bond.getAtom2().getAttachParentSgroup()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void setAtomLocationsAndWedges(Molecule molecule, MolAtom[] atoms, MolBond[] bonds) {
        for (int i = 0; i < atoms.length; i++) {
            MolAtom oldAtom = atoms[i];
            MolAtom newAtom = molecule.getAtom(i);
            newAtom.setLocation(oldAtom.getLocation());
        }

        for (int i = 0; i < bonds.length; i++) {
            MolBond oldBond = bonds[i];
            MolBond newBond = molecule.getBond(i);
            newBond.setFlags(oldBond.getFlags());
        }
    }

    private static void removeBentBonds(Molecule molecule) {
        final List<MolBond> toDel = new LinkedList<MolBond>();
        for (int i = 0; i < molecule.getBondCount(); ++i) {
            MolBond cBond = molecule.getBond(i);
            // search for bonds between two sgroups
            if (cBond.getAtom1() instanceof SgroupAtom && cBond.getAtom2() instanceof SgroupAtom) {
                SgroupAtom sga1 = (SgroupAtom) cBond.getAtom1();
                SgroupAtom sga2 = (SgroupAtom) cBond.getAtom2();
                // get the attachmentpoints
                int ap1 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sga1.getSgroup(), cBond).getOrder();
                int ap2 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sga2.getSgroup(), cBond).getOrder();
                // Attachment point orders above 2 are not standard chain links; such bonds are cut
                // so the sequence splits into separate fragments.
                if (ap1 > 2 || ap2 > 2) {
                    // and if one of the attachmentpoints is not standard
                    toDel.add(cBond);
                }
            }
        }
        for (MolBond b : toDel) {
            molecule.removeBond(b);
        }
    }

    private static DPoint3[] translateTo(Molecule sequence, DPoint3 location) {
        DPoint3[] bounding = sequence.getEnclosingCube();
        DPoint3 topLeft = new DPoint3(bounding[0].x, bounding[1].y, 0D);
        DPoint3 translation = DPoint3.subtract(location, topLeft);
        CTransform3D t = new CTransform3D();
        t.setTranslation(translation);
        sequence.transform(t);
        bounding[0].add(translation);
        bounding[1].add(translation);
        return bounding;
    }

    private static void arrangeNucleicAcidTerminals(Molecule molecule) {

        MolAtom leftSideAtom = null;
        double smallestX = java.lang.Double.MAX_VALUE;
        MolAtom rightSideAtom = null;
        double biggestX = -java.lang.Double.MAX_VALUE;

        MolAtom[] atomArray = molecule.getAtomArray();
        for (MolAtom atom : atomArray) {
            double xloc = atom.getX();
            if (xloc < smallestX) {
                leftSideAtom = atom;
                smallestX = xloc;
            }
            if (xloc > biggestX) {
                rightSideAtom = atom;
                biggestX = xloc;
            }
        }

        boolean cleaned = false;
        if (leftSideAtom instanceof SgroupAtom) {
            String subscript = ((SgroupAtom) leftSideAtom).getSgroup().getSubscript();
            // A 3' end on the left or a 5' end on the right turns the molecule by 180 degrees, and
            // at most one turn is made.
            if (subscript.equals("3\'")) {
                rotate180(molecule);
                cleaned = true;
            }
        }
        if (!cleaned && (rightSideAtom instanceof SgroupAtom)) {
            String subscript = ((SgroupAtom) rightSideAtom).getSgroup().getSubscript();
            if (subscript.equals("5'")) {
                rotate180(molecule);
            }
        }

    }

    private static void rotate180(Molecule molecule) {
        CTransform3D cTransform3D = new CTransform3D();
        cTransform3D.setRotation(0D, 0D, 1D, Math.PI);
        molecule.transform(cTransform3D);
    }

    private static void correctReactionArrow(RxnMolecule rxnMolecule) {
        DPoint3[] arrow = rxnMolecule.getReactionArrow();
        DPoint3 leftEnd = arrow[0];
        DPoint3 rightEnd = arrow[1];
        // When x is 0, atan returns pi/2, so a vertical arrow is left as it is.
        double x = Math.abs(rightEnd.x - leftEnd.x);
        double y = Math.abs(rightEnd.y - leftEnd.y);
        double atan = Math.atan(y / x);
        // 0.17453292519943295 is ten degrees in radians
        if (Math.abs(atan) < 0.17453292519943295 && Math.abs(atan) > 0.001) {
            arrow[1] = new DPoint3(rightEnd.x, leftEnd.y, 0D);
            rxnMolecule.setReactionArrow(arrow);
        }
    }


}
