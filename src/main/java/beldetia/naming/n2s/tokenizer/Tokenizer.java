package beldetia.naming.n2s.tokenizer;

import beldetia.naming.n2s.NameToStructure;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizer, that is based on an "acceptable-token-lookahead" method.
 * For each char c1c2c3...cn,
 * if any of the acceptable tokens' chars match, then the successive chars are tried to be matched, if they exist.
 */
public class Tokenizer {
    /**
     * The token, which represents the accepted state.
     */
    private AcceptableToken terminal;

    public Tokenizer addAcceptableToken(AcceptableToken t) {
        String name = t.getName();
        // With an empty name the root would be its own terminal and would accept forever without
        // consuming input.
        if (name.length() == 0)
            throw new IllegalArgumentException("Trying to add token with zero-length name, that would cause infinite tokenizing: "+t);
        return addAcceptableToken(name, t);
    }

    /**
     * Build a tree of transitions, to cover the different paths tested during tokenizing.
     */
    private Tokenizer addAcceptableToken(String name, AcceptableToken t) {
        if (name.length() == 0) {
            // Termination
            if (terminal != null)
                throw new RuntimeException("Identical tokens: "+terminal+" and "+t);
            terminal = t;
            return this;
        }
        char first = name.charAt(0);
        // Indexed by char, so a token name holding a character of code 1024 or above throws an
        // exception.
        if (transition[first] == null)
            transition[first] = new Tokenizer();
        transition[first] = transition[first].addAcceptableToken(name.substring(1), t);
        return this;
    }

    public static class State implements Cloneable {
        /**
         * The root tokenizer, used to start matching the next token.
         */
        private final Tokenizer completeTokenizer;

        State(Tokenizer completeTokenizer, Reader in) {
            this.completeTokenizer = completeTokenizer;
            this.in = new SavingReader(in);
        }

        /**
         * Source of the characters.
         */
        SavingReader in;

        /**
         * Position of Tokenizer (next char to read).
         */
        int pos;

        /**
         * The number of characters assigned to some tokens.
         */
        int understood;

        /**
         * Complete text read from the source.
         */
        StringBuilder text;

        /**
         * The tokenized text: sequence of character sequences matching the corresponding token.
         */
        StringBuilder correctedText;

        void accept(AcceptableToken t) {
            tokens.add(t);
            // Records progress in the expanded text, which the tokenized and trailing text index;
            // textLength maps it back to the source, where a ligature counts once.
            understood = pos;
        }

        /** The length of the part in the original text, before the first unknown token. */
        public int textLength() {
            return understood == 0 ? 0 : in.getSourcePosition(understood);
        }

        int read() throws IOException {
            int res = in.read(pos);
            if (res != -1)
                pos++;
            return res;
        }

        void unread() {
            pos--;
        }

        List<AcceptableToken> tokens = new ArrayList<>();

        /**
         * The number of characters in the input, which do not match the character sequence (or character group) matching the corresponding token.
         */
        int corrections = 0;
        int spaces = 0;

