/*
 * Wraps a JFileChooser and adds molecule-specific behaviour. It keeps its own list of every filter
 * added and searches it to switch filters when a file or filter is set. It also forwards save
 * settings to the accessory. Most methods delegate directly. The save-related getters and setters
 * cast the accessory to MoleculeFileChooserOutputAccessory, and setAllMoleculeSelected casts it to
 * the input one, so they only work with the matching accessory installed.
 */
package beldetia.common.swing.io.ui;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.common.swing.io.util.SaveType;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class MoleculeFileChooserComposit {

    /**
     * Holds filters in the order addChoosableFileFilter received them. setSelectedFile and
     * setFileFilter search this list, and getFileFilters returns this same list object.
     */
    private List<FileFilter> filters;
    private JFileChooser chooser;

    public MoleculeFileChooserComposit() {
        filters = new ArrayList<FileFilter>();
        chooser = new JFileChooser();
    }

    public String getApproveButtonText() {
        return chooser.getApproveButtonText();
    }

    public MoleculeFileChooserAccessory getMoleculeFileChooserAccessory() {
        return (MoleculeFileChooserAccessory) chooser.getAccessory();
    }

    public void setAccessory(MoleculeFileChooserAccessory newAccessory) {
        chooser.setAccessory((JComponent) newAccessory);
    }

    public int showDialog(Component parent) throws HeadlessException {
        // A null approve text leaves the current button text unchanged, whether setUpChooser or
        // SaveTypeEventHandler set it.
        return chooser.showDialog(parent, null);
    }

    public File getSelectedFile() {
        return chooser.getSelectedFile();
    }

    public void setCurrentDirectory(File dir) {
        chooser.setCurrentDirectory(dir);
    }

    public void setFileView(FileView fileView) {
        chooser.setFileView(fileView);
    }

    public void setAcceptAllFileFilterUsed(boolean b) {
        chooser.setAcceptAllFileFilterUsed(b);
    }

    public void addChoosableFileFilter(FileFilter filter) {
        chooser.addChoosableFileFilter(filter);
        filters.add(filter);
    }

    public void setDialogTitle(String dialogTitle) {
        chooser.setDialogTitle(dialogTitle);
    }

    public void setDialogType(int dialogType) {
        chooser.setDialogType(dialogType);
    }

    /**
     * Looks only at the chooser's direct children and matches a button whose text is the same
     * String object as the approve text.
     */
    public void setApproveButtonMnemonic(char mnemonic) {
        Component[] comps = chooser.getComponents();
        for (Component com : comps) {
            if (com instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) com;
                if (chooser.getApproveButtonText() == button.getText()) {
                    button.setMnemonic(mnemonic);
                }
            }
        }
    }

    /**
     * Searches the whole component tree through findButton; when nothing matches, the mnemonic is
     * left untouched.
     */
    public void setApproveButtonMnemonic(int mnemonic) {
        AbstractButton button = findButton(chooser);
        if (null != button) {
            button.setMnemonic(mnemonic);
        }
    }

    /**
     * Depth-first: each child is tested before its own children are searched, and the first hit
     * ends the search.
     */
    private AbstractButton findButton(Container com) {
        Component[] comps = com.getComponents();
        for (Component comp : comps) {
            if (comp instanceof AbstractButton && chooser.getApproveButtonText() == ((AbstractButton) comp).getText()) {
                return (AbstractButton) comp;
            }
            if (comp instanceof Container) {
                AbstractButton o = findButton((Container) comp);
                if (null != o) {
                    return o;
                }
            }
        }
        return null;
    }

    public void setApproveButtonText(String approveButtonText) {
        chooser.setApproveButtonText(approveButtonText);
    }

    public void setApproveButtonToolTipText(String toolTipText) {
        chooser.setApproveButtonToolTipText(toolTipText);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        chooser.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        chooser.addPropertyChangeListener(propertyName, listener);
    }

    public void addVetoableChangeListener(VetoableChangeListener listener) {
        chooser.addVetoableChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        chooser.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        chooser.removePropertyChangeListener(propertyName, listener);
    }

    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        chooser.removeVetoableChangeListener(listener);
    }

    public void setSize(Dimension d) {
        chooser.setSize(d);
    }

    public void setSize(int width, int height) {
        chooser.setSize(width, height);
    }

    public void setPreferredSize(Dimension preferredSize) {
        chooser.setPreferredSize(preferredSize);
    }

    public File getCurrentDirectory() {
        return chooser.getCurrentDirectory();
    }

    /**
     * Generates a not yet existing file with the given name in the current
     * directory. It adds number patterns to the name, in case of already
     * existing files.
     */
    public File generateEmptyFileNameForName(String name) {
        return generateEmptyFileNameForName(name, "mrv");
    }

    /**
     * Generates a not yet existing file with the given name in the current
     * directory. It adds number patterns to the name, in case of already
     * existing files.
     */
    public File generateEmptyFileNameForName(String name, String format) {
        File f = null;
        int i = 0;
        // With "mol" and "mrv" it tries "mol.mrv", then "mol_(1).mrv", "mol_(2).mrv" and so on,
        // returning the first that does not exist; no file is created.
        do {
            f = new File(getCurrentDirectory().getAbsolutePath(), name + intToFileNamePattern(i) + "." + format);
            i++;
        } while (f.exists());
        return f;
    }

    /**
     * 0 gives no suffix, so the first candidate is the plain name.
     */
    private String intToFileNamePattern(int i) {
        if (0 == i) {
            return "";
        } else {
            return "_(" + i + ")";
        }
    }

    public void addActionListener(ActionListener listener) {
        chooser.addActionListener(listener);
    }

    public void setSelectedFile(File file) {
        // A file the current filter accepts is set as is. Otherwise the first registered filter
        // that accepts it becomes active, in registration order. The file is set even when no
        // filter matches, and the filter then stays unchanged.
        if (chooser.accept(file)) {
            chooser.setSelectedFile(file);
        } else {
            List<FileFilter> fs = getFileFilters();
            boolean found = false;
            for (int i = 0; i < fs.size() && !found; i++) {
                FileFilter mff = fs.get(i);
                if (mff.accept(file)) {
                    chooser.setFileFilter(mff);
                    found = true;
                }
            }
            chooser.setSelectedFile(file);
        }
        
    }

    public void setFragCount(int fragCount) {
        // Fired with old value -1 so that any non-negative count differs from it and the event is
        // delivered. The count is not stored here; getFragCount reads it from the accessory.
        chooser.firePropertyChange("fragCountChange", -1, fragCount);
    }

    public Component getComponent() {
        return chooser;
    }

    public Container getParent() {
        return chooser.getParent();
    }

    public void approveSelection() {
        chooser.approveSelection();
    }

    public void cancelSelection() {
        chooser.cancelSelection();
    }

    public SaveStructureType getStructureType() {
        return ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).getStructureType();
    }

    public SaveType getSaveType() {
        return ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).getSaveType();
    }

    public boolean isAppendPossible() {
        return ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).isAppendPossible();
    }

    public FileFilter getFileFilter() {
        return chooser.getFileFilter();
    }

    public List<FileFilter> getFileFilters() {
        return filters;
    }

    public int getFragCount() {
        return ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).getFragCount();
    }

    public void setFileFilter(FileFilter filter) {
        // A MolFileFilter whose format matches a registered one is swapped for that registered
        // instance, so the chooser selects an entry it already holds.
        MolFileFilter presetFilter = foundSamePresetMolFileFilter(filter);
        if (presetFilter != null) {
            chooser.setFileFilter(presetFilter);
        } else {
            chooser.setFileFilter(filter);
        }
    }

    private MolFileFilter foundSamePresetMolFileFilter(FileFilter filter) {
        MolFileFilter presetFilter = null;
        if (filter instanceof MolFileFilter) {
            MolFileFilter mFilter = (MolFileFilter) filter;
            List<FileFilter> ffilters = getFileFilters();
            // Each registered filter is cast to MolFileFilter, so every added filter must be one;
            // the loop stops at the first format match.
            for (int i = 0; i < ffilters.size() && null == presetFilter; i++) {
                MolFileFilter f = (MolFileFilter) filters.get(i);
                if (f.getFormat().equals(mFilter.getFormat())) {
                    presetFilter = f;
                }
            }
        }
        return presetFilter;
    }

    public void setPreferredSaveType(SaveType saveType) {
        ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).setPreferredSaveType(saveType);
    }

    public void setAdvanced(boolean advanced) {
        ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).setAdvanced(advanced);
    }

    public boolean isAdvanced() {
        return ((MoleculeFileChooserOutputAccessory) chooser.getAccessory()).isAdvanced();
    }

    public FileFilter getAcceptAllFileFilter() {
        return chooser.getAcceptAllFileFilter();
    }

    public void setAllMoleculeSelected() {
        MoleculeFileChooserInputAccessory accessory = (MoleculeFileChooserInputAccessory) chooser.getAccessory();
        accessory.setAllMoleculeSelected();
    }

    public void setSpecialMolecule(boolean isSpecial) {
        MoleculeFileChooserOutputAccessory accessory = (MoleculeFileChooserOutputAccessory) chooser.getAccessory();
        accessory.setSpecialMolecule(isSpecial);
    }
}
