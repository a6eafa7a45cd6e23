package beldetia.marvin.sketch.search;

import beldetia.formats.MolExporter;
import beldetia.marvin.sketch.swing.actions.MoleculeNullOrEmptyException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Holds the molecule to search and the UI component the search was started from.
 */
public class SearchContext {

    /**
     * Molecule to search
     */
    protected Molecule molecule;

    private Component parent;

    public SearchContext(Molecule molecule, Component parent) {
        this.parent = parent;
        this.molecule = molecule;
    }

    public final Molecule getMolecule() {
        return molecule;
    }

    public Component getParent() {
        return parent;
    }

    public Dialog getParentDialog() {
        Window owner = SwingUtilities.getWindowAncestor(this.parent);
        // Returns null when the nearest window is not a Dialog or when parent is not inside any
        // window.
        return owner instanceof Dialog ? (Dialog) owner : null;
    }

    public Frame getParentFrame() {
        Window owner = SwingUtilities.getWindowAncestor(this.parent);
        // This is null whenever getParentDialog is non-null, so a dialog built here then has no
        // owner frame.
        return owner instanceof Frame ? (Frame) owner : null;
    }

    /**
     * Checks if molecule is not null and nor empty.
     *
     * @throws MoleculeNullOrEmptyException if molecule is null or empty
     */
    public void requireMoleculeNonNullOrEmpty() throws MoleculeNullOrEmptyException {
        // null is checked first so isEmpty is never called on a null molecule.
        if (this.molecule == null || this.molecule.isEmpty()) {
            throw new MoleculeNullOrEmptyException();
        }
    }

    /**
     * Exports molecule to String format.
     *
     * @param format Format
     * @return molecule String
     * @throws IOException
     */
    protected final String getMoleculeString(String format) throws IOException {
        // format is a MolExporter format name such as "smiles" or "mol".
        return MolExporter.exportToFormat(this.molecule, format);
    }

}
