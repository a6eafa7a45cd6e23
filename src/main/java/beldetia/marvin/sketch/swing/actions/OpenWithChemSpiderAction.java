package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.search.ChemSpiderSearch;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * <outclass>Opens an HTML page of <i>ChemSpider</i> associated with the
 * current sketch.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
public class OpenWithChemSpiderAction extends AbstractExternalSearchAction {
    private static final long serialVersionUID = -1659688537911061039L;
    
    /**
     * Binds a ChemSpider search to the given panel; each action owns a fresh search instance.
     */
    public OpenWithChemSpiderAction(SketchPanel panel) {
        super(new ChemSpiderSearch(), panel);
    }
    
    /**
     * Unbound form; the ChemSpider search is created now and the panel is supplied later.
     */
    public OpenWithChemSpiderAction() {
        super(new ChemSpiderSearch());
    }
}
