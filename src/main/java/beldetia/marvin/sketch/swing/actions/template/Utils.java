/*
 * Compares atoms and bonds by content rather than identity, so the template actions can tell
 * whether the current tool's atom matches their own. Atoms match on charge, atomic number, radical
 * and alias. Empty atoms (atomic number 0) must also match on valence and query properties. Bonds
 * match on flags and on their two atoms in either order.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Set;

class Utils {

    private Utils() {
    }

    /**
     * Identical references, including two nulls, are equal. A single null is not. For example, two
     * carbons with different valence properties are equal, because only empty atoms reach
     * isProperitesEqual.
     */
    public static boolean equals(MolAtom atom1, MolAtom atom2) {
        return (atom1 == atom2) || (atom1 != null && atom2 != null
                && atom1.hasSameCharge(atom2.getCharge())
                && atom1.getAtno() == atom2.getAtno()
                && atom1.getRadicalValue().equals(atom2.getRadicalValue())
                && equals(atom1.getAliasstr(), atom2.getAliasstr())
                && (!isEmptyAtom(atom1) || isProperitesEqual(atom1, atom2)));
    }

    private static boolean isProperitesEqual(MolAtom atom1, MolAtom atom2) {
        return (isValanceEquals(atom1, atom2)
                && isQueryPropertiesEquals(atom1, atom2));
    }

    /**
     * Two null name sets count as equal. If only one is null, the generic equals returns false.
     * When the sets are equal, each named query property must also match.
     */
    protected static boolean isQueryPropertiesEquals(MolAtom atom1, MolAtom atom2) {
        Set<String> qPropNames1 = atom1.getQPropNameSet();
        Set<String> qPropNames2 = atom2.getQPropNameSet();
        if (qPropNames1 == null && qPropNames2 == null) {
            return true;
        }
        return (equals(qPropNames1, qPropNames2)
                && propertiesEquals(qPropNames1, atom1, atom2));
    }

    protected static boolean isValanceEquals(MolAtom atom1, MolAtom atom2) {
        return atom1.getValenceProp() == atom2.getValenceProp();
    }

    /**
     * Stops at the first name whose values differ. Values are compared with the null-tolerant
     * equals.
     */
    private static boolean propertiesEquals(Set<String> names, MolAtom atom1, MolAtom atom2) {
        for (String name : names) {
            if (!equals(atom1.getQProp(name), atom2.getQProp(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls are equal. A null first argument against a non-null second is not equal.
     */
    private static boolean equals(Object o1, Object o2) {
        return (o1 == o2 || (o1 != null && o1.equals(o2)));
    }

    private static boolean isEmptyAtom(MolAtom atom) {
        return atom.getAtno() == 0;
    }

    /**
     * Flags must be identical. The atoms may pair straight or crossed, so an A–B bond equals a B–A
     * bond with the same flags.
     */
    public static boolean equals(MolBond bond1, MolBond bond2) {
        return bond1.getFlags() == bond2.getFlags()
                && ((equals(bond1.getAtom1(), bond2.getAtom1())
                && equals(bond1.getAtom2(), bond2.getAtom2()))
                || (equals(bond1.getAtom2(), bond2.getAtom1())
                && equals(bond1.getAtom1(), bond2.getAtom2())));
    }

}
