package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.search.ReaxysSearch;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * <outclass>Opens an HTML page of <i>Reaxys</i> associated with the
 * current sketch.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
public class OpenWithReaxysAction extends AbstractExternalSearchAction {
    private static final long serialVersionUID = 2057213725427878236L;
    
    /**
     * Binds a Reaxys search to the given panel; each action owns a fresh search instance.
     */
    public OpenWithReaxysAction(SketchPanel panel) {
        super(new ReaxysSearch(), panel);
    }
    
    /**
     * Unbound form; the Reaxys search is created now and the panel is supplied later.
     */
    public OpenWithReaxysAction() {
        super(new ReaxysSearch());
    }
}
