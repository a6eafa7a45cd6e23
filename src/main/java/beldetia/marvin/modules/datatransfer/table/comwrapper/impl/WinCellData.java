/*
 * Wraps a COM cell-data object held as a Jacob Dispatch and turns each getter and setter into one
 * property read or write through DispatchUtil. Format, value and tag pass through as strings
 * unchanged, while the data type crosses as an int ordinal and is mapped back with
 * DataType.valueOf. An instance either creates a new COM object from its ProgID or wraps a
 * Dispatch it is given, as WinCellInfo.getCellData does with its Data property.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

/**
 * Windows COM implementation of the CellData object
 */
class WinCellData extends WinObject implements CellData{

    /**
     * ProgID the no-argument constructor passes to WinObject to create a new COM object.
     */
    private static final String PROGID = "CXNSharedAddin.CellData";
    /**
     * The property names below are passed by name to the COM object, so each string must match its
     * property exactly.
     */
    private static final String PROPERTY_FORMAT = "Format";
    private static final String PROPERTY_VALUE = "Value";
    private static final String PROPERTY_DATATYPE = "DataType";
    private static final String PROPERTY_TAG = "Tag";

    /**
     * Base constructor without any parameters
     */
    public WinCellData() {
        super(PROGID);
    }

    /**
     * Base Constructor from an already created Dispatch object
     * @param dispatch
     */
    WinCellData( Dispatch dispatch ) {
        // Wraps an existing Dispatch instead of creating a COM object, so reads and writes go to
        // the object that dispatch refers to.
        this.setObject(dispatch);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getFormat()
     */
    @Override
    public String getFormat() {
       return DispatchUtil.getStringField(getObject(), PROPERTY_FORMAT);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setFormat(java.lang.String)
     */
    @Override
    public void setFormat(String format) {
        DispatchUtil.putStringField(getObject(), PROPERTY_FORMAT, format);

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getValue()
     */
    @Override
    public String getValue() {
        return DispatchUtil.getStringField(getObject(), PROPERTY_VALUE);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setValue(java.lang.String)
     */
    @Override
    public void setValue(String value) {
        DispatchUtil.putStringField(getObject(), PROPERTY_VALUE, value);

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getDataType()
     */
    @Override
    public DataType getDataType() {
        // The stored int is matched against ordinals 0 to 4; for example 0 gives MOLECULE, 3 gives
        // DATETIME, and an unknown 7 falls back to STRING.
        return DataType.valueOf(DispatchUtil.getIntField(getObject(), PROPERTY_DATATYPE));
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setDataType(beldetia.marvin.modules.datatransfer.table.comwrapper.CellData.DataType)
     */
    @Override
    public void setDataType(DataType dataType) {
        // Stores the ordinal, so MOLECULE is written as 0 and CURRENCY as 4; reordering the
        // DataType constants would change which codes are stored, and a null dataType throws
        // NullPointerException here.
        DispatchUtil.putIntField(getObject(), PROPERTY_DATATYPE, dataType.ordinal());

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getTag()
     */
    @Override
    public String getTag() {
        return DispatchUtil.getStringField(getObject(), PROPERTY_TAG);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setTag(java.lang.String)
     */
    @Override
    public void setTag(String tag) {
        // The tag holds custom data beyond format and value and is passed through unchanged.
        DispatchUtil.putStringField(getObject(), PROPERTY_TAG, tag);

    }

}
