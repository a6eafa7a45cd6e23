package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects those atoms of the very moleculeGraph for which there is at least one free attachment point.
 */
public class AttachmentpointsAtomCollector {

    private final MoleculeGraph moleculeGraph;

    /**
     * Instantiates the atom collector with a moleculeGraph
     * @param molecule the moleculeGraph to be get the atoms from
     */
    public AttachmentpointsAtomCollector(MoleculeGraph molecule) {
        moleculeGraph = molecule;
    }

    /**
     * Gets atoms from the moleculeGraph which have at least one free attachment point
     * @return the map with this atoms as a key and with their free attachment point list in value
     */
    public Map<MolAtom, List<Integer>> getAtoms() {
        // Only atoms with at least one free attachment point become keys; atoms with an empty list
        // are left out, so an atom-free graph gives an empty map.
        Map<MolAtom, List<Integer>> subjectAtoms = new HashMap<>();

        MolAtom[] atoms = moleculeGraph.getAtomArray();

        // HashMap keys follow MolAtom identity or equality, and iteration order of the result is
        // not the atom order of the graph.
        for (MolAtom atom : atoms) {

            List<Integer> attachmentPoints = SgroupUtilShadow.getFreeAttachmentPoints(atom);

            boolean hasAttachmentPoints = !attachmentPoints.isEmpty();

            if (hasAttachmentPoints) {
                subjectAtoms.put(atom, attachmentPoints);
            }
        }

        return subjectAtoms;
    }
}
