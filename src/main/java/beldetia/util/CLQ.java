package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line query: options are looked up by their short and long names, and the arguments no
 * lookup took are handed out one by one with {@link #notUsed()}. An option takes its value from
 * the next argument ("-o file", "--output file") or after an equal sign ("--output=file").
 */
public class CLQ {

    /**
     * An option found on the command line, with its values.
     */
    public class Parameter {
        private final String name;
        private final List<String> values = new ArrayList<String>();

        Parameter(String name) {
            this.name = name;
        }

        /**
         * @return the number of values given
         */
        public int size() {
            return values.size();
        }

        /**
         * @return the (last) value, null if none was given
         */
        public String getString() {
            // Several values exist only for a multiple option, and this returns the last of them.
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }

        @Override
        public String toString() {
            return name + values;
        }
    }

    private final String[] args;
    private final boolean[] used;
    private final String name;

    /**
     * @param args the arguments
     * @param name the name of the program, for error messages (may be null)
     */
    public CLQ(String[] args, String name) {
        this.args = args;
        this.used = new boolean[args.length];
        this.name = name;
    }

    /**
     * Same as {@link #lookup(String, String, String, int, boolean, boolean, String)} without a
     * description and a value range.
     */
    public Parameter lookup(String shortName, String longName, int count, boolean required, boolean multiple)
            throws ArgumentException {
        return lookup(shortName, longName, "", count, required, multiple, null);
    }

    /**
     * Same as {@link #lookup(String, String, String, int, boolean, boolean, String)} without a
     * value range.
     */
    public Parameter lookup(String shortName, String longName, String description, int count, boolean required,
            boolean multiple) throws ArgumentException {
        return lookup(shortName, longName, description, count, required, multiple, null);
    }

    /**
     * Looks up an option and marks its arguments used.
     *
     * @param shortName the short name, such as "-o"
     * @param longName the long name, such as "--output"
     * @param description the description of the option (for messages)
     * @param count the number of arguments the option takes with its value: 1 for a switch, 2 for
     *            an option with a value; the value may be missing
     * @param required whether a missing option is an error
     * @param multiple whether the option may be given several times (otherwise the last one counts)
     * @param range the allowed values separated by '|', or null for any; an argument out of the
     *            range is not taken as the value
     * @return the option, or null if it is not given
     * @throws ArgumentException if a required option is missing, or a value given with an equal sign
     *             is out of the range
     */
    public Parameter lookup(String shortName, String longName, String description, int count, boolean required,
            boolean multiple, String range) throws ArgumentException {
        Parameter p = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String value = null;
            int eq = a.indexOf('=');
            // Only an argument starting with '-' is cut at '=', and only at an '=' after the first
            // character; "a=b" stays whole.
            String key = eq > 0 && a.startsWith("-") ? a.substring(0, eq) : a;
            // An argument taken by an earlier lookup is skipped, so the order of lookups decides
            // which one gets a shared argument.
            if (used[i] || !(key.equals(shortName) || key.equals(longName))) {
                continue;
            }
            // Without multiple, each occurrence starts a new Parameter, so only the last counts;
            // with it, values accumulate in the first.
            if (!multiple || p == null) {
                p = new Parameter(key);
            }
            used[i] = true;
            // With count 1, an "=value" part is dropped while the key still matches.
            if (count > 1) {
                // key is a different object from a only when it was cut at '=', because it is then
                // shorter.
                if (key != a) {
                    value = a.substring(eq + 1);
                    // An out-of-range value after '=' throws, whereas an out-of-range next
                    // argument is left for notUsed().
                    if (!inRange(value, range)) {
                        throw new ArgumentException(message("invalid value of " + key + ": " + value));
                    }
                } else if (i + 1 < args.length && !used[i + 1] && !isOption(args[i + 1])
                        && inRange(args[i + 1], range)) {
                    // Takes the next argument only when it is unused, not an option, and in range;
                    // otherwise the option has no value and size() is 0.
                    value = args[++i];
                    used[i] = true;
                }
            }
            if (value != null) {
                p.values.add(value);
            }
        }
        if (p == null && required) {
            // The message names only the long name.
            throw new ArgumentException(message("missing option " + longName
                    + (description == null || description.isEmpty() ? "" : " (" + description + ")")));
        }
        return p;
    }

    /**
     * @return the next argument that no lookup took (it is marked used), null if there is none
     */
    public String notUsed() {
        // Hands out the leftovers in argument order, each once, so call it after all lookups.
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    private static boolean isOption(String s) {
        // A lone "-" is a value, and so are "-5" and "-.5".
        if (s.length() < 2 || s.charAt(0) != '-') {
            return false;
        }
        // a negative number is a value
        return !(Character.isDigit(s.charAt(1)) || s.charAt(1) == '.');
    }

    private static boolean inRange(String value, String range) {
        if (range == null) {
            return true;
        }
        for (String r : range.split("\\|")) {
            // The comparison ignores case; an empty range string allows only an empty value.
            if (r.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private String message(String s) {
        return name != null ? name + ": " + s : s;
    }
}
