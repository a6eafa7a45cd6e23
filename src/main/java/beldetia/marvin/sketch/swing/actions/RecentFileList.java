/*
 * Supplies the menu entries for recently opened files: the action itself does nothing when
 * performed, and the menu is built from the RecentFileActions returned by getMenuItems.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.action.RecentFileActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RecentFileList extends AbstractSketchAction	
	implements DynamicMenuProvider {
	
    private static final long serialVersionUID = -2952580131056320460L;
    private RecentFileActions actions;
    
    public RecentFileList(SketchPanel panel) {
		super(panel);
	}

	public RecentFileList() {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}	

	@Override
	public synchronized Action[] getMenuItems() {
		// Built once, on the first call, from whatever getPanel() returns at that moment; later
		// calls reuse the same object, and synchronization keeps two concurrent first calls from
		// building two.
		if(actions == null) {
			actions = new RecentFileActions(getPanel());
		}
		
		return actions.getActions();
	}
}
