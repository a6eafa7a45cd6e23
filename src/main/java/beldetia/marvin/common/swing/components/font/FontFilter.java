package beldetia.marvin.common.swing.components.font;

import java.awt.Font;

/**
 * A filter interface to filter the available fonts in the JVM for {@link SystemFonts}
 *
 */
public interface FontFilter {

  /**
   * Returns {@code true} if the font can represent the alphabet
   *
   * @param font the font to check
   * @return {@code true} if the font can represent the alphabet
   */
  boolean accept(Font font);
}
