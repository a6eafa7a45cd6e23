/*
 * Puts a molecule on the clipboard in the binary CDX format. The native clipboard name of the
 * flavor depends on the operating system, and the data is always delivered as an InputStream over
 * the exported bytes.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDXTransferable extends StructureTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(CDXTransferable.class);

    public CDXTransferable() {
        super();
        try {
            // format is assigned inside the try, so if the flavor cannot be built, format also
            // stays at the superclass value.
            flavor = new DataFlavor("chemical/x-cdx");
            format = "cdx";
        } catch (ClassNotFoundException ex) {
            LOG.error("ClassNotFoundException", ex);
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Any OS other than macOS gets the first name; macOS gets the pasteboard type name in the
        // else branch, registered in both directions.
        if (!BasicEnvironment.isMacOs()) {
            map.addUnencodedNativeForFlavor(flavor, "ChemDraw Interchange Format");
            map.addFlavorForUnencodedNative("ChemDraw Interchange Format", flavor);
        } else {
            map.addUnencodedNativeForFlavor(flavor, "CorePasteboardFlavorType 0x43444946");
            map.addFlavorForUnencodedNative("CorePasteboardFlavorType 0x43444946", flavor);
        }
    }

    @Override
    protected Object getDataToClipboard(final DataFlavor flv) {
        byte[] ret;
        try {
            // The molecule is exported with the format key set in the constructor; flv is not
            // consulted, so every requested flavor gets the same bytes.
            ret = MolExporter.exportToBinFormat(this.molecule, this.format);
        } catch (IOException ex) {
            // An export failure produces an empty stream rather than an exception, so a paste
            // target receives zero bytes.
            ret = new byte[0];
        }
        return new ByteArrayInputStream(ret);
    }

}
