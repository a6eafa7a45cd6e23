package beldetia.sss.screen.markush;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.markush.graph.ExpansionGraphUtil;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;

import java.util.Arrays;

public class MarkushChecker {
    
    /**
     * Runs the checks in a fixed order and stops at the first failure, so the reported reason is
     * from the earliest failing check.
     */
    static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
        checkExpansionGraphLimitations(mol);
        checkAmbiguousRingMembership(mol);
        checkBondsWithTwoMulticenterEndNodes(mol);
        checkPolymers(mol);
    }
    
    private static void checkExpansionGraphLimitations(Molecule mol) throws UnsupportedMarkushException {
        ExpansionGraphUtil.checkMarkush(mol);
    }
    
    private static void checkAmbiguousRingMembership(Molecule mol) throws UnsupportedMarkushException {

        // The classification covers the whole union graph; an atom whose ring membership is
        // unknown cannot be screened, so it is rejected before the homology checks use that
        // membership.
        RgMolRingClassifier classifier = RgMolRingClassifierFactory.createClassifierAndClassify(mol);
        for (int i = 0; i < mol.getGraphUnion().getAtomCount(); i++) {
            if (classifier.getRingMembershipOfAtom(i) == TernaryBoolean.UNKNOWN) {
                throw new UnsupportedMarkushException("Ring membership of atom " + i + " is ambiguous");
            }
        }

        for (int i = 0; i < mol.getGraphUnion().getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            // canBeTrue covers atoms that are in a ring in some instance; these atoms may not
            // carry homology groups restricted to acyclic or fully cyclic use.
            if (classifier.getRingMembershipOfAtom(i).canBeTrue()) {
                String alias = atom.getAliasstr();
                if (HomologyGroup.ALKYL.is(alias) || HomologyGroup.ALKENYL.is(alias) || HomologyGroup.ALKYNYL.is(alias)
                        || HomologyGroup.CARBON_TREE.is(alias)) {
                    throw new UnsupportedMarkushException("Acyclic homology group is used in a ring: atom " + i + ", type: " + atom.getAliasstr());

                }
                if (HomologyUtil.isFullCyclicHomology(atom.getAliasstr())) {
                    throw new UnsupportedMarkushException("Full cyclic homology group is used in a ring: atom " + i + ", type: " + atom.getAliasstr());
                }
            }
        }
    }

    /**
     * Detects ambiguous aromatizatioon error in Markush.
     *
     * The algorithm takes all the ambiguously aromatizing bonds and gathers for
     * each considered bond its referenced ring IDs in a test set.
     *
     * If ambiguous bonds have 0 common rings in their test set, the Markush can
     * NOT be cald as only one of the ambiguously aromatizing bonds (in an atom)
     * has resonance
     *
     * @param ambigEnv
     * @throws UnsupportedMarkushException
     */
    public static void checkAmbigAromRingMembership(AmbiguousBondType[] ambigEnv) throws UnsupportedMarkushException {
        // Tracks the largest ambiguous ring id so the counting array can be sized; it stays -1
        // when no bond has ring ids.
        int c = -1;
        for (AmbiguousBondType a : ambigEnv) {

            int[] ids = a.getAmbiguousRingIDs();
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    c = Math.max(ids[i], c);
                }
                // ensure that there can be max one pair of same ring ids for an atom
                for (int i = 0; i < ids.length - 1; i++) {
                    for (int j = i + 1; j < ids.length; j++) {
                        if (ids[j] == ids[i]) { // throw exception: there is a benzene ring which is included in another benzene ring (with atoms not common)
                            throw new UnsupportedMarkushException("Ring id " + ids[i] + " was found more than one time for a given bond");
                        }
                    }
                }
            }
        }
        if (c == -1) { // no ambiguous ring ids exist
            return; // no ambiguous bond types exist
        }
        // Ids are used directly as indices, so they are assumed non-negative.
        int[] idCounts = new int[c + 1];
        Arrays.fill(idCounts, 0);
        for (AmbiguousBondType a : ambigEnv) {
            if (a.getAmbiguousRingIDs() != null) {
                for (int i = 0; i < a.getAmbiguousRingIDs().length; i++) {
                    idCounts[a.getAmbiguousRingIDs()[i]]++;
                }
            }
        }
        // check if there is an illegal case: a "wrong" count 
        // e.g. in cases that a pair of bonds in the current atom are in 2 rings, and one goes out of the subgraph
        // e.g. in cases that a pair of bonds in the current atom are in MORE than 2 rings
        for (int i = 0; i < idCounts.length; i++) {
            // Around one atom an ambiguous ring must pass through exactly two of its bonds; a
            // count of 1 or 3 means the ring enters without leaving, or branches. For example
            // counts [2, 0, 1] fail on id 2.
            if (idCounts[i] != 2 && idCounts[i] != 0) {
                throw new UnsupportedMarkushException("Possible ambiguous aromatization error. Affected ambig ring id: " + i);
            }
        }
    }

    /**
     * Makes the check for each atom of the supplied Markush:
     * ambiguous bonds in the Markush must not cause ambiguous aromatic ring
     * error.
     *
     * @param markush
     * @throws UnsupportedMarkushException
     */
    public static void checkAmbiguousAromaticRingIDs(Markush markush) throws UnsupportedMarkushException {

        for (int i = 0; i < markush.getGraphUnion().getAtomCount(); i++) {

            MolAtom atom = markush.getGraphUnion().getAtom(i);
            AmbiguousBondType[] test = new AmbiguousBondType[atom.getBondCount()];
            for (int j = 0; j < atom.getBondCount(); j++) {
                // Each bond uses the non-optional constructor, so NONE never appears in the tested
                // types; only the ring ids matter here.
                test[j] = new AmbiguousBondType(atom.getBond(j));
            }
            checkAmbigAromRingMembership(test);
        }
    }

    private static void checkBondsWithTwoMulticenterEndNodes(Molecule mol) throws UnsupportedMarkushException {
        for (int j = 0; j < mol.getGraphUnion().getBondCount(); j++) {
            // Bonds are read from mol but counted over the graph union, so both are assumed to
            // index bonds the same way.
            MolBond bond = mol.getBond(j);
            // 137 is the atomic number of the multicenter pseudo atom
            if ((bond.getAtom1().getAtno() == 137) && (bond.getAtom2().getAtno() == 137)) {
                throw new UnsupportedMarkushException("Bond " + j + " has two multicenter end nodes");
            }
        }
    }

    private static void checkPolymers(Molecule mol) throws UnsupportedMarkushException {
        if (PolymerUtil.hasPolymerSgroup(mol)) {
            throw new UnsupportedMarkushException("Polymers are not supported");
        }
    }

}
