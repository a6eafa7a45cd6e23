/*
 * Builds the panel for editing popup menus. A combo box picks a popup, and a list of its entries
 * with move, add and modify buttons binds to the ItemGroupModel that the PopupManagerModel
 * supplies. Everything is created when buildComponent runs. List selection changes rewrite a
 * read-only details area from the group model's description.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.PopupManagerModel;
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

public class PopupView extends AbstractView {

  private final PopupManagerModel model;
  private final ItemGroupModel menuModel;

  private JComboBox popupComboBox;
  private JButton spacerButton;
  private JList contentList;
  private JButton moveUpButton;
  private JButton moveDownButton;
  private JButton addButton;
  private PopupButton modifyButton;
  private JTextArea detailsArea;


  public PopupView(PopupManagerModel model) {
    this.model = model;
    this.menuModel = model.getMenuModel();
  }

  private void initComponents() {
    popupComboBox = new JComboBox(model.getPopupSelector());
    // The rendered path includes the root, and names come from the group model's provider.
    popupComboBox.setRenderer(new MenuPathRenderer(menuModel.getProvider(), true));
    spacerButton = new JButton("WWW");
    spacerButton.setVisible(false);

    // The list shares the group model's list model and selection model, so its entries and
    // selection are the model's own.
    contentList = new JList(menuModel.getListModel());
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

    // The area starts with the current description; later text comes from updateView on selection
    // changes.
    detailsArea = new JTextArea(menuModel.getDescription(), 3, 40);
    detailsArea.setEditable(false);
    detailsArea.setOpaque(false);
    detailsArea.setWrapStyleWord(true);
    detailsArea.setLineWrap(true);
  }

  private void initEventHandling() {
    contentList.addListSelectionListener(new SelectionChangeHandler());
  }

  @Override
  protected JComponent buildComponent() {
    initComponents();
    initEventHandling();

    CustomFormBuilder builder = ViewUtils.createFormBuilder();
    CellConstraints cc = new CellConstraints();

    builder.appendSeparator(getString("popup.label"));
    builder.append(getString("popups.label"), popupComboBox, true);

    builder.appendSeparator(getString("contents.label"));
    builder.append(getString("contents.label"), null, addButton);
    builder.append("", null, moveUpButton);
    builder.append("", null, moveDownButton);
    builder.append("", null, modifyButton);
    // The growing row is appended before the cursor steps back six rows and two columns, so the
    // eight-row list cell beside the buttons can take up extra height.
    builder.appendRow("0:grow");
    builder.nextLine(-6);
    builder.nextColumn(2);
    builder.add(new JScrollPane(contentList),
        cc.xywh(builder.getColumn(), builder.getRow(), 1, 8));

    // Moves to one past the last row so the details start below the list. For example, 18 rows
    // with the cursor on row 10 gives nextLine(9), landing on row 19.
    builder.nextLine(builder.getRowCount() - builder.getRow() + 1);
    builder.setRowGroupingEnabled(false);
    builder.appendSeparator(getString("details.label"));
    // The details scroll pane spans every column from the leading offset to the end.
    builder.append(new JScrollPane(detailsArea), builder.getColumnCount() - builder.getLeadingColumnOffset());

    // The built panel is handed to the group model rather than the manager model.
    menuModel.setComponent(builder.getPanel());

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
