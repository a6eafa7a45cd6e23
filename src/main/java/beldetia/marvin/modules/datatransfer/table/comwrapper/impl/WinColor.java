package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

/**
 * Windows COM Color Implementation
 */
class WinColor extends WinObject implements CellColor{

    private static final String PROGID = "CXNSharedAddin.OfficeColor";
    private static final String PROPERTY_COLOR = "Color";

    /**
     * Base constructor without any parameters
     */
    public WinColor() {
        super(PROGID);
    }

    /**
     * Base Constructor from an already created Dispatch object
     * @param object
     */
    WinColor( Dispatch object ) {
        this.setObject(object);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor#getColor()
     */
    @Override
    public int getColor() {
        return DispatchUtil.getIntField(getObject(), PROPERTY_COLOR);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellColor#setColor(int)
     */
    @Override
    public void setColor(int value) {
        // The value is stored unchanged; pass a translateColor result rather than a Color.getRGB
        // value.
        DispatchUtil.putIntField(getObject(), PROPERTY_COLOR, value);
    }

}
