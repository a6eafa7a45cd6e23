/*
 * A button that opens its own popup menu just below itself on each press, and always shows a small
 * arrow after its icon. Items and separators are appended to the one menu built in the
 * constructor, so anything added later appears the next time the menu opens.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup button class
 */
public class PopupButton extends JButton {
	private static final long serialVersionUID = 1L;
	
	private JPopupMenu popup;
	
	public PopupButton(String text, Icon icon) {
		super(text);
		setIcon(icon);
		// Text sits left of the icon, so the arrow drawn after the icon ends up at the far right.
		setHorizontalTextPosition(JButton.LEFT);
		popup = new JPopupMenu();
		addActionListener(new TriggerHandler());
	}

	public PopupButton(Icon icon) {
		this(null, icon);
	}

	public PopupButton(String text) {
		// The cast selects the (String, Icon) constructor; with a null icon, only the arrow is
		// shown.
		this(text, (Icon) null);
	}

	public PopupButton() {
		this(null, (Icon) null);
	}

	public void setIcon(Icon defaultIcon) {
		// The arrow is always shown after the given icon.
		super.setIcon(
				defaultIcon != null ? new CompoundIcon(defaultIcon, new ArrowIcon()) : new ArrowIcon());
	}
	
	public void addPopupItem(JMenuItem item) {
		getPopupMenu().add(item);
	}
	
	public void addPopupSeparator() {
		getPopupMenu().addSeparator();
	}
	
	public JPopupMenu getPopupMenu() {
		return popup;
	}

	private class TriggerHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Coordinates are relative to the button, so y = getHeight() puts the menu's top edge
			// at the button's bottom edge.
			popup.show(PopupButton.this, 0, getHeight());
		}
	}

}
