/*
 * Replaces each parent connection point with this heteroatom, rejecting a one-atom parent other
 * than meth because no locant can be given.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;

public class ReplacementAtomStr extends HeteroAtomStr {
    public ReplacementAtomStr(String name, int atno, int charge) {
        super(name, atno, charge);
    }

    @Override
    public void connectToParent(Str parent) {
        if (parent.getNumParentAtoms() == 1 && !parent.is("meth")) {
            throw new RuntimeException("Replacement without locant: " + this);
        }
        MolAtom[] ca = parent.getConnectionPoints(this);
        for (MolAtom anAtom : ca) {
            changeAtom(anAtom, this);
        }
    }
}
