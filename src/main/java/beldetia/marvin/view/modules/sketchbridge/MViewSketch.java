package beldetia.marvin.view.modules.sketchbridge;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Bridges a ViewPanel with sketcher windows that edit its cells.
 */
public class MViewSketch {

    private ViewPanel viewPanel = null;

    /**
     * Stores the index-sketcher pairs. Indexes identify opened sketcher
     * windows.
     */
    private HashMap<Integer, MSketchPane> sketchers = null;

    /**
     * Constructor of MViewSketch.
     * @param panel the ViewPanel that the bridge bridges.
     */
    public MViewSketch(ViewPanel panel) {
        this.viewPanel = panel;
        sketchers = new HashMap<Integer, MSketchPane>();
    }

    /**
     * Closes the sketch window if opened with given index.
     * @param indexInView the index of the sketch window to close.
     */
    public synchronized void close(final int indexInView) {
        // Unknown or already closed indexes are ignored, so closing twice (window close, then
        // editingFinished) does nothing the second time.
        final MSketchPane pane = sketchers.get(indexInView);
        if (pane == null) {
            return;
        }
        pane.setVisible(false);
        pane.exit();
        // The dialog is found through the molecule panel's window ancestor, so it is disposed
        // together with the pane.
        Window frame = SwingUtilities.getWindowAncestor(pane.getMolPanel());
        if (frame != null) {
            frame.dispose();
        }
        // After removal isOpened reports false and show() will build a new sketcher for this
        // index.
        sketchers.remove(indexInView);
        // The cell canvas, disabled while its sketcher is open, is enabled again if it still
        // exists.
        if (viewPanel.getCanvas(indexInView) != null)
            viewPanel.getCanvas(indexInView).setEnabled(true);
            
        // Two events: the first names the closed index, the second carries the closed pane as old
        // value and null as new value.
        viewPanel.firePropertyChangeEvent("windowClosing", null, "sketchInView" + indexInView);
        viewPanel.firePropertyChangeEvent("sketchInView", pane, null);
    }

    /**
     * Closes all opened sketch windows.
     */
    public synchronized void closeAllSketcher() {
        // iterate over a copy, since close() removes entries from the map
        for (Integer key : new ArrayList<Integer>(sketchers.keySet())) {
            // Each call removes its own entry, which is why the loop runs over a copy of the keys.
            close(key);
        }
    }

    /**
     * Checks whether the sketcher is opened or not with the given index.
     * @param indexInView the index of the sketch window.
     * @return true if the sketch window with the given index is opened,
     * otherwise false.
     */
    public synchronized boolean isOpened(int indexInView) {
        return sketchers.get(indexInView) != null;
    }

    /**
     * Starts or stops the opened sketchers.
     * @param stopped  true to stop, false to start.
     */
    public synchronized void startStopSketchers(boolean stopped) {
        // Passes the same flag to the molecule panel of every open sketcher.
        for (Integer key : sketchers.keySet()) {
            sketchers.get(key).getMolPanel().startstop(stopped);
        }
    }

    /**
     * Shows the sketcher window with the given index.
     * @param indexInView the index of the sketch window to display.
     */
    public synchronized void show(final int indexInView) {
        // A sketcher already open for this index is brought to front instead of opening a second
        // one.
        if (sketchers.get(indexInView) != null) {
            sketchers.get(indexInView).setVisible(true);
            sketchers.get(indexInView).requestFocus();
            return;
        }

        if (viewPanel.isAnimated(indexInView)) {
            // The argument is -indexInView - 1, so index 0 gives -1 and index 2 gives -3; it is
            // never 0 or positive.
            viewPanel.animate(-indexInView - 1);
        }
        viewPanel.getViewHandler().addCellEditorToColumn(indexInView);
        // The cell cannot be used in the view while its sketcher is open; close() enables it
        // again.
        viewPanel.getCanvas(indexInView).setEnabled(false);
        final MSketchPane pane = new MSketchPane(viewPanel.getUserSettings(), true, viewPanel);

        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(viewPanel));
        //Set Preferred size.
        setLastSketchSize(dialog);
        // Closing from the window frame goes through close(), so the map entry, the canvas state
        // and the events are handled the same way.
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                close(indexInView);
            }
        });
        dialog.setTitle("MarvinSketch");
        dialog.add(pane);
        dialog.pack();

        //Set the provider to the sketcher.
        pane.getMolPanel().setMoleculeProvider(new ViewSketchBridgeMoleculeProvider(this, indexInView));

        dialog.setVisible(true);
        
        // Saves the opened sketcher with its index.
        sketchers.put(indexInView, pane);
        
        viewPanel.firePropertyChangeEvent("windowOpened", null, "sketchInView" + Integer.toString(indexInView));
        viewPanel.firePropertyChangeEvent("sketchInView", null, pane);
    }

    private void setLastSketchSize(JDialog dialog) {
        Dimension lastSketchFrameSize = viewPanel.getUserSettings().getLastSketchFrameSize();

        // Only a stored size with both sides positive is applied; otherwise pack() sizes the
        // dialog from its content.
        if (lastSketchFrameSize.width > 0 && lastSketchFrameSize.height > 0) {
            dialog.setPreferredSize(lastSketchFrameSize);
        }
    }

    /**
     * Provides a molecule for a sketcher from the document with the given
     * index that is stored in the ViewPanel.
     * @param indexInView the index of the document.
     * @return the first molecule in the document with the given index.
     */
    Molecule provideMolecule(int indexInView) {
        MDocument doc = viewPanel.getDocument(indexInView);
        // The sketcher gets a clone, so its edits reach the view only through setBackMolecule. An
        // empty cell yields a new empty molecule.
        doc = doc != null ? doc.cloneDocument() : new MDocument(new Molecule());
        Molecule[] molecules = doc.getPrimaryMolecules();
        // Null when the document has no primary molecules.
        return molecules != null && molecules.length > 0 ? molecules[0] : null;
    }

    /**
     * Sets back a molecule to the document with the given index.
     * @param indexInView the index of the document
     * @param mol the modified molecule to set back
     */
    void setBackMolecule(int indexInView, Molecule mol) {
        // A null molecule leaves the cell unchanged.
        if (null == mol) {
            return;
        }
        // The molecule's own document is kept when it has one; otherwise it is wrapped in a new
        // document.
        MDocument doc = mol.getDocument() != null ?
            mol.getDocument() : new MDocument(mol);
        viewPanel.setDocument(doc, indexInView);
    }
}
