package beldetia.naming.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the label that a document gives a compound right before its name: "Example 12",
 * "Compound 3a", "Intermediate 7" and the like.
 */
class IdentifierFinder {

    /**
     * The label must end the context, with only non-word characters after it, for example "Example
     * 12a:" or "Compound 3.1 -".
     */
    private static final Pattern LABEL = Pattern.compile(
            "(?i)\\b(example|compound|intermediate|preparation|reference example|step)\\s+([0-9]+[a-z]?(?:[.-][0-9]+)?)\\W*$");

    private IdentifierFinder() {
    }

    /** The label at the end of the text before a name, or null. */
    static String getFromContext(String preContext) {
        if (preContext == null) {
            return null;
        }
        Matcher m = LABEL.matcher(preContext.trim());
        if (m.find()) {
            String word = m.group(1);
            // Only the first letter is upper case, so "COMPOUND 3a" gives "Compound 3a" and
            // "REFERENCE EXAMPLE 2" gives "Reference example 2".
            return Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase() + " " + m.group(2);
        }
        return null;
    }
}
