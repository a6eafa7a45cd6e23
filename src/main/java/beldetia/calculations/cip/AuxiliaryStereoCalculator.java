/*
 * Computes auxiliary stereo labels for a stereocentre seen from inside a larger CIP digraph. Each
 * method ranks the children of a node using the full list of rule comparators. It then compares
 * that ranking with the ligand order stored in the stereo descriptor and turns the parity of the
 * difference, together with the descriptor's stored value, into an IUPAC label. All three methods
 * zero the rules collection's shared calculation counter before sorting and restore the saved
 * value before returning. Lowercase or seq-prefixed labels are picked when the multi-comparator
 * sort returns true.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoDescriptor;

import com.google.common.primitives.Ints;

final class AuxiliaryStereoCalculator {

    /**
     * Builds an auxiliary digraph rooted at node, ranks its children and maps the ranking onto R,
     * S, r or s. The descriptor must be a TetrahedralStereoDescriptor. A stereo value other than
     * EVEN or ODD leaves the result null.
     */
    static CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue getAuxiliaryTetrahedral(CIPObject node, CIPStereoDescriptorIface descriptor, CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) throws InterruptedException {

        CIPObject aux = DigraphConstructor.constructAuxiliaryDigraph(constructor, node);

        int calculationCount = rulesCollection.getCalculationCount();
        // The counter is restored before returning, so work done in this nested sort is not added
        // to the caller's running total.
        rulesCollection.setCalculationCount(0);

        // True only when every comparator in the list still found tied children and the last one
        // separated them all. With the collection's order the last one is RULE5, and true selects
        // the lowercase labels below.
        boolean pseudoAsymmetric = CIPSorting.sortChildren(aux, rulesCollection.getComparators());

        // Only children whose index is below the molecule's atom count become ligands. The first
        // pass counts them so the array can be sized exactly.
        int ligandCnt = 0;
        MoleculeGraph mol = constructor.getMolecule();
        for (CIPObject child: aux.getChildren()) {
            if (child.getIndex() < mol.getAtomCount()) {
                ligandCnt++;
            }
        }
        int[] ligandOrder = new int[ligandCnt];
        int ligand = 0;
        for (CIPObject child : aux.getChildren()) {
            if (child.getIndex() < mol.getAtomCount()) {
                // Filled in sorted order, so position 0 holds the first kept child after sorting.
                ligandOrder[ligand++] = child.getIndex();
            }
        }
        // An odd inversion count between the ranked order and the stored order sets flip, which
        // swaps the label chosen for the stored parity. For example, EVEN with flip gives R (or
        // r), and EVEN without flip gives S (or s).
        boolean flip = CIPStereoCalculator.inversionCount(ligandOrder, ((TetrahedralStereoDescriptor)descriptor).getExplicitHydrogenIndex()) % 2 == 1;

        CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value = null;
        switch ((CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue)descriptor.getStereoValue()) {
            case EVEN:
                value = flip
                    ? pseudoAsymmetric
                        ? CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r
                        : CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R
                    : pseudoAsymmetric
                        ? CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s
                        : CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S;
                break;
            // ODD uses the opposite mapping: with flip it gives S or s, and without flip it gives
            // R or r.
            case ODD: value = flip
                    ? pseudoAsymmetric
                        ? CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s
                        : CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S
                    : pseudoAsymmetric
                        ? CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r
                        : CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R;
        }

        rulesCollection.setCalculationCount(calculationCount);

        return value;
    }

    /**
     * Finds the other end of the cis/trans unit below node and ranks that end's children. On each
     * side it compares the ranked ligand with the largest ligand index the descriptor stores for
     * that side. Returns null when the other stereo-active atom is not found among node's
     * descendants.
     */
    static CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue getAuxiliaryCisTrans(CIPObject node, CIPStereoDescriptorIface descriptor, CIPRules.CIPRulesCollection rulesCollection) {

        int activeAtom1 = node.getIndex();
        // The descriptor holds two stereo-active parts. Whichever part has node's index as its
        // active atom is this side, and the other part is 1 minus that index.
        int activePartIndexAtNode = descriptor.getStereoActiveParts()[0].getStereoActiveAtom() == activeAtom1 ? 0 : 1;
        int otherActivePartIndex = 1 - activePartIndexAtNode;

        // On this side, node's parent in the digraph is taken as the ranked ligand.
        int heaviestLigand1 = node.getParent().getIndex();

        int calculationCount = rulesCollection.getCalculationCount();
        rulesCollection.setCalculationCount(0);

        // Searches node's descendants for a non-phantom node carrying the other active atom's
        // index.
        CIPObject otherActiveNode = findChildByIndex(node, descriptor.getStereoActiveParts()[otherActivePartIndex].getStereoActiveAtom());

        CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue value = null;

        if (otherActiveNode != null) {
            boolean pseudoAsymmetric = CIPSorting.sortChildren(otherActiveNode, rulesCollection.getComparators());
            // After sorting, the first child is taken as the ranked ligand on the far side.
            int heaviestLigand2 = otherActiveNode.getChildren()[0].getIndex();
            // Ints.max throws IllegalArgumentException for an empty array, so each stereo-active
            // part needs at least one ligand.
            int maxLigand1 = Ints.max(descriptor.getStereoActiveParts()[activePartIndexAtNode].getLigands());
            int maxLigand2 = Ints.max(descriptor.getStereoActiveParts()[otherActivePartIndex].getLigands());
            // Each side contributes a flip when its largest ligand index is not its ranked ligand,
            // and two flips cancel. Example: maxLigand1 equals heaviestLigand1 but maxLigand2 does
            // not, so flip is true and CIS yields E (seqTrans when pseudo-asymmetric). If both
            // sides differed, flip would be false and CIS would yield Z.
            boolean flip = (maxLigand1 != heaviestLigand1) ^ (maxLigand2 != heaviestLigand2);

            switch ((CIPStereoDescriptorIface.CIPValue.CisTransStereoValue)descriptor.getStereoValue()) {
                case CIS:
                    value = flip
                        ? pseudoAsymmetric ? CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans : CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E
                        : pseudoAsymmetric ? CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis : CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z;
                    break;
                case TRANS:
                    value = flip
                        ? pseudoAsymmetric ? CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis : CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z
                        : pseudoAsymmetric ? CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans : CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E;
            }
        }

        rulesCollection.setCalculationCount(calculationCount);

        return value;
    }

    /**
     * Checks the direct children first, then recurses into each child in order, and returns the
     * first match or null. Phantom nodes never match, but their subtrees are still searched.
     */
    private static CIPObject findChildByIndex(CIPObject node, int index) {
        for (CIPObject child : node.getChildren()) {
            if (!child.isPhantom() && child.getIndex() == index) {
                return child;
            }
        }
        for (CIPObject child : node.getChildren()) {
            CIPObject found = findChildByIndex(child, index);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches the two sides the same way as the cis/trans case, but ignores the sort's return
     * value, so only M or P is produced. Returns null when the other active atom is not found.
     */
    public static CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue getAuxiliaryAxial(CIPObject node, CIPStereoDescriptorIface descriptor, CIPRules.CIPRulesCollection rulesCollection) {

        int activeAtom1 = node.getIndex();
        int activePartIndexAtNode = descriptor.getStereoActiveParts()[0].getStereoActiveAtom() == activeAtom1 ? 0 : 1;
        int otherActivePartIndex = 1 - activePartIndexAtNode;

        int heaviestLigand1 = node.getParent().getIndex();

        int calculationCount = rulesCollection.getCalculationCount();
        rulesCollection.setCalculationCount(0);
        CIPObject otherActiveNode = findChildByIndex(node, descriptor.getStereoActiveParts()[otherActivePartIndex].getStereoActiveAtom());

        CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue value = null;

        if (otherActiveNode != null) {
            CIPSorting.sortChildren(otherActiveNode, rulesCollection.getComparators());
            int heaviestLigand2 = otherActiveNode.getChildren()[0].getIndex();
            int maxLigand1 = Ints.max(descriptor.getStereoActiveParts()[activePartIndexAtNode].getLigands());
            int maxLigand2 = Ints.max(descriptor.getStereoActiveParts()[otherActivePartIndex].getLigands());
            boolean flip = (maxLigand1 != heaviestLigand1) ^ (maxLigand2 != heaviestLigand2);

            switch ((CIPStereoDescriptorIface.CIPValue.AxialStereoValue)descriptor.getStereoValue()) {
                // ODD maps to P and EVEN to M, and flip swaps the two.
                case ODD: value = flip
                    ? CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M
                    : CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P;
                    break;
                case EVEN: value = flip
                    ? CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P
                    : CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M;
            }
        }

        rulesCollection.setCalculationCount(calculationCount);

        return value;

    }
}
