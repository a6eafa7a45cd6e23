/*
 * Wraps a font so that equality and hashing depend only on its family name, which lets a HashSet
 * collapse fonts of the same family whatever their size or style.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.strategy;

import beldetia.struc.graphics.MFont;

public class FontFamilyStrategy implements MFontWrapper {

    private final MFont font;
    private final String fontFamily;
    FontFamilyStrategy(MFont font) {
        this.font = font;
        this.fontFamily = font == null ? null : font.getFamily();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class must match exactly, so the cast below never fails and an instance of a
        // subclass never compares equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FontFamilyStrategy that = (FontFamilyStrategy) o;

        // Two null families are equal, so the wrapper of a null font matches any other wrapper
        // whose family is null; hashCode maps null to 0 to agree with this.
        return (fontFamily != null) ? fontFamily.equals(that.fontFamily) : that.fontFamily == null;
    }

    @Override
    public int hashCode() {
        return (fontFamily != null) ? fontFamily.hashCode() : 0;
    }
    @Override
    public MFont getFont() {
        return font;
    }

    public static MFontWrapper wrap(MFont font) {
        return new FontFamilyStrategy(font);
    }

    @Override
    public String toString() {
        return "FontFamilyStrategy{" +
                "font=" + font +
                '}';
    }
}
