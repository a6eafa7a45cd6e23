/*
 * Maps compound names to SMILES read from tab-separated tables. One bundled resource backs the
 * shared traditional dictionary, and user dictionaries are read from one or more ';'-separated
 * paths. Each instance lazily builds two maps: one keyed by full names, and one keyed by each
 * name's text before its last space. Both are loaded under the instance lock, with unsynchronized
 * reads of volatile fields. convert looks a name up, records in NameToStructure's state which kind
 * of entry matched, and in prefix mode reports a known name prefix by throwing
 * NamePrefixException; a separate holder builds a reverse SMILES-to-names map from the bundled
 * resource.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.util.IOUtils;
import beldetia.naming.util.NamingDataLoader;
import beldetia.naming.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a common name -> SMILES dictionary.
 */
public class Dictionary implements NameConverter {

    static final String TRADITIONAL_PATH = "/beldetia/naming/n2s/table1.dat";
    /**
     * Absolute path of the custom_names.smi dotfile, or null when none is returned or access is
     * denied; it is the default path list for getUserDict.
     */
    static String USER_PATH;

    /**
     * Assigned only inside the synchronized loadDictionary; volatile so the unsynchronized getters
     * see the finished map.
     */
    private volatile HashMap<String, String> dict = null;
    private volatile HashMap<String, String> prefixDict = null;

    /**
     * Holds the last user dictionary returned by getUserDict; it is replaced when a different path
     * list is requested.
     */
    private static Dictionary userDictCache = null;

    private final Type type;
    private final String paths;

