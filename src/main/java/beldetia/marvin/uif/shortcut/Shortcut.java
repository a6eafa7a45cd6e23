package beldetia.marvin.uif.shortcut;

/**
 * A user gesture that runs a command, bound in a {@link ShortcutScheme}. Implementations are used
 * as map keys, so they define equals and hashCode.
 */
public interface Shortcut {

    /**
     * @return the text shown for the shortcut, e.g. "Ctrl+S"
     */
    public String getName();
}
