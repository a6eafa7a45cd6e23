package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;

import java.util.Collection;

/**
 * Interface class target collector
 */
public interface TargetCollector {

   /**
    * Collect targets from {@link MDocument}
    *
    * @param doc document
    * @param trans transformation to coordinate system
    * @return collction of {@link Hitable} objects
    */
   Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations trans);
}
