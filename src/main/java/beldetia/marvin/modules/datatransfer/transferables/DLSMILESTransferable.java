/*
 * Offers a molecule as SMILES text under the format key "smiles" and maps its chemical MIME flavor
 * both ways to the native clipboard name SMILES.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class DLSMILESTransferable extends StructureTransferable {

    public DLSMILESTransferable() {
        super();
        // format is set before the try, so it holds even when the flavor cannot be created.
        format = "smiles";
        try {
            extraFlavor = new DataFlavor("chemical/x-daylight-smiles");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "SMILES");
        map.addFlavorForUnencodedNative("SMILES", extraFlavor);
    }

}
