/*
 * Sums, for each neighbour of the atom, the vector from the transformed atom position to the
 * transformed neighbour position, divided by n times the bond length, into w. The three-argument
 * overload counts every neighbour, while explh false skips neighbours with atomic number 1.
 */
package beldetia.struc.util.atomutil;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Sums the bond directions of an atom, each divided by the bond length and
 * the number of counted bonds.
 */
public class BondWeights {

    public static void calculate(MolAtom ma, double[] w, CTransform3D t) {
        calculate(ma, w, t, true);
    }

    public static void calculate(MolAtom ma, double[] w, CTransform3D t, boolean explh) {
        final int bondCount = ma.getBondCount();

        // n is the divisor shared by every term; with explh false the atom's explicit H count is
        // taken off.
        final int n = explh ? bondCount : bondCount - ma.getExplicitHcount();

        w[0] = 0;
        w[1] = 0;
        w[2] = 0;
        DPoint3 origin = ma.getLocation();
        t.transform(origin);

        final DPoint3 p = new DPoint3();
        double r = 0;
        for (int i = 0; i < bondCount; ++i) {
            final MolBond b = ma.getBond(i);
            final MolAtom other = b.getOtherAtom(ma);
            if (other.getAtno() != 1 || explh) {
                other.getLocation(p);
                t.transform(p);
                // For example, two counted bonds of length 1.5 give r = 3, so each offset
                // contributes a third.
                r = n * b.getLength();
                w[0] += (p.x - origin.x) / r;
                w[1] += (p.y - origin.y) / r;
                w[2] += (p.z - origin.z) / r;
            }
        }
    }

}
