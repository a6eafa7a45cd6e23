package beldetia.marvin.common.swing.components.font;

import beldetia.util.StringUtil;

import java.awt.Font;

class DefaultFontFilter implements FontFilter {

  private static final String ABC = "ABCDEFGHIJKLMNOPQRSTUXYZ";
  private static final String ABCabc = ABC + StringUtil.toLowerCase(ABC);

  @Override
  public boolean accept(Font font) {
    // Accepts only fonts that can draw every letter of ABCabc; canDisplayUpTo returns -1 when no
    // character fails.
    return font.canDisplayUpTo(ABCabc) == -1;
  }
}
