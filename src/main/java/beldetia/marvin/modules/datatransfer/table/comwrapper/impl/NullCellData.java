package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;

/**
 * Null CellData implementation
 */
class NullCellData implements CellData{


    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getFormat()
     */
    @Override
    public String getFormat() {
        // An empty string is returned instead of null, so callers can use the result without a
        // null check.
        return "";
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setFormat(java.lang.String)
     */
    @Override
    public void setFormat(String format) {
        //do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getValue()
     */
    @Override
    public String getValue() {
        return "";
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setValue(java.lang.String)
     */
    @Override
    public void setValue(String value) {
        //do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getDataType()
     */
    @Override
    public DataType getDataType() {
        // This matches the fallback of DataType.valueOf, so a missing cell looks like an
        // unknown-typed one.
        return DataType.STRING;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setDataType(beldetia.marvin.modules.datatransfer.table.comwrapper.CellData.DataType)
     */
    @Override
    public void setDataType(DataType type) {
        // do nothing

    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#getTag()
     */
    @Override
    public String getTag() {
        return "";
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.CellData#setTag(java.lang.String)
     */
    @Override
    public void setTag(String tag) {
        //do nothing

    }

}
