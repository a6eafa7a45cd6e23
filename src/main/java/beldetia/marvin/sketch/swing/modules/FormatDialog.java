package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.struc.MObject;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class FormatDialog
		implements ActionListener {
	// Constants of dialog
	private static final String CANCEL_COMMAND = "cancel";
	private static final String OK_COMMAND = "ok";

	private final SketchPanel sketchPanel;
	private final SelectionMolecule molecule;
	private final MObject[] mObjects;
	private final JDialog dialog;
	private FormatMoleculePanel moleculePanel;
	private MObjectPropertiesPanel mObjPropsPanel;
	private ResourceBundle resources;


/*##########################################################
          Constructor and initializer methods
##########################################################*/

	/**
	 * Constructs a dialog which groups format panels in a tabbed pane.
	 *
	 * @param sketchPanel The SketchPanel which will be updated after apply.
	 * @param objects     MObject[] of Selection.
	 * @param mol         The SeletionMolecule that have to format.
	 */
	public FormatDialog(SketchPanel sketchPanel, MObject[] objects, SelectionMolecule mol) {
		// The dialog's text comes from a bundle named after this class.
		resources = ResourceBundle.getBundle(FormatDialog.class.getName());
		this.sketchPanel = sketchPanel;
		mObjects = objects;
		molecule = mol;

		// The owner is the window that contains the panel, which can be null if the panel is not
		// yet shown.
		dialog = new JDialog(SwingUtilities.getWindowAncestor(sketchPanel));
		dialog.setResizable(false);
		dialog.setTitle(resources.getString("FormatDialog"));
		dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));

		dialog.getContentPane().add(createContent());
		dialog.getContentPane().add(createOkCancelPanel());
		// pack() must run after both panels are added so the dialog is sized to fit them.
		dialog.pack();
	}


	public void show() {
		dialog.setLocationRelativeTo(sketchPanel);
		dialog.setVisible(true);
	}

	/**
	 * Creates the tabbed pane for groupping the molecule formatting and
	 * graphics formatting panels.
	 */
	public JComponent createContent() {
		JTabbedPane tabbedPane = new JTabbedPane();

		// The panel fields are set here. apply() depends on createContent() having run, as the
		// constructor guarantees.
		moleculePanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
		mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);

		tabbedPane.add(resources.getString("Molecule"), moleculePanel);
		tabbedPane.add(resources.getString("Graphics"), mObjPropsPanel);

		return tabbedPane;
	}

	/**
	 * Creates the panel which holds the ok and cancel buttons.
	 */
	private JPanel createOkCancelPanel() {
		JPanel panel = new JPanel();
		panel.add(createButton(OK_COMMAND));
		panel.add(createButton(CANCEL_COMMAND));
		return panel;
	}

	/**
	 * Creates a button with a command of <code>command</code>.
	 *
	 * @param command The identifier of the bundle index function and the
	 * action command of the button to be created
	 */
	public JButton createButton(String command) {
		DelegatingAction action = new DelegatingAction(command, MolPanel.GRESOURCES.getString(command));
		action.addActionListener(this);
		return new JButton(action);
	}


/*##########################################
                ActionListener
##########################################*/

	/**
	 * ActionListener
	 *
	 * Method for detecting button action for ok or cancel.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (OK_COMMAND.equals(ev.getActionCommand())) {
			apply();
		}
		else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
			cancel();
		}
	}

/*######################################
           OK and Cancel methods
######################################*/

	private void cancel() {
		// Cancel only hides the dialog and discards nothing, so show() can display it again with
		// the same panels.
		dialog.setVisible(false);
	}

	/**
	 * Closes the dialog, applies the changes of the format panels and
	 * historizes the editor.
	 */
	private void apply() {
		dialog.setVisible(false);
		// After OK the dialog is disposed, so this instance is not meant to be shown again.
		dialog.dispose();
		moleculePanel.applyChanges();

		mObjPropsPanel.performChanges();
		// Records a single undo step after both panels have applied their changes.
		sketchPanel.getEditor().historize(true);
		sketchPanel.repaint();
	}
}
