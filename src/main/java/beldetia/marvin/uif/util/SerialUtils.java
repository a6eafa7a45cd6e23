package beldetia.marvin.uif.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.KeyStroke;

/**
 * Static helpers that write nullable values to object streams as a presence flag followed by the
 * value.
 */
final public class SerialUtils {

    private SerialUtils() {

    }

    /**
     * Every nullable value is preceded by one boolean presence flag, so each write method must be
     * read back by its matching read method in the same order.
     */
    private static void writeDefault(final ObjectOutput s, final Object obj) throws IOException {
        s.writeBoolean(obj != null);
    }

    private static boolean readDefault(final ObjectInput s) throws IOException {
        return s.readBoolean();
    }

    /**
     * Writes a <code>Collection</code> to the specified <code>ObjectOutput</code>.
     * <p>Note that generics are used not to avoid arbitrary collections.</p>
     *
     * @param s
     * @param collection The collection which will be written.
     * @throws IOException
     */
    // TODO remove final?
    // TODO use ArrayList here to store on disk as well
    public static void writeCollection(final ObjectOutput s, final Collection<?> collection) throws IOException {
        // A null collection writes only the false flag; an empty one writes true and a size of 0,
        // so the two read back differently.
        writeDefault(s, collection);
        if (collection != null) {
            s.writeInt(collection.size());
            for (final Object object : collection) {
                s.writeObject(object);
            }
        }
    }

    /**
     * Reads what writeCollection wrote: null for a null collection, otherwise an ArrayList of
     * exactly the stored size.
     */
    @SuppressWarnings("unchecked")
    public static <E> ArrayList<E> readList(final ObjectInput s, final Class<E> clazz) throws IOException, ClassNotFoundException {
        if (!readDefault(s)) {
            return null;
        }
        final int size = s.readInt();
        final ArrayList<E> result = new ArrayList<E>(size);
        for (int i = 0; i < size; ++i) {
            // The cast throws ClassCastException if a stored element is not an instance of clazz.
            result.add(clazz.cast(s.readObject()));
        }
        return result;
    }

    // TODO final?
    public static void writeString(final ObjectOutput s, final String str) throws IOException {
        writeDefault(s, str);
        if (str != null) {
            s.writeUTF(str);
        }
    }

    public static String readString(final ObjectInput s) throws IOException {
        return readDefault(s) ? s.readUTF() : null;
    }

    // TODO is this a "getter" for KeyStroke? In that case a class serialize( ObjectOutput objectOutput, KeyStroke ks)
    // TODO should be more appropriate.

    // TODO final?
    public static void writeKeyStroke(final ObjectOutput s, final KeyStroke ks) throws IOException {
        writeDefault(s, ks);
        if (ks != null) {
            // Key code is written before modifiers, and readKeyStroke relies on Java evaluating
            // its arguments left to right to read them back in that order.
            s.writeInt(ks.getKeyCode());
            s.writeInt(ks.getModifiers());
        }
    }

    public static KeyStroke readKeyStroke(final ObjectInput s) throws IOException {
        // The first readInt is the key code and the second the modifiers, matching writeKeyStroke.
        return readDefault(s) ? KeyStroke.getKeyStroke(s.readInt(), s.readInt()) : null;
    }

    // TODO final?
    public static void writeInteger(final ObjectOutput s, final Integer i) throws IOException {
        writeDefault(s, i);
        if (i != null) {
            s.writeInt(i);
        }
    }

    public static Integer readInteger(final ObjectInput s) throws IOException {
        return readDefault(s) ? Integer.valueOf(s.readInt()) : null;
    }

    // TODO final?
    // TODO these methods (in general, maybe just this) could be used as wrapper around ObjectOutput in order to avoid the over and over writeXXX-checkNullness-writeXXX.
    public static void writeBoolean(final ObjectOutput s, final Boolean b) throws IOException {
        writeDefault(s, b);
        if (b != null) {
            s.writeBoolean(b);
        }
    }

    // TODO use AutoBoxing here ?
    public static Boolean readBoolean(final ObjectInput s) throws IOException {
        return readDefault(s) ? Boolean.valueOf(s.readBoolean()) : null;
    }

    // TODO final?
    public static void writeObject(final ObjectOutput s, final Object obj) throws IOException {
        writeDefault(s, obj);
        if (obj != null) {
            s.writeObject(obj);
        }
    }

    public static Object readObject(final ObjectInput s) throws IOException, ClassNotFoundException {
        return readDefault(s) ? s.readObject() : null;
    }
}
