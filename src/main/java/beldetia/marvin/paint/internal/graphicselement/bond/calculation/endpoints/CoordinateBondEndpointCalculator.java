package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

/**
 * End points of coordinate bonds: the axis ends clipped at the shown atom labels.
 */
public class CoordinateBondEndpointCalculator extends SingleBondEndpointCalculator {

    /**
     * Private constructor: INSTANCE is the only instance, and the clipping is inherited unchanged.
     */
    public static final CoordinateBondEndpointCalculator INSTANCE = new CoordinateBondEndpointCalculator();

    private CoordinateBondEndpointCalculator() {
    }
}
