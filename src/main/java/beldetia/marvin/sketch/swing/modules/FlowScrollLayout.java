/*
 * Reports a size whose width is the viewport's and whose height fits the rows FlowLayout would
 * form at that width, so the scroll pane only ever needs vertical scrolling. Placement itself is
 * left to FlowLayout, which wraps at the panel's width.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

/**
 * A left aligned flow layout for a panel shown in a scroll pane: the rows wrap at the width of
 * the scroll pane's viewport, so the panel scrolls vertically only.
 */
public class FlowScrollLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    private final JScrollPane scrollPane;

    public FlowScrollLayout(JScrollPane scrollPane) {
        super(FlowLayout.LEFT);
        this.scrollPane = scrollPane;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return wrappedSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrappedSize(target, false);
    }

    private Dimension wrappedSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int width = scrollPane.getViewport().getWidth();
            // The viewport has no size before it is first laid out; the plain single-row
            // FlowLayout size is used until then.
            if (width <= 0) {
                return preferred ? super.preferredLayoutSize(target) : super.minimumLayoutSize(target);
            }
            Insets insets = target.getInsets();
            // One gap on each side, matching the margin FlowLayout leaves at the left and right.
            int maxWidth = width - insets.left - insets.right - 2 * getHgap();
            int rowWidth = 0;
            int rowHeight = 0;
            int height = 0;
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A component wider than the row still starts a row of its own rather than leaving
                // an empty row.
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            // Row heights plus one vgap between rows and one above and below: rows of 20 and 30
            // with vgap 5 give 25 + 30 + 10 = 65, plus the insets.
            height += rowHeight + 2 * getVgap() + insets.top + insets.bottom;
            return new Dimension(width, height);
        }
    }
}
