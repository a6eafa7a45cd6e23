/*
 * Offers a molecule name as plain ASCII text, plus a chemical IUPAC name MIME flavor that is
 * mapped to a native clipboard format name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class ASCIINameTransferable extends NameTransferable {
    public ASCIINameTransferable() {
        super();
        format = "name:ascii";

        try {
            // If either constructor throws, the catch is empty and the field keeps the value the
            // superclass set.
            flavor = new DataFlavor("text/plain; charset=ASCII; class=java.io.InputStream",
                    "Plain Text");
            extraFlavor = new DataFlavor("chemical/x-iupac-name");
        } catch (ClassNotFoundException ex) {
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Both directions are registered so the flavor is published under this native name and
        // data found under it is read back as the flavor.
        map.addUnencodedNativeForFlavor(extraFlavor, "MolName");
        map.addFlavorForUnencodedNative("MolName", extraFlavor);
    }

}
