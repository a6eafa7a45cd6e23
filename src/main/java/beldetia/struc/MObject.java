package beldetia.struc;

import beldetia.common.util.ColorPrinter;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Graphical structure document model object.
 */
@PublicAPI
public abstract class MObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 2435517510938087080L;

    /**
     * Any of the three colors may be null. A new object always starts unselected.
     */
    protected MObject(Color color, Color lineColor, Color background) {
        this.color = color;
        this.lineColor = lineColor;
        this.background = background;
        this.selected = false;
    }

    protected MObject(MObject o) {
        this.color = o.color;
        this.lineColor = o.lineColor;
        this.background = o.background;
        this.selected = o.selected;
    }

    /**
     * Returns null only if cloning is refused, which cannot happen here because the class
     * implements Cloneable. The copy shares the Color instances.
     */
    @Override
    public MObject clone() {
        try {
            MObject o = (MObject)super.clone();
            // no shallow stuff is needed
            return o;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Get the status of the object whether it is empty or not.
     * @return If the object is empty the method returns <code>true</code>.
     */
    public boolean isEmpty() {
        return false;
    }


    /**
     * Method to query independence of objects.
     * @param o the other MObject which is considered to have a family relation with this one.
     */
    public boolean isChildOf(MObject o) {
        return false;
    }


    /**
     * Checks whether an object is valid.
     * A situation can be invalid when atoms are removed from the molecule
     * graph, and an object which uses the details of the atoms
     * (e.g. MBracket, an atom toplogy fixed MotionObject)
     * is still in the document.
     *
     * For example, Sgroups can be invalidated if an atom is added to the graph but not to
     * the Sgroup (this is true for the parser-time Gsgroups, the SGroups in the MolAtoms
     * are implicitly containing all graph atoms as long as no specific atom topology
     * is used, but the SGroups in MolAtoms could be done during manual build-up of the molecule)
     *
     * Every object by default is valid, but for special objects
     * subclasses can overwrite this method.
     */
    public boolean checkValidity(MDocument document, Collection<MolAtom> atoms) {
        return true;
    }

    public void removeChild(MObject mo) {}

    public boolean containsAtom(MolAtom atom) { return false; }
    public void replaceAtom(MolAtom a1, MolAtom a2) { }

    public boolean isTransformable() {
        return true;
    }

    public boolean isInternalSelectable() {
        return false;
    }

    public boolean isSelectableNow() {
        return true;
    }

    public void addNotify(MDocument md) {
    }

    public void removeNotify(MDocument md) {
    }

    /** Returns the number of atom and bond references.
        This method can be used for optimization. It can be typically
        used to initialize a collection object with the needed size
        and after that calls may be made to {@link #getPointRef(int,CTransform3D)}
        for all the points.
    */
    public abstract int getPointCount();

    /** Returns a copy of a point reference.
        This method shall be held for compatibility, because geometrical
        operations should be performed on the original coordinates instead
        of the transformated ones.
    */
    public abstract MPoint getPoint(int i);

    /** Returns the number of points referenced by this object.
    */
    public int getPointRefCount() {
        return 0;
    }
    
    /**
     * @param	xyminm[4]	[0]=Double.MAX_VALUE, [1]=Double.MAX_VALUE, [2]=Double.MIN_VALUE, [3]=Double.MIN_VALUE
     */
    public void updateBoundingRect(double[] xyminm, CTransform3D pretrf) {
    	for (int i = 0, n = getPointRefCount();i < n;i++) {
    		DPoint3	p = getPointRef(i, pretrf).getLocation();

    		pretrf.transform(p);
    		if (p.x < xyminm[0]) xyminm[0] = p.x;
    		if (p.y < xyminm[1]) xyminm[1] = p.y;
    		if (p.x > xyminm[2]) xyminm[2] = p.x;
    		if (p.y > xyminm[3]) xyminm[3] = p.y;
    	}
    }
    
    /**
     * @param	xyminm[4]	[0]=Double.MAX_VALUE, [1]=Double.MAX_VALUE, [2]=Double.MIN_VALUE, [3]=Double.MIN_VALUE
     */
    protected void updateBoundingRect(double[] xyminm, CTransform3D pretrf, double radius) {
    	// Pads each point by the radius scaled by the transform. For example, scale -2 and radius
    	// 3 give a padding of 6 on every side.
    	int r = getPointRefCount();
    	double	algR = Math.abs(pretrf.getScale() * radius);
    	
    	for (int i = 0;i < r;i++) {
    		DPoint3	p = getPointRef(i, pretrf).getLocation();
			pretrf.transform(p);
   			if (p.x - algR < xyminm[0])	xyminm[0] = p.x - algR;
   			if (p.y - algR < xyminm[1])	xyminm[1] = p.y - algR;
   			if (p.x + algR > xyminm[2])	xyminm[2] = p.x + algR;
   			if (p.y + algR > xyminm[3])	xyminm[3] = p.y + algR;
    	}
	}

    /** Returns a reference to point contained in this point. The coordinates
        will be transformated using the given transformation.
    */
    public MPoint getPointRef(int i, CTransform3D trot) {
        // The default has no points. getPointRefCount returns 0, so the bounding-rectangle loops
        // never reach this throw.
        throw new ArrayIndexOutOfBoundsException("No point references in object");
    }

    public void addAttributeKeys(List<String> keys) {
        keys.add("color");
        keys.add("background");
        keys.add("lineColor");
        // isSelected is listed only when true, so an unselected object writes no such attribute.
        if (isSelected()) {
            keys.add("isSelected");
        }
    }

    public void addCdataAttributeKeys(List<String> keys) {
    }

    public String getAttribute(String key) {
        if (key.equalsIgnoreCase("color"))
            return ColorPrinter.toString(color);
        if (key.equalsIgnoreCase("background"))
            return ColorPrinter.toString(background);
        if (key.equalsIgnoreCase("lineColor"))
            return ColorPrinter.toString(lineColor);
        if (key.equalsIgnoreCase("isSelected")) {
            return String.valueOf(isSelected());
        }
        return null;
    }

    public void setAttribute(String key, String val) {
        // not all of these attrs are possible to occur here
        if (key.equalsIgnoreCase("color")) 
            color = makeColor(val);
        else if (key.equalsIgnoreCase("background"))
            background = makeColor(val);
        else if (key.equalsIgnoreCase("lineColor"))
            lineColor = makeColor(val);
        else if (key.equalsIgnoreCase("isSelected")) {
            // Any value other than exactly "true", including "TRUE", clears the selection. The key
            // itself is matched ignoring case.
            if (val.equals("true")) {
                selected = true;
            } else {
                selected = false;
            }
        }
    }

    /**
     * Transforms (geometrically e.g. resize) the MObject by
     * transformation <code>t</code>.
     * The same transformation is given in <code>trot</code> to avoid
     * the error caused by inverting the transformation. 
     * @param trot rotation transformation but not only because this
     * transformation is calculated according to object sets (atom & bond)
     * and therefore does not means the same factors as post (main) 
     * transformation (which is given in t transformation). this
     * transformation is needed for calculating transformed bounding arc ellipses
     * @param flags1 additional flags for the transformation. Currently only 
     * 	1 flag exists: 	1 --> set that the arcs are transformed ellipses (not circle)
     * 				   0 -->  -1 (minus 1) it does not concern.
     */ 
    public abstract void transform(CTransform3D t, int flags1, CTransform3D trot);

    /** Gets the center of the object.
        @param center The resulting center point is written here.
        @param trf The transformation to be applied to the given points.
    */
    public abstract void calcCenter(DPoint3 center, CTransform3D trf);

    /** Gets the distance of the object from a raw point.
	raw means that the given coords is not transformed by a transf
    */
    public double distanceFrom(double x, double y) {
        return distanceFrom(x,y,null);
    }

    /** Gets the distance of the object from a given point.
        @param x X coordinate of the requested point.
        @param y Y coordinate of the requested point.
        @param trf The transformation to be applied to the object.
        On the output the method returns the minimum distance
        to the point in screen pixels.
    */
    public abstract double distanceFrom(double x, double y, CTransform3D trf);

    public boolean containsPoint(DPoint3 pt, CTransform3D trot) {
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }


    public boolean isReactionArrow(MoleculeGraph mol) {
        return false;
    }

    public void unselectContents() {
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public boolean hasColor() {
        return false;
    }

    public boolean hasLineColor() {
        return false;
    }

    public boolean hasBackground() {
        return false;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public void finishCloning(MDocument odoc, MDocument ndoc) {
    }

    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        return i >= 0 ? s.substring(i+1): s;
    }



    /**
     * Colors are transient and written by hand: a version byte, then a flag byte (bit 1 color, bit
     * 2 line color, bit 4 background), then one RGB int for each set bit.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        final byte version = 0;
        oos.writeByte(version);

        byte f = 0;
        if (color != null) {
            f |= 1;
        }
        if (lineColor != null) {
            f |= 2;
        }
        if (background != null) {
            f |= 4;
        }
        oos.writeByte(f);
        if ((f & 1) != 0) {
            // getRGB includes alpha, but readObject rebuilds the color with new Color(int), which
            // sets alpha to 255, so transparency is lost.
            oos.writeInt(color.getRGB());
        }
        if ((f & 2) != 0) {
            oos.writeInt(lineColor.getRGB());
        }
        if ((f & 4) != 0) {
            oos.writeInt(background.getRGB());
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        // Only version 0 is accepted. A higher version is rejected instead of being read with a
        // layout that might be wrong.
        if (version > 0) {
            throw new IOException("Cannot deserialize paintable object with future version (" + version + ")");
        }
        // The selected flag is not stored, so a deserialized object is always unselected.
        int f = ois.readByte();

        if ((f & 1) == 0) {
            color = null;
        } else {
            int rgb = ois.readInt();
            color = new Color(rgb);
        }
        if ((f & 2) == 0) {
            lineColor = null;
        } else {
            int rgb = ois.readInt();
            lineColor = new Color(rgb);
        }
        if ((f & 4) == 0) {
            background = null;
        } else {
            int rgb = ois.readInt();
            background = new Color(rgb);
        }
    }


    /**
     * Accepts only "#" followed by hex, for example "#FF0000" gives red. Any other form, including
     * a leading minus sign, ends in IllegalArgumentException.
     */
    protected static Color makeColor(String s) {
        if (s.startsWith("#"))
            try {
                int rgb = Integer.parseInt(s.substring(1), 16);
                return new Color(rgb);
            } catch (NumberFormatException e) {
            }
        throw new IllegalArgumentException("bad color value " + s);
    }

    private transient Color color;
    private transient Color lineColor;
    private transient Color background;
    private transient boolean selected;

    public static final int TRANSFORM_DISTORT = 1;

	public void removeAtom(MolAtom atom) {}

	public void fixClonedPoints(MObject[] originalObjects, MObject[] clonedObjects,int pcount) {}

	public void connectToSgroupOfAtom(SuperatomSgroup sg,MolAtom a){}


    /**
     * Returns the object that contains the MOBject from the MDocument object 
     * list.   
     * @param     doc the document whose objects are searched
     * @return    Element of the <code>MDocument</code> object list, or this
     *            object if none contains it.
     */
    public MObject getContainerMObject(MDocument doc){
		
    	List<MObject> allObjects = doc.getAllObjects();
    	for(MObject actObj:allObjects){
    		if(this.isChildOf(actObj))
    			return actObj;
    	}
    	return this;
    }
}
