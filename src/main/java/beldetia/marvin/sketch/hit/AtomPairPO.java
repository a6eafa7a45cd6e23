/*
 * Represents a pair of atoms under the pointer, with weights for the position between them. It
 * paints outlined circles at both atoms plus a dashed blue line joining them. The pointer position
 * is an MAtomSetPoint over the two atoms that carries those weights, and equality uses only the
 * atoms, in order.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

public class AtomPairPO extends PointedObject {

    /**
     * Always length two; the constructor copies only the first two entries of the given array, so
     * that array needs at least two elements and any further elements are ignored.
     */
    private transient MolAtom[] atoms = new MolAtom[2];
    /**
     * Kept by reference and handed to the MAtomSetPoint unchanged; it plays no part in equals or
     * hashCode.
     */
    private double[] weights;

    public AtomPairPO(MolAtom[] atomPair, double[] weightValues) {
        atoms[0] = atomPair[0];
        atoms[1] = atomPair[1];
        weights = weightValues;
    }

    @Override
    public MolAtom[] getContainedObject() {
        return atoms;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        MAtomSetPoint p = new MAtomSetPoint(atoms);
        p.setWeights(weights);
        return p;
    }

    @Override
    public void paintMarker(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        paintAtomMarker(graphics2D, atoms[0], transformations);
        paintAtomMarker(graphics2D, atoms[1], transformations);
        paintIncipientBond(graphics2D, transformations);
    }

    private void paintIncipientBond(Graphics2D graphics2D, MolPainterTransformations transformations) {
        // Works on a copy of the graphics so the blue color and dashed stroke don't carry over
        // into the caller's context; the copy is disposed at the end.
        Graphics2D graphics = (Graphics2D) graphics2D.create();
        graphics.setColor(Color.BLUE);
        // Both sizes scale with the view: at a transform scale of 20 the line is 1.28 wide, with
        // dashes and gaps of 7.7.
        double strokeWidth = 0.064 * transformations.getTransformScale();
        float[] dash = {(float) (0.385 * transformations.getTransformScale())};
        Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.f, dash, 0.f);
        graphics.setStroke(stroke);
        Point2D atom1Loc = transformations.transform(atoms[0].getLocation());
        Point2D atom2Loc = transformations.transform(atoms[1].getLocation());
        graphics.draw(new Line2D.Double(atom1Loc, atom2Loc));
        graphics.dispose();
    }

    /**
     * Draws only the outline, in the caller's current color and stroke, unlike the filled circles
     * of AtomPO and BondPO; the radius is 0.308 times the transform scale.
     */
    private void paintAtomMarker(Graphics2D graphics2D, MolAtom atom, MolPainterTransformations transformations) {
        double r = 0.308 * transformations.getTransformScale();
        Point2D transformedLocation = transformations.transform(atom.getLocation());
        graphics2D.draw(new Ellipse2D.Double(transformedLocation.getX() - r, transformedLocation.getY() - r, 2.0 * r, 2.0 * r));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AtomPairPO that = (AtomPairPO) o;

        // Order matters: the pair (a, b) is not equal to (b, a).
        return Arrays.equals(atoms, that.atoms);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(atoms);
    }
}
