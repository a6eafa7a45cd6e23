/*
 * Stands in for a table cell with no format, no data and zero size. Each call to getCellFormat or
 * getCellData returns a new null object, and the setters ignore their values.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellFormat;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellInfo;

/**
 * Null CellInfo implementation: an empty cell of zero size.
 */
class NullCellInfo implements CellInfo {

    @Override
    public CellFormat getCellFormat() {
        return new NullCellFormat();
    }

    @Override
    public CellData getCellData() {
        return new NullCellData();
    }

    @Override
    public int getWidth() {
        return 0;
    }

    /**
     * Ignored, so getWidth keeps returning 0.
     */
    @Override
    public void setWidth(int width) {
        //do nothing
    }

    @Override
    public int getHeight() {
        return 0;
    }

    /**
     * Ignored, so getHeight keeps returning 0.
     */
    @Override
    public void setHeight(int height) {
        //do nothing
    }
}
