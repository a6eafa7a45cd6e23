package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.search.ChemicalizeSearch;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * <outclass>Opens an HTML page of <i>Chemicalize</i> associated with the
 * current sketch.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see ChemicalizeSearch
 */
public class OpenWithChemicalizeAction extends AbstractExternalSearchAction {
    private static final long serialVersionUID = 5153352596446915314L;
    
    /**
     * Binds a Chemicalize search to the given panel; each action owns a fresh search instance.
     */
    public OpenWithChemicalizeAction(SketchPanel panel) {
        super(new ChemicalizeSearch(), panel);
    }
    
    /**
     * Unbound form; the Chemicalize search is created now and the panel is supplied later.
     */
    public OpenWithChemicalizeAction() {
        super(new ChemicalizeSearch());
    }
}
