/*
 * Builds two fused rings of number atoms each, all with bond type 4, labelling the atoms around
 * the perimeter.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class Polyalene extends Str {
    private final int number;

    Polyalene(int multiplier) {
        super(name(multiplier));
        number = multiplier;
    }

    private static String name(int multiplier) {
        return Chem.greek(multiplier) + "lene";
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule m = Util.newMolecule();
        final int bondType = 4;
        int locant = 0;
        // Each half adds number - 1 atoms, the last of them a fusion atom with an "a" suffix; for
        // number 5 the labels are 1, 2, 3, 3a, 4, 5, 6, 6a.
        for (int a = 0; a < number - 1; ++a) {
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(a == number - 2 ? (locant + "a") : (Integer.toString(++locant)));
            if (a > 0) {
                m.add(new MolBond(m.getAtom(a - 1), atom, bondType));
            }
        }
        for (int a = 0; a < number - 1; ++a) {
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(a == number - 2 ? (locant + "a") : (Integer.toString(++locant)));
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
        }
        // The final fusion atom is bonded to the first fusion atom at index number - 2, forming
        // the shared bond, and then to locant 1 to close the outer ring.
        m.add(new MolBond(m.getAtom(m.getAtomCount() - 1), m.getAtom(number - 2), bondType));
        m.add(new MolBond(m.getAtom(m.getAtomCount() - 1), m.getAtom(0), bondType));
        return m;
    }
}
