package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transferable, which can transfer an MDL RXNFile
 */
public class MDLRXNTransferable extends MDLTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(MDLRXNTransferable.class);

    public MDLRXNTransferable() {
        super();
        try {
            extraFlavor = new DataFlavor("chemical/x-mdl-rxn");
        } catch (ClassNotFoundException e) {
            //actually this exception won't be thrown because InputStream is allways in the class path
            LOG.error("ClassNotFoundException", e);
        }
        // Reaction files use the MDL_RXN native name outside Windows and macOS.
        format = "rxn";
    }

    public void registerNativeNames () {
        registerNativeNames("MDL_RXN");
    }
}
