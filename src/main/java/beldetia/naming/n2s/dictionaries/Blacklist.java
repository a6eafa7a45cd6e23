/*
 * Classifies text as a common-language word, a prefix of a chemical name, or Unknown, using word
 * lists loaded once from classpath resources in the static initializer. Words are standardized by
 * removing standard qualifiers and lower-casing them, both when loaded and when looked up, so both
 * sides compare in the same form. A listed common word that the traditional dictionary reports as
 * a prefix of a name is stored as Prefix, and any other as CommonWord. If the system word list
 * exists, englishWords is also filled from it.
 */
package beldetia.naming.n2s.dictionaries;

import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.NameStandardizer;
import beldetia.naming.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether some text looks like common language rather than a chemical
 * name.
 *
 */
public class Blacklist {

    /**
     * Unknown means that no check marked the text as common language.
     */
    public static enum Status {

        CommonWord,
        Prefix,
        Unknown,;

    }

    /**
     * Order matters: the acronym test runs on the raw, case-sensitive text before standardizing;
     * an accepted vernacular name wins over both the ignore set and the lists; ignore entries are
     * compared with the standardized form, so they must be lower-case. Example: "water" with
     * acceptVernacularNames set gives Unknown.
     */
    public static Status isCommonLanguageWord(
            String name,
            boolean acceptVernacularNames,
            boolean acceptAcronyms,
            Set<String> ignore
    ) {
        if (!acceptAcronyms && isAcronym(name)) {
            return Status.CommonWord;
        }
        name = standardize(name);
        if (acceptVernacularNames && vernacularNames.contains(name)) {
            return Status.Unknown;
        }
        if (ignore != null && ignore.contains(name)) {
            return Status.CommonWord;
        }
        Status res = commonLanguageWords.get(name);
        if (res == null) {
            res = Status.Unknown;
        }
        return res;
    }

    public static boolean isCommonLanguageWord(String name) {
        // Prefix also counts as common language here, because any result other than Unknown gives
        // true.
        return isCommonLanguageWord(name, false, false, null) != Status.Unknown;
    }

    /**
     * An acronym is exactly three ASCII capitals, e.g. "ABC", unless its standardized form "abc"
     * appears in the true-names list.
     */
    private static boolean isAcronym(String name) {
        if (name.length() != 3) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 'A' || c > 'Z') {
                return false;
            }
        }
        if (trueNames.contains(standardize(name))) {
            return false;
        }
        return true;
    }

    private static String standardize(String name) {
        name = NameStandardizer.removeStandardQualifiers(name);
        return name.toLowerCase();
    }

    /**
     * Maps each standardized common word to Prefix or CommonWord.
     */
    private final static HashMap<String, Status> commonLanguageWords = new HashMap<>();
    private static final HashSet<String> trueNames;
    static HashSet<String> englishWords;
    private final static HashSet<String> vernacularNames;

    static {
        String resource = "/beldetia/naming/n2s/dictionaries/common-words.txt";
        BufferedReader words = IOUtils.loadResource(resource);
        loadWords(words, commonLanguageWords);

        trueNames = new HashSet<>();
        String trueNamesResource
                = "/beldetia/naming/n2s/dictionaries/true-names.txt";
        BufferedReader trueNamesWords = IOUtils.loadResource(trueNamesResource);
        loadWords(trueNamesWords, trueNames);

        englishWords = new HashSet<>();
        // When the file is absent the set stays empty; a read error is printed and the words read
        // so far are kept.
        File dict = new File("/usr/share/dict/words");
        if (dict.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(dict))) {
                String word;
                while ((word = reader.readLine()) != null) {
                    englishWords.add(word);
                }
            } catch (IOException e) {
                System.err.println("Error reading english dictionary: " + dict);
            }
        }

        // Some names in foreign languages that look like Vernacular names
        vernacularNames = new HashSet<>(
                Arrays.asList(
                        "water", "steam", "ice", "水", "蒸汽", "蒸気", "冰", "氷"
                )
        );
    }

    private static void loadWords(
            BufferedReader source,
            HashMap<String, Status> words
    ) {
        Dictionary dict = Dictionary.getTraditionalDict();
        try {
            try {
                String word;
                while ((word = source.readLine()) != null) {
                    // Lines starting with "#" are comments; the check runs before standardizing.
                    if (word.startsWith("#")) {
                        continue;
                    }
                    word = standardize(word);
                    // The prefix test runs on the standardized word, so it uses the same form that
                    // lookups use.
                    words.put(
                            word,
                            dict.isPrefixOfName(word)
                            ? Status.Prefix
                            : Status.CommonWord
                    );
                }
            } finally {
                source.close();
            }
        } catch (IOException e) {
            // Wrapping the error in Error makes a missing or unreadable resource fail class
            // initialization instead of leaving the lists partly loaded.
            throw new Error(e);
        }
    }

    private static void loadWords(
            BufferedReader source,
            HashSet<String> words
    ) {
        try {
            try {
                String word;
                while ((word = source.readLine()) != null) {
                    if (word.startsWith("#")) {
                        continue;
                    }
                    word = standardize(word);
                    words.add(word);
                }
            } finally {
                source.close();
            }
        } catch (IOException e) {
            throw new Error(e);
        }
    }

}
