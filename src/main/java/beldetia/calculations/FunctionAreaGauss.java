/*
 * Approximates the area of a molecule's projection onto the plane given by a 3-component direction
 * vector, as a function an optimizer can drive over that vector. Each atom is a 2D Gaussian whose
 * integral equals its van der Waals disc area. setVariables rebuilds atomlist for every direction
 * from the projected atoms and from negative pairwise product terms that subtract overlaps.
 * getFunctionValue sums these integrals. The gradient comes from central differences, which call
 * setVariables repeatedly. maxRadius, maxZ and addCirclePointCoordinates measure or draw the
 * extent of the projected atoms.
 */
package beldetia.calculations;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.util.Vector;

class FunctionAreaGauss extends FunctionArea {

    /**
     * atoms keeps the molecule's atom order. atomlist is cleared and refilled on every
     * setVariables, holding the accepted atoms and the weighted Product overlap nodes.
     */
    private Atom[] atoms; //intersection graph's members, and also the orginal molecule's atoms
    private Vector<Node> atomlist; //this vector store the vertices and edges of the intersection graph
    /**
     * These defaults are always overwritten by the constructor.
     */
    private double distanceLimit = 2.9;
    private double distanceLimitThr = 0.1;
    private double ratioLimit = 0.89;
    private double ratioLimitThr = 0.02;
    /**
     * Counts getFunctionGradient calls.
     */
    int step = 0;
    Molecule m;
    /**
     * Selects the smooth add (true) or the hard-cutoff addSimple (false) when atomlist is built.
     */
    boolean opt = true;

    class Atom extends Node {
        double[] xyz;
        double pOrig;
        double aOrig;

        /**
         * a = p/vdw² makes integral2D = p·PI/a = PI·vdw², the disc area. Example: vdw 1.7 gives
         * PI·2.89 ≈ 9.08.
         */
        public Atom(double[] xyz, double vdw) {
            this.xyz = xyz;
            p = 2.05477;
            a = p / vdw / vdw;
            pOrig = p;
            aOrig = a;
            radius = vdw;
        }

        public void resetParameters() {
            p = pOrig;
            a = aOrig;
        }

        /**
         * Reads the enclosing variables, so the projection follows whatever direction was last
         * copied in.
         */
        public void projectOnPlane() {
            MolGeom.parallelToPlaneUnnormalized(xyz, pxyz, variables);
        }

        // area calculation: A = P*PI/a
        @Override
        public double integral2D() {
            return super.integral2D();
        }

    }

    /**
     * Holds a 2D Gaussian p·exp(-a·r²) centred at the projected point pxyz. getDistSQ compares
     * projected centres, not the 3D coordinates.
     */
    private class Node {
        double[] pxyz = new double[3];
        double a;
        double p;
        double radius;

        // area calculation: A = P*PI/a
        public double integral2D() {
            return p * Math.PI / a;
        }

        public double getA() {
            return a;
        }

        public double getP() {
            return p;
        }

        public double getDistSQ(Node a) {
            double abx = pxyz[0] - a.pxyz[0];
            double aby = pxyz[1] - a.pxyz[1];
            double abz = pxyz[2] - a.pxyz[2];
            return abx * abx + aby * aby + abz * abz;
        }

        public double getRadius() {
            return radius;
        }
    }

    /**
     * Multiplying two Gaussians gives a Gaussian whose exponent is a1+a2 and whose centre is the
     * a-weighted mean of both centres. Its prefactor is negated, so adding it to the sum subtracts
     * the pair's overlap, as in inclusion-exclusion.
     */
    private class Product extends Node {

        // negative overlap term of two Gaussians
        Product(Node g1, Node g2, double rSQ) {
            // Coefficient
            a = g1.getA() + g2.getA();
            p = -1 * g1.getP() * g2.getP() * Math.exp(-g1.getA() * g2.getA() * rSQ / a);
            pxyz[0] = (g1.getA() * g1.pxyz[0] + g2.getA() * g2.pxyz[0]) / a;
            pxyz[1] = (g1.getA() * g1.pxyz[1] + g2.getA() * g2.pxyz[1]) / a;
            pxyz[2] = (g1.getA() * g1.pxyz[2] + g2.getA() * g2.pxyz[2]) / a;
            radius = Math.sqrt(Math.abs(p / a)); // this is because P*PI/a = PI*R^2
        }
    }

    /**
     * Only the atom coordinates and radii are stored here. Projection waits until setVariables
     * supplies a direction.
     */
    public FunctionAreaGauss(Molecule m, double distanceLimit,
            double distanceLimitThr, double ratioLimit, double ratioLimitThr) {
        this.m = m;
        atoms = new Atom[m.getAtomCount()];
        atomlist = new Vector<Node>();
        MolAtom a;
        for (int i = 0; i < m.getAtomCount(); i++) {
            a = m.getAtom(i);
            double vdw = PeriodicSystem.getVanDerWaalsRadius(a.getAtno());
            atoms[i] = new Atom(new double[]{a.getX(), a.getY(), a.getZ()}, vdw);
        }
        this.distanceLimit = distanceLimit;
        this.distanceLimitThr = distanceLimitThr;
        this.ratioLimit = ratioLimit;
        this.ratioLimitThr = ratioLimitThr;
    }

