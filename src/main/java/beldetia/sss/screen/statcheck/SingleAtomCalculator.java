/*
 * Maps a MolAtom to the atomic numbers 1 to 118 it can stand for, or null when its code number is
 * not one of the handled cases. Plain elements resolve to a one-element array, atomic number 129
 * to every element outside the atom's list, and other atoms to the elements accepted by a
 * GenericQueryAtom looked up by symbol or by "AH".
 */
package beldetia.sss.screen.statcheck;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.MolAtom;

import com.beldetia.search.util.GenericQueryAtom;
import com.beldetia.search.util.GenericQueryAtomHandler;

public class SingleAtomCalculator {

    /**
     * Index 0 stays null; each of 1 to 118 holds a one-element array returned on every call, so
     * callers share these instances.
     */
    private static final int[][] CHEMICAL_ATOM_RESULT = new int[119][];

    static {
        for (int atno = 1; atno <= 118; atno++) {
            CHEMICAL_ATOM_RESULT[atno] = new int[] {atno};
        }
    };
    
    public static  int[] getRepresentedAtoms(MolAtom atom) {
        final int atNo = atom.getAtno();
        if (atNo >= 1 && atNo <= 118) {
            return CHEMICAL_ATOM_RESULT[atNo];
        }
        // not-list atom: every chemical element except the listed ones
        if (atNo == 129) {
            return getAtomsForNotListAtom(atom);
        }
        // The symbol lookup runs before the 133 and 134 checks, so those apply only when the
        // symbol is not recognised; both then use the "AH" query atom.
        final GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
        if (qa != null) {
            return getAtomsForQueryAtom(qa);
        }
        if (atNo == 133) {
            return getAtomsForQueryAtom(GenericQueryAtomHandler.fromSymbol("AH"));
        }
        if (atNo == 134) {
            return getAtomsForQueryAtom(GenericQueryAtomHandler.fromSymbol("AH"));
        }
        return null;
    }

    
    public static boolean isSkippableSpecialAtom(MolAtom atom) {
        final int atNo = atom.getAtno();
        return atNo == 138
                || atNo == 137
                || atNo == 130
                || HomologyConversionUtil.hasEqualTranslationProperty(atom);
    }

    private static int[] getAtomsForNotListAtom(MolAtom atom) {
        // List entries must lie in 0..118 to index this array; duplicates just mark the same slot
        // again.
        boolean[] excluded = new boolean[119];
        for (int a: atom.getList()) {
            excluded[a] = true;
        }
        final IntVector representedAtoms = new IntVector();
        for (int a = 1; a <= 118; a++) {
            if (!excluded[a]) {
                representedAtoms.add(a);
            }
        }
        return representedAtoms.toArray();
    }

    /**
     * Scans elements in ascending order, so the returned numbers are sorted.
     */
    private static int[] getAtomsForQueryAtom(GenericQueryAtom qa) {
        final IntVector representedAtoms = new IntVector();
        for (int a = 1; a <= 118; a++) {
            if (qa.isRepresentedAtomType(a)) {
                representedAtoms.add(a);
            }
        }
        return representedAtoms.toArray();
    }
}
