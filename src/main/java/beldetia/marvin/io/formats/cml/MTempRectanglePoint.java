package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MRectanglePoint;

/**
 * Stands for a point of a rectangle that is not read yet; replaced by a sticky rectangle point
 * when all objects are read.
 */
class MTempRectanglePoint extends MRectanglePoint {

    private static final long serialVersionUID = 1L;

    /** Id of the rectangle. */
    final String rectRef;

    MTempRectanglePoint(int pos, String rectRef) {
        // Only pos and rectRef are known here; the rectangle is found when all objects are read.
        super(null, pos, 0, 0, 0);
        this.rectRef = rectRef;
    }
}
