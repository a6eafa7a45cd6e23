/*
 * Stores several 3D points for each atom, so the hydrogens on one atom can share a single property
 * instead of one coordinate block each. The points are keyed by the atom's integer index in its
 * molecule graph. One of three constructors fills the map: from atoms plus a graph, from ready
 * indices, or from a whitespace-separated string. getMap turns the indices back into atoms of a
 * given graph, transform moves the stored points in place, and cloneProp deep-copies them. The map
 * is transient, so readObject and writeObject carry it in their own layout: entry count, then for
 * each entry the index, the point count and x, y, z doubles.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MTransformable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Extended 3D coordinate properties for hydrogens.
 * <br />
 * In case of atoms with implicit hydrogens, instead of storing
 * a separate 3D coordinate block for each hydrogen,
 * this property is used to define coordinates of multiple hydrogens.
 */
@PublicAPI
public class MHCoords3DProp extends MProp implements MTransformable {
    private static final long serialVersionUID = 6646271128663088908L;

    /**
     * Maps an atom index to that atom's array of points; getMap resolves these indices against
     * whatever graph it is handed.
     */
    private transient HashMap<Integer, DPoint3[]> coordMap;


    /**
     * Each atom becomes its position via graph.indexOf. The arrays are stored as given, not
     * copied, so transform also moves points the caller still holds.
     */
    public MHCoords3DProp(Map<MolAtom, DPoint3[]> map, MoleculeGraph graph) {
        coordMap = new HashMap<Integer, DPoint3[]>();
        for (Iterator<MolAtom> it = map.keySet().iterator(); it.hasNext();) {
            MolAtom key = it.next();
            DPoint3[] val = map.get(key);
            coordMap.put(new Integer(graph.indexOf(key)), val);
        }
        // Records the graph's getGrinvCC value through setCoordDependent; cloneProp passes the
        // same value on through getGrinvCC.
        setCoordDependent(graph.getGrinvCC());
    }


