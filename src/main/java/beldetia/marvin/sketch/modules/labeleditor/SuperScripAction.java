package beldetia.marvin.sketch.modules.labeleditor;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Sets or clears the superscript style of the edited label, following the state of the tool bar's
 * superscript button; setting it clears the subscript style and button.
 */
class SuperScripAction extends StyledEditorKit.StyledTextAction {

	private static final long serialVersionUID = 1L;

	private final LabelEditorToolBar toolBar;

	SuperScripAction(LabelEditorToolBar toolBar) {
		super("Superscript");
		this.toolBar = toolBar;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JEditorPane editor = getEditor(e);
		if (editor == null) {
			return;
		}
		// The style follows the button's state, not the current style of the text.
		boolean on = toolBar.getSuperscriptButton().isSelected();
		SimpleAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setSuperscript(attr, on);
		if (on) {
			// Superscript and subscript exclude each other, so both the attribute and the other
			// button are cleared.
			StyleConstants.setSubscript(attr, false);
			toolBar.getSubscriptButton().setSelected(false);
		}
		// False merges with the existing attributes, so bold and italic stay.
		setCharacterAttributes(editor, attr, false);
	}
}
