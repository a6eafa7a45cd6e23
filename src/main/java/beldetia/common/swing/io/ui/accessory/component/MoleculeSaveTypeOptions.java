/*
 * Offers a choice between overwriting and appending for a molecule save, and reports each change
 * as a "saveTypeChangeEvent" property change whose new value is a SaveType. The panel is meant to
 * listen to a file chooser. A "SelectedFileChangedProperty" event sends the chosen file through
 * handleFileChooserEvent, which checks the format found from the file's extension and then enables
 * or disables both buttons. getSaveType and isAppendPossible read the button state, so they
 * reflect the last file event handled.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.util.SaveType;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Displays the options appropriate for the selected molecule file to save.
 */
public class MoleculeSaveTypeOptions extends JPanel implements PropertyChangeListener, ActionListener {

    private static final long serialVersionUID = -4338892274105256L;
    JRadioButton overwrite = new JRadioButton("Overwrite file");
    JRadioButton append = new JRadioButton("Append to end of file");
    /**
     * Keeps the two buttons mutually exclusive, so getSaveType sees at most one of them selected.
     */
    ButtonGroup group = new ButtonGroup();
    
    public MoleculeSaveTypeOptions() {
        setUpLayout();
        setUpButtons();
        registerListeners();
    }
    
    protected void registerListeners() {
        overwrite.addActionListener(this);
        append.addActionListener(this);
    }
    
    protected void setUpButtons() {
        group.add(overwrite);
        group.add(append);
        overwrite.setSelected(true);
    }

    protected void setUpLayout() {
        GroupLayout gl = new GroupLayout(this);
        this.setLayout(gl);
        
        gl.setAutoCreateGaps(true);
        gl.setAutoCreateContainerGaps(true);
        
        gl.setVerticalGroup(
                gl.createSequentialGroup()
                    .addComponent(overwrite)
                    .addComponent(append));
        
        gl.setHorizontalGroup(
                gl.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(overwrite)
                    .addComponent(append));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
            handleFileChooserEvent((File) evt.getNewValue());
        }
    }

    /**
     * A null file, or one not yet on disk, leaves both buttons enabled; only an existing file has
     * its format checked.
     */
    protected void handleFileChooserEvent(File file) {
        if (null != file && file.exists()) {
            handleExistingFile(file);
        } else {
            handleNotExisitingFile();
        }
    }

    /**
     * An existing file whose extension maps to no known format is handled like a single-molecule
     * file: both buttons are disabled and OVERWRITE is reported.
     */
    protected void handleExistingFile(File file) {
        MFileFormat mff = getMFileFormat(file);
        // 2048L: format can hold multiple molecules in one file
        if (null != mff && mff.isFlagSet(2048L)) {
            handleMultipleMoleculeFile();
        } else {
            handleSimpleMoleculeFile();
        }
    }

    protected void handleSimpleMoleculeFile() {
        disableOptions();
        firePropertyChange("saveTypeChangeEvent", null, SaveType.OVERWRITE);
    }

    protected void handleMultipleMoleculeFile() {
        enableOptions();
        // Announces the button that is already selected again, because enabling the buttons does
        // not fire an action event by itself.
        if (append.isSelected()) {
            firePropertyChange("saveTypeChangeEvent", null, SaveType.APPEND);
        } else {
            firePropertyChange("saveTypeChangeEvent", null, SaveType.OVERWRITE);
        }
    }

    protected void handleNotExisitingFile() {
        enableOptions();
        // Reports OVERWRITE whichever button is selected, although append stays selectable.
        firePropertyChange("saveTypeChangeEvent", null, SaveType.OVERWRITE);
    }

    private void disableOptions() {
        overwrite.setEnabled(false);
        append.setEnabled(false);
    }
    
    private void enableOptions() {
        overwrite.setEnabled(true);
        append.setEnabled(true);
    }
    
    /**
     * Takes the text after the last dot: "mol.sdf" splits to ["mol","sdf"], giving "sdf". "README"
     * and "name." both split to a single piece, because split drops trailing empty strings, so no
     * lookup is made and null is returned.
     */
    protected  MFileFormat getMFileFormat(File file) {
        String nameSplits[] = file.getName().split("\\.");
        String extension = "";
        MFileFormat mff = null;
        if (nameSplits.length > 1) {
            extension = nameSplits[nameSplits.length - 1];
            mff = MFileFormatUtil.getFormat(extension);
        }
        return mff;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        SaveType st = null;
        if (e.getSource() == append) {
            st = SaveType.APPEND;
        } else if (e.getSource() == overwrite) {
            st = SaveType.OVERWRITE;
        }
        // The old value is null, so the event is delivered even when the type has not changed; st
        // stays null for any other source.
        firePropertyChange("saveTypeChangeEvent", null, st);
    }

    public SaveType getSaveType() {
        if (overwrite.isSelected()) {
            return SaveType.OVERWRITE;
        } else if (append.isSelected()) {
            // An append choice left over from a multi-molecule file becomes OVERWRITE once the
            // buttons have been disabled for a single-molecule file.
            if (isAppendPossible()) {
                return SaveType.APPEND;
            } else {
                return SaveType.OVERWRITE;
            }
        }
        return null;
    }

    public boolean isAppendPossible() {
        return append.isEnabled();
    }

    /**
     * Any value other than OVERWRITE, including null, selects append.
     */
    public void setPreferredType(SaveType prefered) {
        if (SaveType.OVERWRITE == prefered) {
            overwrite.setSelected(true);
        } else {
            append.setSelected(true);
        }
    }

}
