/*
 * Rebuilds a Formatter from the string its toString produced, by matching each known prefix in
 * turn.
 */
package beldetia.struc.graphics.analysis;

/**
 * Builder class for {@link Formatter} objects.
 */
public class FormatterFactory {

    public static Formatter fromString(String s) {
        if (s.startsWith(DefaultFormatter.STRING)) {
            return new DefaultFormatter();
        } else if (s.startsWith(FormulaFormatter.STRING)) {
            return new FormulaFormatter();
        } else if (s.startsWith(FixedDoubleFormatter.STRING)) {
            return new FixedDoubleFormatter();
        } else if (s.startsWith(DoubleFormatter.STRING)) {
            // For example "double:precision:3" yields precision 3; a non-integer suffix makes
            // parseInt throw.
            int precision = Integer.parseInt(s.substring(DoubleFormatter.STRING.length()));
            return new DoubleFormatter(precision);
        }
        // Unrecognized strings give null.
        return null;
    }
}
