/*
 * Attaches an oxime group to a parent structure at its carbonyl carbons.
 * getConnectionPointInParent picks those carbons from every carbon joined to an oxygen by a double
 * bond in the parent molecule. connectToParent then, for each chosen carbon, fuses the oxime
 * fragment into the parent and merges the fragment's nitrogen onto the oxygen next to that carbon.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class OximeStr extends StructureToken {

    OximeStr(String name, String struc) {
        super(name, struc);
    }

    @Override
    public boolean is(String name) {
        return "oxime".equals(name);
    }

    @Override
    public void connectToParent(Str parent) {
        for(MolAtom connectionPoint : parent.getConnectionPoints(this)) {
            MolAtom oxo = this.getNeighbourOxo(connectionPoint);
            Molecule oxime = this.getCompleteStructure();
            MolAtom oximeN = getLocantMap().get("oximeN");
            // The "oximeC" atom is removed before fusing, so only the rest of the fragment,
            // including the "oximeN" atom read above, goes into the parent; that atom is then
            // merged with the oxo atom.
            oxime.removeAtom(getLocantMap().get("oximeC"));
            Molecule parentM = parent.getParentMol();
            fuseCleared(parentM, oxime);
            parent.mergeAtoms(oxo, oximeN);
        }
    }

    @Override
    protected MolAtom[] getConnectionPointInParent(final Str parent) {
        final List<MolAtom> atoms = getAllCO(parent.getParentMol());
        if (atoms == null) {
            return null;
        }
        // The count must match exactly. With multiplicity 1 and equivalent candidates, a
        // "monoxime" or "monooxime" name takes the first carbon, any other name takes both when
        // there are exactly two, and every other case returns null.
        if (atoms.size() == multiplicity) {
            return atoms.toArray(new MolAtom[atoms.size()]);
        }
        if (multiplicity == 1 && allEquivalent(parent.getParentMol(), atoms)) {
            if (name.equals("monoxime") || name.equals("monooxime")) {
                return new MolAtom[]{atoms.get(0)};
            } else if (atoms.size() == 2) {
                return atoms.toArray(new MolAtom[2]);
            }
        }
        return null;
    }

    private List<MolAtom> getAllCO(Molecule mol) {
        final ArrayList<MolAtom> res = new ArrayList<>();
        for (final MolAtom atom : mol.getAtomArray()) {
            // Atomic numbers 6 and 8 are carbon and oxygen, and only type 2 bonds are checked. A
            // carbon with two such bonds is added twice, and no match gives null rather than an
            // empty list.
            if (atom.getAtno() == 6) {
                int bondIndex = atom.getBondCount();
                while (--bondIndex >= 0) {
                    MolBond bond = atom.getBond(bondIndex);
                    if (bond.getType() != 2) {
                        continue;
                    }
                    final MolAtom other = bond.getOtherAtom(atom);
                    if (other.getAtno() == 8) {
                        res.add(atom);
                    }
                }
            }
        }
        if (res.isEmpty()) {
            return null;
        }
        return res;
    }

    /*
    Locanty nem jonnek szembe a functional endingek
     */
    @Override
    public boolean hasLocant(final Locant l, boolean strictGreek) {
        // Only the oxygen atom locant is accepted; strictGreek is ignored.
        return l.equals(AtomLocant.O);
    }

}
