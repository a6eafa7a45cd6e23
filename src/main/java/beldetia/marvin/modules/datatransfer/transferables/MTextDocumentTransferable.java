/*
 * Offers one non-null MTextDocument under four flavors: the document object itself, RTF, plain
 * text and String. getTransferData builds a String for the text flavors, either RTF from
 * DocumentConverter or the document's plain text. getRequestedRepresentation then wraps that
 * String to match the flavor's representation class. The static helpers let callers test which of
 * these flavors they hold.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.struc.graphics.MTextDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Transferable} implementation for {@link MTextDocument} objects.
 */
public class MTextDocumentTransferable implements Transferable {
    private static final Logger LOG = LoggerFactory.getLogger(
            MTextDocumentTransferable.class.getName());

    private static final DataFlavor MTEXT_DOCUMENT = new DataFlavor(
            MTextDocument.class, "Marvin MTextDocument");
    /**
     * These flavors are built from a MIME type with no class parameter, so DataFlavor gives them
     * InputStream as their representation class.
     */
    private static final DataFlavor PLAIN_TEXT_STREAM = new DataFlavor(
            "text/plain", "Plain Text");
    private static final DataFlavor RTF_STREAM = new DataFlavor("text/rtf",
            "Rich Text Format");
    private static final DataFlavor STRING = DataFlavor.stringFlavor;
    /**
     * getTransferDataFlavors returns copies of this array in this order, with the document flavor
     * first.
     */
    private static final DataFlavor[] FLAVORS = {
        MTEXT_DOCUMENT, RTF_STREAM, PLAIN_TEXT_STREAM, STRING
    };

    private final MTextDocument document;

    public static DataFlavor[] getSupportedDataFlavors() {
        return FLAVORS.clone();
    }

    public static boolean isMTextDocumentFlavor(DataFlavor flavor) {
        return MTEXT_DOCUMENT.equals(flavor);
    }

    public static boolean isPlainTextFlavor(DataFlavor flavor) {
        return PLAIN_TEXT_STREAM.equals(flavor);
    }

    public static boolean isRTFFlavor(DataFlavor flavor) {
        return RTF_STREAM.equals(flavor);
    }

    public static boolean isStringFlavor(DataFlavor flavor) {
        return STRING.equals(flavor);
    }

    /**
     * A conversion failure is logged and becomes null, which getTransferData then passes on as a
     * null result.
     */
    private static String getRTFText(MTextDocument d) {
        try {
            return DocumentConverter.convertWholeToRTF(d);
        } catch (DocumentConversionException e) {
            LOG.warn("Document conversion to RTF failed", e);
            return null;
        }
    }

    public MTextDocumentTransferable(MTextDocument document) {
        if (document == null) {
            throw new IllegalArgumentException("Null document not allowed");
        }
        this.document = document;
    }

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // Any other flavor leaves ret null, so it returns null rather than throwing
        // UnsupportedFlavorException.
        String ret = null;
        if (isMTextDocumentFlavor(flavor)) {
            // The document itself is returned, not a copy, so later changes to it are visible to
            // the receiver.
            return document;
        } else if (isRTFFlavor(flavor)) {
            ret = getRTFText(document);
        } else if (isPlainTextFlavor(flavor) || isStringFlavor(flavor)) {
            // Plain text and String flavors share the same text; only the wrapping applied
            // afterwards differs.
            ret = document.getPlainText();
        }
        return getRequestedRepresentation(flavor, ret);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return getSupportedDataFlavors();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a representation of {@code ret} specified by {@code flavor} if it
     * is supported, or {@code ret} otherwise.
     *
     * @param flavor
     * @param ret
     * @return null if {@code ret} is null, else either a reference to {@code ret} or its converted
     * variant.
     */
    private Object getRequestedRepresentation(DataFlavor flavor, String ret) {
        // The checks run in a fixed order. stringFlavor's class is String, so it matches none of
        // them and gets ret unchanged, while the InputStream-based text/plain flavor gets a
        // ByteArrayInputStream. getBytes uses the platform default charset for the stream and
        // ByteBuffer forms.
        if(ret == null) {
            return null;
        }
        if (flavor.isRepresentationClassInputStream()) {
            return new ByteArrayInputStream(ret.getBytes());
        }
        if (flavor.isRepresentationClassReader()) {
            return new StringReader(ret);
        }
        if (flavor.isRepresentationClassByteBuffer()) {
            return ByteBuffer.wrap(ret.getBytes());
        }
        if (flavor.isRepresentationClassCharBuffer()) {
            return CharBuffer.wrap(ret);
        }
        return ret;
    }

}
