package beldetia.marvin.view.swing.modules;

import javax.swing.JEditorPane;

/**
 * Editor pane of a text cell. Its HTML text is shown in the font and colour set on the component,
 * like the plain text areas of the other cells.
 */
public class MEditorPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public MEditorPane() {
		// Without this property, the HTML is drawn in the stylesheet's fonts and colours and
		// ignores setFont and setForeground.
		putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
	}
}
