package beldetia.marvin.util;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * A panel that an OLE container program embeds: the container takes its menu bar and tool bars
 * and lays them out itself.
 */
public interface OLEEmbeddable {

    /**
     * The container places this menu bar and the four tool bars itself, by the side each getter
     * names.
     */
    JMenuBar getMainMenuBar();

    JToolBar getTopToolBar();

    JToolBar getBottomToolBar();

    JToolBar getLeftToolBar();

    JToolBar getRightToolBar();

    /**
     * Repaints the panel and its tool bars.
     */
    void repaintAll();
}
