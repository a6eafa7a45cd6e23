/*
 * Builds the panel for editing menus: a combo box picks a menu, a list shows its entries, and
 * buttons and popup buttons run actions taken from MenuManagerModel and its selected-menu
 * ItemGroupModel. Components are created and wired only when buildComponent runs, then laid out
 * with a form builder. Selecting a list entry refreshes a read-only text area with the group
 * model's description.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.MenuManagerModel;
import beldetia.marvin.uif.util.swing.AbstractView;
import beldetia.marvin.uif.util.swing.PopupButton;

import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MenuView extends AbstractView {

  private final MenuManagerModel model;
  private final ItemGroupModel menuModel;

  private JComboBox menuComboBox;
  private JButton newMenuButton;
  private JList contentList;
  private JButton moveUpButton;
  private JButton moveDownButton;
  private JButton addButton;
  private PopupButton modifyButton;
  private PopupButton menuButton;
  private JTextArea detailsArea;


  public MenuView(MenuManagerModel model) {
    this.model = model;
    // The group model is fetched once here, so the list, the entry buttons and the details text
    // all bind to this same ItemGroupModel instance.
    this.menuModel = model.getSelectedMenuModel();
  }

  private void initComponents() {
    menuComboBox = new JComboBox(model.getMenuSelector());
    menuComboBox.setRenderer(new MenuPathRenderer(model.getProvider()));
    newMenuButton = new JButton(model.getNewAction());
    menuButton = new PopupButton(getString("menu.name"));
    menuButton.getPopupMenu().add(model.getMoveAction());
    menuButton.getPopupMenu().add(model.getRenameAction());
    menuButton.getPopupMenu().addSeparator();
    menuButton.getPopupMenu().add(model.getDeleteAction());

    contentList = new JList(menuModel.getListModel());
    // The list uses the model's own selection model rather than a private one.
    contentList.setSelectionModel(menuModel.getSelectionModel());
    contentList.setCellRenderer(new ItemRenderer(menuModel.getProvider()));
    contentList.setVisibleRowCount(8);
    moveUpButton = new JButton(menuModel.getMoveUpAction());
    moveDownButton = new JButton(menuModel.getMoveDownAction());
    addButton = new JButton(menuModel.getAddAction());
    modifyButton = new PopupButton(getString("modify.name"));
    modifyButton.getPopupMenu().add(menuModel.getAddSubMenuAction());
    modifyButton.getPopupMenu().add(menuModel.getAddSeparatorAction());
    modifyButton.getPopupMenu().addSeparator();
    modifyButton.getPopupMenu().add(menuModel.getRenameAction());
    modifyButton.getPopupMenu().addSeparator();
    modifyButton.getPopupMenu().add(menuModel.getDeleteAction());

    // The text area is read-only, transparent and word-wrapped, so it reads like a multi-line
    // label inside its scroll pane.
    detailsArea = new JTextArea(menuModel.getDescription(), 3, 40);
    detailsArea.setEditable(false);
    detailsArea.setOpaque(false);
    detailsArea.setWrapStyleWord(true);
    detailsArea.setLineWrap(true);

    updateView();
  }

  private void initEventHandling() {
    contentList.addListSelectionListener(new SelectionChangeHandler());
  }

  @Override
  protected JComponent buildComponent() {
    // Components must exist before event handling is attached, since the listener is added to
    // contentList.
    initComponents();
    initEventHandling();

    CustomFormBuilder builder = ViewUtils.createFormBuilder();
    CellConstraints cc = new CellConstraints();

    builder.appendSeparator(getString("menu.label"));
    builder.append(getString("menus.label"), menuComboBox, newMenuButton);
    builder.append("", null, menuButton);
    builder.appendSeparator(getString("contents.label"));
    builder.append(getString("entries.label"), null, addButton);
    builder.append("", null, moveUpButton);
    builder.append("", null, moveDownButton);
    builder.append("", null, modifyButton);
    builder.setRowGroupingEnabled(false);
    // After the four button rows, the cursor steps back up six rows and over two columns, so the
    // list's scroll pane is placed beside the buttons in a cell eight rows tall.
    builder.nextLine(-6);
    builder.nextColumn(2);
    builder.appendRow("p:grow");
    builder.add(new JScrollPane(contentList),
        cc.xywh(builder.getColumn(), builder.getRow(), 1, 8));

    // Jumps to one past the last row so the details section goes below everything. For example,
    // with 20 rows and the cursor on row 12, nextLine(9) lands on row 21.
    builder.nextLine(builder.getRowCount() - builder.getRow() + 1);
    builder.appendSeparator(getString("details.label"));
    // The details scroll pane spans every column from the leading offset to the last.
    builder.append(new JScrollPane(detailsArea), builder.getColumnCount() - builder.getLeadingColumnOffset());

    model.setComponent(builder.getPanel());

    return builder.getPanel();
  }

  private void updateView() {
    detailsArea.setText(menuModel.getDescription());
  }

  private class SelectionChangeHandler implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent e) {
      updateView();
    }

  }

}
