/*
 * Keeps the selected file name in step with the save chooser's format filter. Every non-null
 * selection change is mirrored into selectedFile. When the user switches filters, the extension is
 * rewritten: to the new filter's extension when moving to or between MolFileFilters, and to ".mrv"
 * when leaving them. A directory change moves the remembered file into the new directory under the
 * same name. Filter changes are ignored until a file has been selected.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

public class FileFilterChangeHandler implements PropertyChangeListener {
    private final MoleculeFileChooserComposit mfcc;
    /**
     * Last known selection. It stays null until the chooser reports one, which keeps the filter
     * logic idle while the dialog is first set up.
     */
    private File selectedFile;
    
    public FileFilterChangeHandler(MoleculeFileChooserComposit mfcc) {
        this.mfcc = mfcc;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if ("SelectedFileChangedProperty".equals(evt.getPropertyName())) {
            if (evt.getNewValue() != null) {
                setSelectedFile((File)evt.getNewValue());
            }
        } else if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName()))  {
            if (null != selectedFile) { // prevent setting the file filter on show dialog.
                if (!(evt.getOldValue() instanceof MolFileFilter) && evt.getNewValue() instanceof MolFileFilter ) {
                    changeToSpecificFormat((MolFileFilter)evt.getNewValue());
                } else if (evt.getOldValue() instanceof MolFileFilter && evt.getNewValue() instanceof MolFileFilter) {
                    changeBetweenSpecificFormats((MolFileFilter)evt.getOldValue(), (MolFileFilter)evt.getNewValue());
                } else if (evt.getOldValue() instanceof MolFileFilter && !(evt.getNewValue() instanceof MolFileFilter)) {
                    changeFromSpecificFormat();
                }
            } 
        } else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
            if (evt.getNewValue() == null || selectedFile == null) {
                return;
            }
            File  newDir = (File)evt.getNewValue();
            // Only the local copy moves to newDir; the chooser is not told, so the next filter
            // change builds its new name inside the new directory.
            selectedFile = new File(newDir, selectedFile.getName());
        }
    }

    private void changeFromSpecificFormat() {
        // Leaving a molecule format builds the path from FileUtil.getFileNameWithoutExtension and
        // appends ".mrv".
        setSelectedFile(new File(FileUtil.getFileNameWithoutExtension(selectedFile.getAbsolutePath()) + ".mrv"));
    }
    
    /**
     * The field is updated before the chooser call, so any events the chooser fires from
     * setSelectedFile find the new file already stored.
     */
    private void setSelectedFile(File file) {
        selectedFile = file;
        mfcc.setSelectedFile(file);
    }

    private void changeBetweenSpecificFormats(MolFileFilter oldFilter, MolFileFilter newFilter) {
        // Only a name the old filter accepted is treated as carrying the old extension and
        // stripped; any other name is handled as if it came from a non-format filter.
        if (oldFilter.accept(selectedFile)) {
                setSelectedFile(
                        new File(FileUtil.getFileNameWithoutExtension(selectedFile.getAbsolutePath()) + 
                                "." + newFilter.getExtension()));
        } else {
            changeToSpecificFormat(newFilter);
        }
    }

    private void changeToSpecificFormat(MolFileFilter newFilter) {
        // A file the new filter already accepts keeps its name. A ".mrv" path is rebuilt from
        // FileUtil's base path plus the new extension. Any other path gets the extension appended,
        // so "x" becomes "x.sdf" under an "sdf" filter.
        if (!newFilter.accept(selectedFile)) {
            if (selectedFile.getAbsolutePath().endsWith(".mrv")) {
                setSelectedFile(
                        new File(FileUtil.getFileNameWithoutExtension(selectedFile.getAbsolutePath()) + 
                                "." + newFilter.getExtension()));
            } else {
                setSelectedFile(
                        new File(selectedFile.getAbsolutePath() + 
                                "." + newFilter.getExtension()));
            }
        }
    }
    
}
