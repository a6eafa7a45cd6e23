package com.beldetia.marvin.editor.molecule.fusion.merge;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

/**
 * Computes the transformation that lays a guest bond onto a host bond: the guest's first atom goes
 * onto the host's first atom and the guest bond turns into the direction of the host bond.
 */
public class BondMerger {

    private final CTransform3D transform;

    /**
     * @param hostBond the bond laid onto
     * @param guestBond the bond moved
     * @param view the view transformation; a guest bond pointing opposite to the host bond is
     * turned around the axis of the view
     */
    public BondMerger(MolBond hostBond, MolBond guestBond, CTransform3D view) {
        DPoint3 p1 = hostBond.getAtom1().getLocation();
        DPoint3 p2 = hostBond.getAtom2().getLocation();
        DPoint3 q1 = guestBond.getAtom1().getLocation();
        DPoint3 q2 = guestBond.getAtom2().getLocation();
        // u is the guest bond's direction and v the host bond's. A bond of zero length is taken as
        // pointing along x.
        double[] u = unit(q2.x - q1.x, q2.y - q1.y, q2.z - q1.z);
        double[] v = unit(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);

        CTransform3D move = new CTransform3D();
        // Puts the guest's first atom onto the host's first atom.
        move.setTranslation(p1.x - q1.x, p1.y - q1.y, p1.z - q1.z);

        // Clamped so that rounding cannot push the cosine past ±1.
        double dot = Math.max(-1, Math.min(1, u[0] * v[0] + u[1] * v[1] + u[2] * v[2]));
        // Computes u × v. Its length is the sine of the angle, and its direction is the axis
        // turning u into v.
        double[] axis = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        double sin = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        // Parallel or opposite bonds give no usable axis, so the view axis is used and an opposite
        // bond flips within the drawing plane.
        if (sin < 1e-9) {
            axis = viewAxis(view);
        }
        CTransform3D turn = new CTransform3D();
        // atan2 gives the angle in 0..π. For example, perpendicular bonds give sin 1 and dot 0, so
        // the angle is π/2.
        turn.setRotation(axis[0], axis[1], axis[2], Math.atan2(sin, dot));
        turn.setRotationCenter(p1);
        // The translation is applied first, then the turn about the host's first atom.
        turn.mul(move);
        transform = turn;
    }

    /**
     * @return the transformation to apply to the guest
     */
    public CTransform3D getTransform() {
        // Returns a copy, so callers cannot change the stored transformation.
        return new CTransform3D(transform);
    }

    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l == 0 ? new double[] {1, 0, 0} : new double[] {x / l, y / l, z / l};
    }

    /** The direction the view looks along, in molecule coordinates. */
    private static double[] viewAxis(CTransform3D view) {
        if (view == null) {
            return new double[] {0, 0, 1};
        }
        // The view is copied before inversion, so the caller's view is not changed.
        CTransform3D inv = new CTransform3D(view);
        inv.invert();
        // Mapping two points back and taking their difference removes the view's translation and
        // leaves only the direction.
        DPoint3 o = new DPoint3(0, 0, 0);
        DPoint3 z = new DPoint3(0, 0, 1);
        inv.transform(o);
        inv.transform(z);
        return unit(z.x - o.x, z.y - o.y, z.z - o.z);
    }
}
