/*
 * Exposes zoom both as a toolbar combo box and as a menu; triggering the action itself does
 * nothing. Each toolbar request builds a new ZoomTool. The menu is refilled from
 * ZoomModel.getItems every time it opens, and each entry sends its own label to
 * ZoomModel.setSelectedItem, so the menu and the combo box share the same parsing and label
 * matching.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ZoomToolAction extends AbstractSketchAction implements ComponentProvider.ToolBarItemProvider,
		ComponentProvider.MenuItemProvider {

	private static final long serialVersionUID = 5294996870541058534L;
	
	public ZoomToolAction() {
		super();
	}

	public ZoomToolAction(SketchPanel panel) {
		super(panel);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
	@Override
	public JComponent getToolBarItem() {
		return new ZoomTool(getPanel()).getTool();
	}
	
	@Override
	public JMenuItem getMenuItem() {
		JMenu result = new JMenu();
		result.addMenuListener(new MenuFiller(new ZoomModel(getPanel(), MolPainterCommon.DEFAULT_PAINT_SCALE)));
		return result;
	}

	private static class MenuFiller implements MenuListener {

		private ZoomModel model;
		
		public MenuFiller(ZoomModel model) {
			super();
			this.model = model;
		}
		
		@Override
		public void menuSelected(MenuEvent e) {
			JMenu menu = (JMenu) e.getSource();
			// Old entries are removed first because the available items depend on current state,
			// such as the selection and R-groups.
			menu.removeAll();
			String[] items = model.getItems();
			for (int i = 0; i < items.length; i++) {
				menu.add(new AbstractAction(items[i]) {
					private static final long serialVersionUID = 6805029877550287234L;
					@Override
					public void actionPerformed(ActionEvent e) {
						model.setSelectedItem(getValue(Action.NAME).toString());
					}
				});
			}
		}
		
		@Override
		public void menuCanceled(MenuEvent e) {
		}
		
		@Override
		public void menuDeselected(MenuEvent e) {
		}
		
	}

}
