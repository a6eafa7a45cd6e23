/*
 * Holds the measurements for one attachment point box. AttachmentPointPainter.getPainterParameters
 * builds it, and the painter reads it back when drawing the box and its number. All fields are
 * final; toString prints every one of them.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.paint;

/**
 * Parameters for painting one attachment point box by {@link AttachmentPointPainter}
 */
class AttachmentPointPainterParameters {
    /**
     * Anchor coordinates of the box before the offsets are subtracted.
     */
    private final double labelXCoord;
    private final double labelYCoord;
    /**
     * Half the width and half the height of a one-digit cell; subtracted from the anchor to get
     * the box's top-left corner.
     */
    private final double offsetX;
    private final double offsetY;
    /**
     * Measured bounds of attachPointText; the box is this width plus 2 wide and this height tall.
     */
    private final double attachmentPointTextWidth;
    private final double attachmentPointTextHeight;
    /**
     * Decimal text of the attachment point number, drawn inside the box.
     */
    private final String attachPointText;

    AttachmentPointPainterParameters(double labelXCoord, double labelYCoord, double offsetX, double offsetY,
                                     double attachmentPointTextWidth, double attachmentPointTextHeight,
                                     String attachPointText) {
        this.labelXCoord = labelXCoord;
        this.labelYCoord = labelYCoord;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.attachmentPointTextWidth = attachmentPointTextWidth;
        this.attachmentPointTextHeight = attachmentPointTextHeight;
        this.attachPointText = attachPointText;
    }

    double getLabelXCoord() {
        return labelXCoord;
    }

    double getLabelYCoord() {
        return labelYCoord;
    }

    double getOffsetX() {
        return offsetX;
    }

    double getOffsetY() {
        return offsetY;
    }

    double getAttachmentPointTextWidth() {
        return attachmentPointTextWidth;
    }

    double getAttachmentPointTextHeight() {
        return attachmentPointTextHeight;
    }

    String getAttachPointText() {
        return attachPointText;
    }

    @Override
    public String toString() {
        return "AttachmentPointPainterParameters{" +
                "labelXCoord=" + labelXCoord +
                ", labelYCoord=" + labelYCoord +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                ", attachmentPointTextWidth=" + attachmentPointTextWidth +
                ", attachmentPointTextHeight=" + attachmentPointTextHeight +
                ", attachPointText='" + attachPointText + '\'' +
                '}';
    }
}