    static {
        File df = null;
        try {
            df = DotfileUtil.getDotFile("/custom_names.smi");
        } catch (SecurityException sex) {
            System.err.println("Cannot access user dir");
        }
        if (df != null) {
            USER_PATH = df.getAbsolutePath();
        } else {
            USER_PATH = null;
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(Dictionary.class);

    /**
     * The bundled dictionary is created, and its full-name map loaded, on the first call to
     * getTraditionalDict; class initialization guarantees this happens once.
     */
    private static class TraditionalDictonaryInitializer {
        static final Dictionary traditionalDict =
                new Dictionary(Dictionary.TRADITIONAL_PATH, Type.TRADITIONAL);

        static {
            traditionalDict.getDict();
        }
    }

    enum Type {
        TRADITIONAL, USER
    }

    public String toString() {
        return "Dictionary(" + paths + ")";
    }


    Dictionary(String paths, Type type) {
        this.paths = paths;
        this.type = type;
    }

    /**
     * Returns the one and only instance of n2s's static dictionary.
     *
     * @return the one and only instance of n2s's static dictionary.
     * @noinspection SameReturnValue
     */
    public static Dictionary getTraditionalDict() {
        return TraditionalDictonaryInitializer.traditionalDict;
    }

    /**
     * Returns the one and only instance of n2s's user dictionary.
     *
     * @return the one and only instance of n2s's user dictionary.
     */
    public static Dictionary getUserDict() {
        return getUserDict(null);
    }

    /**
     * Returns the one and only instance of n2s's user dictionary, and remembers
     * the dynamically specified dictionary.
     *
     * @param paths dictionary paths (separated with ';')
     * @return the one and only instance of n2s's user dictionary.
     */
    static synchronized Dictionary getUserDict(String paths) {
        // A null argument means the dotfile path. A new instance with empty maps is made whenever
        // the requested paths differ from the cached one's, so switching paths and back reloads
        // the files.
        if (paths == null) {
            paths = USER_PATH;
        }
        if (userDictCache == null || !Objects.equals(paths, userDictCache.paths)) {
            // not initialized, not correct
            userDictCache = new Dictionary(paths, Type.USER);
        }

        return userDictCache;
    }

    /**
     * Forces dictionary reload.
     */
    public synchronized void reloadDict() {
        // Only the full-name map is cleared and reloaded on the next lookup; prefixDict keeps its
        // current contents.
        dict = null;
    }

    private Map<String, String> getPrefixDict() {
        Map<String, String> dictionary = prefixDict;
        // Reads the volatile field once so the null check and the returned value refer to the same
        // map.
        return dictionary == null ? loadDictionary(true) : dictionary;
    }

    private Map<String, String> getDict() {
        Map<String, String> dictionary = dict;
        return dictionary == null ? loadDictionary(false) : dictionary;
    }

    /**
     * Implements an interface {@link beldetia.naming.NameConverter}
     */
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        // Returns null at once when common-name lookup is switched off in the options.
        N2SOptions options = NameToStructure.getOptions();

        if (!options.common) {
            return null;
        }
        Molecule res = find(name);

        if (res != null) {

            if (!shouldConvertElements(options)) {
                ElementConverter.reportNonConversionIfElement(res, name);
            }

            // A user-dictionary hit sets the custom flag. A bundled hit sets generic when the
            // structure has an atom with atomic number 134 or 136, and common otherwise.
            if (type == Type.USER) {
                NameToStructure.getState().custom = true;
            } else {
                if (isGeneric(res)) {
                    NameToStructure.getState().generic = true;
                } else {
                    NameToStructure.getState().common = true;
                }
            }
            return res;
        } else {
            // Only after a miss in prefix mode: if the name, or its text before the last space, is
            // a known name prefix, the prefix is reported by throwing rather than by returning
            // null.
            if (prefixMode) {
                final String prefix = findPrefix(name);
                if (prefix != null) {
                    throw new NamePrefixException(prefix);
                }
            }
        }

        return null;
    }

    private boolean isGeneric(Molecule res) {
        for (MolAtom a : res.atoms())
            switch (a.getAtno()) {
                case 134:
                case 136:
                    return true;
            }
        return false;
    }

    private boolean shouldConvertElements(N2SOptions options) {
        // Any setting other than On and Off leaves element conversion on for user dictionaries
        // only.
        switch (options.convertElements) {
            case On:
                return true;
            case Off:
                return false;
            default:
                return type == Type.USER;
        }
    }

    private String getStructure(String name) {
        Map<String, String> dict = getDict();
        // The guard keeps the message string from being built unless FINEST logging is enabled.
        if (type == Type.USER && logger.isLoggable(Level.FINEST)) {
            logger.finest("Looking for '" + name + "' in " + paths + " [thread=" +
                    Thread.currentThread().getName() + "]");
        }
        return dict.get(name);
    }

    /**
     * Tries the name as given, then its LanguageRewriter form, trimmed. A stored SMILES that fails
     * to parse surfaces as an unchecked UnexpectedFailure rather than a NameFormatException.
     */
    private Molecule find(String name) {
        String smiles = getStructure(name);

        // Don't weaken "if" below to "else"!
        if (smiles == null) {
            smiles = getStructure(LanguageRewriter.rewrite(name).trim());
        }

        if (smiles == null) {
            return null;
        }

        try {
            return Util.parseSmilesOrAny(smiles);
        } catch (MolFormatException e) {
            throw new N2SRuntimeException.UnexpectedFailure(e);
        }
    }

    public static boolean isTraditionalName(String name) {
        // Standardizes the name with NameStandardizer, then checks the bundled dictionary's
        // full-name map.
        return getTraditionalDict().
                containsStandardizedName(NameStandardizer.get(name));
    }

    /**
     * Returns true if the dictionary contains the given name standardized with
     * {@link NameStandardizer}.
     *
     * @param name name to be checked
     * @return true if the dictionary contains the given name {@link
     * NameStandardizer normalized} name.
     */
    public boolean containsStandardizedName(String name) {
        // The name is looked up exactly as given; user dictionary keys are standardized at load
        // time, so callers are expected to pass a standardized name.
        return getStructure(name) != null;
    }


    /**
     * Returns true if the beginning of the name is a real dictionary name.
     *
     * @param prefix the name prefix
     * @return true if the beginning of the name is a real dictionary name.
     */
    public boolean isPrefixOfName(String prefix) {
        return findPrefix(prefix) != null;
    }

    /**
     * Uses the text before the last space, or the whole name if it has no space, and returns that
     * text if the prefix map holds it. For example, an entry "sodium chloride" is stored as
     * "sodium", so both "sodium" and "sodium chlor" yield "sodium".
     */
    private String findPrefix(String name) {
        String namePrefix = Dictionary.getPrefix(name);
        if (namePrefix == null) {
            namePrefix = name;
        }
        return getPrefixDict().get(namePrefix) != null ? namePrefix : null;
    }

    /**
     * Rechecks the field under the lock so that concurrent callers load each map only once. On
     * IOException the error is printed and an empty map is returned without being stored, so the
     * next call tries again.
     */
    private synchronized Map<String, String> loadDictionary(final boolean prefix) {
        final Map<String, String> current = prefix ? prefixDict : dict;

        if (current != null) {
            return current;
        }

        final HashMap<String, String> newDict = new HashMap<>(40000);

        try {
            loadDictionary(newDict, prefix);
            if (prefix) {
                prefixDict = newDict;
            } else {
                dict = newDict;
            }
            return newDict;

        } catch (IOException e) {
            System.err.println("Error while loading import dictionary:");
            e.printStackTrace(System.err);
        }

        return new HashMap<>();
    }

    void loadDictionary(HashMap<String, String> targetDict, boolean prefix) throws IOException {
        // All paths load into one map, so a name present in several files is resolved by
        // loadEntry's duplicate rule.
        final String[] pathArray = TextUtils.split(paths, ';');
        for (String path : pathArray) {
            loadDictionary(targetDict, path, prefix);
        }
    }

    private void loadDictionary(HashMap<String, String> targetDict, String path, boolean prefix)
            throws IOException {
        final BufferedReader reader = createReader(path);
        if (reader == null) {
            return;
        }

        // Lines of files ending in .dat pass through NamingDataLoader.read before parsing; other
        // files are read as plain text.
        boolean decrypt = path.endsWith(".dat");
        try {
            String line;
            int namePropertyIndex = 1;

            while ((line = reader.readLine()) != null) {
                if (decrypt) {
                    line = NamingDataLoader.read(line);
                }
                // A "#SMILES" header line sets which tab column holds the names for the lines
                // after it; the header line itself is still passed to loadDictionaryEntry.
                if (line.startsWith("#SMILES")) {
                    namePropertyIndex = getNamePropertyIndex(line);
                }
                loadDictionaryEntry(targetDict, line, prefix, namePropertyIndex);
            }
        } finally {
            // Closing in finally keeps a read error from leaving the file open.
            reader.close();
        }

    }

    private BufferedReader createReader(String path) throws IOException {
        BufferedReader reader = null;
        // The bundled dictionary is read from the classpath. A user path that is missing or denied
        // yields a null reader and is skipped, and a warning is logged only for paths other than
        // the default dotfile.
        switch (type) {
            case TRADITIONAL: {
                reader = IOUtils.loadResource(path);
                break;
            }

            case USER: {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Loading dictionary from " + path);
                }
                final InputStream dictData;
                try {
                    dictData = IOUtils.inputStream(path);
                } catch (FileNotFoundException notFound) {
                    if (!path.equals(USER_PATH)) {
                        logger.warning("Custom dictionary not found: " + path);
                    }
                    return null;
                } catch (SecurityException denied) {
                    return null;
                }
                if (dictData != null) {
                    reader = new BufferedReader(IOUtils.readerDetectingBOM(dictData));
                }
            }
        } // switch
        return reader;
    }

