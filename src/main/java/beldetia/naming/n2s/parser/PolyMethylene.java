/*
 * Builds an unbranched carbon chain from a generated SMILES and, for a single unlocanted suffix
 * atom, can close the chain into a ring through that atom.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class PolyMethylene extends StructureToken {
    public static Str create(String name, int num) {
        String struc = "";
        // For num 3 the result is "CCC |$loc2,3;2;1,loc1$|": the chain is numbered from num down
        // to 1, and the first atom also carries loc2 and the last loc1.
        String locs = " |$loc2," + num;
        while (num-- > 0) {
            struc += "C";
            if (num > 0) {
                locs += ";" + num;
            }
        }
        locs += ",loc1$|";
        return new PolyMethylene(name, struc + locs);
    }

    private PolyMethylene(String name, String value) {
        super(name, value);
    }

    @Override
    public boolean connect(Suffix s) {
        if (suffixes.size() == 1 && !s.hasLocant() && s.getMultiplicity() == 1) {
            // a single unlocanted suffix attaches to both chain ends
            Molecule m = s.getCompleteStructure();
            // A one-atom suffix whose standard valence is not 1 is bonded to both chain ends and
            // false is returned; a valence-1 atom instead gets multiplicity 2 and is left to the
            // inherited connect.
            if (m.getAtomCount() == 1) {
                MolAtom suffixAtom = m.getAtom(0);
                if (Chem.standardValence(suffixAtom.getAtno()) != 1) {
                    Molecule me = getParentMol();
                    MolAtom root1 = me.getAtom(0);
                    MolAtom root2 = me.getAtom(me.getAtomCount() - 1);
                    fuseCleared(me, m);
                    addBond(root1, suffixAtom, 1, s);
                    addBond(root2, suffixAtom, 1, s);
                    return false;
                } else {
                    s.setMultiplicity(2);
                }
            }
        }
        return super.connect(s);
    }
}
