package beldetia.markush;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Data of the parts of Markush structures that the property calculators read.
 */
public class MarkushDataProvider {

    /** Whether an atom is a hydrogen: surely, surely not, or depending on the choice (R-atom). */
    public enum IsHAtom {
        YES,
        NO,
        MAYBE
    }

    /**
     * Weak keys let a part's map go once the part itself is no longer referenced.
     */
    private static final Map<MoleculeGraph, int[]> INDEX_MAPS = new WeakHashMap<MoleculeGraph, int[]>();

    private MarkushDataProvider() {
    }

    /**
     * Synchronized, because the static map is shared by every caller and thread.
     */
    static synchronized void setAtomIndexMap(MoleculeGraph part, int[] map) {
        INDEX_MAPS.put(part, map);
    }

    /**
     * @param part a part made by {@link AdditivePropertyAssembler} (or any molecule)
     * @return the graph union index of the Markush structure of each atom of the part (the
     *         part's own indexes for a molecule that is not a part)
     */
    public static synchronized int[] getAtomIndexMap(MoleculeGraph part) {
        int[] map = INDEX_MAPS.get(part);
        // A graph never registered gets a new identity map each call: atom i maps to i.
        if (map == null) {
            map = new int[part.getAtomCount()];
            for (int i = 0; i < map.length; i++) {
                map[i] = i;
            }
        }
        return map;
    }

    /**
     * @param atom an atom
     * @return YES for hydrogen, MAYBE for an R-atom or an atom list holding hydrogen, else NO
     */
    public static IsHAtom isHAtom(MolAtom atom) {
        int z = atom.getAtno();
        // Atomic number 1 is hydrogen.
        if (z == 1) {
            return IsHAtom.YES;
        }
        if (z == MolAtom.RGROUP) {
            return IsHAtom.MAYBE;
        }
        // A list atom may have no list; one that includes hydrogen is only possibly a hydrogen.
        if (z == MolAtom.LIST && atom.getList() != null) {
            for (int e : atom.getList()) {
                if (e == 1) {
                    return IsHAtom.MAYBE;
                }
            }
        }
        return IsHAtom.NO;
    }
}
