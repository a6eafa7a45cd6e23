package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.search.PubChemSearch;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * <outclass>Opens an HTML page of <i>PubChem</i> associated with the
 * current sketch.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
public class OpenWithPubChemAction extends AbstractExternalSearchAction {
    private static final long serialVersionUID = -3340314828301864129L;
    
    /**
     * Binds a PubChem search to the given panel; each action owns a fresh search instance.
     */
    public OpenWithPubChemAction(SketchPanel panel) {
        super(new PubChemSearch(), panel);
    }
    
    /**
     * Unbound form; the PubChem search is created now and the panel is supplied later.
     */
    public OpenWithPubChemAction() {
        super(new PubChemSearch());
    }
}
