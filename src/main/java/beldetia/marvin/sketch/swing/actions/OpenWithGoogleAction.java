package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.search.GoogleSearch;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * <outclass>Opens a <i>Google</i> search associated with the current sketch.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */

public class OpenWithGoogleAction extends AbstractExternalSearchAction {
	
    /**
     * Unbound form; the Google search is created now and the panel is supplied later.
     */
    public OpenWithGoogleAction() {
        super(new GoogleSearch());
    }
    
    /**
     * Binds a Google search to the given panel, with its own search instance.
     */
    public OpenWithGoogleAction(SketchPanel panel) {
        super(new GoogleSearch(), panel);
    }
}
