package beldetia.struc.graphics.analysis;

/**
 * A {@link Formatter} formats analysis data
 * (e.g. properties and descriptors) for displaying in a {@link MAnalysisBox}.
 */
public interface Formatter {

    /**
     * Turns a raw analysis value into display text.
     */
    String format(String value);

    /**
     * When false, getPrecision carries no meaning for the caller.
     */
    boolean hasPrecision();

    int getPrecision();

}
