package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The class removes the ActionRadioButtonMenuItems from its ToggleButtonAction
 * when the top parent menu of the ActionRadioButtonMenuItems becomes invisible,
 * or when the top parent menu is removed from its JMenuBar or
 * when the menu itself is removed from its parent container.
 */
class ToggleButtonActionGroupCleanUp implements PopupMenuListener, ContainerListener {

	private JPopupMenu topPopup = null;
	private JMenu topMenu = null;
	private Container menuParent = null;
	private Container menuBar = null;
	private ActionRadioButtonMenuItem[] menuItems;


	public ToggleButtonActionGroupCleanUp(JMenu menu, ActionRadioButtonMenuItem[] mis) {
		menuItems = mis;
		Component p = menu;
		JMenu parent = null;
		// This walks up from the menu through popups and their invoking menus. It stops at a menu
		// bar, or at the first component that is neither a popup nor a menu.
		while (p != null) {
		    if (p instanceof JPopupMenu) {
		 	    topPopup = (JPopupMenu)p;
	            p = topPopup.getInvoker();
		 	    if (p instanceof JMenu) {
			 	    parent = (JMenu)p;
				}
			} else if (p instanceof JMenu) {
				parent  = (JMenu)p;
				topPopup = parent.getPopupMenu();
				p = p.getParent();
			} else if (p instanceof JMenuBar) {
				// Within a menu bar, cleanup is tied to removal of the outermost menu, not to a
				// popup closing.
				menuBar = (JMenuBar)p;
				topMenu = parent;
				if ((menuParent = menu.getParent()) != null) {
					menuParent.addContainerListener(this);
				}
				menuBar.addContainerListener(this);
				return;
			} else {
				p = null;
			}
		}
		// not in a menu bar: clean up when the top popup closes
		topPopup.addPopupMenuListener(this);
	}


	public void componentAdded(ContainerEvent ev) {}

	/**
	 * Either the menu's own parent or the menu bar can report the removal. Only the removal of the
	 * top menu matters.
	 */
	public void componentRemoved(ContainerEvent ev) {
		if (ev.getChild() == topMenu) {
			cleanup();
			if (menuParent != null) {
				menuParent.removeContainerListener(this);
			}
			if (menuBar != null) {
				menuBar.removeContainerListener(this);
			}
		}
	}


	public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
	}

	/**
	 * Cleanup is done once, when the popup is first hidden, and the listener then removes itself.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
		cleanup();
		topPopup.removePopupMenuListener(this);
	}
	
	public void popupMenuCanceled(PopupMenuEvent ev) {
	}

	private void cleanup() {
		for (int i = 0; i < menuItems.length; ++i) {
			menuItems[i].removeFromAction();
		}
	}
}
