package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that adapts itself to the objects a popup menu is opened on.
 */
public interface PopupActionProvider {

    /**
     * @return the action to show in the popup for the given context, or null to leave it out
     */
    public Action createLocalInstance(Context context);
}
