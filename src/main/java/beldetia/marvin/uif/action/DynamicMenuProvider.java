package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action whose menu entry expands, each time the menu opens, into the actions it returns.
 */
public interface DynamicMenuProvider {

    /**
     * @return the actions to show; a null entry stands for a separator
     */
    public Action[] getMenuItems();
}
