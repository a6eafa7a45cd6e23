/*
 * Static helpers that compare atoms and bonds by their position in their parent molecule graph
 * rather than by their own properties, returning a difference message or null when they match.
 * compareAtoms checks a single pair, while compareAtomArrays and compareBondArrays handle the null
 * and length cases, convert each array to an index array with the fill helpers and compare the two
 * index arrays. A null element, a missing parent or an element not found in its parent ends the
 * comparison with an illegal argument message.
 */
package beldetia.core.util.differ;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Arrays;

class SgroupAtomBondDiffer {

    /**
     * Two atoms match when they sit at the same index in their own parents, even if the parents
     * are different graphs; for example both at index 3 gives null, while indexes 3 and 5 give a
     * message showing 3 and 5.
     */
    protected static String compareAtoms(MolAtom atom1, MolAtom atom2, String atomName) {
        if (atom1 == null || atom2 == null) {
            return DifferUtils.getAttributeDifferenceString(atomName + " (illegal argument)", atom1, atom2);
        } else if (atom1.getParent() == null || atom2.getParent() == null) {
            return DifferUtils.getAttributeDifferenceString(atomName + " parent molecule graph (illegal argument)",
                                                atom1.getParent(),
                                                atom2.getParent());
        }

        int i1 = atom1.getParent().indexOf(atom1);
        int i2 = atom2.getParent().indexOf(atom2);

        // An atom missing from its parent (-1) and a plain index mismatch produce the same message
        // text; only the printed indexes tell them apart.
        if (i1 == -1 || i2 == -1) {
            return DifferUtils.getAttributeDifferenceString(atomName + " index in molecule graph (illegal argument)",
                                                i1,
                                                i2);
        } else if (i1 != i2) {
            return DifferUtils.getAttributeDifferenceString(atomName + " index in molecule graph (illegal argument)",
                                                i1,
                                                i2);
        }
        return null;
    }

    /**
     * Writes each atom's parent index into atomIndexes, which the caller sizes to atoms.length,
     * and returns a message at the first bad element, leaving later slots unfilled. Only one array
     * is inspected here, so the message's second value is unchecked.
     */
    private static String fillAtomIndexes(int[] atomIndexes, MolAtom[] atoms, String atomArrayName) {
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            if (atom == null) {
                return DifferUtils.getAttributeDifferenceString(atomArrayName + "[" + i + "] (illegal argument)",
                                                    "null",
                                                    "unchecked");
            }
            if (atom.getParent() == null) {
                return DifferUtils.getAttributeDifferenceString(atomArrayName + "[" + i + "]  parent molecule graph (illegal argument)",
                                                    "null",
                                                    "unchecked");
            }
            if (atom.getParent().indexOf(atom) == -1) {
                return DifferUtils.getAttributeDifferenceString(atomArrayName + "[" + i + "]  index in parent molecule graph (illegal argument)",
                                                    "-1",
                                                    "unchecked");
            }
            // indexOf is evaluated again after the -1 check above to store the index.
            atomIndexes[i] = atom.getParent().indexOf(atom);
        }
        return null;
    }

    protected static String compareAtomArrays(MolAtom[] atoms1, MolAtom[] atoms2, String atomArrayName) {
        // Two null arrays match; a single null array is reported as null versus not null.
        if (atoms1 == null && atoms2 == null) {
            return null;
        } else if (atoms1 == null) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName, "null", "not null");
        } else if (atoms2 == null) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName, "not null", "null");
        } else if (atoms1.length != atoms2.length) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName + " length",
                                                atoms1.length,
                                                atoms2.length);
        }

        //The lengths are equal here; compare the atoms by their indexes in their parent graphs
        int[] atomIndexes1 = new int[atoms1.length];
        // The first array is validated in full before the second is touched, so a bad element in
        // atoms1 hides any problem in atoms2.
        String difference = fillAtomIndexes(atomIndexes1, atoms1, atomArrayName);
        if (difference != null) {
            return difference;
        }

        int[] atomIndexes2 = new int[atoms2.length];
        difference = fillAtomIndexes(atomIndexes2, atoms2, atomArrayName);
        if (difference != null) {
            return difference;
        }

        // When ArrayTools.compareArrays reports the index arrays unequal, both are printed in
        // full, for example [0, 2] versus [0, 3]; two empty arrays reach this check with no
        // indexes filled.
        if (!ArrayTools.compareArrays(atomIndexes1, atomIndexes2)) {
            return DifferUtils.getAttributeDifferenceString(atomArrayName,
                                                Arrays.toString(atomIndexes1),
                                                Arrays.toString(atomIndexes2));
        }
        return null;
    }

    /**
     * Bond counterpart of fillAtomIndexes, with the same checks, the same early return and the
     * same unchecked second value.
     */
    private static String fillBondIndexes(int[] bondIndexes, MolBond[] bonds, String bondArrayName) {
        for (int i = 0; i < bonds.length; i++) {
            MolBond bond = bonds[i];
            if (bond == null) {
                return DifferUtils.getAttributeDifferenceString(bondArrayName + "[" + i + "] (illegal argument)",
                                                    "null",
                                                    "unchecked");
            }
            if (bond.getParent() == null) {
                return DifferUtils.getAttributeDifferenceString(bondArrayName + "[" + i + "]  parent molecule graph (illegal argument)",
                                                    "null",
                                                    "unchecked");
            }
            if (bond.getParent().indexOf(bond) == -1) {
                return DifferUtils.getAttributeDifferenceString(bondArrayName + "[" + i + "]  index in parent molecule graph (illegal argument)",
                                                    "-1",
                                                    "unchecked");
            }
            bondIndexes[i] = bond.getParent().indexOf(bond);
        }
        return null;
    }

    /**
     * Follows the same sequence as compareAtomArrays: null cases, then length, then the parent
     * indexes of each bond array.
     */
    protected static String compareBondArrays(MolBond[] bonds1, MolBond[] bonds2, String bondArrayName) {
        if (bonds1 == null && bonds2 == null) {
            return null;
        } else if (bonds1 == null) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName, "null", "not null");
        } else if (bonds2 == null) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName, "not null", "null");
        } else if (bonds1.length != bonds2.length) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName + " length",
                                                bonds1.length,
                                                bonds2.length);
        }

        //The lengths are equal here; compare the bonds by their indexes in their parent graphs
        int[] bondIndexes1 = new int[bonds1.length];
        String difference = fillBondIndexes(bondIndexes1, bonds1, bondArrayName);
        if (difference != null) {
            return difference;
        }

        int[] bondIndexes2 = new int[bonds2.length];
        difference = fillBondIndexes(bondIndexes2, bonds2, bondArrayName);
        if (difference != null) {
            return difference;
        }

        // Bonds match only when ArrayTools.compareArrays accepts the two index arrays; otherwise
        // both index lists are printed.
        if (!ArrayTools.compareArrays(bondIndexes1, bondIndexes2)) {
            return DifferUtils.getAttributeDifferenceString(bondArrayName,
                                                Arrays.toString(bondIndexes1),
                                                Arrays.toString(bondIndexes2));
        }
        return null;
    }
}
