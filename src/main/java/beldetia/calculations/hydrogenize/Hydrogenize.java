/*
 * Converts hydrogens, and lone pairs, between implicit and explicit form on molecule graphs. The
 * public convert and deprecated add/remove entry points lead to one of two paths. Adding goes
 * through addHTo/addTo/addHToAtom, which place new atoms in 2D or 3D and attach them with addH.
 * Removing goes through implicitizeHydrogens or removeExplicitLP, which snapshot parities, delete
 * atoms, reapply parities and put everything back on failure. Each path is wrapped by
 * saveStateAndExpand and recoverState, which clear the owning Molecule's GUI-contracted flag and
 * restore it in a finally block. For Molecule input, H atoms that must stay explicit are set to
 * atno 136 during removal and then set back to 1.
 */
package beldetia.calculations.hydrogenize;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains static methods for calculates implicit H atom and explicit
 * H atom numbers, and converts implicit H atoms to explicit, and vice versa.
 */
@PublicAPI
public class Hydrogenize implements StereoConstants {

    /**
     * Finds the owning Molecule: the graph itself, or else the parent of the first atom whose
     * parent is a Molecule. It remembers that Molecule's GUI-contracted flag and clears it, so the
     * edits work on the expanded structure. Returns false when no Molecule is found, which makes
     * the later recoverState a no-op. Every caller pairs it with recoverState in a finally block.
     */
    private static boolean saveStateAndExpand(MoleculeGraph m) {
        Molecule molc = getMolecule(m);
        boolean oldState = false;
        if (molc != null) {
            oldState = molc.isGUIContracted();
            molc.setGUIContracted(false);
        }
        return oldState;
    }

    /**
     * Looks the Molecule up again by the same rule as saveStateAndExpand and writes back the flag
     * that was captured; with no Molecule it does nothing.
     */
    private static void recoverState(MoleculeGraph m, boolean oldState) {
        Molecule molc = getMolecule(m);
        if (molc != null) {
            molc.setGUIContracted(oldState);
        }
    }

