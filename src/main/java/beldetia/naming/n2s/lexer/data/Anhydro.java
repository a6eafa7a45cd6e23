/*
 * Implements the anhydro prefix, which joins two oxygen or sulfur atoms of the parent into one
 * atom. consume stores a single locant list. connectToParent later reads that list either as
 * complex locant pairs or as exactly two locants, and calls merge on each pair. The token
 * contributes no molecule of its own.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.Util;
import beldetia.naming.s2n.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Anhydro extends Str {

    public Anhydro() {
        name = "anhydro";
    }

    @Override
    public Molecule createParentMolecule() {
        return null;
    }

    @Override
    public boolean consume(LocantList locants, int mul) {
        // Only the first locant list is taken; a second one is refused.
        if (locantsBefore.hasLocant()) {
            return false;
        }
        locantsBefore = locants;
        return true;
    }

    @Override
    public void connectToParent(Str parent) {
        if (!locantsBefore.hasLocant()) {
            throw new RuntimeException("Missing locants for anhydro");
        }
        // In type 3 lists each entry is a ComplexLocant giving one pair, so one list can make
        // several anhydro links. Any other list must hold exactly two locants.
        if (locantsBefore.getLocantListType() == 3) {
            for (Locant l: locantsBefore.getLocantsList()) {
                ComplexLocant cl = (ComplexLocant) l;
                merge(cl.getFirstLocant(), cl.getSecondLocant());
            }
        } else {
            if (locantsBefore.size() != 2) {
                throw new RuntimeException("Expecting 2 locants for anhydro");
            }
            Locant l0 = locantsBefore.getLocant(0);
            Locant l1 = locantsBefore.getLocant(1);
            merge(l0, l1);
        }
    }

    private void merge(Locant l0, Locant l1) {
        // Each target's first bond is made single if it was double, so the merged atom ends with
        // single bonds. The parent molecule is cleaned before merging.
        MolAtom o0 = getTarget(l0);
        MolAtom o1 = getTarget(l1);
        if (o0 == o1) {
            throw new RuntimeException("Wrong anhydro");
        }
        if (o0.getBond(0).getType() == 2) {
            o0.getBond(0).setType(1);
        }
        if (o1.getBond(0).getType() == 2) {
            o1.getBond(0).setType(1);
        }
        Chem.cleanIfNeeded(parent.getMol());
        // The argument order of mergeAtoms depends on whether o0 is oxygen: o0 goes first when it
        // is oxygen, and o1 goes first otherwise.
        if (o0.getAtno() != 8) {
            parent.mergeAtoms(o1, o0);
        } else {
            parent.mergeAtoms(o0, o1);
        }
    }

    private MolAtom getTarget(Locant l) {
        // The locant atom is used if it is O or S. Otherwise the first acyclic neighbour that is O
        // or S is used, so a locant on a carbon bearing OH resolves to that oxygen. With neither,
        // the result is null.
        MolAtom a = parent.getAtom(l);
        if (canBeTarget(a)) {
            return a;
        } else for (MolAtom neighbour: Util.nonCyclicNeighbours(a)) {
            if (canBeTarget(neighbour)) {
                return neighbour;
            }
        }
        return null;
    }

    private boolean canBeTarget(MolAtom a) {
        int atno = a.getAtno();
        return (atno == 8 || atno == 16);
    }

    @Override
    public boolean hasLocant(Locant l, boolean strictGreek) {
        return false;
    }
}
