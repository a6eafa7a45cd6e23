/*
 * Hosts named toolbars around a central content component, placing each on the north, east, south
 * or west edge of a ToolbarDockPaneLayout by the anchor codes 1, 3, 5 and 7. Two maps keyed by
 * toolbar id hold each toolbar and its current anchor and must stay in step. The pane listens to
 * the mouse on every added toolbar: a press followed by a release reorders the toolbars on the
 * released toolbar's edge by screen position and reports the anchor and index of each to the
 * docking listeners, which also hear about dock and hide calls.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.aloe.ToolbarDockHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ToolbarDockPane extends JPanel implements MouseListener {

    private static final long serialVersionUID = 8065279957231475632L;

    private boolean draggingEnabled = true;
    /**
     * Id to toolbar; a HashMap keeps no insertion order, so the name arrays below come out in hash
     * order.
     */
    private Map<String, JToolBar> toolbars = new HashMap<>();
    private Map<String, Integer> toolbarAnchors = new HashMap<>();
    private List<ToolbarDockingListener> dockingListeners = new ArrayList<>();

    /**
     * Set on mouse press and cleared at the end of a handled release, so a release with no prior
     * press does nothing.
     */
    private boolean rearrangeState = false;

    public ToolbarDockPane() {
        setLayout(new ToolbarDockPaneLayout());
    }

    public void setContent(JComponent component) {
        add(component, BorderLayout.CENTER);
    }

    public void dockToolBar(String name) {
        JToolBar toolBar = toolbars.get(name);
        undecorate(toolBar, false);
        toolBar.setVisible(true);

        // The name must have been added; an unknown name throws a NullPointerException on the
        // toolbar or on the unboxed anchor. Row and index are reported as 0.
        ToolbarDockingEvent e = new ToolbarDockingEvent(toolBar, toolbarAnchors.get(name), 0, 0);
        dockingListeners.forEach(x -> x.toolBarChanged(e));
    }

    private void undecorate(JToolBar bar, boolean undecorated) {
        if (!bar.isFloatable()) return;
        // A toolbar counts as floating when its window is a JDialog and its parent is not this
        // pane.
        Window topLevel = SwingUtilities.windowForComponent(bar);
        boolean floating = topLevel instanceof JDialog && !(bar.getParent() instanceof ToolbarDockPane);
        if (!floating) {
            return;
        }
        JDialog dlg = (JDialog)topLevel;
        // The dialog is disposed first because Swing rejects setUndecorated on a displayable
        // window; pack and setVisible then rebuild it, left hidden when undecorating.
        dlg.dispose();
        dlg.setUndecorated(undecorated);
        dlg.pack();
        dlg.setVisible(!undecorated);
    }

    public void hideToolBar(String name) {
        JToolBar toolBar = toolbars.get(name);
        undecorate(toolBar, true);
        toolBar.setVisible(false);

        ToolbarDockingEvent e = new ToolbarDockingEvent(toolBar, toolbarAnchors.get(name), 0, 0);
        dockingListeners.forEach(x -> x.toolBarChanged(e));
    }

    public void removeToolBars() {
        toolbars.values().forEach(this::remove);
        toolbars.clear();
    }

    public String[] getDeclarativeToolBarNames() {
        // Copies the keys so removing the two fixed editor toolbars leaves the map untouched.
        Set<String> toolbarIDs = new HashSet<>(toolbars.keySet());
        // remove static toolbar names from resource properties
        toolbarIDs.remove("LabelEditorToolBar");
        toolbarIDs.remove("MTextEditorToolBar");
        return toolbarIDs.toArray(new String[0]);
    }

    public String[] getToolBarNames() {
        Set<String> toolbarIDs = toolbars.keySet();
        return toolbarIDs.toArray(new String[0]);
    }

    public boolean isToolBarVisible(String id) {
        return toolbars.get(id).isVisible();
    }

    public JToolBar getToolBar(String name) {
        return toolbars.get(name);
    }

    public void setDraggingEnabled(boolean toolbarFloatable) {
        this.draggingEnabled = toolbarFloatable;
    }

    public void addDockingListener(ToolbarDockHandler aloeDockHandler) {
        // The handler is stored in a list of ToolbarDockingListener, so its type must implement
        // that interface.
        dockingListeners.add(aloeDockHandler);
    }

    public void removeDockingListener(ToolbarDockHandler aloeDockHandler) {
        dockingListeners.remove(aloeDockHandler);
    }

    public void removeToolBar(String id) {
        // A null id returns at once.
        if (id == null) return;
        remove(toolbars.get(id));
        toolbars.remove(id);
    }

    public int getPreferredRow(int bond) {
        return 1;
    }

    public boolean isDraggingEnabled() {
        return draggingEnabled;
    }

    private void addToolbar(JToolBar toolBar, String id, int anchor, int index) {
        toolbars.put(id, toolBar);
        toolbarAnchors.put(id, anchor);
        // North and south use the insert index, where -1 appends; east and west ignore it. Any
        // other anchor is recorded in both maps, but the toolbar is not added to the pane.
        switch (anchor) {
            case 1:
                toolBar.setOrientation(SwingConstants.HORIZONTAL);
                add(toolBar, BorderLayout.NORTH, index);
                break;
            case 3:
                toolBar.setOrientation(SwingConstants.VERTICAL);
                add(toolBar, BorderLayout.EAST);
                break;
            case 5:
                toolBar.setOrientation(SwingConstants.HORIZONTAL);
                add(toolBar, BorderLayout.SOUTH, index);
                break;
            case 7:
                toolBar.setOrientation(SwingConstants.VERTICAL);
                add(toolBar, BorderLayout.WEST);
                break;
            default:
                break;
        }

        // mouseReleased casts the event source to JToolBar, which holds because this listener is
        // attached only here.
        toolBar.addMouseListener(this);
        toolBar.setVisible(true);
        toolBar.setEnabled(true);
    }

    public void addToolBar(JToolBar toolBar, String id, int anchor, boolean floatable) {
        // Appends at the end of its edge by passing index -1.
        addToolbar(toolBar, id, anchor, -1);
    }

    public void addToolBar(JToolBar toolBar, String id, int anchor, int row, int index, boolean floatable) {
        // Only the anchor and the index reach the layout.
        addToolbar(toolBar, id, anchor, index);
    }

    public Collection<JToolBar> getToolBars() {
        // This is the map's live values view, so later adds and removes show through it.
        return toolbars.values();
    }

    // == Interface methods

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        rearrangeState = true;
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        if (!rearrangeState) {
            return;
        }
       
        JToolBar toolBar = (JToolBar)mouseEvent.getComponent();
        // Only the four edges are handled; for any other constraint the release returns without
        // changes.
        String edge = ((ToolbarDockPaneLayout) getLayout()).getConstraints(toolBar);
        int anchor;
        switch (edge) {
            case BorderLayout.NORTH: anchor = 1; break;
            case BorderLayout.EAST: anchor = 3; break;
            case BorderLayout.SOUTH: anchor = 5; break;
            case BorderLayout.WEST: anchor = 7; break;
            default: return;
        }

        updateAnchor(toolBar, anchor);

        // This index is read before the other toolbars are reordered below.
        int index = getIndexInLayout(toolBar);
        ToolbarDockingEvent event = new ToolbarDockingEvent(toolBar, anchor, 0, index);
        dockingListeners.forEach(x -> x.toolBarChanged(event));

        // Visible toolbars on the same edge whose centre lies past the release point are removed
        // and appended again, so they follow the released toolbar. E.g. on the north edge, a
        // release at screen x 300 moves a toolbar spanning 250 to 450 (centre 350) to the end, but
        // not one spanning 100 to 200.
        List<Component> toTheEnd = getComponentsAfterComponent(mouseEvent, edge);
        toTheEnd.forEach(component -> {
            remove(component);
            add(component, edge);
        });
        revalidate();
        repaint();
        // After the reorder, every toolbar on the edge, the released one included, is reported
        // again with its new layout index.
        for (int i = 0; i < getComponents().length; i++) {
            Component component = getComponent(i);
            if (isOnEdge(edge, component)) {
                int neighbourIndex = getIndexInLayout(component);
                ToolbarDockingEvent neighbourEvent = new ToolbarDockingEvent((JToolBar)component, anchor, 0, neighbourIndex);
                dockingListeners.forEach(x -> x.toolBarChanged(neighbourEvent));
            }
        }
        rearrangeState = false;
    }

    // find key corresponding to value
    private void updateAnchor(JToolBar toolBar, int anchor) {
        String id = findIdOfToolBar(toolBar);
        toolbarAnchors.put(id, anchor);
    }

    /**
     * Searches by identity and throws IllegalStateException when the toolbar is not in the map.
     */
    private String findIdOfToolBar(JToolBar toolBar) {
        return toolbars.entrySet().stream()
            .filter(entry -> entry.getValue() == toolBar)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Should have this toolbar, but missing"))
            .getKey();
    }

    private int getIndexInLayout(Component component) {
        return ((ToolbarDockPaneLayout) getLayout()).getIndex(component);
    }

    private List<Component> getComponentsAfterComponent(MouseEvent mouseEvent, String edge) {
        List<Component> toTheEnd = new ArrayList<>();
        for (int i = 0; i < getComponents().length; i++) {
            Component component = getComponent(i);
            if (component == mouseEvent.getComponent()) continue;
            if (!isOnEdge(edge, component)) continue;
            if (!component.isVisible()) continue; // do not consider invisible components
            if (isBefore(mouseEvent, component, edge)) {
                toTheEnd.add(component);
            }
        }
        return toTheEnd;
    }

    /**
     * True when the component's midpoint on screen lies right of the release point on north or
     * south, or below it on east or west.
     */
    private boolean isBefore(MouseEvent e, Component c, String edge) {
        if (BorderLayout.NORTH.equals(edge) || BorderLayout.SOUTH.equals(edge))
            return c.getLocationOnScreen().getX() + (c.getWidth() / 2.0) > e.getXOnScreen();
        return c.getLocationOnScreen().getY() + (c.getHeight() / 2.0) > e.getYOnScreen();
    }

    private boolean isOnEdge(String edge, Component component) {
        return ((ToolbarDockPaneLayout)getLayout()).getConstraints(component).equals(edge);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
