/*
 * Imports table data from the clipboard through the COM object registered under PROGID and wraps
 * the returned dispatch as WinTableData.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

/**
 * TableImporter implementation based on COM wrapper
 *
 */
class WinTableImporter extends WinObject implements TableImporter {

    private static final String PROGID = "CXNSharedAddin.DataImporter";

    private static final String METHOD_IMPORT_FROM_CLIPBOARD = "ImportFromClipboard";

    public WinTableImporter() {
        super(PROGID);
    }

    @Override
    public TableData importFromClipboard() {
        // The COM method reads the clipboard itself; the Java clipboard is not touched here.
        Dispatch d = DispatchUtil.callForDispatch(getObject(), METHOD_IMPORT_FROM_CLIPBOARD);
        return new WinTableData(d);
    }

}
