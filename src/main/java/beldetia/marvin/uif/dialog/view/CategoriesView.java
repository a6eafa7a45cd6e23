/*
 * Lays out a category list, a command list, an add button and a read-only description area, all
 * backed by a CategoriesModel. The lists take their data and selection models from that model, so
 * selection made in the view is the selection the model acts on. The description is re-read from
 * the model whenever the command selection changes. buildComponent creates the widgets and
 * attaches listeners before placing them, so widget fields are null until it has run.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A view that allows the user to configure a menu or tool bar.
 */
public class CategoriesView extends AbstractView {

	private static final String CATEGORY_LABEL = "category.label";

	private static final String COMMANDS_LABEL = "commands.label";

	private static final String DESCRIPTION_LABEL = "description.label";

	private final CategoriesModel model;

	private ResourceBundle bundle;

	private JList categoryList;

	private JList commandList;

	private JButton addButton;

	private JTextArea detailsArea;

	public CategoriesView(CategoriesModel model) {
		this.model = model;
		try {
			// A missing bundle is only logged, so construction continues with a null bundle, which
			// later reaches Utils.getString together with each label's default text.
			bundle = ResourceBundle.getBundle(CategoriesView.class.getName());
		}
		catch (MissingResourceException ex) {
			System.err.println(CategoriesView.class.getName() + ".properties not found");
		}
	}

	private String getString(String key, String defaultValue) {
		return Utils.getString(bundle, key, defaultValue);
	}

	/**
	 * Returns null until buildComponent has created the button.
	 */
	public JButton getDefaultButton() {
		return addButton;
	}

	protected JComponent buildComponent() {

		initComponents();
		initEventHandling();

		// The columns are category list, gap, command list, gap and button. The two lists are at
		// least 100dlu and 150dlu wide and share extra width equally. The rows are labels, gap,
		// lists (growing vertically), gap, separator, gap and description.
		FormLayout layout = new FormLayout(
				"fill:max(100dlu;pref):grow(0.5), 4dlu, fill:max(150dlu;pref):grow(0.5), 4dlu, default",
				"default, 2dlu, fill:max(150dlu;pref):grow, 4dlu, default, 2dlu, default");

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.addLabel(getString(CATEGORY_LABEL, "Category"), cc.xy(1, 1));
		builder.addLabel(getString(COMMANDS_LABEL, "Commands"), cc.xy(3, 1));
		builder.add(new JScrollPane(categoryList), cc.xy(1, 3));
		builder.add(new JScrollPane(commandList), cc.xy(3, 3));
		// The button is anchored to the top left so it keeps its preferred size instead of
		// stretching to the height of the lists.
		builder.add(addButton, cc.xy(5, 3, CellConstraints.LEFT, CellConstraints.TOP));
		builder.addSeparator(getString(DESCRIPTION_LABEL, "Description"),
				cc.xyw(1, 5, 5));
		builder.add(new JScrollPane(detailsArea), cc.xyw(1, 7, 5));

		return builder.getPanel();
	}

	private void initComponents() {
		categoryList = new JList(model.getCategoriesList());
		// Installing the model's selection model lets the model read the category selection
		// directly.
		categoryList.setSelectionModel(model.getCategorySelection());
		categoryList.setCellRenderer(new CategoryRenderer());

		commandList = new JList(model.getCommandsList());
		commandList.setSelectionModel(model.getCommandSelection());
		commandList.setCellRenderer(new ActionRenderer());

		addButton = new JButton(model.getAddAction());

		// The area is 3 rows by 30 columns. It is read-only, non-opaque so the panel background
		// shows through, and word-wrapped.
		detailsArea = new JTextArea(model.getDescription(), 3, 30);
		detailsArea.setEditable(false);
		detailsArea.setOpaque(false);
		detailsArea.setWrapStyleWord(true);
		detailsArea.setLineWrap(true);
	}

	private void updateView() {
		detailsArea.setText(model.getDescription());
	}

	private void initEventHandling() {
		// Only command selection refreshes the description. Double clicks are handled by a
		// listener supplied by the model.
		commandList.addListSelectionListener(new SelectionChangeHandler());
		commandList.addMouseListener(model.getDoubleClickHandler());
	}

	private class SelectionChangeHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateView();
		}
	}
}
