/*
 * Keeps a ToolbarDockPane's toolbars, and optionally a root pane's menu bar, in step with the GUI
 * registry of a GUIModule. Setting a registry tears down listeners, toolbars and the menu bar. It
 * then rebuilds the toolbars from the registry's groups, sorted by anchor, row and index with rows
 * renumbered from zero per anchor, and reinstalls the menu bar and listeners. Registry events add
 * or remove single toolbars, and pane docking events write anchor, row, index and visibility back
 * into the registry group. Module property changes swap the registry or the floatable setting, and
 * registered ChangeListeners are told after registry swaps and docking changes.
 */
package beldetia.marvin.uif.aloe;

import beldetia.marvin.sketch.swing.ToolbarDockPane;
import beldetia.marvin.sketch.swing.ToolbarDockingEvent;
import beldetia.marvin.sketch.swing.ToolbarDockingListener;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Toolbar handler that is responsible for a pane.
 * 
 */
public class ToolbarDockHandler implements ToolbarDockingListener {
    private ToolbarDockPane pane;
    private JRootPane rootPane;
    /**
     * Set when the root pane is found showing a bar other than the one this handler installed;
     * while true, addMenuBar leaves the root pane alone, and only setRootPane clears it.
     */
    private boolean rootPaneChanged;
    /**
     * The menu bar last fetched from the module; null once removed, which makes removeMenuBarImpl
     * a no-op.
     */
    private JMenuBar menuBar;
    private GUIModule module;
    private GUIRegistry registry;
    /**
     * Held so that exactly this listener can be removed from the registry when the registry is
     * replaced.
     */
    private RegistryListener listener;
    private boolean handleMenubar;
    private PropertyChangeListener moduleListener;
    private EventListenerList listenerList;

    /**
     * Constructs a <code>ToolbarDockHandler</code>.
     * 
     * @param rootPane
     *        container to host the menubar
     * @param pane
     *        container to host the toolbars
     * @param module
     *        source of information to adjust the toolbars
     * @param handleMenuBar
     *        whether the menubar should also be handled
     */
    public ToolbarDockHandler(JRootPane rootPane,
                              ToolbarDockPane pane, GUIModule module, boolean handleMenuBar) {
        // Module and pane must be assigned before setRegistry, which reads both; setRootPane runs
        // last so that addMenuBar already sees a registry and can install the menu bar in the new
        // root pane.
        this.module = module;
        this.pane = pane;
        listenerList = new EventListenerList();
        moduleListener = new ModuleHandler(this, module);
        module.addPropertyChangeListener(moduleListener);
        this.handleMenubar = handleMenuBar;
        pane.setDraggingEnabled(module.isToolbarFloatable());
        setRegistry(module.getGUIRegistry());
        setRootPane(rootPane);
    }

    /**
     * Registers a <code>ChangeListener</code>.
     * 
     * @param l
     *        listener to register
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Unregisters a <code>ChangeListener</code>.
     * 
     * @param l
     *        listener to unregister
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Sets whether the menubar should be managed.
     * 
     * @param handleMenuBar
     *        whether the menubar should be managed
     */
    public void setHandleMenuBar(boolean handleMenuBar) {
        if (handleMenubar == handleMenuBar) {
            return;
        }
        // Removal runs under the old flag, since removeMenuBar does nothing while the flag is
        // false; the menu bar is then installed only if the new flag is true.
        removeMenuBar();
        handleMenubar = handleMenuBar;
        addMenuBar();
    }
    
    /**
     * Frees the underlying resources.
     */
    public void dispose() {
        // Only the module listener is detached here, so later module property changes no longer
        // reach this handler.
        module.removePropertyChangeListener(moduleListener);
    }

    /**
     * Notifies the listeners that the underlying toolbars were changed.
     */
    protected void fireChangeEvent() {
        // EventListenerList stores class/listener pairs, so the loop steps by two from the end and
        // notifies the most recently added listeners first; one ChangeEvent is created lazily and
        // shared, and none is created when no ChangeListener is registered.
        ChangeEvent event = null;
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }


