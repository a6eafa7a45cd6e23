package beldetia.hitdisplay.similarity;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Class for computing a bounding box of a molecule, in order to place
 * labels or similarity scores.
 */
class BoundingBox2 {
    /**
     * Bounds are in the molecule's own coordinate units, and all six are fixed at construction, so
     * later atom moves are not reflected.
     */
    private final double xMin;
    private final double xMax;
    private final double yMin;
    private final double yMax;
    private final double zMin;
    private final double zMax;

    private final Molecule mol;

    /**
     * Creates a new bounding box around a molecule
     *
     * @param molecule the molecule, not null
     */
    BoundingBox2(Molecule molecule) {
        final int atomCount = molecule.getAtomCount();

        if (atomCount == 0) {
            throw new IllegalArgumentException("The molecule should contain at least one atom");
        }

        // Seeding with the first atom rather than infinities keeps every bound equal to a real
        // coordinate, so a single-atom molecule gives a zero-size box.
        final MolAtom atom = molecule.getAtom(0);
        double xMin = atom.getX();
        double xMax = atom.getX();
        double yMin = atom.getY();
        double yMax = atom.getY();
        double zMin = atom.getZ();
        double zMax = atom.getZ();

        for (int i = 1; i < atomCount; i++) {
            final MolAtom curAtom = molecule.getAtom(i);
            // The else-if is sound because after seeding xMin <= xMax, so a value below the
            // minimum can never also be above the maximum; the same holds for y and z.
            if (curAtom.getX() < xMin) {
                xMin = curAtom.getX();
            } else if (curAtom.getX() > xMax) {
                xMax = curAtom.getX();
            }

            if (curAtom.getY() < yMin) {
                yMin = curAtom.getY();
            } else if (curAtom.getY() > yMax) {
                yMax = curAtom.getY();
            }

            if (curAtom.getZ() < zMin) {
                zMin = curAtom.getZ();
            } else if (curAtom.getZ() > zMax) {
                zMax = curAtom.getZ();
            }
        }

        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        this.zMin = zMin;
        this.zMax = zMax;

        this.mol = molecule;
    }

    /** Checks whether the molecule is degenerate in 2D (zero extent in x and y) */
    boolean isDegenerateIn2D(){
        // Exact double equality is used, so two atoms a tiny distance apart already count as
        // non-degenerate.
        return xMin == xMax && yMin == yMax;
    }

    /** Checks whether the molecule is degenerate in 3D (zero extent in x, y and z) */
    boolean isDegenerateIn3D(){
        return isDegenerateIn2D() && zMin == zMax;
    }

    double getxMin() {
        return xMin;
    }

    double getxMax() {
        return xMax;
    }

    double getyMin() {
        return yMin;
    }

    double getyMax() {
        return yMax;
    }

    double getzMin() {
        return zMin;
    }

    double getzMax() {
        return zMax;
    }

    Molecule getMolecule() {
        return this.mol;
    }

    @Override
    public String toString() {
        return "x: " + xMin + "/" + xMax
                + " y: " + yMin + "/" + yMax
                + " z: " + zMin + "/" + zMax;
    }
}
