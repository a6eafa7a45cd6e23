package beldetia.marvin.modelling.edit;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * <p>
 * This class allows rotate a molecule around an axis defined
 * by two points.</p>
 *
 * <p>
 * The methods require proper arguments: Any two points in space should serve
 * as axis points, but the length of the connecting line of these two points
 * can't be less than 1e-5 (ten to the power of minus 5).</p>
 * <p>User should make calls in the following order to prepeare for the
 * rotating procedure:</p>
 * <ol>
 * <li>axis point 1</li>
 * <li>axis point 2</li>
 * <li>molecule</li>
 * <li>rotate</li>
 * </ol>
 * <p>
 * Any of the {@link #setAxisPoint1} and {@link #setAxisPoint2} methods have
 * three {@code double} typed arguments to specify a point or one
 * {@link DPoint3} or {@link MolAtom} typed argument</p>
 * <p>
 * Molecules can be set by calling {@link #setMoleculeToRotate}.</p>
 * <p>
 * Finally after having called the {@link #rotate(double)} method, the rotated
 * molecule can be got via calling {@link #getRotatedMolecule}.</p>
 * <p>Call method chain</p>
 * <code>
 * <pre>
 * Molecule mol = readingPdbFileFromSomewhere();
 * Rotate r = new Rotate();
 * r.setAxisPoint1(0,0,0);
 * r.setAxisPoint2(5,2,0);
 * r.setMoleculeToRotate(mol);
 * r.rotate(Math.PI);
 * //now mol contains the rotated molecule
 * mol = r.getRotatedMolecule();
 * //now mol conatins the rotated molecule
 * </pre>
 * </code>
 */
public class Rotate {

    /**
     * Both axis points default to the origin. rotate() rejects an axis shorter than 1e-5, so both
     * points must be set before rotating.
     */
    private double x1, y1, z1;

    private double x2, y2, z2;

    private MoleculeGraph molecule;
    
    /**
     * Every setter resets this flag, so getRotatedMolecule() only returns after a rotate() call
     * made with the current settings.
     */
    private boolean wasRotated = false;

    /**
     * Sets the first point of the axis.
     *
     * @param point1 the point to serve as the first point of the axis
     */
    public void setAxisPoint1(DPoint3 point1) {

        setAxisPoint1(point1.x, point1.y, point1.z);
        this.wasRotated = false;
    }

    /**
     * Sets the second point of the axis.
     *
     * @param point2 the point to serve as the second point of the axis
     */
    public void setAxisPoint2(DPoint3 point2) {

        setAxisPoint2(point2.x, point2.y, point2.z);
        this.wasRotated = false;
    }

    /**
     * Sets the first point of the axis.
     *
     * @param a1 the first point of the axis
     */
    public void setAxisPoint1(MolAtom a1) {

        setAxisPoint1(a1.getX(), a1.getY(), a1.getZ());
        this.wasRotated = false;
    }

    /**
     * Sets the second point of the axis.
     *
     * @param a2 the second point of the axis
     */
    public void setAxisPoint2(MolAtom a2) {

        setAxisPoint2(a2.getX(), a2.getY(), a2.getZ());
        this.wasRotated = false;
    }

    /**
     * Sets the first point of the axis.
     *
     * @param x3 x3 coordinate
     * @param y3 y3 coordinate
     * @param z3 z3 coordinate
     */
    public void setAxisPoint1(double x3, double y3, double z3) {

        this.x1 = x3;
        this.y1 = y3;
        this.z1 = z3;
        this.wasRotated = false;
    }

    /**
     * Sets the second point of the axis.
     *
     * @param x3 x3 coordinate
     * @param y3 y3 coordinate
     * @param z3 z3 coordinate
     */
    public void setAxisPoint2(double x3, double y3, double z3) {

        this.x2 = x3;
        this.y2 = y3;
        this.z2 = z3;
        this.wasRotated = false;
    }

    /**
     * Specifies the molecule to be rotated around the axis.
     *
     * @param mol the molecule to rotate
     */
    public void setMoleculeToRotate(MoleculeGraph mol) {

        this.molecule = mol;
        this.wasRotated = false;
    }

    /**
     * Rotates the molecule specified by {@link #setMoleculeToRotate} around the
     * axis specified by {@link #setAxisPoint1} and {@link #setAxisPoint2}
     * 
     * @param radian Rotation angle in radian. The holding hand has the thump in direction P1->P2
     */
    public void rotate(double radian) {

        // Euclidean distance between the two axis points. For the points (0,0,0) and (5,2,0) it is
        // √29 ≈ 5.39.
        double axisLength = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
        if (axisLength < 1e-5) {
            throw new UnsupportedOperationException("Axis points were not setted properly. Axis length < 1e-5");
        }

        if (this.molecule == null) {
            throw new UnsupportedOperationException("Set either molecule or coordinates to rotate.");
        }

        DPoint3 origo = new DPoint3();
        // The rotation axis passes through the origin, so the molecule is moved so that the axis
        // midpoint lies at the origin, rotated, and then moved back.
        DPoint3 centerOfAxis = new DPoint3((x1 + x2) / 2, (y1 + y2) / 2, (z1 + z2) / 2);

        CTransform3D pushToCenter = new CTransform3D();
        pushToCenter.setTranslation(DPoint3.subtract(origo, centerOfAxis));
        CTransform3D rotate = new CTransform3D();
        // The direction is P2 - P1, which points from P1 toward P2.
        rotate.setRotation(x2 - x1, y2 - y1, z2 - z1, radian);
        CTransform3D pushBack = new CTransform3D();
        pushBack.setTranslation(centerOfAxis);
        // The composition order matters. The combined transform is pushBack·rotate·pushToCenter,
        // so the translation to the origin happens first and the translation back happens last.
        rotate.mul(pushToCenter);
        pushBack.mul(rotate);

        // The molecule is changed in place. getRotatedMolecule() returns this same object and not
        // a copy.
        molecule.transform(pushBack);
        this.wasRotated = true;
    }

    /**
     * Returns the rotated molecule.
     *
     * @return the rotated molecule.
     *
     * @throws UnsupportedOperationException if no molecule has been rotated yet, or no rotation performed on the 
     * current molecule after setting the axis-points.
     */
    public MoleculeGraph getRotatedMolecule() {
        if (!this.wasRotated) {
            throw new UnsupportedOperationException("Perform rotate(angle) method on the setted environment before getting coordinates");
        }
        return this.molecule;
    }

    /**
     * <p>
     * Rotates the molecule <code>molecule</code> around the axis defined by the two
     * points.</p>
     * <p>
     * This method sets the molecule to rotate, the two points of the axis and
     * performs the rotate operation.</p> 
     *
     * @param molecule the molecule to be rotated
     * @param axis1 the first point of the axis
     * @param axis2 the second point of the axis
     * @param radian the rotation angle in radian
     * @throws IllegalArgumentException if the axis is too short or the molecule is null
     */
    public static void rotate(MoleculeGraph molecule, DPoint3 axis1, DPoint3 axis2, double radian) {

        try {
            Rotate r = new Rotate();
            r.setAxisPoint1(axis1);
            r.setAxisPoint2(axis2);
            r.setMoleculeToRotate(molecule);
            r.rotate(radian);
        } catch (UnsupportedOperationException u) {
            // The static helper turns setup errors (a short axis or a null molecule) into
            // IllegalArgumentException.
            throw new IllegalArgumentException(u);
        }
    }
}
