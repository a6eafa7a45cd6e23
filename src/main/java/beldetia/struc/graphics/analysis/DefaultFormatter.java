package beldetia.struc.graphics.analysis;

/**
 * Simple formatter that does not modify input at all.
 */
public class DefaultFormatter implements Formatter {

    /**
     * Returned by toString; FormatterFactory rebuilds this formatter from any string starting with
     * it.
     */
    protected static final String STRING = "noFormat";

    @Override
    public String format(String value) {
        return value;
    }

    @Override
    public boolean hasPrecision() {
        return false;
    }

    @Override
    public int getPrecision() {
        return 0;
    }

    @Override
    public String toString() {
        return STRING;
    }
}
