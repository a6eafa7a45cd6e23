package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;

/**
 * StructureTransferable
 */

public  class StructureTransferable extends StringTransferable {

	/**
	 * Constructor
	 */

	public StructureTransferable() {
	}

	/**
	 * Returns the data for copy to clipboard
	 *
	 * @param flv
	 * @return the data for to clipboard
	 */

	protected Object getDataToClipboard(DataFlavor flv) {
		// Supported flavors other than plain text get the molecule string as bytes in the platform
		// default charset.
		if (!flv.equals(DataFlavor.stringFlavor) && isDataFlavorSupported(flv)) {
			String ret = getMoleculeString();

	        return new ByteArrayInputStream(ret.getBytes());
		} else {
			return super.getDataToClipboard(flv);
		}
	}
}
