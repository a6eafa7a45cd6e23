/*
 * Lets a structure be copied to and pasted from the clipboard as an InChIKey. The constructor sets
 * the export format and a chemical MIME flavor, and registerNativeNames maps that flavor to a
 * platform clipboard name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transferable, which can transfer an IUPAC InChIKey
 *
 * @see StructureTransferable
 */
public class IUPACInChIKeyTransferable extends StructureTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(IUPACInChIKeyTransferable.class);

    public IUPACInChIKeyTransferable() {
        super();
        format = "inchikey";
        try {
            // If this MIME type cannot be turned into a flavor, the error is only logged and
            // extraFlavor keeps its earlier value.
            extraFlavor = new DataFlavor("chemical/x-iupac-inchikey");
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException", e);
        }
    }

    @Override
    public void registerNativeNames() {
        final SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        // This call adds only the flavor-to-native direction; it does not map an INCHIKEY native
        // back to this flavor.
        map.addUnencodedNativeForFlavor(extraFlavor, "INCHIKEY");
    }
}
