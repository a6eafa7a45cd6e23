/*
 * Builds one drawable shape (bracket, ellipse, polyline, rectangle, rounded rectangle or reaction
 * arrow) and attaches it to a document, reaction molecule or Sgroup. The constructor picks the
 * shape kind and creates the object with its defaults. Setters then change the object directly,
 * and each checks the kind first, rejecting or ignoring calls that do not apply. add() hands the
 * object to its parent and sets a flag. After that, every setter except setReactionArrowType
 * throws, as does a second add().
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Color;

public class DefaultGraphicalObjectBuilder implements GraphicalObjectBuilder {

    /**
     * Holds the MDocument, RxnMolecule or Sgroup given to the constructor; add() checks its
     * run-time class to decide how the object is attached.
     */
    private final transient Object parentObject;
    /**
     * Chosen once at construction; every setter switches on it to decide whether the call is
     * allowed for the object created.
     */
    private final transient GraphicalObjects type;

    /** The object this builder creates. */
    private transient MObject object;
    /**
     * Starts false and becomes true only at the end of add(); the setters and add() test it so
     * that an object already attached is not changed.
     */
    private transient boolean constructed = false;

    /**
     * Creates the concrete object that matches type. A null type throws NullPointerException from
     * the enum switch before the default branch is reached.
     */
    private void init() {
        
        switch (type) {
        case BRACKET: 
            // default: square bracket on both sides
            object = new MBracket();
            ((MBracket) object).setType(1);
            ((MBracket) object).setBracketOrientation(5);
            break;
        case ELLIPSE: 
            object = new MEllipse();
            break;
        case LINE: 
            object = new MPolyline();
            break;
        case RECTANGLE: 
            object = new MRectangle();
            break;
        case ROUNDEDRECTANGLE: 
            object = new MRoundedRectangle();
            break;
        case REACTIONARROW: 
            object = new MRArrow();
            break;
        default:
            throw new IllegalArgumentException("Unknown graphical object type.");
        }
        
    }
    
    /**
     * Creates the builder for creating a graphical object which will be part of the given document. 
     * @param mDocument the parent there the graphical object will be added
     */
    public DefaultGraphicalObjectBuilder(MDocument mDocument, GraphicalObjects type) {
        parentObject = mDocument;
        this.type = type;
        // Runs after type is assigned, because init() switches on that field.
        init();
    }

    /**
     * Creates the builder for creating a graphical object which will be part of the given reaction molecule. 
     * @param rxnMol the parent there the graphical object will be added
     */
    public DefaultGraphicalObjectBuilder(RxnMolecule rxnMol, GraphicalObjects type) {
        parentObject = rxnMol;
        this.type = type;
        init();
    }
    
    /**
     * Creates the builder for creating a graphical object which will be part of the given Sgroup. 
     * @param sgroup the Sgroup the bracket will be added to
     */
    public DefaultGraphicalObjectBuilder(Sgroup sgroup) {
        // Type is fixed to BRACKET so that the MBracket cast in add() holds for an Sgroup parent;
        // the default bracket set up below is the same one init() builds for BRACKET.
        parentObject = sgroup;
        this.type = GraphicalObjects.BRACKET;
        // default: square bracket on both sides
        object = new MBracket();
        ((MBracket) object).setType(1);
        ((MBracket) object).setBracketOrientation(5);
    }
    
    @Override
    public void setTopLeftCoordinate(DPoint3 coordinate) {
        // Same guard as in all the setters below except setReactionArrowType: once add() has run,
        // changes are refused with IllegalStateException.
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Replaces only the first corner and reads the current opposite corner back from point 2,
        // so the two corner setters can be called in either order. REACTIONARROW has no case here,
        // so the call does nothing for it. The cast needs the object to be an MRectangle at run
        // time.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            ((MRectangle) object).setCorners(new MPoint(coordinate), object.getPoint(2));
            break;
        case LINE:
            throw new IllegalArgumentException("Invalid call, use setPolylinePoints method instead.");
        }        
    }

    @Override
    public void setBottomRightCoordinate(DPoint3 coordinate) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Mirror of setTopLeftCoordinate: point 0 is kept and the second corner is replaced. For
        // example, top-left (0,0) followed by bottom-right (4,3) gives corners (0,0) and (4,3).
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            ((MRectangle) object).setCorners(object.getPoint(0), new MPoint(coordinate));
            break;
        case LINE:
            throw new IllegalArgumentException("Invalid call, use setPolylinePoints method instead.");
        }        
    }
    
    @Override
    public void setLineColor(Color color) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Applies to every kind with no type check, because the call is made on the shared MObject
        // type.
        object.setLineColor(color);
    }

    @Override
    public void setBackgroundColor(Color color) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // BRACKET and LINE are rejected. REACTIONARROW matches no case, so the color is silently
        // not set.
        switch (type) {
        case BRACKET:
        case LINE: 
            throw new IllegalArgumentException("Invalid call, use only for the ELLIPSE, RECTANGLE and ROUNDEDRECTANGLE types.");
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            object.setBackground(color);
            break;
        }
    }

    /**
     * Casts the object to MPolyline for every kind, so calling this on a kind whose object is not
     * an MPolyline ends in ClassCastException rather than IllegalArgumentException.
     */
    @Override
    public void setThickness(double thickness) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        ((MPolyline) object).setThickness(thickness); // this is valid both for line and REACTIONARROW types
    }

    @Override
    public void setArcHeight(double height) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Only ROUNDEDRECTANGLE stores the value. REACTIONARROW has no case and is ignored without
        // an error.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case LINE:
        case RECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the ROUNDEDRECTANGLE type.");
        case ROUNDEDRECTANGLE: 
            ((MRoundedRectangle) object).setArcHeight(height);
            break;
        }
    }

    @Override
    public void setArcWidth(double width) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Same rules as setArcHeight: only ROUNDEDRECTANGLE accepts the width, and REACTIONARROW
        // is ignored.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case LINE:
        case RECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the ROUNDEDRECTANGLE type.");
        case ROUNDEDRECTANGLE: 
            ((MRoundedRectangle) object).setArcWidth(width);
            break;
        }
    }

    @Override
    public void setBracketType(BracketType type) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Maps the enum to the bracket's integer type: BRACES to 2, CHEVRONS to 3, ROUND to 0 and
        // SQUARE to 1. SQUARE passes the same 1 that init() sets as the default. Each mapped case
        // returns, so it never reaches the throw below.
        switch (this.type) {
        case BRACKET:
            switch (type) {
            case BRACES:
                ((MBracket) object).setType(2);
                return;
            case CHEVRONS:
                ((MBracket) object).setType(3);
                return;
            case ROUND:
                ((MBracket) object).setType(0);
                return;
            case SQUARE:
                ((MBracket) object).setType(1);
                return;
            }
            // Reached only by a BracketType constant that is not listed in the inner switch.
            throw new IllegalArgumentException("Unknown bracket type.");
        case ELLIPSE:
        case LINE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the BRACKET type.");
        }
    }

    @Override
    public void setBracketOrientation(BracketOrientation orientation) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // DOUBLE passes 5, the same value the constructors use as the default, and SINGLE passes
        // 4. As in setBracketType, REACTIONARROW falls through with no effect.
        switch (type) {
        case BRACKET:
            switch (orientation) {
            case DOUBLE:
                ((MBracket) object).setBracketOrientation(5);
                return;
            case SINGLE:
                ((MBracket) object).setBracketOrientation(4);
                return;
            }
            throw new IllegalArgumentException("Unknown bracket orientation.");
        case ELLIPSE:
        case LINE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the BRACKET type.");
        }
    }
    
    @Override
    public void setBracketCorners(DPoint3[] points) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Only BRACKET objects accept corner points; every other kind throws here.
        if (type != GraphicalObjects.BRACKET) {
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        }
        
        // Exactly four points are required. A null array throws NullPointerException on the length
        // read.
        if (points.length != 4) {
            throw new IllegalArgumentException("Invalid number of corners given, should be 4.");
        }
        
        // Keeps the first point and reverses the order of the other three: input A, B, C, D is
        // stored as A, D, C, B.
        MPoint[] polylinePoints = new MPoint[points.length];
        polylinePoints[0] = new MPoint(points[0]);
        polylinePoints[1] = new MPoint(points[3]);
        polylinePoints[2] = new MPoint(points[2]);
        polylinePoints[3] = new MPoint(points[1]);
        
        ((MPolyline) object).setPoints(polylinePoints);
    }
    
    @Override
    public void setPolylinePoints(DPoint3[] points) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // LINE and REACTIONARROW both take any number of points, including zero. Each DPoint3 is
        // wrapped in a new MPoint before the whole array replaces the polyline's points.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
        case REACTIONARROW:
            MPoint[] polylinePoints = new MPoint[points.length];
            for (int i = 0; i < points.length; i++) {
                polylinePoints[i] = new MPoint(points[i]);
            }
            ((MPolyline) object).setPoints(polylinePoints);
            break;
        }
    }

    @Override
    public void setTailArrowType(ArrowType type) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Index 0 is passed for every tail flag: FULL_BACK 1, HALFLEFT 2, HALFLEFT_BACK 3,
        // HALFRIGHT 4, HALFRIGHT_BACK 5, CLOSED 1. FULL instead calls setArrow(true), which takes
        // no index. REACTIONARROW matches no outer case and is ignored.
        switch (this.type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            // arrow index 0 is the tail
            switch (type) {
            case FULL: 
                ((MPolyline) object).setArrow(true);
                return;
            case FULL_BACK:
                ((MPolyline) object).setArrowFlags(0, 1);
                return;
            case HALFLEFT:
                ((MPolyline) object).setArrowFlags(0, 2);
                return;
            case HALFLEFT_BACK:
                ((MPolyline) object).setArrowFlags(0, 3);
                return;
            case HALFRIGHT:
                ((MPolyline) object).setArrowFlags(0, 4);
                return;
            case HALFRIGHT_BACK:
                ((MPolyline) object).setArrowFlags(0, 5);
                return;
            case CLOSED:
                ((MPolyline) object).setArrowFlags(0, 1);
                return;
            // These three kinds are refused on the tail but are accepted by setHeadArrowType,
            // which maps them to 16, 8 and 32.
            case EQUILIBRIUM:
            case RETROSYNTHETIC:
            case DASHED:
                throw new IllegalArgumentException("Invalid type, use only for the head arrow.");
            }
            throw new IllegalArgumentException("Unknown arrow type.");
        }
    }

    @Override
    public void setHeadArrowType(ArrowType type) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Uses the same flag values as the tail with index 1, and adds EQUILIBRIUM 16,
        // RETROSYNTHETIC 8 and DASHED 32. An unlisted constant reaches the final throw.
        switch (this.type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            // arrow index 1 is the head
            switch (type) {
            case FULL: 
                ((MPolyline) object).setArrow(true);
                return;
            case FULL_BACK:
                ((MPolyline) object).setArrowFlags(1, 1);
                return;
            case HALFLEFT:
                ((MPolyline) object).setArrowFlags(1, 2);
                return;
            case HALFLEFT_BACK:
                ((MPolyline) object).setArrowFlags(1, 3);
                return;
            case HALFRIGHT:
                ((MPolyline) object).setArrowFlags(1, 4);
                return;
            case HALFRIGHT_BACK:
                ((MPolyline) object).setArrowFlags(1, 5);
                return;
            case CLOSED:
                ((MPolyline) object).setArrowFlags(1, 1);
                return;
            case EQUILIBRIUM:
                ((MPolyline) object).setArrowFlags(1, 16);
                return;
            case RETROSYNTHETIC:
                ((MPolyline) object).setArrowFlags(1, 8);
                return;
            case DASHED:
                ((MPolyline) object).setArrowFlags(1, 32);
                return;
            }
            throw new IllegalArgumentException("Unknown arrow type.");
        }
    }

    @Override
    public void setTailArrowLength(double length) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Length goes to arrow index 0 (the tail). Only LINE stores it; REACTIONARROW is ignored.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setArrowLength(0, length);
            break;
        }
    }

    @Override
    public void setHeadArrowLength(double length) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Same as the tail length with arrow index 1 (the head).
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setArrowLength(1, length);
            break;
        }
    }

    @Override
    public void setTailArrowWidth(double width) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Width goes to arrow index 0 via setArrowWidth. Only LINE accepts it.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setArrowWidth(0, width);
            break;
        }
    }

    @Override
    public void setHeadArrowWidth(double width) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setArrowWidth(1, width);
            break;
        }
    }

    @Override
    public void setTailArrowDistance(double distance) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Stored through setSkip at index 0, or index 1 in the head variant below. Only LINE
        // accepts it, and REACTIONARROW is ignored in both.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setSkip(0, distance);
            break;
        }
    }

    @Override
    public void setHeadArrowDistance(double distance) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setSkip(1, distance);
            break;
        }
    }

    @Override
    public void setArcAngle(double angle) {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to change it.");
        }
        
        // Only LINE accepts an arc angle. The other shapes throw, and REACTIONARROW is ignored.
        switch (type) {
        case BRACKET:
        case ELLIPSE:
        case RECTANGLE:
        case ROUNDEDRECTANGLE: 
            throw new IllegalArgumentException("Invalid call, use only for the LINE type.");
        case LINE: 
            ((MPolyline) object).setArcAngle(angle);
            break;
        }
    }

    @Override
    public void add() {
        if (constructed) {
            throw new IllegalStateException("Object already added to the document. It is not possible to add it againt.");
        }
        
        // The parent's class picks the hand-off. A RxnMolecule parent requires the object to be an
        // MRArrow, so it needs the REACTIONARROW kind; any other kind ends in ClassCastException.
        // An Sgroup parent always holds an MBracket, as fixed by its constructor.
        if (parentObject instanceof RxnMolecule) { // if it is add to the RxnMolecule
            ((RxnMolecule) parentObject).setReactionArrow((MRArrow) object);
        } else if (parentObject instanceof MDocument) { // if it is add to a MDocument
            ((MDocument) parentObject).addObject(object);
        } else if (parentObject instanceof Sgroup) {
            ((Sgroup) parentObject).addBracket((MBracket) object);
        }
        
        // Set only after the hand-off succeeds, so if a cast or the parent call throws, the
        // builder stays open.
        constructed = true;
    }

	@Override
	public void setReactionArrowType(ReactionArrowType arrowType) {
		// Only a REACTIONARROW builder is changed: DEFAULT maps to 0, RESONANCE to 1,
		// RETROSYNTHETIC to 2 and EQUILIBRIUM to 3. Other kinds ignore the call. There is no
		// constructed check, so the type can still change after add().
		if (type == GraphicalObjects.REACTIONARROW) {
			switch (arrowType) {
				case DEFAULT:
					((MRArrow) object).setType(0);
					break;
				case EQUILIBRIUM:
					((MRArrow) object).setType(3);
				break;
				case RETROSYNTHETIC:
					((MRArrow) object).setType(2);
				break;
				case RESONANCE:
					((MRArrow) object).setType(1);
				break;
			}
		}
	}
}
