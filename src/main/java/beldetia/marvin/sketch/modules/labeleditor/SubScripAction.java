package beldetia.marvin.sketch.modules.labeleditor;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Sets or clears the subscript style of the edited label, following the state of the tool bar's
 * subscript button; setting it clears the superscript style and button.
 */
class SubScripAction extends StyledEditorKit.StyledTextAction {

	private static final long serialVersionUID = 1L;

	private final LabelEditorToolBar toolBar;

	SubScripAction(LabelEditorToolBar toolBar) {
		super("Subscript");
		this.toolBar = toolBar;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JEditorPane editor = getEditor(e);
		if (editor == null) {
			return;
		}
		// The style follows the button's state, not the current style of the text.
		boolean on = toolBar.getSubscriptButton().isSelected();
		SimpleAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setSubscript(attr, on);
		if (on) {
			// Subscript and superscript exclude each other, so both the attribute and the other
			// button are cleared.
			StyleConstants.setSuperscript(attr, false);
			toolBar.getSuperscriptButton().setSelected(false);
		}
		// False merges with the existing attributes, so bold and italic stay.
		setCharacterAttributes(editor, attr, false);
	}
}
