package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

/**
 * End points of bonds drawn with three lines: the axis ends clipped at the shown atom labels.
 */
public class TripleBondEndpointCalculator extends SingleBondEndpointCalculator {

    /**
     * Private constructor: INSTANCE is the only instance, with the inherited clipping.
     */
    public static final TripleBondEndpointCalculator INSTANCE = new TripleBondEndpointCalculator();

    private TripleBondEndpointCalculator() {
    }
}
