package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.manager.ActionStub;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * the {@link Action} associated with a plugin. The actual action is only created when
 * {@link #newInstance()} is called, so the plugin base classes are only loaded when
 * actually necessary.
 */


public class PluginActionStub extends AbstractAction implements ActionStub {
	private static final long serialVersionUID = 6617220040510882968L;
	/**
	 * The panel supplies the real plugin action on demand.
	 */
	private final SketchPanel panel;
	private final String pluginID;
	
	public PluginActionStub(SketchPanel panel, String pluginID) {
		this.panel = panel;
		this.pluginID = pluginID;
	}
	
	@Override
	public Action newInstance() {
		return panel.getPluginAction(pluginID);
	}	

	/**
	 * The stub itself does nothing when fired; only the instance from newInstance performs work.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		//intentionally left blank
	}
	
	@Override
	public boolean canReturnNull() {
		// Tells the action manager that newInstance may return null, for example when the plugin
		// is unavailable.
		return true;
	}
}
