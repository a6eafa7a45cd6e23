package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

import java.awt.Font;

/**
 * Windows COM implementation of the CellFont object
 */
class WinFont extends WinObject implements CellFont {

    private static final String PROGID = "CXNSharedAddin.OfficeFont";
    private static final String PROPERTY_FONT_FAMILY = "FontFamily";
    private static final String PROPERTY_FONT_SIZE = "Size";
    private static final String PROPERTY_FONT_STYLE = "Style";
    private static final String PROPERTY_FONT_ALIGNMENT = "Alignment";

    /**
     * Base constructor without any parameters
     */
    public WinFont() {
        super(PROGID);
    }

    /**
     * Base Constructor from an already created Dispatch object
     * @param object
     */
    WinFont( Dispatch object ) {
        this.setObject(object);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontFrom(java.awt.Font, boolean)
     */
    @Override
    public void setFontFrom(Font f, boolean isUnderLined) {
        // Family, size and style are each written with a separate COM call; alignment is left
        // unchanged.
        setFontFamily(f.getFamily());
        setFontSize(f.getSize());
        setFontStyle(FontStyle.fromJavaFont(f, isUnderLined));
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getFontFamily()
     */
    @Override
    public String getFontFamily() {
        return DispatchUtil.getStringField(getObject(), PROPERTY_FONT_FAMILY);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontFamily(java.lang.String)
     */
    @Override
    public void setFontFamily(String family) {
        DispatchUtil.putStringField(getObject(), PROPERTY_FONT_FAMILY, family);

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getFontSize()
     */
    @Override
    public int getFontSize() {
        return DispatchUtil.getIntField(getObject(), PROPERTY_FONT_SIZE);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontSize(int)
     */
    @Override
    public void setFontSize(int size) {
        DispatchUtil.putIntField(getObject(), PROPERTY_FONT_SIZE,size);

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#getFontStyle()
     */
    @Override
    public FontStyle getFontStyle() {
        // A style integer outside 0 to 7 reads back as DEFAULT.
        return FontStyle.valueOf(DispatchUtil.getIntField(getObject(), PROPERTY_FONT_STYLE));
    }
    
    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont#setFontStyle(beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont.FontStyle)
     */
    @Override
    public void setFontStyle(FontStyle style) {
        DispatchUtil.putIntField(getObject(), PROPERTY_FONT_STYLE, style.ordinal());
    }

    /**
     * Returns the alignment of a cell. Present only, when defined.
     */
    @Override
    public FontAlignment getAlignment() {
        // The bit-encoded value is decoded; undefined combinations read back as DEFAULT.
        return FontAlignment.valueOf(DispatchUtil.getIntField(getObject(), PROPERTY_FONT_ALIGNMENT));
    }

    /**
     * Modifies the alignment of a cell.
     * @param   alignment The new alignment.
     */
    @Override
    public void setAlignment(FontAlignment alignment) {
        // The encoded bit value is written, not the ordinal; this differs from how setFontStyle is
        // written.
        DispatchUtil.putIntField(getObject(), PROPERTY_FONT_ALIGNMENT, alignment.getValue());
    }

}
