package beldetia.naming.n2s.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A map-like object that caches the results of an arbitrarily long computation in memory and optionally also in a file.
 * Entries whose representation contains TAB or NEWLINE characters are not stored in the file.
 *
 */
public abstract class CachedMap<K, V, E extends Throwable> {
    public abstract static class CachedStringMap<E extends Throwable> extends CachedMap<String, String, E> {
        public CachedStringMap(File cacheFile) {
            super(cacheFile);
        }

        /**
         * Keys are stored as they are.
         */
        public String parseKey(String keyRepresentation) {
            return keyRepresentation;
        }

        public String parseValue(String valueRepresentation) {
            // Reverses String.valueOf(null). A real value of "null" therefore reads back as null.
            if (valueRepresentation.equals("null"))
                return null;
            return valueRepresentation;
        }

    }

    /**
     * Called at most once per key while the key stays cached, including keys whose result is null.
     */
    public abstract V compute(K key) throws E;

    public String representKey(K key) {
        return key.toString();
    }

    public String representValue(V value) {
        return String.valueOf(value);
    }

    /**
     * @param keyRepresentation
     *      The key part of one line from the cache file.
     */
    public abstract K parseKey(String keyRepresentation);

    /**
     * @param valueRepresentation
     *      The value part of one line from the cache file.
     */
    public abstract V parseValue(String valueRepresentation);

    public CachedMap(File cacheFile) {
        cache = new HashMap<>();
        this.cacheFile = cacheFile;
        // With a null file, caching is in memory only and store never writes.
        if (cacheFile != null)
            loadCache();
    }

    /**
     * Null is treated normally, as a cacheable value.
     */
    private HashMap<K, V> cache = null;

    /**
     * @return value
     *      value associated with key in the cache. The provider function is called when the result is not found in the cache.
     * @param key
     *      Any key.
     */
    public synchronized V get(K key) throws E {
        V cached = cache.get(key);
        // A hit with a non-null value is returned directly. containsKey is needed only to tell a
        // cached null from a missing key.
        if (cached != null)
            return cached;
        if (cache.containsKey(key))
            return null; // a cached null value
        V value = compute(key);
        store(key, value);
        return value;
    }

    /**
     * Put the given association in the in-memory cache only.
     */
    public synchronized void forcePutInMemoryOnly(K key, V value) {
        cache.put(key, value);
    }

    /** Clears the map, the cache file (if any) as well. */
    public synchronized void clear() {
        cache.clear();
        if (cacheWriter != null) {
            // Close errors are ignored, because the file is deleted and reopened next.
            try { cacheWriter.close(); } catch (IOException e) { }
            cacheWriter = null;
        }
        if (cacheFile != null) {
            cacheFile.delete();
            // Reopens for appending, so later entries go to a new empty file.
            prepareAddingToCacheFile();
        }
    }

    private void store(K key, V value) {
        cache.put(key, value);
        storeOnDisk(key, value);
    }

    private void storeOnDisk(K key, V value) {
        if (cacheWriter == null) return; // no cache file
        String repKey = representKey(key);
        String repVal = representValue(value);
        // A tab or newline would break the one-line-per-entry, tab-separated format, so such
        // entries stay in memory only.
        if (repKey.indexOf('\t') != -1 || repKey.indexOf('\n') != -1 || repVal.indexOf('\t') != -1 || repVal.indexOf('\n') != -1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Not caching mapping '" + repKey + "' -> '" + repVal + "'");
            return;
        }
        try {
            cacheWriter.append(repKey).append("\t").append(repVal).append("\n");
            // Flushes each entry, so the file stays complete if the process stops.
            cacheWriter.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final File cacheFile;
    private Writer cacheWriter;

    private void loadCache() {
        try {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Splits at the first tab, so a value may hold further tabs only if it was
                    // written outside this class.
                    int tab = line.indexOf('\t');
                    // Lines without a tab are skipped with a warning instead of failing the load.
                    if (tab == -1) {
                        if (logger.isLoggable(Level.WARNING))
                            logger.warning("Invalid cache line in "+cacheFile.getAbsolutePath()+": " + line);
                        continue;
                    }
                    String key = line.substring(0, tab);
                    String value = line.substring(tab + 1);
                    cache.put(parseKey(key), parseValue(value));
                }
            }
        } catch (FileNotFoundException e) {
            // OK
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        prepareAddingToCacheFile();
    }

    private void prepareAddingToCacheFile() {
        FileOutputStream file;
        try {
            file = new FileOutputStream(cacheFile, true); // append
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        cacheWriter = new OutputStreamWriter(file, StandardCharsets.UTF_8);
    }

    private static final Logger logger = Logger.getLogger(CachedMap.class.getName());
}
