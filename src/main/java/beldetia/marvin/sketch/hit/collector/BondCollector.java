/*
 * Builds one bond hit target for each bond of the document's main molecule graph. It hands every
 * target the painter transformations given by the caller.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects all bond hit targets from the supplied document.
 */
public class BondCollector implements TargetCollector {

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        final List<Hitable> result = new ArrayList<>();
        // Targets follow bond array order, so list index i belongs to bond i. A molecule without
        // bonds gives an empty list.
        for (MolBond bond : doc.getMainMoleculeGraph().getBondArray()) {
            result.add(ChemicalTargets.bondTarget(bond, transformations));
        }
        // Each call returns a fresh list that the caller may change.
        return result;
    }

}