    /**
     * Adds explicit H atoms to the given non-H atoms.
     * @return true if atom(s) were added (false if no action performed)
     * @see #convertImplicitHToExplicit(MoleculeGraph, MolAtom[])
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms) {
        // Flag value 0 leaves bit 0x4000 clear, so the 2D path runs the partial clean on the new H
        // atoms.
        return convertImplicitHToExplicit(m, atoms, 0);
    }

    /**
     * Converts implicit hydrogen atoms to explicit on the specified non-H atoms.
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph m, MolAtom[] atoms) {
        return convertImplicitHToExplicit(m, atoms, 0);
    }

    /**
     * Adds explicit H atoms to all non-H atoms in the molecule.
     * @return true if atom(s) were added (false if no action performed)
     * @see #convertImplicitHToExplicit(MoleculeGraph)
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph m) {
        // A null atom array means every atom of the union graph gets its H atoms.
        return convertImplicitHToExplicit(m, null, 0);
    }

    /**
     * Converts all implicit hydrogen atoms to explicit in the molecule graph.
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph m) {
        return convertImplicitHToExplicit(m, null, 0);
    }


    /**
     * Adds explicit H atoms to the given non-H atoms.
     * @see #convertImplicitHToExplicit(MoleculeGraph, MolAtom[], int)
     */
    @Deprecated
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        return convertImplicitHToExplicit(m, atoms, flags);
    }

    /**
     * Converts implicit hydrogen atoms to explicit on the given non-H atoms.
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph m, MolAtom[] atoms, int flags) {
        // An empty array returns false with nothing changed, whereas null selects all atoms; the
        // two must not be confused.
        if (atoms != null && atoms.length == 0) {
            return false;
        }
        boolean oldState = saveStateAndExpand(m);
        try {
            boolean partialCleanNeed = true;
            // Only a graph that reports dim 2 and has no nonzero z coordinate takes addHTo, which
            // handles cleaning and parity rollback. updateDimension switches a 2D graph with depth
            // to dim 3 as a side effect, so that graph then takes the 3D branch. Dims 0 and 3 go
            // straight to addTo.
            if(m.getDim() == 2 && !updateDimension(m)){
                // With bit 0x4000 set, the new H atoms keep the positions hydr2d computed and
                // Cleaner.partialClean is not run.
                if ((flags & 0x4000) != 0) {
                    partialCleanNeed = false;
                }
                return addHTo(m, atoms, partialCleanNeed);
            }else{
                addTo(m, atoms, 1); // 1:=hydrogen atomic number
                // This branch reports true even when addTo added no atoms, because no parity check
                // or rollback happens here.
                return true;
            }
        } finally {
            // Runs on return and on exception, so the contracted flag is put back whichever branch
            // ran.
            recoverState(m, oldState);
        }

    }

    /**
     * Removes all explicit hydrogen atoms and convert them to implicit in the graph.
     * @return true if the conversion is done successfully, false if it is not possible to perform without a change in geometry, in case of molecule mode.
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph m, int flags) {
        return convertExplicitHToImplicit(m, null, flags, true);
    }

    /**
     * Converts explicit hydrogen atoms in the molecule graph to implicit.
     * @return true if the conversion is done successfully, false if it is not possible to perform without a change in geometry, in case of molecule mode.
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph m, int flags) {
        return convertExplicitHToImplicit(m, null, flags, true);
    }

    /**
     * Removes all explicit hydrogen atoms and convert them to implicit in the graph.
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph m) {
        return convertExplicitHToImplicit(m);
    }

    /**
     * Converts all explicit hydrogen atoms in the molecule graph to implicit. 
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph m) {
        // Removes with the fixed flag set 32801 and check enabled; because the atom array is null,
        // every atom of the graph is considered.
        return convertExplicitHToImplicit(m, null, 32801, true);
    }

    /**
     * Removes all specified explicit hydrogen atoms and convert them to implicit in the graph.
     * @return true if the conversion is done successfully, false if it is not possible to perform without a change in geometry, in case of molecule mode.
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        return convertExplicitHToImplicit(m, atoms, flags, true);
    }

    /**
     * Converts specified explicit hydrogen atoms in the molecule graph to implicit. 
     * @return true if the conversion is done successfully, false if it is not possible to perform without a change in geometry, in case of molecule mode.
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph m, MolAtom[] atoms, int flags) {
        return convertExplicitHToImplicit(m, atoms, flags, true);
    }

    /**
     * Removes all specified explicit hydrogen atoms and convert them to implicit in the graph.
     * @return true if the conversion is done successfully, false if it is not possible to perform without a change in geometry, in case of molecule mode.
     */
    @Deprecated
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags, boolean check) {
        return convertExplicitHToImplicit(m, atoms, flags, check);
    }

    /**
     * Converts specified explicit hydrogen atoms in the molecule graph to implicit. 
     * @return true if the conversion is done successfully, false if it is not possible to perform without a change in geometry, in case of molecule mode.
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph m, MolAtom[] atoms, int flags, boolean check) {
        // Molecule input first gets the protection step that temporarily sets atno 136 on H atoms
        // to keep; plain graphs skip it and go straight to the removal pass.
        if (m instanceof Molecule) {
            return removeHAtomsInMolecule((Molecule)m, atoms, flags, check);
        } else {
            return removeHAtomsInMoleculeGraph(m, atoms, flags, check);
        }
    }

    private static boolean removeHAtomsInMoleculeGraph(
                MoleculeGraph m, MolAtom[] atoms, int flags, boolean check) {
        
        // Same empty-versus-null rule as the adding path: an empty array is a no-op that returns
        // false.
        if (atoms != null && atoms.length == 0) {
            return false;
        }
        // The union graph is used for the GUI-state bracket and for every index lookup in
        // implicitizeHydrogens, so indices stay consistent across it.
        MoleculeGraph graphUnion = m.getGraphUnion();
        
        boolean oldState = saveStateAndExpand(graphUnion);
        try {
            return implicitizeHydrogens(graphUnion, atoms, flags, check);
        } finally {
            recoverState(graphUnion, oldState);
        }
    }

    /**
     * Every helper called here sets atno 136 on the H atoms it protects and returns them. The
     * removal pass then runs, and afterwards each collected atom is set back to atno 1. An H
     * already set to 136 by an earlier helper fails the atno == 1 test of most later helpers, so
     * most are not collected twice.
     */
    private static boolean removeHAtomsInMolecule(
                Molecule m, MolAtom[] atoms, int flags, boolean check) {
        
        // protected H atoms are temporarily turned into pseudo H (136) and restored afterwards
        List<MolAtom> changed = new ArrayList<MolAtom>();

        // Link-node protection is not controlled by any flag bit and is always applied.
        changed.addAll(convertLinkNodeConnectedHToPseudo(m));

        // A set bit 0x100, 0x200, 0x800 or 0x1000 turns off one protection class, so those H atoms
        // become removable.
        if ((flags & 0x100) == 0) {
            changed.addAll(convertPolymerEndHtoPseudo(m));
        }

        if ((flags & 0x200) == 0) {
            changed.addAll(convertAbbrevHToPseudo(m));
        }

        if ((flags & 0x800) == 0) {
            changed.addAll(convertSgroupHToPseudo(m));
        }

        if ((flags & 0x1000) == 0) {
            // b is true when bit 0x20 is set; the bridgehead step then protects only H atoms whose
            // bridgehead neighbour has local parity 0.
            boolean b = (flags & 0x20) == 32;
            changed.addAll(convertBridgeheadConnectedHtoPseudo(m, b));
        }

        // Removal runs while the protected atoms carry atno 136 instead of 1.
        boolean success = removeHAtomsInMoleculeGraph(m, atoms, flags, check);

        // The original atno is restored whether or not removal succeeded; success is only returned
        // after this loop.
        for (MolAtom ma : changed) {
            ma.setAtno(1);
        }
        return success;
    }


    /**
     * For each link node, takes the ligands at its two outer-atom positions and gives atno 136 to
     * the ones that are H. A null ligand is skipped.
     */
    private static Collection<? extends MolAtom> convertLinkNodeConnectedHToPseudo(Molecule m) {
        List<MolAtom> changed = new ArrayList<MolAtom>();

        for (MolAtom atom : m.atoms()) {
            if (atom.isLinkNode()) {
                MolAtom  linkNodeOuterAtom0 = atom.getLigand(atom.getLinkNodeOuterAtom(0));
                MolAtom  linkNodeOuterAtom1 = atom.getLigand(atom.getLinkNodeOuterAtom(1));
                if (linkNodeOuterAtom0 != null && linkNodeOuterAtom0.getAtno() == 1) {
                    changed.add(linkNodeOuterAtom0);
                    linkNodeOuterAtom0.setAtno(136);
                }
                if (linkNodeOuterAtom1 != null && linkNodeOuterAtom1.getAtno() == 1) {
                    changed.add(linkNodeOuterAtom1);
                    linkNodeOuterAtom1.setAtno(136);
                }
            }
        }
        return changed;
    }

    /**
     * Converts implicit lone pairs to explicit in the molecule graph.
     */
    public static boolean convertImplicitLonePairsToExplicit(MoleculeGraph m, MolAtom[] atoms) {
        // An empty array returns false; null means all atoms, as in the hydrogen methods.
        if (atoms != null && atoms.length == 0) {
            return false;
        }
        boolean oldState = saveStateAndExpand(m);
        try {
            // With hatno 130, addTo takes its per-atom counts from LonePairCounter instead of
            // implicit H counts, and it skips atoms whose own atno is 130.
            addTo(m, atoms, 130);
            // The result is true even when no lone pair was added.
            return true;
        } finally {
            recoverState(m, oldState);
        }
    }

    /**
     * Adds explicit lone pairs to the given atoms in the molecule.
     */
    @Deprecated
    public static boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms) {
        return convertImplicitLonePairsToExplicit(m, atoms);
    }

    /**
     * Removes all explicit lone pairs and converts them to implicit in the molecule.
     * @return true if the conversion is done successfully
     *         false if it is not possible to perform without a change
     *                in geometry, in case of molecule mode.
     */
    public static boolean convertExplicitLonePairsToImplicit(MoleculeGraph m) {
        boolean oldState = saveStateAndExpand(m);
        try {
            // Rollback on parity failure happens inside removeExplicitLP; the GUI state is
            // restored here on every exit.
            return removeExplicitLP(m);
        }
        finally {
            recoverState(m, oldState);
        }
    }

    /**
     * Removes all explicit lone pairs and convert them to implicit in the molecule.
     * @return true if the conversion is done successfully
     *         false if it is not possible to perform without a change
     *               in geometry, in case of molecule mode.
     */
    @Deprecated
    public static boolean removeLonePairs(MoleculeGraph m) {
        return convertExplicitLonePairsToImplicit(m);
    }

    // switches the molecule to 3D if any atom has a nonzero z coordinate
    private static boolean updateDimension(MoleculeGraph molecule){
        // Returns at the first atom with a nonzero z. If every z is 0.0, the dimension is left
        // unchanged and the result is false.
        for(MolAtom atom : molecule.atoms()){
            if(atom.getLocation().z != 0.0){
                molecule.setDim(3);
                return true;
            }
        }
        return false;
    }


    /**
     * Maps each given atom to its index in the union graph, in array order. An atom missing from
     * the graph gets whatever indexOf returns, and implicitizeHydrogens treats -1 as "not in the
     * molecule". A null array yields null.
     */
    private static int[] createAtomIndices(MoleculeGraph molg, MolAtom[] atoms) {
        if (atoms != null) {
            int[] indices = new int[atoms.length];
            MoleculeGraph umol = molg.getGraphUnion();
            for (int i = 0; i < atoms.length; ++i) {
                indices[i] = umol.indexOf(atoms[i]);
            }
            return indices;
        }
        return null;
    }

    
    /**
     * Adds explicit H atoms in 2D, optionally cleans their positions and
     * restores the original parities. If the parities cannot be restored,
     * the added H atoms are removed again and false is returned.
     */
    private static boolean addHTo(MoleculeGraph mol, MolAtom[] atoms, boolean partialCleanNeed) {
        // Parities are snapshotted on the union graph, and the new atoms are added there too.
        MoleculeGraph umol = mol.getGraphUnion();

        if (atoms == null) {
            atoms = umol.getAtomArray();
        }
        
        int umolAtomCount = umol.getAtomCount();
        // fixed lists every pre-existing index 0..n-1 and is handed to partialClean. p holds each
        // atom's local parity before any H is added, indexed the same way.
        int fixed[] = new int[umolAtomCount];
        int p[] = new int[umolAtomCount];

        int j;
        for (j = 0; j < umolAtomCount; j++) {
            fixed[j] = j;
            p[j] = umol.getLocalParity(j);
        }
        // hydrogens holds only the atoms created by this call, in creation order; the rollback
        // below relies on that order.
        List<MolAtom> hydrogens = addTo(umol, atoms, 1);

        // When nothing was added there is nothing to clean or re-parity, so the call counts as
        // success.
        if(hydrogens.isEmpty()){
                return true;
        }
        
        if(partialCleanNeed){
                Cleaner.partialClean(umol, 2, fixed, "pf");
        }
        
        if (umol.getDim() < 3) {

            boolean success = true;
            
            // In only-first-atom mode, only the heavy atoms that received H get their saved parity
            // back. Otherwise the whole saved array is reapplied.
            if (mol.isOnlyFirstAtomInStereoCalculation()) {
                int[] atomIndices = findAffectedAtoms(umol, umolAtomCount, 
                                                      hydrogens);
                int[] parities = new int[atomIndices.length];
                for (int i = 0; i < atomIndices.length; ++i) {
                    parities[i] = p[atomIndices[i]];
                }
                success = umol.setLocalParity(atomIndices, parities, true);
            } else {
                // The array is sized for the enlarged graph and the new H slots stay 0. Example: 5
                // atoms plus 3 new H give an array of 8 with entries 5..7 equal to 0.
                int[] parities = new int[umol.getAtomCount()];
                System.arraycopy(p, 0, parities, 0, p.length);
                success = umol.setParity(parities, true);
            }

            // remove hydrogens
            if (!success && umolAtomCount + hydrogens.size() == umol.getAtomCount()) {
                Molecule pmol = getMolecule(mol);
                // Walks the new H atoms in reverse creation order. Each one is detached from the
                // smallest Sgroup containing it and from all its ancestors, and taken out of the
                // repeating unit of a type-1 (MultipleSgroup) group, before removeAtom is called
                // with flag 3.
                for (int i = hydrogens.size() - 1; i >= 0; --i) {
                    MolAtom atom = hydrogens.get(i);
                    if (mol != null) {
                        Sgroup sg = pmol.findSmallestSgroupContaining(atom);
                        if (sg != null) {
                            if (sg.getType() == 1) {
                                ((MultipleSgroup) sg).removeRepeatingUnitAtom(atom);
                            }
                            for (Sgroup ps = sg; ps != null; ps = ps.getParentSgroup()) {
                                pmol.setSgroupParent(atom, ps, false);
                            }
                        }
                        umol.removeAtom(atom, 3);
                    }
                }
                // False tells the caller that the stereo could not be preserved and the additions
                // were undone.
                return false;
            }
        }
        return true;
    }

    /**
     * For each new H, takes ligand 0, which is the atom addH bonded it to, and collects the
     * distinct indices in first-seen order. Example: H atoms on atoms 2, 2, 4 give [2, 4].
     */
    private static int[] findAffectedAtoms(MoleculeGraph mol, 
                                           int atomCount, List<MolAtom> hydrogens) {
        if (hydrogens.size() == 0) {
            return new int[0];
        }
        List<Integer> affectedAtoms = new ArrayList<Integer>();
        
        for (MolAtom ligand : hydrogens) {
            int index = mol.indexOf(ligand.getLigand(0));
            if (!affectedAtoms.contains(index)) {
                affectedAtoms.add(index);
            }
        }
        
        int[] atomIndices = new int[affectedAtoms.size()];
        for (int i = 0; i < affectedAtoms.size(); ++i) {
            atomIndices[i] = affectedAtoms.get(i);
        }
        return atomIndices;
    }
    
    /**
     * Shared worker for both conversions: hatno 1 adds H and 130 adds lone pairs. It builds index
     * and count arrays, optionally loads stored 3D positions, and calls addHToAtom for each
     * eligible atom. It returns all created atoms in creation order.
     */
    private static List<MolAtom> addTo(MoleculeGraph mol, MolAtom[] atoms, int hatno) {
        MoleculeGraph umol = mol.getGraphUnion();
        List<MolAtom> list = new ArrayList<MolAtom>();

        int[] atomIndices = null;
        if(atoms != null){
            atomIndices = createAtomIndices(umol, atoms);
        }else{
            // With null input, every atom is processed and atomIndices is the identity 0..n-1.
            atoms = umol.getAtomArray();
            int n = umol.getAtomCount();
            atomIndices = new int[n];
            int i;

            for (i = 0; i < n; i++) {
                atomIndices[i] = i;
            }
        }

        // The connection table is read before any atom is added, so each row lists an atom's
        // original neighbours; hydr2d receives row k.
        int ctab[][] = umol.getCtab();
        int dim = umol.getDim();
        int hcounts[] = new int[atoms.length];

        MHCoords3DProp h3coords = null;

        if (hatno == 1) {

            // set hcounts[]

            for (int i = 0; i < hcounts.length; i++) {
                // The count is the atom's implicit H count. When that is 0, it falls back to the
                // valence property minus half of twicesumbonds. Example: valence property 4 with
                // twicesumbonds 6 gives 4 - 3 = 1. A result of 0 or below adds nothing, because
                // addHToAtom requires count > 0 for H.
                hcounts[i] = atoms[ i].getImplicitHcount();

                if (hcounts[i] == 0 ) {  

                    hcounts[i] = atoms[i].getValenceProp() -
                            (atoms[i].twicesumbonds(true, false) / 2);
                }
            }

            if (dim == 3) {

                // prepare h3coords
                MPropertyContainer props = mol.properties();

                // Positions stored by an earlier implicitization are reused only when the property
                // is still valid for this molecule.
                h3coords = (MHCoords3DProp) props.get("mrv_H_3d_coordinates");

                if (h3coords != null && !props.isValid(h3coords)) {
                    h3coords = null;
                }
            }
        } else {

            // set hcounts[] from the lone pair counter

            int[] lpcounts = callLonePairCounter(umol);
            for (int i = 0; i < atoms.length; i++) {
                hcounts[i] = lpcounts[atomIndices[i]];
            }

        }

        // h3coordmap gives the required coordinates if known
        Map<MolAtom, DPoint3[]> h3coordmap = ((h3coords != null) ? h3coords.getMap(umol) : null);

        
        for (int i = 0; i < atoms.length; i++) {

            MolAtom a = atoms[i];

             // Skips leaving-group atoms, atoms whose parent is not a Molecule, and atoms of a
             // multiple Sgroup that are not in its repeating unit.
             if (!isHAdditionPossible(a)) {
                 continue;
             }
            
            int k = umol.indexOf(a);
            int atno = a.getAtno();

            // we want added explicit H' or L to atoms
            // only if they are not already  there

            if (atno != hatno) {
                list.addAll(addHToAtom(umol, ctab, k, hatno, hcounts[i], h3coordmap, dim));
            }
        }
        
        return list;
    }

    private static List<MolAtom> addHToAtom(MoleculeGraph umol, int[][] ctab, int k, int hatno, int count, Map<MolAtom, DPoint3[]> h3coordmap, int dim) {

        List<MolAtom> list = new ArrayList<MolAtom>();
        MolAtom a = umol.getAtom(k);
        boolean two_or_three_dim = (dim == 2 || dim == 3);

        // valenceCheck runs before the atom is edited and again after the new bonds exist, so the
        // valence state reflects the final bonding.
        a.valenceCheck();

        // For H, only a positive count leads to work. Lone pairs always enter this block, but the
        // 2D and 3D placers add nothing for a count of 0.
        if (hatno == 1 && count > 0
            || hatno == 130) {

            if (two_or_three_dim) {
                // hblen is the desired length of a bond from this atom to atno 1, computed for the
                // current dimension; it is used in both 2D and 3D.
                double hblen = MolBond.desiredLength(a.getAtno(), 1, 1, dim);

                if (dim == 2) {
                    list.addAll(hydr2d(hatno, umol, a, count, hblen, ctab[k]));
                }
                else {

                    boolean restored = false;
                    if (h3coordmap != null) {

                        DPoint3[] p = h3coordmap.get(a);

                        // Saved positions are used only if there are enough of them, and then only
                        // the first count entries. Example: 3 saved and count 2 uses the first
                        // two; 1 saved and count 2 computes new positions.
                        if (p != null && count <= p.length) {
                            list.addAll(hydr3d(umol, a, p, count));
                            restored = true;
                        }
                    }
                    if(!restored){
                        list.addAll(hydr3d(hatno, umol, a, count, hblen));
                    }

                }
            }
            else {
                // In dimensions other than 2 and 3, the atoms are created with the coordinate-less
                // constructor and only bonded.
                for (int j = 0; j < count; j++) {
                    MolAtom H = new MolAtom(hatno);
                    addH(a, H, umol);
                    list.add(H);
                }
            }

            if (hatno == 1) {
                // After explicit H atoms are attached the implicit count is cleared, so the same
                // hydrogens are not counted both ways.
                a.setImplicitHcount(0);
            }

            a.valenceCheck();
        }

        return list;
    }

    private static int[] callLonePairCounter(MoleculeGraph mol) {
        LonePairCounter mod = new LonePairCounter();
        int counts[] = mod.getLonePairCount(mol);
        return counts;
    }

    /**
     * Adds H and its bond to the graph. For a SelectionMolecule whose atom belongs to another
     * parent, both are also added to that parent so the two stay in step. Sgroup membership is set
     * between adding the atom and adding the bond.
     */
    private static void addH(MolAtom a, MolAtom H, MoleculeGraph molg) {

        Molecule mol = getMolecule(molg, a);
        // If addition is not allowed, nothing is added: no atom, no bond and no Sgroup membership.
        if (!isHAdditionPossible(a)) {             
            return;
        }

        molg.add(H);
        
        if (molg instanceof SelectionMolecule) {
            final MoleculeGraph pmol = a.getParent();
            if (pmol != molg) {
                pmol.add(H);
            }
        }

        if (mol != null) {

            Sgroup sg = mol.findSmallestSgroupContaining(a);

            if (sg != null) {
                // Inside a type-1 (MultipleSgroup) group, H joins the parent groups from the
                // group's parent upward and also joins the repeating unit. For other types except
                // 14, H joins the smallest group and all its ancestors; in a type-14 group it
                // joins none.
                if (sg.getType() == 1) {
                    MultipleSgroup msg = (MultipleSgroup) sg;

                    if (!msg.isRepeatingUnitAtom(a)) {
                        return;
                    }

                    for (Sgroup ps = msg.getParentSgroup(); ps != null; ps = ps.getParentSgroup()) {
                        mol.setSgroupParent(H, ps, true);
                    }

                    msg.addRepeatingUnitAtom(H);

                } else if (sg.getType() != 14) {

                    for (Sgroup ps = sg; ps != null; ps = ps.getParentSgroup()) {
                        mol.setSgroupParent(H, ps, true);
                    }
                }
            }
        }

        // For a selection whose atom belongs to another parent, the bond goes into that parent
        // first and then into the graph itself, matching the order used for the atom.
        MolBond b = new MolBond(a, H);
        if (molg instanceof SelectionMolecule) {
            final MoleculeGraph pmol = a.getParent();
            if (pmol != molg) {
                pmol.add(b);
            }
        }
        molg.add(b);
    }

    /**
     * @return false if Hydrogen atom addition is not possible,
     * otherwise true.
     */
    private static boolean isHAdditionPossible(MolAtom a) {
        // Leaving-group atoms never get H. Apart from those, only atoms whose parent is a Molecule
        // qualify, and inside a multiple Sgroup only atoms of its repeating unit.
        if (a instanceof LeavingGroupAtom) {
            return false;
        } else if (a.getParent() instanceof Molecule) {
            Molecule mol = (Molecule) a.getParent();

            if (mol != null) {
                Sgroup sg = mol.findSmallestSgroupContaining(a);

                if (sg != null && sg.getType() == 1) {
                    MultipleSgroup msg = (MultipleSgroup) sg;

                    if (!msg.isRepeatingUnitAtom(a)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the graph itself if it is a Molecule, otherwise the first Molecule parent found
     * while scanning atoms in index order, or null.
     */
    private static Molecule getMolecule(MoleculeGraph m) {
        if (m instanceof Molecule) {
            return (Molecule)m;
        }

        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getParent() instanceof Molecule) {
                return (Molecule)a.getParent();
            }
        }
        return null;
    }

    /**
     * Single-atom variant: checks only the given atom's parent, not the whole graph.
     */
    private static Molecule getMolecule(MoleculeGraph m, MolAtom a) {
        if (m instanceof Molecule) {
            return (Molecule)m;
        }

        if (a.getParent() instanceof Molecule) {
            return (Molecule)a.getParent();
        }
        return null;
    }

    
    /**
     * Handles implicit H atoms, restores coordinates of implicit H atoms
     */
    private static boolean implicitizeHydrogens(MoleculeGraph mol, MolAtom[] atoms, int f, boolean check) {
        // Removes the implicitizable H atoms among the given ones and raises each neighbour's
        // implicit H count. It moves cis/trans information off removed bonds and reapplies the
        // saved parities. On failure it restores the removed atoms, and in 3D it appends the
        // removed H positions to the stored-coordinate property.
        MoleculeGraph umol = mol.getGraphUnion();
        MolAtom[] allatoms = umol.getAtomArray();

        MPropertyContainer molprops = mol.properties();

        Map<MolAtom, DPoint3[]> hcoord3dMap = null;
        // Existing saved positions are loaded so that removed H positions are appended to them
        // rather than replacing them.
        MHCoords3DProp oldhcoord3dprop = (MHCoords3DProp) molprops.get("mrv_H_3d_coordinates");
        if (oldhcoord3dprop != null && molprops.isValid(oldhcoord3dprop)) {
            hcoord3dMap = oldhcoord3dprop.getMap(umol);
        }


        // Parities are snapshotted by original union index before anything is removed.
        int parities[] = new int[allatoms.length];
        int p[];
        // Both arrays are indexed by original union index. They remember the removed atoms and
        // their first bonds for the rollback and the parity re-mapping.
        MolBond removedWedge[] = new MolBond[allatoms.length];
        MolAtom removedNode[] = new MolAtom[allatoms.length];


        int i, j;

        for (i = 0; i < allatoms.length; i++) {
            parities[i] = umol.getLocalParity(i);
        }

        // The same remove flags are used for every H removed in this pass.
        int removeFlags = -163;

        int removed = 0;
        int dim = mol.getDim();

        // The connection table is only needed in 2D, to find the original index of a removed H's
        // neighbour; hcoords collects (heavy atom, H) pairs only in 3D.
        int[][] ctab = (dim == 2) ? umol.getCtab() : null;
        List<MolAtom> hcoords = (dim == 3 ? (new ArrayList<MolAtom>()) : null);

        if (atoms == null) {
            atoms = allatoms;
        }
        int[] atomIndices = createAtomIndices(umol, atoms);
        
        // isImplicitizableH is evaluated for every atom before any removal, so deleting an H
        // cannot change the decision for the others.
        boolean[] isImplicitizableH = new boolean[atoms.length];
        for (j = atoms.length - 1; j >= 0; --j) {
            isImplicitizableH[j] = atoms[j].isImplicitizableH(f);
        }
        
        BitSet removedHFrom_2D_TH = new BitSet(umol.getAtomCount());

        // Iterates from the last atom downward. When atoms is the full array, removing atom j
        // leaves indices 0..j-1 unchanged, so j stays the current index. Example: removing atom 7
        // does not shift atoms 0..6.
        for (j = atoms.length - 1; j >= 0; --j) {
            
            // An atom not in the graph throws only if check is on and the atom would have been
            // removed; otherwise it is skipped.
            if (atomIndices[j] == -1) {
                if (check && isImplicitizableH[j]) {
                    throw new RuntimeException(
                        "Atom " + j + " in atom array does not belong to molecule.");
                }
                continue;
            }

            if (isImplicitizableH[j]) {
                MolAtom h = atoms[j];
                
                // With the full array, j is still the live index. With a user array, indexOf gives
                // the current index after earlier removals.
                if (atoms == allatoms) {
                    i = j;
                } else {
                    i = umol.indexOf(h);
                }

                removedNode[atomIndices[j]] = h;

                // An H with no bonds is removed without touching any neighbour, but it still
                // counts toward removed.
                if(h.getBondCount() == 0){
                    removeAtom(umol, i, removeFlags);
                }else{

                    // The single neighbour of the H; its valence is remembered so the implicit
                    // state can be simulated after removal.
                    MolAtom a2 = h.getLigand(0);
                    int valence = a2.getValence();

                    // On a 2D allenic endpoint, the cis/trans flag of the
                    // removed H bond is moved to the other single bond.
                    if (dim == 2 && isAllenicEndpoint(a2)) {
                        MolBond hbond = h.getBond(0);
                        int bondFlag = hbond.getFlags();
                        // The cis/trans bits are moved to the neighbour's other single bond only
                        // if that bond has none. 16 becomes 32, 32 becomes 16, and 0x30 stays
                        // 0x30.
                        if ((bondFlag & 0x30) != 0) {
                            MolBond otherSingleBond = getOtherSingleAllenicBond(a2, hbond);
                            if (otherSingleBond != null &&
                                    (otherSingleBond.getFlags() & 0x30) == 0) {
                                int flag = otherSingleBond.getFlags();
                                if ((bondFlag & 0x30) == 16) {
                                    flag &= ~0x30;
                                    flag |= 0x20;
                                } else if ((bondFlag & 0x30) == 32) {
                                    flag &= ~0x30;
                                    flag |= 0x10;
                                } else if ((bondFlag & 0x30) == 0x30) {
                                    flag |= 0x30;
                                }
                                otherSingleBond.setFlags(flag);
                            }
                        }
                    } else if (dim == 2) {
                        // mark the neighbour of the removed H for the parity update
                        removedHFrom_2D_TH.set(ctab[atomIndices[j]][0]);
                    }


                    // The H bond is kept by original index so the rollback can re-add it.
                    MolBond bond = h.getBond(0);
                    removedWedge[atomIndices[j]] = bond;

                    MolAtom a1 = null;
                    MolAtom a4 = null;
                    MolBond otherBond = null;
                    MolBond cisTransBond = null;
                    int stereo2 = 0;
                    // In dim 0, when the neighbour has three bonds, looks for another of its bonds
                    // with stereo2 bits 0xc0 set whose far atom has at least two bonds. If the H
                    // is one of that bond's reference atoms, the bits are flipped with XOR and
                    // reapplied after removal against the new reference atoms.
                    if (dim == 0 && a2.getBondCount() == 3) {
                        for (int k = 0; k < a2.getBondCount() && otherBond == null; ++k) {
                            MolBond b = a2.getBond(k);
                            if (b != bond) {
                                stereo2 = (b.getFlags() & 0x1c0);
                                int x = (stereo2 & 0xc0);
                                MolAtom a3 = b.getOtherAtom(a2);
                                if (x != 0 && a3.getBondCount() >= 2) {
                                    otherBond = b;
                                    a1 = b.getCTAtom1();
                                    a4 = b.getCTAtom4();
                                    if (a1 == h || a4 == h) {
                                        stereo2 ^= 0xc0;
                                        cisTransBond = otherBond;
                                    }
                                }
                            }
                        }
                    }

                    // If the H bond carries both 0x30 bits and the neighbour has three bonds, the
                    // neighbour's first double bond gets stereo2 value 192 after removal.
                    if ((bond.getFlags() & 0x30) == 48
                        && a2.getBondCount() == 3) {
                        for (int k = 0; k < a2.getBondCount(); ++k) {
                            MolBond b = a2.getBond(k);
                            if (b != bond && b.getType() == 2) {
                                stereo2 = 192;
                                cisTransBond = b;
                                break;
                            }
                        }
                    }


                    if (hcoords != null) {
                        hcoords.add(a2);
                        hcoords.add(h);
                    }

                    // The implicit count goes up by one per removed H. The previous valence-error
                    // flag is carried over, because removing the atom could otherwise change it.
                    int oldh = a2.getImplicitHcount();
                    boolean oldvalerr = a2.hasValenceError();

                    removeAtom(umol, i, removeFlags);
                    a2.setImplicitHcount(oldh + 1);
                    a2.setValenceError(oldvalerr);
                    if (cisTransBond != null) {
                        cisTransBond.setStereo2Flags(cisTransBond.getCTAtom1(), cisTransBond.getCTAtom4(), stereo2);
                    }
                    // When there was no valence error, valence is rechecked. If it changed, the
                    // old valence is set as the valence property and checked again.
                    if (!oldvalerr) {
                        a2.valenceCheck();
                        if(a2.getValence() != valence){
                            a2.setValenceProp(valence); // simulate the "implicit state"
                            a2.valenceCheck();
                        }
                    }
                }
                
                // Counts every removed atom, including isolated H; the non-selective parity array
                // below is sized with it.
                ++removed;  
            }
        }

        boolean ret = true;

        if (dim < 3) {

            boolean success = true;
            
            // i walks the original indices while j advances only for surviving atoms, so j is the
            // current index. Example: originals 0..4 with 2 removed map 0, 1, 3, 4 to 0, 1, 2, 3.
            if (umol.isOnlyFirstAtomInStereoCalculation()) {
                int count = removedHFrom_2D_TH.cardinality();
                // get only the atoms where H atoms were removed
                p = new int[count];
                int[] idxes = new int[count];

                int n = 0;
                for (i = 0, j = 0; i < allatoms.length; ++i) {
                    if (removedNode[i] == null) {
                        if (removedHFrom_2D_TH.get(i)) {
                            idxes[n] = j;
                            
                            MolAtom a = umol.getAtom(j);

                            // if an atom has less than 3 bonds then its p should be 0 
                            // (no parity) and if it has exactly 3 bonds and its 
                            // parity is not 0 then p should not be conserved
                            if(a.getBondCount() < 3){
                                    parities[i] = 0;
                            }else if(a.getBondCount() == 3){
                                int localParity = umol.getLocalParity(j);
                                if(localParity != 0){
                                    parities[i] = localParity;
                                }
                            }
                            p[n] = parities[i];
                            
                            ++n;
                        }
                        ++j;
                    }
                }
                
                // In 2D, calculateParity handles a failed parity update by restoring H only on the
                // atoms that lost their parity, and its result is returned directly.
                if (dim == 2) {
                    return calculateParity(umol, removedWedge, p, idxes);
                } else {
                    success = umol.setLocalParity(idxes, p, true);
                }
            } else {
                // Compacts the saved parities to the survivors in order, so position n matches the
                // atom's current index.
                p = new int[allatoms.length - removed];
                int n = 0;
                for (i = 0; i < allatoms.length; ++i) {
                    if (removedNode[i] == null) {
                        p[n++] = parities[i];
                    }
                }

                // With bit 2 set, every atom with fewer than three bonds after removal gets parity
                // 0; i here is already a current index.
                if ((f & 2) != 0) {
                    for (i = umol.getAtomCount() - 1; i >= 0; --i) {
                        MolAtom a = umol.getAtom(i);
                        if (a.getBondCount() < 3) {
                            p[i] = 0;
                        }
                    }
                }
            
                success = umol.setParity(p, true);
            }
            
            // Full rollback: every removed atom and its bond are added back, and false is
            // returned.
            if (!success) {
                for (i = 0; i < allatoms.length; i++) {
                    // putback
                    MolAtom a = removedNode[i];
                    if (a != null) {
                        umol.add(removedNode[i]);
                    }
                    MolBond b = removedWedge[i];
                    if (b != null) {
                        umol.add(removedWedge[i]);
                    }
                }

                ret = false;
            }
        }

        // In 3D, each removed H location is appended to its neighbour's saved array, and a new
        // property replaces the old one. Example: one saved position plus two removed H gives an
        // array of three.
        if (hcoords != null && hcoords.size() != 0) {

            if (hcoord3dMap == null) {
                hcoord3dMap = new HashMap<MolAtom, DPoint3[]>();
            }

            for (i = 0; i < hcoords.size(); i += 2) {

                MolAtom a = hcoords.get(i);
                MolAtom h = hcoords.get(i + 1);

                Object oldCoords = hcoord3dMap.get(a);

                DPoint3[] harr;

                if (oldCoords == null) {
                    harr = new DPoint3[1];
                    harr[0] = h.getLocation();
                }
                else {
                    DPoint3[] harr0 = (DPoint3[]) oldCoords;
                    harr = new DPoint3[harr0.length + 1];
                    System.arraycopy(harr0, 0, harr, 0, harr0.length);
                    harr[harr0.length] = h.getLocation();
                }

                hcoord3dMap.put(a, harr);
            }
            
            MHCoords3DProp hcoordsprop = new MHCoords3DProp(hcoord3dMap, umol);
            molprops.set("mrv_H_3d_coordinates", hcoordsprop);
        }

        return ret;
    }

    /**
     * Sets the parity based on the given molecule states.
     */
    private static boolean calculateParity(MoleculeGraph mol,
            MolBond[] removedWedges, int[] parities, int[] atomIndices) {
        // If the batch update fails, every atom whose parity still differs from its target gets
        // its H back through restoreHydrogens, and false is returned.
        if (!mol.setLocalParity(atomIndices, parities, true)) {
            for (int i = 0; i < atomIndices.length; ++i) {
                int localParity = mol.getLocalParity(atomIndices[i]);
                
                if (localParity != parities[i]) {
                    MolAtom atom = mol.getAtom(atomIndices[i]);
                    restoreHydrogens(mol, removedWedges, atom);
                }
            }
            return false;
        }
        return true;        
    }

    /**
     * Restores the removed Hydrogen atoms, if it is possible.
     */
    private static void restoreHydrogens(MoleculeGraph mol,
            MolBond[] removedWedges, MolAtom atom) {
        // Collects every removed bond touching the atom. Only when exactly one is found are that H
        // and its bond re-added; with none or several, nothing is restored.
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int j = 0; j < removedWedges.length; ++j) {
            MolBond bond = removedWedges[j];
            if (bond != null && bond.getAtom1() == atom) {
                atoms.add(bond.getAtom2());
                bonds.add(bond);
            } else if (bond != null && bond.getAtom2() == atom) {
                atoms.add(bond.getAtom1());
                bonds.add(bond);
            }
        }
        if (atoms.size() == 1) {
            mol.add(atoms.get(0));
            mol.add(bonds.get(0));
        }
    }
    
    /**
     * Removes atom from molecule graph.
     * 
     * @param mol molecule graph to modify
     * @param i atom's index
     * @param rmflags atom remove flags
     */
    private static void removeAtom(MoleculeGraph mol, int i, int rmflags) {
        // For a selection, the atom's bonds are first removed from the selection, then the atom
        // from its parent, and finally the atom from the selection by index.
        if (mol instanceof SelectionMolecule) {
            MolAtom a = mol.getAtom(i);
            MoleculeGraph pmol = a.getParent();

            for (int j = a.getBondCount()-1; j >= 0; --j) {
                mol.removeBond(a.getBond(j));
            }
            pmol.removeAtom(a, rmflags);
        }
        mol.removeAtom(i, rmflags);
    }

    /**
     * Uses the same bond-count test as isAllenicEndpoint and returns the last single bond other
     * than the given one. Example: a double bond, a single bond to H and a single bond to C
     * returns the bond to C.
     */
    private static MolBond getOtherSingleAllenicBond(MolAtom a, MolBond bond) {
        MolBond otherBond = null;
        int doubleBondCount = 0;
        int singleBondCount = 0;
        int bondCount = a.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = a.getBond(i);
            int bondType = b.getType();
            if (bondType == 2) {
                ++doubleBondCount;
            } else if (bondType == 1) {
                ++singleBondCount;
                if (b != bond)
                    otherBond = b;
            }
        }
        if (bondCount < 4 && doubleBondCount == 1 && (singleBondCount == 1 || singleBondCount == 2)) {
            return otherBond;
        }
        return null;
    }

    /**
     * True when the atom has fewer than four bonds, exactly one double bond and one or two single
     * bonds.
     */
    private static boolean isAllenicEndpoint(MolAtom a) {
        int doubleBondCount = 0;
        int singleBondCount = 0;
        int bondCount = a.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = a.getBond(i);
            int bondType = b.getType();
            if (bondType == 2) {
                ++doubleBondCount;
            } else if (bondType == 1) {
                ++singleBondCount;
            }
        }
        if (bondCount < 4 && doubleBondCount == 1 && (singleBondCount == 1 || singleBondCount == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Works like implicitizeHydrogens for atoms with atno 130. It uses full parities, not local
     * ones, and restores everything when setParity fails below 3D.
     */
    private static boolean removeExplicitLP(MoleculeGraph mol) {
        MoleculeGraph umol = mol.getGraphUnion();
        boolean success = true;

        int i, j;

        MolAtom[] atoms = umol.getAtomArray();
        int parities[] = new int[atoms.length];
        int p[];

        MolBond removedWedge[] = new MolBond[atoms.length];
        MolAtom removedNode[] = new MolAtom[atoms.length];

        for (i = 0; i < atoms.length; i++) {
            parities[i] = umol.getParity(i);
        }

        int nLP = 0;

        List<MolAtom> tocheck =  new ArrayList<MolAtom>();
        
        for (i = atoms.length - 1; i >= 0; i--) {
            
            MolAtom lp = atoms[i];

            if (lp.getAtno() == 130) {
                for (j = 0; j < lp.getBondCount(); j++) {
                    MolAtom a = lp.getLigand(j);

                    if (a.getAtno() != 130) {
                        // Each non-lone-pair neighbour is queued, and valenceCheck runs only after
                        // all removals; an atom can be queued more than once.
                        tocheck.add(a);
                    }
                }
                removedNode[i] = lp;
                // Only the first bond of each lone pair is kept for the rollback.
                removedWedge[i] = (lp.getBondCount() > 0)
                                  ? lp.getBond(0) : null;
                removeAtom(lp, umol);
                ++nLP;
            }
        }

        for (MolAtom a : tocheck) {
            a.valenceCheck();
        }

        // The compacted array matches the current atom order after the nLP removals.
        p = new int[atoms.length - nLP];

        int n = 0; // new array

        for (i = 0; i < atoms.length; i++) {
            if (removedNode[i] == null) {
                p[n++] = parities[i];
            }
        }

        if (umol.getDim() < 3) {

            if (!umol.setParity(p)) {

                // putback

                for (i = 0; i < atoms.length; i++) {
                    MolAtom a = removedNode[i];

                    if (a != null) {
                        umol.add(removedNode[i]);
                    }

                    MolBond b = removedWedge[i];
                    if (b != null) {
                        umol.add(removedWedge[i]);
                    }
                }

                success = false;
            }
        }

        return success;
    }
    

    /**
     * For a selection, removes the atom from its parent first and then from the selection itself.
     */
    private static void removeAtom(MolAtom h, MoleculeGraph mol) {

        if (mol instanceof SelectionMolecule) {
            final MoleculeGraph pmol = h.getParent();
            pmol.removeAtom(h);
        }

        mol.removeAtom(h);
    }

    
    /**
     * Places hcount atoms around the atom in its plane. The k-th one sits at angle phi0 + k*dphi
     * and distance hblen, with z copied. Example: phi0 0 and dphi pi/2 with two atoms give angles
     * pi/2 and pi.
     */
    private static List<MolAtom> hydr2d(final int hatno,
                                        MoleculeGraph mol,
                                        MolAtom a,
                                        int hcount,
                                        double hblen,
                                        int ligands[]) {

        List<MolAtom> list = new ArrayList<MolAtom>();

        double angles[] = AtomBranchCoords.branchAngles2d(a, hcount);
        double phi0 = angles[0];
        double dphi = angles[1];

        MolBond b = null;
        MolBond hb = null;
        int s = 0;

        for (int k = 1; k <= hcount; k++) {

            double phi = phi0 + k * dphi;
            double x = a.getX() + hblen * Math.cos(phi);
            double y = a.getY() + hblen * Math.sin(phi);
            double z = a.getZ();

            // The double bond and its stereo2 value are read before the first new atom is bonded,
            // so s reflects the state before any addition.
            if (k == 1) {
                b = getDoubleBondTo(a);
                if ((b != null) && mol.indexOf(b) >= 0) {
                    s = mol.getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
                }
            }

            MolAtom H = new MolAtom(hatno, x, y, z);
            addH(a, H, mol);
            list.add(H);

            if (k == 1) {
                hb = H.getBond(0);
            }
        }

        // If the atom has a double bond that had no stereo2 value and can be cis/trans, the first
        // new bond gets flags 48 under mask 48.
        if ((b != null) && s == 0 && mol.indexOf(b) >= 0
            && mol.canBeCT(mol.indexOf(b.getAtom1()),
                                mol.indexOf(b.getAtom2()))) {

            hb.setFlags(48, 48);
        }

        return list;
    }


    /**
     * Creates hydrogen atoms at the computed branch positions around the
     * given atom and adds them to the molecule.
     */
    
    static List<MolAtom> hydr3d(int hatno, MoleculeGraph mol, MolAtom a, int hcount, double hblen) {

        List<MolAtom> list = new ArrayList<MolAtom>();

        int nb = a.getBondCount();

        // Caps the total at four bonds. Example: three bonds with hcount 2 adds only one; four
        // existing bonds add none.
        if (nb + hcount > 4) {

            hcount = 4 - nb;

        }

        if (hcount < 1) {
            return list;
        }

        // calculate branch points for a, hydrogen atoms are placed (if possible)
        // to these points
        DPoint3[] branchPoints = AtomBranchCoords.branchCoords3d(a, ((nb == 1 && hcount == 1 &&
                    (a.getBond(0).getType() != BondType.TRIPLE.ordinal())) ? 3 : hcount), hblen);

        // For one non-triple bond and a single H, three branch points are computed but only the
        // first is used; otherwise exactly hcount points are requested.
        for (int i = 0; i < hcount; i++) {

            MolAtom H = new MolAtom(hatno, branchPoints[i].x, branchPoints[i].y,
                                    branchPoints[i].z);
            addH(a, H, mol);

            list.add(H);
        }
        
        return list;
    }

    /**
     * Creates list of hydrogen atoms from the given DPoint3 info and
     * adds them to the molecule.
     */

    private static List<MolAtom> hydr3d(MoleculeGraph mol, MolAtom a,
                                        DPoint3[] provided, int hcount) {

        // Always creates atno 1, using the first hcount saved positions in order.
        List<MolAtom> list = new ArrayList<MolAtom>();

        for (int i = 0; i < hcount; i++) {
            DPoint3 p = provided[i];
            MolAtom H = new MolAtom(1, p.x, p.y, p.z);
            addH(a, H, mol);
            list.add(H);
        }

        return list;
    }

    /**
     * Returns the first double bond in the atom's bond order, or null if it has none.
     */
    static MolBond getDoubleBondTo(MolAtom a) {
        int b;
        MolBond bond;

        for (int i = 0, l = a.getBondCount(); i < l; i++) {
            bond = a.getBond(i);
            b = bond.getType();
            if (b == 2) {
                return bond;
            }
        }
        return null;
    }

    /**
     * For each type-0 Sgroup, checks the ends of its crossing bonds. Atom1 is tested first, and
     * atom2 only if atom1 does not qualify, so each bond protects at most one H. Only
     * non-leaving-group H atoms outside the group get atno 136.
     */
    private static List<MolAtom> convertAbbrevHToPseudo(Molecule m) {
        List<MolAtom> changed = new ArrayList<MolAtom>();

        int sgroupCount = m.getSgroupCount();
        
        for (int i = 0; i < sgroupCount; ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType() == 0) {
                MolBond[] crossingBonds = sg.findCrossingBonds();
                for (MolBond mb : crossingBonds) {
                    MolAtom atom1 = mb.getAtom1();
                    if (atom1.getAtno() == 1 && 
                        !(atom1 instanceof LeavingGroupAtom) &&
                           !sg.hasAtom(atom1)) {
                        changed.add(atom1);
                        atom1.setAtno(136);
                    } else {
                        MolAtom atom2 = mb.getAtom2();
                        if (atom2.getAtno() == 1 && 
                            !(atom2 instanceof LeavingGroupAtom) &&
                               !sg.hasAtom(atom2)) {
                            changed.add(atom2);
                            atom2.setAtno(136);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * An Sgroup consisting of exactly one H atom has that atom protected.
     */
    private static List<MolAtom> convertSgroupHToPseudo(Molecule m) {
        List<MolAtom> changed = new ArrayList<MolAtom>();
        
        int sgroupCount = m.getSgroupCount();
        for (int i = 0; i < sgroupCount; ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getAtomCount() == 1) {
                MolAtom ma = sg.getAtom(0);
                if (ma.getAtno() == 1) {
                    ma.setAtno(136);
                    changed.add(ma);
                }
            }
        }
        return changed;
    }

    /**
     * For each Sgroup whose type is neither 0 nor 10, protects H ligands of its atoms that lie
     * outside the group and are not leaving-group atoms.
     */
    private static List<MolAtom> convertPolymerEndHtoPseudo(Molecule m) {
        List<MolAtom> changed = new ArrayList<MolAtom>();
        
        int sgroupCount = m.getSgroupCount();
        for (int i = 0; i < sgroupCount; ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType() != 0 &&
                    sg.getType() != 10) {
                for (int j = sg.getAtomCount()-1; j >= 0; --j) {
                    MolAtom a = sg.getAtom(j);
                    for (int k = a.getBondCount()-1; k >= 0; --k) {
                        MolAtom ligand = a.getLigand(k);
                        if (ligand.getAtno() == 1 &&
                                !sg.contains(ligand) &&
                                !(ligand instanceof LeavingGroupAtom)) {
                            ligand.setAtno(136);
                            changed.add(ligand);
                        }
                    }
                }
            }
        }
        return changed;
    }

    private static List<MolAtom> convertBridgeheadConnectedHtoPseudo(Molecule m, boolean removeWedge) {
        List<MolAtom> changed = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); ++i){
            MolAtom current = m.getAtom(i);
            if (current.getAtno() == 1) {
                for (int j = 0; j < current.getBondCount(); ++j) {
                    // Without the 0x20 option, any H bonded to a bridgehead atom is protected.
                    // With it, only H whose bridgehead neighbour has local parity 0 is protected.
                    if (TopologyUtil.isBridgeHeadAtom(m, m.indexOf(current.getLigand(j)))
                            && (!removeWedge || m.getLocalParity(m.indexOf(current.getLigand(j))) == 0)) {
                        current.setAtno(136);
                        changed.add(current);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Thin delegate to TopologyUtil, taking the same arguments.
     */
    @Deprecated
    public static boolean isBridgeHeadAtom(MoleculeGraph mol, int atom) {
        return TopologyUtil.isBridgeHeadAtom(mol, atom);
    }

    /**
     * Creates a boolean array for a specified molecule. If a bit in the array
     * is true, the corresponding atom in the molecule can be converted to implicit
     * H, can be removed actually.
     *
     * @param m molecule
     * @param flags specifies on which atom types the conversion can be applied. If the
     *        bit is true, no conversion occurs.
     * @return boolean array where if i. bit is true, the i. atom in atom array of the given
     *         molecule can be converted to implicit H atom
     */
    public static boolean[] getImplicitizableHList(Molecule m, int flags) {
        // Applies the same flag-driven protections as removeHAtomsInMolecule, except the link-node
        // step, and reads isImplicitizableH while the protected atoms carry 136. It then restores
        // atno 1 and returns the answers indexed by atom index, without removing anything.
        boolean[] result = new boolean[m.getAtomCount()];
        List<MolAtom> changed = new ArrayList<MolAtom>();

        if ((flags & 0x100) == 0) {
            changed.addAll(convertPolymerEndHtoPseudo(m));
        }

        if ((flags & 0x200) == 0) {
            changed.addAll(convertAbbrevHToPseudo(m));
        }

        if ((flags & 0x800) == 0) {
            changed.addAll(convertSgroupHToPseudo(m));
        }

        if ((flags & 0x1000) == 0) {
            boolean b = (flags & 0x20) == 32;
            changed.addAll(convertBridgeheadConnectedHtoPseudo(m, b));
        }

        for (int i = 0; i < m.getAtomCount(); i++) {
            result[i] = m.getAtom(i).isImplicitizableH(flags);
        }

        for (MolAtom ma : changed) {
            ma.setAtno(1);
        }
        
        return result;
    }

}
