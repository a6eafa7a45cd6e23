package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphics.mobject.highlight.MObjectHighlighter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Graphics2D;

/**
 * Hit context class for MObject types
 */
public class MObjectPO extends PointedObject {

    private transient MObject object;

    /**
     * Constructor.
     *
     * @param object MObject
     */
    public MObjectPO(MObject object) {
        // Fails fast so equals and hashCode always see a non-null object, unlike the other pointed
        // object types.
        if (object == null) {
            throw new NullPointerException("MObjectPO cannot be constructed with a null MObject");
        }
        this.object = object;
    }

    /**
     * Get contained {@link MObject} object
     * @return the MObject
     */
    @Override
    public MObject getContainedObject() {
        return object;
    }

    /**
     * Get MPoint object
     * @return the contained object if it is an MPoint, otherwise null
     */
    @Override
    public MPoint getContainedObjectMPointerPos() {
        // Only MPoint objects have a pointer position; any other MObject gives null.
        return (object instanceof MPoint)? (MPoint) object : null;
    }

    /**
     * Get contained object
     * @return MObject
     */
    public MObject getMObject(){
        return object;
    }

    /**
     * Paint hit marker
     * 
     * @param g Graphics2D g graphics
     * @param common
     * @param trans
     * @param doc
     */
    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations trans, MDocument doc) {
        // A new highlighter is made per paint call; objects it does not accept get no marker at
        // all.
        MObjectHighlighter marker = new MObjectHighlighter();
        if (marker.accept(this.object)) {
            marker.paintHighlightFeedback(g, trans, this.object, doc);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MObjectPO that = (MObjectPO) o;

        // Equality follows the wrapped MObject, so two wrappers of the same object compare equal.
        return object != null ? object.equals(that.object) : that.object == null;

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing only the wrapped object.
        return object != null ? object.hashCode() : 0;
    }
}