    /**
     * Sets the container for the menus.
     * 
     * @param aRootPane
     *        The root pane of the main frame.
     */
    public void setRootPane(JRootPane aRootPane) {
        // Assigning the same pane again is ignored; otherwise the menu bar is taken from the old
        // pane first, and rootPaneChanged is reset so that the new pane may receive the menu bar.
        if (aRootPane == rootPane) {
            return;
        }
        if (rootPane != null) {
            removeMenuBar();
        }
        rootPane = aRootPane;
        rootPaneChanged = false;
        if (rootPane != null) {
            addMenuBar();
        }
    }

    /**
     * Updates the toolbars.
     * 
     * @param aRegistry
     *        The GUI registry.
     */
    private void setRegistry(GUIRegistry aRegistry) {
        if (registry == aRegistry) {
            return;
        }
        // The old registry's listener is detached before its toolbars and menu bar are torn down;
        // the replacements are wired in the reverse order, listeners last, and only when the new
        // registry is non-null.
        removeListeners();
        removeToolBars();
        removeMenuBar();
        registry = aRegistry;
        if (registry != null) {
            addToolBars();
            addMenuBar();
            addListeners();
        }
        // These two toolbars are requested from the module and then hidden in the pane after every
        // registry change, even when the new registry is null; the pane is revalidated to lay out
        // the result.
        module.getToolBar("LabelEditorToolBar");
        module.getToolBar("MTextEditorToolBar");
        pane.hideToolBar("LabelEditorToolBar");
        pane.hideToolBar("MTextEditorToolBar");
        pane.revalidate();
    }

    /**
     * Adds the listeners.
     */
    private void addListeners() {
        pane.addDockingListener(this);
        // The docking listener is always attached, but a registry listener is created only for a
        // non-null registry.
        if (registry != null) {
            listener = new RegistryHandler(this, registry);
            registry.addRegistryListener(listener);
        }
    }

    /**
     * Removes the listeners.
     */
    private void removeListeners() {
        pane.removeDockingListener(this);
        if (registry != null) {
            registry.removeRegistryListener(listener);
            listener = null;
        }
    }

    /**
     * Installs the menu items.
     */
    private void addMenuBar() {
        // The bar is fetched whenever a registry exists and menus are handled, but it is put into
        // the root pane only when there is a root pane, the module supplied a bar and no foreign
        // bar was detected earlier.
        if (registry != null && handleMenubar) {
            menuBar = module.getMenuBar();
            if (rootPane != null && menuBar != null && !rootPaneChanged) {
                rootPane.setJMenuBar(menuBar);
                rootPane.revalidate();
                rootPane.repaint();
            }
        }
    }

    /**
     * Removes the menu items.
     */
    private void removeMenuBar() {
        if (!handleMenubar) {
            return;
        }
        removeMenuBarImpl();
    }
    
    private void removeMenuBarImpl() {
        if (menuBar == null) {
            return;
        }
        JRootPane parent = null;
        // If the root pane no longer shows this handler's bar, the flag blocks later reinstalls
        // and the other bar is left in place; in both cases the field is cleared.
        if (rootPane != null && rootPane.getJMenuBar() == menuBar) {
            parent = rootPane;
        } else {
            rootPaneChanged = true;
        }
        if (parent != null && parent.getJMenuBar() == menuBar) {
            parent.setJMenuBar(null);
            parent.revalidate();
            parent.repaint();
        }
        menuBar = null;
    }

    /**
     * Removes the current toolbars.
     */
    private void removeToolBars() {
        pane.removeToolBars();
    }

    /**
     * Adds toolbars to the pane for the current registry.
     */
    private void addToolBars() {
        // Groups are collected in the module's ID order, sorted, and given compact row numbers
        // before being added to the pane.
        List<ToolBarGroup> toolbars = new ArrayList<ToolBarGroup>();
        for (String id : module.getToolBarIDs()) {
            toolbars.add(module.getGUIRegistry().getToolBar(id));
        }
        Collections.sort(toolbars, new ToolBarComparator());
        normalizeToolbars(toolbars);
        for (ToolBarGroup toolBarGroup : toolbars) {
            addToolBar(toolBarGroup.getID());
        }
    }
    
