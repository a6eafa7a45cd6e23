/*
 * Bundles the transferables that Transferables supplies as defaults into one MTransferable.
 * Setters and native name registration are fanned out to every member, so each member must receive
 * the molecule, properties and source transfer before data is requested. When the bundle is
 * queried for flavors or data, members that are ImageTransferable are skipped and the first
 * remaining member that supports a flavor answers. Failures of single members are logged and
 * skipped, so one broken format does not stop the others.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Transferable.
 *
 * Composite of the default transferables; image transferables are skipped
 * when querying flavors and transfer data.
 *
 */
public class DefaultTransferable extends CompositeTransferable<MTransferable> implements
        MTransferable {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultTransferable.class);

    public DefaultTransferable() {
        super();
        // The list built by the superclass initializer is replaced by the list that the
        // Transferables singleton returns.
        this.transferables = Transferables.getInstance().getDefaultTransferables();
    }

    @Override
    public boolean isInputAvailable() {
        // The bundle is used only to write data, so it never reports input as available.
        return false;
    }

    @Override
    public void registerNativeNames() {
        // Each member registers its own native name mappings; the order follows the list.
        for (MTransferable t : this.transferables) {
            t.registerNativeNames();
        }
    }

    @Override
    public void setMolecule(Molecule mol) {
        // The same molecule reference goes to every member.
        for (MTransferable t : this.transferables) {
            t.setMolecule(mol);
        }
    }

    @Override
    public void setProperties(Properties props) {
        for (MTransferable t : this.transferables) {
            t.setProperties(props);
        }
    }

    @Override
    public void setTransfer(Transferable transfer) {
        for (MTransferable t : this.transferables) {
            t.setTransfer(transfer);
        }
    }

    /**
     * Unlike the superclass, this version declares no checked exceptions, since member failures
     * are caught inside the loop.
     */
    @Override
    public Object getTransferData(DataFlavor flvr) {
        // get transfer data from the first transferable which supports the flavor
        for (MTransferable transferable : this.transferables) {
            if (transferable.isDataFlavorSupported(flvr)) {
                try {
                    // An image member that supports the flavor does not end the search; the loop
                    // moves on to later members, and null results if none remain.
                    boolean isNotImageFormat = !isImageFormat(transferable);
                    if (isNotImageFormat) {
                        LOG.debug("Getting transfer data from {}", transferable);
                        return transferable.getTransferData(flvr);
                    } else {
                        LOG.debug("Ignoring transfer data from {}", transferable);
                    }
                } catch (Exception t) {
                    LOG.warn("Error during getting transfer data from {}",
                            transferable, t);
                }
            }
        }
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> dataFlavors = new ArrayList<DataFlavor>();
        // Starts as an empty array so toArray below gets a valid array even when the list of
        // members is empty.
        DataFlavor[] transferDataFlavors = new DataFlavor[0];

        for (MTransferable transferable : this.transferables) {
            transferDataFlavors = transferable.getTransferDataFlavors();

            // Image members are excluded as a whole, so none of their flavors appear even if a
            // non-image member offers no such flavor.
            boolean isNotImageFormat = !isImageFormat(transferable);

            for (DataFlavor flavor : transferDataFlavors) {
                if (isNotImageFormat) {
                    LOG.debug("Querying flavors from {}", transferable);
                    // Duplicates are dropped by DataFlavor.equals and the first occurrence keeps
                    // its place.
                    if (!dataFlavors.contains(flavor)) {
                        LOG.debug("Getting flavors from {}", transferable);
                        dataFlavors.add(flavor);
                    } else {
                        LOG.debug("Rejecting flavors from {}", transferable);
                    }
                } else {
                    LOG.debug("Ignoring flavors from {}", transferable);
                }
            }
        }
        // toArray stores the flavors in the given array when it has room for all of them,
        // otherwise it allocates a new array of the same type.
        return dataFlavors.toArray(transferDataFlavors);
    }

    private boolean isImageFormat(MTransferable transferable) {
        return transferable instanceof ImageTransferable;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flvr) {
        // Image members are counted here too, so the answer covers every flavor any member
        // supports.
        for (MTransferable t : this.transferables) {
            if (t.isDataFlavorSupported(flvr)) {
                return true;
            }
        }
        return false;
    }
}