    /**
     * Returns the text before the last space, or null when there is no space: "acetic acid ethyl
     * ester" gives "acetic acid ethyl".
     */
    static String getPrefix(String name) {
        final int space = name.lastIndexOf(' ');
        if (space == -1) {
            return null;
        } else {
            return name.substring(0, space);
        }
    }

    void loadDictionaryEntry(HashMap<String, String> targetDict, String line,
                             final boolean prefix, final int namePropertyIndex) {
        // Column 0 is the SMILES and the names column holds ';'-separated synonyms; lines without
        // that column are skipped. For example, "CCO\tethanol;ethyl alcohol" maps both names to
        // CCO.
        final String[] fields = TextUtils.split(line, '\t');
        if (fields.length <= namePropertyIndex) {
            return;
        }
        final String smiles = fields[0];
        final String[] names = TextUtils.split(fields[namePropertyIndex], ';');
        // Synonyms are entered from last to first.
        for (int i = names.length; --i >= 0; ) {
            loadEntry(names[i], smiles, prefix, targetDict);
        }
    }


    /**
     * User names are standardized first. In prefix mode the key becomes the text before the last
     * space, and single-word names are dropped.
     */
    void loadEntry(String name, String smiles, boolean prefix, HashMap<String, String> targetDict) {

        if (type == Type.USER) {
            name = NameStandardizer.get(name);
        }

        if (prefix) {
            name = getPrefix(name);
            if (name == null) {
                return;
            }
        }
        // On a duplicate key, the longer of the two SMILES stays in the map, and with equal
        // lengths the newer one wins. For example, old "C(O)C" against new "CCO": 5 > 3, so
        // "C(O)C" is put back.
        String old = targetDict.put(name, smiles);
        if (old != null && old.length() > smiles.length()) {
            targetDict.put(name, old); // put the shorter smiles there
        }
    }

    /**
     * Returns the index of the "NAME" column in the header line, or 1 if there is none.
     */
    private static int getNamePropertyIndex(String line) {
        if (!line.startsWith("#SMILES")) {
            return 1;
        }

        final String[] fields = TextUtils.split(line, '\t');
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].equals("NAME")) {
                return i;
            }
        }
        return 1;
    }

    // Returns nonstandardized synonyms.
    public String[] smilesToNames(String smiles) {
        // Returns null for a SMILES absent from the bundled file; the array holds the names as
        // written there.
        return SmilesToNamesSingletonHolder.map.get(smiles);

    }

    private static class SmilesToNamesSingletonHolder {

        /**
         * Keyed by SMILES exactly as written in the file; a later line with the same SMILES
         * replaces the earlier names.
         */
        private static final Map<String, String[]> map = new HashMap<>();

        static {
            try (BufferedReader reader = IOUtils.loadResource(TRADITIONAL_PATH)) {
                reader.lines().forEachOrdered(line -> {
                            line = NamingDataLoader.read(line);
                            final String[] data = TextUtils.splitFirst(line, '\t');
                            final String smiles = data[0];
                            final String[] names = TextUtils.split(data[1], ';');
                            map.put(smiles, names);
                        }
                );
            } catch (IOException | RuntimeException e) {
                logger.log(Level.WARNING, "Failed to load synonym list", e);
            }
        }

    }

}
