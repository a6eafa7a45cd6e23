/*
 * Draws reacting-center marks across a bond, chosen by the bits under mask 0xf000 of the bond
 * flags. getReactingCenterDecoratorShape sets the stroke field s and builds a mark centered on the
 * origin with its lines along the y axis. decorateBond fills that shape in the decorator color,
 * moved by the inherited helper to halfway between the bond's ending points. The create helpers
 * read s, so they only work after it has been set.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class ReactingCenterDecoration extends AbstractBondDecorator{
	/**
	 * Gap between the lines of a mark as a fraction of its height.
	 */
	private static final double sizeSpaceRatio = 0.33;
	
	Stroke s;
	
	@Override
	public boolean isApplicableTo(MolBond bond) {
		// Any nonzero value under 0xf000 applies, including values that the switch below turns
		// into an empty shape.
		return (bond.getFlags() & 0xf000) > 0; 
	}

	@Override
	public void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics) {
		Shape toDraw = getReactingCenterDecoratorShape(bond,config);

		Graphics2D newGraphics = (Graphics2D)graphics.create();
		newGraphics.setColor(getPaintingColorForDecorator(bond, config));
		// Filled rather than stroked, since each line has already been turned into an outline by
		// the stroke.
		newGraphics.fill(getTransformedShapeToHalfWayOnLine(toDraw, config.getEndingPoints(bond)[0], config.getEndingPoints(bond)[1]));
		newGraphics.dispose();
	}
	
	private Shape getReactingCenterDecoratorShape(MolBond bond, BondConfigurer config) {
		Shape decoratorShape = null;
		// reacting center bits of the bond flags
		int rcFlag = bond.getFlags() & 0xf000;
        // Height is half the larger of the configured bond length and the drawn length; 1.5 and
        // 2.0 give size 1.0 and spacing 0.33.
        double size = Math.max(config.getGraphicalBondLength()/2, config.getEndingPoints(bond)[0].distance(config.getEndingPoints(bond)[1])/2);
        double spacing = size * sizeSpaceRatio;
        double lineThickness = config.getLineWidth(bond); 
        s = new BasicStroke((float)lineThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Line2D line = new Line2D.Double(
        		new Point2D.Double(0,-size/2),
                new Point2D.Double(0,size/2));
        // Cases are 0x1000 through 0x5000; any other combination gives an empty Area, so nothing
        // is painted.
        switch (rcFlag) {
        case 4096:
        	decoratorShape = createReactingCenterShape(size, spacing);
            break;
        case 8192:
        	decoratorShape = createTwoParalellLines(size, spacing);
            break;
        case 12288:
        	decoratorShape = s.createStrokedShape(line); 
            break;
        case 16384:
        	decoratorShape = createThreeParalellLines(size, spacing);
            break;
        case 20480:
        	decoratorShape = createCrossedLines(size, spacing);
            break;
        default:
        	decoratorShape = new Area();
        }
        return decoratorShape;
	}

	private Shape createTwoParalellLines(double size, double spacing) {
		Area a = new Area();
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(-spacing/2,-size/2,-spacing/2,size/2))));
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(spacing/2,-size/2,spacing/2,size/2))));
		return a;
	}
	
	private Shape createCrossedLines(double size, double spacing) {
		Area a = new Area();
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(-spacing/2,-size/2,spacing/2,size/2))));
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(spacing/2,-size/2,-spacing/2,size/2))));
		return a;
	}
	
	private Shape createThreeParalellLines(double size, double spacing) {
		Area a = new Area();
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(-spacing/2,-size/2,-spacing/2,size/2))));
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(0,-size/2,0,size/2))));
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(spacing/2,-size/2,spacing/2,size/2))));
		return a;
	}

	
    private Shape createReactingCenterShape(double size,double spacing) {
    	Area a = new Area();
    	a.add(new Area(createTwoParalellLines(size, spacing)));
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(-size/4,spacing*0.75,size/4,spacing*0.75))));
    	a.add(new Area(s.createStrokedShape(new Line2D.Double(-size/4,-spacing*0.75,size/4,-spacing*0.75))));
    	Shape decoratorShape;
    	AffineTransform at = new AffineTransform();
    	// x' = x - (π/12)·y, about x - 0.26y, which slants the united lines after they are built.
    	at.shear(-Math.PI/12, 0);
    	decoratorShape = at.createTransformedShape(a);
    	return  decoratorShape;
    }
	
}
