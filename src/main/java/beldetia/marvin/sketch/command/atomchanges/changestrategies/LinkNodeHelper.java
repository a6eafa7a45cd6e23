/*
 * Finds an atom in a graph that is bound to every other atom of that graph. Candidates are scanned
 * in index order and the first match is returned, or null when none qualifies. A one-atom graph
 * returns that atom.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class LinkNodeHelper {

    public static MolAtom getCentralAtom(final MoleculeGraph molGraph) {
        for (int i = 0; i < molGraph.getAtomCount(); i++) {
            final MolAtom centralAtomCandidate = molGraph.getAtom(i);
            boolean iscentralAtom = true;
            for (int i1 = 0; i1 < molGraph.getAtomCount(); i1++) {
                final MolAtom atom = molGraph.getAtom(i1);
                // A single unbound atom rules out the candidate.
                if (atom != centralAtomCandidate && !atom.isBoundTo(centralAtomCandidate)) {
                    iscentralAtom = false;
                    break;
                }
            }
            if (iscentralAtom) {
                return centralAtomCandidate;
            }
        }
        return null;
    }
}
