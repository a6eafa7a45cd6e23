/*
 * Offers three mutually exclusive radio buttons for how structures are saved. The two
 * multi-structure choices are enabled or disabled from three pieces of state: the fragment count,
 * a special-molecule flag and whether the chosen file's format allows multiple records.
 * File-selection events, fragCountChange events and setSpecialMolecule update that state and then
 * call enableOptions or disableOptions. Each non-null file selection also builds a message listing
 * existing files this save would overwrite, shown by the info button.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * You can use this component to provide structure saving possibilities for you
 * like the possibility to save molecules into one file or into separated files
 * or into a multiple mol file. This component listens to the property change
 * events "SelectedFileChangedProperty" and "fragCountChange".
 */
public class MoleculeSaveStructureOptions extends JPanel implements
        PropertyChangeListener, ActionListener {
    private static final long serialVersionUID = -5363562835341390081L;

    /**
     * Starts at 1 while all buttons start enabled; the enabled states only follow it once an event
     * or setSpecialMolecule arrives.
     */
    private int fragCount = 1;
    private boolean isSpecialMolecule = false;
    /**
     * True when no file is selected or the selected file's format sets the multiple-records flag.
     */
    private boolean formatSupportsMultiple = true;

    protected final JRadioButton saveAsOneStructure = new JRadioButton(
            "All structures TOGETHER", true);
    protected final JRadioButton saveAsMultipleStructure = new JRadioButton(
            "All structures SEPARATELY", false);
    protected final JRadioButton saveAsStructuresInSeparatedFiles = new JRadioButton(
            "Into SEPARATE FILES", false);

    protected final ButtonGroup buttonGroup = new ButtonGroup();

    private final JButton overwriteInfoButton = new JButton();
    /**
     * Stays empty until a non-null file is selected, so the info dialog shows an empty message
     * before that.
     */
    private String overwriteInfo = "";

    public MoleculeSaveStructureOptions() {
        setupButtons();
        setupLayout();
    }

    /**
     * Sets up the radio buttons and the overwrite info button.
     */
    protected void setupButtons() {
        buttonGroup.add(saveAsOneStructure);
        buttonGroup.add(saveAsMultipleStructure);
        buttonGroup.add(saveAsStructuresInSeparatedFiles);
        // The first button starts selected, so getStructureType returns a value before the user
        // picks anything.
        saveAsOneStructure.setSelected(true);

        overwriteInfoButton.setIcon(new ImageIcon(getClass().getResource(
                "/com/beldetia/icons/common/info16.png")));
        overwriteInfoButton.addActionListener(this);
        // The button is 8 pixels wider and taller than its icon.
        overwriteInfoButton.setPreferredSize(new Dimension(
                overwriteInfoButton.getIcon().getIconWidth() + 8,
                overwriteInfoButton.getIcon().getIconHeight() + 8));
        overwriteInfoButton
                .setToolTipText("Click to see which files will be overwritten with this option.");

        saveAsOneStructure
                .setToolTipText("<html>Save as a single file<br />containing all structures together.</html>");
        saveAsMultipleStructure
                .setToolTipText("<html>Save as a single file<br />containing all structures separately.</html>");
        saveAsStructuresInSeparatedFiles
                .setToolTipText("<html>Each structure will be saved<br />into a separate file.</html>");
    }

    private void setupLayout() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(layout.createParallelGroup().addComponent(
                saveAsOneStructure).addComponent(saveAsMultipleStructure)
                .addGroup(
                        layout.createSequentialGroup().addComponent(
                                saveAsStructuresInSeparatedFiles).addComponent(
                                overwriteInfoButton, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(
                saveAsOneStructure).addComponent(saveAsMultipleStructure)
                .addGroup(
                        layout.createParallelGroup(
                                GroupLayout.Alignment.CENTER).addComponent(
                                saveAsStructuresInSeparatedFiles).addComponent(
                                overwriteInfoButton,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)));
    }

    /*
     * (non-Javadoc)
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
     * )
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(
                JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            File file = (File) evt.getNewValue();
            // Clearing the selection only calls enableOptions, so nothing is disabled on this
            // path.
            if (null == file) {
                formatSupportsMultiple = true;
                enableOptions();
            } else {
                // Example: "mols.v2.ext" splits into [mols, v2, ext] and "ext" is looked up.
                // "README" or "name." gives one part and so no format, which disables the
                // multi-structure options.
                MFileFormat mff = getProperMFileFormat(file);
                // Uses the fragCount current at this moment; a later fragCountChange does not
                // rebuild the message.
                generateOverwriteInfo(file);
                // The multiple-records flag of the format decides whether multiple structures are
                // supported; an unknown or missing extension disables them.
                formatSupportsMultiple = null != mff && mff.isFlagSet(MFileFormat.F_MULTIPLE_RECORDS_LEGAL);
                if (formatSupportsMultiple) {
                    enableOptions();
                } else {
                    disableOptions();
                }
            }
        } else if (evt.getPropertyName().equals("fragCountChange")) {
            // The new value is unboxed from Integer, so a null value throws NullPointerException.
            fragCount = (Integer) evt.getNewValue();
            // Enabling first and then disabling gives, for example: with a count of 3 and a format
            // lacking the flag, SEPARATELY ends disabled and SEPARATE FILES enabled; with a count
            // of 1 both end disabled.
            enableOptions();
            if (fragCount < 2 || !formatSupportsMultiple) {
                disableOptions();
            }
        }
    }

    private MFileFormat getProperMFileFormat(final File file) {
        MFileFormat result = null;
        String[] fileSpitls = file.getName().split("\\.");
        if (fileSpitls.length > 1) {
            result = MFileFormatUtil
                    .getFormat(fileSpitls[fileSpitls.length - 1]);
        }
        return result;
    }

    private void enableOptions() {
        // Only ever enables; with fewer than two fragments or a special molecule it leaves the
        // buttons as they are.
        if (fragCount > 1 && !isSpecialMolecule) {
            saveAsMultipleStructure.setEnabled(true);
            saveAsStructuresInSeparatedFiles.setEnabled(true);
        }
    }

    /**
     * SEPARATELY is always disabled, while SEPARATE FILES is disabled only for fewer than two
     * fragments or a special molecule, so a format without multiple records still allows separate
     * files.
     */
    private void disableOptions() {
        saveAsMultipleStructure.setEnabled(false);
        if (fragCount < 2 || isSpecialMolecule) {
            saveAsStructuresInSeparatedFiles.setEnabled(false);
        }
    }

    private void generateOverwriteInfo(final File file) {
        StringBuilder frameBuilder = new StringBuilder();
        StringBuilder bodyBuilder = new StringBuilder();

        // The list from FileUtil.getFileList for this path and fragment count is filtered down to
        // files that already exist.
        List<File> files = FileUtil.getFileList(file.getAbsolutePath(),
                fragCount);

        for (File f : files) {
            if (f.exists()) {
                bodyBuilder.append(f.getName());
                bodyBuilder.append("<br />");
            }
        }

        String body = bodyBuilder.toString();

        // An empty body means none of the listed files exists, and a plain-text message is used
        // instead of HTML.
        if (body.length() != 0) {
            frameBuilder
                    .append("<html>")
                    .append(
                            "<b>These files will be overwritten with this option</b>:<br /><br />")
                    .append(body).append("</html>");
        } else {
            frameBuilder
                    .append("No file will be overwritten with this option.");
        }

        overwriteInfo = frameBuilder.toString();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == overwriteInfoButton) {
            JOptionPane.showMessageDialog(this, overwriteInfo);
        }
    }

    public SaveStructureType getStructureType() {
        if (saveAsOneStructure.isSelected()) {
            return SaveStructureType.SINGLE_MOLECULE;
        } else if (saveAsMultipleStructure.isSelected()) {
            // A selected but disabled SEPARATELY button, as after choosing a format without
            // multiple records, is reported as a single structure.
            if (saveAsMultipleStructure.isEnabled()) {
                return SaveStructureType.MULTIPLE_MOLECULE;
            } else {
                return SaveStructureType.SINGLE_MOLECULE;
            }
        } else if (saveAsStructuresInSeparatedFiles.isSelected()) {
            return SaveStructureType.MULTIPLE_FILE;
        } else {
            // Reached only if no button in the group is selected, for example after
            // buttonGroup.clearSelection().
            return null;
        }
    }

    public int getFragCount() {
        return fragCount;
    }
    
    public void setSpecialMolecule(boolean isSpecial) {
        isSpecialMolecule = isSpecial;
        // Clearing the flag re-enables nothing here; the next file or fragment-count event does
        // that through enableOptions.
        if (isSpecialMolecule) {
            disableOptions();
        }
    }
    
}
