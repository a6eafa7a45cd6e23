/*
 * Reads known words from the start of a text and turns them into typed tokens, using a tokenizer
 * built once when the class loads from two bundled tab-separated tables. Loading runs loadTokens,
 * processLine, extendTokenizer and then put, passing along the Tokenizer that addAcceptableToken
 * returns, while filling the static dict and shortTokens collections. After both tables are read,
 * addPrefixes adds a PREFIX marker for each space-ending leading part of a multiword entry that
 * the tokenizer cannot read whole. addStructures converts each match with dictFormatToToken and
 * throws NamePrefixException when the input stops on such a marker.
 */
package beldetia.naming.n2s.lexer;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.NameStandardizer;
import beldetia.naming.n2s.lexer.data.Anhydro;
import beldetia.naming.n2s.lexer.data.BridgeStr;
import beldetia.naming.n2s.lexer.data.ElementPrefix;
import beldetia.naming.n2s.lexer.data.EndingToken;
import beldetia.naming.n2s.lexer.data.EtherStr;
import beldetia.naming.n2s.lexer.data.Hydro;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Separator;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.SpecialGroup;
import beldetia.naming.n2s.lexer.data.StereoNumber;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.n2s.tokenizer.CorrectionTable;
import beldetia.naming.n2s.tokenizer.Tokenizer;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.NamingDataLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class NewStructureLexer {
    /**
     * Value given to marker tokens for the leading words of a longer multiword entry.
     * acceptableBefore lets a marker match only at end of input, and addStructures throws when a
     * marker is the last token and nothing follows it.
     */
    static final String PREFIX = "!PREFIX";
    /**
     * Assigned once by the static initializer; reloadDictionary builds and returns a new tokenizer
     * but does not assign this field.
     */
    private static final Tokenizer tokenizer;

    /**
     * Tokenizes the structure tokens at the beginning of <code>in</code>,
     * adds them to <code>tokens</code> and returns how many characters have
     * been read.
     *
     * @param in the text to read the structure tokens from
     * @param tokens pushes the read structure tokens to the end of this
     * @return how many characters have been read from <code>in</code>
     * @throws NamePrefixException if the name ends with a prefix
     */
    public static int addStructures(Reader in,
                                    ArrayList<Token> tokens
    ) throws NamePrefixException {
        Tokenizer.State res;
        // Any IOException from the reader is rethrown unchecked, so NamePrefixException is the
        // only checked exception callers handle.
        try {
            res = tokenizer.tokenize(in);
        } catch (IOException e) {
            throw new RuntimeException(
                    "StringReader throws no IOException",
                    e
            );
        }
        // Holds only what matched at the start of the input; the rest stays unread in
        // res.trailingText().
        List<Tokenizer.AcceptableToken> tokenizerTokens = res.getTokens();
        int nbTokens = tokenizerTokens.size();
        if (nbTokens == 0) {
            // Nothing matched, so no characters were consumed and tokens is left unchanged.
            return 0;
        }
        for (Tokenizer.AcceptableToken t : tokenizerTokens) {
            // The cast holds because this class registers only AcceptableTokenContainer instances,
            // in put and addPrefixes.
            AcceptableTokenContainer tc = (AcceptableTokenContainer) t;
            Token tok = dictFormatToToken(tc.val, tc.name, tc.flags);
            tokens.add(tok);
        }

        if (nbTokens != 0) {
            Token t = tokens.get(tokens.size() - 1);
            String name = t.getName();
            // Throws only when the last token is a marker and no text follows it. For example, if
            // "foo bar baz" is an entry and the input is exactly "foo bar", the marker for "foo
            // bar" is the final match.
            if (PREFIX.equals(t.getValue()) && res.trailingText().length() == 0) {
                throw new NamePrefixException(res.getTokenizedText(), name);
            }
        }
        // Count of consumed characters, so the caller can resume reading after them.
        return res.textLength();
    }

    /**
     * Maps each registered name to its value with any flags appended, and getValue reads it. Java
     * runs static initializers in textual order, so both collections must be created before the
     * static block below uses them.
     */
    private static final HashMap<String, String> dict = new HashMap<>();
    private static final Set<String> shortTokens = new HashSet<>();
    public static final int SHORT_TOKEN_LENGTH = 4;

    static {
        tokenizer = reloadDictionary();
    }

    /**
     * Reads table3 then table4 and attaches the correction table last. A read failure becomes
     * unchecked, and inside the static initializer that makes class initialization fail.
     */
    public static Tokenizer reloadDictionary() {
        Tokenizer tokenizer = new Tokenizer();
        try {
            tokenizer = loadTokens(
                    tokenizer,
                    dict
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        tokenizer.setCorrectionTable(CorrectionTable.instance);
        return tokenizer;
    }

    private static Tokenizer loadTokens(
            Tokenizer tokenizer,
            HashMap<String, String> dict
    ) throws IOException {
        // Prefixes are collected across both tables so that markers are tested only after every
        // real entry exists.
        Set<String> prefixes = new HashSet<>(100);
        tokenizer = loadTokens(
                tokenizer,
                "/beldetia/naming/n2s/table3.dat",
                dict,
                prefixes
        );
        tokenizer = loadTokens(
                tokenizer,
                "/beldetia/naming/n2s/table4.dat",
                dict,
                prefixes
        );
        // Must run after both tables are loaded, because each prefix is tested against the
        // complete tokenizer.
        tokenizer = addPrefixes(
                tokenizer,
                prefixes
        );
        return tokenizer;
    }

    private static Tokenizer addPrefixes(
            Tokenizer tokenizer,
            Set<String> prefixes
    ) {
        for (String prefix : prefixes) {
            try {
                Tokenizer.State state = tokenizer.tokenize(
                        new StringReader(prefix)
                );
                // A marker is added only when the current tokenizer cannot consume the whole
                // prefix. With prefix "foo bar" (7 characters), a match of only "foo" (3) adds a
                // marker. If "foo bar" already reads fully, nothing is added.
                if (state.textLength() != prefix.length()) {
                    AcceptableTokenContainer t = new AcceptableTokenContainer(
                            prefix,
                            PREFIX,
                            null
                    );
                    tokenizer = tokenizer.addAcceptableToken(t);
                }
            } catch (IOException e) {
                assert false;
            }
        }
        return tokenizer;
    }

    private static Tokenizer loadTokens(
            Tokenizer tokenizer,
            String fileName,
            HashMap<String, String> dict,
            Set<String> prefixes
    ) throws IOException {
        // Fixed to false for the bundled tables, so a fourth column of "false" excludes a line and
        // names are used exactly as written.
        boolean userData = false;
        boolean onlyWhenNew = false;
        boolean allowExtraData = false;
        String line;
        int lineNum = 0;
        try (
                BufferedReader reader = IOUtils.loadResource(fileName)
        ) {
            while ((line = reader.readLine()) != null) {
                // lineNum counts every raw line, including blank and "##" lines, so error messages
                // point at the real file line.
                line = NamingDataLoader.read(line);
                lineNum++;
                tokenizer = processLine(
                        tokenizer,
                        line,
                        userData,
                        onlyWhenNew,
                        allowExtraData,
                        lineNum,
                        fileName,
                        dict,
                        prefixes
                );
            }
        }
        return tokenizer;
    }

    private static Tokenizer processLine(Tokenizer tokenizer, String line,
        boolean userData, boolean onlyWhenNew, boolean allowExtraData,
            int lineNum, String dictName,
        HashMap<String, String> dict, Set<String> prefixes) {
        if (line.isEmpty() || line.startsWith("##")) {
            return tokenizer;
        }

        // Columns are value, name and then optional flag columns. A line with an empty value
        // column is skipped silently.
        String[] data = line.split("\t");
        if (data[0].isEmpty()) return tokenizer;
        if (data.length < 2) {
            // A line with fewer than two columns is reported on standard error, and loading
            // continues.
            System.err.println("Dictionary format error in " + dictName +
                " line " + lineNum + ".\nLine >>" + line + "<< is ignored.");
            return tokenizer;
        }
        if (!userData && data.length > 3 && data[3].equalsIgnoreCase("false"))
            return tokenizer;

        String name = data[1];
        if (userData) {
            // After standardizing, a user name ending in "ane" loses those three letters.
            name = NameStandardizer.get(name);
            if (name.endsWith("ane"))
                name = name.substring(0, name.length() - 3);
        }
        String flags;
        if (data.length == 2) {
            flags = null;
        } else {
            StringBuilder flagsBuilder = new StringBuilder();
            for (int i = 2; i < data.length; i++) {
                flagsBuilder.append('\t');
                String flag = data[i];
                // the first flag may be wrapped in braces, which are stripped
                if (i == 2 && flag.startsWith("{") && flag.endsWith("}")) {
                    flag = flag.substring(1, flag.length() - 1);
                }
                flagsBuilder.append(flag);
            }
            flags = flagsBuilder.toString();
        }
        try {
            return extendTokenizer(
                    tokenizer,
                    name,
                    data[0],
                    flags,
                    onlyWhenNew,
                    userData,
                    dict,
                    prefixes
            );
        } catch (RuntimeException e) {
            // Rewraps the failure with the offending line's text so the bad entry can be found.
            throw new RuntimeException(
                    "Error while processing dictionary line '" + line + "'",
                    e
            );
        }
    }

    // a key "base@suffix1@suffix2" registers base+suffix1 and base+suffix2;
    // with exactly one suffix the bare base is registered as well
    private static Tokenizer extendTokenizer(Tokenizer tokenizer, String key,
        String val, String flags, boolean onlyWhenNew, boolean override
            , HashMap<String, String> dict, Set<String> prefixes) {
        // Key "eth@yl@ane" registers "ethyl" and "ethane" but not "eth", while "eth@yl" registers
        // "eth" and "ethyl". A key such as "eth@" splits to one element, because String.split
        // drops trailing empty strings.
        String[] keyArray = key.split("@");
        if (keyArray.length == 1)
            return put(
                    tokenizer,
                    keyArray[0],
                    val,
                    flags,
                    onlyWhenNew,
                    override,
                    dict,
                    prefixes
            );
        if (keyArray.length == 2) {
            tokenizer = put(
                    tokenizer,
                    keyArray[0],
                    val,
                    flags,
                    onlyWhenNew,
                    override,
                    dict,
                    prefixes
            );
        }
        for (int i = 1; i < keyArray.length; i++) {
            tokenizer = put(
                    tokenizer,
                    keyArray[0] + keyArray[i],
                    val,
                    flags,
                    onlyWhenNew,
                    override,
                    dict,
                    prefixes
            );
        }
        return tokenizer;
    }

    private static Tokenizer put(
            Tokenizer tokenizer,
            String name,
            String val,
            String flags,
            boolean onlyWhenNew,
            boolean override,
            HashMap<String, String> dict,
            Set<String> prefixes
    ) {
        // A later entry with the same name replaces the earlier dict value. dict and shortTokens
        // store the name as written, including any "vowel?" or bracket suffix that the container
        // strips.
        dict.put(name, flags == null ? val : val + flags);
        AcceptableTokenContainer t = new AcceptableTokenContainer(
                name,
                val,
                flags
        );
        Tokenizer extended = tokenizer.addAcceptableToken(t);

        int space = 0;
        // Records every leading part that ends before a space, so "a b c" adds "a" and "a b". The
        // search starts at index 1, so a space at index 0 is skipped.
        while ((space = name.indexOf(' ', space + 1)) != -1) {
            String prefix = name.substring(0, space);
            prefixes.add(prefix);
        }
        if (name.length() <= SHORT_TOKEN_LENGTH) {
            shortTokens.add(name);
        }
        return extended;
    }

    /**
     * Lookup is case-insensitive. A four-character name with a space at index 2, such as "ab x",
     * also counts when its first two characters do. The recursive call on a two-character string
     * stops, because its length is not 4.
     */
    public static boolean isShortToken(String name) {
        name = name.toLowerCase();
        if (shortTokens.contains(name)) {
            return true;
        }
        if (name.length() == SHORT_TOKEN_LENGTH && name.charAt(2) == ' ') {
            if (isShortToken(name.substring(0, 2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps one dictionary entry for the tokenizer, with an optional rule on which character may
     * follow the match.
     */
    private static class AcceptableTokenContainer implements Tokenizer.AcceptableToken {
        private final String name;
        private final String val;
        private final String flags;
        private final String allowedAfter;

        /**
         * Suffix syntax: "vowel?" requires a following vowel, "[xyz]" requires one of x, y or z,
         * "[$]" requires end of input, "[^$]" forbids end of input, and "[^xyz]" forbids x, y and
         * z.
         */
        public AcceptableTokenContainer(
                String name,
                String val,
                String flags
        ) {
            if (name.endsWith("vowel?")) {
                name = name.substring(
                        0,
                        name.length() - "vowel?".length()
                );
                allowedAfter = "aeiou";
            } else if (name.endsWith("]")) {
                int start = name.indexOf('[');
                allowedAfter = name.substring(start + 1, name.length() - 1);
                name = name.substring(0, start);
            } else {
                allowedAfter = null;
            }
            // Replaces a string equal to PREFIX with the shared constant itself.
            if (PREFIX.equals(val)) {
                val = PREFIX;
            }
            this.name = name;
            this.val = val;
            this.flags = flags;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean acceptableBefore(int nextCharacter) {
            // -1 means there is no next character, as the "$" case shows. String.indexOf(-1)
            // matches nothing, so at end of input "[xyz]" rejects and "[^xyz]" accepts.
            if (allowedAfter != null) {
                if (allowedAfter.equals("$")) {
                    return nextCharacter == -1;
                } else if (allowedAfter.equals("^$")) {
                    return nextCharacter != -1;
                } else if (allowedAfter.startsWith("^")) {
                    return allowedAfter.indexOf(nextCharacter) == -1;
                } else {
                    return allowedAfter.indexOf(nextCharacter) != -1;
                }
            } else if (Objects.equals(val, PREFIX)) {
                // A marker with no bracket rule matches only at end of input.
                return nextCharacter == -1;
            } else {
                return true;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A value ending in "." becomes an EndingToken: the dot is removed first and flags are
     * appended after. The "*" test sees the value with flags appended, so the star must end the
     * last flag column, or the value when there are no flags.
     */
    private static Token dictFormatToToken(
            String value,
            String name,
            String flags
    ) {
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
            if (flags != null) {
                value = value + flags;
            }
            return new EndingToken(name, value);
        }
        if (flags != null) {
            value = value + flags;
        }
        // A lone "*" is excluded by the length check. Name "penta" gives BOTH. Value "x(latin)*"
        // gives LATIN and drops the seven characters of "(latin)". Anything else gives MULTIPLIER.
        if (value.endsWith("*") && value.length() > 1) {
            value = value.substring(0, value.length() - 1);
            beldetia.naming.n2s.lexer.data.Number.Type type;
            if (name.endsWith("a")) {
                type = beldetia.naming.n2s.lexer.data.Number.Type.BOTH;
            } else if (value.endsWith("(latin)")) {
                type = beldetia.naming.n2s.lexer.data.Number.Type.LATIN;
                value = value.substring(0, value.length() - 7);
            } else {
                type = beldetia.naming.n2s.lexer.data.Number.Type.MULTIPLIER;
            }
            return new beldetia.naming.n2s.lexer.data.Number(name, value, type);
        }
        // "H" and "-H" are matched case-insensitively, but the name "hydrogen" is not turned into
        // a Hydro token.
        if ((value.equalsIgnoreCase("H") || value.equalsIgnoreCase("-H")) &&
                !name.equals("hydrogen")) {
            return new Hydro(name, value);
        } else if (value.equals(" ")) {
            return new Separator(' ');
        } else if (value.equals("!EPI")) {
            return new BridgeStr();
        } else if (name.equals("anhydro")) {
            return new Anhydro();
        } else if (value.equals("!ether")) {
            return new EtherStr("ether", 8);
        } else if (value.equals("!thioether")) {
            return new EtherStr(name, 16);
        } else if (value.equals("!ortho")) {
            return LocantList.create(new SimpleLocant(2, true));
        } else if (value.equals("!endo")) {
            return LocantList.create(StereoNumber.endo);
        } else if (value.equals("!exo")) {
            return LocantList.create(StereoNumber.exo);
        } else if (value.equals("!dl-")) {
            return LocantList.create(NameLexer.lowercaseDL("dl", 5, null));
        } else if (name.equalsIgnoreCase("spiro") ||
                name.equalsIgnoreCase("cyclo") ||
                value.startsWith("!")) {
            return new SpecialGroup(name, value);
        } else if (value.endsWith(" |$elementRoot$|")) {
            // The symbol runs from index 1 up to the first ']' after it, skipping the first
            // character. Without a ']', substring throws.
            String symbol = value.substring(1, value.indexOf(']', 1));
            return ElementPrefix.create(name, symbol);
        } else {
            return StructureToken.create(name, value);
        }
    }

    /**
     * Exact, case-sensitive lookup of a name as registered. Returns the value plus flags, or null
     * if the name is unknown.
     */
    public static String getValue(String token) {
        return dict.get(token);
    }
}
