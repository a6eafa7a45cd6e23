package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;

import java.util.Arrays;
import java.util.List;

/**
 * Checks the reserved properties of homology pseudo atoms.
 */
public class HomologyPropertyChecker {

    private HomologyPropertyChecker() {
    }

    /**
     * @param hp the properties of the atom
     * @param atom the homology pseudo atom
     * @return whether the atom has a reserved property that does not apply to its group (e.g. a
     *         ring type on a chain group), or ring counts on a group that is not cyclic
     */
    public static boolean hasNonApplicableProperties(HomologyProperties hp, MolAtom atom) {
        // A group with no applicable names accepts none of the reserved properties, so any one of
        // them set counts.
        List<String> applicable = Arrays.asList(HomologyPropertyTypes.getApplicableReservedPropertyNames(atom));
        for (String name : HomologyPropertyTypes.getAllReservedPropertyNames()) {
            if (atom.getProperty(name) != null && !applicable.contains(name)) {
                return true;
            }
        }
        // NR and RA come from TEXTNOTES, which chain groups accept, so ring counts need this
        // separate check.
        return (hp.getNumberOfRings() != null || hp.getNumberOfRingAtoms() != null)
                && !HomologyUtil.isCyclicHomology(atom.getAliasstr());
    }
}
