package beldetia.struc.util.moleculeutil;

import beldetia.core.builders.ReactionBuilder;
import beldetia.struc.DPoint3;

/**
 * Utility class for RxnMolecule.<br>
 */
public class RxnMoleculeUtil {

    /**
     * Returns the type of an atom based on its position.
     * Type can be REACTANT (0), PRODUCT (1), or AGENT (2).
     * Operation:<br>
     * - atom belongs to product side if arrow_dist >= 1.0, where
     * arrow_dist is the position along the arrow, see
     * {@link #determineArrowDistance(double, double, double, DPoint3[])}.
     * - atom belongs to agent side if 0.0 < arrow_dist < 1.0.
     * - atom is reactant otherwise.
     *
     * @return REACTANT (0), PRODUCT (1), or AGENT (2)
     * @param x x coordinate of the component
     * @param y y coordinate of the component
     * @param z z coordinate of the component
     * @param arrow the coordinates of the mechanism arrow
     */
    public static int determineComponentType(double x, double y, double z, DPoint3[] arrow) {
        final double distance = determineArrowDistance(x, y, z, arrow);
        // Points at or before the tail, and all points when the arrow is null or zero-length
        // (distance 0), are reactants.
        if (distance <= 0.0) {
            return 0;
        }
        // Strictly between tail and head is agent; exactly at the head already counts as product.
        if (distance < 1.0) {
            return 2;
        }
        return 1;
    }
    
    /**
     * Returns the distance from the arrow.
     * Operation:<br>
     * - distance < 0 before tail,<br>
     * - distance = 0 at tail,<br>
     * - 0 < distance < 1 between tail and head,<br>
     * - distance = 1 at head, and
     * - distance > 1 after head.
     *
     * @param x x coordinate of the component
     * @param y y coordinate of the component
     * @param z z coordinate of the component
     * @param arrow the coordinates of the mechanism arrow
     */
    public static double determineArrowDistance(double x, double y, double z, DPoint3[] arrow) {
        if (arrow == null) {
            return 0.0;
        }
        final double dx = arrow[1].x - arrow[0].x;
        final double dy = arrow[1].y - arrow[0].y;
        final double dz = arrow[1].z - arrow[0].z;
        // This is the squared length; dividing by it (not the length) normalises the projection so
        // the head maps to 1, e.g. an arrow from (0,0,0) to (2,0,0) gives 0.5 at x=1.
        final double length = dx * dx + dy * dy + dz * dz;
        if (length == 0.0) {
            return 0.0; // avoid division by 0
        }
        final double dx_l = dx / length;
        final double dy_l = dy / length;
        final double dz_l = dz / length;
        // Only the component along the arrow counts; sideways offset does not change the result.
        final double arrow_distance = dx_l*(x - arrow[0].x) +
                                      dy_l*(y - arrow[0].y) +
                                      dz_l*(z - arrow[0].z);
        return arrow_distance;

    }
    
    /**
     * Determines the ComponentType of the input point from the specified arrow.
     *
     * @param point point to be examined 
     * @param arrow arrow for the point to be compared
     * @return the determined ComponentType
     */
    public static ReactionBuilder.ComponentType determineType(DPoint3 point, DPoint3[] arrow) {
        final int type = determineComponentType(point.x, point.y, point.z, arrow);
        // Any code other than 1 or 2 maps to REACTANT, matching the 0 returned for reactants.
        switch (type) {
            case 1 : return ReactionBuilder.ComponentType.PRODUCT;
            case 2 : return ReactionBuilder.ComponentType.AGENT;
            default : return ReactionBuilder.ComponentType.REACTANT;
        }
    }    
    
}
