package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;

import java.awt.datatransfer.Transferable;
import java.io.File;

/**
 * Null TableExporter implementation, used where the Windows table exporter is not available:
 * it exports nothing.
 */
class NullTableExporter implements TableExporter {

    @Override
    public void exportToClipboard(TableData table) {
        //do nothing
    }

    @Override
    public Transferable prepareTransferable(TableData table) {
        // Returns null, not a Transferable, so callers that put the result on a clipboard must
        // check it.
        return null;
    }

    @Override
    public void exportToFile(TableData table, File f) {
        //do nothing
    }

    @Override
    public TableData createTableData(int rows, int columns) {
        // The requested size is ignored; the table always reports 0 rows and 0 columns.
        return new NullTableData();
    }
}
