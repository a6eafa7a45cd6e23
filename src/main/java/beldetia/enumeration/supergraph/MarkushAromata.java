package beldetia.enumeration.supergraph;

import beldetia.enumeration.AromUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Aromatization of Markush structures. The structure is aromatized (general method); a ring that
 * did not become aromatic but holds a variable part (an R-atom, an atom list, an any atom or a
 * query bond), so that some of the structures it stands for may be aromatic, is ambiguous: its
 * atoms get the marker of its ring system (fused ambiguous rings form one system).
 */
public class MarkushAromata {

    /**
     * @param mol the structure, aromatized and marked in place
     * @return the atom indexes of each ambiguous aromatic ring system
     */
    public int[][] aromatize(Molecule mol) {
        // Aromatize first: a ring that the general method makes aromatic is not ambiguous and is
        // skipped below.
        mol.aromatize(Molecule.AROM_GENERAL);
        // For an R-group structure, only the rings of the root are checked and marked.
        Molecule g = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        // Old markers are cleared first because marker numbers restart at 0 on each call and must
        // not mix with earlier ones.
        AromUtil.clearAmbigAromRingMarkers(g);
        List<BitSet> systems = new ArrayList<BitSet>();
        for (int[] ring : g.getSSSR()) {
            if (isAromatic(g, ring) || !hasVariablePart(g, ring)) {
                continue;
            }
            BitSet atoms = new BitSet();
            for (int a : ring) {
                atoms.set(a);
            }
            // Every system sharing an atom with this ring is merged into it. Going backwards keeps
            // unvisited indexes valid while removing. With rings A and C apart and a ring B
            // touching both, A and C are first two systems, and B then makes them one.
            for (int i = systems.size() - 1; i >= 0; i--) {
                if (systems.get(i).intersects(atoms)) {
                    atoms.or(systems.remove(i));
                }
            }
            systems.add(atoms);
        }
        int[][] result = new int[systems.size()][];
        for (int s = 0; s < result.length; s++) {
            // BitSet.stream gives the atom indexes in ascending order.
            result[s] = systems.get(s).stream().toArray();
            for (int a : result[s]) {
                // The marker of a system is its index in the returned array.
                AromUtil.addMarker(g.getAtom(a), s);
            }
        }
        return result;
    }

    private static boolean isAromatic(Molecule g, int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            MolBond b = g.getAtom(ring[i]).getBondTo(g.getAtom(ring[(i + 1) % ring.length]));
            // A missing bond counts as not aromatic.
            if (b == null || b.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasVariablePart(Molecule g, int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            MolAtom a = g.getAtom(ring[i]);
            // Atomic numbers from MolAtom.LIST upward count as variable atoms.
            if (a.getAtno() >= MolAtom.LIST) {
                return true;
            }
            MolBond b = a.getBondTo(g.getAtom(ring[(i + 1) % ring.length]));
            // A missing bond is taken as single, which is never variable.
            int t = b == null ? MolBond.SINGLE : b.getType();
            // Any bonds and the query bond types from SINGLE_OR_DOUBLE to DOUBLE_OR_AROMATIC count
            // as variable; this relies on those type constants lying in one range.
            if (t == MolBond.ANY || t >= MolBond.SINGLE_OR_DOUBLE && t <= MolBond.DOUBLE_OR_AROMATIC) {
                return true;
            }
        }
        return false;
    }
}
