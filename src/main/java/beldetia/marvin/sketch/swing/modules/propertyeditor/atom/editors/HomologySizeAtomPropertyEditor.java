/*
 * Lets the user edit an atom's homology size property as a space-separated string of the tokens
 * LO, MID and HI, using three checkboxes. getEditorComponent reads the incoming value into the
 * checkbox states, getCellEditorValue builds the string back from the checked boxes, and
 * getUserFriendlyValue turns a stored string into the checkbox labels for the table cell. The
 * checkboxes and their panel are created lazily and then reused for every edit and every render.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors;

import beldetia.marvin.sketch.swing.modules.propertyeditor.editors.AbstractPropertyEditor;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Editor means selections of three checkboxes: low size, middle size, high size.
 * 
 */
public class HomologySizeAtomPropertyEditor extends AbstractPropertyEditor{
	
	private static final long serialVersionUID = -4505689292807208645L;
	private static final String LOW = "LO";
	private static final String MIDDLE = "MID";
	private static final String HIGH = "HI";
	private JCheckBox lowCheck = null;
	private JCheckBox middleCheck = null;
	private JCheckBox highCheck = null;
	private JPanel editorPanel = null;
	
	/** {@inheritDoc} */
	@Override
	protected Component getEditorComponent(Object value) {
		// A null value becomes an empty string, so all three boxes come out unchecked.
		String data = value==null ? "" : value.toString();
		// Tokens are found by substring search, so "LO HI" checks Low and High and leaves Middle
		// unchecked.
		getLowCheck().setSelected(data.contains(LOW));
		getMiddleCheck().setSelected(data.contains(MIDDLE));
		getHighCheck().setSelected(data.contains(HIGH));
		return getEditorPanel();
	}
	
	/**
	 * Contains the labeled checkboxes.
	 * @return the editor panel.
	 */
	private JPanel getEditorPanel(){
		// The panel is built only on first use, so each checkbox is added to it just once.
		if (editorPanel==null){
			editorPanel = new JPanel();
			editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
			editorPanel.add(getLowCheck());
			editorPanel.add(getMiddleCheck());
			editorPanel.add(getHighCheck());
			// Non-opaque, so the table cell's own background shows behind the boxes.
			editorPanel.setOpaque(false);
		}
		return editorPanel;
	}

	private JCheckBox getLowCheck() {
		if (lowCheck==null){
			lowCheck = new JCheckBox("Low (C1-6)");
			lowCheck.setOpaque(false);
		}
		return lowCheck;
	}

	private JCheckBox getMiddleCheck() {
		if (middleCheck==null){
			middleCheck = new JCheckBox("Middle (C7-10)");
			middleCheck.setOpaque(false);
		}
		return middleCheck;
	}

	private JCheckBox getHighCheck() {
		if (highCheck==null){
			highCheck = new JCheckBox("High (C11-)");
			highCheck.setOpaque(false);
		}
		return highCheck;
	}

	/** {@inheritDoc} */
	@Override
	public Object getCellEditorValue() {
		// With no box checked the stored value is null rather than an empty string, and
		// getUserFriendlyValue then shows "Not specified".
		if (!(getLowCheck().isSelected() || getMiddleCheck().isSelected() || getHighCheck().isSelected())){
			value = null;
		} else {
			// Tokens are written in the fixed order LO, MID, HI with single spaces, so checking
			// Low and High gives "LO HI", which getEditorComponent reads back into the same boxes.
			StringBuilder buffer = new StringBuilder();
			if (getLowCheck().isSelected()){
				buffer.append(LOW);
			}
			if (getMiddleCheck().isSelected()){
				if (buffer.length()>0) buffer.append(" ");
				buffer.append(MIDDLE);
			}
			if (getHighCheck().isSelected()){
				if (buffer.length()>0) buffer.append(" ");
				buffer.append(HIGH);
			}
			// Stores the result in the inherited value field, which the base editor also uses when
			// it re-renders the row after a cancel.
			value = buffer.toString();
		}
		return value;
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getUserFriendlyValue(Object value) {
		// The display text joins the checkbox labels with commas, so "LO MID" is shown as "Low
		// (C1-6), Middle (C7-10)".
		String data = value==null ? "" : value.toString();
		StringBuilder buffer = new StringBuilder();
		if (data.contains(LOW)){
			buffer.append(getLowCheck().getText());
		}
		if (data.contains(MIDDLE)){
			if (buffer.length()>0) buffer.append(", ");
			buffer.append(getMiddleCheck().getText());
		}
		if (data.contains(HIGH)){
			if (buffer.length()>0) buffer.append(", ");
			buffer.append(getHighCheck().getText());
		}
		if (buffer.length()==0){
			buffer.append("Not specified");
		}
		return buffer.toString();
	}

}
