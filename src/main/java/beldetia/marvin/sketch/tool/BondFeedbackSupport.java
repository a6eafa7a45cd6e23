/*
 * Lets a caller fetch a feedback bond and pass in the pointed object for checking.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MolBond;

public interface BondFeedbackSupport {
    MolBond getBondFeedback();
    void checkPointedObject(final PointedObject po);
}
