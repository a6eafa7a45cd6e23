package beldetia.calculations.cip;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is created to perform a mapping between a hydrogen expanded molecule
 * and it's cloned state to the original molecule if it exists
 */
public class CloneStateMapper {
    private MoleculeGraph clonedGraph;
    private Map<MolAtom, MolAtom> atomMap;

    /**
     * Creates a mapping between cloned atoms and current structures atoms
     *
     * @param mol current molecule object
     */
    CloneStateMapper(MoleculeGraph mol) {
        atomMap = new HashMap<>();
        // The clone is taken before mapping so both graphs have the same atom order, which
        // createMapping relies on by pairing atoms by array position.
        clonedGraph = mol.clone();
        createMapping(mol, clonedGraph);
    }

    /**
     * Walks both graphs in parallel by index; superatom s-group atoms are not mapped themselves,
     * their inner s-group graphs are mapped recursively instead.
     */
    private void createMapping(MoleculeGraph graph, MoleculeGraph clonedGraph) {
        MolAtom[] atoms = graph.getAtomArray();
        MolAtom[] clonedAtoms = clonedGraph.getAtomArray();

        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            MolAtom clonedAtom = clonedAtoms[i];

            if (atom instanceof SgroupAtom) {
                SuperatomSgroup sgroup = ((SgroupAtom) atom).getSgroup();
                // Assumes the clone keeps the same atom type at each position, otherwise this cast
                // fails.
                SuperatomSgroup clonedSgroup = ((SgroupAtom) clonedAtom).getSgroup();
                createMapping(sgroup.getSgroupGraph(), clonedSgroup.getSgroupGraph());
            } else {
                // Keys are the cloned atoms so lookups from the clone side resolve back to the
                // original molecule.
                atomMap.put(clonedAtom, atom);
            }
        }
    }

    private MolAtom getOriginal(MolAtom cloned) {
        // Returns null for atoms not in the map, such as s-group atoms or atoms added to the clone
        // after construction.
        return atomMap.get(cloned);
    }

    /**
     * get the mapped atom for the cloned hydrogen expanded molecule
     *
     * @param expandedIndex index of the atom in the cloned hydrogen expanded molecule
     * @return mapped atom
     */
    public MolAtom getOriginal(int expandedIndex) {
        MolAtom clonedAtom = clonedGraph.getAtom(expandedIndex);
        return getOriginal(clonedAtom);
    }

    /**
     * get the mapped atoms for the cloned hydrogen expanded molecule
     *
     * @param expandedIndices indexes of the atoms in the cloned hydrogen expanded molecule
     * @return mapped atoms
     */
    public MolAtom[] getOriginals(int[] expandedIndices) {
        MolAtom[] atoms = new MolAtom[expandedIndices.length];
        int i = 0;

        // Output keeps the order of the given indices; unmapped entries stay null.
        for (int expandedIndex : expandedIndices) {
            atoms[i++] = getOriginal(expandedIndex);
        }
        return atoms;
    }

    /**
     * Get the full cloned structure
     *
     * @return cloned structure
     */
    MoleculeGraph getClone() {
        return clonedGraph;
    }
}
