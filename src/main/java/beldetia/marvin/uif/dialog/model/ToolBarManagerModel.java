package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Model class for ToolBar configuration.
 */
public class ToolBarManagerModel {

	private static final String ICON_AND_TEXT_ACTION = "iconAndText.name";

	private static final String ICON_ACTION = "icon.name";

	private static final String TEXT_ACTION = "text.name";

	private static final String NEW_ACTION = "new.name";

	private static final String DELETE_ACTION = "delete.name";

	private static final String RENAME_ACTION = "rename.name";

	private ResourceBundle bundle;

	private GUIRegistry guiRegistry;

	private ExtendedComboBoxModel toolbarList;

	private ItemGroupModel selectedGroup;

	private ActionRegistry actionRegistry;

	private Action newAction;

	private Action renameAction;

	private Action deleteAction;

	private StyleAction iconStyleAction;

	private StyleAction textStyleAction;

	private StyleAction iconAndTextStyleAction;

	private boolean canAddDelete;

	private Component component;

	/**
	 * Creates an editor for the specified ToolBarRegistry, allowing to add and remove
	 * ToolBars.
	 * @param guiRegistry        the registry to edit.
	 * @param actionRegistry     the action registry that provides the items.
	 * @param categoriesDialog   implementation of the category dialog.
	 */
	public ToolBarManagerModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry,
			DialogProvider categoriesDialog) {
		this(guiRegistry, actionRegistry, true, categoriesDialog);
	}

	/**
	 * Creates an editor for the specified ToolBarRegistry.
	 * @param guiRegistry        the registry to edit.
	 * @param actionRegistry     the action registry that provides the items.
	 * @param canAddDelete       if false, the tool bars cannot be deleted or
	 * 							 added at runtime.
	 * @param categoriesDialog   implementation of the category dialog.
	 */
	public ToolBarManagerModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry,
			boolean canAddDelete, DialogProvider categoriesDialog) {
		this.guiRegistry = guiRegistry;
		this.actionRegistry = actionRegistry;
		this.canAddDelete = canAddDelete;

		// A missing properties file throws MissingResourceException here and aborts construction;
		// every label in initActions is read from this bundle.
		bundle = ResourceBundle.getBundle(ToolBarManagerModel.class.getName());
		// Order matters: initActions calls updateActions, which reads toolbarList, so the models
		// must exist first; the listener is attached last so it never fires before the actions are
		// built.
		initModels(categoriesDialog);
		initActions();
		initEventHandling();
	}

	private void initModels(DialogProvider categoriesDialog) {
		// The combo box holds the registry's tool bars sorted by ItemComparator; the model selects
		// the first element, or nothing if the registry has no tool bars.
		toolbarList = new ExtendedComboBoxModel(collectToolbars().toArray());
		// The cast allows a null selection, so the group model may start without a group when
		// there are no tool bars.
		selectedGroup = new ItemGroupModel(actionRegistry,
				(ItemGroup)toolbarList.getSelectedItem(), categoriesDialog);
	}

	private void initActions() {
		newAction = new NewAction();
		deleteAction = new DeleteAction();
		renameAction = new RenameAction();
		// button styles: 0 = icon, 1 = text, 2 = icon and text
		iconStyleAction = new StyleAction(0);
		textStyleAction = new StyleAction(1);
		iconAndTextStyleAction = new StyleAction(2);

		LabelInfo.configure(newAction, bundle.getString(NEW_ACTION));
		LabelInfo.configure(deleteAction, bundle.getString(DELETE_ACTION));
		LabelInfo.configure(renameAction, bundle.getString(RENAME_ACTION));
		LabelInfo.configure(iconStyleAction, bundle.getString(ICON_ACTION));
		LabelInfo.configure(textStyleAction, bundle.getString(TEXT_ACTION));
		LabelInfo.configure(iconAndTextStyleAction, bundle
				.getString(ICON_AND_TEXT_ACTION));

		updateActions();
	}

	/**
	 * Updates the action states.
	 */
	private void updateActions() {
		deleteAction.setEnabled(hasSelection() && canAddDelete);
		renameAction.setEnabled(hasSelection());
		newAction.setEnabled(canAddDelete);

		updateStyleAction(iconStyleAction);
		updateStyleAction(textStyleAction);
		updateStyleAction(iconAndTextStyleAction);
	}

	/**
	 * At most one style action is selected at a time, the one whose style code equals the selected
	 * tool bar's button style; with no selection all are cleared and disabled.
	 */
	private void updateStyleAction(StyleAction action) {
		action.setEnabled(hasSelection());
		action.setSelected(hasSelection()
				&& getSelectedToolbar().getButtonStyle() == action.getStyle());
	}

	private boolean hasSelection() {
		return getSelectedToolbar() != null;
	}

	private void initEventHandling() {
		toolbarList.addListDataListener(new ToolBarSelectionHandler());
	}

	/**
	 * Every ID the registry reports is looked up again, so the list reflects the registry at
	 * construction time only; later changes go through doNew and doDelete.
	 */
	private List<ToolBarGroup> collectToolbars() {
		List<ToolBarGroup> result = new ArrayList<ToolBarGroup>();

		String[] ids = guiRegistry.getToolBarIDs();
		for (int i = 0; i < ids.length; i++) {
			result.add(guiRegistry.getToolBar(ids[i]));
		}

		Collections.sort(result, new ItemComparator());
		return result;
	}

	/**
	 * Runs on every contentsChanged event, including a rename, so the group model and action
	 * states follow the combo box selection.
	 */
	private void updateSelection() {
		selectedGroup.setGroup(getSelectedToolbar());
		updateActions();
	}

	private ToolBarGroup getSelectedToolbar() {
		return (ToolBarGroup)toolbarList.getSelectedItem();
	}

	/**
	 * Only reachable while a tool bar is selected, because the delete action is disabled
	 * otherwise. The registry entry is removed before the combo element so the registry never
	 * lists a tool bar the selector lacks.
	 */
	private void doDelete() {
		ItemGroup group = getSelectedToolbar();
		guiRegistry.removeToolBar(group.getID());
		toolbarList.removeElement(group);
	}

	private void doNew() {
		// A null name means the dialog was cancelled, and nothing is created.
		String name = OptionPanelUtils.showAddToolbarDialog(component);
		if (name == null) {
			return;
		}
		// The ID comes from the registry, so it cannot clash with an existing tool bar; the
		// display name may repeat an existing one.
		String id = IDHelper.createUniqueCustomToolBarID(guiRegistry);
		ToolBarGroup group = new DefaultToolbarGroup(id, name);
		guiRegistry.addToolBar(group);
		toolbarList.addElement(group);
		// Selecting the new group fires contentsChanged, which points the group model at it and
		// refreshes the actions.
		toolbarList.setSelectedItem(group);
	}

	private void doRename() {
		String name = OptionPanelUtils.showToolbarRenameDialog(component,
				getSelectedToolbar().getDisplayProperties());
		if (name != null) {
			getSelectedToolbar().getDisplayProperties().setDisplayName(name);
			// The name is changed in place, so the element list stays the same; this event makes
			// the combo box repaint and reruns updateSelection.
			toolbarList.selectedChanged();
		}
	}

	/**
	 * Refreshing the actions afterwards moves the selected mark to the chosen style.
	 */
	private void doSetStyle(int style) {
		getSelectedToolbar().setButtonStyle(style);
		updateActions();
	}

	/**
	 * Should be called to detach the model from the view when it is not needed anymore.
	 */
	public void release() {
		// Clearing the selection fires contentsChanged, which hands a null group to the group
		// model before it is released.
		toolbarList.setSelectedItem(null);
		selectedGroup.release();
	}

	/**
	 * Sets the component for various purposes.
	 * @param component the component to set.
	 */
	public void setComponent(Component component) {
		// Used as the parent of the add and rename dialogs; until it is set, those dialogs get
		// null.
		this.component = component;
		selectedGroup.setComponent(component);
	}

	/**
	 * Sets the selected item in the tool bar selector.
	 * @param group   the item to select.
	 */
	public void setSelectedToolBar(ItemGroup group) {
		toolbarList.setSelectedItem(group);
	}

	/**
	 * Returns the model for tool bar selection.
	 * @return the model for tool bar selection.
	 */
	public ComboBoxModel getToolBarSelector() {
		return toolbarList;
	}

	/**
	 * Returns the action for delete operation.
	 * @return the action for delete operation.
	 */
	public Action getDeleteAction() {
		return deleteAction;
	}

	/**
	 * Returns the action for rename operation.
	 * @return the action for rename operation.
	 */
	public Action getRenameAction() {
		return renameAction;
	}

	/**
	 * Returns the action for new tool bar.
	 * @return the action for new tool bar.
	 */
	public Action getNewAction() {
		return newAction;
	}

	/**
	 * Returns the action for icons&text tool bar style.
	 * @return the action for icons&text tool bar style.
	 */
	public Action getIconAndTextStyleAction() {
		return iconAndTextStyleAction;
	}

	/**
	 * Returns the action for icon tool bar style.
	 * @return the action for icon tool bar style.
	 */
	public Action getIconStyleAction() {
		return iconStyleAction;
	}

	/**
	 * Returns the action for text tool bar style.
	 * @return the action for text tool bar style.
	 */
	public Action getTextStyleAction() {
		return textStyleAction;
	}

	/**
	 * Returns the model for the selected group.
	 * @return the model for the selected group.
	 */
	public ItemGroupModel getSelectedToolBarModel() {
		return selectedGroup;
	}

	/**
	 * Determines whether the user can add or delete tool bars.
	 * @return true if the user can add or delete tool bars.
	 */
	public boolean getCanAddDelete() {
		return canAddDelete;
	}

	/**
	 * Determines whether the user can add or delete tool bars.
	 * @param canAddDelete            true if the user can add or delete tool bars.
	 */
	public void setCanAddDelete(boolean canAddDelete) {
		// Refreshes the actions at once so New and Delete follow the new permission.
		this.canAddDelete = canAddDelete;
		updateActions();
	}

	/**
	 * Determines whether MarvinSketch uses large icons.
	 * @return true if MarvinSketch uses large icons.
	 */
	public boolean getUseLargeIcons() {
		return guiRegistry.getUseLargeIcons();
	}

	/**
	 * Determines whether MarvinSketch uses large icons.
	 * @param b   true if MarvinSketch uses large icons.
	 */
	public void setUseLargeIcons(boolean b) {
		guiRegistry.setUseLargeIcons(b);
	}

	private class NewAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			doNew();
		}
	}

	private class RenameAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			doRename();
		}
	}

	private class StyleAction extends AbstractStateAction {

		private int style;

		public StyleAction(int style) {
			// The style actions are toggles whose selected state is driven by updateStyleAction,
			// not by clicks alone.
			super(false, true);
			this.style = style;
		}

		public int getStyle() {
			return style;
		}

		public void actionPerformed(ActionEvent e) {
			doSetStyle(style);
		}
	}

	private class DeleteAction extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			doDelete();
		}
	}

	/**
	 * Tool bars that can be chosen by the user as the current tool bar.
	 */
	private class ExtendedComboBoxModel extends DefaultComboBoxModel {

		public ExtendedComboBoxModel(Object[] items) {
			super(items);
		}

		/**
		 * An index range of -1 to -1 signals a change of the selected item rather than of a list
		 * element.
		 */
		private void selectedChanged() {
			fireContentsChanged(this, -1, -1);
		}
	}

	/**
	 * Only contentsChanged matters; adding or removing elements leaves the selection to the
	 * following contentsChanged event.
	 */
	private class ToolBarSelectionHandler implements ListDataListener {
		public void contentsChanged(ListDataEvent e) {
			updateSelection();
		}

		public void intervalAdded(ListDataEvent e) {
			// do nothing
		}

		public void intervalRemoved(ListDataEvent e) {
			// do nothing
		}
	}

}
