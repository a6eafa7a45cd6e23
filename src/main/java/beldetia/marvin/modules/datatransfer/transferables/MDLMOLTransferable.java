/*
 * Transfers structures as molfiles in strict mol format and also accepts plain UTF-8 text as an
 * input flavor. On paste, a UTF-8 plain-text request is served by reading that stream straight
 * from the system clipboard and parsing it as a molecule. Other flavors, or a missing stream, fall
 * back to the parent's handling.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transferable, which can transfer a MOLFile
 *
 * @see MDLTransferable
 */
public class MDLMOLTransferable extends MDLTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(MDLMOLTransferable.class);
    /**
     * This flavor lets molfile text that was copied as ordinary UTF-8 text be accepted for paste.
     */
    private static final DataFlavor PLAIN_TEXT_UTF8 = new DataFlavor(
            "text/plain; charset=UTF-8; class=java.io.InputStream", "Plain Text");

    public MDLMOLTransferable() {
        super();
        try {
            extraFlavor = new DataFlavor("chemical/x-mdl-molfile");
        } catch (ClassNotFoundException e) {
            LOG.error("MDLMOLTransferable.init", e);
        }
        format = "mol:strict";
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        boolean t = PLAIN_TEXT_UTF8.equals(flv);
        return t || super.isDataFlavorSupported(flv);
    }

    /**
     * get data from clipboard
     *
     * @param flv DataFlavor
     * @return Object
     */
    protected Object getDataFromClipboard(DataFlavor flv) {
        // The text is read unchanged from the system clipboard, without the parent's MDLCT
        // decoding in getInputStreamFromClipboard.
        if (PLAIN_TEXT_UTF8.equals(flv)) {
            InputStream is = getInputStreamForPlainUTF8Flavor(flv);
            if (is != null) {
                return createMoleculeFromInputStream(is);
            }
        }
        return super.getDataFromClipboard(flv);
    }

    /**
     * Returns null when the clipboard does not offer this flavor or reading fails; either failure
     * is only logged.
     */
    private InputStream getInputStreamForPlainUTF8Flavor(DataFlavor flv) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        InputStream is = null;
        try {
            is = (InputStream)clipboard.getData(flv);
        } catch (UnsupportedFlavorException e) {
            LOG.warn("No input stream for: "+flv);
        } catch (IOException e) {
            LOG.debug("Error getting input stream for: "+flv);
        }
        return is;
    }

    public void registerNativeNames() {
        // On Windows and macOS the parent replaces MDL_MOL with its platform native name.
        registerNativeNames("MDL_MOL");
    }

}
