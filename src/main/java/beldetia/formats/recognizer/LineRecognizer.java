package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base of the recognizers that decide on their format names together, line by line.
 */
abstract class LineRecognizer extends Recognizer {

    /**
     * One answer always covers every name together.
     */
    private final List<String> names;

    LineRecognizer(String... names) {
        this.names = Arrays.asList(names);
    }

    /** The input is of these formats. */
    Pair<Boolean, Collection<String>> yes() {
        needsMore = false;
        return new Pair<Boolean, Collection<String>>(true, names);
    }

    /** The input is not of these formats. */
    Pair<Boolean, Collection<String>> no() {
        needsMore = false;
        return new Pair<Boolean, Collection<String>>(false, names);
    }

    /** Undecided: the next line is needed (at the last line, the answer is no). */
    Pair<Boolean, Collection<String>> more() {
        needsMore = !isLastLine();
        // While waiting, the empty list rules nothing out. At the last line the names come back as
        // no.
        return new Pair<Boolean, Collection<String>>(false, needsMore ? Collections.<String>emptyList() : names);
    }

    /** Whether the words from..to-1 are numbers. */
    static boolean isNumbers(String[] w, int from, int to) {
        // Too few words counts as not numbers, so no index goes out of range. isNumbers(w, 1, 4)
        // checks w[1] to w[3].
        if (w.length < to) {
            return false;
        }
        try {
            for (int i = from; i < to; ++i) {
                // Double.parseDouble also accepts "NaN", "Infinity" and suffixes such as "1.5d".
                Double.parseDouble(w[i]);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
