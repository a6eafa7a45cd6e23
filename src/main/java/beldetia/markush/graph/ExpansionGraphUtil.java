package beldetia.markush.graph;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Limits of the expansion graph (the R-group expansion) of Markush structures.
 */
public class ExpansionGraphUtil {

    private ExpansionGraphUtil() {
    }

    /**
     * @param mol the Markush structure
     * @throws UnsupportedMarkushException if it has R-logic, a member with more than two
     *         attachment points, or R-groups that refer to each other in a cycle
     */
    public static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
        // A plain molecule has no R-groups, so there is nothing to check.
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rg = (RgMolecule) mol;
        if (RgMoleculeUtil.hasNonDefaultRLogic(rg)) {
            throw new UnsupportedMarkushException("R-logic is not supported");
        }
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                int points = 0;
                for (MolAtom a : rg.getRgroupMember(i, j).getAtomArray()) {
                    // Counts the first and second attachment flags of each atom, so an atom
                    // carrying both adds two.
                    points += Integer.bitCount(a.getAttach() & MolAtom.ATTACH_BOTH);
                }
                // The limit applies to the member as a whole, not to each atom.
                if (points > 2) {
                    throw new UnsupportedMarkushException("R-group member with more than two attachment points: R"
                            + rg.getRgroupId(i));
                }
            }
            // A new seen set for each group, so every group's check walks the references from
            // scratch.
            if (refersTo(rg, i, rg.getRgroupId(i), new HashSet<Integer>())) {
                throw new UnsupportedMarkushException("R-group R" + rg.getRgroupId(i) + " refers to itself");
            }
        }
    }

    /** Whether the members of the R-group of the index refer (through others) to the id. */
    private static boolean refersTo(RgMolecule rg, int index, int id, Set<Integer> seen) {
        for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
            for (MolAtom a : rg.getRgroupMember(index, j).getAtomArray()) {
                if (a.getAtno() != MolAtom.RGROUP) {
                    continue;
                }
                // Reaching the starting id, directly or through other groups, closes a cycle.
                if (a.getRgroup() == id) {
                    return true;
                }
                int next = rg.findRgroupIndex(a.getRgroup());
                // An R-atom whose group does not exist (-1) is skipped. The seen set stops the
                // walk on cycles that do not pass through the starting group.
                if (next >= 0 && seen.add(next) && refersTo(rg, next, id, seen)) {
                    return true;
                }
            }
        }
        return false;
    }
}
