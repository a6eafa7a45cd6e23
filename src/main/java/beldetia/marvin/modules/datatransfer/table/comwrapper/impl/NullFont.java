/*
 * Acts as a placeholder cell font: every getter reports a fixed default and every setter,
 * including setFontFrom, does nothing. WinCellFormat.getFont returns it when the COM format has no
 * Font sub-object, so callers can read font properties without a null check, but anything they
 * write is lost.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont;

import java.awt.Font;

class NullFont implements CellFont{


    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontFrom(java.awt.Font, boolean)
     */
    @Override
    public void setFontFrom(Font f, boolean isUnderLined) {
        // do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getFontFamily()
     */
    @Override
    public String getFontFamily() {
        // Serif is one of the java.awt logical font families listed in CellFont, so a caller can
        // build a java.awt.Font from this name.
        return "Serif";
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontFamily(java.lang.String)
     */
    @Override
    public void setFontFamily(String family) {
        // do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getFontSize()
     */
    @Override
    public int getFontSize() {
        // The size is 0 rather than a usual point size, so code that scales or divides by it must
        // handle zero.
        return 0;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontSize(int)
     */
    @Override
    public void setFontSize(int size) {
        // do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getFontStyle()
     */
    @Override
    public FontStyle getFontStyle() {
        // DEFAULT has ordinal 0, the same value FontStyle.valueOf falls back to for an unknown
        // ordinal, so this matches what an unset COM style would map to.
        return FontStyle.DEFAULT;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontStyle(beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont.FontStyle)
     */
    @Override
    public void setFontStyle(FontStyle style) {
        // do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getAlignment()
     */
    @Override
    public FontAlignment getAlignment() {
        // DEFAULT carries value 0, the same fallback FontAlignment.valueOf uses for any code not
        // in its table, such as 5.
        return FontAlignment.DEFAULT;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setAlignment(beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont.FontAlignment)
     */
    @Override
    public void setAlignment(FontAlignment alignment) {
        // do nothing

    }

}
