package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;

/**
 * Paints one kind of document object (text box, arrow, bracket ...).
 */
interface Painter {

    /** @return whether this painter paints the object */
    boolean accept(MObject object);

    /**
     * The shown painters cast the object without checking, so call this only after accept returned
     * true.
     */
    void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common,
            MolPainterTransformations transformations, MObject object, boolean lonePairsArePainted);
}
