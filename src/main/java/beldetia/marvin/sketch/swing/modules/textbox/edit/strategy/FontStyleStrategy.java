/*
 * Wraps a font so that equality and hashing depend only on its integer style, so fonts that differ
 * in family or size but share a style count as one entry in a set.
 */
package beldetia.marvin.sketch.swing.modules.textbox.edit.strategy;

import beldetia.struc.graphics.MFont;

class FontStyleStrategy implements MFontWrapper {
    private final MFont font;
    private final Integer fontStyle;
    FontStyleStrategy(MFont font) {
        this.font = font;
        this.fontStyle = font == null ? null : font.getStyle();
    }
    @Override
    public MFont getFont() {
        return font;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FontStyleStrategy that = (FontStyleStrategy) o;

        // A null font gives a null style, which equals only another null style; this is how
        // FontAttributeProvider recognises sections with no base font.
        return (fontStyle != null) ? fontStyle.equals(that.fontStyle) : that.fontStyle == null;
    }

    @Override
    public int hashCode() {
        return (fontStyle != null) ? fontStyle.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FontStyleStrategy{" +
                "font=" + font +
                '}';
    }

}
