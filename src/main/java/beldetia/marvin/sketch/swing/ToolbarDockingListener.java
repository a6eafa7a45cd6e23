/*
 * Callback that ToolbarDockPane notifies whenever a toolbar is docked, hidden or rearranged.
 */
package beldetia.marvin.sketch.swing;

public interface ToolbarDockingListener {

    void toolBarChanged(ToolbarDockingEvent event);

}
