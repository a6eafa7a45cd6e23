/*
 * Builds an unbranched chain molecule from one or two hetero atom kinds and a repeat count. With
 * one kind, createParentMolecule bonds mul atoms of that kind in a row. With two kinds, the chain
 * starts and ends on the second kind and alternates, so it holds 2 × mul − 1 atoms. Locants are
 * set from 1 in the order the atoms are created.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Structure made by connecting alternating atoms of same or different type.
 */
public class HeteroChainStr extends Str {
    final HeteroAtomStr atom;
    /**
     * Null when the chain uses a single atom kind; hasBoth, printValue, getAtom2 and
     * createParentMolecule all branch on this.
     */
    final HeteroAtomStr atom2;
    final int mul;

    public HeteroChainStr(HeteroAtomStr atom, int multiplicity) {
        this(atom, null, multiplicity);
    }

    public HeteroChainStr(HeteroAtomStr atom1, HeteroAtomStr atom2, int multiplicity) {
        name = "HeteroChain " + atom1;
        if (atom2 != null)
            name += ("-" + atom2);
        name += " \u00d7" + multiplicity;
        atom = atom1;
        this.atom2 = atom2;
        this.mul = multiplicity;
    }

    public boolean hasBoth() {
        return atom2 != null;
    }

    public int getMultiplicity() {
        return mul;
    }

    protected String printValue() {
        String atom2 = this.atom2 == null ? "" : " " + this.atom2;
        return "\"" + atom + atom2 + " " + mul + '"';
    }

    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule res = Util.newMolecule();
        MolAtom current;
        MolAtom prev = null;
        int locant = 1;
        MolAtom end;

        if (atom2 == null) {
            int i = mul;
            // The pre-decrement runs the body mul times: mul = 3 gives locants 1-2-3 joined by two
            // bonds, and a mul of zero or less gives an empty molecule.
            while (--i >= 0) {
                current = new MolAtom(atom.getAtno());
                setLocant(current, Integer.toString(locant++));
                res.add(current);
                if (prev != null) {
                    res.add(new MolBond(prev, current));
                }
                prev = current;
            }
        } else {
            end = new MolAtom(atom2.getAtno());
            res.add(end);
            setLocant(end, Integer.toString(locant++));
            prev = end;
            int i = mul;
            // The strict test runs mul − 1 times, and each round adds one first-kind atom and one
            // closing second-kind atom; mul = 3 yields second-first-second-first-second at locants
            // 1 to 5, and a mul of one or less leaves only the starting atom.
            while (--i > 0) {
                current = new MolAtom(atom.getAtno());
                res.add(current);
                setLocant(current, Integer.toString(locant++));
                res.add(new MolBond(prev, current));

                end = new MolAtom(atom2.getAtno());
                res.add(end);
                setLocant(end, Integer.toString(locant++));
                res.add(new MolBond(current, end));
                prev = end;
            }
        }

        return res;
    }

    public int getAtom() {
        return atom.getAtno();
    }

    public int getAtom2() {
        if (atom2 == null)
            return -1;
        return atom2.getAtno();
    }
}
