/*
 * Builds the toolbar configuration panel, where a combo box picks a toolbar from the manager
 * model's selector, a popup button offers rename, delete and style actions, and a table lists the
 * entries of the toolbar group model taken from the manager at construction. buildComponent must
 * run first: it creates the components, then attaches listeners, then lays everything out with the
 * ViewUtils form builder and hands the panel to both models. Selection changes in the entry table
 * refresh the description area and the large-icons check box. Toggling the check box writes its
 * state back to the manager model.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.ToolBarManagerModel;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.swing.AbstractView;
import beldetia.marvin.uif.util.swing.PopupButton;

import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Toolbar configurator view. Allows to select which toolbar should be
 * edited (if more than one). Allows to specify show/hide state and
 * order of toolbar entries.
 */
public class ToolBarView extends AbstractView {

	/**
	 * Labels for the toolbar section come from this bundle, which is named after the class; the
	 * other sections use the inherited getString.
	 */
	private ResourceBundle bundle;

	private final ToolBarManagerModel model;
	/**
	 * This is final and is set once, so the table, buttons and description stay wired to whichever
	 * toolbar was selected when the view was constructed.
	 */
	private final ItemGroupModel toolbarModel;

	private JComboBox menuComboBox;
	private JButton newMenuButton;
	private JTable contentList;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton addButton;
	private PopupButton modifyButton;
	private PopupButton menuButton;
	private JTextArea detailsArea;
	private JCheckBox largeIcons;

	public ToolBarView(ToolBarManagerModel model) {
		this.model = model;
		this.toolbarModel = model.getSelectedToolBarModel();
		bundle = ResourceBundle.getBundle(ToolBarView.class.getName());
	}

	/**
	 * Initializes all Swing components.
	 */
	private void initComponents() {
		menuComboBox = new JComboBox(model.getToolBarSelector());
		menuComboBox.setRenderer(new ToolBarRenderer());
		newMenuButton = new JButton(model.getNewAction());
		menuButton = new PopupButton(bundle.getString("toolbar.name"));
		menuButton.getPopupMenu().add(model.getRenameAction());
		// Delete is offered only when the manager allows adding and deleting toolbars, and
		// buildComponent uses the same flag to place the buttons.
		if (model.getCanAddDelete()) {
			menuButton.getPopupMenu().add(model.getDeleteAction());
		}
		menuButton.getPopupMenu().addSeparator();
		// Each style action becomes a radio menu item, and ToggleButtonBinding keeps its selected
		// state tied to the action.
		menuButton.getPopupMenu().add(createRadio(model.getIconStyleAction()));
		menuButton.getPopupMenu().add(createRadio(model.getTextStyleAction()));
		menuButton.getPopupMenu().add(createRadio(model.getIconAndTextStyleAction()));
		// The maximum size is pinned to the preferred size, so a layout that honours it cannot
		// stretch the check box.
		largeIcons = new JCheckBox(bundle.getString("largeicons.label")) {
			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};

		contentList = new JTable(new ItemTableAdapter(toolbarModel.getListModel())) {

			@Override
			public Dimension getPreferredScrollableViewportSize() {
				Dimension result = super.getPreferredScrollableViewportSize();
				// Only the height is replaced, with a fixed count of rows; for example, a row
				// height of 20 asks for 8 × 20 = 160 pixels, while the width comes from the size
				// set after layout below.
				result.height = ViewUtils.DEFAULT_ROW_NUMBER * getRowHeight();
				return result;
			}

			@Override
			public boolean getScrollableTracksViewportHeight() {
				Container viewPort = getParent();
				if (!(viewPort instanceof JViewport)) {
					return false;
				}
				// The table fills the viewport's height only while its rows are shorter than the
				// viewport, and otherwise keeps its preferred height so the pane scrolls; outside
				// a viewport it never stretches.
				return getPreferredSize().height < viewPort.getHeight();
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// Only cells inside the row range with a non-null value get the class-based
				// renderer for their column; any other cell falls back to the Object renderer.
				if (row < getRowCount() && column <= getColumnCount() && getValueAt(row, column) != null) {
					return super.getCellRenderer(row, column);
				}
				return getDefaultRenderer(Object.class);
			}

		};
		contentList.setSelectionModel(toolbarModel.getSelectionModel());
		TableCellRenderer itemRenderer = new ItemRenderer(toolbarModel.getProvider());
		contentList.setDefaultRenderer(Item.class, itemRenderer);
		contentList.setTableHeader(null);
		contentList.setColumnSelectionAllowed(false);
		contentList.getColumnModel().setColumnMargin(2);
		// Column 0 is capped at the width of the renderer at (0,0) given Boolean.TRUE, plus 4; for
		// example, a 13-pixel component gives a maximum of 17.
		contentList.getColumnModel().getColumn(0).setMaxWidth(4
				+ contentList.getCellRenderer(0, 0).
				getTableCellRendererComponent(contentList, Boolean.TRUE, false, false, 0, 0)
				.getPreferredSize().width);
		// Space runs the toggle action while the table has focus.
		contentList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		contentList.getActionMap().put("toggle", new ToggleAction());
		// The row height is the row margin plus the ItemRenderer's height for a null value; for
		// example, a margin of 1 and a height of 18 give rows of 19.
		contentList.setRowHeight(contentList.getRowMargin()
			+ itemRenderer.getTableCellRendererComponent(contentList, null, false, false, 0, 0).getPreferredSize().height);
		contentList.setShowHorizontalLines(false);
		// Columns are laid out before the preferred size is read, so the viewport width reflects
		// the capped first column.
		contentList.doLayout();
		contentList.setPreferredScrollableViewportSize(contentList.getPreferredSize());
		moveUpButton = new JButton(toolbarModel.getMoveUpAction());
		moveDownButton = new JButton(toolbarModel.getMoveDownAction());
		addButton = new JButton(toolbarModel.getAddAction());

		modifyButton = new PopupButton(bundle.getString("modify.name"));
		modifyButton.getPopupMenu().add(toolbarModel.getRenameAction());
		modifyButton.getPopupMenu().add(toolbarModel.getDeleteAction());
		modifyButton.getPopupMenu().addSeparator();
		modifyButton.getPopupMenu().add(toolbarModel.getAddSeparatorAction());

		// The description area is read-only, transparent, 3 rows by 40 columns, and wraps at word
		// boundaries.
		detailsArea = new JTextArea(toolbarModel.getDescription(), 3, 40);
		detailsArea.setEditable(false);
		detailsArea.setOpaque(false);
		detailsArea.setWrapStyleWord(true);
		detailsArea.setLineWrap(true);
		// This must come last, because updateView needs both detailsArea and largeIcons to exist.
		updateView();
	}

