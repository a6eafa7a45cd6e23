/*
 * Builds graphics object points from the attribute strings of MRV point elements and applies the
 * attributes read to each object. Points that refer to atoms are paired with their reference
 * string in a flat list that the caller keeps. Mid points and rectangle points carry their own
 * reference ids. The add flag decides whether a point also joins the point list of the object
 * being read. initGraphicsObject then installs those points and registers the object under its id,
 * so that references can be resolved once the whole document is read.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the MRV readers for graphics objects: their points (written by the MRV exporter as
 * MPoint, MMidPoint, MRectanglePoint, MAtomSetPoint, MElectron and MEFlowBasePoint elements) and
 * their attributes. Points that refer to atoms or other objects are collected and resolved when
 * the whole document is read.
 */
class MObjectReader {

    private MObjectReader() {
    }

    static void initGraphicsObject(Map<String, String> attrHash, MObject o, Map<String, MObject> objHash,
            MPoint[] points, String generationVersion) throws MolFormatException {
        // This is the same as the full overload, with no document given.
        initGraphicsObject(attrHash, null, o, objHash, points, generationVersion);
    }

    /**
     * Sets the points and attributes read for the object, and registers it by its id.
     */
    static void initGraphicsObject(Map<String, String> attrHash, MDocument doc, MObject o,
            Map<String, MObject> objHash, MPoint[] points, String generationVersion) throws MolFormatException {
        // An empty point array leaves the object's points as they are. Arrays.copyOf into
        // MElectron[] throws ArrayStoreException if any point read is not an MElectron.
        if (o instanceof MPolyline && points.length > 0) {
            ((MPolyline) o).setPoints(points);
        } else if (o instanceof MElectronContainer && points.length > 0) {
            ((MElectronContainer) o).setMElectrons(Arrays.copyOf(points, points.length, MElectron[].class));
        }
        for (Map.Entry<String, String> e : attrHash.entrySet()) {
            String key = e.getKey();
            // The id is not set as an attribute; it only registers the object in objHash. With
            // Map.put, a repeated id replaces the earlier object.
            if (key.equals("id")) {
                objHash.put(e.getValue(), o);
            } else if (e.getValue() != null) {
                try {
                    o.setAttribute(key, e.getValue());
                } catch (RuntimeException ex) {
                    throw new MolFormatException("Invalid " + key + " attribute \"" + e.getValue() + "\" in "
                            + o.getClass().getSimpleName(), ex);
                }
            }
        }
    }

    /**
     * The list holds pairs in a row, each point followed by its reference string: even indexes are
     * points, odd indexes are refs. It is created on first use and returned, so the caller must
     * keep the returned list.
     */
    private static List<Object> add(List<Object> v, MPoint p, String refs) {
        if (v == null) {
            v = new ArrayList<Object>();
        }
        v.add(p);
        v.add(refs);
        return v;
    }

    static List<Object> readMAtomSetPoint(List<Object> v, boolean add, List<MPoint> points, String atomRefs,
            double[] weights) throws MolFormatException {
        if (atomRefs == null) {
            throw new MolFormatException("Missing atomRefs in MAtomSetPoint");
        }
        MAtomSetPoint p = new MAtomSetPoint();
        if (weights != null) {
            p.setWeights(weights);
        }
        // The point is recorded in v for reference resolution whether or not it joins the object's
        // own points.
        if (add) {
            points.add(p);
        }
        return add(v, p, atomRefs);
    }

    static List<Object> readMElectron(List<Object> v, boolean add, List<MPoint> points, String atomRefs,
            double[] difLoc) throws MolFormatException {
        if (atomRefs == null) {
            throw new MolFormatException("Missing atomRefs in MElectron");
        }
        MElectron p = new MElectron();
        // difLoc is used only when it has exactly three values. It is stored as one
        // space-separated string, so {1.0, 2.0, 0.0} becomes "1.0 2.0 0.0".
        if (difLoc != null && difLoc.length == 3) {
            p.setAttribute("difLoc", difLoc[0] + " " + difLoc[1] + " " + difLoc[2]);
        }
        if (add) {
            points.add(p);
        }
        return add(v, p, atomRefs);
    }

    static List<Object> readMEFlowBasePoint(List<Object> v, boolean add, List<MPoint> points, String atomRef)
            throws MolFormatException {
        if (atomRef == null) {
            throw new MolFormatException("Missing atomRef in MEFlowBasePoint");
        }
        MEFlowBasePoint p = new MEFlowBasePoint();
        if (add) {
            points.add(p);
        }
        return add(v, p, atomRef);
    }

    static void readMMidPoint(boolean add, List<MPoint> points, String pos, String lineRef)
            throws MolFormatException {
        // A missing pos means 0. The line id stays in the temporary point rather than going into a
        // pair list.
        MTempMidPoint p = new MTempMidPoint(pos == null ? 0 : parseInt(pos, "pos"), lineRef);
        if (add) {
            points.add(p);
        }
    }

    static void readMRectanglePoint(boolean add, List<MPoint> points, String pos, String rectRef)
            throws MolFormatException {
        MTempRectanglePoint p = new MTempRectanglePoint(pos == null ? 0 : parseInt(pos, "pos"), rectRef);
        if (add) {
            points.add(p);
        }
    }

    static void readMPoint(boolean add, List<MPoint> points, String x, String y, String z)
            throws MolFormatException {
        // x and y are required, since parseDouble fails on null; z is optional and defaults to 0.
        MPoint p = new MPoint(parseDouble(x, "x"), parseDouble(y, "y"), z == null ? 0 : parseDouble(z, "z"));
        if (add) {
            points.add(p);
        }
    }

    static MPoint[] toArray(List<MPoint> points) {
        return points.toArray(new MPoint[points.size()]);
    }

    private static int parseInt(String s, String what) throws MolFormatException {
        try {
            // The value is trimmed first, so " 2 " reads as 2.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid " + what + " \"" + s + "\"", ex);
        }
    }

    private static double parseDouble(String s, String what) throws MolFormatException {
        if (s == null) {
            throw new MolFormatException("Missing " + what + " coordinate in MPoint");
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid " + what + " coordinate \"" + s + "\"", ex);
        }
    }
}
