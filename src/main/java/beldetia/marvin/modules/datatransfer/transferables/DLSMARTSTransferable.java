/*
 * Offers a molecule as SMARTS text under the format key "smarts" and maps its chemical MIME flavor
 * both ways to the native clipboard name SMARTS.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class DLSMARTSTransferable extends StructureTransferable {

    public DLSMARTSTransferable() {
        super();
        // format is set before the try, so it holds even when the flavor cannot be created.
        format = "smarts";
        try {
            extraFlavor = new DataFlavor("chemical/x-daylight-smarts");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "SMARTS");
        map.addFlavorForUnencodedNative("SMARTS", extraFlavor);
    }

}
