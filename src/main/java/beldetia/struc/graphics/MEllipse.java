package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The class representing an ellipse on the 2D plane which lies in the plane of the display screen
 */
@PublicAPI
public class MEllipse extends MRectangle {
    
    public MEllipse() {
        // Both corners start at the origin, and the color is null.
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null);
    }

    public MEllipse(MPoint p1, MPoint p2) {
        this(p1, p2, null);
    }
    public MEllipse(MPoint p1, MPoint p2, Color c) {
        super(p1, p2, c, null);
    }

    /**
     * Constructs a graphics object with the data (location reference)
     * of an other graphics object.
     *
     * @param e
     *            ellipse to clone from
     */
    protected MEllipse(MEllipse e) {
        super(e);
    }

    @Override
    public MEllipse clone() {
        // This class adds no fields, so the superclass clone is enough.
        MEllipse clone = (MEllipse) super.clone();
        return clone;
    }

    /** Class version, for serialization. Increment this if the format changes */
    static final int classVersion = 1;

    private void writeObject(ObjectOutputStream oos)
            throws java.io.IOException {
        // Only one version byte is written here. readObject must read exactly one byte back.
        oos.writeByte(classVersion);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Versions above classVersion are rejected.
        if (version > classVersion)
            throw new IOException(
                    "Cannot deserialize bracket object with future version ("
                            + version + ")");
    }

}
