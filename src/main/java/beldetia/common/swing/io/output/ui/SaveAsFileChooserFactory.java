/*
 * Builds the "Save as" chooser for one molecule. It supplies the molecule file view, the export
 * filters generated for that molecule and the default save accessory. It then wires the handlers
 * that keep name, filter, save type and overwrite confirmation in step, all sharing the same
 * composite chooser.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.output.ui.util.SaveTypeEventHandler;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.DefaultSaveMoleculeAccessory;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.ui.fileview.DefaultMoleculeFileView;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class SaveAsFileChooserFactory extends AbstractFileChooserFactory {
    
    private final Molecule mol;

    public SaveAsFileChooserFactory(Molecule mol) {
        // Keeps the result of cloneMoleculeWithDocument rather than the caller's reference; the
        // filters and isSpecialMolecule both read this copy.
        this.mol = mol.cloneMoleculeWithDocument();
    }
    
    @Override
    protected FileView createFileView() {
        return new DefaultMoleculeFileView();
    }

    @Override
    protected Collection<FileFilter> createFileFilters() {
        return MoleculeFilterUtil.generateExportFileFilters(mol);
    }

    @Override
    protected JComponent createAccessory() {
        return new DefaultSaveMoleculeAccessory();
    }
    
    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setDialogTitle("Save as");
        chooser.setApproveButtonText("Save as");
        chooser.setApproveButtonMnemonic(KeyEvent.VK_S);
        // Turns off the catch-all filter even where createFileChooser enabled it for a null filter
        // list, so only export formats are offered.
        chooser.setAcceptAllFileFilterUsed(false);
        // The accessory listens to the chooser's property changes, and SaveTypeEventHandler
        // listens to the accessory's. This needs the accessory installed already, which
        // createFileChooser does before calling setUpChooser.
        chooser.addPropertyChangeListener(chooser.getMoleculeFileChooserAccessory());
        ( (Component)chooser.getMoleculeFileChooserAccessory() ).
                addPropertyChangeListener(new SaveTypeEventHandler(chooser));
        chooser.addActionListener(new ConfirmHandler(chooser));
        chooser.addPropertyChangeListener(new FileFilterChangeHandler(chooser));
        chooser.setSpecialMolecule(isSpecialMolecule());
    }

    /**
     * True for reactions and for RgMolecule instances whose getRgroupCount() is above zero; the
     * result reaches the accessory through setSpecialMolecule.
     */
    private boolean isSpecialMolecule() {
        if (mol.isReaction()) {
            return true;
        } else if (mol instanceof RgMolecule) {
            return ((RgMolecule)mol).getRgroupCount() > 0;
        }
        return false;
    }

    
}
