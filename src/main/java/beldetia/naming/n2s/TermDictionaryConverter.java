package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.TextUtils;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TermDictionaryConverter implements NameConverter {

    /**
     * Holds only the last dictionary built; asking for another path replaces it.
     */
    private static TermDictionaryConverter cache; // For single file name

    /**
     * Also the cache key, compared as an exact string, so the same files listed in another order
     * build a new instance.
     */
    private final String path; // path to loadable files separated by ;
    private final Map<String, String> terms;
    private final Set<String> prefixes; // to support incremental search

    /**
     * Gets {@code TermDictionaryConverter} for the given term dictionary path.
     * Keeps a cache of the last term dictionary converter for the single
     * file name.
     *
     * @param termDictionaryPath path to term dictionary file
     * @return {@code TermDictionaryConverter} for the given term dictionary path
     */
    public static TermDictionaryConverter get(String termDictionaryPath) {
        if (termDictionaryPath == null) {
            throw new NullPointerException();
        }

        if (cache != null && termDictionaryPath.equals(cache.path)) {
            return cache;
        }
        // Not synchronized; concurrent callers may each build and store their own instance.
        return cache = new TermDictionaryConverter(termDictionaryPath);
    }

    private TermDictionaryConverter(String termDictionaryPath) {
        path = termDictionaryPath;
        try {
            terms = load(path);
        } catch (IOException e) {
            // Load failures become unchecked so get() keeps a plain signature.
            throw new RuntimeException(e);
        }
        prefixes = loadPrefixes(terms.keySet());
    }

    private static Map<String, String> load(String paths) throws IOException {
        Map<String, String> res = new HashMap<>(1024);

        for (String path : TextUtils.split(paths, ';')) {
            load(path, res);
        }

        return res;
    }

    private static void load(String path, Map<String, String> res) throws IOException {
        File f = new File(path);

        // Files are read in the platform default charset.
        IOUtils.forEachLine(f, Charset.defaultCharset(), line -> {
            String[] cols = TextUtils.split(line, '\t');
            final String value, term;
            // A one-column line maps the term to itself; extra columns past the second are
            // ignored.
            if (cols.length == 1) {
                value = line;
                term = line;
            } else {
                term = cols[0];
                value = cols[1];
            }

            // this mimics data loading -> only names need to be normalized
            // there should be an additional public method in NameStandardizer...
            // termData, numbers, stereodescriptors, kinds of linkers are not supported
            String loadedTerms = NameStandardizer.get(term);

            // Later lines and later files overwrite earlier entries with the same normalized key.
            res.put(loadedTerms, value);
        });
    }

    private static Set<String> loadPrefixes(Set<String> strings) {
        Set<String> prefixes = new HashSet<String>(1024);
        for (String term : strings) {
            int space = 0;
            // Starts at index 1, so a leading space never yields an empty prefix. Example: "a b c"
            // adds "a" and "a b".
            while ((space = term.indexOf(' ', space + 1)) != -1) {
                prefixes.add(term.substring(0, space));
            }
        }

        return prefixes;
    }

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        // For loading terms are normalized in the similar way as top level
        // converter does for name -> maybe we should optimize this lines on the
        // top level and call here convertInternal
        String mappedName = terms.get(name);
        if (mappedName == null) {
            // A leading part of a multiword term signals "keep typing" rather than "no match".
            if (prefixes.contains(name)) {
                throw new NamePrefixException(name); // some terms can be considered as
                // prefix should we keep this in the general case
            }
            return null;
        }

        Molecule res = makeTermMol(mappedName);
        // The "match" property is set only when the dictionary maps the name to a different value.
        if (!mappedName.equals(name)) {
            res.setProperty("match", mappedName); // maybe we should also put original name here too
        }
        return res;
    }

    /**
     * The result has no atoms; it carries only a name and the "term" type.
     */
    public static Molecule makeTermMol(String name) {
        Molecule res = new Molecule();
        res.setName(name);
        res.setProperty("type", "term");
        return res;
    }

    @Override
    public boolean isPrefixModeSupported() {
        return true;
    }
}
