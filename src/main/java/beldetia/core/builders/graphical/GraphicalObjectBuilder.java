package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;

/**
 * Graphical object builder.
 */
public interface GraphicalObjectBuilder{

    /* ============== INNER TYPES FOR BUILDER ===================*/
    
    /**
     * Type of the graphical object.
     */
    enum GraphicalObjects{LINE, RECTANGLE, ROUNDEDRECTANGLE, BRACKET, ELLIPSE, REACTIONARROW};

    /**
     * Type of the bracket.
     */
    enum BracketType{ROUND, SQUARE, BRACES, CHEVRONS};

    /**
     * Type of the orientation of the polarity at the ends of the bracket.
     */
    enum BracketOrientation{DOUBLE, SINGLE};

    /**
     * Tail or head type of the arrow.
     */
    enum ArrowType{FULL, HALFLEFT, HALFRIGHT, FULL_BACK, HALFLEFT_BACK, HALFRIGHT_BACK, RETROSYNTHETIC, 
        /**
         * Head and tail arrow styles; names ending in _BACK are the reversed forms.
         */
        EQUILIBRIUM, CLOSED, DASHED};

    /**
     * Type of the arrow.
     */
    enum ReactionArrowType{DEFAULT, RETROSYNTHETIC, RESONANCE, EQUILIBRIUM};

    /**
     * Sets the top left coordinate of the graphical object builder.
     * @param topLeftCoordinate
     *          Top left coordinate of the object.
     */
    public void setTopLeftCoordinate(final DPoint3 topLeftCoordinate);
    
    /**
     * Sets the bottom right coordinate of the graphical object builder.
     * @param bottomRightCoordinate
     *          Bottom right coordinate of the object.
     */
    public void setBottomRightCoordinate(final DPoint3 bottomRightCoordinate);
    
    /**
     * Sets the line colour of the graphical object builder.
     * @param lineColor
     *          Line colour of the object.
     */
    public void setLineColor(final Color lineColor);
    
    /**
     * Sets the background colour of the graphical object builder.
     * @param backgroundColor
     *          Colour of the background of the object.
     */
    public void setBackgroundColor(final Color backgroundColor);
    
    /**
     * Sets the thickness of the graphical object builder.
     * @param thickness
     *          Thickness of the object.
     */
    public void setThickness(final double thickness);
    
    /**
     * Sets the arc height of the graphical object builder.
     * @param height
     *          Arc height.
     */
    public void setArcHeight(final double height);
    
    /**
     * Sets the arc width of the graphical object builder.
     * @param width   
     *          Arc width.
     */
    public void setArcWidth(final double width);
    
    /**
     * Sets the arc angle of the graphical object builder.
     * @param arcAngle
     *          Arc angle of the object.
     */
    public void setArcAngle(final double arcAngle);
    
    /**
     * Sets the bracket type of the graphical object builder.
     * @param bracketType
     *          Type of the bracket.
     */
    public void setBracketType(final BracketType bracketType);
    
    /**
     * Sets the bracket corner points of the bracket.
     * @param bracketCornerPoints
     *          Corner points of the bracket.
     */
    public void setBracketCorners(final DPoint3[] bracketCornerPoints);
    
    /**
     * Sets the bracket orientation of the ends of the bracket.
     * @param bracketOrientation
     *          Bracket orientation of the ends of the bracket.
     */
    public void setBracketOrientation(final BracketOrientation bracketOrientation);
    
    /**
     * Sets the points of the polyline from which the new polyline will be made.
     * @param polylinePoints
     *          Points of the original polyline to copy to the new one.
     */
    public void setPolylinePoints(final DPoint3[] polylinePoints);

    /**
     * Sets the tail arrow type.
     * @param tailArrow
     */
    public void setTailArrowType(final ArrowType tailArrow);
    
    /**
     * Sets the head arrow type.
     * @param headArrow
     */
    public void setHeadArrowType(final ArrowType headArrow);
    
    /**
     * Sets the tail arrow length.
     * @param tailArrowLength
     */
    public void setTailArrowLength(final double tailArrowLength);
    
    /**
     * Sets the head arrow length.
     * @param headArrowLength
     */
    public void setHeadArrowLength(final double headArrowLength);
    
    /**
     * Sets the tail arrow width.
     * @param tailArrowWidth
     */
    public void setTailArrowWidth(final double tailArrowWidth);
    
    /**
     * Sets the head arrow width.
     * @param headArrowWidth
     */
    public void setHeadArrowWidth(final double headArrowWidth);
    
    /**
     * Sets the tail arrow distance.
     * @param tailArrowDistance
     */
    public void setTailArrowDistance(final double tailArrowDistance);
    
    /**
     * Sets the head arrow distance.
     * @param headArrowDistance
     */
    public void setHeadArrowDistance(final double headArrowDistance);
    
    /**
     * Creates the graphical entity.
     */
    public void add();

    /**
     * Sets the reaction arrow type, used when the object built is a reaction arrow.
     */
    public void setReactionArrowType(final ReactionArrowType reactionArrowType);
}
