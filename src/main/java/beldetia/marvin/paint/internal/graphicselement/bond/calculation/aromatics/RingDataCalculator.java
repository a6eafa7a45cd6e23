package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.geom.DefaultEllipseParameters;
import beldetia.marvin.geom.EllipseParametersFactory;
import beldetia.marvin.geom.Polygon;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.colors.RingColorProvider;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.google.common.base.Preconditions;

import java.awt.Paint;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Stack;

/**
 *
 * Does the necessary calculations to create a RingData object. RingData objects are later used to paint the 
 *           2D coordinates of rings to the screen
 */
public class RingDataCalculator {    
    
    /** 
     * Object to handle transformation (3D->2D) calculations. 
     */
    private final GraphicalPointCalculator gpCalc;
    
    /**
     * Bond data of ring. Cant be null.
     */    
    private final Stack<MolBond> ringBonds;
    
    /**
     * Vertex data of the ring edges.
     */
    private final List<DPoint3> ringVertexes;
    
    /**
     * The ColorCollection.
     */
    private final ColorCollection colors;    
    
    /**
     * The used MolPainterCommon.
     */
    private final MolPainterCommon common;
    
    /**
     * The used FogCalculator.
     */
    private final FogCalculator fogCalculator;

    /**
     * Calculated color for the ring.
     */
    private Paint color = null;    
    
    /** 
     * Minimal distance from the center. 
     */
    private double minDistance = Double.MAX_VALUE;    

    /** 
     * Maximal distance from the center. 
     */    
    private double maxDistance = Double.MIN_VALUE;

    /**
     * The center of the ring.
     */
    private DPoint3 center = null;

    /** 
     * A point that has the farthest distance from the center. 
     */
    private DPoint3 farthestPointFromCenter = null;          
    
    /**
     * True: every bond of the ring is selected. 
     */
    private boolean selected = true;
    
    /**
     * True: every bond of the ring has same thickness 
     */
    private boolean ghasHomogenThickness = true;
    
    /**
     * Thickness value assigned to every bond if {@link #ghasHomogenThickness} is true.
     */
    private Double thickness = null;
    
    /**
     * Ring data.
     */
    private RingData ringData = null;
    

    /**
     * Calculates a RingData object.   
     *
     * @param gpCalc           a GraphicalPointCalculator
     * @param ringBonds        the bonds of the ring
     * @param ringVertexes     the vertexes of the ring
     * @param colors           the ColorCollection
     * @param common           the MolPainterCommon
     * @param fogCalculator    the FogCalculator
     */
    public RingDataCalculator(final GraphicalPointCalculator gpCalc, final Stack<MolBond> ringBonds, final List<DPoint3> ringVertexes, final ColorCollection colors, final MolPainterCommon common, final FogCalculator fogCalculator) {
        this.gpCalc = gpCalc;
        this.ringBonds = ringBonds;
        this.ringVertexes = ringVertexes;
        this.colors = colors;
        this.common = common;
        this.fogCalculator = fogCalculator;
        
        // The constructor runs the whole calculation, so all fields must be assigned before
        // calculate() is called.
        Preconditions.checkNotNull(ringBonds, "'ringBonds' must be not null!");       
        
        calculate();
    }

    
    public RingData getRingData() {
        return ringData;
    }
    
    
    private void calculate() {

        // Order matters: the polygon gives the center, the bond loop measures distances from that
        // center, and the ellipse is fitted last.
        Polygon polygon = createPolygon();
        createCentre(polygon);
        processRingBonds();
        
        this.ringData = createRingData2(polygon);
    }


    private Polygon createPolygon() {
        // Each vertex is copied before projection, so calcGP never changes the caller's points.
        Point2D[] vertices = new Point2D[ringVertexes.size()];

        for (int i = 0; i < ringVertexes.size(); i++) {
            final DPoint3 p = new DPoint3(ringVertexes.get(i));
            gpCalc.calcGP(p);

            vertices[i] = p.toPoint2D();
        }

        return new Polygon(vertices);
    }


