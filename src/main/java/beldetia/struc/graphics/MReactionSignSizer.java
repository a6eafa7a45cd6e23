package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * MReactionSignSizer is a utility class.
 * The role of this class that in case of reaction sign (actually
 * it is +) the class synchronizes the size of the text, and the alignment
 * to the property of the text box.
 * 
 * @see MReactionSign
 */
class MReactionSignSizer extends MTextBoxSizer {

    private MReactionSign plusSign;

    /**
     * Constructs MReactionSignSizer.
     *
     * @param textBox TextBox to be sized
     * @param transform the transform to be applied on the box
     * @param zoom the current zoom level in the view panel
     */
    MReactionSignSizer(MTextBox textBox, CTransform3D transform, double zoom) {
        super(textBox, transform, zoom);
        // The cast throws ClassCastException unless the box given is an MReactionSign.
        this.plusSign = (MReactionSign) textBox;
    }

    /** @see MTextBoxSizer#resizeAndWrap() */
    @Override
    void resizeAndWrap() {
        super.resizeAndWrap();
    }

    /** @see MTextBoxSizer#wrap() */
    @Override
    void wrap() {
        // The current height is set before either wrap path so that both see the text height.
        plusSign.setCurrentHeight(tbt.getHeight());
        if (plusSign.isAutoSize()) {
            wrapAutoSizeText();
        } else {
            wrapDeterminedCornersText();
        }
    }
    
    /**
     * @see MTextBoxSizer#wrapAutoSizeText
     */
    @Override
    void wrapAutoSizeText() {
        plusSign.clearLines();
        plusSign.setCurrentWidth(0.0);
        // Only the first character of the document is used as the single line.
        addLineWithPortion(0, 1);
    }
    
    /**
     * @see MTextBoxSizer#wrapDeterminedCornersText
     */
    @Override
    void wrapDeterminedCornersText() {
        this.setDeterminedTextBoxWidth();
        MTextDocument.Portion line = plusSign.getTextDocument().getPortion(0, 1);
        // An empty document adds no line, leaving the box with no lines.
        if (line.length() != 0) {
            plusSign.addLine(line);
        }
    }
    
    /**
     * Moves the corners according to the alignment and the text size, then
     * switches off automatic sizing.
     *
     * @see MTextBoxSizer#setAutoSizeCorners()
     */
    @Override
    void setAutoSizeCorners() {
        CTransform3D inv = new CTransform3D(this.transform);
        // The inverse maps the corner, which is computed in view space, back to model coordinates.
        inv.invert();
        setCornersForReactionSign(width, height, inv);
        // Auto-size is switched off before the base call runs, so later wraps take the
        // determined-corners path.
        this.plusSign.setAutoSize(false);
        super.setAutoSizeCorners();
    }

    private void setCornersForReactionSign(double width, double height, CTransform3D inv) {
        DPoint3 corner = this.plusSign.getPoint(0).getLocation(this.transform);

        if (this.plusSign.getHorizontalAlignment() == 1 || this.plusSign.getHorizontalAlignment() == 2) {
            // Center (1) and alignment 2 both shift by half the width. For example, width 10 moves
            // the corner 5 to the left.
            corner.x -= width / 2;
        }
        if (this.plusSign.getVerticalAlignment() == 1 || this.plusSign.getVerticalAlignment() == 0) {
            corner.y -= height / 2;
        }
        inv.transform(corner);
        MPoint p = new MPoint(corner);
        // All four corners share one MPoint instance, so the box stays collapsed to a point.
        MPoint[] corners = new MPoint[]{p, p, p, p};
        this.plusSign.setPoints(corners);
    }
}
