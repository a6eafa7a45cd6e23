package beldetia.marvin.view.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that accepts only the digits of a whole number.
 */
public class WholeNumberField extends JTextField {

	private static final long serialVersionUID = 1L;

	/**
	 * @param value the initial value
	 * @param columns the width of the field in characters
	 * @param unused an argument of the callers that the field does not use
	 */
	public WholeNumberField(int value, int columns, int unused) {
		super(columns);
		// Every insertion, whether typed, pasted or set, passes this check.
		setDocument(new PlainDocument() {
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offs, String str, AttributeSet a)
					throws BadLocationException {
				if (str != null) {
					for (int i = 0; i < str.length(); i++) {
						// One non-digit rejects the whole insertion with a beep: pasting "12a"
						// inserts nothing, and a minus sign can never be typed.
						if (!Character.isDigit(str.charAt(i))) {
							getToolkit().beep();
							return;
						}
					}
				}
				super.insertString(offs, str, a);
			}
		});
		// Set after setDocument, since installing the new document would drop any text set before
		// it.
		setText(String.valueOf(value));
	}

	/**
	 * Returns the number typed, 0 if the field is empty or holds too many digits.
	 */
	public int getValue() {
		try {
			// An empty field, or one over Integer.MAX_VALUE such as "3000000000", gives 0.
			return Integer.parseInt(getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
