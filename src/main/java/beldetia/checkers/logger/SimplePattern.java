package beldetia.checkers.logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that is a basic implemetation for a pattern for output like sources.
 * Source represent an arbitrarily complicated string object which can be formatted,
 * the format of source is given by a simple pattern object.
 *
 */
public class SimplePattern {

    private final List<String> parts;
    private final List<Character> escapeCharacters;
    private final String representation;

    public SimplePattern(String pattern) {

        this.representation = pattern;
        this.parts = new ArrayList<String>();
        this.escapeCharacters = new ArrayList<Character>();

        // "%i. %R" splits into "", "i. ", "R". The first piece is leading text, and each later
        // piece starts with one marker character followed by its literal text.
        String[] decodedParts = pattern.split("%");
        if (this.parts != null) {

            // A pattern made only of '%' characters splits to an empty array, so index 0 is not
            // read in that case.
            if (pattern.startsWith("%")) {
                this.parts.add("");
            } else {
                this.parts.add(decodedParts[0]);
            }

            for (int i = 1; i < decodedParts.length; i++) {
                // An empty piece, as between the two signs of "%%x", makes substring throw
                // StringIndexOutOfBoundsException. A trailing '%' is dropped by split and adds no
                // marker.
                this.parts.add(decodedParts[i].substring(1));
                this.escapeCharacters.add(decodedParts[i].charAt(0));
            }

        }
    }
    
    public List<String> getParts() {
        return parts;
    }

    public List<Character> getEscapeCharacters() {
        return escapeCharacters;
    }

    public String getRepresentation() {
        return representation;
    }  

    /**
     * Converts the SimplePattern to string.
     *
     * @param pattern the pattern used to construct the string
     * @param values the map that contains the values to replace the marker characters
     * @return the string
     */
    public static String getValue(SimplePattern pattern, Map<Character, String> values) {
        StringBuffer result = new StringBuffer();

        // parts always has one more entry than escapeCharacters, so part i follows marker i-1.
        result.append(pattern.getParts().get(0));
        for (int i = 1; i < pattern.getParts().size(); i++) {
            char escape = pattern.getEscapeCharacters().get(i - 1);
            String value = values.get(escape);
            // A marker with no value is written back as '%' plus its character.
            result.append((value == null) ? "%" + escape : value);

            // Literal text after %C, %F or %R is not written. For "%i. %R" with i="3" and R="X"
            // the result is "3. X".
            if (!CheckerLogPattern.getListEscapeSequences().contains(pattern.getEscapeCharacters().get(i - 1))) {
                result.append(pattern.getParts().get(i));
            }
        }
        return result.toString();
    }   
}
