/*
 * Detaches a menu item from its action once the menu holding it goes away. The constructor climbs
 * from the given container through popups, their invoking menus and parent components. Reaching a
 * menu bar records the top menu and listens for its removal from the bar or from the given
 * container's parent. Otherwise the walk stops and the listener watches the topmost popup found,
 * cleaning up when it closes. Either path calls the item's removeFromAction and then unregisters.
 */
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

class ActionMenuItemCleanUp implements PopupMenuListener, ContainerListener {
	private JPopupMenu       topPopup = null;
	private JMenu            topMenu = null;
	private Container       menuBar = null;
	private Container       menuParent = null;
	private MActionComponent menuItem;
    
	public ActionMenuItemCleanUp(Container menu, MActionComponent menuItem) {
        this.menuItem = menuItem;
        
		Component component = menu;
		Component parent = null;
		
		// For a popup inside a submenu of a bar menu, the walk goes popup, submenu, the top menu's
		// popup, the top menu, then the bar, leaving parent set to the top menu.
		while(component != null) {
			if(component instanceof JPopupMenu) {
				topPopup = (JPopupMenu)component;
				component = topPopup.getInvoker();
				if(component instanceof JMenu) {
					parent = component;
				}
			} else if(component instanceof JMenu) {
				parent = component;
				topPopup = ((JMenu)parent).getPopupMenu();
				component = component.getParent();
			} else if(component instanceof JMenuBar) {
				menuBar = (JMenuBar)component;
				// parent holds the last JMenu passed, the one sitting directly on the bar.
				topMenu = (JMenu)parent;

				if((menuParent = menu.getParent()) != null) {
					menuParent.addContainerListener(this);
				}
				
                menuBar.addContainerListener(this);
				return;
			}
            else 
                component = null;
		}
		
        // Reached when the chain ends in something other than a menu bar, such as a popup with no
        // invoker.
        topPopup.addPopupMenuListener(this);
	} 
	
    /**
     *  ContainerListener implementation
     */
    public void componentAdded(ContainerEvent ev) {
    }
    /**
     *  ContainerListener implementation
     */
	public void componentRemoved(ContainerEvent ev) {
		// Only removal of the recorded top menu triggers cleanup; other children are ignored.
		if(ev.getChild() == topMenu) {
			cleanup();
			
			if(menuParent != null) {
				menuParent.removeContainerListener(this);
            }
            
			if(menuBar != null) {
				menuBar.removeContainerListener(this);
            }
		}
	}

    /**
     *  PopupMenuListener implementation
     */
	public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
    }
    /**
     *  PopupMenuListener implementation
     */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
		cleanup();
		// The listener is removed after the first close, so cleanup runs once per registration.
		topPopup.removePopupMenuListener( this );
	}
    /**
     *  PopupMenuListener implementation
     */
	public void popupMenuCanceled(PopupMenuEvent ev) {
    }

	private void cleanup() {
		menuItem.removeFromAction();
	}
}
