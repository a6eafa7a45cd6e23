/*
 * Paints the free attachment point numbers of an S-group atom as a row of green boxes, each
 * holding one number in the label color. paintTo sets the atom on the position calculator and
 * takes its anchor point. It then lays the boxes out to the right in list order, or to the left
 * starting from the last entry, moving x by each text width plus padding. For each box, sizes are
 * measured from the context's font settings, the rectangle is registered with the label register
 * and drawn, and then the number is drawn inside it. The graphics color is saved before painting
 * and restored afterwards.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.paint;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentPointContext;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation.AttachmentPointPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AttachmentPointPainter extends AtomLabelPainter {
    /**
     * Divisors used by getYCorrugation and getXCorrugation to shift the number inside its box.
     */
    static final int MAGIC_NUMBER_ADJUST_Y_POSITION = 6;
    static final int MAGIC_NUMBER_ADJUST_X_POSITION = 10;
    /**
     * A single digit whose measured bounds give the cell size; half of that cell offsets every box
     * from its anchor point.
     */
    private static final String DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH = "2";
    private static final Color ATTACHMENT_BOX_COLOR_GREEN = new Color(0, 204, 51);
    /**
     * Space added after each box when stepping along the row; half of it widens the box itself, so
     * neighbouring boxes are 2 apart.
     */
    static final int ATTACHMENT_BOX_PADDING = 4;
    static final int HALF_OF_ATTACHMENT_POINT_BOX_PADDING = ATTACHMENT_BOX_PADDING / 2;

    private final SGroupAttachmentPointContext context;
    private final AttachmentPointPositionCalculator positionCalculator;

    public AttachmentPointPainter(GlobalPainterContext painterContext, SGroupAttachmentPointContext context,
                                  AttachmentPointPositionCalculator positionCalculator) {
        super(painterContext);
        this.context = context;
        this.positionCalculator = positionCalculator;
    }

    @Override
    public void paintTo(LabelingSubject atom) {
        Preconditions.checkNotNull(atom, "atom must be not null!");

        Color oldColor = context.getGraphics().getColor();

        // Sets the atom on the shared calculator so that the position and direction queries below
        // refer to this atom.
        positionCalculator.setAtomAndCalculateBondWeights(atom);

        Point2D attachmentPoint = positionCalculator.getPosition();

        double labelXCoord = attachmentPoint.getX();
        double labelYCoord = attachmentPoint.getY();

        // When the calculator reports neither direction, no box is drawn, but the color is still
        // restored.
        if (positionCalculator.isRightDirection()) {
            paintAttachmentPointsToTheRight(atom, labelXCoord, labelYCoord);
        } else if (positionCalculator.isLeftDirection()) {
            paintAttachmentPointsToTheLeft(atom, labelXCoord, labelYCoord);
        }

        context.getGraphics().setColor(oldColor);

    }

    void paintAttachmentPointsToTheLeft(LabelingSubject atom, double labelXCoord, double labelYCoord) {
        int lastElementIndex = context.getAttachmentPoints().size() - 1;

        // Walking from the last index while x steps leftwards keeps the numbers in list order when
        // read left to right; points [1, 2] put 2 at the anchor and 1 to its left.
        for (int i = lastElementIndex; i >= 0; i--) {
            labelXCoord = paintAttachmentPointToTheLeft(atom, labelXCoord, labelYCoord, i);
        }
    }

    double paintAttachmentPointToTheLeft(LabelingSubject atom, double labelXCoord, double labelYCoord, int i) {
        double paintedAttachmentPointPosition = paintAttachmentPointBox(atom, labelXCoord, labelYCoord, i);

        // The next x lies one text width plus the full padding to the left; x=100 with width 7
        // gives 89.
        return labelXCoord - paintedAttachmentPointPosition - ATTACHMENT_BOX_PADDING;
    }

    void paintAttachmentPointsToTheRight(LabelingSubject atom, double labelXCoord, double labelYCoord) {
        int firstElementIndex = 0;

        for (int i = firstElementIndex; i < context.getAttachmentPoints().size(); i++) {
            labelXCoord = paintAttachmentPointToTheRight(atom, labelXCoord, labelYCoord, i);
        }
    }

    double paintAttachmentPointToTheRight(LabelingSubject atom, double labelXCoord, double labelYCoord, int i) {
        double currentAttachmentPointPosition = paintAttachmentPointBox(atom, labelXCoord, labelYCoord, i);

        // For x=100 and text width 7, the box spans 9 pixels from 100 minus offsetX and the next
        // box starts at 111, leaving a gap of 2.
        return labelXCoord + currentAttachmentPointPosition + ATTACHMENT_BOX_PADDING;
    }

    double paintAttachmentPointBox(LabelingSubject atom, double labelXCoord, double labelYCoord,
                                   int i) {
        AttachmentPointPainterParameters painterParameters = getPainterParameters(labelXCoord, labelYCoord, i);

        paintAttachmentPointBox(atom, painterParameters);

        paintAttachmentPointLabel(painterParameters);

        // Returns the text width, not the box width, so the callers add the full padding
        // themselves.
        return painterParameters.getAttachmentPointTextWidth();
    }

    AttachmentPointPainterParameters getPainterParameters(double labelXCoord, double labelYCoord, int i) {
        // The offsets are half the cell of one digit, so every box's top-left corner sits half a
        // digit up and left of its x, y whatever the length of its own text.
        Rectangle cellBounds = getCellBounds();
        double offsetX = cellBounds.getWidth() / 2;
        double offsetY = cellBounds.getHeight() / 2;

        int attachPoint = context.getAttachmentPoints().get(i);
        String attachPointText = String.valueOf(attachPoint);

        FontSettings fontSettings = context.getFontSettings();
        // Box size follows the actual number text, so multi-digit points get wider boxes than the
        // one-digit cell used for the offsets.
        Rectangle2D fontSettingsBounds = fontSettings.getBounds(attachPointText, FontType.Normal);

        double attachmentPointTextWidth = fontSettingsBounds.getWidth();
        double attachmentPointTextHeight = fontSettingsBounds.getHeight();

        return new AttachmentPointPainterParameters(
                labelXCoord,
                labelYCoord,
                offsetX,
                offsetY,
                attachmentPointTextWidth,
                attachmentPointTextHeight,
                attachPointText
        );
    }

    private Rectangle getCellBounds() {
        FontSettings fontSettings = context.getFontSettings();
        Rectangle2D textBounds = fontSettings.getBounds(DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH, FontType.Normal);

        return textBounds.getBounds();
    }

    private void paintAttachmentPointLabel(AttachmentPointPainterParameters painterParameters) {
        context.getGraphics().setColor(context.getLabelColor());

        double attachmentPointTextHeight = painterParameters.getAttachmentPointTextHeight();
        double attachmentPointTextWidth = painterParameters.getAttachmentPointTextWidth();

        // drawString takes the baseline, so y moves down by five sixths of the text height (10 for
        // height 12) and x moves right by a tenth of the box width (0.9 for text width 7).
        double textYCorrugation = getYCorrugation(attachmentPointTextHeight);
        double textXCorrugation = getXCorrugation(attachmentPointTextWidth);

        // The int casts drop the fractional part, so small shifts such as 0.9 can vanish.
        int labelX = (int) (painterParameters.getLabelXCoord() - painterParameters.getOffsetX() + textXCorrugation);
        int labelY = (int) (painterParameters.getLabelYCoord() - painterParameters.getOffsetY() + textYCorrugation);

        context.getGraphics().drawString(painterParameters.getAttachPointText(), labelX, labelY);
    }

    double getXCorrugation(double attachmentPointTextWidth) {
        return (attachmentPointTextWidth + HALF_OF_ATTACHMENT_POINT_BOX_PADDING) / MAGIC_NUMBER_ADJUST_X_POSITION;
    }

    double getYCorrugation(double attachmentPointTextHeight) {
        return attachmentPointTextHeight - (attachmentPointTextHeight / MAGIC_NUMBER_ADJUST_Y_POSITION);
    }

    private void paintAttachmentPointBox(LabelingSubject atom, AttachmentPointPainterParameters painterContext) {
        context.getGraphics().setColor(ATTACHMENT_BOX_COLOR_GREEN);

        double rectXCoord = painterContext.getLabelXCoord() - painterContext.getOffsetX();
        double rectYCoord = painterContext.getLabelYCoord() - painterContext.getOffsetY();
        double rectWidth = painterContext.getAttachmentPointTextWidth() + HALF_OF_ATTACHMENT_POINT_BOX_PADDING;
        double rectHeight = painterContext.getAttachmentPointTextHeight();

        // The rectangle is registered in double precision together with the atom and the
        // transformations, while the drawn outline is cut to ints.
        registerRectangle(atom, rectXCoord, rectYCoord, rectWidth, rectHeight);

        context.getGraphics().drawRect((int) rectXCoord, (int) rectYCoord, (int) rectWidth, (int) rectHeight);
    }

    private void registerRectangle(LabelingSubject atom, double rectXCoord, double rectYCoord, double rectWidth, double rectHeight) {
        Rectangle2D.Double rectangle = new Rectangle2D.Double(
                rectXCoord, rectYCoord, rectWidth, rectHeight
        );

        // Uses the label register of the inherited painter context, not the attachment point
        // context.
        painterContext.getLabelRegister().registerRectangle(atom, rectangle, context.getTransformations());
    }

}
