/*
 * Keeps each child's edge in a map filled by the add calls, and sizes and places children from it;
 * nothing else is cached, so every layout and size query rescans the container's children. Layout
 * and size both go through the line-wrapping helper, once to set bounds and once only to measure,
 * so the placed result and the reported size follow the same wrapping rule. The north and south
 * edges are laid out first across the full width. West and east are laid out next, within the
 * height left between them, and the centre gets the remaining rectangle. Hidden children take no
 * room.
 */
package beldetia.marvin.sketch.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout of the {@link ToolbarDockPane}: like a {@link BorderLayout}, but each edge holds any
 * number of tool bars. The tool bars of the north and south edges stand side by side in container
 * order and wrap into further rows; those of the east and west edges stand in columns. The centre
 * component takes the rest.
 */
public class ToolbarDockPaneLayout implements LayoutManager2 {

    /**
     * Edge name for each child; a child missing from the map counts as centre.
     */
    private final Map<Component, String> constraints = new HashMap<>();

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        // A null or non-String constraint docks the component in the centre, as BorderLayout does
        // when no constraint is given.
        constraints.put(comp, constraint instanceof String ? (String) constraint : BorderLayout.CENTER);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    /**
     * @return the edge ({@link BorderLayout#NORTH} ...) the component is docked on, or
     * {@link BorderLayout#CENTER}
     */
    public String getConstraints(Component comp) {
        String c = constraints.get(comp);
        return c != null ? c : BorderLayout.CENTER;
    }

    /**
     * @return the position of the component among the components of its edge, in container order
     */
    public int getIndex(Component comp) {
        Container parent = comp.getParent();
        if (parent == null) {
            return -1;
        }
        // Invisible components are counted too, so the index is the position among all bars of the
        // edge; it is -1 only for a component without a parent.
        return components(parent, getConstraints(comp), false).indexOf(comp);
    }

    /**
     * Keeps container order, which is the order in which bars appear along a line.
     */
    private List<Component> components(Container parent, String edge, boolean visibleOnly) {
        List<Component> list = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (getConstraints(c).equals(edge) && (!visibleOnly || c.isVisible())) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Places the components of an edge in lines of at most {@code room} length.
     * @param horizontal whether the lines run horizontally (north and south edges)
     * @param place whether to set the bounds, starting at (x, y); otherwise only measures
     * @return the total thickness of the lines
     */
    private int lines(List<Component> comps, boolean horizontal, int room, int x, int y,
            boolean fromEnd, boolean place) {
        int thickness = 0;
        int i = 0;
        // Greedy wrapping: each outer pass builds one line, taking components until the next one
        // would exceed room.
        while (i < comps.size()) {
            int length = 0;
            int lineThickness = 0;
            int start = i;
            while (i < comps.size()) {
                Dimension d = comps.get(i).getPreferredSize();
                int l = horizontal ? d.width : d.height;
                // The first component of a line is always taken, even if it is longer than room,
                // so an oversized bar gets a line of its own instead of the loop never advancing.
                if (i > start && length + l > room) {
                    break;
                }
                length += l;
                lineThickness = Math.max(lineThickness, horizontal ? d.height : d.width);
                i++;
            }
            // Every bar in a line is stretched across to the line's thickness, so bars of
            // different sizes in one row line up.
            if (place) {
                int pos = 0;
                for (int j = start; j < i; j++) {
                    Component c = comps.get(j);
                    Dimension d = c.getPreferredSize();
                    int off = fromEnd ? -thickness - lineThickness : thickness;
                    if (horizontal) {
                        c.setBounds(x + pos, y + off, d.width, lineThickness);
                        pos += d.width;
                    } else {
                        c.setBounds(x + off, y + pos, lineThickness, d.height);
                        pos += d.height;
                    }
                }
            }
            thickness += lineThickness;
        }
        return thickness;
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int left = in.left;
            int top = in.top;
            int right = parent.getWidth() - in.right;
            int bottom = parent.getHeight() - in.bottom;
            // Clamped to 1 so the wrapping room is never zero or negative when the container is
            // smaller than its insets.
            int width = Math.max(right - left, 1);
            top += lines(components(parent, BorderLayout.NORTH, true), true, width, left, top, false, true);
            bottom -= lines(components(parent, BorderLayout.SOUTH, true), true, width, left, bottom, true, true);
            int height = Math.max(bottom - top, 1);
            // West and east bars start below the north lines and wrap within the height left
            // between north and south.
            left += lines(components(parent, BorderLayout.WEST, true), false, height, left, top, false, true);
            right -= lines(components(parent, BorderLayout.EAST, true), false, height, right, top, true, true);
            for (Component c : components(parent, BorderLayout.CENTER, true)) {
                // Each visible centre component gets the whole remaining rectangle; the clamps
                // keep the size non-negative when the edges take more room than there is.
                c.setBounds(left, top, Math.max(right - left, 0), Math.max(bottom - top, 0));
            }
        }
    }

    private Dimension size(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Dimension center = new Dimension();
            for (Component c : components(parent, BorderLayout.CENTER, true)) {
                // Only the centre switches to minimum sizes; tool bars are measured by preferred
                // size in both cases.
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                center.width = Math.max(center.width, d.width);
                center.height = Math.max(center.height, d.height);
            }
            // Before the parent has a size, the room is unbounded, so each edge is measured as a
            // single line.
            int width = parent.getWidth() > 0 ? parent.getWidth() : Integer.MAX_VALUE;
            int height = parent.getHeight() > 0 ? parent.getHeight() : Integer.MAX_VALUE;
            int w = center.width
                    + lines(components(parent, BorderLayout.WEST, true), false, height, 0, 0, false, false)
                    + lines(components(parent, BorderLayout.EAST, true), false, height, 0, 0, false, false);
            int h = center.height
                    + lines(components(parent, BorderLayout.NORTH, true), true, width, 0, 0, false, false)
                    + lines(components(parent, BorderLayout.SOUTH, true), true, width, 0, 0, false, false);
            // The widest north or south bar sets a lower bound on the width, since it takes a line
            // of its own even when it is wider than the centre plus the side columns.
            for (String edge : new String[] {BorderLayout.NORTH, BorderLayout.SOUTH}) {
                for (Component c : components(parent, edge, true)) {
                    w = Math.max(w, c.getPreferredSize().width);
                }
            }
            Insets in = parent.getInsets();
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing is cached between calls, so there is nothing to discard.
     */
    @Override
    public void invalidateLayout(Container target) {
    }
}
