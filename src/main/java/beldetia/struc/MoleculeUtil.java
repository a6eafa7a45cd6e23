package beldetia.struc;

import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupStateChangeOptions;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.AromatizationUtil;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>MoleculeUtil</code> class is an utility class which gathers frequantly used methods of
 * the <code>Molecule</code>, <code>MolAtom</code>, <code>MolBond</code> classes.
 */
public class MoleculeUtil {
    
    /**
     * Static-only holder; throwing keeps even a reflective instantiation from producing an
     * instance.
     */
    private MoleculeUtil() {
        throw new AssertionError();
    }

    /**
     * Gets the {@link SuperatomSgroup} with minimum atom count that contains the atom.
     * On equal atom count the descendant Sgroup is preferred.
     * Returns <code>null</code> if there is no such {@link SuperatomSgroup} in the {@link Molecule}.
     * @param mol the molecule which contains the {@link Sgroup}s.
     * @param atom an atom which has to be contained by the resulting {@link SuperatomSgroup}.
     */
    public static SuperatomSgroup getSmallestParentSuperatomSgroupOfAtom(Molecule mol, MolAtom atom) {
        // Starts at the largest int so the first containing superatom Sgroup always wins the size
        // test.
        int atomcount = Integer.MAX_VALUE;
        SuperatomSgroup sasg = null;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // Uses <= rather than < so an equal-sized Sgroup still reaches the descendant
            // tie-break below.
            if (sg instanceof SuperatomSgroup && sg.contains(atom) && sg.getAtomCount() <= atomcount) {
                if (sg.getAtomCount() == atomcount) {
                    // On a tie the later Sgroup replaces the current pick only if it is a
                    // descendant of it, so nesting beats list order; equal-sized unrelated Sgroups
                    // keep the first one found.
                    if (sg.isDescendantOf(sasg)) {
                        sasg = (SuperatomSgroup) sg;
                        atomcount = sg.getAtomCount();
                    }
                } else {
                    atomcount = sg.getAtomCount();
                    sasg = (SuperatomSgroup) sg;
                }
            }
        }
        return sasg;
    }

    /**
     * Gets the innermost {@link Sgroup} that contains the atom.
     * Returns <code>null</code> if there is no such {@link Sgroup} in the {@link Molecule}.
     * @param mol the molecule which contains the {@link Sgroup}s.
     * @param atom an atom which has to be contained either directly or through some descendants by the resulting {@link Sgroup}.
     * @throws IllegalArgumentException if <em>mol</em> is <code>null</code> or does not contain <em>atom</em>
     */
    public static Sgroup getSmallestParentSgroupOfAtom(Molecule mol, MolAtom atom) {
        // A null molecule or an atom not found by indexOf falls through to the exception instead
        // of returning null.
        if (mol != null && mol.indexOf(atom) >= 0) {
            Sgroup smallestParent = null;
            for (Sgroup sgroup : mol.getSgroupArray()) {
                // Replacing only by a descendant of the current pick means the result narrows down
                // one nesting chain; an unrelated containing Sgroup found later does not replace
                // it.
                if (sgroup.contains(atom) && (smallestParent == null || sgroup.isDescendantOf(smallestParent))) {
                    smallestParent = sgroup;
                }
            }
            return smallestParent;
        }
        throw new IllegalArgumentException("The parameter atom should be contained by the parameter molecule");
    }

    /**
     * Gets a {@link SuperatomSgroup}
     * @param parent the parent of the resulting {@link SuperatomSgroup}
     * @param atom an atom which has to be contained either directly or through some descendants by the resulting {@link Sgroup}
     * @return the smallest parent {@link SuperatomSgroup} of the <em>atom</em> parameter and <em>parent</em> is the ancestor of this Sgroup, 
     * or <code>null</code> if there is no such {@link SuperatomSgroup}
     */
    public static SuperatomSgroup getSmallestParentSuperatomSgroupOfAtom(Sgroup parent, MolAtom atom) {
        // Recursive descent: the first child containing the atom is followed all the way down, and
        // only the first such child is searched.
        SuperatomSgroup result = null;
        for (int i = 0; i < parent.getChildSgroupCount(); i++) {
            Sgroup sg = parent.getChildSgroup(i);
            if (sg.contains(atom)){
                result = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom(sg, atom);
                break;
            }
        }
        // Falls back to the parent itself when no descendant superatom was found, so a superatom
        // parent is never skipped; a non-superatom parent with no match gives null.
        if (result == null && parent instanceof SuperatomSgroup){
            result = (SuperatomSgroup) parent;
        }
        return result;
    }


    /**
     * Gets an array of indices of all bonds (specified by <code>BondId</code>s) in this graph.
     *
     * @param xbonds an <code>MolBond []</code> representing bonds.
     * @return a <code>byte []</code> with the appropriate indices of bonds in this graph.
     */
    @Deprecated
    public static int[] getIndicesOfBonds(MolBond[] xbonds, MoleculeGraph m) {
        return MolBondUtil.getBondIndexes(xbonds, m);
    }

    /**
     * Calculates {@link SgroupAtom#getAttachParentSgroup()} property for all {@link SgroupAtom} of the {@link Molecule}. It is calculated as the smallest parent {@link SuperatomSgroup} of a {@link SgroupAtom}
     * @param molecule the {@link Molecule} should have a non null SuperatomSgroup with the specified settings
     */
    public static void calculateSgroupAttachParent(Molecule molecule) {
        // An atom inside several Sgroups is visited once per Sgroup; each pass gives the same
        // answer, so repeats do no harm.
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            for (MolAtom atom : sgroup.getAtomArray()) {
                Sgroup attachParent = atom.getAttachParentSgroup();
                Sgroup realParentSgroup;
                if (attachParent instanceof SuperatomSgroup) {
                    SuperatomSgroup sasg = (SuperatomSgroup) attachParent;
                    // When a superatom is already recorded, only its own subtree is searched, so
                    // the attach parent can move inward but never to an unrelated Sgroup.
                    realParentSgroup = getSmallestParentSuperatomSgroupOfAtom(sasg, atom);
                    // If the atom moved to a nested superatom, the old superatom drops its
                    // attachment points for it so the atom is not attached in two places.
                    if (attachParent != realParentSgroup) {
                        ((SuperatomSgroup) attachParent).removeAttachmentPoints(atom);
                    }
                } else {
                    realParentSgroup = getSmallestParentSuperatomSgroupOfAtom(molecule, atom);
                }
                // A null result leaves the previous attach parent in place rather than clearing
                // it.
                if (realParentSgroup != null) {
                    atom.setAttachParentSgroup(realParentSgroup);
                }
            }
        }
    }

    /**
     * For the given superatom {@link Sgroup} this method gives in the order - in which they have been defined in the ctab - the bonds
     * that cross over the boundary of the superatom Sgroup, i.e. from the two bonds - that connect the two corresponding extended groups -
     * the one belonging to the smaller index comes first
     * @param sasg A {@link SuperatomSgroup} with the described settings in the method description 
     * @return Returns an <code>ArrayList</code> of these bonds belonging to the given superatom sgroup. 
     * ({@link MolBond}s that cross over the boundary of the superatom Sgroup)
     */
    public static ArrayList<MolBond> getOrderedListOfCrossingBonds(SuperatomSgroup sasg) {
        // Expanded so the attachment points and crossing bonds are present in the molecule while
        // they are read; the matching contract below restores the display state.
        sasg.expand(0);
        ArrayList<MolBond> crossingBonds = new ArrayList<MolBond>();
        List<AttachmentPoint> aps = sasg.getAttachmentPoints();
        Molecule mol = sasg.getParentMolecule();
        // Walking molecule atoms in index order, not the attachment point list, is what gives the
        // bonds in ctab order.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (sasg.contains(atom)) {
                for (int j = 0; j < aps.size(); j++) {
                    // An atom with several attachment points adds one bond per point, so the list
                    // may hold more than one bond per atom.
                    if (atom.equals(aps.get(j).getAtom())) {
                        if (aps.get(j) != null) {
                            crossingBonds.add(aps.get(j).getBond());
                        }
                    }
                }
            }
        }
        // Must stay paired with the expand above; an exception in between leaves the group
        // expanded.
        sasg.contract(0);
        return crossingBonds;
    }

     /**
     * Creates terminal groups and attaches them to the sequence.
     * @param mol the {@link Molecule} which the terminal groups will be built for.
     * @param sequence The {@link Molecule} that will result from appending Nterm and Cterm groups to its ends.
     * The molecule should NOT have explicit hydrogens.
     */
    public static void createTerminalGroups(Molecule mol, Molecule sequence) {
        // The hydrogen is bonded to the first atom of the sequence before the molecule is
        // simplified, capping that end.
        MolAtom H = new MolAtom(1);
        mol.add(H);
        mol.add(new MolBond(H, sequence.getAtom(0)));
        // Reassigns only the local variable; the caller's mol is not replaced by the simplified
        // molecule.
        mol = mol.getMostSimplifiedMolecule();

        MoleculeUtil.fuse(mol, sequence);
        MolAtom OH = new MolAtom(8);
        mol.add(OH);
        // Bonds to the second-to-last atom because the newly added OH is now the last one.
        mol.add(new MolBond(mol.getAtom(mol.getAtomCount() - 2), OH));
        // One implicit hydrogen makes the added oxygen a hydroxyl rather than a bare oxygen.
        OH.setImplicitHcount(1);
    }

    /**
     * Sets the absolute configuration (&abs1) in the ctab if the molecule does 
     * not contain any chiral centers but contains achiral types of stereoisomerism.
     * 
     * @param molecule the molecule to be checked
     * @deprecated
     * @see beldetia.core.calculations.stereo.StereoUtil.checkAbsolute(Molecule)
     */
    @Deprecated
    public static void checkAbsolute(Molecule molecule) {
        StereoUtil.checkAbsolute(molecule);
    }

    /**
     * Gets the {@link SuperatomSgroup} bound to an amino acid in a peptide
     *
     * @param aminoAcid amino acid whose Sgroup we are looking for
     * @return the {@link SuperatomSgroup} bound to the amino acid, or <code>null</code>
     *         if no such Sgroup found
     */
    public static SuperatomSgroup getAminoAcidSgroup(Molecule aminoAcid){
    	for (int i = 0; i < aminoAcid.getSgroupCount(); i++){
    		// Returns the first Sgroup whose type code is 0 and casts it to superatom; a different
    		// class with that code would fail the cast.
    		if (aminoAcid.getSgroup(i).getType() == 0){
    			return (SuperatomSgroup) aminoAcid.getSgroup(i);
    		}
    	}
    	return null;
    }

    /**
     * Adds an {@link SgroupAtom} to a  {@link Molecule}
     * @param molecule the {@link Molecule} that will contain the {@link SgroupAtom}
     * @param sgAtom the {@link SgroupAtom} to be added
     * @param isLeavingGroupVisible <code>true</code> if the leaving group is visible; 
     * <code> false</code> if hidden
     */
    public static void addSgroupAtom(Molecule molecule, SgroupAtom sgAtom, boolean isLeavingGroupVisible){
        molecule.add(sgAtom,isLeavingGroupVisible);
    }

    /** 
     * Makes visible the leaving groups of a superatom.
     * @param molecule The molecule whose leaving groups become visible in the GUI.
     * If the leaving groups of a superatom become visible, they are added to the molecule.
     * @deprecated
     * @see Molecule#setLeavingGroupsVisible()
     */
    @Deprecated
    public static void setLeavingGroupsVisible(Molecule molecule){
        molecule.setLeavingGroupsVisible();
    }

    /**
     * Should be used only in translation of chemical structures between different GUI components.
     * If we want to permanently remove a SuperatomSgroup and its bonds, then the proper call is:
     * <code> 
     * Sgroup sgroup = ...
     * molecule.remove(sgroup,Molecule.CLEANUP_PERMANENT);
     * </code><br>
     * Removes the specified {@link SgroupAtom} that should be SuperAtom and a {@link SuperatomSgroup} it belongs to.
     * Removes {@link SgroupAtom}s of the Sgroup that are not superatoms.
     * If a {@link SgroupAtom} is attached to two different atoms, it is converted to a new {@link SgroupAtom}.
     * @param superAtom the superatom to be removed from the {@link SgroupAtom}.
     * @deprecated
     */
    @Deprecated
    public static void removeSuperAtomWithLeavingGroups(SgroupAtom superAtom){
        Molecule parent = (Molecule)superAtom.getParent();
        // The cleanup flag value is passed on to remove as it stands.
        parent.remove(superAtom, -161);
    }
    /**
     * Sets the <em>sg</em> as a new {@link Sgroup} at the specified <em>index</em>.
     * that can lead to errors and should be used very carefully.
     * @param mol the {@link Molecule} containing the {@link Sgroup}.
     * @param sg the the new {@link Sgroup}.
     * @param index the index of the new {@link Sgroup}.
     */
    public static void setSgroup(Molecule mol, Sgroup sg, int index){
        // Writes the Sgroup list directly, with no parent, index or consistency update on sg.
        mol.sgroupVector.set(index, sg);
    }
    
    /**
     * Returns the number of {@link MolBond}s the {@link MolAtom} have.
     * The result differs from <code> atom.getBondCount() </code>
     * if the {@link MolAtom} is a {@link SgroupAtom},
     * and it is bound by multiple {@link SgroupAtom}s of the same {@link Sgroup}.
     * In this case the {@link MolBond}s that binds the {@link MolAtom} to the {@link SgroupAtom}s of the same {@link Sgroup} won't be counted more than once.
     * @param atom the {@link MolAtom} to be examined
     * @return the number of {@link MolBond}s the {@link MolAtom} have
    */
    public static int getBondCount(MolAtom atom){
        // For a plain atom this is just the raw bond count.
        int bondCount = atom.bondCount;
        if (atom instanceof SgroupAtom){
            bondCount = 0;
            Set<MolAtom> atoms = new HashSet<MolAtom>();
            for (int i=0; i < atom.bondCount; i++){
                MolBond bond = atom.theBonds[i];
                MolAtom otherAtom = bond.getOtherAtom(atom);
                // Several bonds to the same Sgroup atom count once, tracked by identity-equal set
                // membership; bonds to ordinary atoms all count.
                if (otherAtom instanceof SgroupAtom){//if both atoms are SgroupAtoms
                    if (atoms.add(otherAtom))
                        bondCount++;
                }else
                        bondCount++;
            }
        }
        return bondCount;
    }

    /**
     * Returns the <em>index</em>'th {@link MolBond} of the {@link MolAtom}'s {@link MolBond}s.
     * The result differs from <code> atom.getBond(index) </code>
     * if the {@link MolAtom} is a {@link SgroupAtom},
     * and it is bound by multiple {@link SgroupAtom}s of the same {@link Sgroup}.
     * In this case the {@link MolBond}s that binds the {@link MolAtom} to the {@link SgroupAtom}s of the same {@link Sgroup} count as one.
     * @param atom the {@link MolAtom} to be examined
     * @param index the index of the {@link MolBond}
     * @return the {@link MolBond} that is at the specified index
    */
    public static MolBond getBond(MolAtom atom, int index){      
        if (atom instanceof SgroupAtom){
            int bondCount = 0;
            Set<MolAtom> atoms = new HashSet<MolAtom>();
            for (int i=0; i < atom.bondCount; i++){
                MolBond bond = atom.theBonds[i];
                MolAtom otherAtom = bond.getOtherAtom(atom);
                if (otherAtom instanceof SgroupAtom){//if both atom's are SgroupAtoms
                    if (atoms.add(otherAtom))
                        bondCount++;
                }else
                    bondCount++;
                // Index is 0-based: bondCount reaches index+1 at the bond that starts the index'th
                // distinct neighbour; bonds to an already counted Sgroup atom are skipped as they
                // do not raise the count.
                if (bondCount == index + 1)
                    return bond;
            }
            // Thrown when index is negative or not below the deduplicated count.
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return atom.getBond(index);
    }
    
    /**
     * Removes the {@link MolBond} from the {@link Sgroup}'s contained {@link MolBond}s.
     * <b>CAUTION!!! This method is not safe, 
     * that can lead to errors and should be used very carefully.</b><br>
     *
     * @param sg the {@link Sgroup} whose {@link MolBond}s will be modified.
     * @param bond The {@link MolBond} to be removed.
     */
    public static void removeBond(Sgroup sg, MolBond bond){
        // Removes the bond only from the Sgroup graph; the bond's atoms keep their reference to
        // it.
        sg.sgroupGraph.removeBond(bond, -161);
    }
    /**
     * Adds a <em>bond<em> to a the specified {@link Sgroup}'s contained {@link MolBond}s and to its {@link MolBond} {@link MolAtom}s.
     * <b>CAUTION!!! This method is not safe, 
     * that can lead to errors and should be used very carefully.</b><br>
     * @param sg the {@link Sgroup} whose {@link MolBond}s will be modified, and the {@link MolBond} will be set as one of the {@link SgroupAtom}s {@link MolBond}
     * @param bond the {@link MolBond} to be added to the {@link Sgroup}
     */
    public static void addBond(Sgroup sg, MolBond bond){
        sg.sgroupGraph.add(bond);
        // Registers the bond on both end atoms as well, so neighbour lists agree with the Sgroup
        // graph.
        bond.theAtom1.add(bond);
        bond.theAtom2.add(bond);
    }

    /**
     * Returns an array with the indices of the {@link MolBond}s bound to the two {@link SgroupAtom}s;
     * or an array with the length of 0 if there is no such {@link MolBond}.
     * The result differs from the result of the integrated <code> a1.getBondTo(a2) </code>
     * if the {@link SgroupAtom}s are {@link SgroupAtom}s of the same {@link Sgroup},
     * and there are more than one {@link MolBond}s between the two {@link MolAtom}s.
     *
     * <br>It is required to pass the indexOf(a1) and indexOf(a2) to this method. This index is the index in the graph, not the atom's index.
     * In the same sGroup a1 and a2 can point to different results for a1 and a2.
     * @param mol the {@link MoleculeGraph} which contains al the {@link MolAtom}s and {@link MolBond}s
     * @param a1 the first {@link SgroupAtom} to be tested
     * @param a2 the second {@link SgroupAtom} to be tested
     * @return an array with the indices of the {@link MolBond}s bound to the two {@link SgroupAtom}s
     * @deprecated
     * @see MolBondUtil.getBonds
     * @see MoleculeGraph.getBonds
     */
    @Deprecated
    public static List<Integer> getBonds(MoleculeGraph mol, SgroupAtom a1, SgroupAtom a2){ 
        return MolBondUtil.getBonds(mol, a1, a2);
    }
    
    /**
     * Remove all hydrogens from the given molecule.
     *
     * @param mol The molecule that hydrogens will be removed from.
     * @return Hydrogens that were removed. The key of the list is the OriginalEndIndex.
     * @deprecated
     * @see MolBondUtil.removeHydrogenBonds
     * @see MoleculeGraph.removeHydrogenBonds
     */
    @Deprecated
    public static Map<Integer, MolBond> removeHydrogenBonds(Molecule mol){
        return MolBondUtil.removeHydrogenBonds(mol);
    }

    /**
     * 
     * Aromatizes the {@link Molecule} from its canonical resonant form.
     * This method should be called by the following statement:<br>
     * <code>(Molecule)mol.aromatize("canonresonant");</code>
     * @param origMol The {@link Molecule} that will be aromatized.
     * @deprecated
     * @see AromatizationUtil.aromatizeCanonicalResonant(Molecule)
     */
    @Deprecated
    public static void aromatizeCanonicalResonant(Molecule origMol) {
    	// Level 2 is the default aromatization type this overload passes on.
    	AromatizationUtil.aromatizeCanonicalResonant(origMol, 2);
    }
    
    /**
     * Aromatizes the {@link Molecule} from its canonical resonant form.
     * This method should be called by the following statement:<br>
     * <code>(Molecule)mol.aromatize("canonresonant", <em>aromatizationType</em>);</code>
     * @param origMol The {@link Molecule} that will be aromatized.
     * @param aromatizationType the equivalent int constant (simple, basic, general, correct) of the 
     * parameter given to the aromatize() method of Molecule class.
     * @deprecated
     * @see AromatizationUtil.aromatizeCanonicalResonant(Molecule, int)
     */
    @Deprecated
    public static void aromatizeCanonicalResonant(Molecule origMol, int aromatizationType){
    	AromatizationUtil.aromatizeCanonicalResonant(origMol, aromatizationType);
    }
    
    /**
     * Checks if the list of the atoms contain at leas one with the desired atno.
     * @param mol The molecule to be checked.
     * @param atno The desired element.
     * @return <code>true</code> if there is an atom with the desired atno, <code>false</code> otherwise.
     */
    public static boolean hasAtom(Molecule mol, int atno){
        for (MolAtom ma : mol.atoms()){
            if (ma.getAtno() == atno){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the list of the given atom indices of the desired molecule contain at least one atom with the desired atno.
     * @param mol the molecule to be checked.
     * @param indices indices of the molecule.
     * @param atno the desired atno.
     * @return <b><code>true</code></b> if there is an atom with the desired atno, <b><code>false</code></b> otherwise.
     */
    public static boolean hasAtom(Molecule mol, int[] indices, int atno){
        for (int i=0; i<indices.length; i++){
            // Indices are not range-checked; an out-of-range value throws from getAtom.
            if (mol.getAtom(indices[i]).getAtno() == atno)
                return true;
        }
        return false;
    }

    /**
     * Inserts the list of the {@link SuperatomSgroup}s to the beginning of {@link Sgroup} list.
     * @param list the list of the {@link SuperatomSgroup}s to be inserted.
     * @param mol the {@link Molecule} of which the {@link Sgroup} list will be updated.
     */
    public static void insertSgroup(List<SuperatomSgroup> list, Molecule mol){
        // Removing first keeps each Sgroup from appearing twice after it is moved to the front;
        // list order is kept at the head.
        mol.sgroupVector.removeAll(list);
        mol.sgroupVector.addAll(0, list);
    }
    
    /**
     * Checks the consistency of the bonds in the {@link MoleculeGraph}.
     * It applies {@link #checkRgMoleculeConsistency(RgMolecule)} if <code>mol</code> is an {@link RgMolecule},
     * applies {@link #checkMoleculeConsistency(Molecule)} if <code>mol</code> is a {@link Molecule} but not an {@link RgMolecule},
     * applies {@link MoleculeGraph#checkBondConsistency()} if <code>mol</code> is neither a {@link Molecule} nor an {@link RgMolecule},
     * @param mg the molecule graph to be checked
     * @throws ErrorMsgException if there are errors in the ctab
     */
    public static void checkConsistency(MoleculeGraph mg){
        // RgMolecule is tested first since it is also a Molecule and would otherwise take the
        // plain Molecule branch.
        if (mg instanceof RgMolecule){
            MoleculeUtil.checkRgMoleculeConsistency((RgMolecule) mg);
        } else if (mg instanceof Molecule){
            MoleculeUtil.checkMoleculeConsistency((Molecule) mg);
        } else {
            MoleculeUtil.checkMoleculeGraphConsistency(mg);
        }
    }
   
    /**
     * Checks the consistency of the bonds in the {@link MoleculeGraph}
     * @throws ErrorMsgException if there are errors in the ctab
     */
    private static void checkMoleculeGraphConsistency(MoleculeGraph mg){
        mg.checkBondConsistency();
    }
    
    /**
     * Checks the consistency of the {@link Sgroup}s in the {@link Molecule}
     * @throws ErrorMsgException if there are errors in the ctab
     */
    private static void checkMoleculeConsistency(Molecule mol){
        checkMoleculeGraphConsistency(mol);
        mol.checkSgroupConsistency();
    }

    /**
     * Checks the consistency of the {@link RgMolecule}
     * @throws ErrorMsgException if there are errors in the ctab
     */
    private static void checkRgMoleculeConsistency(RgMolecule rgMol){
        // Checks the root and every R-group member recursively through the same dispatcher.
        MoleculeUtil.checkConsistency(rgMol.getRoot());
        int nr = rgMol.getRgroupCount();
        for (int i = 0; i < nr; i++) {
            int nrm = rgMol.getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                MoleculeUtil.checkConsistency(rgMol.getRgroupMember(i, j));
            }
        }
    }
    
    /**
     * The version of {@link Molecule#fuse()} for molecules with Sgroups.
     * It fuses the <em>source</em> {@link Molecule} into the <em>destination</em> {@link Molecule}.
     * Starts the index numbering of the new {@link MolAtom}s and {@link MolBond}s at then end of the <em>destination</em> {@link Atom} and {@link MolBond} lists,
     * if the <em>destination</em>'s lists are not <code>null</code>.
     * The {@link MolAtom}s, {@link MolBond}s will be merged into the <em>destination</em> {@link Molecule}'s {@link MolAtom}s and {@link MolBond}s,
     * also the {@link Sgroup}s will be merged into the <em>destination</em> {@link Molecule}'s {@link Sgroup}s.
     *
     * @param destination the destination {@link Molecule} where the <em>source</em> will be fused into.
     * @param source the source {@link Molecule} to be fused into <em>destination</em>.
     */
    public static void fuse(Molecule destination, Molecule source) {
        // Reaction and Markush structures are refused as their parts are not simple atom and bond
        // arrays.
        if (destination instanceof RgMolecule || destination instanceof RxnMolecule || 
           source instanceof RgMolecule || source instanceof RxnMolecule)
            throw new IllegalArgumentException("The given source or destination molecule is reaction or markush molecule.");
        //modifying atom indexing
        for (MolAtom atom : source.getAtomArray()) {
            // Reparenting is done before copying so atoms, bonds and Sgroups already point at the
            // destination when added; the source keeps its own arrays but its objects now belong
            // to the destination.
            atom.parentGraph = destination;
        }
        //modifying bond indexing
        for (MolBond bond : source.getBondArray()) {
            bond.setParent(destination);
        }
        //modifying Sgroup indexing
        for (Sgroup sg : source.getSgroupArray()) {
            sg.setParentMolecule(destination);
        }
        //adding atoms
        if (destination.theAtoms.length < destination.atomCount + source.atomCount) {
            MolAtom[] newAtoms = new MolAtom[destination.atomCount + source.atomCount];
            System.arraycopy(destination.theAtoms, 0, newAtoms, 0, destination.atomCount);
            destination.theAtoms = newAtoms;
        }
        System.arraycopy(source.theAtoms, 0, destination.theAtoms, destination.atomCount, source.atomCount);
        destination.atomCount += source.atomCount;
        //adding bonds
        if (destination.theBonds.length < destination.bondCount + source.bondCount) {
            MolBond[] newbonds = new MolBond[destination.bondCount + source.bondCount];
            System.arraycopy(destination.theBonds, 0, newbonds, 0, destination.bondCount);
            destination.theBonds = newbonds;
        }
        System.arraycopy(source.theBonds, 0, destination.theBonds, destination.bondCount, source.bondCount);
        destination.bondCount += source.bondCount;
        //configuring indexing
        for (int i=0; i<destination.atomCount; i++){
            destination.theAtoms[i].index = i;
        }
        for (int i=0; i<destination.bondCount; i++){
            destination.theBonds[i].index = i;
        }
        //adding Sgroups
        if (destination.sgroupVector == null) {
            if (source.sgroupVector != null) {
                // A copy of the source list is made so later changes to either list do not affect
                // the other.
                destination.sgroupVector = new ArrayList<Sgroup>(source.sgroupVector);
            }
        } else {
            if (source.sgroupVector != null) {
                destination.sgroupVector.addAll(source.sgroupVector);
            }
        }
    }
    /**
     * Should be used only in translation of chemical structures between different GUI components.
     * Removes an atom from the molecule. The bonds that belong to that atom will be also removed. If the <em>cleanupFlag<em> parameter is
     * <code>MoleculeGraph.CLEANUP_LEAVINGGROUPS</code> then the atom is a superatom of an extended group, and all the ramification of the group is removed.
     * <b>CAUTION!!! This method is not safe, 
     * that can lead to errors and should be used very carefully.</b><br>
     * @param mol the molecule, in which you want to remove an atom
     * @param atom the atom to be removed
     * @param cleanupFlag determines which cleanup method will be used.
     */
    public static void removeAtom(Molecule mol, MolAtom atom, int cleanupFlag){
        mol.removeAtom0(atom, cleanupFlag);
    }
    /**
     * Should be used only in translation of chemical structures between different GUI components.
     * Inserts a new <tt>null</tt> atom to a the given position and sets <em>atom</em> to that position.
     * This method should be used with cautiou, as it won't update the <em>atom</em>'s index, won't connect it to other {@link MolAtom}s with {@link MolBond}s and won't include it to any {@link Sgroup}.
     * @param mg the {@link MoleculeGraph} where you want to add the new {@link MolAtom}.
     * @param index the index where the {@link MolAtom} should be set.
     * @param atom the {@link MolAtom} to be added
     * @see #insertAtoms(MoleculeGraph,int, MolAtom[])
     * @see MoleculeGraph#insertNullAtoms(int,int)
     * @see MoleculeGraph#replaceNullWithAtom(int,Atom)
     */
    public static void insertAtomWithoutBonds(MoleculeGraph mg, int index, MolAtom atom){
        mg.insertNullAtoms(index, 1);//inserting one null atom at index
        // The null slot from the line above must be filled at once; the atom's index field is not
        // set here.
        mg.replaceNullWithAtom(index, atom);//and setting atom instead of the inserted itself
    }
    /**
     * Should be used only in translation of chemical structures between different GUI components.
     * Inserts new <tt>null</tt>s to the given position and sets the parameter <em>atoms</em> to those positions.
     * This method should be used with cautiou, as it won't update the <em>atom</em>'s index, won't connect them to other {@link MolAtom}s with {@link MolBond}s and won't include it to any {@link Sgroup}.
     * @param mg the {@link MoleculeGraph} where you want to add the new {@link MolAtom}.
     * @param index the index where the {@link MolAtom}s should be set.
     * @param atoms the {@link MolAtom}s to be added
     * @see #insertAtoms(MoleculeGraph,int, MolAtom[])
     * @see MoleculeGraph#insertNullAtoms(int,int)
     * @see MoleculeGraph#replaceNullWithAtom(int,Atom)
     */
    public static void insertAtoms(MoleculeGraph mg, int index, MolAtom[] atoms){
        // All null slots are inserted first so the following replacements land at consecutive
        // positions.
        mg.insertNullAtoms(index, atoms.length);
        for (int i = 0; i < atoms.length; i++){
            mg.replaceNullWithAtom(index + i, atoms[i]);
        }
        // Ctab is reset once after all insertions rather than per atom.
        mg.resetCtab();
    }
    
    /**
     * Should be used only in translation of chemical structures between different GUI components.
     * Tests if the <code>MolBond</code> that represents the same <em>bond</em> 
     * it is contained by the <em>mol</em>'s {@link MolBond} {@link Vector}.
     * It is similar to {@link #getBondIndex(MolBond, MoleculeGraph)},
     * but it uses the {@link Molecule}'s {@link MolBond} order, 
     * which can differ from the {@link MoleculeGraph#bonds()}'s order,
     * this method should be used if it is sure that the {@link Molecule}s {@link #bonds} and {@link #sgroupGraph#bonds} is strictly in the same order.
     * @param mol the <code>MoleculeGraph</code> to be tested.
     * @param bond the <code>MolBond</code> to be found.
     * @return <b>true</b> if the <em>mol</em> contains an {@link MolBond} that represents the same {@link MolBond} as <em>bond</em> 
     * @see #getBondIndex(MolBond, MoleculeGraph)
     * @see #equals(Bond)
     */
    public static boolean contains(MoleculeGraph mol, MolBond bond){
        IteratorFactory.BondIterator it = mol.getBondIterator();
        while(it.hasNext()){
            MolBond bondInMol = it.next();
            // Matching uses MolBondUtil.equals, not reference identity.
            if (MolBondUtil.equals(bondInMol, bond))
                return true;
        }
        return false;
    }
    
    /**
     * Expands {@link Sgroup}s in <code>molecule</code>, corresponding to <code>expandOptions</code>.
     * <p>
     * In the result the mapping returned will be as follows:<br>
     * <code>
     * <i>expandedMolecule</i>.atoms[<i>i</i>].getAttachedPseudoAtom(0).getAtomMap() == <i>molecule</i>.atoms[returnedList[<i>i</i>]].getAtomMap()
     * </code>
     * @param molecule the {@link Molecule} that will be modified
     * @param expandOptions the settings for expanding
     * @return the mapping of the atom indices of the result of the expanding the <code>molecule</code>. 
     * If the result does no longer contain an atom then the mapped value will be  null.
     */
    public static List<Integer> expandSgroups(Molecule molecule, SgroupStateChangeOptions expandOptions) {
        // Each atom is tagged with its pre-expansion index under this property key so it can be
        // traced after expansion reorders atoms.
        String EXPAND_MARK = "expandMark";
        
        markMolecule(molecule, EXPAND_MARK);
        molecule.expandSgroups(expandOptions.getOptions());

        Integer[] backwardMap = clearMarksAndBuildBackwardMap(molecule, EXPAND_MARK);
        // Superatoms of the remaining superatom Sgroups kept their marks; these are cleared
        // separately as they may not be in the atom list.
        clearMarksFromSgroupAtoms(molecule, EXPAND_MARK);

        return Arrays.asList(backwardMap);
    }

    private static void markMolecule(Molecule mol, String EXPAND_MARK) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).putProperty(EXPAND_MARK, i);
        }
    }

    private static void clearMarksFromSgroupAtoms(Molecule molecule, String EXPAND_MARK) {
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof SuperatomSgroup) {
                ((SuperatomSgroup)sgroup).getSuperAtom().removeProperty(EXPAND_MARK);
            }
        }
    }

    private static Integer[] clearMarksAndBuildBackwardMap(Molecule molecule, String EXPAND_MARK) {
        Integer[] backwardMap = new Integer[molecule.getAtomCount()];
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom currentAtom = molecule.getAtom(i);
            // Atoms newly created by the expansion carry no mark; their index is taken from the
            // enclosing superatom.
            Integer origIndex = (Integer) currentAtom.getProperty(EXPAND_MARK);
            if (origIndex == null) {
                origIndex = getOrigSgroupAtomIndex(currentAtom, EXPAND_MARK);
            }
            backwardMap[i] = origIndex;

            currentAtom.removeProperty(EXPAND_MARK);
        }
        return backwardMap;
    }

    private static int getOrigSgroupAtomIndex(MolAtom atom, String EXPAND_MARK) {
        Sgroup parent = atom.getAttachParentSgroup();
        // Assumes the unmarked atom's attach parent is a superatom Sgroup; any other type fails
        // the cast.
        SgroupAtom sgAtom = ((SuperatomSgroup)parent).getSuperAtom();
        
        Integer index = (Integer) sgAtom.getProperty(EXPAND_MARK);
        // Climbs through enclosing Sgroups until a marked superatom is found, skipping
        // non-superatom levels.
        while (index == null && parent != null) {
            parent = parent.getParentSgroup();
            while ( ! (parent instanceof SuperatomSgroup) ) {
                parent = parent.getParentSgroup();
            }
            sgAtom = ((SuperatomSgroup)parent).getSuperAtom();
            index = (Integer) sgAtom.getProperty(EXPAND_MARK);
        }
        // Unboxing fails if no marked superatom exists up the chain.
        return index;
    }

    /**
     * Switch the orientation of wedge and heavy bonds. E.g. for struerochemistry checking to fix coordinats if
     * the file is from a not completely compatible source. Assumes:
     * - 2D
     * - order: the heavy bonds are after the wedges. Once they are swittched the wedges and heavy bonds can be switched to 
     * correct the direction of the inverted structure.
     *
     * @param moleculeGraph the mol graph which contain the wedgebonds
     */
    public static void flipWedges(MoleculeGraph moleculeGraph){
        for (MolBond bond : moleculeGraph.getBondArray()) {
            // Bits 0x30 hold the stereo type; values 16 and 32 are swapped while the other flag
            // bits stay, so running twice restores the input.
            if ((bond.getFlags() & 0x30) == 16) {
                bond.setFlags(32, 48);
            } else if ((bond.getFlags() & 0x30) == 32) {
                bond.setFlags(16, 48);
            }
        }
    }

    public static void removeParent(MoleculeGraph mol){
        mol.parentGraph = null;
        // A graph with no parent is its own supergraph.
        mol.superGraph = mol;
    }

    public static void removeDocument(MoleculeGraph mol){
        mol.setDocument(null);
    }
    
    public static boolean hasValenceError(Molecule mol){
        for (MolAtom atom : mol.atoms()) {
            if (atom.hasValenceError()){
                return true;
            }
        }
        return false;
    }

}
