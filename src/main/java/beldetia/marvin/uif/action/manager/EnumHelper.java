/*
 * Resolves an enum constant from a loosely written name. For each enum type it builds a lookup map
 * keyed by upper-cased constant names with underscores removed, and caches that map in a static
 * map for later calls.
 */
package beldetia.marvin.uif.action.manager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Simple helper class for enumerated actions
 */
class EnumHelper {

    private static Map<Class<? extends Enum<?>>, Map<String, ? extends Enum<?>>> enums = newMap();

    private static <E extends Enum<E>> Map<String, ? extends Enum<?>> getMappings(Class<E> clazz) {
        if (enums.containsKey(clazz)) {
            return enums.get(clazz);
        }
        Map<String, E> result = createMappings(clazz);
        enums.put(clazz, result);
        return result;
    }

    private static <E extends Enum<E>> Map<String, E> createMappings(Class<E> clazz) {
        Map<String, E> result = newMap();
        // keys are the upper-case constant names without underscores
        for (E e : clazz.getEnumConstants()) {
            result.put(e.name().toUpperCase(Locale.US).replaceAll("_", ""), e);
        }
        return result;
    }

    private static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    static <E extends Enum<E>> E valueOf(Class<E> clazz, String name) {
        // The name is upper-cased but keeps its underscores, so for a constant OPEN_FILE both
        // "openFile" and "OPENFILE" match while "open_file" does not; no match yields null.
        return clazz.cast(getMappings(clazz).get(name.toUpperCase(Locale.US)));
    }

}
