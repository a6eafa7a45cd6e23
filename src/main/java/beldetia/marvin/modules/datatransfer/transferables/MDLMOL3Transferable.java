/*
 * Puts structures on the clipboard as V3000 molfiles. It reuses its parent's MDL handling with the
 * molfile MIME flavor and the mol:V3 export format, and registers natives under MDL_MOL.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transferable, which can transfer a MOLFile in V3000 format
 */
public class MDLMOL3Transferable extends MDLTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(MDLMOL3Transferable.class);

    public MDLMOL3Transferable() {
        super();
        try {
            extraFlavor = new DataFlavor("chemical/x-mdl-molfile");
        } catch (ClassNotFoundException e) {
            LOG.error("MDLMOLTransferable.init", e);
        }
        // The format is set after the flavor, so it is mol:V3 even when the flavor cannot be
        // created.
        format = "mol:V3";
    }

    public void registerNativeNames() {
        registerNativeNames("MDL_MOL");
    }
}
