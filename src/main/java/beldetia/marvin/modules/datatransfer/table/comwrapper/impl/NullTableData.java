package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;

/**
 * Null TableData implementation: a table with no rows and columns, whose cells are null cells.
 */
class NullTableData implements TableData {

    @Override
    public CellInfo getCell(int row, int col) {
        // Any row and column, even out of range, gives a null cell rather than an exception.
        return new NullCellInfo();
    }

    @Override
    public int getRowCount() {
        return 0;
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public String toXML() {
        // The XML is empty and parseXML ignores its input, so a round trip keeps nothing.
        return "";
    }

    @Override
    public void parseXML(String xml) {
        //do nothing
    }
}
