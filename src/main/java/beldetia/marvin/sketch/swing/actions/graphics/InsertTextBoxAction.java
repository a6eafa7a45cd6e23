/*
 * Sketch-mode action for text boxes: it creates a TextBoxSM from the canvas painter's paint
 * settings and transformations and is selected while that tool class is current.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.TextBoxSM;

public class InsertTextBoxAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = -7768163083807208434L;

	public InsertTextBoxAction() {
		super();
	}

	public InsertTextBoxAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new TextBoxSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}
