/*
 * Builds one hit target per MObject in the document. Unlike the atom and bond collectors, it reads
 * the document's objects rather than its main molecule graph.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.util.ArrayList;
import java.util.Collection;

class MObjectCollector implements TargetCollector {

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        Collection<Hitable> result = new ArrayList<>();
        // Targets follow the order that getAllObjects returns, and an empty document gives an
        // empty list.
        for (MObject obj : doc.getAllObjects()) {
            result.add(ChemicalTargets.mObjectTarget(obj, transformations));
        }
        return result;
    }
}
