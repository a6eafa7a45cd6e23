/*
 * Wraps a MoleculeViewComponent in an OK/Cancel option dialog so the user can pick which records
 * of a file to load, delegating selection queries to that component. On construction the component
 * is pointed at the file with all molecules selected. setVisible shows the dialog only when the
 * file holds a number of molecules other than one, and getValue and isSelected account for a
 * skipped dialog.
 */
package beldetia.common.swing.io.input;

import beldetia.common.swing.io.ui.accessory.component.MoleculeViewComponent;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class InputChooser implements MoleculeFileChooserInputAccessory {

    private JOptionPane pane;
    private JDialog dialog;
    private MoleculeViewComponent vc;
    private boolean dialogWasShown = false;

    public InputChooser(Component parent, 
	    File file, 
	    boolean checkLimit, 
	    boolean withoutMolChooser) {

	this.vc = new MoleculeViewComponent(checkLimit, withoutMolChooser);
	// A synthetic selected-file-changed event makes the view component load the file as a file
	// chooser selection would.
	this.vc.propertyChange(new PropertyChangeEvent(this, JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, null, file));
	this.vc.setAllMoleculeSelected();
	this.pane = new JOptionPane(this.vc, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	this.dialog = this.pane.createDialog(SwingUtilities.getWindowAncestor(parent), "Select molecules:");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	this.vc.propertyChange(evt);
    }

    @Override
    public int[] getSelectedStructureIndicies() {
	return this.vc.getSelectedStructureIndicies();
    }

    @Override
    public void setAllMoleculeSelected() {
	this.vc.setAllMoleculeSelected();
    }

    @Override
    public boolean isSelected() {
	return this.dialogWasShown &&this.vc.isSelected();
    }

    public void setVisible(boolean b) {
	if (this.vc.getNumberOfMolecules() != 1) {
	    this.dialog.setVisible(b);
	    this.dialogWasShown = b;
	}
    }

    /**
     * With no dialog shown, YES_OPTION is returned so callers proceed; a null or uninitialized
     * pane value, as after closing the dialog, becomes CANCEL_OPTION.
     */
    public Integer getValue() {
	if (this.dialogWasShown) {
	    Object chosenOption = this.pane.getValue();
	    if (null != chosenOption && 
		JOptionPane.UNINITIALIZED_VALUE != chosenOption) {
		return (Integer) this.pane.getValue();
	    } else {
		return JOptionPane.CANCEL_OPTION;
	    }
	} else {
	    return JOptionPane.YES_OPTION;
	}
    }

    @Override
    public int getNumberOfMolecules() {
	return vc.getNumberOfMolecules();
    }
}
