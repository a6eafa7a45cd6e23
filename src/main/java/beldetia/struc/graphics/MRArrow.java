package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents a reaction arrow in the MolObject.
 * It is inherited from the MPolyline class; the arrowhead properties are set
 * automatically according to the arrow type.
 */
public class MRArrow extends MPolyline {
    private static final long serialVersionUID = 8638690394107448092L;

    /**
     * The type is transient, so default serialization skips it; writeObject and readObject carry
     * it by hand.
     */
    private transient int arrow_type = 0;
    
    /**
     * Generate new MRArrow object.
     * Creates arrow along the the two points.
     * <pre>
     * MPoint point1 = new MPoint(0,0,0);
     * MPoint point2 = new MPoint(1,1,0);
     * MRArrow arrow = new MRArrow(point1, point2);
     * </pre>
     * @param point1 starting point
     * @param point2 end point
     */
    public MRArrow(MPoint point1, MPoint point2) {
        super(point1, point2);
        setType(0);
    }
    
    /**
     * Generate new MRArrow object.
     */
    public MRArrow() {
        setType(0);
    }
    
    /**
     * Constructs new arrow using the given MRArrow object.
     * @param arrow the arrow to copy
     */
    public MRArrow(MRArrow arrow) {
        super(arrow);
        this.arrow_type = arrow.arrow_type;
    }
    
    /**
     * Clones the object.
     */
    @Override
    public MRArrow clone() {
        // The type is not set here; it is left to super.clone().
        MRArrow clone = (MRArrow)super.clone();
        return clone;
    }
    
    /**
     * Does nothing; the points of the arrow cannot be removed this way.
     */
    @Override
    public void removeChild(MObject c) {
    }

    /**
     * You can read out the arrow head type with this.
     * @return type of the arrow head
     */
    public int getType() {
        return arrow_type;
    }
    
    /**
     * Copies the properties of the original arrow (original) to the given (l) arrow.
     * @param l the new instance of the original object
     */
    public void copyProperties(MRArrow l) {
        super.copyProperties(l);
        l.arrow_type = arrow_type;
    }
    
    /**
     * Sets the arrowhead properties according to the given type and stores the new arrow type.
     * For types 1, 2 and 3 the arrow flags are set as well.
     * In all cases the arrow type attribute is set to the new type (arrow_type = type).
     * @param type the new arrow type
     */
    public void setType(int type) {
        // Types 1, 2 and 3 set the arrow flags. Type 0 leaves the flags as they were and clears
        // only the start head's size, giving a head at the end only.
        if (1 == type || 3 == type || 2 == type)
            this.setArrowFlags(0, 1);
        if (3 == type) {
            setArrowWidth(1, .2);
            setArrowLength(1, .15);
            setArrowWidth(0, .2);
            setArrowLength(0, .15);
        } else if (2 == type) {
            setArrowWidth(1, .2);
            setArrowLength(1, .14);
            setArrowWidth(0, .2);
            setArrowLength(0, .14);
        } else if (1 == type) {
            setArrowWidth(1, .3);
            setArrowLength(1, .5);
            setArrowWidth(0, .3);
            setArrowLength(0, .5);
        } else if (0 == type) {
            setArrowWidth(1, .3);
            setArrowLength(1, .5);
            setArrowWidth(0, 0);
            setArrowLength(0, 0);
        }
        // Any other value changes no head geometry but is still stored, so getType may return a
        // type the drawing does not reflect.
        this.arrow_type = type;
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);   // version
        oos.writeInt(arrow_type);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // The stream starts with a one-byte version. Version 0 is the only one written, and a
        // larger value is rejected.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize MRArrow object with future version ("+version+")");
        }
        
        this.arrow_type = ois.readInt();
    }

}
