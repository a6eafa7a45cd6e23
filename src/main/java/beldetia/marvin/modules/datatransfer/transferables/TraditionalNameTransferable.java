/*
 * Name transferable using the name:t format. It offers UTF-8 plain text as an InputStream, plus a
 * chemical/x-iupac-name extra flavor that registerNativeNames ties to the native name MolName.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Traditional name Transferable
 */

public  class TraditionalNameTransferable extends NameTransferable {

	/**
	 * Constructor
	 */

	public TraditionalNameTransferable() {
		format = "name:t";
		try {
            // Both flavors share one try, so if the first one throws, the second is never created.
            flavor = new DataFlavor("text/plain; charset=UTF-8; class=java.io.InputStream", "Plain Text");
            extraFlavor = new DataFlavor("chemical/x-iupac-name");
        } catch (ClassNotFoundException e) {
        }
	}

	/**
	 * Registers native names
	 */

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.
				getDefaultFlavorMap();

		map.addUnencodedNativeForFlavor(extraFlavor, "MolName");
		map.addFlavorForUnencodedNative("MolName", extraFlavor);
	}

}
