package beldetia.marvin.common.swing.components.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Collection of UI utilities
 *
 */
public class SystemFonts {

  /**
   * Not final, so the default filter used by the no-argument FontSelector can be reassigned.
   */
  public static FontFilter DEFAULT_FONT_FILTER = new DefaultFontFilter();
  
  public static final Font DEFAULT_FALLBACK_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
  
  /**
   * Filled once on first use and never refreshed, so fonts installed while running do not appear.
   */
  private static List<String> validFontNames = null; 

  /**
   * Returns the font names available in this JVM that are filtered
   * for accepted characters about (alphabet)
   *
   * The return value of this method is a cached instance, so never modify it!!!
   *
   * @return list of font names
   */
  public static List<String> getSystemFonts() {
    // The check and fill are unsynchronized; concurrent first calls may each build the list, and
    // the last assignment wins.
    if (validFontNames == null) {
        List<String> names = new ArrayList<String>(
            Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames()
            )
        );
        validFontNames = filterFontNames(names, new DefaultFontFilter());
    }
    return validFontNames;
  }
  
    /**
     * A null varargs array returns the cached list itself, so callers passing null must not modify
     * the result.
     */
    public static List<String> getFilteredSystemFonts(FontFilter... filters) {
        if (filters == null) {
            return getSystemFonts();
        }
        // filter a copy so the cached list stays intact
        return filterFontNames(new ArrayList<String>(getSystemFonts()), filters);
  }

    /**
     * Removes in place through the iterator, which is why callers pass a copy; a font stays only
     * if every filter accepts it, and no filters keeps all.
     */
    private static List<String> filterFontNames(List<String> fontNames, FontFilter... filters) {
        Iterator<String> it = fontNames.iterator();
        while (it.hasNext()) {
            String name = it.next();
          // Size 10 is only a probe for glyph coverage and does not affect acceptance.
          Font font = new Font(name, Font.PLAIN, 10);
          for (FontFilter filter : filters) {
              if (! filter.accept(font)) {
                  it.remove();
                  break;
              }
          }
        }
        return fontNames;
    }
}
