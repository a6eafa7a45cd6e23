package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

/**
 * End points of single or double query bonds: the axis ends clipped at the shown atom labels.
 */
public class SingleOrDoubleBondEndPointCalculator extends SingleBondEndpointCalculator {

    /**
     * Private constructor: INSTANCE is the only instance, with the inherited clipping.
     */
    public static final SingleOrDoubleBondEndPointCalculator INSTANCE = new SingleOrDoubleBondEndPointCalculator();

    private SingleOrDoubleBondEndPointCalculator() {
    }
}
