/*
 * Combines several Transferables into one, delegating in insertion order. Data for a flavor comes
 * from the first member that supports it, and the flavor list is the union of all member flavors
 * without duplicates.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompositeTransferable<T extends Transferable> implements Transferable {

    /**
     * The list is protected and can be replaced by subclasses; add appends to whichever list is
     * current.
     */
    protected List<T> transferables = new ArrayList<T>();

    public void add(T t) {
        this.transferables.add(t);
    }

    @Override
    public Object getTransferData(DataFlavor flvr) throws UnsupportedFlavorException, IOException {
        // get transfer data from the first transferable which supports the flavor
        for (Transferable t : this.transferables) {
            // Order matters: with members A then B both supporting a flavor, only A's data is
            // returned.
            if (t.isDataFlavorSupported(flvr)) {
                return t.getTransferData(flvr);
            }
        }
        // An unsupported flavor yields null rather than UnsupportedFlavorException.
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> ret = new ArrayList<DataFlavor>();
        DataFlavor[] temp = null;

        for (T transferable : this.transferables) {
            temp = transferable.getTransferDataFlavors();
            for (DataFlavor f : temp) {
                // contains uses DataFlavor.equals, so a flavor already listed by an earlier member
                // keeps its first position and later copies are dropped.
                if (!ret.contains(f)) {
                    ret.add(f);
                }
            }
        }
        // The array is sized exactly, so toArray fills it and returns it.
        temp = new DataFlavor[ret.size()];
        return ret.toArray(temp);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flvr) {
        for (Transferable t : this.transferables) {
            if (t.isDataFlavorSupported(flvr)) {
                return true;
            }
        }
        return false;
    }
}
