/*
 * Stands in as an importer that never touches the clipboard and returns a new NullTableData on
 * each call.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

class NullTableImporter implements TableImporter {

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter#importFromClipboard()
     */
    @Override
    public TableData importFromClipboard() {
        // A new object each time, so two imports never return the same instance.
        return new NullTableData();
    }
}
