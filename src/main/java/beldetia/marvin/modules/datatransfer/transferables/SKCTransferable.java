/*
 * Puts a molecule on the clipboard as binary skc bytes under a chemical/x-mdl-isis extra flavor,
 * which is registered with the native name MDLSK. The text flavor and any unsupported flavor are
 * left to the inherited structure handling.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;

/**
 * SKC Transferable
 */

public  class SKCTransferable extends StructureTransferable {

	/**
	 * Constructor
	 */

	public SKCTransferable() {
		try {
            extraFlavor = new DataFlavor("chemical/x-mdl-isis");
            // format is set inside the try, so it is assigned only when the flavor is created.
            format = "skc";
        } catch (ClassNotFoundException e) {
        }
	}

	/**
	 * Registers native names
	 */

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.
				getDefaultFlavorMap();

		map.addUnencodedNativeForFlavor(extraFlavor, "MDLSK");
		map.addFlavorForUnencodedNative("MDLSK", extraFlavor);
	}

	/**
	 * Returns the data for copy to clipboard
	 *
	 * @param flv
	 * @return the data for to clipboard
	 */

	protected Object getDataToClipboard(DataFlavor flv) {

		if (flv.equals(DataFlavor.stringFlavor) || !isDataFlavorSupported(flv)) {
			return super.getDataToClipboard(flv);
		}

		byte[] ret;

		try {
			ret = MolExporter.exportToBinFormat(molecule, format);
		} catch (Exception e) {
			// A failed export gives an empty stream rather than null, so the clipboard receives
			// zero bytes.
			ret = new byte[0];
		}

		return new ByteArrayInputStream(ret);
	}

}
