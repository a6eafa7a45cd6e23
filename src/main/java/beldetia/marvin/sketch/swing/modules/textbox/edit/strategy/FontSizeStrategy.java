/*
 * Wraps a font so that equality and hashing depend only on its size as a Double, the key
 * FontAttributeProvider groups fonts by when the FontSize strategy is chosen.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.strategy;

import beldetia.struc.graphics.MFont;

class FontSizeStrategy implements MFontWrapper {
    private final MFont font;
    private final Double fontSize;
    FontSizeStrategy(MFont font) {
        this.font = font;
        this.fontSize = font == null ? null : font.getSizeDouble();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FontSizeStrategy that = (FontSizeStrategy) o;

        // Double.equals compares exact values, so 12.0 and 12.000001 count as distinct sizes,
        // while two null sizes from null fonts are equal.
        return (fontSize != null) ? fontSize.equals(that.fontSize) : that.fontSize == null;
    }

    @Override
    public int hashCode() {
        return (fontSize != null) ? fontSize.hashCode() : 0;
    }
    @Override
    public MFont getFont() {
        return font;
    }

    @Override
    public String toString() {
        return "FontSizeStrategy{" +
                "font=" + font +
                '}';
    }
}
