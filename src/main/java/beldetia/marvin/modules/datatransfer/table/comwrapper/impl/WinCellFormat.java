/*
 * Wraps a COM cell-format object and exposes its BackColor, ForeColor and Font sub-objects as
 * CellColor and CellFont wrappers. Each getter fetches the sub-object's Dispatch again through
 * DispatchUtil and wraps it in WinColor or WinFont. When the property yields null it returns a
 * NullColor or NullFont placeholder instead, so none of the getters returns null.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFont;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

/**
 * Windows COM implementation of the CellFormat object
 */
class WinCellFormat extends WinObject implements CellFormat{

    private static final String PROGID = "CXNSharedAddin.CellFormat";
    private static final String PROPERTY_BACKGROUND_COLOR = "BackColor";
    private static final String PROPERTY_FOREGROUND_COLOR = "ForeColor";
    private static final String PROPERTY_FONT = "Font";


    /**
     * Base constructor without any parameters
     */
    public WinCellFormat() {
        super(PROGID);
    }

    /**
     * Base Constructor from an already created Dispatch object
     * @param dispatch
     */
    WinCellFormat( Dispatch dispatch ) {
        this.setObject(dispatch);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat#getBackgroundColor()
     */
    @Override
    public CellColor getBackgroundColor() {
        // Fetched again on every call; two calls give two distinct wrapper objects.
        Dispatch obj = DispatchUtil.getDispatchFromDispatch(getObject(), PROPERTY_BACKGROUND_COLOR);
        if(obj == null){
            // No background sub-object: the placeholder reports white and drops writes.
            return new NullColor();
        }
        return new WinColor(obj);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat#getFont()
     */
    @Override
    public CellFont getFont() {
        // The Font sub-object carries family, size, style and alignment, all read through WinFont.
        Dispatch obj = DispatchUtil.getDispatchFromDispatch(getObject(), PROPERTY_FONT);
        if(obj == null){
            // Without a Font sub-object the caller gets fixed defaults: Serif, size 0, DEFAULT
            // style and DEFAULT alignment.
            return new NullFont();
        }
        return new WinFont(obj);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat#getForegroundColor()
     */
    @Override
    public CellColor getForegroundColor() {
        // Same lookup as the background, only under the ForeColor property name.
        Dispatch obj = DispatchUtil.getDispatchFromDispatch(getObject(), PROPERTY_FOREGROUND_COLOR);
        if(obj == null){
            return new NullColor();
        }
        return new WinColor(obj);
    }

}
