package beldetia.marvin.uif.util.swing;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Toggle button with a drop-down arrow after its icon. A press on the arrow shows the drop-down
 * menu below the button instead of toggling it. The menu is the one given to the constructor, or
 * the client property "dropDownMenu" when that is set.
 */
public class DropDownToggleButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	public static final String DROP_DOWN_MENU_KEY = "dropDownMenu";

	private static final Icon ARROW = new ArrowIcon();

	private JPopupMenu popupMenu;

	public DropDownToggleButton(Icon icon, JPopupMenu popupMenu) {
		super(icon);
		this.popupMenu = popupMenu;
	}

	public JPopupMenu getPopupMenu() {
		// The client property wins over the field, even after setPopupMenu.
		Object menu = getClientProperty(DROP_DOWN_MENU_KEY);
		return menu instanceof JPopupMenu ? (JPopupMenu) menu : popupMenu;
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	/**
	 * The arrow is always shown, after the given icon or alone.
	 */
	@Override
	public void setIcon(Icon icon) {
		// super(icon) in the constructor also ends up here, so the constructor's icon gets the
		// arrow too.
		super.setIcon(icon != null ? new CompoundIcon(icon, ARROW) : ARROW);
	}

	/**
	 * The arrow part is the right end of the button, the arrow's width and the right inset.
	 */
	private boolean isOnArrow(MouseEvent e) {
		// The extra 2 pixels widen the hit area to the left of the arrow: a 60-wide button with a
		// 7-wide arrow and a right inset of 4 takes x >= 47 as the arrow.
		return e.getX() >= getWidth() - ARROW.getIconWidth() - getInsets().right - 2;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		JPopupMenu menu = getPopupMenu();
		if (menu != null && isEnabled() && isOnArrow(e)) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				menu.show(this, 0, getHeight());
			}
			// the arrow never toggles the button
			if (e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
				return;
			}
		}
		super.processMouseEvent(e);
	}
}
