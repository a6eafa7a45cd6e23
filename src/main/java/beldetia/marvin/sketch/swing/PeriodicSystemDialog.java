package beldetia.marvin.sketch.swing;

import beldetia.struc.Molecule;

import java.awt.event.HierarchyListener;
import java.awt.event.WindowListener;

/**
 * The periodic system window of the sketch panel.
 */
public interface PeriodicSystemDialog {

    void open();

    void close();

    /**
     * Callers check this before opening or closing the window again.
     */
    boolean isVisible();

    /** Releases every pressed element button. */
    void releaseAll();

    /** Shows the molecule (the piece in hand) as the current selection of the table. */
    void setMolecule(Molecule mol);

    /**
     * Listeners let the sketch panel follow the window's showing, hiding and closing.
     */
    void addHierarchyListener(HierarchyListener l);

    void addWindowListener(WindowListener l);
}
