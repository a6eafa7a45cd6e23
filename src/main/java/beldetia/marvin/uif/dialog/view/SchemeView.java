/*
 * Builds the keyboard shortcut scheme editor. An upper panel lists schemes with activate,
 * duplicate and delete buttons and a "based on" label. A lower panel shows categories, commands
 * and the shortcuts of the selected command. All lists, selection models and actions come from
 * SchemeManagerModel; the view only lays them out and renders cells. Text comes from a resource
 * bundle named after this class, and once a scheme selection settles, the based-on label is
 * refreshed from the model's parent name.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.dialog.model.SchemeManagerModel;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SchemeView extends AbstractView {

  private static final String ACTIVE_LABEL = "active.label";
  private static final String SCHEMES_TITLE = "schemes.title";
  private static final String SCHEME_LABEL = "scheme.label";
  private static final String BASED_ON_LABEL = "basedOn.label";
  private static final String COMMANDS_TITLE = "commands.title";
  private static final String COMMANDS_LABEL = "commands.label";
  private static final String CATEGORIES_LABEL = "categories.label";
  private static final String SHORTCUTS_LABEL = "shortcuts.label";

  private SchemeManagerModel model;
  /**
   * Loaded in the constructor under the class's fully qualified name; its keys are the string
   * constants above.
   */
  private ResourceBundle bundle;

  private JList schemeList;

  private JList categoryList;
  private JList commandList;
  private JList shortcutList;

  private JButton duplicateButton;
  private JButton activateButton;
  private JButton addShortcutButton;
  private JButton removeShortcutButton;
  private JButton deleteSchemeButton;

  private JLabel basedOnLabel;

  /**
   * Formats the based-on label, with the parent scheme name passed as its single argument.
   */
  private MessageFormat basedOnLabelFormat;


  public SchemeView(SchemeManagerModel model) {
    this.model = model;
    bundle = ResourceBundle.getBundle(SchemeView.class.getName());
    basedOnLabelFormat = new MessageFormat(getString("basedOn.label"));
  }

  @Override
  protected JComponent buildComponent() {
    initComponents();
    initEventHandling();

    // A single growing column stacks the scheme panel above the command panel.
    FormLayout layout = new FormLayout("p:grow");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    builder.append(buildSchemePanel());
    builder.append(buildCommandPanel());

    model.setComponent(builder.getPanel());
    return builder.getPanel();
  }

  private JComponent buildSchemePanel() {
    CustomFormBuilder builder = ViewUtils.createFormBuilder();
    CellConstraints cc = new CellConstraints();

    builder.appendSeparator(bundle.getString(SCHEMES_TITLE));
    builder.append(bundle.getString(SCHEME_LABEL), null, activateButton);
    builder.append("", null, duplicateButton);
    builder.append("", null, deleteSchemeButton);
    builder.appendRow("0:grow");
    builder.nextLine(2);
    builder.append("", basedOnLabel);
    // After the three button rows, the grow row and the based-on line, the cursor steps back seven
    // rows and over two columns, so the scheme list sits beside the buttons in a six-row cell.
    builder.nextLine(-7);
    builder.nextColumn(2);
    builder.add(new JScrollPane(schemeList),
        cc.xywh(builder.getColumn(), builder.getRow(), 1, 6));
    return builder.getPanel();
  }

  private Component buildCommandPanel() {
    // The first 6dlu column is an indent, and leadingColumnOffset(1) makes each appended line
    // start after it, so the category and command columns sit side by side with a 4dlu gap.
    FormLayout layout = new FormLayout("6dlu, p:grow, 4dlu, p:grow");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    builder.leadingColumnOffset(1);
    builder.appendSeparator(bundle.getString(COMMANDS_TITLE));
    builder.append(bundle.getString(CATEGORIES_LABEL));
    builder.append(bundle.getString(COMMANDS_LABEL));
    // The labels went into the row above; this row places the two lists under them, each in its
    // own scroll pane.
    builder.append(new JScrollPane(categoryList), new JScrollPane(commandList));
    builder.append(buildShortcutPanel());

    return builder.getPanel();
  }

  private Component buildShortcutPanel() {
    FormLayout layout = new FormLayout("p, 4dlu, p");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    CellConstraints cc = new CellConstraints();

    builder.append(bundle.getString(SHORTCUTS_LABEL));
    builder.nextLine();
    builder.append("", addShortcutButton);
    builder.append("", removeShortcutButton);
    builder.appendRow("0:grow");
    // Steps back up two rows to put the shortcut list in a four-row cell next to the add and
    // remove button rows.
    builder.nextLine(-2);
    builder.add(new JScrollPane(shortcutList),
        cc.xywh(builder.getColumn(), builder.getRow(), 1, 4));

    return builder.getPanel();
  }

  private void initComponents() {
    schemeList = new JList(model.getSchemesList());
    schemeList.setCellRenderer(new SchemeRenderer());
    schemeList.setSelectionModel(model.getSchemeSelection());
    schemeList.setVisibleRowCount(3);
    basedOnLabel = new JLabel();
    duplicateButton = new JButton(model.getDuplicateAction());
    activateButton = new JButton(model.getActivateAction());
    deleteSchemeButton = new JButton(model.getRemoveAction());

    categoryList = new JList(model.getCategoriesList());
    categoryList.setCellRenderer(new CategoryRenderer());
    // The prototype is set after the renderer, so the list measures it with CategoryRenderer and
    // fixes its cell width and height from that value.
    categoryList.setPrototypeCellValue(new Category("dummy", "MMMMMMMMMMMMMMMMMMMM"));
    categoryList.setSelectionModel(model.getCategorySelection());
    categoryList.setVisibleRowCount(8);
    commandList = new JList(model.getActionsList());
    commandList.setSelectionModel(model.getActionSelection());
    // Copies the width just derived from the category prototype, so the command list matches the
    // category list's width.
    commandList.setFixedCellWidth(categoryList.getFixedCellWidth());
    commandList.setCellRenderer(new ActionRenderer());
    commandList.setVisibleRowCount(8);
    shortcutList = new JList(model.getShortcutsList());
    shortcutList.setSelectionModel(model.getShortcutsSelection());
    shortcutList.setCellRenderer(new ShortcutRenderer());
    shortcutList.setVisibleRowCount(4);
    // A shortcut holding all four modifiers sets the cell width for the longest shortcut names.
    shortcutList.setPrototypeCellValue(new KeyboardShortcut(
        KeyStroke.getKeyStroke("shift control meta alt M")));
    addShortcutButton = new JButton(model.getAddShortcutAction());
    removeShortcutButton = new JButton(model.getRemoveShortcutAction());

    // Fills the based-on label once, before any selection event arrives.
    updateView();
  }

  private void initEventHandling() {
    schemeList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Ignores events fired while the selection is still changing, so the label updates once
        // per settled selection.
        if (e.getValueIsAdjusting()) {
          return;
        }
        updateView();
      }
    });
  }

  private void updateView() {
    String basedOn = model.getParentName();
    // A scheme without a parent is shown with the literal "none".
    if (basedOn == null) {
      basedOn = "none";
    }
    basedOnLabel.setText(basedOnLabelFormat.format(new Object[] {basedOn}));
  }

  private class SchemeRenderer extends DefaultListCellRenderer {

    private Font boldFont;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      // The bold font is derived once from the list's font on the first call and reused for later
      // cells.
      if (boldFont == null) {
        boldFont = list.getFont().deriveFont(Font.BOLD);
      }

      ShortcutScheme scheme = (ShortcutScheme) value;
      String name = scheme.getName();
      if (scheme.isActive()) {
        name += bundle.getString(ACTIVE_LABEL);
      }
      Component delegate = super.getListCellRendererComponent(list, name, index, isSelected,
          cellHasFocus);
      // The bold font must be set after the super call, because DefaultListCellRenderer resets the
      // font to the list's font on each call. That same reset returns inactive rows to the normal
      // font.
      if (scheme.isActive()) {
        delegate.setFont(boldFont);
      }

      return delegate;
    }

  }

  private class ShortcutRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      Shortcut shortcut = (Shortcut) value;
      // A null shortcut renders as empty text.
      String name = shortcut != null ? shortcut.getName() : null;
      return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
    }

  }

}
