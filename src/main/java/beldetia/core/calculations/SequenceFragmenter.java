/*
 * Cuts a molecule into selection fragments at a crossing bond. It follows a chain of superatom
 * Sgroups linked through attachment points 1 and 2. The constructor first wraps each bare amino
 * acid backbone that belongs to no Sgroup in a temporary SuperatomSgroup. It then walks from the
 * destination atom and records each group together with the bond it was reached through.
 * getFragments builds one SelectionMolecule from the recorded groups, or two when the walk came
 * back to a recorded bond. It then empties the temporary groups through removeAddedGroups.
 */
package beldetia.core.calculations;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.List;

public class SequenceFragmenter {

    /**
     * Bond through which each group in chainGroups was reached; the two lists grow together and
     * share indices.
     */
    private final List<MolBond> chainBonds = new ArrayList<MolBond>();
    private final List<SuperatomSgroup> chainGroups = new ArrayList<SuperatomSgroup>();
    /**
     * Set once the walk reaches a bond that chainBonds already holds.
     */
    private boolean isCyclic = false;
    private MolAtom destinationAtom;
    /**
     * Temporary groups built by findUngroupedElements; removeAddedGroups empties them again.
     */
    private final List<SuperatomSgroup> ungrupedElements;
    /**
     * Starts true and is only ever set to false, so once isSequence fails it keeps returning
     * false.
     */
    private boolean isSequence = true;

    /**
     * The walk runs here, so the fragment state is complete as soon as the object exists.
     */
    public SequenceFragmenter(MolAtom to, MolBond crossingBond) {
        destinationAtom = to;
        ungrupedElements = findUngroupedElements((Molecule)to.getParent());
        findFragment(to, crossingBond);
    }

    /**
     * When the walk was cyclic, chainGroups is split at the index of the longest recorded bond.
     * With groups [A,B,C,D] and bonds [b0,b1,b2,b3], where b2 is longest, this gives [A,B] and
     * [C,D]. The last stored group, D, is then removed from both lists.
     */
    public List<SelectionMolecule> getFragments() {
        List<SelectionMolecule> fragments = new ArrayList<SelectionMolecule>();
        if (isCyclic) {
            MolBond cyclicBond = getCyclicBond();
            SuperatomSgroup cyclicGroup = chainGroups.get(chainGroups.size()-1);
            int index = chainBonds.indexOf(cyclicBond);
            List<SuperatomSgroup> frag1 = new ArrayList<SuperatomSgroup>(chainGroups.subList(0,index));
            frag1.remove(cyclicGroup);
            List<SuperatomSgroup> frag2 =new ArrayList<SuperatomSgroup>(chainGroups.subList(index,chainGroups.size()));
            frag2.remove(cyclicGroup);

            fragments.add(createMolecule(frag1));
            fragments.add(createMolecule(frag2));
        } else {
            fragments.add(createMolecule(chainGroups));
        }
        // Fragments are built before the temporary groups are emptied, so they still hold the
        // backbone atoms.
        removeAddedGroups();
        return fragments;
    }

    /**
     * Removes every atom from each temporary group; a later getFragments call would then find
     * these groups empty.
     */
    public void removeAddedGroups() {
        for (SuperatomSgroup sasg : ungrupedElements) {
            for (MolAtom atom : sasg.getAtomArray()) {
                sasg.removeAtom(atom);
            }
        }
    }

