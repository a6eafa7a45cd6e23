package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a View class, that is suitable for managing Configurations.
 * User can specify if given configurations are active, and also select a current one.
 */
public class StartupConfigurationView extends AbstractView {
    /**
     * Bundle keys passed to getString for the checkbox label, the active-entry suffix and the
     * close action's name.
     */
    private static final String NEVER_AGAIN = "neverAgain";
    private static final String ACTIVE = "active";
    private static final String CLOSE = "close";

    private ConfigurationModel model;
    private JList configurationList;
    private JButton okButton;
    private JCheckBox neverAgain;

    public StartupConfigurationView(ConfigurationModel model) {
        this.model = model;
    }

    @Override
    public JComponent buildComponent() {
        initComponents();
        // The list column is at least 150dlu wide and the button sits in column 3; only row 3
        // grows, so extra height goes to the list, which spans rows 1 to 4.
        FormLayout layout = new FormLayout("max(pref;150dlu), 4dlu, pref", "pref, 2dlu, 0:grow, 2dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(new JScrollPane(configurationList), cc.xywh(1, 1, 1, 4));
        builder.add(okButton, cc.xywh(3, 1, 1, 1));
        builder.add(neverAgain, cc.xywh(1, 5, 2, 1));
        // The model receives the same panel that is returned.
        model.setComponent(builder.getPanel());
        return builder.getPanel();
    }

    private void initComponents() {
        CloseAction closeAction = new CloseAction();
        okButton = new JButton(closeAction);
        neverAgain = new JCheckBox(getString(NEVER_AGAIN));
        // Starts checked, so isNeverAgain reports true unless the user clears it.
        neverAgain.setSelected(true);
        configurationList = new JList(model.getConfigurations());

        //not using JCListController, because it is not set up for a View but a Model instance
        //so using the same behaviour: using ACCEPT and ENTER to trigger actions

        configurationList.getInputMap(JList.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ACCEPT, 0), CLOSE);
        configurationList.getInputMap(JList.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ACCEPT, 0), CLOSE);

        configurationList.getInputMap(JList.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CLOSE);
        configurationList.getInputMap(JList.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CLOSE);

        // ACCEPT and ENTER, in both the focused and ancestor maps, resolve to CLOSE, so these keys
        // hide the window just as the OK button does.
        configurationList.getActionMap().put(CLOSE, closeAction);

        configurationList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped, so activation runs once per
                // settled selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int index = configurationList.getSelectedIndex();
                // -1 means the selection was cleared; there is nothing to scroll to or activate.
                if (index != -1) {
                    configurationList.scrollRectToVisible(configurationList.getCellBounds(index, index));
                    // The activate action is invoked with a null event.
                    model.getActivateAction().actionPerformed(null);
                }
            }

        });

        // The listener was added to the JList, which relays events from whichever selection model
        // is current, so replacing the model here does not drop it.
        configurationList.setSelectionModel(model.getConfigurationSelection());
        configurationList.setCellRenderer(new RegistryRenderer());
    }

    /**
    * Query to determine if user would like to see this dialog
    *
    * @return true if the dialog should never be shown again
    */
    public boolean isNeverAgain() {
        // Valid only after buildComponent has created the checkbox.
        return neverAgain.isSelected();
    }

    /**
     * Renderer for displaying GUIRegistry instances. If a registry corresponds to
     * active configuration, then display a 'currently active' string, and set it to bold
     */
    private class RegistryRenderer implements ListCellRenderer {
        private ListCellRenderer delegate = new DefaultListCellRenderer();
        private Font boldFont;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            GUIRegistry registry = (GUIRegistry) value;
            String name = registry != null ? registry.getDisplayName() : null;
            // Whether a row is active depends on its index matching the model's active index, not
            // on the registry object.
            boolean active = registry != null && model.getActiveItemIndex() == index;
            if (active && name != null) {
                name += " " + getString(ACTIVE);
            }
            // A null registry renders with null text and no suffix.
            Component result = delegate.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            if (active) {
                result.setFont(getBoldFont(result.getFont()));
            }
            return result;
        }

        private Font getBoldFont(Font originalFont) {
            if (boldFont == null) {
                // Derived once from the first active cell's font and reused, so later font changes
                // are not picked up.
                boldFont = originalFont.deriveFont(Font.BOLD);
            }
            return boldFont;
        }
    }

    /**
     * Action for closing the Dialog when user clicks the OK button.
     */
    private class CloseAction extends AbstractAction {
        private static final long serialVersionUID = 6031269376619191254L;

        public CloseAction() {
            super(getString(CLOSE));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Hides the window rather than disposing it; the view's component must already sit
            // inside a window.
            Window w = SwingUtilities.getWindowAncestor(getComponent());
            w.setVisible(false);
        }
    }
}
