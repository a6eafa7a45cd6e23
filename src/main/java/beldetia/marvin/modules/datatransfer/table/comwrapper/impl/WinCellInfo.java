/*
 * Wraps a COM cell object. Width and height are int properties read and written through
 * DispatchUtil, while Format and Data are sub-objects wrapped as WinCellFormat and WinCellData.
 * Those two getters fall back to NullCellFormat and NullCellData when the property gives no
 * Dispatch, so going from a cell to its format or data never yields null. WinTableData.getCell
 * builds these wrappers from the Dispatch its Item property returns.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

/**
 * Windows COM CellInfo implementation
 */
class WinCellInfo extends WinObject implements CellInfo{

    private static final String PROGID = "CXNSharedAddin.CellInfo";
    /**
     * Here "Format" names the format sub-object, while WinCellData uses the same property name for
     * its format string.
     */
    private static final String PROPERTY_CELL_FORMAT = "Format";
    private static final String PROPERTY_CELL_DATA = "Data";
    private static final String PROPERTY_CELL_WIDTH = "Width";
    private static final String PROPERTY_CELL_HEIGHT = "Height";


    /**
     * Base constructor without any parameters
     */
    public WinCellInfo() {
        super(PROGID);
    }

    /**
     * Base Constructor from an already created Dispatch object
     * @param dispatch
     */
    WinCellInfo( Dispatch dispatch ) {
        // Used by WinTableData.getCell to wrap the Dispatch returned for one cell.
        this.setObject(dispatch);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo#getCellFormat()
     */
    @Override
    public CellFormat getCellFormat() {
        // Each call fetches the Dispatch again and builds a new wrapper, so repeated calls return
        // distinct objects.
        Dispatch formatDispatch = DispatchUtil.getDispatchFromDispatch(getObject(), PROPERTY_CELL_FORMAT);
        if(formatDispatch == null){
            // The placeholder format hands out NullColor and NullFont objects, so chained reads
            // still work.
            return new NullCellFormat();
        }
        return new WinCellFormat(formatDispatch);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo#getCellData()
     */
    @Override
    public CellData getCellData() {
        // Reads the Data property; if it gives nothing, the placeholder returns empty strings and
        // the STRING type.
        Dispatch formatDispatch = DispatchUtil.getDispatchFromDispatch(getObject(), PROPERTY_CELL_DATA);
        if(formatDispatch == null){
            return new NullCellData();
        }
        return new WinCellData(formatDispatch);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo#getWidth()
     */
    @Override
    public int getWidth() {
        // The int is returned as the COM object reports it, with no conversion of units here.
        return DispatchUtil.getIntField(getObject(), PROPERTY_CELL_WIDTH);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo#setWidth(int)
     */
    @Override
    public void setWidth(int width) {
        DispatchUtil.putIntField(getObject(), PROPERTY_CELL_WIDTH, width);

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo#getHeight()
     */
    @Override
    public int getHeight() {
        return DispatchUtil.getIntField(getObject(), PROPERTY_CELL_HEIGHT);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo#setHeight(int)
     */
    @Override
    public void setHeight(int height) {
        DispatchUtil.putIntField(getObject(), PROPERTY_CELL_HEIGHT, height);

    }

}
