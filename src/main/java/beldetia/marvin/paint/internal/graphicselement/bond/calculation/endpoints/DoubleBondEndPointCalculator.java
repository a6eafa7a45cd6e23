package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

/**
 * End points of bonds drawn with two lines; the lines beside the axis are placed by the representation: the axis ends clipped at the shown atom labels.
 */
public class DoubleBondEndPointCalculator extends SingleBondEndpointCalculator {

    /**
     * The one shared instance; it keeps the inherited clipping and holds no state of its own.
     */
    public static final DoubleBondEndPointCalculator INSTANCE = new DoubleBondEndPointCalculator();

    private DoubleBondEndPointCalculator() {
    }
}
