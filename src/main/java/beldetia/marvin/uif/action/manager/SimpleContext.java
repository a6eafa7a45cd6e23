/*
 * Holds an ordered list of (class, value) bindings and answers lookups by type. lookup scans from
 * the oldest binding and returns the first one whose bound class is assignable to the requested
 * type, while lookupAll collects every match in binding order.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SimpleContext implements Context {

    /**
     * A single shared instance with no bindings, returned by emptyContext.
     */
    private static final Context EMPTY_CONTEXT = new SimpleContext(Collections.emptySet());
    private LinkedList<Entry> content;

    public SimpleContext(Collection<?> content) {
        this();
        for (Object object : content) {
            bind(object);
        }
    }

    public SimpleContext() {
        content = new LinkedList<>();
    }

    public static Context emptyContext() {
        return EMPTY_CONTEXT;
    }

    public void bind(Object value) {
        // Binds under the value's runtime class, so a null value throws NullPointerException.
        bind(value.getClass(), value);
    }

    /**
     * Matching tests the given class, not the value's own class: a value bound as Runnable.class
     * is found by lookup(Runnable.class) or lookup(Object.class), but not by its concrete class.
     */
    public void bind(Class<?> iface, Object value) {
        content.add(new Entry(iface, value));
    }

    @Override
    public <E> E lookup(Class<E> clazz) {
        for (Entry entry : content) {
            if (entry.isInstanceOf(clazz)) {
                return clazz.cast(entry.getValue());
            }
        }
        return null;
    }

    @Override
    public <E> Collection<E> lookupAll(Class<E> clazz) {
        List<E> result = new ArrayList<>();
        for (Entry entry : content) {
            if (entry.isInstanceOf(clazz)) {
                result.add(clazz.cast(entry.getValue()));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SimpleContext)) {
            return false;
        }
        // Compares the entry lists in order; Entry defines no equals, so entries match by
        // identity.
        return content.equals(((SimpleContext) obj).content);
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    @Override
    public Context clone() {
        SimpleContext result;
        try {
            result = (SimpleContext) super.clone();
        } catch (CloneNotSupportedException ignored) {
            return null;
        }
        // Copies the list so that later binds on either context stay separate; the Entry objects
        // themselves are shared.
        result.content = new LinkedList<>(content);
        return result;
    }

    private static class Entry {

        private Class<?> clazz;
        private Object value;

        public Entry(Class<?> clazz, Object value) {
            this.clazz = clazz;
            this.value = value;
        }

        public boolean isInstanceOf(Class<?> type) {
            return type.isAssignableFrom(clazz);
        }

        public Object getValue() {
            return value;
        }
    }
}