	/**
	 * Creates a radio button menu item out of an action
	 * @param action the action
	 * @return JRadioButtonMenuItem instance
	 */
	private Component createRadio(Action action) {
		JRadioButtonMenuItem button = new JRadioButtonMenuItem(action);
		ToggleButtonBinding.bind(button, action);
		return button;
	}

	/**
	 * Initializes event handling
	 */
	private void initEventHandling() {
		// The table's selection model is the group model's, so this listener hears selection
		// changes made from either side.
		contentList.getSelectionModel().addListSelectionListener(new SelectionChangeHandler());
		// The listener is added after initComponents has set the check box, so that initial
		// setSelected does not write back to the model.
		largeIcons.addItemListener(new ItemChangeHandler());
	}

	@Override
	protected JComponent buildComponent() {
		initComponents();
		initEventHandling();
		CustomFormBuilder builder = ViewUtils.createFormBuilder();
		CellConstraints cc = new CellConstraints();
		builder.appendSeparator(bundle.getString("toolbars.label"));
		builder.append(bundle.getString("toolbar.label"), menuComboBox);
		// When add and delete are allowed, the new button takes its own row and the popup button
		// goes beside the check box; otherwise the popup button takes that row and nothing follows
		// the check box.
		JComponent first = model.getCanAddDelete() ? newMenuButton : menuButton;
		JComponent second = model.getCanAddDelete() ? menuButton : null;
		builder.append(first);
		builder.append("", largeIcons, second);

		builder.appendSeparator(getString("contents.label"));
		// Each button row leaves its middle cell empty for the entry table.
		builder.append(getString("entries.label"), null, addButton);
		builder.append("", null, moveUpButton);
		builder.append("", null, moveDownButton);
		builder.append("", null, modifyButton);
		// Steps back up to the entries row and over to its empty middle cell; row grouping is
		// switched off so the appended growing row can stretch, and the table's scroll pane then
		// spans eight rows beside the buttons.
		builder.nextLine(-6);
		builder.nextColumn(2);
		builder.setRowGroupingEnabled(false);
		builder.appendRow("p:grow");
		builder.add(new JScrollPane(contentList), cc.xywh(builder.getColumn(), builder.getRow(), 1, 8));
		// Moves the cursor past the last row, so the details section starts below the table.
		builder.nextLine(builder.getRowCount() - builder.getRow() + 1);
		builder.appendSeparator(getString("details.label"));
		// The details area spans every column after the leading offset; for example, 6 columns
		// minus an offset of 1 gives 5.
		builder.append(new JScrollPane(detailsArea), builder.getColumnCount() - builder.getLeadingColumnOffset());

		// Both models receive the same panel.
		model.setComponent(builder.getPanel());
		toolbarModel.setComponent(builder.getPanel());
		return builder.getPanel();
	}

	/**
	 * Updates view to reflect models state
	 */
	private void updateView() {
		detailsArea.setText(toolbarModel.getDescription());
		largeIcons.setSelected(model.getUseLargeIcons());
	}

	/**
	 * Selection change handler. Updates views description when the user
	 * selects different items.
	 */
	private class SelectionChangeHandler implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// This runs on every selection event, including adjusting ones.
			updateView();
		}

	}

	/**
	 * Updates models state to represent views use large icons state.
	 */
	private class ItemChangeHandler implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Both select and deselect events copy the current check box state.
			model.setUseLargeIcons(largeIcons.isSelected());
		}

	}

	/**
	 * Custom cell renderer for the list We show the toolbar's name.
	 */
	private class ToolBarRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// A null item, or one without display properties, renders as an empty string.
			Item item = (Item) value;
			String name;
			if (item != null && item.getDisplayProperties() != null) {
				name = item.getDisplayProperties().getDisplayName();
			} else {
				name = "";
			}
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		}

	}

	/**
	 * Toggle action that represents the space key press action. Toggles the first
	 * column of the selected row.
	 */
	private class ToggleAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			int selectedRow = contentList.getSelectedRow();
			// The guard is repeated here because actionPerformed can also be called directly,
			// without the enabled check.
			if (selectedRow != -1) {
				Boolean selected = (Boolean) contentList.getValueAt(selectedRow, 0);
				// The inverted flag in column 0 is written back through the table model.
				contentList.setValueAt(!selected, selectedRow, 0);
			}
		}

		@Override
		public boolean isEnabled() {
			// The enabled state is computed on each query, so the space binding fires only while a
			// row is selected.
			return contentList.getSelectedRow() != -1;
		}

	}
}
