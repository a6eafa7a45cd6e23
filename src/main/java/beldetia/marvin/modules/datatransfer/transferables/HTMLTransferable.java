/*
 * Holds one HTML string and offers it under a custom formatted-text flavor and a plain HTML
 * flavor. The HTML flavor returns the string unchanged, while the formatted flavor converts it
 * through DocumentConverter on every request.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Offers one HTML string under two flavors: BeldeTia formatted text and plain HTML.
 */
public class HTMLTransferable implements Transferable {

    /**
     * Both flavors use java.lang.String as the representation class, so getTransferData returns
     * Strings for them.
     */
    private static final DataFlavor CXN_FORMATTED
            = new DataFlavor("text/cxn-formatted; class=java.lang.String", "BeldeTia Formatted");

    private static final DataFlavor HTML
            = new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "HTML");

    /**
     * This array is returned directly by getTransferDataFlavors, with the formatted flavor listed
     * first.
     */
    private static final DataFlavor[] FLAVORS = {CXN_FORMATTED, HTML};

    public static boolean isCXNFormattedFlavor(DataFlavor flavor) {
        return CXN_FORMATTED.equals(flavor);
    }

    public static boolean isHtmlFlavor(DataFlavor flavor) {
        return HTML.equals(flavor);
    }

    /**
     * Kept as given; a null value is not checked here.
     */
    private final String html;

    public HTMLTransferable(String html) {
        this.html = html;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return convertHtmlToTransferData(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Matching uses DataFlavor.equals, which compares MIME primary and sub type and
        // representation class.
        return isHtmlFlavor(flavor) || isCXNFormattedFlavor(flavor);
    }

    private Object convertHtmlToTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (isCXNFormattedFlavor(flavor)) {
            // The conversion is redone on every call; no result is cached.
            return DocumentConverter.convertToCXNFormatted(html);
        } else if (isHtmlFlavor(flavor)) {
            return html;
        }
        // Flavors other than the two supported ones return null instead of throwing
        // UnsupportedFlavorException.
        return null;
    }
}
