package beldetia.marvin.uif.controller.support;

/**
 * Controls the Swing component of one item of a menu or toolbar.
 */
public interface ItemController {

    /**
     * Releases the component and its bindings.
     */
    public void dispose();

    /**
     * @return true if the item's content is computed each time it is shown
     */
    public boolean isDynamic();

    /**
     * Passes a look-and-feel change on to the component, as Swing's updateUI does.
     */
    public void updateUI();
}
