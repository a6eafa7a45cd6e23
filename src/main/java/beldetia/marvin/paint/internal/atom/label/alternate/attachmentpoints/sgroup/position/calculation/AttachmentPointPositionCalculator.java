/*
 * Computes where the number of an S-group attachment point is drawn next to an atom, starting from
 * the atom's transformed location and the bond direction weights held by the base class. The x
 * offset is the x weight. The y offset is the y weight, and when the atom shows a label it is
 * pushed above or below the label area depending on the quadrant of the direction.
 * setAtomAndCalculateBondWeights must run first, as the precondition checks demand. The direction
 * queries split directions into right (x weight zero or more) and left (negative x weight).
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.Quadrants;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentPointContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;

import com.google.common.base.Preconditions;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * handles the position of attachment point numbering
 * for position calculation it uses the in alignment with angle of bond and atom area boundary length is plus cell length
 */
public class AttachmentPointPositionCalculator extends PositionCalculator {
    /**
     * Single character whose rendered bounds in the normal font give the height of one text row,
     * used when stepping past a label.
     */
    private static final String DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH = "1";
    /**
     * Atom areas no larger than this in height or width count as having no visible label, so no
     * label offset is applied.
     */
    private static final int ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL = 2;
    /**
     * Kept in its specific type so the atom area, font settings and transform it supplies can be
     * read.
     */
    private SGroupAttachmentPointContext context;

    public AttachmentPointPositionCalculator(SGroupAttachmentPointContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public double getAngle() {
        return 0;
    }

    @Override
    public Point2D getPosition() {
        LabelingSubject atom = getAtom();
        double[] bondWeights = getBondWeights();
        // Both values come from the base class and are null until setAtomAndCalculateBondWeights
        // has run; Guava's checks then throw a NullPointerException carrying that hint.
        Preconditions.checkNotNull(atom, "atom must be not null! You have to call setAtomAndCalculateBondWeights first!");
        Preconditions.checkNotNull(bondWeights, "bondWeights must be not null! You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        DPoint3 atomPoint = getAtomPoint(atom);

        double offsetX = directionX;
        double offsetY = directionY;

        Area atomArea = this.context.getAtomArea();
        Rectangle atomAreaBounds = atomArea.getBounds();

        double atomAreaHeight = atomAreaBounds.getHeight();

        // Without a label the point is just the atom location shifted by the bare direction
        // weights.
        if (hasLabel(atomAreaBounds)) {
            Quadrants quadrant = getQuadrant(directionX, directionY);
            Rectangle cellBounds = getCellBounds();

            // Screen y grows downward, so subtracting the y weight gives the point's y in screen
            // space.
            double attachmentPointY = atomPoint.y - directionY;
            Point atomAreaTopLeftCorner = atomAreaBounds.getLocation();

            double cellHeight = cellBounds.getHeight();
            double halfOfaCellHeight = cellBounds.getHeight() / 2;

            // distance from atomarea bound
            double offset = attachmentPointY - atomAreaTopLeftCorner.getY();

            // offset ends as the distance from the point to the bottom of the area plus half a
            // row, e.g. area height 20 with top at y 90, atom at y 100, y weight 2 and row height
            // 10 give 98 - 90 = 8, then 20 - 8 = 12, then 12 + 5 = 17.
            double offsetOffset = atomAreaHeight - offset;
            offset = offsetOffset + halfOfaCellHeight;

            // Upward directions raise the point by the area left above it plus one row: offsetY =
            // 2 + 20 - 17 + 10 = 15, so y = 85. Downward directions lower it by offset: a y weight
            // of -2 gives offset 13, offsetY = -15, y = 115.
            if (Quadrants.I.equals(quadrant)) {
                offsetY += atomAreaHeight - offset + cellHeight;
            } else if (Quadrants.II.equals(quadrant)) {
                offsetY += atomAreaHeight - offset + cellHeight;
            } else if (Quadrants.III.equals(quadrant)) {
                offsetY -= offset;
            } else if (Quadrants.IV.equals(quadrant)) {
                offsetY -= offset;
            }
        }

        double x = atomPoint.x + offsetX;
        // offsetY is subtracted because positive means up while screen y grows downward.
        double y = atomPoint.y - offsetY;

        return new Point2D.Double(x, y);
    }

    @Override
    public Area getPositionedArea() {
        throw new UnsupportedOperationException("unused method");
    }

    private boolean hasLabel(Rectangle atomAreaBounds) {
        double atomAreaHeight = atomAreaBounds.getHeight();
        double atomAreaWidth = atomAreaBounds.getWidth();

        boolean biggerThanTheDefault = atomAreaHeight > ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL;
        boolean widerThanTheDefault = atomAreaWidth > ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL;

        return biggerThanTheDefault && widerThanTheDefault;
    }

    /**
     * Builds a new DPoint3 from the atom location and maps it through the context transform into
     * drawing coordinates.
     */
    private DPoint3 getAtomPoint(LabelingSubject atom) {
        DPoint3 location = new DPoint3(atom.getLocation());
        this.context.getTransform().transform(location);
        return location;
    }

    /**
     * Only the height of these bounds is used, as one row.
     */
    private Rectangle getCellBounds() {
        FontSettings fontSettings = this.context.getFontSettings();
        Rectangle2D textBounds = fontSettings.getBounds(DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH, FontType.Normal);
        return textBounds.getBounds();
    }

    public boolean isRightDirection() {
        double[] bondWeights = getBondWeights();
        Preconditions.checkNotNull(bondWeights, "bondWeights must be not null! You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];

        Quadrants quadrant = getQuadrant(directionX, directionY);
        return quadrant.equals(Quadrants.I) || quadrant.equals(Quadrants.IV);
    }

    /**
     * True for quadrants II and III, i.e. a negative x weight, so for weights that are not NaN
     * exactly one of this and isRightDirection holds.
     */
    public boolean isLeftDirection() {
        double[] bondWeights = getBondWeights();
        Preconditions.checkNotNull(bondWeights, "bondWeights must be not null!  You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];

        Quadrants quadrant = getQuadrant(directionX, directionY);
        return quadrant.equals(Quadrants.II) || quadrant.equals(Quadrants.III);
    }

    private Quadrants getQuadrant(double directionX, double directionY) {
        boolean XandYAreNegative = directionX < 0 && directionY < 0;
        boolean XandYArePositive = directionX >= 0 && directionY >= 0;
        boolean YPositiveXNegative = directionX < 0 && directionY >= 0;
        boolean YNegativeXPositive = directionX >= 0 && directionY < 0;

        if (XandYAreNegative) {
            return Quadrants.III;
        } else if (XandYArePositive) {
            return Quadrants.I;
        } else if (YPositiveXNegative) {
            return Quadrants.II;
        } else if (YNegativeXPositive) {
            return Quadrants.IV;
        }
        // Reached only when a weight is NaN, since every comparison with NaN is false.
        throw new IllegalArgumentException(String.format("There is no available Quadrant for %s;%s", directionX, directionY));
    }
}
