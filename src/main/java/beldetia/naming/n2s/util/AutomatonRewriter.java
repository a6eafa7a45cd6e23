/*
 * Applies string replacement rules using one automaton that matches any rule input. The rules come
 * as a flat list of alternating input and output strings; buildAutomaton stores each pair in
 * replacements and unions the inputs into a RunAutomaton. rewrite substitutes each non-overlapping
 * match in one left-to-right pass, tokenize splits text into matched pieces, and
 * rewriteOverlapping replaces the first match and rescans, so replaced text can match again.
 */
package beldetia.naming.n2s.util;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.AutomatonMatcher;
import dk.brics.automaton.BasicAutomata;
import dk.brics.automaton.RunAutomaton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Automaton for a list of replacements.
 * Replacements are applied to a CharSequence.
 */
public class AutomatonRewriter {

    /* pairs */
    public AutomatonRewriter(String... rules) {
        this(Arrays.asList(rules));
    }

    public AutomatonRewriter(List<String> rules) {
        // Field initializers run before this constructor body, so replacements already exists when
        // buildAutomaton fills it.
        automaton = buildAutomaton(rules);
    }

    private final RunAutomaton automaton;
    private final HashMap<String, String> replacements = new HashMap<>();

    protected AutomatonMatcher newMatcher(CharSequence input) {
        return automaton.newMatcher(input);
    }

    protected String replacement(String matched) {
        return replacements.get(matched);
    }

    public String rewrite(String input) {
        AutomatonMatcher matcher = this.automaton.newMatcher(input);

        if (!matcher.find())
             return input;

        StringBuilder res = new StringBuilder(input.length());

        int added = 0;
        do {
            // Copies the unmatched text between the previous match end and this match start.
            appendVerbatim(res, input, added, matcher.start());
            String matched = matcher.group();
            String replaced = replacements.get(matched);
            // For this one matched string, when the output so far ends with a character from 'A'
            // to 'z', the replacement becomes "anyl" instead of the table value.
            if (res.length() > 0 && matched.equals("烷基")) {
                char before = res.charAt(res.length() - 1);
                if (before >= 'A' && before <= 'z')
                    replaced = "anyl";
            }
            appendReplaced(res, replaced);
            added = matcher.end();
        } while (matcher.find());

        res.append(input, added, input.length());
        return computeFinalResult(res);
    }

    protected String computeFinalResult(StringBuilder res) {
        return res.toString();
    }

    protected boolean appendVerbatim(StringBuilder destination, String input, int start, int end) {
        destination.append(input, start, end);
        return true;
    }

    private void appendReplaced(StringBuilder destination, String replaced) {
        destination.append(replaced);
    }

    public String[] tokenize(String input) {
        if (input.isEmpty())
            return new String[0];
        AutomatonMatcher matcher = this.automaton.newMatcher(input);

        if (!matcher.find())
            return new String[] { input };

        List<String> res = new ArrayList<>();
        int last = 0;
        do {
            String matched = matcher.group();
            last = matcher.end();
            res.add(matched);
        } while (matcher.find());

        // Empty input gives an empty array, no match gives the whole input alone, otherwise the
        // matched pieces in order plus any text after the last match.
        if (last < input.length())
            res.add(input.substring(last));
        return res.toArray(new String[res.size()]);
    }

    public String rewriteOverlapping(String input) {
        int steps = 0;
        // At most 9 replacements happen, since steps reaches 10 on the tenth test; the partly
        // rewritten string is then returned even if matches remain.
        while (++steps < 10) {
            AutomatonMatcher matcher = this.automaton.newMatcher(input);
            if (!matcher.find())
                return input;
            String replaced = replacements.get(matcher.group());
            input = input.substring(0, matcher.start()) + replaced + input.substring(matcher.end());
        }
        return input;
    }

    private RunAutomaton buildAutomaton(List<String> rules) {
        // Rules must come in pairs; with assertions off, 5 strings give n = 2 and the last is
        // ignored. A repeated input keeps the output of its last pair.
        assert((rules.size() % 2) == 0);
        int n = rules.size() / 2;

        String[] inputs = new String[n];

        for (int i = 0; i < n; i++) {
            String in = rules.get(i * 2);
            String out = rules.get(i * 2 + 1);

            inputs[i] = in;
            replacements.put(in, out);
        }

        Automaton union = BasicAutomata.makeStringUnion(inputs);
        return new RunAutomaton(union);
    }

}