    @Override
    public boolean setVariables(double[] vars) {
        // variables must be updated before projectOnPlane, which reads it.
        MolGeom.arrayCopy(vars, variables);
        atomlist.clear();
        for (int i = 0; i < atoms.length; i++) {
            // add scales an atom's p in place. Without this reset, that damping would accumulate
            // across evaluations.
            atoms[i].resetParameters();
            atoms[i].projectOnPlane();
            if (opt) {
                add(atoms[i]);
            } else {
                addSimple(atoms[i]);
            }
        }
        return true;
    }

    /**
     * Adds an arrow polyline between the origin and the point of the current direction vector to a
     * new MDocument made for m, then returns m.
     */
    @Override
    public Molecule outputAsMol() {
        MPoint mp2 = new MPoint(0, 0, 0);
        MPoint mp1 = new MPoint(variables[0], variables[1], variables[2]);
        MPolyline arrow = new MPolyline(mp1, mp2);
        arrow.setArrow(true);
        arrow.setArrowLength(1, 0.8);
        arrow.setArrowWidth(1, 0.5);
        MDocument md = m.getDocument();
        md = new MDocument(m);
        md.addObject(arrow);
        return m;
    }

    /**
     * Only the nodes present on entry (max) are tested; products created during this call are not
     * compared with g. The first atom, with max 0, is accepted unchecked.
     */
    private void add(Atom g) {
        int count = 0;
        int max = atomlist.size();
        double overlap = 0, rlimit, rSQ, r, rat, s;
        while (count < max) {
            Node gs = atomlist.get(count++);
            rSQ = g.getDistSQ(gs);
            r = Math.sqrt(rSQ);
            rlimit = (g.radius + gs.radius) * distanceLimit;
            // scale gives s = 1 while r is below rlimit and fades to 0 at rlimit +
            // distanceLimitThr, so pairs near the cutoff contribute a weighted overlap.
            s = scale(r - rlimit, distanceLimitThr);
            if (s > 0) {
                Product p = new Product(g, gs, rSQ);
                p.p = p.p * s;
                overlap += p.integral2D();
                atomlist.add(p);
            }
        }
        if (max > 0) {
            rat = Math.abs(overlap / g.integral2D());
            // ratio is the overlap area relative to g's own disc. With 0.89 and 0.02, a ratio of
            // 0.88 gives s = 1 and keeps everything. A ratio of 0.91 or more gives s = 0, which
            // drops g and its new products. Between the two, g and its products are damped by s.
            s = scale(rat - ratioLimit, ratioLimitThr);
            if (s == 0) {
                atomlist.setSize(max);
                return;
            } else {
                if (s != 1) {
                    for (int i = max; i < atomlist.size(); i++) {
                        Product node = (Product) atomlist.elementAt(i);
                        node.p *= s;
                    }
                    g.p *= s;
                }
            }
        }
        atomlist.add(g);
    }

    /**
     * Uses hard cutoffs: a pair counts only if its projected distance is below
     * (rg+rs)·distanceLimit + distanceLimitThr, and g is rejected when its overlap ratio exceeds
     * ratioLimit + ratioLimitThr. Products are unweighted, and g's p stays unchanged.
     */
    private void addSimple(Atom g) {
        int count = 0;
        int max = atomlist.size();
        double overlap = 0, rlimit, rlimitSQ, rSQ, rat;
        while (count < max) {
            Node gs = atomlist.get(count++);
            rSQ = g.getDistSQ(gs);
            rlimit = (g.radius + gs.radius) * distanceLimit + distanceLimitThr;
            rlimitSQ = rlimit * rlimit;
            if (rSQ < rlimitSQ) {
                Product p = new Product(g, gs, rSQ);
                overlap += p.integral2D();
                atomlist.add(p);
            }

        }

        rat = Math.abs(overlap / g.integral2D());
        if (rat > ratioLimit + ratioLimitThr) {
            atomlist.setSize(max);
            return;
        }

        atomlist.add(g);
    }

    @Override
    public double getFunctionValue() {
        // get function value
        double f = 0.0;
        // Relies on atomlist built by the latest setVariables. sign is -1 after setMax(true), so a
        // minimizer then maximizes the area.
        for (Node node : atomlist) {
            f += node.integral2D() * sign;
        }
        return f;

    }
    int tot = 0;

    /**
     * Returns the same gradient array on every call, overwritten each time. Each call costs about
     * three setVariables runs per component.
     */
    public double[] getFunctionGradient() {
        step++;
        getNumericDerivate(gradient);
        return gradient;
    }