    /**
     * The map is copied entry by entry, but the point arrays stay shared with the caller.
     */
    public MHCoords3DProp(Map<Integer, DPoint3[]> map, long grinvCC) {
        coordMap = new HashMap<Integer, DPoint3[]>();
        for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext();) {
            Integer key = it.next();
            DPoint3[] val = map.get(key);
            coordMap.put(key, val);
        }
        setCoordDependent(grinvCC);
    }


    /**
     * Parses groups of "index count x y z ..." tokens. For example, "3 2 0 0 1 0 1 0" maps index 3
     * to the points (0,0,1) and (0,1,0). Number errors become IllegalArgumentException, while a
     * string that ends inside a group makes nextToken throw NoSuchElementException.
     */
    public MHCoords3DProp(String sval) throws IllegalArgumentException {
        coordMap = new HashMap<Integer, DPoint3[]>();
        StringTokenizer st = new StringTokenizer(sval, " \t\r\n");
        try {
            while (st.hasMoreTokens()) {
                int k = Integer.parseInt(st.nextToken());
                int n = Integer.parseInt(st.nextToken());
                DPoint3[] points = new DPoint3[n];
                for (int i = 0; i < n; i++) {
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    points[i] = new DPoint3(x, y, z);
                }
                // A repeated index replaces the points read earlier for it.
                coordMap.put(new Integer(k), points);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Passes 0 to setCoordDependent, since the string carries no graph value.
        setCoordDependent(0);
    }


    /**
     * @deprecated
     */
    public String convertToString(String fmt, int flags) {
        // Loads the property handler by class name and lets it format this prop in fmt; flags is
        // not passed to it.
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }


    /**
     * The map is cloned shallowly: the returned map is separate, but its arrays and points are the
     * same ones that transform changes.
     */
    public Object getPropValue() {
        return coordMap.clone();
    }


    /**
     * Each stored index is resolved with m.getAtom, so every index must be a valid atom position
     * in m.
     */
    public final Map<MolAtom,DPoint3[]> getMap(MoleculeGraph m) {
        Iterator<Integer> it = coordMap.keySet().iterator();
        HashMap<MolAtom,DPoint3[]> map = new HashMap<MolAtom,DPoint3[]>();
        while (it.hasNext()) {
            Object keyObj = it.next();
            Integer k = (Integer) keyObj;
            MolAtom atom = m.getAtom(k.intValue());
            map.put(atom, coordMap.get(k));
        }
        return map;
    }


    /**
     * Returns the live array, or null when no points are stored for index k.
     */
    public final DPoint3[] getPoints(int k) {
        return coordMap.get(new Integer(k));
    }


    public String getPropType() {
        return "MHCoords3D";
    }


    public String getPropXSDType() {
        return "ENTITY";
    }


    public MProp cloneProp() {
        // The point arrays are copied, so transforming the clone leaves this prop's points alone.
        HashMap<Integer, DPoint3[]> map = new HashMap<Integer, DPoint3[]>();
        for (Iterator<Integer> it = coordMap.keySet().iterator(); it.hasNext();) {
            Integer key = it.next();
            DPoint3[] points = coordMap.get(key).clone();
            for (int i = 0; i < points.length; i++) {
                points[i] = new DPoint3(points[i]);
            }
            map.put(key, points);
        }
        return new MHCoords3DProp(map, getGrinvCC());
    }


    public Object clone() {
        return cloneProp();
    }


    /**
     * Each point is changed in place by t.transform. Nothing is copied, so arrays shared with a
     * constructor's caller or with getPropValue's map move too.
     */
    public void transform(CTransform3D t) {
        Iterator<DPoint3[]> it = coordMap.values().iterator();
        while (it.hasNext()) {
            DPoint3[] points = it.next();
            for (int i = 0; i < points.length; i++) {
                t.transform(points[i]);
            }
        }
    }


    /**
     * Rebuilds the transient map from the layout written by writeObject; setCoordDependent is not
     * called here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        coordMap = new HashMap<Integer, DPoint3[]>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int k = in.readInt();
            int npoints = in.readInt();
            DPoint3[] p = new DPoint3[npoints];
            for (int j = 0; j < npoints; j++) {
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                p[j] = new DPoint3(x, y, z);
            }
            coordMap.put(new Integer(k), p);
        }
    }


    /**
     * The entry count goes first so readObject knows how many index and point-count groups follow.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Set<Integer> keySet = coordMap.keySet();
        Iterator<Integer> it = keySet.iterator();
        out.writeInt(keySet.size());
        while (it.hasNext()) {
            Integer k = it.next();
            DPoint3[] p = coordMap.get(k);
            out.writeInt(k.intValue());
            out.writeInt(p.length);
            for (int i = 0; i < p.length; i++) {
                out.writeDouble(p[i].x);
                out.writeDouble(p[i].y);
                out.writeDouble(p[i].z);
            }
        }
    }


    /**
     * Entries are paired in the iteration order of the two maps. Each pair must have equal lengths
     * and pointwise equal DPoint3 values, and a leftover entry on either side means unequal.
     */
    public boolean equals(Object o) {
        if (o instanceof MHCoords3DProp) {
            MHCoords3DProp p = (MHCoords3DProp)o;
            Iterator<Integer> it1 = coordMap.keySet().iterator();
            Iterator<Integer> it2 = p.coordMap.keySet().iterator();
            while (it1.hasNext() && it2.hasNext()) {
                Integer k1 = it1.next();
                DPoint3[] points1 = coordMap.get(k1);
                Integer k2 = it2.next();
                DPoint3[] points2 = p.coordMap.get(k2);
                if (points1.length != points2.length) {
                    return false;
                }
                for (int i = 0; i < points1.length; i++) {
                    DPoint3 dPoint1 = points1[i];
                    DPoint3 dPoint2 = points2[i];
                    if (!dPoint1.equals(dPoint2)) {
                        return false;
                    }
                }
            }
            if (it1.hasNext() || it2.hasNext()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Equal props need the same number of entries, so using the entry count keeps the hash
     * consistent with equals.
     */
    public int hashCode() {
        return coordMap.size();
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator<Integer> it = coordMap.keySet().iterator();
        boolean first = true;
        while (it.hasNext()) {
            Integer k = it.next();
            DPoint3[] points = coordMap.get(k);
            // A newline precedes every entry, including the first; the string constructor reads
            // newline as whitespace, so the output still parses.
            if (first) {
                sb.append('\n');
            }
            sb.append(k);
            sb.append(' ');
            sb.append(points.length);
            for (int i = 0; i < points.length; i++) {
                sb.append(' ');
                sb.append(points[i].x);
                sb.append(' ');
                sb.append(points[i].y);
                sb.append(' ');
                sb.append(points[i].z);
            }
            first = true;
        }
        return sb.toString();
    }
}
