/*
 * Builds placeholder table data, exporters and importers, creating a new instance on each call.
 * The rows and columns asked of createTableDataElement are not used, so the table returned has
 * whatever shape NullTableData reports regardless of the size requested.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

/**
 * Null implementation of the factory
 */
class NullDataTransferComponentsFactory extends DataTransferComponentFactory{


    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory#createTableDataElement(int, int)
     */
    @Override
    public TableData createTableDataElement(int rows, int columns) {
        // rows and columns are dropped here; asking for a 3 by 4 table gives the same kind of
        // object as asking for 0 by 0.
        return new NullTableData();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory#createTableExporter()
     */
    @Override
    public TableExporter createTableExporter() {
        // A new exporter on every call; callers get no shared state between exports.
        return new NullTableExporter();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory#createTableImporter()
     */
    @Override
    public TableImporter createTableImporter() {
        // A new importer on every call, matching the other factory methods.
        return new NullTableImporter();
    }

}
