/*
 * Same as DefaultTransferable but uses the drag-and-drop transferables that Transferables
 * supplies.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.Transferables;

//DND
public class DndTransferable extends DefaultTransferable {

    public DndTransferable() {
        super();

        // Overwrites the default list the superclass constructor just set.
        this.transferables = Transferables.getInstance().getDndTransferables();
    }
}
