package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RectangleSelectSM;

/**
 *  <outclass>Switches to the <i>Rectangle Select</i> editing mode.</outclass>
 *  <p>
 *  You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
public class RectangleSelectModeAction extends AbstractSketchModeAction {
	 private static final long serialVersionUID = 4699897834839614546L;
	
	public RectangleSelectModeAction() {	
		super();
	} 
    public RectangleSelectModeAction(SketchPanel panel) {
        super(panel);
    }
	@Override
	protected EditorTool createSketchMode() {
		// A fresh rectangle-select tool is created per request, tied to the current editor and
		// panel.
		return new RectangleSelectSM(getEditor(), getPanel());
	}
}
