/*
 * Transfers structures as MarvinXML in the mrv format, under a chemical MIME flavor that is mapped
 * both ways to the MRV clipboard native.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Implements MarvinXML format
 */
public class MRVTransferable extends StructureTransferable {
    public MRVTransferable() {
        super();
        try {
            // A failure to create the flavor is ignored without logging, which leaves extraFlavor
            // unchanged.
            extraFlavor = new DataFlavor("chemical/x-beldetia-marvinfile");
        } catch (ClassNotFoundException e) { }
        format = "mrv";
    }

    public void registerNativeNames() {
        final SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "MRV");
        map.addFlavorForUnencodedNative("MRV", extraFlavor);
    }

}
