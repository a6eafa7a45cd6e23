/*
 * Wraps a COM object that builds table data, puts it on the clipboard and converts it to XML.
 * exportToClipboard and exportToFile act only on WinTableData instances and do nothing for other
 * TableData. prepareTransferable first exports to the clipboard, then reads the system clipboard
 * back and keeps the contents only if they offer the factory's flavor. createTableData makes a COM
 * table object sized rowCount by columnCount, wrapped as WinTableData, which the export methods
 * accept.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WinTableExporter extends WinObject implements TableExporter {

    private static final Logger LOG = LoggerFactory.getLogger(WinTableExporter.class);

    private static final String PROGID = "CXNSharedAddin.DataExporter";

    private static final String METHOD_EXPORT_TO_CLIPBOARD = "ExportToClipboard";

    private static final String METHOD_TABLEDATA_TO_XML_STRING = "ToXMLString";

    private static final String METHOD_CREATE_TABLE_DATA = "CreateTableData";

    /**
     * Creates the COM object registered under PROGID; getObject then returns it for every dispatch
     * call below.
     */
    public WinTableExporter() {
        super(PROGID);
    }

    @Override
    public void exportToClipboard(TableData data) {
        // Any other TableData type is ignored without error, because only WinTableData carries the
        // COM object the exporter method needs as its argument.
        if (data instanceof WinTableData) {
            DispatchUtil.callForVoid(getObject(), METHOD_EXPORT_TO_CLIPBOARD,
                    ((WinTableData) data).getObject());
        }
    }

    @Override
    public void exportToFile(TableData data, File f) {
        if (data instanceof WinTableData) {
            // The XML comes from the table data object itself, not from the exporter object.
            String xml = DispatchUtil.callForString(((WinTableData) data).getObject(), METHOD_TABLEDATA_TO_XML_STRING);
            FileWriter writer = null;
            try {
                // FileWriter writes in the platform default charset and replaces any existing
                // content of f.
                writer = new FileWriter(f);
                writer.write(xml);
                writer.flush();
            } catch (IOException e) {
                // Write failures, including those of the buffered text flushed above, are logged
                // and rethrown unchecked, so the caller learns that the file is missing or partly
                // written. Close failures are only logged.
                LOG.error("WinTableExporter.exportToFile", e);
                throw new RuntimeException("Export to file failed: " + f, e);
            } finally {
                // The writer is null when its constructor failed, so close is only attempted on a
                // writer that was opened.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        LOG.error("WinTableExporter.exportToFile", e);
                    }
                }
            }

        }
    }

    @Override
    public Transferable prepareTransferable(TableData data) {
        // The clipboard must be filled before it is read back below, or the old clipboard contents
        // would be returned.
        exportToClipboard(data);
        boolean success = false;
        Transferable retval = null;
        // getContents throws IllegalStateException while another process holds the clipboard; the
        // loop repeats with no delay until a read succeeds.
        while (!success) {
            try {// retry while the system clipboard is unavailable
                Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                // A result of null tells the caller that the COM export did not place data in the
                // expected flavor.
                if (t.isDataFlavorSupported(WinDataTransferComponentsFactory.flavor)) {
                    retval = t;
                } else {
                    retval = null;
                }
                success = true;
            } catch (IllegalStateException e) {
                LOG.error("WinTableExporter.prepareTransferable", e);
            }
        }
        return retval;
    }

    @Override
    public TableData createTableData(int rowCount, int columnCount) {
        return new WinTableData(DispatchUtil.callForDispatch(getObject(),
                METHOD_CREATE_TABLE_DATA, rowCount, columnCount));
    }
}
