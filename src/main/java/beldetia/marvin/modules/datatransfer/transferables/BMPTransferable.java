/*
 * Offers a molecule image as BMP by setting the image/bmp extra flavor and the "msbmp" format key,
 * and maps that flavor to the native clipboard name BMP.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BMPTransferable extends ImageTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(BMPTransferable.class);

    public BMPTransferable() {
        try {
            // On failure the error is logged and extraFlavor keeps the superclass value.
            extraFlavor = new DataFlavor("image/bmp");
        } catch (ClassNotFoundException ex) {
            LOG.error("ClassNotFoundException", ex);
        }
        format = "msbmp";
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // The mapping is registered in both directions so writing and reading use the same native
        // name.
        map.addUnencodedNativeForFlavor(extraFlavor, "BMP");
        map.addFlavorForUnencodedNative("BMP", extraFlavor);
    }

}
