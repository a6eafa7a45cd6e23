package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class DefaultAtomDescriptor implements AtomDescriptor {

    /**
     * The descriptor is a long built from decimal digit groups, from the most
     * significant: the atomic number, the charge shifted by 20 (2 digits), the
     * implicit hydrogen count (1 digit), the chirality (3 digits) and the
     * counts of single, double, triple and aromatic bonds (1 digit each).
     * 
     * @return a long descriptor
     */
    public long getDescriptor(MolAtom atom) {
        // Worked value: carbon, charge 0, 3 implicit H, chirality 0, one single bond gives 6 20 3
        // 000 1000, that is 62030001000.
        long lou = atom.getAtno();
        lou *= 100;
        // The offset of 20 keeps charges from -20 to 79 non-negative and within their two digits;
        // outside that range the value spills into the neighbouring group.
        lou += atom.getCharge() + 20;
        lou *= 10;
        lou += atom.getImplicitHcount();
        lou *= 1000;
        lou += getChirality(atom);
        int bondh = 0;
        // Each bond count gets one decimal digit, so ten or more bonds of the same type carry into
        // the next group.
        for (int i = 0; i < atom.getBondCount(); ++i) {
            switch(atom.getBond(i).getType()) {
                case MolBond.SINGLE :
                    bondh += 1000;
                    break;
                case MolBond.DOUBLE :
                    bondh += 100;
                    break;
                case MolBond.TRIPLE :
                    bondh += 10;
                    break;
                case MolBond.AROMATIC :
                    bondh += 1;
                    break;
                default :
                    break;
            }
        }
        // This shifts the prefix left by four digits, making room for the four bond-count digits.
        lou *= 10000;
        lou += bondh;
        return lou;
    }

    /**
     * Overridable so that subclasses can supply chirality from another source; the result is
     * expected to fit in three digits.
     */
    protected int getChirality(MolAtom atom) {
        MoleculeGraph parent = atom.getParent();
        return parent.getChirality(parent.indexOf(atom));
    }

    public MolAtom getMolAtom(long louo) {
        // Dividing by 10^10 strips the charge, hydrogen, chirality and bond digits and leaves only
        // the atomic number.
        MolAtom atom = new MolAtom((int)(louo / Math.pow(10, 10)));
        // ez a tobbi komponensbol nem hozhato szarmaztathato
        return atom;
    }

}
