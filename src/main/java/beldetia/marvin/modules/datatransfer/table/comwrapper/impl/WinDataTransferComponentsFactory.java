/*
 * Builds the COM-backed table exporter and importer used on Windows. Its static initialiser runs
 * once, when the class loads: it creates an application/octet-stream DataFlavor and registers it
 * in the default SystemFlavorMap against the native clipboard format name CXNDataTransferFormat,
 * in both directions. createTableDataElement does not build table data itself but goes through a
 * new exporter.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OS Specific implementation
 */
class WinDataTransferComponentsFactory extends DataTransferComponentFactory {

    private static final Logger LOG = LoggerFactory.getLogger(WinDataTransferComponentsFactory.class);

    /**
     * Package-visible and null if the DataFlavor could not be created, in which case no mapping is
     * registered.
     */
    static final DataFlavor flavor;

    static {
        DataFlavor f = null;
        try{
            f=new DataFlavor("application/octet-stream");
        }catch(ClassNotFoundException e){
            LOG.error("ClassNotFoundException", e);
        }
        // Assigned once after the try, so the final field gets exactly one value even when the
        // constructor throws.
        flavor = f; //so that it is final

        // Skips registration when creation failed, so the map never receives a null flavor.
        if (flavor != null) {
            SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
            // Both mappings are added: flavor to native name for putting data on the clipboard,
            // and native name to flavor for reading it back.
            map.addUnencodedNativeForFlavor(flavor, "CXNDataTransferFormat");
            map.addFlavorForUnencodedNative("CXNDataTransferFormat", flavor);
        }
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory#createTableDataElement(int, int)
     */
    @Override
    public TableData createTableDataElement(int rows, int columns) {
        // Each call creates a new WinTableExporter just to obtain the table data, so the table is
        // built by that exporter's createTableData.
        return createTableExporter().createTableData(rows, columns);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory#createTableExporter()
     */
    @Override
    public TableExporter createTableExporter() {
        return new WinTableExporter();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory#createTableImporter()
     */
    @Override
    public TableImporter createTableImporter() {
        return new WinTableImporter();
    }

}
