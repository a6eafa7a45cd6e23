package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.Iterator;

/**
 * Interface for Dropping, Printing functions, which importing data from clipboard then set it to MolPanel
 */
public interface TransferDataImporter {
    /**
     * Returns whether the data was accepted for the given flavor.
     */
    public boolean importTransferData(Object data, DataFlavor flv);
    public Iterator<DataFlavor> getSupportedFlavors();
}
