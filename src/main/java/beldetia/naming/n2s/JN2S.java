package beldetia.naming.n2s;

import java.util.BitSet;

/**
 * Japanese name to structure: translates a name written in kana (with kanji) into the English
 * name, with the Japanese rewriter over the licensed language rules. Only used when the
 * "Japanese Name to Structure" licence is present.
 */
class JN2S {

    /** Hiragana and katakana: the characters of a Japanese name run. */
    static final BitSet japaneseChars = new BitSet();

    static {
        // The end is exclusive: U+3040 to U+30FF, the hiragana and katakana blocks. Kanji are not
        // in the set.
        japaneseChars.set(0x3040, 0x3100);
    }

    private static JapaneseAutomatonRewriter rewriter;

    /**
     * The rules are loaded once, on first use. Synchronized, so concurrent first calls build a
     * single rewriter.
     */
    private static synchronized JapaneseAutomatonRewriter rewriter() {
        if (rewriter == null) {
            rewriter = new JapaneseAutomatonRewriter(LanguageRewriter.RulesLoader.loadRules());
        }
        return rewriter;
    }

    static String translate(String name) {
        return rewriter().rewrite(name);
    }

    static String[] tokenize(String name) {
        return rewriter().tokenize(name);
    }
}
