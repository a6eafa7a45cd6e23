package beldetia.struc.graphics.analysis;

/**
 * Formatter implementation for formatting molecule formulas. Formula string will contain formatting tags acceptable by
 * {@link MTextEngine}.
 */
public class FormulaFormatter implements Formatter {

    protected static final String STRING = "formula";

    /**
     * Takes a molecule formula as input and returns the containing numbers formatted atoms with subscript in case of
     * letter and number order and with superscript in case of bracket and number order.
     */
    @Override
    public String format(String value) {
        final StringBuilder sb = new StringBuilder();
        boolean subscript = false;
        boolean superscript = false;
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {

            // Example: "C6H12O6" becomes C, tag, 6, end tag, and so on, with one tag pair per run
            // of digits, not per digit.
            if (Character.isDigit(chars[i])) {
                //starting a subscript if previous character is a letter or a closing bracket
                if (i > 0 && (Character.isLetter(chars[i - 1]) || chars[i - 1] == ']')) {
                    sb.append("{subL=-1,scale=0.7,dy=-0.4}");
                    subscript = true;
                }

                //starting a superscript if previous character is an opening bracket
                if (i > 0 && chars[i - 1] == '[') {
                    sb.append("{subL=1,scale=0.7,dy=0.6}");
                    superscript = true;
                }

                sb.append(chars[i]);

                //checking if the current number is the last in the subscript,
                //the super/subscript end tag is appended if current number is the last
                if ((i == chars.length - 1 || !Character.isDigit(chars[i + 1]))) {
                    if (subscript) {
                        sb.append("{subL=0,scale=1.0}");
                        subscript = false;
                    }
                    if (superscript) {
                        sb.append("{subL=0,scale=1.0}");
                        superscript = false;
                    }
                }
            } else {
                sb.append(chars[i]);
            }
        }
        // Only reached if a subscript was still open; the in-loop end check normally already
        // closed it, so this is a fallback.
        if (subscript) {
            sb.append("{subL=0,scale=1.0}");
        }
        return sb.toString();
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
