package beldetia.marvin.modelling.debug;

import java.util.Locale;

/**
 * Number formatting for the debug and result lines of the modelling tools.
 */
public final class debugPrintout {

    private debugPrintout() {
    }

    /**
     * @param width the least width; shorter numbers are padded with spaces on the left
     * @param decimals the number of decimals
     * @return the number in fixed point notation, e.g. formatNumber(8, 2, 3.14159) is "    3.14"
     */
    public static String formatNumber(int width, int decimals, double value) {
        // Locale.US keeps the decimal point a '.', and a number longer than the width is not cut.
        return String.format(Locale.US, "%" + width + "." + decimals + "f", value);
    }
}
