package beldetia.marvin.util;

/**
 * Describes an option of an export format: its name, the name of its inverse, its type, its
 * description and the options it disables, enables or deselects.
 */
public class OptionDescriptor {

    /** A switch: the option is given or not. */
    public static final int TYPE_BOOLEAN = 0;
    /** The option takes an integer value. */
    public static final int TYPE_INTEGER = 1;
    /** The option takes a text value. */
    public static final int TYPE_STRING = 2;

    /**
     * Indexed by the TYPE_ constants, so the order must match them: TYPE_INTEGER is 1, which gives
     * "int".
     */
    private static final String[] TYPE_NAMES = {"boolean", "int", "string"};

    private final String name;
    private final String inverseName;
    private final int type;
    private final String description;
    private final String[] disables;
    private final String[] enables;
    private final String[] deselects;

    public OptionDescriptor(String name, String inverseName, int type, String description,
            String[] disables, String[] enables, String[] deselects) {
        this.name = name;
        this.inverseName = inverseName;
        this.type = type;
        this.description = description;
        // The arrays are kept as given, not copied, so later changes by the caller show through.
        this.disables = disables;
        this.enables = enables;
        this.deselects = deselects;
    }

    /**
     * @param s "boolean", "int" or "string"
     * @return the type constant
     * @throws IllegalArgumentException for other names
     */
    public static int parseType(String s) {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            // Trimmed and compared ignoring case: " INT " gives TYPE_INTEGER. A null name throws
            // NullPointerException.
            if (TYPE_NAMES[i].equalsIgnoreCase(s.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown option type: " + s);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // For example, name "x", inverse "y" and type 0 give "x/y (boolean): text". A type outside
        // 0..2 throws here, because the constructor does not check it.
        return name + (inverseName != null ? "/" + inverseName : "") + " (" + TYPE_NAMES[type] + "): " + description;
    }
}
