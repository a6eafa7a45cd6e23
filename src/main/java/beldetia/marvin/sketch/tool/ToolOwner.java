/*
 * Holds the active editor tool, lets tools replace it with optional overlay and persistence flags,
 * and manages canvas event listeners.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.events.CanvasEventListener;

public interface ToolOwner {

    public void setTool(EditorTool tool);

    public void setTool(EditorTool tool, boolean overlay, boolean persistent);

    public EditorTool getTool();

    public void addCanvasEventListener(CanvasEventListener listener);

    public void removeCanvasEventListener(CanvasEventListener listener);
}
