/*
 * Transfers a structure as InChI text under a chemical MIME flavor, with the export format set to
 * inchi and the flavor mapped both ways to the INCHI clipboard native.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUPACInChITransferable extends StructureTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(IUPACInChITransferable.class);

    public IUPACInChITransferable() {
        super();
        format = "inchi";
        try {
            extraFlavor = new DataFlavor("chemical/x-iupac-inchi");
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException", e);
        }
    }

    @Override
    public void registerNativeNames() {
        final SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "INCHI");
        // Registering the reverse direction as well lets an INCHI native on the clipboard be read
        // back as this flavor, not only written.
        map.addFlavorForUnencodedNative("INCHI", extraFlavor);
    }

}