    /**
     * Contracted groups add only their superatom, and expanded groups add all their atoms. The
     * feature switch chooses whether leaving atoms or terminal atoms are appended, and the same
     * test decides whether the destination atom itself is added.
     */
    private SelectionMolecule createMolecule(List<SuperatomSgroup> chain) {
        SelectionMolecule mol = new SelectionMolecule();
        for (SuperatomSgroup sasg : chain) {
            if (sasg.isContracted()) {
                mol.add(sasg.getSuperAtom());
            } else {
                for (MolAtom atom : sasg.getAtomArray()) {
                    mol.add(atom);
                }
            }
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                for (MolAtom atom : SuperatomSgroupUtil.getLeavingAtoms(sasg)) {
                    mol.add(atom);
                }
            } else {
                for (MolAtom atom : SuperatomSgroupUtil.getTerminalAtoms(sasg)) {
                    mol.add(atom);
                }
            }
        }
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            if (destinationAtom instanceof LeavingGroupAtom) {
                mol.add(destinationAtom);
            }
        } else {
            if (isTerminalAtom(destinationAtom)) {
                mol.add(destinationAtom);
            }
        }
        return mol;
    }

    /**
     * Stops at a leaving group atom or a terminal atom, depending on the feature switch. Otherwise
     * it stores the atom's group and recurses through attachment points 1 and 2, skipping the bond
     * it arrived by. The neighbour is looked up from the superatom first and then from the
     * attachment atom, and the walk stops when neither gives an atom.
     */
    private void findFragment(MolAtom to, MolBond crossingBond) {
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            if (to instanceof LeavingGroupAtom) {
                return;
            }
        } else {
            if (isTerminalAtom(to)) {
                return;
            }
        }
        SuperatomSgroup sasg;
        if (to instanceof SgroupAtom) {
            sasg = ((SgroupAtom)to).getSgroup();
        } else {
            sasg = (SuperatomSgroup) to.getAttachParentSgroup();
        }
        if (sasg != null) {
            storeElement(sasg, crossingBond);
            // A repeated bond means the walk has gone round a ring, so it ends here rather than
            // looping.
            if (isCyclic) {
                return;
            }
            if (sasg.getAttachmentPointOrders().contains(1)) {
                AttachmentPoint ap = sasg.getAttachmentPoint(1);
                MolBond bond = ap.getBond();
                if (bond != null && bond != crossingBond) {
                    if (bond.getOtherAtom(sasg.getSuperAtom()) != null) {
                        findFragment(bond.getOtherAtom(sasg.getSuperAtom()),bond);
                    } else if (bond.getOtherAtom(ap.getAtom()) != null){
                        findFragment(bond.getOtherAtom(ap.getAtom()),bond);
                    } else {
                        return;
                    }
                }

            }
            if(sasg.getAttachmentPointOrders().contains(2)) {
                AttachmentPoint ap = sasg.getAttachmentPoint(2);
                MolBond bond = ap.getBond();
                if (bond != null && bond != crossingBond) {
                    if (bond.getOtherAtom(sasg.getSuperAtom()) != null) {
                        findFragment(bond.getOtherAtom(sasg.getSuperAtom()),bond);
                    } else if (bond.getOtherAtom(ap.getAtom()) != null){
                        findFragment(bond.getOtherAtom(ap.getAtom()),bond);
                    } else {
                        return;
                    }
                }

            }
        }
    }

    /**
     * A group reached through a bond already in chainBonds is not stored; only the cyclic flag is
     * set.
     */
    private void storeElement(SuperatomSgroup sasg, MolBond crossingBond) {
        if (chainBonds.contains(crossingBond)) {
            isCyclic = true;
        } else {
            chainBonds.add(crossingBond);
            chainGroups.add(sasg);
        }
    }

    /**
     * Returns the longest recorded bond. If no bond has a positive length, the first recorded bond
     * is taken instead.
     */
    public MolBond getCyclicBond() {
        MolBond cyclicBond = null;
        double minLength = 0.0;
        for (MolBond bond : chainBonds) {
            if (bond.getLength() > minLength) {
                minLength = bond.getLength();
                cyclicBond = bond;
            }
        }
        if (minLength < 0.01 && cyclicBond == null) {
            cyclicBond = chainBonds.get(0);
        }
        return cyclicBond;
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    /**
     * An atom counts as terminal in two cases. Either it has no group and exactly one bond, whose
     * other end lies in a group, or its group holds exactly one atom.
     */
    private boolean isTerminalAtom(MolAtom atom) {
        boolean isTerminalAtom = false;
        SuperatomSgroup sasg = getSgroup(atom);
        if (sasg == null && atom.getBondCount() == 1 && getSgroup(atom.getBond(0).getOtherAtom(atom)) != null) {
            isTerminalAtom = true;
        } else if (sasg != null && sasg.getAtomCount() == 1){
            isTerminalAtom = true;
        }
        return isTerminalAtom;
    }

    private SuperatomSgroup getSgroup(MolAtom atom) {
        SuperatomSgroup sasg = null;
        if (atom instanceof SgroupAtom) {
            sasg = ((SgroupAtom)atom).getSgroup();
        } else {
            sasg = (SuperatomSgroup) atom.getAttachParentSgroup();
        }
        return sasg;
    }

    /**
     * Each ungrouped carbon with a full backbone becomes a temporary group. Without a side chain
     * the group holds Cα, N, the carbonyl C and O. With one, it also holds the side chain carbon
     * and whatever findMissingParts walks to beyond it. Attachment point 1 goes on N, on its first
     * bond not to Cα. Attachment point 2 goes on the carbonyl C, on its first bond not to Cα or O.
     */
    private List<SuperatomSgroup> findUngroupedElements(Molecule molecule) {
        List<SuperatomSgroup> ungroupedElements = new ArrayList<SuperatomSgroup>();
        for (MolAtom atom : molecule.getAtomArray()) {
            if (getSgroup(atom) == null) {
                if (atom.getAtno() == 6) {
                    MolAtom[] backbone = getBackbone(atom);
                    if (isBackBone(backbone)) {
                        SuperatomSgroup sasg = new SuperatomSgroup(null);
                        // Slot 4 is the side chain carbon and may be null; isBackBone checks only
                        // slots 0 to 3.
                        if (backbone[backbone.length-1] == null) {
                            for (int i = 0; i < backbone.length-1; i++) {
                                sasg.add(backbone[i]);
                            }
                        } else {
                            for (int i = 0; i < backbone.length; i++) {
                                sasg.add(backbone[i]);
                            }
                            for (MolBond bond : backbone[backbone.length-1].bonds()) {
                                if (bond != backbone[backbone.length-1].getBondTo(backbone[0])) {
                                    findMissingParts(sasg, bond.getOtherAtom(backbone[backbone.length-1]),bond , bond.getLength());
                                }
                            }
                        }
                        for (MolBond bond : backbone[1].bonds()) {
                            if (bond != backbone[1].getBondTo(backbone[0])) {
                                sasg.addAttachmentPoint(backbone[1], 1, bond);
                                break;
                            }
                        }
                        for (MolBond bond : backbone[2].bonds()) {
                            if (bond != backbone[2].getBondTo(backbone[0]) && bond != backbone[2].getBondTo(backbone[3])) {
                                sasg.addAttachmentPoint(backbone[2], 2, bond);
                                break;
                            }
                        }
                        ungroupedElements.add(sasg);
                    }
                }
            }
        }
        return ungroupedElements;
    }

    /**
     * Walks the side chain and adds each atom that is neither already in the group nor in another
     * Sgroup. It stops at the first bond whose length differs from the starting bond's length by
     * more than 0.001. There it puts attachment point 3 on the near atom of that bond. For
     * example, with side chain bonds of 1.0 and then one of 1.3, the atom before the 1.3 bond gets
     * point 3. Once point 3 exists, the remaining bonds are not followed.
     */
    private void findMissingParts(SuperatomSgroup sasg, MolAtom to, MolBond excludedBond, double expectedBondLenght) {
        if (Math.abs(excludedBond.getLength() - expectedBondLenght) > 0.001) {
            sasg.add(excludedBond.getOtherAtom(to));
            sasg.addAttachmentPoint(excludedBond.getOtherAtom(to), 3, excludedBond);
            return;
        } else {
            if (sasg.contains(to) || getSgroup(to) != null) {
                return;
            } else {
                sasg.add(to);
            }
            for (MolBond bond : to.bonds()) {
                if (sasg.getAttachmentPointOrders().contains(3)) {
                    return;
                }
                if (bond != excludedBond){
                    findMissingParts(sasg, bond.getOtherAtom(to), bond, expectedBondLenght);
                }
            }
        }
    }

    private boolean isBackBone(MolAtom[] backbone) {
        boolean isBackBone = true;
        for (int i = 0; i < backbone.length-1; i++) {
            if (backbone[i] == null) {
                isBackBone = false;
                break;
            }
        }
        return isBackBone;
    }

    /**
     * Slots are Cα, N, carbonyl C, its double-bonded O and the side chain C. Atoms with other than
     * two or three bonds give an all-null array and fail isBackBone.
     */
    private MolAtom[] getBackbone(MolAtom atom) {
        MolAtom[] backbone = new MolAtom[5];
        if (atom.getBondCount() == 3 || atom.getBondCount() == 2) {
            backbone[0] = atom;
            MolAtom[] attachmentAtoms = findAttachmentAtoms(atom);
            for (int i = 0; i < attachmentAtoms.length; i++) {
                backbone[i+1] = attachmentAtoms[i];
            }
        }
        return backbone;
    }

    /**
     * A nitrogen neighbour fills slot 0. A carbon with a double bond to oxygen fills slots 1 and
     * 2. Any other carbon fills slot 3.
     */
    private MolAtom[] findAttachmentAtoms(MolAtom atom) {
        MolAtom[] attachmentAtoms = new MolAtom[4];
        for (MolBond bond : atom.bonds()) {
            MolAtom otherAtom = bond.getOtherAtom(atom);
            if (otherAtom.getAtno() == 7) {
                attachmentAtoms[0] = otherAtom;
            } else if (otherAtom.getAtno() == 6) {
                MolAtom[] secondAttachmentAtoms = getSecondAttachmentAtoms(atom, otherAtom);
                if (secondAttachmentAtoms[0] != null) {
                    attachmentAtoms[1] = secondAttachmentAtoms[0];
                    attachmentAtoms[2] = secondAttachmentAtoms[1];
                } else {
                    attachmentAtoms[3] = otherAtom;
                }
            }
        }
        return attachmentAtoms;
    }

    private MolAtom[] getSecondAttachmentAtoms(MolAtom atom, MolAtom otherAtom) {
        MolAtom[] secondAttachmentAtoms = new MolAtom[2];
        for (MolBond otherBond : otherAtom.bonds()) {
            if (otherBond.getOtherAtom(otherAtom).getAtno() == 8 && otherBond.getType() == BondType.DOUBLE.ordinal()) {
                secondAttachmentAtoms[0] = otherAtom;
                secondAttachmentAtoms[1] = otherBond.getOtherAtom(otherAtom);
                break;
            }
        }
        return secondAttachmentAtoms;
    }

    /**
     * Scans every atom of the parent molecule and requires each one outside a group to be
     * terminal.
     */
    public boolean isSequence() {
        for (MolAtom atom : destinationAtom.getParent().getAtomArray()) {
            Sgroup sasg = getSgroup(atom);
            if (sasg == null) {
                if (!isTerminalAtom(atom)) {
                    isSequence = false;
                    break;
                }
            }
        }
        return isSequence;
    }
}