    /**
     * Normalizes the toolbar coordinates for usage by the framework.
     */
    private void normalizeToolbars(List<ToolBarGroup> toolbars) {
        // Starting from "dummy" makes the first group normally take the else branch at row zero.
        // Example after sorting: north rows 2, 2, 5 and south row 3 become north 0, 0, 1 and south
        // 0, since the row only advances when the original row grows within one anchor. The new
        // rows are written into the registry's group objects.
        String lastAnchor = "dummy";
        int lastRow = -1;
        int currentRow = -1;
        for (ToolBarGroup item : toolbars) {
            if (Utils.equals(lastAnchor, item.getAnchor())) {
                if (item.getRow() > lastRow) {
                    lastRow = item.getRow();
                    currentRow++;
                }
                item.setRow(currentRow);
            } else {
                lastAnchor = item.getAnchor();
                lastRow = item.getRow();
                item.setRow(0);
                currentRow = 0;
            }
        }
    }

    /**
     * Updates the registry.
     */
    private void registryChanged() {
        // Runs when the module reports a new GUI registry; listeners are notified only after the
        // pane has been rebuilt.
        setRegistry(module.getGUIRegistry());
        fireChangeEvent();
    }

    /**
     * Updates the state of the toolbars.
     * 
     * @param e
     *        state of the event
     */
    private void toolBarAdded(RegistryEvent e) {
        ToolBarGroup group = (ToolBarGroup) e.getGroup();
        // A row of -1 marks a group with no placement; the pane is asked for a preferred row on
        // the group's side, and that row is stored in the group before addToolBar reads it.
        if (group.getRow() == -1) {
            group.setRow(pane.getPreferredRow(getBond(group.getAnchor())));
        }
        addToolBar(e.getGroup().getID());
    }

    /**
     * Removes the specified toolbar from the pane.
     * 
     * @param e
     *        state of the event
     */
    private void toolBarRemoved(RegistryEvent e) {
        pane.removeToolBar(e.getGroup().getID());
    }

    /**
     * Updates the registry's toolbar group if a toolbar has been changed.
     * 
     * @param de
     *        state of the event
     */
    public void toolBarChanged(ToolbarDockingEvent de) {
        // The registry group is updated only when one exists for the toolbar's ID (getToolBarID
        // yields null for an unnamed toolbar); change listeners are notified in either case.
        String id = getToolBarID(de.getToolBar());
        ToolBarGroup group = module.getGUIRegistry().getToolBar(id);
        if (group != null) {
            group.setVisible(pane.isToolBarVisible(id));
            // The pane's numeric edge is turned back into an anchor name, the inverse of getBond.
            group.setAnchor(getAnchor(de.getEdge()));
            group.setRow(de.getRow());
            group.setIndex(de.getIndex());
        }
        fireChangeEvent();
    }

    /**
     * Adds the specified toolbar to the pane.
     * 
     * @param id
     *        identifier of the toolbar
     */
    public void addToolBar(String id) {
        ToolBarGroup toolbar = module.getGUIRegistry().getToolBar(id);
        int anchor = getBond(toolbar.getAnchor());
        int row = toolbar.getRow();
        int index = toolbar.getIndex();
        boolean visible = toolbar.isVisible();
        JToolBar toolBar = module.getToolBar(toolbar.getID());
        // A row or index of -1 means no fixed position, so the pane chooses the place; otherwise
        // the stored row and index are used.
        if (row == -1 || index == -1) {
            pane.addToolBar(toolBar, toolbar.getID(), anchor, true);
        } else {
            pane.addToolBar(toolBar, toolbar.getID(), anchor, row, index, true);
        }
        // The floatable flag follows the pane's dragging setting; invisible groups are still added
        // to the pane and only then hidden.
        pane.getToolBar(id).setFloatable(pane.isDraggingEnabled());
        if (!visible) {
            pane.hideToolBar(toolbar.getID());
        }
    }

    /**
     * Gets the identifier for the specified toolbar.
     * 
     * @param toolbar
     *        toolbar whose identifier is required
     * @return identifier of the specified toolbar
     */
    private String getToolBarID(JToolBar toolbar) {
        // Matches by identity against each named toolbar in the pane; returns null when none
        // matches.
        String[] ids = pane.getToolBarNames();
        for (int i = 0; i < ids.length; i++) {
            if (pane.getToolBar(ids[i]) == toolbar) {
                return ids[i];
            }
        }
        return null;
    }

