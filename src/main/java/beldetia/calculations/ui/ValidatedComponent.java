/*
 * Base for input components that say whether their content is valid; PROPERTY_KEY_VALID names the
 * change event.
 */
package beldetia.calculations.ui;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public abstract class ValidatedComponent extends JComponent {

	public static final String PROPERTY_KEY_VALID = "valid";
	
	public abstract boolean isValidContent();
}
