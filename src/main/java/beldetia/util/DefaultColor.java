/*
 * Lists a fixed set of named colors, each tied to an AWT Color constant, and looks one up from a
 * text name. The lookup trims the name, ignores case, and returns null for a blank or unknown
 * name.
 */
package beldetia.util;

import java.awt.Color;
import java.util.Arrays;

public enum DefaultColor {
    BLACK("black", Color.BLACK),
    BLUE("blue", Color.BLUE),
    CYAN("cyan", Color.CYAN),
    DARK_GRAY("dark_gray", Color.DARK_GRAY),
    GRAY("gray", Color.GRAY),
    GREEN("green", Color.GREEN),
    LIGHT_GRAY("light_gray", Color.LIGHT_GRAY),
    MAGENTA("magenta", Color.MAGENTA),
    ORANGE("orange", Color.ORANGE),
    PINK("pink", Color.PINK),
    RED("red", Color.RED),
    WHITE("white", Color.WHITE),
    YELLOW("yellow", Color.YELLOW);

    private final String name;
    private final Color color;

    private DefaultColor(String name, Color color){
        this.name = name;
        this.color = color;
    }

    public Color getColor(){
        return color;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: " Dark_Gray " trims to "Dark_Gray", matches "dark_gray" ignoring case, and returns
     * Color.DARK_GRAY; "purple" matches nothing and returns null.
     */
    public static Color findColorForName(final String name) {
        if (StringUtil.isBlank(name)) {
            return null;
        }
        final String trimmedName = name.trim();
        return
            Arrays.stream(DefaultColor.values())
            .filter(dc -> trimmedName.equalsIgnoreCase(dc.getName()))
            .findAny()
            .map(DefaultColor::getColor)
            .orElse(null);
    }
}
