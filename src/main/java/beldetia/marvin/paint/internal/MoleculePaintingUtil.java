/*
 * Static helpers for molecule painting: one turns the $REGNO property into two display lines, one
 * adjusts an atom's bond weights for label placement, and one computes where plus signs go between
 * reaction components.
 */
package beldetia.marvin.paint.internal;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoleculePaintingUtil {

    public static String[] decodeRegno(MoleculeGraph moleculeGraph) {
        Molecule m = (moleculeGraph instanceof Molecule)?((Molecule)moleculeGraph):null;
        if(m == null) {
            return null;
        }
        String value = MPropHandler.convertToString(m.properties(), "$REGNO");
        if(value != null && value.length() > 2) {
            boolean reac = false;
            char firstChar = value.charAt(0);
            char secondChar = value.charAt(1);
            if((firstChar == 'M' || firstChar == 'R') && (secondChar == 'I' || secondChar == 'E')) {
                reac = (firstChar == 'R');
            } else {
                String[] result = new String[2];
                result[0] = "Invalid regno:";
                result[1] = value;
                return result;
            }
            if(!m.isEmpty() && (MoleculeDrawingUtil.isReaction(m) == reac)) {
                return null;
            }
            String[] result = new String[2];
            result[0] = (secondChar == 'I')? "Internal":"External";
            result[0] += (reac?" reaction":" molecule");
            result[1] = "regno = " + value.substring(2);
            return result;
        }
        return null;
    }

    /**
     * The direction is taken from the sign of weights[1] before it can be zeroed: negative gives
     * 1, positive gives -1 and zero gives 0. weights[1] is cleared unless the label starts with
     * '['.
     */
    static int bondweights(MolAtom atom, double[] weights, String text, CTransform3D preTransform) {
        atom.bondweights(weights, preTransform);

        int dir = weights[1] < .0 ? 1 : weights[1] > .0 ? -1 : 0;

        if (text != null) {
            int length = text.length();

            if (length <= 1 ||
                (length == 2 &&
                 !text.equals(StringUtil.toUpperCase(text)))) {
                weights[0] = 0; // short labels: no weight in atom->text direction
            }

            if (length >= 1 && text.charAt(0) != '[') {
                weights[1] = 0;
            }
        }
        return dir;
    }

    /**
     * @deprecated
     * This method is deprecated instead use: {@link #calculateChargeSignPositions(beldetia.struc.RxnMolecule rxmol)}
     */
    @Deprecated
    public static List<DPoint3> calculateChargeSingPositions(RxnMolecule rxmol) {
        return calculateChargeSignPositions(rxmol);
    }

    /**
     * For each of the two component groups, every component is paired with its nearest other
     * component whose center is not to its right. A plus sign is placed on the line between their
     * centers, at the average of the two parameters GeomUtil returns for the pair. For example,
     * 0.3 and 0.7 give 0.5, which is halfway. A component with no such neighbor adds no sign, and
     * z is always 0.
     */
    public static List<DPoint3> calculateChargeSignPositions(RxnMolecule rxmol) {
        List<DPoint3> plusSignPositions = new ArrayList<DPoint3>();
        DPoint3[][] centers = new DPoint3[2][];
        for (int i = 0; i < centers.length; ++i) {
            int n = rxmol.getComponentCount(i);
            centers[i] = new DPoint3[n];
            for (int j = 0; j < n; ++j) {
                DPoint3 p = rxmol.getCenter(i, j);
                centers[i][j] = p;
            }
        }
        for (int i = 0; i < centers.length; ++i) {
            for (int j = 0; j < centers[i].length; ++j) {
                DPoint3 oj = centers[i][j];
                int kmin = -1;
                double rmin = 0.0;
                for (int k = 0; k < centers[i].length; ++k) {
                    if (j == k) {
                        continue;
                    }
                    DPoint3 ok = centers[i][k];
                    double dx = (ok.x - oj.x);
                    double dy = (ok.y - oj.y);
                    double dz = (ok.z - oj.z);

                    if (dx <= 0) { // only neighbours not to the right are considered
                        double r = dx * dx + dy * dy + dz * dz;
                        if (kmin < 0 || r < rmin) {
                            kmin = k;
                            rmin = r;
                        }
                    }
                }

                if (kmin >= 0) {
                    Molecule mj = rxmol.getComponent(i, j);
                    Molecule mk = rxmol.getComponent(i, kmin);
                    DPoint3 ok = centers[i][kmin];
                    double uj = GeomUtil.getMaxUFor(oj, ok, Arrays.asList(mj));
                    double uk = GeomUtil.getMinUFor(oj, ok, Arrays.asList(mk));
                    double u = (uj + uk) / 2;
                    DPoint3 okc = ok.clone();
                    DPoint3 ojc = oj.clone();
                    double x = ojc.x + u * (okc.x - ojc.x);
                    double y = ojc.y + u * (okc.y - ojc.y);
                    plusSignPositions.add(new DPoint3(x, y, .0));
                }
            }
        }
        return plusSignPositions;
    }
}
