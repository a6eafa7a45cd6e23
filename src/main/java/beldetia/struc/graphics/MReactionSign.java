package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * It is a text object for a sign (e.g. + sign) in a reaction graphic.
 * <ul>
 *   <li>it is automatically sized according to the font size</li>
 *   <li>it cannot be selected</li>
 * </ul>
 */
public class MReactionSign extends MTextBox {

    private static final int FONT_SIZE = 18;
    private static final long serialVersionUID = -7025949002857142442L;
    
    /**
     * Default constructor.
     * Horizontal and vertical alignment is center, the default font is bold.
     * Automatic size is true.
     */
    public MReactionSign() {
        
        super();
        
        setHorizontalAlignment(1);
        setVerticalAlignment(1);
        MFont font = getTextDocument().getDefaultFont();
        // The old default font's family is kept, and the style becomes 1 at FONT_SIZE.
        font = new MFont(font.getFamily(), 1, FONT_SIZE);
        this.getTextDocument().setDefaultFont(font);
        setAutoSize(true);

    }
    
    /**
     * Construct the instance and set the content of TextBox to +, the points are
     * set to the location specified in the parameter.
     * @param location The location of the mid-point of the string.
     */
    public MReactionSign(DPoint3 location) {
        this();

        this.setText("+");
        // All four corners start at the same location and are spread out later by the sizer when
        // the text is wrapped.
        MPoint[] points = new MPoint[]{new MPoint(location), new MPoint(location), new MPoint(location), new MPoint(location)};
        setPoints(points);
    }
        
    /**
     * Calculates the extent of the sign based on the specified transformation.
     * @param xyminm the 2D extent of the rendering is filled into it (length = 4)
     * @param pretrf the transformation to apply prior to the calculations
     */
    @Override
    public void updateBoundingRect(double[] xyminm, CTransform3D pretrf) {
        DPoint3 anchor = this.getPoint(0).getLocation(pretrf);
        // The extent scales with the absolute transform scale. For example, scale 2 gives delta 1,
        // so x runs from anchor+0.5 to anchor+1 and y from anchor+1 to anchor+1.5.
        double delta = 0.5 * Math.abs(pretrf.getScale());
        xyminm[0] = anchor.x + delta * 0.5;
        xyminm[1] = anchor.y + delta;
        xyminm[2] = anchor.x + delta;
        xyminm[3] = anchor.y + delta * 1.5;
    }

    /**
     * @see MTextBox#wrapTextAndSetActualPoints(beldetia.struc.CTransform3D, double)
     */
    @Override
    public void wrapTextAndSetActualPoints(CTransform3D transform, double zoom) {
        MReactionSignSizer sizer = new MReactionSignSizer(this, transform, zoom);
        sizer.resizeAndWrap();
    }
    
    /**
     * Number of the point references in this object. It is always zero.
     * @return the number of point references
     */
    @Override
    public int getPointRefCount() {
        // Reporting zero references means no corner point is offered for picking or editing.
        return 0;
    }
    
    /**
     * It returns false, this object cannot be selected.
     * @return false
     */
    @Override
    public boolean isSelectableNow() {
        return false;
    }
}
