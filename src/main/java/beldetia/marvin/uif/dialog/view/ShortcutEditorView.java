/*
 * Edits one keyboard shortcut. A ShortcutEditorField shows the model's shortcut, a red label names
 * any command already assigned to it, and tab and clear buttons run the model's actions. The view
 * listens in both directions: it writes field actions into the model and redraws from model
 * property changes. The updating flag stops either direction from re-entering the other during an
 * update.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.shortcut.ShortcutEditorField;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ShortcutEditorView extends AbstractView implements PropertyChangeListener, ActionListener {

  private static final int FIELD_WIDTH = 40;
  private static final String SHORTCUT_LABEL = "shortcut.label";
  private static final String BASED_ON_LABEL = "assigned.label";
  private ShortcutModel model;
  private MessageFormat assignedLabelFomat;
  private JButton tabButton;
  private JButton clearButton;
  private ShortcutEditorField field;
  private JLabel assignedCommandLabel;
  /**
   * True while the view is syncing with the model; events that arrive in the meantime are dropped.
   */
  private boolean updating;


  public ShortcutEditorView(ShortcutModel model) {
    this.model = model;
    assignedLabelFomat = new MessageFormat(getString(BASED_ON_LABEL));
  }

  private void initComponents() {
    tabButton = new JButton(model.getTabAction());
    clearButton = new JButton(model.getClearAction());
    field = new ShortcutEditorField(FIELD_WIDTH);
    assignedCommandLabel = new JLabel();
    assignedCommandLabel.setForeground(Color.RED);
    updateView();
  }

  private void initEventHandling() {
    field.addActionListener(this);
    model.addPropertyChangeListener(this);
  }

  @Override
  protected JComponent buildComponent() {
    initComponents();
    initEventHandling();

    FormLayout layout = new FormLayout("p, 6dlu, fill:p");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    builder.append(getString(SHORTCUT_LABEL), field);
    builder.append(assignedCommandLabel, 3);
    ButtonBarBuilder buttonBuilder = new ButtonBarBuilder();
    buttonBuilder.addGlue();
    buttonBuilder.addButton(tabButton);
    buttonBuilder.addRelatedGap();
    buttonBuilder.addButton(clearButton);
    builder.append(buttonBuilder.getPanel(), 3);

    // Keyboard focus moves in the order the components were added to the panel rather than by
    // their screen position.
    builder.getPanel().setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());
    return builder.getPanel();
  }

  @Override
  public void propertyChange(PropertyChangeEvent ignored) {
    if (updating) {
      // change caused by this view updating the model.
      return;
    }

    try {
      // The flag is cleared in finally, so an exception from updateView cannot leave later events
      // blocked.
      updating = true;
      updateView();
    } finally {
      updating = false;
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (updating) {
      // event triggered by view changes.
      return;
    }
    updating = true;
    try {
      // update model.
      model.setShortcut(field.getShortcut());
      // Reloads the field from the model, so it shows the shortcut the model kept, and refreshes
      // the assigned-command label.
      updateView();
    } finally {
      updating = false;
    }
  }

  private void updateView() {
    field.setShortcut(model.getShortcut());

    String assignedCommand = model.getAssignedCommand();
    if (assignedCommand == null) {
      // A single space instead of empty text keeps the label's text height, so the row does not
      // collapse when nothing is assigned.
      assignedCommandLabel.setText(" ");
    } else {
      // The format takes the assigned command name as its only argument.
      assignedCommandLabel.setText(assignedLabelFomat.format(
          new Object[] { assignedCommand }));
    }
  }

}
