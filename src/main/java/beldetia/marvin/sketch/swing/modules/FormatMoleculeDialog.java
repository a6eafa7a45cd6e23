/*
 * Shows a FormatMoleculePanel for a selection molecule in a dialog owned by the window that holds
 * the sketch panel, with OK and Cancel buttons below it. The constructor builds and packs the
 * dialog, and show() places it over the sketch panel. OK hides the dialog, has the panel apply its
 * changes, copies the default set colour from the editor's document to its piece, historizes the
 * editor and repaints. Cancel only hides the dialog. Closing it from the window frame hands focus
 * back to the sketch panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.SelectionMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FormatMoleculeDialog implements ActionListener {
    // Constants of dialog

    private static final String CANCEL_COMMAND = "cancel";
    private static final String OK_COMMAND = "ok";
    /**
     * Loaded once for every instance; if the bundle is missing, an error line is printed and this
     * stays null.
     */
    private static final ResourceBundle RESOURCES;
    private final SketchPanel sketchPanel;
    private final SelectionMolecule molecule;
    private final JDialog dialog;
    private final FormatMoleculePanel moleculePanel;

    static {
        ResourceBundle rc = null;
        try {
            // The lookup uses FormatMoleculePanel's class name, so the dialog title key is read
            // from the panel's bundle.
            rc = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("FormatMoleculePanel.properties not found");
        }
        RESOURCES = rc;
    }

    public FormatMoleculeDialog(SketchPanel sketchPanel, SelectionMolecule molecule) {
        this.sketchPanel = sketchPanel;
        this.molecule = molecule;
        this.dialog = new JDialog(SwingUtilities.getWindowAncestor(sketchPanel));
        // The panel must exist before buildDialog runs, because buildDialog adds it to the content
        // pane.
        this.moleculePanel = new FormatMoleculePanel(this.sketchPanel, this.molecule, dialog);
        buildDialog();
        // Packing after the content is built sizes the dialog to the panel and the button row.
        dialog.pack();
    }

    public void show() {
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    private class WindowHandler extends WindowAdapter {

        private final SketchPanel pane;

        public WindowHandler(SketchPanel pane) {
            this.pane = pane;
        }

        /**
         * Only a close from the window frame fires this. Cancel and OK hide the dialog with
         * setVisible(false), which does not trigger windowClosing.
         */
        public void windowClosing(WindowEvent ignored) {
            pane.requestFocus();
        }
    }

    private void buildDialog() {
        dialog.addWindowListener(new WindowHandler(sketchPanel));
        ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("FormatMoleculeDialog"));

        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 0;
        Component c;
        // Container.add returns the added component. GridBagLayout.setConstraints stores a copy of
        // gbc, so gbc can then be changed for the next row.
        c = contentPane.add(moleculePanel);
        gbl.setConstraints(c, gbc);

        gbc.anchor = GridBagConstraints.PAGE_END;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0;

        // Row 1 holds the button panel, stretched across the width and below the panel in row 0.
        gbc.gridy++;
        gbc.gridx = 0;
        // contentPane is reused here to hold the button panel, which addOkCancelPanel has already
        // added to the real content pane.
        contentPane = addOkCancelPanel();
        gbl.setConstraints(contentPane, gbc);
    }

    private JPanel addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(createButton(OK_COMMAND));
        panel.add(createButton(CANCEL_COMMAND));
        return panel;
    }

    private JButton createButton(String id) {
        // actionPerformed compares the event's command with "ok" and "cancel", so this id has to
        // end up as the button's action command.
        JButton result = new JButton(new DelegatingAction(id, MolPanel.GRESOURCES.getString(id)));
        result.addActionListener(this);
        return result;
    }

    /**
     * ActionListener
     *
     * Method for detecting button action for ok or cancel
     *
     */
    public void actionPerformed(ActionEvent ev) {
        if (OK_COMMAND.equals(ev.getActionCommand())) {
            apply();
        } else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
            cancel();
        }
    }

    private void cancel() {
        dialog.setVisible(false);
    }

    private void apply() {
        dialog.setVisible(false);
        // The dialog is hidden first, then the panel's changes are applied before the colours are
        // copied and the editor state is historized.
        moleculePanel.applyChanges();
        ColorSetUtil.copyDefaultSetColor(sketchPanel.getEditor().getDocument(), sketchPanel.getEditor().getPiece());
        sketchPanel.getEditor().historize(false);
        sketchPanel.repaint();
    }
}
