/*
 * Offers one image to the clipboard or a drag under the standard image flavour alone. Any other
 * flavour is refused with UnsupportedFlavorException, and the image is handed over as given, not
 * copied.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the clipboard as {@link DataFlavor#imageFlavor}.
 */
public class MarvinImageTransfer implements Transferable {

    private final Image image;

    public MarvinImageTransfer(Image image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    /**
     * Checks the flavour through isDataFlavorSupported, so only DataFlavor.imageFlavor gets the
     * image.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
