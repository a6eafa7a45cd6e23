/*
 * Expands a DynamicMenuProvider into menu entries each time a menu or popup is filled. Every fill
 * asks the provider for its current actions. It reuses the controller cached for an action still
 * present, creates one for a new action, and disposes controllers whose actions dropped out.
 * Nothing is added to a menu bar, and isDynamic reports the provider's enabled state.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.MenuItemController;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

class DynamicMenuItem implements MenuItemController {
    private ItemFactory factory;
    private DynamicMenuProvider provider;
    /**
     * Weak keys let an action no longer referenced elsewhere lose its entry. Null actions are
     * never stored, so their separators are rebuilt on every fill.
     */
    private Map<Action,MenuItemController> cachedControllers;
    
    public DynamicMenuItem(DynamicMenuProvider provider,
            ItemFactory factory) {
        this.provider = provider;
        this.factory = factory;
        cachedControllers = new WeakHashMap<Action,MenuItemController>();
    }

    public void fill(JMenu menu) {
        MenuItemController[] controllers = getControllers();
        for (int i = 0; i < controllers.length; i++) {
            controllers[i].fill(menu);
        }        
    }
    
    private MenuItemController[] getControllers() {
        Action[] components = provider.getMenuItems();
        MenuItemController[] result = new MenuItemController[components.length];
        
        for (int i = 0; i < result.length; i++) {
            // Removing rather than just looking up takes a reused controller out of the cache, so
            // the dispose in setCachedControllers reaches only controllers whose actions
            // disappeared; e.g. old items A,B and new items B,C reuse B, create C and dispose A.
            MenuItemController controller = 
                cachedControllers.remove(components[i]);
            
            if (controller == null) {
                controller = factory.createDynamicChildController(provider, 
                        components[i]);
            }
            
            result[i] = controller;
        }
        
        setCachedControllers(components, result);
        return result;
    }

    private void setCachedControllers(Action[] components, 
            MenuItemController[] result) {
        disposeCachedControllers();
                
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                cachedControllers.put(components[i], result[i]);
            }
        }
    }
    
    private void disposeCachedControllers() {
        for (MenuItemController controller: cachedControllers.values()) {
            if (controller != null) {
                controller.dispose();
            }
        }
        
        cachedControllers.clear();
    }

    public void fill(JMenuBar menuBar) {
        // not allowed
    }

    public void fill(JPopupMenu popup) {
        MenuItemController[] controllers = getControllers();
        for (MenuItemController controller: controllers) {
            controller.fill(popup);      
        }        
    }

    public void updateUI() {
        for (ItemController controller: cachedControllers.values()) {
            controller.updateUI();
        }        
    }
    
    public void dispose() {
        disposeCachedControllers();
    }

    public boolean isDynamic() {
        return ((Action)provider).isEnabled();
    }
}
