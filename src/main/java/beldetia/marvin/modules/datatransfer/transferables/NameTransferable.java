/*
 * Transfers structures as IUPAC names under a chemical MIME flavor that is mapped both ways to the
 * MolName native. It removes the image import service URL from any properties it is given. On
 * paste, it parses the clipboard text into a molecule and returns it only when the result is a
 * non-empty Molecule.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameTransferable extends StructureTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(NameTransferable.class);

    public NameTransferable () {
        super();
        format = "name";
        try {
            extraFlavor = new DataFlavor("chemical/x-iupac-name");
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException", e);
        }
    }

    public void registerNativeNames() {
        final SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "MolName");
        map.addFlavorForUnencodedNative("MolName", extraFlavor);
    }

    public void setProperties(Properties properties) {
        // The caller's Properties object is changed in place, and a null argument throws
        // NullPointerException here.
        properties.remove("imageImportServiceURL");
        super.setProperties(properties);
    }

    protected Object getDataFromClipboard(DataFlavor flv) {
        // The flavor argument is not used; every flavor reads the parent's clipboard stream.
        InputStream is = getInputStreamFromClipboard();
        Object mol = null;
        if (is != null) {
            mol = createMoleculeFromInputStream(is);
            // Anything other than a non-empty Molecule, including a null stream, gives null.
            if (mol instanceof Molecule) {
                Molecule m = (Molecule)mol;
                if (!m.isEmpty()) {
                    return m;
                }
            }
        }
        return null;
    }
}
