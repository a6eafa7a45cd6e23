/*
 * Provides PNG image data on the clipboard. The constructor sets png as both format and importer
 * format name and adds an image/png extra flavor, and registerNativeNames ties that flavor to the
 * native name PNG.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * PNG Transferable
 */

public  class PNGTransferable extends ImageTransferable {

	/**
	 * Constructor
	 */

	public PNGTransferable() {
		imageImporterFormatName = "png";

        try {
            extraFlavor = new DataFlavor("image/png");
        } catch (ClassNotFoundException e) {
        }
		format = "png";
	}

	/**
	 * Registers native names
	 */

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.
				getDefaultFlavorMap();

		// Both directions are registered: flavor to native is used when copying, and native to
		// flavor when pasting.
		map.addUnencodedNativeForFlavor(extraFlavor, "PNG");
		map.addFlavorForUnencodedNative("PNG", extraFlavor);
	}

}
