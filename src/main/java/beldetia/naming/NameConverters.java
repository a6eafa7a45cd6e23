package beldetia.naming;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages how name converters are run.
 * 
 * <p> A converter to use may be registered with the #add method or
 * #addThreadLocal method. The former is global for the JVM while the
 * latter only affects the current thread.
 * 
 */
@PublicAPI
public class NameConverters {

    private NameConverters() {
    }

    /**
     * Add global converter
     *
     * @param converter the new converter
     * @param priority converters with higher priority are evaluated before
     * converters with lower priority
     */
    public static void add(NameConverter converter, int priority) {
        // Access to the global list is guarded by locking on the list itself; readers copy it
        // under the same lock.
        synchronized (globalConverters) {
            insertToList(globalConverters, new NameConverterWithPriority(converter, priority));
        }
    }

    /**
     * Add thread-local converter
     *
     * <p> thread-local converters are used first in the current thread for
     * those which has the same priority with global converters
     *
     * @param converter the new converter
     * @param priority converters with higher priority are evaluated before
     * converters with lower priority
     */
    public static void addThreadLocal(NameConverter converter, int priority) {
        // No lock is needed here because each thread has its own list.
        insertToList(threadLocalConverters.get(), new NameConverterWithPriority(converter, priority));
    }

    /**
     * NameConverters added with priorities.
     */
    private static final List<NameConverterWithPriority> globalConverters = new ArrayList<>();

    private static final ThreadLocal<List<NameConverterWithPriority>> threadLocalConverters = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Both lists are sorted by descending priority. The merge places a thread-local converter
     * before a global one of equal priority. Example: globals (5, 1) and locals (5, 3) give
     * local5, global5, local3, global1.
     */
    static ArrayList<NameConverter> getNameConverters() {
        List<NameConverterWithPriority> globals;
        synchronized (globalConverters) {
            globals = new ArrayList<>(globalConverters);
        }
        List<NameConverterWithPriority> threadLocals = threadLocalConverters.get();

        ArrayList<NameConverter> result = new ArrayList<>(globals.size() + threadLocals.size());

        int i = 0;
        for (NameConverterWithPriority global : globals) {
            while (i < threadLocals.size()
                    && threadLocals.get(i).priority >= global.priority) {
                result.add(threadLocals.get(i).converter);
                i++;
            }
            result.add(global.converter);
        }
        while (i < threadLocals.size()) {
            result.add(threadLocals.get(i).converter);
            i++;
        }
        return result;
    }

    /**
     * Removes a {@link NameConverter} from all list of converters which are run
     * when converting a name to structure.
     *
     * @param converter the converter instance to remove
     * @return true if converter was contained on at least one list and has
     * succesfully removed from the list
     */
    public static boolean remove(NameConverter converter) {
        boolean removed;
        synchronized (globalConverters) {
            removed = removeFromList(globalConverters, converter);
        }
        // The thread-local list is always checked, even after a global removal, so the same
        // instance is dropped from both lists.
        removed |= removeFromList(threadLocalConverters.get(), converter);
        return removed;
    }

    private static void insertToList(List<NameConverterWithPriority> list,
                                     NameConverterWithPriority converter) {
        for (int i = 0; i < list.size(); i++) {
            // Using >= inserts the new converter ahead of existing ones of equal priority, so
            // among equals the most recently added converter runs first.
            if (converter.priority >= list.get(i).priority) {
                list.add(i, converter);
                return;
            }
        }
        list.add(converter);
    }

    private static boolean removeFromList(List<NameConverterWithPriority> list,
                                          NameConverter converter) {
        for (int i = 0; i < list.size(); i++) {
            // Matches by identity, not equals(), and removes only the first occurrence.
            if (converter == list.get(i).converter) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a converter together with its priority.
     */
    private static class NameConverterWithPriority {

        final NameConverter converter;
        final int priority;

        private NameConverterWithPriority(NameConverter converter, int priority) {
            this.converter = converter;
            this.priority = priority;
        }
    }
}
