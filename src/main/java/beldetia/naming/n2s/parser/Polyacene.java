/*
 * Builds the carbon skeleton of a straight row of fused six-membered rings or, with polyaphene
 * set, a row with one angular ring in the middle, labelling each atom with its locant alias.
 * createParentMolecule walks the perimeter: the first ring's outer atoms, the top edge, the last
 * ring, then the bottom edge back, adding the fusion bonds as it goes and closing the loop at the
 * end.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class Polyacene extends Str {
    private final int number;
    private final boolean aromatic;
    private final boolean polyaphene;

    Polyacene(int multiplier, boolean aromatic) {
        this(multiplier, aromatic, false);
    }

    Polyacene(int multiplier, boolean aromatic, boolean polyaphene) {
        super(name(multiplier, aromatic, polyaphene));
        this.number = multiplier;
        this.aromatic = aromatic;
        this.polyaphene = polyaphene;
    }

    private static String name(int multiplier, boolean aromatic, boolean polyaphene) {
        final String name;
        if (polyaphene) {
            name = aromatic ? "phene" : "phane";
        } else {
            name = aromatic ? "cene" : "cane";
        }
        return Chem.greek(multiplier) + name;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public void addSubstituent(Locant loc, Str subst, boolean prepend) {
        if (polyaphene && subst instanceof HeteroAtomStr) {
            throw new RuntimeException("Heteroatom replacement on polyaphene");
        }
        super.addSubstituent(loc, subst, prepend);
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule m = Util.newMolecule();
        final int bondType = aromatic ? 4 : 1;
        int locant = 0;
        for (int a = 0; a < 5; a++) {
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(
                    a == 4 ? "4a" : ("" + ++locant));
            if (a > 0) {
                m.add(new MolBond(m.getAtom(a - 1), atom, bondType));
            }
        }
        // Top edge for each inner ring: one numbered atom plus one fusion atom with an "a" suffix;
        // the polyaphene middle ring, where i equals (number - 1) / 2, gets two numbered atoms
        // instead of one.
        for (int i = 1; i < number - 1; ++i) {
            final boolean middleRing = polyaphene && i == (number - 1) / 2;
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr("" + ++locant);
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            if (middleRing) {
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr("" + ++locant);
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            }
            atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(locant + "a");
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
        }
        for (int a = 0; a < 5; a++) {
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(a == 4 ? (locant + "a") : ("" + ++locant));
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            if (a == 4) {
                // Closes the end ring: the atom added six positions earlier is the last top-edge
                // fusion atom, e.g. 6a when number is 4.
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 6), atom, bondType));
            }
        }
        // Bottom edge, walking the inner rings back from number - 2 to 1; each new fusion atom is
        // bonded to the same ring's top fusion atom at index 4 + (i - 1) * 2, shifted by one past
        // the middle ring for its extra top atom. For number 4 without polyaphene, 11a bonds to 5a
        // and 12a to 4a; with polyaphene the middle ring adds only a single "b" atom such as 12b.
        for (int i = number - 1; --i >= 1; ) {
            final boolean middleRing = polyaphene && i == (number - 1) / 2;
            MolAtom atom;
            if (middleRing) {
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr(locant + "b");
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            } else {
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr("" + ++locant);
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr(locant + "a");
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            }
            final int offset = polyaphene && i > (number - 1) / 2 ? 1 : 0;
            m.add(new MolBond(m.getAtom(4 + (i - 1) * 2 + offset), atom, bondType));
        }
        // Closes the perimeter from locant 1 to the final fusion atom.
        m.add(new MolBond(m.getAtom(0), m.getAtom(m.getAtomCount() - 1), bondType));
        return m;
    }
}
