/*
 * Shows the items of one group in a list with move-up and move-down buttons, taking the list data,
 * selection and both actions from an ItemGroupModel. Because the selection model is shared, the
 * move actions operate on whatever row the user selects here. Widgets are created inside
 * buildComponent, so they exist only after that call.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A view used to change menu item position.
 */
public class ItemMoveView extends AbstractView {

	private static final String MENUPOSITION = "menuposition";

	private final ItemGroupModel model;

	private JList menuList;

	private JButton moveUpButton;

	private JButton moveDownButton;

	public ItemMoveView(ItemGroupModel model) {
		this.model = model;
	}

	private void initComponents() {
		menuList = new JList(model.getListModel());
		menuList.setSelectionModel(model.getSelectionModel());
		menuList.setCellRenderer(new ItemTextRenderer(model.getProvider()));
		// The prototype value makes JList derive a fixed cell size from one sample item instead of
		// measuring every item.
		menuList.setPrototypeCellValue(new DefaultItem("Dummy",
				new DisplayProperties("Dummy")));

		moveUpButton = new JButton(model.getMoveUpAction());
		moveDownButton = new JButton(model.getMoveDownAction()); 
	}

	@Override
	protected JComponent buildComponent() {

		initComponents();

		// Column 1 holds the list, at least 100dlu wide and growing. Rows 3 and 5 hold the buttons
		// in column 3, and the last row takes the remaining height.
		FormLayout layout = new FormLayout(
			"max(100dlu;pref):grow, 4dlu, p",
			"pref, 2dlu, pref, 2dlu, pref, 0:grow");

		PanelBuilder builder = new PanelBuilder(layout);

		CellConstraints cc = new CellConstraints();
		builder.addLabel(getString(MENUPOSITION));
		// The list spans rows 3 through 6, so it lines up with both buttons and stretches with the
		// growing row.
		builder.add(new JScrollPane(menuList), cc.xywh(1, 3, 1, 4));
		builder.add(moveUpButton, cc.xy(3, 3));
		builder.add(moveDownButton, cc.xy(3, 5));

		return builder.getPanel();
	}
}
