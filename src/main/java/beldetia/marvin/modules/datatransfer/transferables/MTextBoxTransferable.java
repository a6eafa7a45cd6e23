/*
 * Wraps one non-null MTextBox for the clipboard or drag and drop under a single flavor built from
 * the MTextBox class. getTransferData returns that same box object for this flavor and null for
 * any other.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.struc.graphics.MTextBox;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * {@link Transferable} implementation for {@link MTextBox} objects.
 */
public class MTextBoxTransferable implements Transferable {
    private static final DataFlavor MTEXT_BOX = new DataFlavor(MTextBox.class,
            "Marvin Text Box");
    private static final DataFlavor[] FLAVORS = { MTEXT_BOX };

    private MTextBox textBox;

    public static DataFlavor[] getSupportedDataFlavors() {
        // A copy is returned so callers cannot change the shared static array.
        return FLAVORS.clone();
    }

    public MTextBoxTransferable(MTextBox textBox) {
        this.textBox = textBox;
        // A null box is rejected with IllegalArgumentException, so getTransferData never returns a
        // null box for the supported flavor.
        if (textBox == null) {
            throw new IllegalArgumentException("Null textBox not allowed");
        }
    }

    public Object getTransferData(DataFlavor flavor) {
        // An unsupported flavor gives null instead of UnsupportedFlavorException.
        return isMTextBoxFlavor(flavor) ? textBox : null;
    }

    public static boolean isMTextBoxFlavor(DataFlavor flavor) {
        return MTEXT_BOX.equals(flavor);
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

}
