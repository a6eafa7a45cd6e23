/*
 * Checks a save-dialog approval before it goes through. On the approve action it first appends the
 * current filter's extension to the selected name if the filter rejects it, then collects which
 * target files already exist. If any exist and the save type is OVERWRITE, a warning dialog offers
 * Overwrite and Cancel, plus Append when appending is possible. The choice is written back as the
 * preferred save type, or else the selection is cancelled. All state is read from and written to
 * the shared MoleculeFileChooserComposit.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.common.swing.io.util.SaveType;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

public class ConfirmHandler implements ActionListener {
    
    /**
     * The labels double as the values compared after the dialog: options holds these same constant
     * objects, so the checks on the result match by reference.
     */
    private static final String APPEND = "Append";
    private static final String OVERWRITE = "Overwrite";
    private static final String CANCEL = "Cancel";
    
    private final MoleculeFileChooserComposit mfcc;
    /**
     * createButtonTitles rebuilds options and defaultOption on every approval, and
     * showOptionDialog needs both set before it runs.
     */
    private Object[] options = null;
    private int defaultOption = -1; 
    
    public ConfirmHandler(MoleculeFileChooserComposit mfcc) {
        this.mfcc = mfcc;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // "ApproveSelection" is the command JFileChooser fires for the approve button; every other
        // command passes through untouched.
        if (e.getActionCommand().equals("ApproveSelection")) {
            // The extension fix must run first so that the existence check looks at the name that
            // will actually be written.
            straightenExtension();
            createButtonTitles();        
            String exisitingFiles = getExisitingFileNames();
            if (exisitingFiles.length() != 0 && SaveType.OVERWRITE == mfcc.getSaveType()) {
                int option = JOptionPane.showOptionDialog(mfcc.getComponent(), 
                    "Do you want to overwrite the following file(s)?\n\n"+ exisitingFiles, 
                    "Are you sure?",                
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, 
                    options,
                    options[defaultOption]);    
                // showOptionDialog returns -1 when the dialog is closed without a button; that
                // case and Cancel both fall through to cancelSelection.
                if (-1 != option && options[option] == OVERWRITE) {
                    mfcc.setPreferredSaveType(SaveType.OVERWRITE);
                } else if (-1 != option && options[option] == APPEND) {
                    mfcc.setPreferredSaveType(SaveType.APPEND);
                } else {
                    mfcc.cancelSelection();
                } 
            }
        }
    }
    
    private void createButtonTitles() {
        SaveType saveType = mfcc.getSaveType();
        boolean appendable = mfcc.isAppendPossible(); 
        // With Append the layout is [Append, Overwrite, Cancel]; otherwise it is [Overwrite,
        // Cancel]. The dialog opens only under OVERWRITE, so the default lands on Cancel in both
        // layouts, at index 2 or index 1.
        if (appendable) {
            options = new Object[]{APPEND, OVERWRITE, CANCEL};
            if (SaveType.OVERWRITE == saveType) {
                defaultOption = 2;
            } else {
                defaultOption = 0;
            }
        } else {
            options = new Object[]{OVERWRITE, CANCEL};
            defaultOption = 1;
        }

    }
    
    /**
     * Returns an empty string when nothing exists, which is the signal actionPerformed checks;
     * multi-file saves list one name per line.
     */
    private String getExisitingFileNames() {
        if (SaveStructureType.MULTIPLE_FILE == mfcc.getStructureType()) {
            return getMultipleExisitingFileNames();
        } else {
            return getSingleExisitingFileNames();
        }
    }

    private String getSingleExisitingFileNames() {
        if (mfcc.getSelectedFile().exists()) {
            return mfcc.getSelectedFile().getName();
        }
        return "";
    }
    
    private String getMultipleExisitingFileNames() {
        StringBuilder exisitingFiles = new StringBuilder();
        // Candidates come from FileUtil.getFileList for the selected path and getFragCount(); only
        // those already on disk are listed.
        List<File> files = FileUtil.getFileList(mfcc.getSelectedFile().getAbsolutePath(), mfcc.getFragCount());
        for (File file : files) {
            if (file.exists()) {
                exisitingFiles.append(file.getName()).append("\n");
            }
        }
        return exisitingFiles.toString();
    }
    
    /**
     * If the active filter rejects the chosen file, the filter's extension is appended: "out"
     * under a filter with extension "sdf" becomes "out.sdf". The cast requires the active filter
     * to be a MolFileFilter at this point.
     */
    private void straightenExtension() {
        if (!mfcc.getFileFilter().accept(mfcc.getSelectedFile())) {
            mfcc.setSelectedFile(
                    new File(mfcc.getSelectedFile().getAbsolutePath() + "." +
                    ((MolFileFilter)mfcc.getFileFilter()).getExtension()));
        }
    }
}
