/*
 * Builds the top-level customization view from sub-views for menus, popups, tool bars and
 * shortcuts, including only those the CustomizeGUIModel allows editing. With more than one
 * sub-view the result is a tabbed pane of padded panels; with exactly one, that sub-view's
 * component is returned directly without a tab or padding.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.util.swing.AbstractView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The main view for the GUI customization.
 */
public class CustomizeView extends AbstractView {

	private CustomizeGUIModel model;

	/**
	 * Creates a new customization view for the specified model.
	 * @param model   the model to use.
	 */
	public CustomizeView(CustomizeGUIModel model) {
		this.model = model;	
	}

	@Override
	protected JComponent buildComponent() {
		ViewEntry[] views = getViews();
		if (views.length > 1) {
			return createTabbedPane(views);
		}

		// Expects at least one editable area; with none, the array is empty and views[0] throws
		// ArrayIndexOutOfBoundsException.
		return createSinglePane(views);
	}

	private JComponent createSinglePane(ViewEntry[] views) {
		return views[0].view.getComponent();
	}

	private JComponent createTabbedPane(ViewEntry[] views) {
		JTabbedPane result = new JTabbedPane();

		for (int i = 0; i < views.length; i++) {
			result.add(views[i].title, createViewPanel(views[i].view));
		}

		return result;
	}

	private Component createViewPanel(AbstractView view) {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout());
		// Pads 4 pixels on the top, left and bottom, and nothing on the right.
		result.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
		result.add(view.getComponent(), BorderLayout.CENTER);
		return result;
	}

	/**
	 * Tabs appear in a fixed order of menu, popup, tool bar and shortcuts, skipping disabled
	 * areas. Each title is looked up by resource key.
	 */
	private ViewEntry[] getViews() {
		List<ViewEntry> result = new ArrayList<ViewEntry>();

		if (model.canEditMenuBar()) {
			result.add(new ViewEntry(getString("menuview.title"), new MenuView(model
					.getMenuModel())));
		}
		if (model.canEditPopups()) {
			result.add(new ViewEntry(getString("popupview.title"), new PopupView(model
					.getPopupModel())));
		}
		if (model.canEditToolBars()) {
			result.add(new ViewEntry(getString("toolbarview.title"), new ToolBarView(model
					.getToolBarModel())));
		}
		if (model.canEditShortcuts()) {
			result.add(new ViewEntry(getString("shortcutview.title"), new SchemeView(model
					.getSchemeModel())));
		}

		return result.toArray(new ViewEntry[result.size()]);
	}

	/**
	 * Pairs a tab title with the sub-view shown under it.
	 */
	private static class ViewEntry {

		private String title;

		private AbstractView view;

		private ViewEntry(String title, AbstractView view) {
			this.title = title;
			this.view = view;
		}
	}
}
