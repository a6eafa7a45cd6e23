/*
 * Carries a toolbar with the anchor code of its edge, a row and its layout index; ToolbarDockPane
 * always passes row 0, and passes index 0 from its dock and hide calls.
 */
package beldetia.marvin.sketch.swing;

import javax.swing.JToolBar;

public class ToolbarDockingEvent {
    private JToolBar toolBar;

    private int edge;

    private int row;

    private int index;

    public ToolbarDockingEvent(JToolBar toolBar, int edge, int row, int index) {
        this.toolBar = toolBar;
        this.edge = edge;
        this.row = row;
        this.index = index;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public int getEdge() {
        return edge;
    }

    public int getRow() {
        return row;
    }

    public int getIndex() {
        return index;
    }
}
