/*
 * Mutable holder for the canvas grid and guide options: grid visibility, snap to grid, guide
 * visibility and the list of guide lines. getGuideLines hands out the live list, so the mouse
 * listener and any other caller see additions at once and could change it directly.
 */
package beldetia.marvin.sketch.swing.canvas.guides;

import java.util.LinkedList;
import java.util.List;

/**
 * Grid and guide line settings of the sketch canvas.
 */
public class GuideSettings {
	private boolean gridVisible = false;
    private boolean snapToGrid = false;
    private boolean guidesVisible = false;

    /**
     * Duplicates are not checked; a line added twice is hit tested twice.
     */
    private List<GuideLine> guideLines = new LinkedList<GuideLine>();

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    public boolean isGuidesVisible() {
        return guidesVisible;
    }

    /**
     * Guide visibility has no setter; it can only be flipped.
     */
    public void toggleGuides() {
        this.guidesVisible = !this.guidesVisible;
    }

    public void addGuideLine(GuideLine guideLine) {
        guideLines.add(guideLine);
    }

    public List<GuideLine> getGuideLines() {
    	return guideLines;
    }

    public boolean hasGuideLines() {
        return !guideLines.isEmpty();
    }
}
