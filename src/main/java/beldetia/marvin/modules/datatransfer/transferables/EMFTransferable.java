/*
 * Offers a molecule image as an enhanced metafile under the image/emf flavor, mapped to the native
 * clipboard name ENHMETAFILE. Data is produced only on Windows, by exporting the molecule to mrv
 * and converting it with image exporter parameters, with a generic graphics stream as fallback.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class EMFTransferable extends ImageTransferable {
    public EMFTransferable() {
        try {
            // The catch is empty, so on failure flavor keeps the superclass value while format is
            // still set to "emf".
            flavor = new DataFlavor("image/emf");
        } catch (ClassNotFoundException ex) {
        }
        format = "emf";
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "ENHMETAFILE");
        map.addFlavorForUnencodedNative("ENHMETAFILE", flavor);
    }

    @Override
    public Object getDataToClipboard(final DataFlavor flv) {
        Object retval = null;
        // On other systems the method returns null and no image is produced.
        if (BasicEnvironment.isWindows()) {
            // The exporter parameters come from the current properties, the format key and the
            // molecule's document.
            String params = ImageExportUtil.createImageExporterParameter(properties, format,
                    molecule.getDocument());
            String mrvSource;
            try {
                mrvSource = MolExporter.exportToFormat(molecule, "mrv");
            } catch (IOException e) {
                // An export failure leaves an empty mrv source, which is still passed to
                // createEMF.
                mrvSource = "";
            }
            byte[] emfData = ImageExportUtil.createEMF(mrvSource, params);
            // Both null and an empty array count as failure and switch to the superclass graphics
            // stream for the same format.
            if (emfData != null && emfData.length > 0) {
                retval = new ByteArrayInputStream(emfData);
            } else {
                retval = createGraphicsStream(format);
            }
        }
        return retval;
    }

    @Override
    public boolean isInputAvailable() {
        // EMF is offered only for writing, so no clipboard input is read through this class.
        return false;
    }

}
