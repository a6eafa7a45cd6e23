package beldetia.calculator;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Turns calculator results into the text (or molecules) that the Calculator command writes.
 */
public class CalculatorFormatter {

    /**
     * The column separator of table output.
     */
    public static String separator = "\t";

    /**
     * The maximum number of decimals written by format.
     */
    private static final int PRECISION = 2;

    /**
     * A formatted result: table text, or molecules to be written in a molecule format.
     */
    public static class FormattedResult {
        private final String text;
        private final Molecule[] molecules;
        private final String format;

        public FormattedResult(String text) {
            this.text = text;
            this.molecules = null;
            this.format = null;
        }

        public FormattedResult(Molecule[] molecules, String format) {
            this.text = null;
            this.molecules = molecules;
            this.format = format;
        }

        public String getText() {
            return text;
        }

        public Molecule[] getMolecules() {
            return molecules;
        }

        public String getFormat() {
            return format;
        }

        public boolean isMolecular() {
            return molecules != null;
        }

        public String toString() {
            return (text != null) ? text : "";
        }
    }

    /**
     * Formats a result; the elements of an array are separated by {@link #separator}.
     */
    public FormattedResult convert(Object rawResult) {
        // Only object arrays are joined element by element; a primitive array goes whole to
        // convertSingle.
        if (rawResult instanceof Object[]) {
            Object[] a = (Object[]) rawResult;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                // No separator goes before the first element, e.g. {1.0, 2.5} gives "1", a tab,
                // then "2.5".
                s.append(i > 0 ? separator : "").append(convertSingle(a[i]));
            }
            return new FormattedResult(s.toString());
        }
        return new FormattedResult(convertSingle(rawResult));
    }

    /**
     * Formats a single value: numbers with two decimals, molecules in SMILES.
     */
    protected String convertSingle(Object o) {
        // A null element gives empty text, so the table columns stay in place.
        if (o == null) {
            return "";
        }
        // Only Double and Float are rounded; Integer and other numbers use toString.
        if (o instanceof Double || o instanceof Float) {
            return format(((Number) o).doubleValue());
        }
        if (o instanceof Molecule) {
            return ((Molecule) o).toFormat("smiles");
        }
        return o.toString();
    }

    /**
     * The table header of a command: the command name.
     */
    public String getHeader(String subCommand) {
        return subCommand;
    }

    /**
     * False if the command writes no table header (e.g. molecule output).
     */
    public boolean needHeader() {
        return true;
    }

    /**
     * A number with at most two decimals.
     */
    public String format(double x) {
        if (Double.isNaN(x)) {
            return "NaN";
        }
        // Locale.US keeps the decimal point a dot under any default locale; grouping is off, so
        // 12345.678 gives "12345.68", not "12,345.68".
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(PRECISION);
        f.setGroupingUsed(false);
        String s = f.format(x);
        // A small negative such as -0.001 rounds to "-0", which is written as "0".
        return s.equals("-0") ? "0" : s;
    }
}
