package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.util.Iterator;
import java.util.List;

/**
 * Transferable, which can transfer a JPEG Image
 */
public class JPGTransferable extends ImageTransferable {
    public JPGTransferable() {
        // Clipboard images are imported with the "jpeg" format instead of OSRA image recognition.
        imageImporterFormatName = "jpeg";
        try {
            extraFlavor = new DataFlavor("image/jpeg");
        } catch (ClassNotFoundException e) {
            //actually this exception won't be thrown because InputStream is allways in the class path
        }
        format = "jpeg";
    }

    public void registerNativeNames () {
        final SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();

        //remove JFIF from other flavor's associations in map
        List<DataFlavor> f = map.getFlavorsForNative("JFIF");
        Iterator<DataFlavor> iter = f.iterator();
        while (iter.hasNext()) {
            DataFlavor flav = iter.next();
            List<String> s = map.getNativesForFlavor(flav);
            s.remove("JFIF");
            map.setNativesForFlavor(flav, s.toArray(new String[0]));
            // Removing through the iterator changes only the returned list, not the map itself.
            iter.remove();
        }
        // Sets both directions, replacing any earlier mapping of "JFIF" and of extraFlavor.
        map.setFlavorsForNative("JFIF", new DataFlavor[] {extraFlavor});
        map.setNativesForFlavor(extraFlavor, new String[] {"JFIF"});
    }

}
