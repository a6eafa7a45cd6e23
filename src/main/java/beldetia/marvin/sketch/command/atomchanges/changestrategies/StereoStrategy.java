/*
 * Sets an atom's chirality through the molecule graph. applyAction skips a null atom or a zero
 * value. Otherwise it ungroups the atom via specificAction, then returns what setChirality reports
 * for the atom's index in the graph.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Class for atom stereo setting.
 */
public class StereoStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean applyAction(final MolAtom atom, final int value, final EditorContext context, final MoleculeGraph molGraph) {
        if (atom != null && value != 0) {
            // The result of specificAction is ignored; whether anything changed is judged by
            // setChirality alone.
            specificAction(atom, value, context);
            return molGraph.setChirality(molGraph.indexOf(atom), value);
        }
        return false;
    }

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
        return true;
    }
}