    /**
     * For each pair, half of (projected distance + both radii) is the radius of a circle spanning
     * both projected discs along their line. The largest such value is returned, or -1 for fewer
     * than two atoms.
     */
    double maxRadius() {
        double radius = -1, d;
        for (int i = 0; i < atoms.length - 1; i++) {
            for (int j = i + 1; j < atoms.length; j++) {
                d = (Math.sqrt(atoms[i].getDistSQ(atoms[j])) + atoms[i].radius + atoms[j].radius) / 2;
                if (radius == -1 || d > radius) {
                    radius = d;
                }
            }
        }

        return radius;
    }

    double maxZ() {
        // Normalizes variables in place before taking dot products, so the stored direction gets
        // unit length as a side effect.
        MolGeom.normalize(variables);
        double[] tmp = new double[3];
        double maxZ = -1;
        for (int i = 0; i < atoms.length - 1; i++) {
            for (int j = i + 1; j < atoms.length; j++) {
                MolGeom.minusVec(atoms[i].xyz, atoms[j].xyz, tmp);
                double d = Math.abs(MolGeom.dot3D(tmp, variables)) + atoms[i].radius + atoms[j].radius;
                if (d > maxZ) {
                    maxZ = d;
                }
            }
        }

        return maxZ;
    }

    /**
     * Picks the pair with the largest spanning radius, as in maxRadius, and draws a circle of that
     * radius around the midpoint of their outer disc edges. The circle lies in the plane
     * perpendicular to the normalized direction.
     */
    void addCirclePointCoordinates(MDocument md, Color c) {
        int pointsPerCircle = 40;
        double[] ci = new double[3];
        double[] cj = new double[3];
        double[] center = new double[3];
        double[] nnorm = new double[3];

        int imax = 0;
        int jmax = 0;
        // which has the highest distance between each other
        double radius = -1, d;
        for (int i = 0; i < atoms.length - 1; i++) {
            for (int j = i + 1; j < atoms.length; j++) {
                d = (Math.sqrt(atoms[i].getDistSQ(atoms[j])) + atoms[i].radius + atoms[j].radius) / 2;
                if (d > radius) {
                    radius = d;
                    imax = i;
                    jmax = j;
                }
            }
        }
        double ri = atoms[imax].radius;
        double rj = atoms[jmax].radius;


        // get the center of the 3D circle. //////////////////////////////////

        // create a rectangle with points.
        // 0 - i1, 1 - j1, 2- i, 3 - j
        // i1, j1, are in the same direction as 0, i, but the difference between
        // these, is ri, or rj
        MolGeom.minusVec(atoms[imax].pxyz, atoms[jmax].pxyz, ci);
        // ci starts as pi−pj. Scaling it by (li+ri)/li and adding pj reaches the point ri beyond
        // pi. Scaling cj by −rj/li and adding pj reaches the point rj beyond pj. Their distance is
        // li+ri+rj = 2·radius.
        double li = MolGeom.getLength(ci);
        MolGeom.arrayCopy(ci, cj);

        // point i1 = i * (li + ri) / li
        MolGeom.mul(ci, (li + ri) / li);

        // point j1 = j * (-rj) / li + j
        MolGeom.mul(cj, -rj / li);
        MolGeom.plusVec(cj, atoms[jmax].pxyz, cj);
        MolGeom.plusVec(ci, atoms[jmax].pxyz, ci);

        // find the midpoint
        MolGeom.plusVec(ci, cj, center);
        MolGeom.mul(center, 0.5);


        // the normalin vector.
        MolGeom.arrayCopy(variables, nnorm);
        MolGeom.normalize(nnorm);

        MolGeom.arrayCopy(ci, cj);

        int i = 0;
        double[][] crds = new double[1][];
        crds[0] = MolGeom.arrayCopy(ci);

        // The segment count grows with the radius. Example: radius 3 gives p = 120 and theta ≈
        // 0.0524 rad, so 119 rotated segments are drawn plus one closing segment back to ci.
        double p = pointsPerCircle * radius;
        double theta = 2 * Math.PI / p;
        for (i = 1; i < p; i++) {
            crds = MolGeom.rot(crds, theta, center[0], center[1], center[2], nnorm[0], nnorm[1], nnorm[2]);
            MPoint mp2 = new MPoint(cj[0], cj[1], cj[2]);
            MPoint mp1 = new MPoint(crds[0][0], crds[0][1], crds[0][2]);
            MPolyline l = new MPolyline(mp2, mp1, c, c);
            md.addObject(l);
            MolGeom.arrayCopy(crds[0], cj);
        }
        MPoint mp2 = new MPoint(cj[0], cj[1], cj[2]);
        MPoint mp1 = new MPoint(ci[0], ci[1], ci[2]);
        MPolyline l = new MPolyline(mp2, mp1, c, c);
        md.addObject(l);
        MolGeom.arrayCopy(crds[0], cj);
    }
}; // FunctionAreaGauss
