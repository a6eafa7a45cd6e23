package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;

/**
 * Calculates the shape of a bond line in the bond's own frame: the bond runs along the x axis
 * from 0 (its first end point) to its length, centred on y = 0.
 */
public interface ShapeCalculator {

    /**
     * The returned shape is in the bond's frame; the representations place it on the bond.
     */
    Shape getShape(MolBond bond, BondConfigurer configuration);
}
