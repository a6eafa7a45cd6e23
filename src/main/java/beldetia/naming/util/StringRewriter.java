/*
 * Rules are compiled into Patterns when added, so a bad regex fails in replaceAll rather than in
 * rewrite. rewrite chains the rules over the input, each one receiving the previous rule's output.
 */
package beldetia.naming.util;

import java.util.ArrayList;
import java.util.RandomAccess;
import java.util.regex.Pattern;

/**
 * This class performs regex or literal replacements on Strings in the order of
 * adding the replacement rules.
 *
 */
public class StringRewriter {

    /**
     * Rewrites the argument according to the rules added previously to this rewriter.
     */
    public String rewrite(String input) {
        String res = input;
        // The loop indexes by position, which is cheap only for random-access lists such as this
        // ArrayList.
        assert rewriters instanceof RandomAccess;
        for (int i = 0, size = rewriters.size(); i < size; i++) {
            Rewriter w = rewriters.get(i);
            // With no rules the input is returned as it is, even null; with any rule, null input
            // fails in the matcher.
            res = w.rewrite(res);
        }
        return res;
    }

    private abstract static class Rewriter {

        abstract String rewrite(String text);
    }

    private static class LiteralRewriter extends Rewriter {

        private final Pattern pattern;
        private final String replacement;

        LiteralRewriter(String literal, String replacement) {
            // LITERAL quotes only the search text; in both rewriters, $ and \ in the replacement
            // string keep their group-reference meaning.
            pattern = Pattern.compile(literal, Pattern.LITERAL);
            this.replacement = replacement;
        }

        @Override
        String rewrite(String text) {
            return pattern.matcher(text).replaceAll(replacement);
        }
    }

    private static class RegexRewriter extends Rewriter {

        private final Pattern pattern;
        private final String replacement;

        RegexRewriter(String regex, String replacement) {
            pattern = Pattern.compile(regex);
            this.replacement = replacement;
        }

        @Override
        String rewrite(String text) {
            return pattern.matcher(text).replaceAll(replacement);
        }
    }

    private final ArrayList<Rewriter> rewriters = new ArrayList<>();

    /**
     * Example: replaceAll("a+", "b") then replaceLiteral("b", "c") turns "aaX" into "bX" and then
     * into "cX".
     */
    public void replaceAll(String regex, String replacement) {
        rewriters.add(new RegexRewriter(regex, replacement));
    }

    public void replaceLiteral(String literal, String replacement) {
        rewriters.add(new LiteralRewriter(literal, replacement));
    }

}