        @Override
        public State clone() {
            try {
                State res = (State) super.clone();
                res.tokens = new ArrayList<>(res.tokens);
                return res;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * @return the part of the original input, which was used to produce some tokens.
         */
        public String getTokenizedText() {
            return in.substring(0,understood);
        }

        /**
         * @return the part of the original input, which is after the characters used by the .tokens.
         */
        public String trailingText() {
            return in.trailingText(understood);
        }

        /**
         * @return The tokens accepted so far.
         */
        public List<AcceptableToken> getTokens() {
            return tokens;
        }

        @Override
        public String toString() {
            String res = in.substring(0, understood) + "$" + in.substring(understood, pos) + "^" + in.substring(pos) + " " + tokens.toString();
            if (corrections > 0)
                res = res + " {"+corrections+" corrections}";
            return res;
        }
    }

    /**
     * Accept a character corresponding the index and continue tokenizing with the obtained Tokenizer.
     */
    private final Tokenizer[] transition = new Tokenizer[1024];

    public static boolean dbg = false;

    /**
     * A token that can be recognized by the tokenizer.
     */
    public interface AcceptableToken {
        /**
         * @return The character sequence which must be consumed from the input, in order to accept the token.
         */
        String getName();

        /**
         * @param c The character after the token.
         */
        boolean acceptableBefore(int c);
    }

    public State tokenize(Reader in) throws IOException {
        if (NameToStructure.getOptions().ocrCorrectionAdvanced)
            setCorrectionTable(CorrectionTable.instance);
        else
            setCorrectionTable(null);
        State s = new State(this, in);
        s = tokenize(s);
        if (dbg)
            System.out.println("FINAL: "+s);
        return s;
    }

    private State tokenize(State s) throws IOException {
        if (dbg)
            System.out.println("=>:"+s);

// ---- Step 1: try to read and treat the next character

        State stateContinued = s.clone();
        int c = stateContinued.read();
        boolean eof = (c == -1);
        Tokenizer next = (!eof && c < transition.length) ? transition[c] : null;

// ---- Step 2: If the character is an unmatched space, try matching by omitting it
        if (next == null && c == ' ' && !(terminal != null && terminal.acceptableBefore(c))) {
            // Maybe a superfluous space
            int afterSpace = stateContinued.read();
            // The character after the space is put back unless it can start a path; pos stays past
            // the space only when the skip counts as a correction.
            if (afterSpace < 0 || afterSpace >= transition.length || transition[afterSpace] == null || forbidSpaceDeletion(stateContinued, afterSpace))
                stateContinued.unread();
            else {
                next = transition[afterSpace];
                stateContinued.corrections++;
            }
        }

// ---- Step 3: Try matching by continuing with the next processor (if there is one)
        if (next != null) {
            int length = stateContinued.textLength();
            stateContinued = next.tokenize(stateContinued);
            // If the deeper search gained no understood text, it is dropped. The character is read
            // again from a fresh clone so correction starts from the same point.
            if (stateContinued.textLength() == length) {
                // No token could be read
                next = null;
                stateContinued = s.clone();
                int alreadyRead = stateContinued.read();
                assert(alreadyRead == c);
            }
        }
        State stateCorrected = null;

// ---- Step 4: If there was no match, we modify the character and try matching by continuing again
        if (next == null) {
            stateCorrected = findCorrection(s, c);
        }

        if (terminal != null && terminal.getName().equals(" "))
            s.spaces++;
        // More than 10 space tokens stop acceptance, which limits the recursion on long runs of
        // spaces.
        if (terminal != null && terminal.acceptableBefore(c) && s.spaces <= 10 && !dangerous(terminal, s)) {
            s.accept(terminal);
            if (dbg)
                System.out.println("$$:"+s);
            // After a token ends, matching starts again from the root on the same state.
            if (!eof)
                s = s.completeTokenizer.tokenize(s);
        }
        if (dbg)
            System.out.println(stateContinued+" <> "+s);
        // The longest understood prefix wins, then fewer corrections. On ties, the search compares
        // token lengths from the last token backwards. Further ties favour s, the
        // accepted-terminal path.
        return bestState(s, bestState(stateContinued, stateCorrected));
    }

    /** Rare tokens with risk are only matched if there were no corrections before */
    private static boolean dangerous(AcceptableToken terminal, State s) {
        if (s.corrections == 0)
            return false;
        String name = terminal.getName();
        // Two-character names ending in '-', such as "x-", are refused once a correction has been
        // made.
        if (name.length() == 2 && name.charAt(1) == '-')
            return true;
        return false;
    }

    private State bestState(State s1, State s2) {
        if (s1 == null)
            return s2;
        if (s2 == null)
            return s1;
        if (s1.textLength() != s2.textLength()) {
            if (s2.textLength() > s1.textLength())
                return s2;
            return s1;
        }
        if (s2.corrections > s1.corrections) // The less corrections the better
            return s1;
        if (s1.corrections > s2.corrections) // The less corrections the better
            return s2;

        int i = s2.tokens.size();
        int j = s1.tokens.size();
        while (--i >= 0 && --j >= 0) {
            if (s1.tokens.get(j).getName().length() != s2.tokens.get(i).getName().length()) {
                if (s1.tokens.get(j).getName().length() < s2.tokens.get(i).getName().length())
                    return s2;
                return s1;
            }
        }
        return s1;
    }

    /** Decides whether skipping a space before the given character is disallowed. */
    private boolean forbidSpaceDeletion(State state, int afterSpace) {
        // Keeps "e n-" intact so the 'n' is read as a locant prefix.
        if (afterSpace == 'n' && state.trailingText().startsWith("e n-"))
            return true;
        // At most two skipped spaces or corrections are allowed before space skipping stops.
        if (state.corrections >= 2)
            return true;
        return false;
    }

    /**
     * @return Tokenizing if c is replaced by it's most likely correction.
     */
    private State findCorrection(State s, int c) throws IOException {
        if (s.completeTokenizer.correctionTable == null)
            return null;
        char[] corrections = s.completeTokenizer.correctionTable.getCorrections(c);
        if (corrections == null)
            return null;
        State res = null;
        for (int i = 0; i< corrections.length; i++) {
            char corrected = corrections[i];
            Tokenizer next = transition[corrected];
            if (next == null)
                continue;
            State continuing = s.clone();
            continuing.corrections++;
            // Consumes the original character; only the trie branch is taken from the correction.
            continuing.read();
            res = bestState(res, next.tokenize(continuing));
        }
        return res;
    }

    private CorrectionTable correctionTable;

    public void setCorrectionTable(CorrectionTable c) {
        this.correctionTable = c;
    }
}
