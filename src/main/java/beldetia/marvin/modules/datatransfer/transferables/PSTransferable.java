package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PS Transferable
 */

public  class PSTransferable extends ImageTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(PSTransferable.class);

	/**
	 * Constructor
	 */

	public PSTransferable() {
		try {
            // If this flavor fails to build, the error is logged and the format is still set to
            // ps.
            flavor = new DataFlavor("application/ps");
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException", e);
        }
		format = "ps";
	}

	/**
	 * Registers the transferable native form
	 */

	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.
				getDefaultFlavorMap();

		// The PS native name is mapped in both directions so paste can find the flavor.
		map.addUnencodedNativeForFlavor(flavor, "PS");
		map.addFlavorForUnencodedNative("PS", flavor);
	}


	/**
	 * Returns the data for copy to clipboard
	 *
	 * @param flv
	 * @return always null, PostScript export is not supported
	 */

	public Object getDataToClipboard(DataFlavor flv) {
		// Copying as PostScript always yields null, so this type serves only as a paste target.
		return null;
	}


}
