/*
 * Static and instance predicates that sort a molecule graph by shape: a lone S-group, a single
 * atom, a single bond, a ring, a reaction, or an unbranched chain. The atom and bond tests look
 * inside an RgMolecule only when it has no R-groups, and then test its root. The reaction test
 * always looks at the root. A reaction molecule never counts as an atom or a bond. Each check
 * reads only counts, connectivity and atom properties and leaves the molecule unchanged.
 */
package beldetia.marvin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;

public class MoleculeDrawingUtil {

	public static boolean isSgroup(Molecule molecule) {
        return getSgroup(molecule) != null;
    }

    /**
     * If the graph union is exactly one SgroupAtom, that atom's group is returned. Otherwise the
     * first S-group whose atom count equals the union's atom count wins, since only sizes are
     * compared. Null when no group matches.
     */
    public static Sgroup getSgroup(Molecule molecule) {
        MoleculeGraph umol = molecule.getGraphUnion();
        if (umol.getAtomCount() == 1 && umol.getAtom(0) instanceof SgroupAtom) {
            return ((SgroupAtom) umol.getAtom(0)).getSgroup();
        }
        for (Sgroup sg : molecule.getSgroupArray()) {
            if (sg.getAtomCount() == umol.getAtomCount()) {
                return sg;
            }
        }
        return null;
    }

    /**
     * An RgMolecule that has any R-groups is never an atom; without R-groups its root decides.
     */
    public static boolean isAtom(MoleculeGraph molecule) {
        if (molecule instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) molecule;
            return rgMolecule.getRgroupCount() == 0
                    && isAtom(rgMolecule.getRoot());
        }
        if (molecule instanceof RxnMolecule) {
            return false;
        }
        return molecule.getAtomCount() == 1;
    }

    public static boolean isBond(MoleculeGraph molecule) {
        if (molecule instanceof RgMolecule) {
            return ((RgMolecule) molecule).getRgroupCount() == 0
                && isBond(((RgMolecule) molecule).getRoot());
        }
        if (molecule instanceof RxnMolecule) {
            return false;
        }
        // A single-bond graph qualifies if it has no atoms. With two atoms, both must have the
        // same atomic number, 0 or 6, with no implicit hydrogens and no query properties. For
        // example, two carbons that each carry one implicit H fail.
        if (molecule.getBondCount() == 1) {
            if (molecule.getAtomCount() == 0) {
                return true;
            }
            if (molecule.getAtomCount() == 2) {
                final MolAtom a1 = molecule.getAtom(0);
                final MolAtom a2 = molecule.getAtom(1);
                final int z1 = a1.getAtno();
                final int z2 = a2.getAtno();
                final MolAtom[] atoms = {a1, a2};
                return z1 == z2 && (z1 == 0 || z1 == 6) &&
                        !hasImplicitH(atoms) &&
                        !hasQueryProperties(atoms);
            }
        }
        return false;
    }

    private static boolean hasQueryProperties(MolAtom[] atoms) {
        for (MolAtom atom : atoms) {
            if (atom.hasQProps()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasImplicitH(MolAtom[] atoms) {
        for (MolAtom atom : atoms) {
            if (atom.getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Accepts only graphs of at least three atoms in which every connection-table row has exactly
     * two neighbours. It then walks from atom 0, always stepping to the first unvisited neighbour.
     * Two separate triangles (n=6) leave three atoms unvisited, so the result is false.
     */
    public boolean isRing(MoleculeGraph molecule) {
        int[][] localCtab = molecule.getCtab();
        int n = localCtab.length;
        if (n < 3) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (localCtab[i].length != 2) {
                return false;
            }
        }
        int k = 0;
        boolean[] visited = new boolean[n];
        visited[0] = true;
        for (int i = 1; i < n; i++) {
            // If k has no unvisited neighbour, k stays put and the remaining outer iterations
            // change nothing.
            for (int j = 0; j < 2; j++) {
                int k2 = localCtab[k][j];
                if (!visited[k2]) {
                    k = k2;
                    visited[k] = true;
                    break;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (!visited[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReaction(Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            return isReaction(((RgMolecule) molecule).getRoot());
        }
        if (molecule instanceof RxnMolecule) {
            return true;
        }
        return false;
    }

    public boolean isMolecule(MoleculeGraph molecule) {
        return molecule instanceof Molecule;
    }

    /**
     * A chain of exactly four atoms.
     */
    public static boolean isChainInHand(MoleculeGraph m) {
        return isChain(m) && m.getAtomCount() == 4;
    }

    /**
     * Needs n ≥ 2 atoms and n−1 bonds, degree one at atoms 0 and n−1, and degree two at every atom
     * between them. So an unbranched chain numbered out of order fails. Molecules with S-groups or
     * a recorded input format are also rejected.
     */
    public static boolean isChain(MoleculeGraph m) {
        int n = m.getAtomCount();
        if (n >= 2 && m.getBondCount() == n - 1) {
            if (m.getAtom(0).getBondCount() != 1) {
                return false;
            }
            if (m.getAtom(n - 1).getBondCount() != 1) {
                return false;
            }
            for (int i = 1; i < n - 1; i++) {
                if (m.getAtom(i).getBondCount() != 2) {
                    return false;
                }
            }
            if (m instanceof Molecule) {
                Molecule mol = (Molecule) m;
                if (mol.getSgroupCount() != 0) {
                    return false;
                }
                if (mol.getInputFormat() != null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
