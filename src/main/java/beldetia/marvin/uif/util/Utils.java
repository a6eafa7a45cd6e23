/*
 * Collects static helpers for the UI code: shortcuts for creating generic collections, a map copy
 * that clones values implementing PublicCloneable, unique ID generation, null-tolerant equality
 * and hashing, resource-bundle lookup with defaults and a macOS key variant, and opening a stream
 * by URL, file path or classpath. VersionedOutputStream writes a marker short and a version short
 * ahead of the payload. VersionedInputStream reads them back when present, and its version stays
 * -1 for streams without that header. IS_MAC is evaluated once when the class loads and is shared
 * by the platform checks.
 */
package beldetia.marvin.uif.util;

import beldetia.common.util.BasicEnvironment;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.UIManager;

final public class Utils {

    /**
     * Marker written as the first big-endian short of a versioned stream; VersionedInputStream
     * compares the first two bytes against it to decide whether a header is present.
     */
    private static final short MY_MAGIC_NUMBER = (short) 0x6822;

    /**
     * Evaluated once at class load; both the workaround check and the MappedResourceBundle lookup
     * read this cached value.
     */
    private static final boolean IS_MAC = BasicEnvironment.isMacOs();

    private Utils() {
    }

    /**
     * Tells whether the workaround is needed: only on macOS with a Java version older than 8u152.
     */
    public static boolean needsMRVGUI2915Workaround() {
        if (!IS_MAC) {
            return false;
        }
        return !BasicEnvironment.isJavaVersionAtLeast(8, 152);
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }

    public static <E> List<E> newList() {
        return new ArrayList<E>();
    }

    public static <E> List<E> newList(int initialCapacity) {
        return new ArrayList<E>(initialCapacity);
    }

