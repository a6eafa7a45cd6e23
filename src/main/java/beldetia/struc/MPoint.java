/*
 * A graphical object holding exactly one 3D location, which also serves as its own single point
 * reference. Coordinates are read out and written in through an optional transform, and equality
 * and hashing depend only on the location. The location field is transient and is saved by a
 * custom serializer that writes a version byte and three doubles, after MObject's own serializer
 * has stored the colors.
 */
package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@PublicAPI
public class MPoint extends MObject {

    private static final long serialVersionUID = -3067277054033050963L;
    
    public MPoint(double x, double y, double z) {
        super(null, null, null);
        location = new DPoint3(x, y, z);
    }

    public MPoint(double x, double y) {
        this(x, y, 0);
    }

    public MPoint(DPoint3 dp3) {
        this(dp3.x, dp3.y, dp3.z);
    }

    public MPoint(MPoint mp) {
        super(mp);
        location = new DPoint3(mp.location);
    }

    public int hashCode() {
        return location.hashCode();
    }

    /**
     * Color and selection are ignored, so two points at the same coordinates are equal.
     */
    public boolean equals(Object o) {
        return (o instanceof MPoint) && 
            location.equals(((MPoint)o).location);
    }

    /**
     * @return true if this MPoint is an MPoint object in pointRef* methods of the given object
     */
    public boolean isChildOf(MObject mo) {
        // Checks by identity against each point reference of mo, requested untransformed. Objects
        // that keep MObject's default of zero references never match.
        for (int i=0;i<mo.getPointRefCount();i++) {
            MPoint mp = mo.getPointRef(i, null);
            if (mp == this) return true;
        }
        return false;
    }

    public boolean isInternalSelectable() {
        return true;
    }

    public MPoint clone() {
        MPoint mp = (MPoint)super.clone();
        // super.clone shares the location reference, so a fresh copy keeps the clone's coordinates
        // independent of the original.
        mp.location = new DPoint3(this.location);
        return mp;
    }


    public void getLocation(DPoint3 dp3, CTransform3D trf) {
        dp3.x = location.x;
        dp3.y = location.y;
        dp3.z = location.z;
        if (trf != null) {
            trf.transform(dp3);
        }
    }

    public final DPoint3 getLocation(CTransform3D trf) {
        DPoint3 dp = new DPoint3(0,0,0);
        getLocation(dp,trf);
        return dp;
    }

    public final DPoint3 getLocation() {
        DPoint3 dp = new DPoint3(0,0,0);
        getLocation(dp,null);
        return dp;
    }

    /**
     * dp3 is taken as transformed coordinates and mapped back with the inverse of a copy of trf,
     * which leaves the caller's transform unchanged. For a scale by 2, input (4,2,0) is stored as
     * (2,1,0), and getLocation with the same trf returns (4,2,0) again.
     */
    public void setLocation(DPoint3 dp3, CTransform3D trf) {
        location.set(dp3);
        if (trf != null) {
            CTransform3D invt = new CTransform3D(trf);
            invt.invert();
            invt.transform(location);
        }
    }


    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        return new MPoint(getPointRef(i,null));
    }

    public int getPointRefCount() {
        return 1;
    }

    public MPoint getPointRef(int i, CTransform3D trot) {
        if (i != 0) {
            throw new ArrayIndexOutOfBoundsException("MPoint stores only one point");
        }
        // Returns this instance rather than a copy, so changes made through the reference move the
        // point itself.
        return this;
    }

    public void transform(CTransform3D t, int flags1, CTransform3D trot) {
        t.transform(location);
    }

    public final void calcCenter(DPoint3 dp, CTransform3D trf) {
        getLocation(dp, trf);
    }

    /**
     * Planar distance in transformed coordinates that ignores z; a point at (3,4) with a null
     * transform is 5 from (0,0).
     */
    public final double distanceFrom(double x, double y, CTransform3D trf)
    {
        DPoint3 dp = getLocation(trf);
        double dx = dp.x - x;
        double dy = dp.y - y;
        return Math.sqrt(dx*dx+dy*dy);
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        final byte version = 0;
        oos.writeByte(version);

        oos.writeDouble(location.x);
        oos.writeDouble(location.y);
        oos.writeDouble(location.z);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException
    {
        // Reads must follow the order writeObject writes in, and any version above 0 is rejected.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize point object with future version (" + version + ")");
        }

        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();

        // Default serialization does not restore the transient field, so it is rebuilt here.
        location = new DPoint3(x, y, z);
    }

    private transient DPoint3 location;


    @Override
    public String toString() {
        return super.toString()+location.toString();
    }

}
