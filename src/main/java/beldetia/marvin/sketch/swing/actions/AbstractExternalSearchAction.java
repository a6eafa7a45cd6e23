/*
 * Runs an external search engine on the panel's molecule. actionPerformed wraps the molecule and
 * panel in a SearchContext and opens the engine. A missing or empty molecule is reported in a
 * message dialog, and an IOException in an error dialog owned by the panel's window; both messages
 * include the engine's name.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.search.AbstractExternalSearch;
import beldetia.marvin.sketch.search.SearchContext;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.ExceptionDialog;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

abstract class AbstractExternalSearchAction extends AbstractSketchAction {

    private final AbstractExternalSearch searchEngine;

    AbstractExternalSearchAction(AbstractExternalSearch searchEngine) {
        this.searchEngine = searchEngine;
    }

    AbstractExternalSearchAction(AbstractExternalSearch searchEngine, SketchPanel panel) {
        super(panel);
        this.searchEngine = searchEngine;
    }

    void showEmptyMoleculeMessage() {
        JOptionPane.showMessageDialog(getPanel(),
                String.format("Can not search an empty molecule in %s.", searchEngine.getName()));
    }

    void showErrorWhileOpeningMessage(final Exception e) {
        ExceptionDialog.showErrorDialog(
                SwingUtilities.getWindowAncestor(getPanel()),
                String.format("Search in %s", searchEngine.getName()), e);
    }

    /**
     * Declared final, so subclasses pick the engine only through the constructor; exceptions other
     * than the two caught here propagate to the caller.
     */
    public final void actionPerformed(ActionEvent e) {
        try {
            searchEngine.open(new SearchContext(getMolecule(), getPanel()));
        } catch (MoleculeNullOrEmptyException ex) {
            showEmptyMoleculeMessage();
        } catch (IOException ex) {
            showErrorWhileOpeningMessage(ex);
        }
    }
}
