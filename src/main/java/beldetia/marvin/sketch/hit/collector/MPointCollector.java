/*
 * Builds one hit target for every point reference of every MObject in the document. For example,
 * an object with three point references adds three targets, and an object with none adds nothing.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.util.ArrayList;
import java.util.Collection;

public class MPointCollector implements TargetCollector {

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        Collection<Hitable> result = new ArrayList<>();
        for (MObject obj:doc.getAllObjects()	) {
            // Points are gathered object by object from index 0 upward, so each object's targets
            // sit next to each other in the result.
            for (int i = 0; i < obj.getPointRefCount(); i++) {
                MPoint p = obj.getPointRef(i, null);
                result.add(ChemicalTargets.mPointTarget(p, transformations));
            }
        }
        return result;
    }

}
