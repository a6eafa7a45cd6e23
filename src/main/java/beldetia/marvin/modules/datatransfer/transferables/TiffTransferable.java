/*
 * Provides TIFF image data on the clipboard. The constructor sets an image/tiff flavor and the
 * tiff format, logging an error if the flavor cannot be built, and registerNativeNames maps that
 * flavor to and from the native name TIFF.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiff Transferable
 */

public  class TiffTransferable extends ImageTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(TiffTransferable.class);

    /**
     * Constructor
     */

    public TiffTransferable() {
        try {
            flavor = new DataFlavor("image/tiff");
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException", e);
        }
        // format is set outside the try, so it is tiff even when creating the flavor fails.
        format = "tiff";
    }

    /**
     * Registers the transferable native form
     */

    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.
                getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "TIFF");
        map.addFlavorForUnencodedNative("TIFF", flavor);
    }

}
