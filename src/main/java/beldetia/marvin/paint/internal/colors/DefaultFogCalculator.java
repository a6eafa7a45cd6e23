package beldetia.marvin.paint.internal.colors;

import java.awt.Color;

/**
 * Fades colours toward the background in proportion to their depth within the depth range of the
 * molecule: the nearest atoms keep their colour, the farthest are faded most. The strength is the
 * fog factor (0-100) times the molecule's own fog factor; flat molecules are not fogged.
 */
public class DefaultFogCalculator implements FogCalculator {

    private static final double MAX_FOG_FACTOR = 100.0;

    private final Color background;
    private final int fogFactor;
    private final FogCalculationContext context;

    public DefaultFogCalculator(Color background, int fogFactor, FogCalculationContext context) {
        this.background = background;
        this.fogFactor = fogFactor;
        this.context = context;
    }

    @Override
    public Color applyFogCalculationFor(Color color, double z) {
        // The colour passes through unchanged with no colour, no background, a zero factor or a
        // flat molecule.
        if (color == null || background == null || fogFactor == 0 || !context.isReal3D()) {
            return color;
        }
        double min = context.getMinZCoordinate();
        double max = context.getMaxZCoordinate();
        // Larger z is nearer the viewer.
        double farness = Math.max(0, Math.min(1, (max - z) / (max - min)));
        // Farness 0.75 with fogFactor 50 gives 0.375, times the molecule's own factor.
        double fog = farness * fogFactor / MAX_FOG_FACTOR * context.getFogFactorConcerningMolecule();
        return mix(color, background, fog);
    }

    /**
     * Ratio 0 keeps the colour and ratio 1 gives the other colour. Alpha always comes from the
     * first colour.
     */
    static Color mix(Color color, Color other, double ratio) {
        int r = (int) Math.round(color.getRed() + (other.getRed() - color.getRed()) * ratio);
        int g = (int) Math.round(color.getGreen() + (other.getGreen() - color.getGreen()) * ratio);
        int b = (int) Math.round(color.getBlue() + (other.getBlue() - color.getBlue()) * ratio);
        return new Color(r, g, b, color.getAlpha());
    }
}
