/*
 * Builds a format string from an options object by reflection. The name of the nearest Format
 * annotation comes first. After a colon come the FormatOption fields that are set. Fields are
 * gathered class by class from the root superclass down, sorted by order within each class,
 * rendered by optionText and joined with commas. Unset values are null, false, zero, an empty map
 * or a field that cannot be read, and they are left out.
 */
package beldetia.formats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the exporter options classes. {@link #toString()} gives the format string for
 * {@link MolExporter}: the name of the {@link Format} annotation, and after a colon the
 * {@link FormatOption} fields that are set, separated by commas.
 */
public abstract class GeneralExportOptions {

    /**
     * Builder of the options; subclasses add the option setters.
     */
    public abstract static class Builder<T extends Builder<T>> {

        protected abstract T self();

        public abstract GeneralExportOptions build();
    }

    protected GeneralExportOptions(Builder<?> builder) {
    }

    @Override
    public String toString() {
        return toOptionString(this);
    }

    /**
     * Format string of an options object ("name" or "name:opt1,opt2").
     */
    static String toOptionString(Object options) {
        Class<?> cl = options.getClass();
        Format f = null;
        // The loop stops at the first class that carries Format, so a subclass annotation
        // overrides a superclass one.
        for (Class<?> c = cl; c != null && f == null; c = c.getSuperclass()) {
            f = c.getAnnotation(Format.class);
        }
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = cl; c != null; c = c.getSuperclass()) {
            // Inserting at index 0 puts the root class first, so superclass options are written
            // before subclass options.
            hierarchy.add(0, c);
        }
        StringBuilder sb = new StringBuilder();
        for (Class<?> c : hierarchy) {
            List<Field> fields = new ArrayList<Field>();
            for (Field fl : c.getDeclaredFields()) {
                if (fl.getAnnotation(FormatOption.class) != null) {
                    fields.add(fl);
                }
            }
            // The order values are compared only among the fields of one class, never across
            // classes.
            Collections.sort(fields, (a, b) -> a.getAnnotation(FormatOption.class).order()
                    - b.getAnnotation(FormatOption.class).order());
            for (Field fl : fields) {
                String s = optionText(fl, options);
                if (s != null && s.length() != 0) {
                    sb.append(sb.length() == 0 ? "" : ",").append(s);
                }
            }
        }
        // With no Format annotation the name is empty, so set options give a string such as ":a".
        String name = f != null ? f.name() : "";
        return sb.length() == 0 ? name : name + ":" + sb;
    }

    private static String optionText(Field fl, Object o) {
        String pattern = fl.getAnnotation(FormatOption.class).string();
        Object v;
        try {
            fl.setAccessible(true);
            // A static field is read with a null instance.
            v = fl.get(Modifier.isStatic(fl.getModifiers()) ? null : o);
        } catch (IllegalAccessException | RuntimeException ex) {
            return null;
        }
        if (v == null || Boolean.FALSE.equals(v)) {
            return null;
        }
        if (v instanceof Boolean) {
            return pattern;
        }
        if (v instanceof Number && ((Number) v).doubleValue() == 0) {
            return null;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.isEmpty()) {
                return null;
            }
            // A pattern such as "{%s=%s}" is stripped to "%s=%s" and applied to each entry, then
            // wrapped again, giving "{a=1}".
            String inner = pattern.startsWith("{") && pattern.endsWith("}")
                    ? pattern.substring(1, pattern.length() - 1) : pattern;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(String.format(inner, e.getKey(), e.getValue()));
            }
            return pattern.startsWith("{") ? "{" + sb + "}" : sb.toString();
        }
        return String.format(pattern, v);
    }
}
