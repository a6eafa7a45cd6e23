package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GIF image transferable. Rendering is inherited from ImageTransferable.
 */
public class GifTransferable extends ImageTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(GifTransferable.class);

    public GifTransferable() {
        try {
            flavor = new DataFlavor("image/gif");
        } catch (ClassNotFoundException ex) {
            LOG.error("ClassNotFoundException", ex);
        }
        format = "gif";
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Registered in both directions under native "GIF", so pasted GIF data maps back to this
        // flavor.
        map.addUnencodedNativeForFlavor(flavor, "GIF");
        map.addFlavorForUnencodedNative("GIF", flavor);
    }

}
