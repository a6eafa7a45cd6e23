/*
 * Builds one atom hit target for each atom of the document's main molecule graph. It hands every
 * target the painter transformations given by the caller.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects all atom hit targets from the supplied document.
 */
class AtomCollector implements TargetCollector {

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        final List<Hitable> result = new ArrayList<>();
        // Targets are added in atom array order, so list index i belongs to atom i. An empty graph
        // gives an empty list.
        for (MolAtom atom : doc.getMainMoleculeGraph().getAtomArray()) {
            result.add(ChemicalTargets.atomTarget(atom, transformations));
        }
        // A new list is built on every call, so it reflects the document at call time and the
        // caller may change it freely.
        return result;
    }

}
