/*
 * Shows the GUI configurations in a list beside a column of buttons whose actions all come from a
 * ConfigurationModel, with import and export buttons in a bar below. The list shares the model's
 * selection model and double-click handler, and its renderer asks the model which row is active so
 * it can mark that row in bold with a localized suffix. Once built, the panel is handed back to
 * the model.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A view that lists the GUI configurations and offers actions to manage them.
 */
public class ConfigurationView extends AbstractView {

	/**
	 * Resource key of the suffix appended to the active configuration's name.
	 */
	private static final String ACTIVE = "active";

	private ConfigurationModel model;

	private JList configurationList;

	private JButton activateButton;

	private JButton renameButton;

	private JButton deleteButton;

	private JButton copyButton;

	private JButton editButton;

	private JButton importButton;

	private JButton exportButton;

	public ConfigurationView(ConfigurationModel model) {
		this.model = model;
	}

	@Override
	protected JComponent buildComponent() {

		initComponents();

		// Column 1 holds the list, at least 150dlu wide, and column 3 holds the buttons. Rows 1,
		// 3, 5, 7 and 9 hold the buttons, row 10 absorbs extra height and row 12 holds the
		// import/export bar.
		FormLayout layout = new FormLayout(
				"max(pref;150dlu), 4dlu, pref",
				"pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 0:grow, 2dlu, pref");

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		// The list spans rows 1 through 10, so it sits beside all five buttons and grows with row
		// 10.
		builder.add(new JScrollPane(configurationList), cc.xywh(1, 1, 1, 10));
		builder.add(activateButton, cc.xy(3, 1));
		builder.add(editButton, cc.xy(3, 3));
		builder.add(renameButton, cc.xy(3, 5));
		builder.add(copyButton, cc.xy(3, 7));
		builder.add(deleteButton, cc.xy(3, 9));
		builder.add(editButton, cc.xy(3, 3));

		ButtonBarBuilder buttonBuilder = new ButtonBarBuilder();
		// The leading glue pushes the import and export buttons to the right edge.
		buttonBuilder.addGlue();
		buttonBuilder.addButton(importButton);
		buttonBuilder.addRelatedGap();
		buttonBuilder.addButton(exportButton);
		builder.add(buttonBuilder.getPanel(), cc.xyw(1, 12, 3));

		// getPanel returns the same panel instance that is returned below, so the model receives
		// the displayed component.
		model.setComponent(builder.getPanel());

		return builder.getPanel();
	}

	private void initComponents() {
		activateButton = new JButton(model.getActivateAction());
		editButton = new JButton(model.getEditAction());
		renameButton = new JButton(model.getRenameAction());
		copyButton = new JButton(model.getCopyAction());
		deleteButton = new JButton(model.getDeleteAction());
		importButton = new JButton(model.getImportAction());
		exportButton = new JButton(model.getExportAction());

		configurationList = new JList(model.getConfigurations());
		// Once a selection settles, the selected row is scrolled into view. Adjusting events are
		// skipped, and -1 means nothing is selected.
		configurationList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				int index = configurationList.getSelectedIndex();
				if (index != -1) {
					configurationList.scrollRectToVisible(configurationList
							.getCellBounds(index, index));
				}
			}
		});
		// The listener above still fires after this replacement, because JList forwards events
		// from whatever selection model it currently has.
		configurationList.setSelectionModel(model.getConfigurationSelection());
		configurationList.setCellRenderer(new RegistryRenderer());
		configurationList.addMouseListener(model.getDoubleClickHandler());
	}

	/**
	 * Draws each GUIRegistry by its display name and marks the active one by row index.
	 */
	private class RegistryRenderer implements ListCellRenderer {

		private ListCellRenderer delegate = new DefaultListCellRenderer();

		private Font boldFont;

		public RegistryRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			GUIRegistry registry = (GUIRegistry)value;
			String name = registry != null ? registry.getDisplayName() : null;
			// Activity is decided by position. For example, if the model reports active index 2,
			// only the third row gets the suffix and bold font.
			boolean active = registry != null
					&& model.getActiveItemIndex() == index;

			if (active && name != null) {
				name = name + " " + getString(ACTIVE);
			}

			Component result = delegate.getListCellRendererComponent(list, name,
					index, isSelected, cellHasFocus);
			if (active) {
				// The bold font is applied after the delegate call, because
				// DefaultListCellRenderer resets the font to the list font on each call, which
				// returns inactive rows to normal.
				result.setFont(getBoldFont(result.getFont()));
			}

			return result;
		}

		private Font getBoldFont(Font originalFont) {
			if (boldFont == null) {
				// Derived once from the first font seen and reused afterwards.
				boldFont = originalFont.deriveFont(Font.BOLD);
			}
			return boldFont;
		}
	}

}
