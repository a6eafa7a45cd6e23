/*
 * Copies chosen atoms and bonds of a source molecule into a new molecule, cloning each source atom
 * at most once. Each clone is recorded in State as standing for a global atom. Static helpers
 * resolve any local atom back through State.originalAtoms to the atom of the global molecule set
 * by analyse, so atoms from different submolecules can be compared, found and indexed. These
 * helpers need a current State, and indexOf also needs its global molecule.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

class SubmoleculeBuilder {

    SubmoleculeBuilder(Molecule source) {
        this.source = source;
        // Indexed by source atom index; each entry holds the clone made for that atom, or null if
        // the atom has not been added yet.
        atoms = new MolAtom[source.getAtomCount()];
        // Holds root/start pairs, with room for as many pairs as the source has atoms.
        attachPoints = new MolAtom[source.getAtomCount() * 2];
    }

    private final Molecule to = new Molecule();
    /**
     * Records the source index of each atom in the order atoms are added, so entry k is the source
     * index of atom k in the new molecule.
     */
    IntVector atomIndexMap = new IntVector();

    Molecule source;
    MolAtom[] atoms;

    MolAtom[] attachPoints;
    int attachPointIndex;

    Molecule getMolecule() {
        return to;
    }

    void addAttachPoint(MolAtom root, MolAtom start) {
        attachPoints[attachPointIndex++] = root;
        attachPoints[attachPointIndex++] = start;
    }

    void addBond(int i1, int i2) {
        addBond(source.getAtom(i1), source.getAtom(i2));
    }

    /**
     * The bond is read from the source atoms before cloning, so the two atoms must be bonded in
     * the source. A bond already present between the clones is not added twice.
     */
    void addBond(MolAtom a1, MolAtom a2) {
        var bond = a1.getBondTo(a2);
        a1 = add(a1);
        a2 = add(a2);
        if (a1.getBondTo(a2) == null) {
            to.add(new MolBond(a1, a2, bond.getFlags()));
        }
    }

    /**
     * Adds a bond between each pair of consecutive atoms plus the closing bond; for example,
     * [3,5,7] adds 3-5, 5-7 and 7-3.
     */
    void addRing(int[] ring) {
        for (var i = 1; i < ring.length; ++i) {
            addBond(ring[i - 1], ring[i]);
        }
        addBond(ring[ring.length - 1], ring[0]);
    }

    /**
     * A repeated atom returns its existing clone. A new clone is mapped through originalAtom, so a
     * clone made from a clone still maps to the global atom.
     */
    MolAtom add(MolAtom atom) {
        var originalIndex = source.indexOf(atom);
        if (atoms[originalIndex] == null) {
            var newAtom = atoms[originalIndex] = atom.clone();
            to.add(newAtom);
            atomIndexMap.add(originalIndex);

            var original = originalAtom(atom);
            State.getState().originalAtoms.put(newAtom, original);
        }
        return atoms[originalIndex];
    }

    /**
     * Adds the atom first if it is missing, so this call can grow the new molecule.
     */
    int getNewIndex(int oldIndex) {
        return to.indexOf(add(source.getAtom(oldIndex)));
    }

    /**
     * Falls back to the atom itself when there is no State or no mapping for it.
     */
    public static MolAtom originalAtom(MolAtom atom) {
        var state = State.getState();
        if (state == null) {
            return atom;
        } else {
            var res = state.originalAtoms.get(atom);
            if (res == null) {
                return atom;
            } else {
                return res;
            }
        }
    }

    public static boolean sameAtom(MolAtom atom1, MolAtom atom2) {
        return originalAtom(atom1) == originalAtom(atom2);
    }

    public static MolAtom localAtom(MolAtom globalAtom, Molecule m) {
        globalAtom = originalAtom(globalAtom);
        int i = m.getAtomCount();
        while (--i >= 0) {
            var atom = m.getAtom(i);
            if (originalAtom(atom) == globalAtom) {
                return atom;
            }
        }
        return null;
    }

    public static void setParentAtom(MolAtom localAtom, MolAtom olderAtom) {
        localAtom.setQProp("parentAtom", olderAtom);
    }

    static MolAtom getParentAtom(MolAtom atom) {
        var res = (MolAtom)atom.getQProp("parentAtom");
        if (res != null) {
          return res;
        } else {
          return atom;
        }
    }

    public static void setOriginalAtom(MolAtom localAtom, MolAtom olderAtom) {
        var global = originalAtom(olderAtom);
        State.getState().originalAtoms.put(localAtom, global);
    }

    public static Molecule globalMolecule() {
        return State.getState().globalMolecule;
    }

    /**
     * Returns -2 when there is no global molecule and -3 when no original atom is found; otherwise
     * it returns the global molecule's indexOf result.
     */
    public static int indexOf(MolAtom a) {
        var globalMolecule = globalMolecule();
        if (globalMolecule == null) {
            return -2;
        }
        var global = originalAtom(a);
        if (global == null) {
            return -3;
        }
        return globalMolecule.indexOf(global);
    }

    public static int indexOf(Molecule m, MolAtom globalAtom) {
        int i = m.getAtomCount();
        while (--i >= 0) {
            if (originalAtom(m.getAtom(i)) == globalAtom) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Computes graph invariants for the whole parent graph of the original atom on every call,
     * then returns that atom's entry.
     */
    public static int graphInvariant(MolAtom a) {
        a = originalAtom(a);
        MoleculeGraph m = a.getParent();
        int[] grinv = new int[m.getAtomCount()];
        (m).getGrinv(grinv);
        return grinv[m.indexOf(a)];
    }

    static String debugPrint(Molecule m, int[] atoms) {
        var indexes = new IntVector();
        for (int i = 0; i < atoms.length; ++i) {
            indexes.add(indexOf(m.getAtom(atoms[i])));
        }
        return Util.print(indexes.toArray());
    }

    static String debugPrint(MolBond b) {
        return indexOf(b.getAtom1()) + "-" + indexOf(b.getAtom2());
    }

    /**
     * Shows the index as 1-based; for example, global index 4 is printed as 5.
     */
    public static String debugPrint(MolAtom a) {
        if (a == null) {
            return null;
        }
        return (indexOf(a) + 1) + "[" + a.getSymbol() + "][" + a.toString() + "]";
    }

    public static String debugPrint(Molecule m) {
        StringBuilder res = new StringBuilder();
        for (var a : m.getAtomArray()) {
            res.append(debugPrint(a)).append(", ");
        }
        return res.toString();
    }

}
