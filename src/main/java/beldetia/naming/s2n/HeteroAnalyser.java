package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The heteroatoms of a ring or chain: where they are, whether a ring takes a Hantzsch-Widman
 * name, their "a" prefixes in order of seniority, and the lambda notation of non-standard
 * bonding numbers (P-22.2.2, P-31.1.4.2.4).
 */
class HeteroAnalyser {

    private HeteroAnalyser() {
    }

    /** A heteroatom of a skeleton, by its element. */
    static class HeteroAtom {
        final int atno;

        HeteroAtom(int atno) {
            this.atno = atno;
        }

        @Override
        public String toString() {
            return MolAtom.nameOf(atno);
        }
    }

    private static boolean isHetero(MolAtom a) {
        int atno = a.getAtno();
        return atno != 6 && atno != 1 && atno < 119;
    }

    static boolean hasHeteroAtoms(Molecule m) {
        for (MolAtom a : m.getAtomArray()) {
            if (isHetero(a)) {
                return true;
            }
        }
        return false;
    }

    /** The indexes of the heteroatoms of the molecule. */
    static IntVector findHeteroAtoms(Molecule m) {
        IntVector res = new IntVector();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (isHetero(m.getAtom(i))) {
                res.add(i);
            }
        }
        return res;
    }

    /**
     * True if the ring takes a Hantzsch-Widman name: 3 to 10 members, with heteroatoms that all
     * have an "a" prefix allowed there (P-22.2.2.1.1).
     */
    static boolean hantzschWidmann(Molecule m) {
        int size = m.getAtomCount();
        if (size < 3 || size > 10 || !hasHeteroAtoms(m)) {
            return false;
        }
        for (MolAtom a : m.getAtomArray()) {
            if (isHetero(a) && Chem.aPrefixForAtom(a.getAtno(), true, false) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the "a" prefixes of the heteroatoms, most senior first, each with its multiplier
     * ("dioxa", "oxaza"); a final "a" is elided before a vowel, and in a Hantzsch-Widman name
     * before the stem.
     */
    static void heteroNamePrefix(HeteroAtom[] heteroAtoms, boolean hantzschWidman, StringBuffer res) {
        boolean[] done = new boolean[heteroAtoms.length];
        while (true) {
            int best = -1;
            for (int i = 0; i < heteroAtoms.length; i++) {
                if (!done[i] && (best == -1 || Chem.seniority(heteroAtoms[i].atno) > Chem.seniority(heteroAtoms[best].atno))) {
                    best = i;
                }
            }
            if (best == -1) {
                return;
            }
            int count = 0;
            int atno = heteroAtoms[best].atno;
            for (int i = 0; i < heteroAtoms.length; i++) {
                if (!done[i] && heteroAtoms[i].atno == atno) {
                    done[i] = true;
                    count++;
                }
            }
            String prefix = Chem.aPrefixForAtom(atno, hantzschWidman, !hantzschWidman);
            if (prefix == null) {
                throw new S2NRuntimeException("No replacement prefix for " + MolAtom.nameOf(atno));
            }
            Util.appendRemovingVowel(Chem.diMultiplier(count) + prefix, res);
        }
    }

    /** The bonding number to give in lambda notation, or -1 if it is the standard one. */
    static int lambdaValence(MolAtom a) {
        return Chem.hasNonStandardBondingNumber(a) ? Chem.getRealValence(a) : -1;
    }

    private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";

    /** Appends λ with the bonding number, in superscript digits unless plain is asked for. */
    static void printLambda(int valence, boolean plain, StringBuffer res) {
        if (valence <= 0) {
            return;
        }
        res.append('\u03bb');
        String digits = Integer.toString(valence);
        if (plain) {
            res.append(digits);
        } else {
            for (int i = 0; i < digits.length(); i++) {
                res.append(SUPERSCRIPTS.charAt(digits.charAt(i) - '0'));
            }
        }
    }
}
