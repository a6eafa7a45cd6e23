/*
 * Offers a molecule as extended SMARTS text under the format key "cxsmarts". Its extra MIME flavor
 * is mapped in both directions to the native clipboard name CXSMARTS.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CXSmartsTransferable extends StructureTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(CXSmartsTransferable.class);

    public CXSmartsTransferable() {
        super();
        // format is set before the try, so it holds even when the flavor cannot be created.
        format = "cxsmarts";
        try {
            // The MIME type other applications may request for BeldeTia extended SMARTS.
            extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smarts");
        } catch (ClassNotFoundException ex) {
            LOG.error("ClassNotFoundException", ex);
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // If extraFlavor was not created, this registers whatever value the superclass left in the
        // field.
        map.addUnencodedNativeForFlavor(extraFlavor, "CXSMARTS");
        map.addFlavorForUnencodedNative("CXSMARTS", extraFlavor);
    }

}
