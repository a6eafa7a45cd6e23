package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * StringTransferable
 */

public class StringTransferable extends MarvinTransferable {

	/**
	 * Constructor
	 */

	public StringTransferable() {
		flavor = DataFlavor.stringFlavor;
		format = "source";
	}

	/**
	 * Returns true if the specified data flavor is supported.
	 *
	 * @param flv
	 * @return true if the specified data flavor is supported
	 */

	public boolean isDataFlavorSupported(DataFlavor flv) {
		// When extraFlavor is set it is accepted in addition to whatever the superclass supports.
		if (extraFlavor != null) {
			return extraFlavor.equals(flv) || super.isDataFlavorSupported(flv);
		}
		return super.isDataFlavorSupported(flv);
	}

	/**
	 * Returns the supported data flavors
	 *
	 * @return the supported data flavors
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */

	public DataFlavor[] getTransferDataFlavors() {
		// The array always holds flavor at index 0, plus extraFlavor at index 1 when it is set,
		// giving a length of 1 or 2.
		int count = 1;
		if (extraFlavor != null) {
			count++;
		}

		DataFlavor[] ret = new DataFlavor[count];
		ret[0] = flavor;
		if (extraFlavor != null) {
			ret[1] = extraFlavor;
		}
		return ret;
	}

	/**
	 * Exports the molecule as text in the current format and returns an empty string on an
	 * IOException.
	 */
	protected String getMoleculeString() {

		// The source format is replaced on first use by the molecule's input format, or by mrv
		// when that is null, so later calls keep that resolved format.
		if ("source".equals(format)) {
			format = molecule.getInputFormat();
			if (format == null) {
				format = "mrv";
			}
		}
		
		try {
			return MolExporter.exportToFormat(molecule, format);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Returns the data for copy to clipboard
	 *
	 * @param flv
	 * @return the data for to clipboard
	 */

	protected Object getDataToClipboard(DataFlavor flv) {

		// Only the string flavor gets text; any other flavor receives an empty stream.
		if (flv.equals(DataFlavor.stringFlavor)) {
			return getMoleculeString();
		}

		return new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * Returns the data for paste from the clipboard
	 *
	 * @param flv
	 * @return the data from the clipboard
	 */

	protected Object getDataFromClipboard(DataFlavor flv) {
		InputStream is = getInputStreamFromClipboard();
		// A missing clipboard stream gives null instead of a molecule.
		if (is != null) {
			return createMoleculeFromInputStream(is);
		}
		return null;
	}

}
