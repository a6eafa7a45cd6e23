package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the aza partners of the nitrogens: two nitrogens bound to the same carbon, one of them by
 * a multiple (double or aromatic) bond, as in amidines, guanidines, 2-aminopyridines and
 * imidazoles (N-C=N). The result is indexed by atom: the index of the partner nitrogen, or -1.
 * A nitrogen with several partners keeps the one bound by a multiple bond, so partners of an
 * N-C=N pair point at each other, while a third nitrogen of a guanidine points at the imine one.
 */
public class Aza {

    private Aza() {
    }

    public static int[] calculate(Molecule mol) {
        int n = mol.getAtomCount();
        int[] aza = new int[n];
        for (int i = 0; i < n; i++) {
            aza[i] = -1;
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() != 7) {
                continue;
            }
            // A partner needs a score of at least 1, so two nitrogens bound to their carbon only
            // by bonds of type 1 are not partners, and the nitrogen stays -1.
            int best = -1;
            int bestScore = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b1 = a.getBond(j);
                MolAtom c = b1.getOtherAtom(a);
                if (c.getAtno() != 6) {
                    continue;
                }
                for (int k = 0; k < c.getBondCount(); k++) {
                    MolBond b2 = c.getBond(k);
                    MolAtom nb = b2.getOtherAtom(c);
                    // Skips the bond back to this nitrogen; any other nitrogen on the carbon is a
                    // candidate.
                    if (nb == a || nb.getAtno() != 7) {
                        continue;
                    }
                    // an imine partner (C=N on the partner side) ranks above an amine partner
                    // of this imine nitrogen
                    int score = b2.getType() > 1 ? 2 : (b1.getType() > 1 ? 1 : 0);
                    // Strictly greater, so among partners of equal score the first one found is
                    // kept.
                    if (score > bestScore) {
                        bestScore = score;
                        best = mol.indexOf(nb);
                    }
                }
            }
            aza[i] = best;
        }
        return aza;
    }
}
