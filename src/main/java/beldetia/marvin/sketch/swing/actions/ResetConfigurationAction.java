package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The action that resets the changes made to the current GUI configuration.
 * This action is enabled if registry defaults exist for the active configuration.
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
public class ResetConfigurationAction extends AbstractSketchAction implements DynamicMenuProvider {
    private static final long serialVersionUID = 939976305273995847L;

    /**
     * Creates a ResetConfigurationAction that is bound to a {@link SketchPanel}.
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public ResetConfigurationAction(SketchPanel panel) {
        super(panel);
    }

    public ResetConfigurationAction() {
    }

    @Override
    public Action[] getMenuItems() {
        // Enabled state is refreshed each time the menu is built, since the active configuration
        // can change.
        ModuleConfiguration config = getPanel().getGUIModule().getModuleConfiguration();
        // Reset is meaningful only when registry defaults exist for the active configuration.
        setEnabled(config != null && config.getRegistryDefaults(config.getActive()) != null);
        // With personalization off the menu gets no entry, returning an empty array rather than
        // null.
        return getPanel().isPersonalizationEnabled() ? new Action[]{this} : new Action[0];
    }

    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Re-checked on invocation, since the action can be fired outside the menu.
        if (getPanel().isPersonalizationEnabled()) {
            getPanel().getGUIModule().resetCurrentConfiguration();
        }
    }
}