    /**
     * Gets the position identifier for the specified anchor.
     * 
     * @param anchor
     *        anchor whose position is required
     * @return position identifier for the specified anchor
     */
    private int getBond(String anchor) {
        // Maps anchor names to the pane's edge codes, the inverse of getAnchor; a null or unknown
        // name falls back to 1, the same code as north.
        if ("north".equals(anchor)) {
            return 1;
        } else if ("west".equals(anchor)) {
            return 7;
        } else if ("east".equals(anchor)) {
            return 3;
        } else if ("south".equals(anchor)) {
            return 5;
        } else {
            return 1;
        }
    }

    /**
     * Gets the anchor name for the specified edge.
     * 
     * @param edge
     *        edge whose name is required
     * @return name for the specified edge
     */
    private String getAnchor(int edge) {
        // Any edge code other than 1, 3, 5 or 7 maps to "north".
        switch (edge) {
            case 1:
                return "north";
            case 3:
                return "east";
            case 5:
                return "south";
            case 7:
                return "west";
            default:
                return "north";
        }
    }
    
    /**
     * Re-reads the module's floatable setting, then applies the pane's resulting dragging state to
     * every toolbar already in the pane, as addToolBar does for new ones.
     */
    public void updateToolbarFloatable() {
        pane.setDraggingEnabled(module.isToolbarFloatable());
        for (JToolBar toolbar : pane.getToolBars()) {
            toolbar.setFloatable(pane.isDraggingEnabled());
        }
    }

    /**
     * Forwards registry events to the handler from getTarget and does nothing when that is null;
     * popup events are ignored, and menu bar events re-run the handler's add or remove of the menu
     * bar.
     */
    private static class RegistryHandler extends AbstractWeakListener
            implements RegistryListener {
        
        public RegistryHandler(ToolbarDockHandler target, GUIRegistry source) {
            super(target, source, RegistryListener.class);
        }

        public void popupAdded(RegistryEvent e) {
        }

        public void popupRemoved(RegistryEvent e) {
        }

        public void toolBarAdded(RegistryEvent e) {
            ToolbarDockHandler handler = (ToolbarDockHandler) getTarget();
            if (handler != null) {
                handler.toolBarAdded(e);
            }
        }

        public void toolBarRemoved(RegistryEvent e) {
            ToolbarDockHandler handler = (ToolbarDockHandler) getTarget();
            if (handler != null) {
                handler.toolBarRemoved(e);
            }
        }

        public void menuBarAdded(RegistryEvent e) {
            ToolbarDockHandler handler = (ToolbarDockHandler) getTarget();
            if (handler != null) {
                handler.addMenuBar();
            }
        }

        public void menuBarRemoved(RegistryEvent e) {
            ToolbarDockHandler handler = (ToolbarDockHandler) getTarget();
            if (handler != null) {
                handler.removeMenuBar();
            }
        }
        
    }

    
    /**
     * Reacts only to the module properties "guiRegistry", which rebuilds everything via
     * registryChanged, and "toolbarFloatable"; other property names are ignored.
     */
    private static class ModuleHandler extends WeakPropertyChangeListener {
        
        public ModuleHandler(ToolbarDockHandler target, GUIModule source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source,
                PropertyChangeEvent evt) {
            if ("guiRegistry".equals(evt.getPropertyName())) {
                ((ToolbarDockHandler) target).registryChanged();
            } else if ("toolbarFloatable".equals(evt.getPropertyName())) {
                ((ToolbarDockHandler) target).updateToolbarFloatable();
            }
        }
    }
    
    /**
     * Orders groups with a null anchor first, then by anchor name alphabetically (east, north,
     * south, west), then by row, then by index; normalizeToolbars relies on groups of one anchor
     * being adjacent and in row order.
     */
    private static class ToolBarComparator implements Comparator<ToolBarGroup> {

        public int compare(ToolBarGroup group1, ToolBarGroup group2) {
            if (group1.getAnchor() == null && group2.getAnchor() != null) {
                return -1;                
            } else if (group1.getAnchor() != null && group2.getAnchor() == null) {
                return 1;
            } else if (group1.getAnchor() != null && !group1.getAnchor().equals(group2.getAnchor())) {
                return group1.getAnchor().compareTo(group2.getAnchor()); 
            } else if (group1.getRow() != group2.getRow()) {
                return group1.getRow() - group2.getRow();
            } else {
                return group1.getIndex() - group2.getIndex();
            }
        }
        
    }
}
