package beldetia.marvin.paint.internal.colors;

import java.awt.Color;

/**
 * Depth cueing: colours of far objects are faded into the background.
 */
public interface FogCalculator {

    /**
     * @param color the colour of the object
     * @param z its graphical depth coordinate
     * @return the colour seen through the fog
     */
    Color applyFogCalculationFor(Color color, double z);
}
