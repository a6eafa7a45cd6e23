/*
 * Supplies a dynamic menu that lists the GUI module's registries as radio items, one per registry
 * ID, with the currently active one selected; picking an item makes that registry active. The list
 * is rebuilt on every getMenuItems call, so the selection always shows the active registry at that
 * moment. An empty array comes back when personalization is off or when there is no GUI module.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class ConfigurationsAction extends AbstractSketchAction implements DynamicMenuProvider{

	private static final long serialVersionUID = 5485905637058921945L;

	public ConfigurationsAction(SketchPanel panel) {
		super(panel);
	}
	
	public ConfigurationsAction() {
		
	}

	/**
	 * Does nothing by itself; the work happens in the submenu built by getMenuItems.
	 */
	public void actionPerformed(ActionEvent e) {}

	public Action[] getMenuItems() {
		if (!getPanel().isPersonalizationEnabled()) {
			setEnabled(false);
		}
		if (getPanel().isPersonalizationEnabled() &&
				getPanel().getGUIModule() != null) {
			ModuleConfiguration configuration = getPanel().getGUIModule().getModuleConfiguration();
			String[] ids = configuration.getRegistryIDs();
			List<Action> result = new ArrayList<Action>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				result.add(new ActivateRegistryAction(ids[i], configuration.getRegistryName(ids[i])));
			}
			return result.toArray(new Action[result.size()]);
		}
		return new Action[0];
	}
	
	/**
	 * Declared as a non-static inner class so that each item can reach the outer action's panel,
	 * both to read and to set the active registry.
	 */
	private class ActivateRegistryAction extends AbstractStateAction {

		private static final long serialVersionUID = 6839196499188707174L;
		private String id;
		
		public ActivateRegistryAction(String id, String name) {
			super(name);
			this.id = id;
			setRadio(true);
			setSelected(getPanel().getGUIModule().getActive().equals(id));
		}

		public void actionPerformed(ActionEvent e) {
			getPanel().getGUIModule().setActive(id);
			
		}

	}
}
