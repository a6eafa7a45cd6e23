package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Implements a Dialog for displaying and modifying various
 * properties of an MObject.
 */
public class MObjectPropertiesDialog implements ActionListener {
    
    private static final String CANCEL_COMMAND = "cancel";
    private static final String OK_COMMAND = "ok";
    
    private SketchPanel sketchPanel = null;
    private JDialog dialog = null;
    private MObject[] mObjects = null;
    private MObjectPropertiesPanel mObjPropsPanel = null;
    
    /**
     * Creates a new instance of the class.
     * @param panel The panel used to launch the dialog. 
     * @param objects The objects that properties will be displayed.
     */
    public MObjectPropertiesDialog(SketchPanel panel, final MObject[] objects) {
        this.sketchPanel = panel;
        this.mObjects = objects;
    }
    
    /**
     * Displays the dialog.
     */
    public void show() {
        init();
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    /*
     * Initializes user interface.
     */
    private void init() {
        //Windows hierarchy search.
        Component parent = sketchPanel;
        // Walks up to the enclosing window to use it as the dialog owner.
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }

        //Creates the appropriate dialog.
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent);
        } else if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent);
        }

        // Throws NullPointerException if the owner is neither a Dialog nor a Frame, because no
        // dialog is then created.
        dialog.addWindowListener(new WindowHandler(sketchPanel));
        dialog.setTitle(MObjectPropertiesPanel.TITLE);

        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
        // add returns the added component, so its constraints can be set right after insertion.
        gbl.setConstraints(contentPane.add(mObjPropsPanel), gbc);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0.0;
        // The button panel goes in the next grid row below the properties panel, anchored to the
        // bottom and stretched horizontally.
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(addOkCancelPanel(), gbc);
    }

    /*
     * Creates a panel with ok and cancel buttons.
     */
    private JPanel addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(createButton(OK_COMMAND));
        panel.add(createButton(CANCEL_COMMAND));
        return panel;
    }

    /*
     * Creates and returns a new button for the given command id.
     */
    private JButton createButton(String command) {
        DelegatingAction action = new DelegatingAction(command,
            MolPanel.GRESOURCES.getString(command));
        action.addActionListener(this);
        return new JButton(action);
    }

    public void actionPerformed(ActionEvent ev) {
        if (OK_COMMAND.equals(ev.getActionCommand())) {
            apply();
        } else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
            cancel();
        }
    }

    /*
     * Sets changes to the MObjects.
     */
    private void apply() {
        // While any field holds a bad value the dialog stays open and nothing is applied.
        if (!mObjPropsPanel.hasBadValue()) {
            dialog.setVisible(false);
            mObjPropsPanel.performChanges();
            // Records the change in the editor's history after the objects are modified.
            sketchPanel.getEditor().historize(false);
            sketchPanel.repaintMolComponent(0);
        }
    }

    /*
     * Cancels dialog.
     */
    private void cancel() {
        dialog.setVisible(false);
    }
    
    /*
     * Handles actions when the window is being closed.
     */
    private class WindowHandler extends WindowAdapter {

        private final SketchPanel pane;
        
        public WindowHandler(SketchPanel pane) {
            this.pane = pane;
        }
        
        /**
         * Closing by the window control only restores focus and never applies changes, the same as
         * cancel.
         */
        public void windowClosing(WindowEvent ignored) {
            pane.requestFocus();
        }        
    }
}
