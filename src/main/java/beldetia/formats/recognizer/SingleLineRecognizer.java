package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Guesses the format of a one line text (SMILES, InChI, name, peptide ...) with the recognizers
 * of the single line formats of the registry, in the order of their priorities.
 */
public final class SingleLineRecognizer {

    private SingleLineRecognizer() {
    }

    /**
     * Returns the format name of the line, or null if no single line format fits.
     *
     * @param s         the line
     * @param forbidden formats not to be returned
     */
    public static String recognizeSingleLineFormat(String s, MFileFormat... forbidden) {
        // Returns null without consulting the registry.
        if (s == null) {
            return null;
        }
        long f = MFileFormat.F_SINGLE_LINE | MFileFormat.F_RECOGNIZER | MFileFormat.F_IMPORT;
        List<MFileFormat> formats = new ArrayList<MFileFormat>(
                Arrays.asList(MFileFormatUtil.findFormats(null, f, f)));
        // Forbidden formats are never asked.
        formats.removeAll(Arrays.asList(forbidden));
        // Lowest priority value first. The first recognizer giving an allowed name wins, so this
        // order decides between formats that all accept the line. The sort is stable, so equal
        // priorities keep registry order.
        formats.sort(Comparator.comparingInt(SingleLineRecognizer::priority));
        // Every recognizer sees the same trimmed line.
        String line = s.trim();
        for (MFileFormat mff : formats) {
            try {
                Recognizer r = mff.createRecognizer();
                String fmt = r == null ? null : r.guessFormat(line);
                // A recognizer may return the name of another format, so its answer is checked
                // against the forbidden ones again.
                if (fmt != null && !isForbidden(fmt, forbidden)) {
                    return fmt;
                }
            } catch (Exception ex) {
                // recognizer not available
            } catch (LinkageError ex) {
                // recognizer not available
            }
        }
        return null;
    }

    private static boolean isForbidden(String fmt, MFileFormat[] forbidden) {
        for (MFileFormat f : forbidden) {
            if (f.matches(fmt, 0, 0)) {
                return true;
            }
        }
        return false;
    }

    private static int priority(MFileFormat f) {
        try {
            return MFileFormat.getSubFormatPriority(f.getName());
        } catch (IllegalArgumentException ex) {
            // Unknown names sort with priority 1000.
            return 1000;
        }
    }
}
