/*
 * Wraps a COM table object: cell access, the row and column counts and XML conversion each become
 * one property read or method call on its Dispatch through DispatchUtil. getCell passes row and
 * column as arguments to the Item property and wraps the result as a WinCellInfo, or returns a
 * NullCellInfo when no Dispatch comes back.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Windows COM implementation of the TableData object
 */
class WinTableData extends WinObject implements TableData {

    private static final String UUID = "CXNSharedAddin.TableData";
    private static final String PROPERTY_CELL = "Item";
    private static final String PROPERTY_ROW_COUNT = "RowCount";
    /**
     * Passed by name to the COM object, so this string must match its property letter for letter.
     */
    private static final String PROPERTY_COLUMN_COUNT = "ColumCount";

    private static final String METHOD_CONVERT_TO_XML = "ToXMLString";
    private static final String METHOD_PARSE_FROM_XML = "FromXMLString";



    public WinTableData(){
        super(UUID);
    }

    public WinTableData(Dispatch d) {
        this.setObject(d);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.TableData#getCell(int, int)
     */
    @Override
    public CellInfo getCell(int row, int col) {
        // row and col are passed unchecked as the Item property's arguments; TableData indexes
        // start at 0 for both.
        Dispatch d = DispatchUtil.getDispatchFromDispatch(getObject(), PROPERTY_CELL, row, col);
        if(d == null){
            // A cell that yields no Dispatch still gives the caller an object rather than null.
            return new NullCellInfo();
        }
        return new WinCellInfo(d);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.TableData#getRowCount()
     */
    @Override
    public int getRowCount() {

        return DispatchUtil.getIntField(getObject(), PROPERTY_ROW_COUNT);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.TableData#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return DispatchUtil.getIntField(getObject(), PROPERTY_COLUMN_COUNT);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.TableData#toXML()
     */
    @Override
    public String toXML() {
       // Calls the COM method ToXMLString and returns the string it produces.
       return DispatchUtil.callForString(getObject(), METHOD_CONVERT_TO_XML);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.TableData#parseXML(java.lang.String)
     */
    @Override
    public void parseXML(String xml) {
        // The XML is placed in a Variant, the argument type the call is given, before invoking
        // FromXMLString.
        Variant v = new Variant();
        v.putString(xml);
        DispatchUtil.callForVoid(getObject(), METHOD_PARSE_FROM_XML, v);
    }

    /**
     * Returns the wrapped COM object.
     * @return
     */
    @Override
    protected Dispatch getObject(){
        // Returns the same Dispatch as WinObject.getObject.
        return super.getObject();
    }

}
