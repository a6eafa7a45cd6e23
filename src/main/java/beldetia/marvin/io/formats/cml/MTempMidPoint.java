package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MMidPoint;

/**
 * Stands for a mid point of a polyline that is not read yet; replaced by a sticky mid point
 * when all objects are read.
 */
class MTempMidPoint extends MMidPoint {

    private static final long serialVersionUID = 1L;

    /** Id of the polyline. */
    final String lineRef;

    MTempMidPoint(int pos, String lineRef) {
        // Only pos and lineRef are known here; the polyline is found when all objects are read.
        super(null, pos, 0, 0, 0);
        this.lineRef = lineRef;
    }
}
