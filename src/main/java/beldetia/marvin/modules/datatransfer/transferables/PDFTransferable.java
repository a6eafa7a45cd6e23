package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.osx.PDFExchange;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF Transferable
 */

public  class PDFTransferable extends ImageTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(PDFTransferable.class);

	/**
	 * Constructor
	 */

	public PDFTransferable() {
		try {
            // If the flavor cannot be built it stays unset, but the format is still set to pdf
            // below.
            flavor = new DataFlavor("application/pdf");
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException", e);
        }
		format = "pdf";
	}

	/**
	 * Registers the transferable native form
	 */

	public void registerNativeNames() {
		// The default flavor map is shared by the whole JVM, so these mappings affect every
		// clipboard user.
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.
				getDefaultFlavorMap();

		// On macOS the native clipboard type for PDF is named com.adobe.pdf; elsewhere the plain
		// name PDF is used.
		if (BasicEnvironment.isMacOs()) {
			map.addUnencodedNativeForFlavor(flavor, "com.adobe.pdf");
			map.addFlavorForUnencodedNative("com.adobe.pdf", flavor);
		} else {
			map.addUnencodedNativeForFlavor(flavor, "PDF");
			map.addFlavorForUnencodedNative("PDF", flavor);
		}
	}

	/**
	 * Returns the data for copy to clipboard
	 *
	 * @param flv
	 * @return the data for to clipboard
	 */

	public Object getDataToClipboard(DataFlavor flv) {
		// exportToPdf returns null when the export fails, and the ByteArrayInputStream constructor
		// throws on a null array.
		return new ByteArrayInputStream(PDFExchange.exportToPdf(molecule, properties));
	}

	/**
	 * Returns the data for paste from the clipboard
	 *
	 * @param flv
	 * @return the data from the clipboard
	 */

	protected Object getDataFromClipboard(DataFlavor flv) {
		InputStream pdf = null;
		// The stream is passed straight to the importer, which returns null if it cannot read a
		// molecule from the PDF subject.
		pdf = getInputStreamFromClipboard();
		return PDFExchange.importFromPDF(pdf);
	}

}
