/*
 * Wraps a NoStructure as a pointed object for hit feedback. It returns the wrapped structure,
 * reports no MPoint position, paints a filled disc at the structure's screen location, and
 * compares by the wrapped structure.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.NoStructure;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * HitContext class for {#link NoStructure}
 * 
 */
public class NoStructurePO extends PointedObject {

    /**
     * May be null as far as equals and hashCode are concerned, but paintMarker reads its location,
     * so painting needs a non-null structure.
     */
    private NoStructure structure;

    /**
     * Constructor
     * 
     * @param structure NoStructure
     */
    public NoStructurePO(NoStructure structure) {
        this.structure = structure;
    }

    /**
     * Get contained NoStructure
     */
    @Override
    public NoStructure getContainedObject() {
        return structure;
    }

    /**
     * The MPointer is always null
     */
    @Override
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }

    /**
     * Paint marker around NoStructure
     * @param g graphics
     * @param common
     * @param trans
     * @param doc
     */
    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations trans, MDocument doc) {
        // The radius grows linearly with the view scale; at scale 30 it is 3.08 / 6 * 30 = 15.4
        // pixels.
        double screenRadius = 3.08 / 6 * trans.getTransformScale();
        // Model coordinates are mapped to the screen so the disc is centred where the structure is
        // displayed.
        Point2D center = trans.transform(structure.getLocation());
        // The bounding box starts one radius up and left of the centre and is two radii wide,
        // giving a circle filled in whatever colour the caller set on g.
        g.fill(new Ellipse2D.Double(center.getX() - screenRadius, center.getY() - screenRadius,
                screenRadius * 2, screenRadius * 2));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NoStructurePO that = (NoStructurePO) o;

        // Equality follows the wrapped structure, so two wrappers of the same structure match as
        // map or set keys.
        return structure != null ? structure.equals(that.structure) : that.structure == null;

    }

    @Override
    public int hashCode() {
        return structure != null ? structure.hashCode() : 0;
    }
}
