package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * Enables to read/write data related properties of a cell: data format,
 * data value, data type, tag.
 * Cell data type (enumerated String) values
 * <ul>
 * <li>MOLECULE
 * <li>STRING
 * <li>NUMBER
 * <li>DATETIME
 * <li>CURRENCY
 * </ul>
 * Cell data format strings can be handled as String objects,
 * the client application may store and return the format String as it is,
 * without parsing.
 */
public interface CellData {

    /**
     * The ordinal of each constant is the integer stored in the COM DataType property, so
     * reordering or inserting constants changes the meaning of values already written.
     */
    public static enum DataType {
        MOLECULE,STRING,NUMBER,DATETIME,CURRENCY;

        /**
         * Creates a data type from its ordinal; unknown values give STRING.
         * @param value
         * @return
         */
        public static DataType valueOf(int value){
            // Linear scan over five constants; any negative or out-of-range ordinal falls through
            // to STRING instead of throwing.
            for(DataType t:DataType.values()){
                if (t.ordinal()==value){
                    return t;
                }
            }
            // Unknown values read back from the COM side become STRING, so a cell with a bad type
            // is still treated as text.
            return DataType.STRING;
        }

    }

    /**
     * Returns the formatstring of the cell.
     * @return
     */
    String getFormat();

    /**
     * Modifies the format of the cell.
     * @param format
     */
    void setFormat(String format);

    /**
     * Returns the (string) data of the cell.
     * @return
     */
    String getValue();

    /**
     * Modifies the (string) data of the cell.
     * @param value
     */
    void setValue(String value);

    /**
     * Returns the data type of the cell.
     * @return
     */
    CellData.DataType getDataType();

    /**
     * Modifies the data type of the cell.
     * @param type
     */
    void setDataType(CellData.DataType type);

    /**
     * Returns the custom defined tag of the cell. Tags are string values
     * to be used if custom data is needed beyond the cell's format and data.
     * @return
     */
    String getTag();

    /**
     * Modifies the custom defined tag.
     * @param value
     */
    void setTag(String value);

}