    public static <K, V> Map<K, V> newMap(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    /**
     * Copies the entries into a new LinkedHashMap in the original iteration order; values
     * implementing PublicCloneable are replaced by their clone(), while other values and all keys
     * are shared with the original map.
     */
    public static <K, V> LinkedHashMap<K, V> clone(final LinkedHashMap<K, V> map) {
        return cloneMap(map, new LinkedHashMap<K, V>());
    }

    /**
     * Each value is fetched again with get for its key; a null value fails the instanceof test and
     * is put as null.
     */
    private static <K, V, T extends Map<K, V>> T cloneMap(final Map<K, V> original, final T clone) {
        for (final K key : original.keySet()) {
            V o = original.get(key);
            if (o instanceof PublicCloneable<?>) {
                @SuppressWarnings("unchecked")
                PublicCloneable<V> cloneable = (PublicCloneable<V>) o;
                o = cloneable.clone();
            }
            clone.put(key, o);
        }
        return clone;
    }

    /**
     * Tries prefix followed by 0, 1, 2 and so on, and returns the first candidate not in
     * currentIDs; e.g. prefix "item" with {"item0", "item1"} yields "item2".
     */
    public static String createUniqueID(final String prefix, final Collection<String> currentIDs) {
        int i = 0;
        while (true) {
            final String id = prefix + i;
            if (!currentIDs.contains(id)) {
                return id;
            }
            ++i;
        }
    }

    /**
     * True when both are the same reference or both are null; otherwise the result comes from
     * o1.equals, so o1 null with o2 non-null gives false.
     */
    public static boolean equals(final Object o1, final Object o2) {
        return o1 == o2 ||
                o1 != null && o1.equals(o2);
    }

    /**
     * Arrays.hashCode combines the element hashes in order and accepts null elements, so it pairs
     * with the null-tolerant equals above.
     */
    public static int hash(final Object... fields) {
        return Arrays.hashCode(fields);
    }

    /**
     * Builds prefix.propertyName and appends [suffix] only for a non-empty suffix; e.g. ("menu",
     * "open", "x") looks up menu.open[x], and a null or empty suffix looks up menu.open.
     */
    public static String getString(final ResourceBundle bundle, final String prefix, final String propertyName, final String suffix, final String defaultValue) {
        String key = prefix + "." + propertyName;
        if (suffix != null && suffix.length() != 0) {
            key += "[" + suffix + "]";
        }
        return getString(bundle, key, defaultValue);
    }

    /**
     * Overloads are picked at compile time, so the runtime type check is needed to route a
     * MappedResourceBundle to the contains-based lookup with the .mac variant; any other bundle
     * uses the exception-based lookup.
     */
    public static String getString(final ResourceBundle bundle, final String bundleKey, final String defaultValue) {
        if (bundle instanceof MappedResourceBundle) {
            return getStringImpl((MappedResourceBundle) bundle, bundleKey, defaultValue);
        } else {
            return getStringImpl(bundle, bundleKey, defaultValue);
        }
    }

    /**
     * On macOS a key with .mac appended wins when present, e.g. save.mac before save; otherwise
     * the plain key is used, or defaultValue if the bundle lacks it.
     */
    private static String getStringImpl(final MappedResourceBundle bundle, final String bundleKey, final String defaultValue) {
        if (IS_MAC) {
            final String key = bundleKey + ".mac";
            if (bundle.contains(key)) {
                return bundle.getString(key);
            }
        }
        if (!bundle.contains(bundleKey)) {
            return defaultValue;
        }
        return bundle.getString(bundleKey);
    }

    /**
     * A missing key yields defaultValue instead of propagating MissingResourceException.
     */
    private static String getStringImpl(final ResourceBundle bundle, final String bundleKey, final String defaultValue) {
        try {
            return bundle.getString(bundleKey);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    public static boolean isLafAqua() {
        return UIManager.getLookAndFeel().getID().equals("Aqua");
    }

    /**
     * Tries id as a URL first, then as a file path, then as a classpath resource, and returns null
     * when the last step finds nothing; any exception from URL parsing or opening moves on to the
     * file attempt.
     */
    public static InputStream getInputStream(String id) {
        try {
            URL url = new URL(id);
            return url.openStream();
        } catch (Exception e) {
            try {
                return new FileInputStream(id);
            } catch (FileNotFoundException | SecurityException exc) {
                return Utils.class.getClassLoader().getResourceAsStream(id);
            }
        }
    }

    /**
     * Closes quietly: a null stream is ignored and an IOException from close is swallowed.
     */
    public static void close(OutputStream os) {
        if (os == null) {
            return;
        }
        try {
            os.close();
        } catch (IOException e) {
        }
    }

    /**
     * Same quiet close as the OutputStream overload.
     */
    public static void close(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads two bytes big-endian, the order writeShort produces; if either read returns -1 the OR
     * is negative and EOFException is thrown. E.g. bytes 0x01 0x02 give 258.
     */
    public static short readShort(InputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short) ((ch1 << 8) + (ch2 << 0));
    }

    /**
     * Writes the high byte, then the low byte, matching readShort.
     */
    public static void writeShort(OutputStream os, short value) throws IOException {
        os.write((value >>> 8) & 0xFF);
        os.write((value >>> 0) & 0xFF);
    }

    /**
     * Consumes the optional header during construction, so later reads start at the payload; mark
     * and reset are disabled for callers because the inner stream's mark is used for the header
     * check.
     */
    public static class VersionedInputStream extends FilterInputStream {

        private short version = -1;

        public VersionedInputStream(InputStream in) throws IOException {
            super(new BufferedInputStream(in));
            readHeader();
        }

        private void readHeader() throws IOException {
            // Marked before peeking so that, when the first short is not the marker, reset rewinds
            // and those two bytes stay readable as payload.
            in.mark(1);
            if (readShort(in) == MY_MAGIC_NUMBER) {
                version = readShort(in);
            } else {
                in.reset();
            }
        }

        public short getVersion() {
            return version;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public synchronized void mark(int readlimit) {
            // empty
        }

        @Override
        public synchronized void reset() throws IOException {
            throw new IOException("mark/reset not supported");
        }
    }

    /**
     * Writes the marker and the given version at construction, before any payload, in the layout
     * VersionedInputStream expects.
     */
    public static class VersionedOutputStream extends FilterOutputStream {
        public VersionedOutputStream(OutputStream out, short version) throws IOException {
            super(out);
            writeHeader(version);
        }

        private void writeHeader(short version) throws IOException {
            writeShort(out, MY_MAGIC_NUMBER);
            writeShort(out, version);
        }
    }

}
