/*
 * Sketcher model for drawing a bracket. The constructor installs a fresh MBracket as the model
 * object and tags it with the given type, and the bracket field holds a typed handle to that same
 * object. newRectangle hands out clones of it, while createTempObject builds a new bracket from
 * the start and end points and copies its type. Serialization writes only a version byte, and
 * reading restores the handle from the superclass's object.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>A graphical object representing a polymer bracket.
 */
public class BracketSM extends RectangleSM
{
	private static final long serialVersionUID = -9218518807593387331L;
	/**
	 * Same instance as getMObject(), cast once. writeObject does not store it, so readObject
	 * derives it again.
	 */
	private MBracket bracket = null;

    public BracketSM(MolEditor mde, ToolOwner owner, PaintSettings ps, MolPainterTransformations molTFormations, String s) {
        super(mde, owner, new MBracket(), ps, molTFormations);
        bracket = (MBracket)getMObject();
        getMObject().setAttribute("type", s);
    }
    
    public MBracket getBracket()
    {
        return bracket;
    }

    protected MRectangle newRectangle() {
        MBracket retval = null;
        retval = bracket.clone();
        // When bit 1 of the T option is set, the clone is flattened to 2D before it is returned.
        if((retval.getTOption() & 1) != 0)
            retval.transformTo2D();
        return retval;
    }

    protected MObject createTempObject() {
        if(startPoint != null && getEndPoint() != null)
        {
            DPoint3 dpoint = startPoint.getLocation();
            DPoint3 dpoint1 = getEndPoint().getLocation();
            // Orders the corners so the first has the smaller x and the larger y. For example,
            // start (3, 1) with end (1, 4) yields corners (1, 4) and (3, 1).
            if(dpoint1.x < dpoint.x)
            {
                double d = dpoint.x;
                dpoint.x = dpoint1.x;
                dpoint1.x = d;
            }
            if(dpoint1.y > dpoint.y)
            {
                double d1 = dpoint.y;
                dpoint.y = dpoint1.y;
                dpoint1.y = d1;
            }
            MBracket mbracket = new MBracket(new MPoint(dpoint), new MPoint(dpoint1));
            mbracket.setType(bracket.getType());
            return mbracket;
        } else
        {
            return null;
        }
    }
    
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeByte(0); // serialization version
	}

	private void readObject(ObjectInputStream inputStream) throws IOException
	{
		int version = inputStream.readByte(); 

		// Only version 0 is ever written, so a larger byte means a newer format that this class
		// cannot read.
		if (version > 0) {
			throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
		}

		bracket = (MBracket)getMObject();
	} 
}
