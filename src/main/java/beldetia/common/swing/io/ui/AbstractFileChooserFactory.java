/*
 * Template for building a MoleculeFileChooserComposit. createFileChooser sets the start directory,
 * then installs whatever accessory, file view and filters the subclass hooks return, and finally
 * hands the chooser to setUpChooser. A null from any hook leaves that part at the chooser's
 * default.
 */
package beldetia.common.swing.io.ui;

import beldetia.common.swing.io.input.InputChooser;
import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;

import java.awt.Component;
import java.io.File;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public abstract class AbstractFileChooserFactory {
    
    public MoleculeFileChooserComposit createFileChooser(File cwd) {
        MoleculeFileChooserComposit chooser = new MoleculeFileChooserComposit();
        chooser.setCurrentDirectory(cwd);
        JComponent c = null;
        // The returned accessory must implement MoleculeFileChooserAccessory, or this cast fails.
        if ((c = createAccessory()) != null) {
            chooser.setAccessory( (MoleculeFileChooserAccessory)c );
        }
        FileView v = null;
        if ( (v = createFileView()) != null) {
            chooser.setFileView(v);
        }
        Collection<FileFilter> fs = null;
        if( (fs = createFileFilters()) != null ) {
            for (FileFilter f : fs) {
                chooser.addChoosableFileFilter(f);
            }    
        } else {
            // With no filters supplied, the catch-all filter stays enabled; setUpChooser runs last
            // and may still change that.
            chooser.setAcceptAllFileFilterUsed(true);
        }
        setUpChooser(chooser);
        return chooser;
    }
    
    protected abstract JComponent createAccessory();
    
    protected abstract FileView createFileView();
    
    protected abstract Collection<FileFilter> createFileFilters();
    
    protected abstract void setUpChooser(MoleculeFileChooserComposit chooser);

    public static InputChooser buildChooserGUI(Component parent, File file, boolean checkLimit, boolean withoutMolSelector) {
        return new InputChooser(parent, file, checkLimit, withoutMolSelector);
    }
}
