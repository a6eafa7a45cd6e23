/*
 * Decides whether an Asian-script name is translated before further parsing, gated by two cached
 * license flags. Translation first offers the name to JN2S when the Japanese license is held, then
 * to a rule-based AutomatonRewriter when the Chinese one is, and records a changed name on the
 * shared NameToStructure state. The nested RulesLoader builds that rewriter and the name-run
 * recognizer from one rule list: a bundled encoded table, full-width letter and digit mappings,
 * and an optional user rules file. reloadLicenses clears the license cache and the rewriter, so
 * the next use re-reads licenses and rebuilds.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseHandler;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.NamingDataLoader;
import beldetia.naming.util.TextUtils;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LanguageRewriter {

    private static final Logger log = LoggingUtil.getLogger(LanguageRewriter.class);
    /**
     * Cached results of the license lookups; meaningful only while licensesLoaded is true.
     */
    private static boolean _hasCN2SLicense;
    private static boolean _hasJN2SLicense;
    private static boolean licensesLoaded;

    static {
        LanguageRewriter.reloadLicenses();
    }

    // English
    //////////

    public static String rewrite(String name) {
        String englishName = languageRewrite(name);

        // The state is written only when translation changed the name.
        if (!Objects.equals(englishName, name)) {
            NameToStructure.getState().englishName = englishName;
        }
        return englishName;
    }

    // Asian

    private static boolean hasAsianLicense() {
        // Each license accessor loads the flags first, so the handler is queried only once per
        // reload.
        loadLicenses();
        return _hasCN2SLicense || _hasJN2SLicense;
    }

    private static boolean hasCN2SLicense() {
        loadLicenses();
        return _hasCN2SLicense;
    }

    private static boolean hasJN2SLicense() {
        loadLicenses();
        return _hasJN2SLicense;
    }

    public static void reloadLicenses() {
        LanguageRewriter.licensesLoaded = false;
        // On the first call, assigning this field first runs RulesLoader's static initializer,
        // which loads licenses and rules, and only then clears the rewriter; later calls just
        // clear it.
        RulesLoader.languageRewriter = null;      // Force reload too
    }

    private static void loadLicenses() {
        if (licensesLoaded) {
            return;
        }
        _hasCN2SLicense = LicenseHandler.getInstance().isLicensed("Chinese Name to Structure");
        _hasJN2SLicense = LicenseHandler.getInstance().isLicensed("Japanese Name to Structure");
        licensesLoaded = true;
    }

    /*
     * Translates an Asian name to English if licensed; otherwise returns the name unchanged.
     */
    private static String languageRewrite(String name) {
        // Specialized JN2S is tried first and discerns kanas from chinese characters
        if (hasJN2SLicense()) {
            // A Japanese translation that changes the name wins and marks the state language as
            // "ja"; an unchanged result falls through to the Chinese rules.
            String translated = JN2S.translate(name);
            if (!Objects.equals(translated, name)) {
                NameToStructure.getState().language = "ja";
                return translated;
            }
        }
        if (hasCN2SLicense()) {
            // With the Chinese license the rule rewrite's result is returned even when it equals
            // the input.
            return RulesLoader.getLanguageRewriter().rewrite(name);
        }
        return name;
    }

    public static String findAsianNamePart(String text) {
        // Uses the recognizer directly, without the license check done by getNameRunRecognizer.
        return RulesLoader.asianNameRunRecognizer.findNamePart(text);
    }

    public static boolean isAsianNameChar(char c) {
        return RulesLoader.asianNameRunRecognizer.validChars.get(c);
    }

    public static String[] tokenize(final String name) {
        // Tokenizing needs both licenses and otherwise returns null; a name containing any kana
        // goes to JN2S, any other name to the rule rewriter.
        if (hasCN2SLicense() && hasJN2SLicense()) {
            if (isJapanese(name)) {
                return JN2S.tokenize(name);
            } else {
                return RulesLoader.getLanguageRewriter().tokenize(name);
            }
        }
        return null;
    }

    /**
     * Returns the recognizer for Asian name runs, or null if no Asian license is available.
     */
    public static NameRunRecognizer getNameRunRecognizer() {
        if (!hasAsianLicense()) {
            return null;
        }
        return RulesLoader.asianNameRunRecognizer;
    }

    static class RulesLoader {

        static AutomatonRewriter languageRewriter;
        private static NameRunRecognizer asianNameRunRecognizer;
        /**
         * Set by a "#option:refresh" line while rules load; while true, every getLanguageRewriter
         * call rebuilds both objects.
         */
        private static boolean refresh;

        static {
            reload();
            // Resets any refresh flag raised during this first load, so only a later reload that
            // reads the option again turns refreshing on.
            refresh = false;
        }

        static void reload() {
            // One rule list feeds both objects, stored as alternating source and replacement
            // strings.
            List<String> prRules = loadRules();
            languageRewriter = new AutomatonRewriter(prRules);
            asianNameRunRecognizer = NameRunRecognizer.create(prRules, JN2S.japaneseChars);
        }

        static AutomatonRewriter getLanguageRewriter() {
            if (refresh || languageRewriter == null) {
                reload();
            }
            return languageRewriter;
        }

        static List<String> loadRules() {
            List<String> rules = new ArrayList<String>(100);

            // The bundled table is read only when an Asian license is held.
            if (hasAsianLicense()) {
                // CN2S JN2S post rewrite
                loadRules(rules, "table5.dat");
            }
            // Full-width mappings are added only when the bundled table contributed rules.
            if (!rules.isEmpty()) {
                convertFullwidthCharactersToAscii(rules);
            }

            // The user rules file is read regardless of licenses and its pairs come after the
            // others; an I/O failure on it is ignored.
            File rulesFile = DotfileUtil.getDotFile("/naming/" + "rewrite-rules.txt");
            if (rulesFile.exists()) {
                try (InputStream inputStream = new FileInputStream(rulesFile)) {
                    loadRules(rules, inputStream, rulesFile.getName(), false);
                } catch (IOException e) {
                    // ignore
                }
            }

            return rules;
        }

        /**
         * Converts full-width Latin characters, described in the Unicode block FF00..FFFF, to ASCII equivalents.
         * @param rules mutable list of rules; each conversion appends a pair of entries
         */
        private static void convertFullwidthCharactersToAscii(List<String> rules) {
            for (char c = '0'; c <= '9'; c++) { // numbers
                convertFullwidthCharacterToASCII(rules, c);
            }
            for (char c = 'A'; c <= 'Z'; c++) { // uppercase
                convertFullwidthCharacterToASCII(rules, c);
            }
            for (char c = 'a'; c <= 'z'; c++) {
                convertFullwidthCharacterToASCII(rules, c);
            }
        }

        private static void convertFullwidthCharacterToASCII(List<String> rules, char ascii) {
            // Full-width forms sit at the ASCII code plus 0xFEE0, so 'A' (0x41) is mapped from
            // 0xFF21.
            char fullwidth = (char) (ascii + 0xfee0);
            rules.add(Character.toString(fullwidth));
            rules.add(Character.toString(ascii));
        }

        private static void loadRules(List<String> rules, final String fileName) {
            // A missing resource yields a null stream, which the overload below logs and skips.
            InputStream resource = IOUtils.class.getResourceAsStream("/beldetia/naming/n2s/" + fileName);
            loadRules(rules, resource, fileName, true);
        }

        private static void loadRules(List<String> rules, final InputStream in, final String sourceName, final boolean encoded) {
            if (in == null) {
                log.log(Level.WARNING, "Missing language dictionary: " + sourceName);
                return;
            }
            log.fine("Loading " + sourceName);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Empty lines are skipped before decoding.
                    if (line.length() == 0) {
                        continue;
                    }
                    // Decode line
                    if (encoded) {
                        // Decoding happens before the comment check, so '#' and the refresh option
                        // are recognised in the decoded text.
                        line = NamingDataLoader.read(line);
                    }
                    if (line.startsWith("#")) { // Skip comment lines
                        if (line.toLowerCase().startsWith("#option:refresh")) {
                            refresh = true;
                        }
                        continue;
                    }
                    String[] fields = TextUtils.split(line, '\t');
                    // A rule line needs exactly one tab; its two fields are added in order as a
                    // source and replacement pair.
                    if (fields.length != 2) {
                        log.warning("Invalid line: " + line);
                        continue;
                    }
                    rules.add(fields[0]);
                    rules.add(fields[1]);
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "I/O Exception while loading " + sourceName + " rewrite rules", e);
            }
        }
    }

    public static void reportMissingLicense(String token) {
        // Asks the license handler to check only a script whose license is missing and which the
        // token contains.
        if (!hasCN2SLicense() && isChinese(token)) {
            LicenseHandler.getInstance().checkLicense("Chinese Name to Structure");
        }
        if (!hasJN2SLicense() && isJapanese(token)) {
            LicenseHandler.getInstance().checkLicense("Japanese Name to Structure");
        }
    }

    public static boolean isAsian(String name) {
        return isChinese(name) || isJapanese(name);
    }

    private static boolean isChinese(String token) {
        // Only the first and last characters are checked
        if (token.length() == 0) {
            return false;
        }
        return isChinese(token.charAt(0)) || isChinese(token.charAt(token.length() - 1));
    }

    private static boolean isChinese(char c) {
        if (c <= 0x100) { // Optimization
            return false; // Latin characters are not Chinese characters
        }
        // Only the basic CJK Unified Ideographs block counts; its extension blocks do not.
        return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    private static boolean isJapanese(String token) {
        // A single hiragana or katakana character anywhere marks the token as Japanese; kanji
        // alone do not.
        for (int i = token.length(); --i >= 0;) { // Check inversely
            if (isJapanese(token.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isJapanese(final char c) {
        return isHiragana(c) || isKatakana(c);
    }

    private static boolean isHiragana(final char c) {
        // Hiragana block U+3040 to U+309F.
        return c >= 0x3040 && c <= 0x309f;
    }

    private static boolean isKatakana(final char c) {
        // Katakana block U+30A0 to U+30FF.
        return c >= 0x30a0 && c <= 0x30ff;
    }
}
