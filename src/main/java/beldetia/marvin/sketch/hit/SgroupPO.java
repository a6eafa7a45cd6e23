/*
 * Wraps an Sgroup as a pointed object and paints its hover feedback. paintMarker outlines a circle
 * on each atom while growing the atoms' screen-space bounding box, writes a text hint beside the
 * box for data groups with data lines and for superatom or amino-acid groups, then pads the box
 * and paints a bracket around it. Equality and hashing follow the wrapped group.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * S group context class
 */
public class SgroupPO extends PointedObject {

    private Sgroup sgroup;

    /**
     * Public and mutable, false until a caller sets it.
     */
    public boolean isDataLabelPointed = false;

    /**
     * Constructor
     *
     * @param sg the Sgroup object
     */
    public SgroupPO(Sgroup sg) {
        this.sgroup = sg;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    @Override
    public Sgroup getContainedObject() {
        return sgroup;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }

    @Override
    public void paintMarker(Graphics2D baseGraphics, MolPainterCommon common, MolPainterTransformations trans, MDocument currentDoc) {

        // An empty group returns before any graphics copy is made, so nothing is drawn.
        if (sgroup.isEmpty()) {
            return;
        }
        // A copy of the graphics keeps the stroke and hint colour set here from leaking to the
        // caller.
        final Graphics2D g = (Graphics2D) baseGraphics.create();
        final float lineWidth = (float) (0.10266666666666667 * trans.getTransformScale());
        g.setStroke(new BasicStroke(lineWidth));

        // Both corners start unset and take the first atom's point; after that each coordinate
        // widens on its own, so the corners bound all atoms rather than being atom positions.
        Point2D bottomRightAtom = null;
        Point2D topLeftAtom = null;


        for (MolAtom atom : sgroup.getAtomArray()) {
            // At scale 30 the atom circle radius is 0.308 * 30 = 9.24 pixels.
            final double r = 0.308 * trans.getTransformScale();
            final Point2D point = trans.transform(atom.getLocation());
            if (bottomRightAtom == null) {
                bottomRightAtom = point;
                topLeftAtom = point;
            }
            // Example: atoms at screen (10,40) then (30,20) give topLeft (10,20) and bottomRight
            // (30,40), since in AWT screen space y grows downward.
            if (bottomRightAtom.getX() < point.getX()) {
                bottomRightAtom = new Point2D.Double(point.getX(), bottomRightAtom.getY());
            }
            if (topLeftAtom.getX() > point.getX()) {
                topLeftAtom = new Point2D.Double(point.getX(), topLeftAtom.getY());
            }

            if (bottomRightAtom.getY() < point.getY()) {
                bottomRightAtom = new Point2D.Double(bottomRightAtom.getX(), point.getY());
            }
            if (topLeftAtom.getY() > point.getY()) {
                topLeftAtom = new Point2D.Double(topLeftAtom.getX(), point.getY());
            }


            // Atoms are outlined, not filled, using the scaled stroke and the colour the copy
            // inherited.
            g.draw(new Ellipse2D.Double(point.getX() - r, point.getY() - r, 2 * r, 2 * r));
        }


        // The hint colour is set only after the circles, so it applies to the text and bracket but
        // not to the atom outlines.
        g.setColor(HighlightDisplayConstants.HIT_HINT_COLOR);
        FontSettings font = common.getFontSettingsFor(trans.getTransformScale(), g);
        g.setFont(font.getFont());

        // The scale is truncated to whole pixels for the offsets below; a scale of 30.7 gives 30.
        int integerScale = (int) trans.getTransformScale();

        // Only data groups holding at least one data line show "fieldName=data"; the casts happen
        // only after the type check passes.
        if (sgroup.getSgroupType() == SgroupType.DATA && ((DataSgroup) sgroup).getDataLineCount() > 0) {
            String text = ((DataSgroup) sgroup).getFieldName();
            text += "=";
            text += ((DataSgroup) sgroup).getData();
            // Text starts 1.1 scale units right of and one unit below the bottom-right corner; at
            // scale 30 that is 33 and 30 pixels.
            g.drawString(text, (int) (bottomRightAtom.getX() + integerScale * 1.1), (int) (bottomRightAtom.getY() + integerScale));
        } else if ((sgroup.getSgroupType() == SgroupType.SUPERATOM || sgroup.getSgroupType() == SgroupType.AMINOACID)) {
            // Superatom and amino-acid groups show the superatom's symbol at the same offset; any
            // other type gets no text.
            String sym = ((SuperatomSgroup) sgroup).getSuperAtom().getAtomSymbol(0, 0, null, null);
            g.drawString(sym, (int) (bottomRightAtom.getX() + integerScale * 1.1), (int) (bottomRightAtom.getY() + integerScale));

        }

        // The box is padded by one truncated scale unit on each side, then both corners go back to
        // model coordinates through invTransform, because the bracket is built from MPoints.
        topLeftAtom = new Point2D.Double(topLeftAtom.getX() - integerScale, topLeftAtom.getY() - integerScale);
        bottomRightAtom = new Point2D.Double(bottomRightAtom.getX() + integerScale, bottomRightAtom.getY() + integerScale);
        MBracket br = new MBracket(new MPoint(trans.invTransform(topLeftAtom)), new MPoint(trans.invTransform(bottomRightAtom)),
                HighlightDisplayConstants.HIT_HINT_COLOR);
        br.setType(1);

        // The bracket is painted through the MObject painting path, using the current document,
        // scale and transformation.
        MObjectPainter painter = new MObjectPainter();
        painter.paint(g, currentDoc, new PaintSettings(trans.getTransformScale()), common, trans, br, false);
        // Only the copy is released; baseGraphics keeps its original state.
        g.dispose();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SgroupPO sgroupPO = (SgroupPO) o;

        // Equality follows the wrapped group, so two wrappers of the same group match as map or
        // set keys.
        return sgroup != null ? sgroup.equals(sgroupPO.sgroup) : sgroupPO.sgroup == null;

    }

    @Override
    public int hashCode() {
        return sgroup != null ? sgroup.hashCode() : 0;
    }
}
