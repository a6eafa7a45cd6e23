/*
 * Offers a molecule as extended SMILES text under the format key "cxsmiles". Its extra MIME flavor
 * is mapped in both directions to the native clipboard name CXSMILES.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CXSmilesTransferable extends StructureTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(CXSmilesTransferable.class);

    public CXSmilesTransferable() {
        super();
        // format is set before the try, so it holds even when the flavor cannot be created.
        format = "cxsmiles";
        try {
            // The MIME type other applications may request for BeldeTia extended SMILES.
            extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smiles");
        } catch (ClassNotFoundException ex) {
            LOG.error("ClassNotFoundException", ex);
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // If extraFlavor was not created, this registers whatever value the superclass left in the
        // field.
        map.addUnencodedNativeForFlavor(extraFlavor, "CXSMILES");
        map.addFlavorForUnencodedNative("CXSMILES", extraFlavor);
    }

}
