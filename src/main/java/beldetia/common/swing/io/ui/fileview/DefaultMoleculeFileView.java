/*
 * Gives each file chooser entry the platform's native icon for that file, taken from the default
 * file system view.
 */
package beldetia.common.swing.io.ui.fileview;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public class DefaultMoleculeFileView extends FileView {
    
    @Override
    public Icon getIcon(File f) {
        return FileSystemView.getFileSystemView().getSystemIcon(f);
    }
}