    private void createCentre(final Polygon polygon) {
        final Point2D c2D = polygon.getCentreOfGravity();
        center = new DPoint3(c2D.getX(), c2D.getY(), 0d);
        // Starting the farthest point at the center makes the first bond endpoint that is examined
        // replace it.
        farthestPointFromCenter = center;
    }



    private RingData createRingData2(final Polygon polygon) {
        final DefaultEllipseParameters ellipseParameters = EllipseParametersFactory.createEllipseParameters(polygon);

        final double[] params = ellipseParameters.getEllipseParameters();
        // The fitted ellipse parameters are doubled before being stored as semi-axes; index 2 is
        // taken as the rotation angle.
        final RingData ringData = new RingData(center, 2 * params[0], 2 * params[1], thickness);
        ringData.setAngle(params[2]);
        ringData.setColor(color);
        ringData.setSelected(selected);

        return ringData;
    }
    

    private void processRingBonds() {

        // pop() removes one bond from the shared stack, and only that bond's document is used.
        // That bond is then skipped by the loop below and does not count toward selection,
        // distances, color or thickness. An empty stack throws EmptyStackException.
        final RingColorProvider ringColorProvider = new RingColorProvider(ringBonds.pop().getParent().getDocument(), common, colors, gpCalc.getTransformMatrix(), fogCalculator);

        // Iterating a Stack goes from bottom to top. The four per-bond steps are independent of
        // each other.
        for (final MolBond ringBond : ringBonds) {
            checkBondSelection(ringBond);
            calculateBondDistances(ringBond);
            ringColorProvider.calculateColor(ringBond);
            calculateBondThickness(ringBond);
        }

        color = ringColorProvider.getColoredPaint();
    }




    private DPoint3 getScreenCoordOfAtom(MolAtom atom) {
        final DPoint3 point = new DPoint3(atom.getLocation());
        gpCalc.calcGP(point);
        return point;
    }
    

    private void calculateBondThickness(MolBond molBond) {
        // Bonds whose set thickness is 0 are ignored. Once two different non-zero thicknesses are
        // seen, the ring thickness stays null for good. For example, 1.5, 0, 1.5 gives 1.5, while
        // 1.5, 2.0 gives null.
        if (ghasHomogenThickness && molBond.getParent().getDocument() != null) {
            double thickness = molBond.getParent().getDocument().getBondSetThickness(molBond.getSetSeq());
            if (thickness != 0) {
                if (this.thickness == null) {
                    this.thickness = thickness;
                } else if (this.thickness != thickness) {
                    ghasHomogenThickness = false;
                    this.thickness = null;
                }
            }
        }
    }

    
    /**
     * Updates the minimal and maximal distance of the ring bonds from the center and the point farthest from the center.
     *
     * @param ringBond the bond of the ring
     */
    private void calculateBondDistances(MolBond ringBond) {
        final DPoint3 p1 = getScreenCoordOfAtom(ringBond.getAtom1());
        final DPoint3 p2 = getScreenCoordOfAtom(ringBond.getAtom2());

        // The bond's distance from the center is the shorter of its distance to the segment and
        // its distance to the nearer endpoint.
        double distanceFromEndPoints = Math.min(p1.distance2D(center), p2.distance2D(center));
        double distance = Math.min(DistanceCalculations.distanceFromLineSegment(p1, p2, center), distanceFromEndPoints);

        // The 1e-6 tolerance means a point at an equal distance still replaces the current
        // farthest point, so among ties the last one examined wins.
        if (center.distance2D(farthestPointFromCenter) < center.distance2D(p1) + 1e-6) {
            farthestPointFromCenter = p1;
        }
        
        if (center.distance2D(farthestPointFromCenter) < center.distance2D(p2) + 1e-6) {
            farthestPointFromCenter = p2;
        }                
        
        if (distance < minDistance) {
            minDistance = distance;
        }
        if (distance > maxDistance) {
            maxDistance = distance;
        }        
    }
    
    
    
    private void checkBondSelection(MolBond ringBond){
        // This is a logical AND over all processed bonds, so a single unselected atom clears the
        // flag permanently.
        selected = selected && ringBond.getAtom1().isSelected() && ringBond.getAtom2().isSelected();
    }


}
