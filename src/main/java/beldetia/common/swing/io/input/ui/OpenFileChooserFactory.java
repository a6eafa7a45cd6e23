/*
 * Builds the chooser for opening molecule files: it supplies the molecule file view, the import
 * filters and an accessory panel, and sets the dialog up as an open dialog. The accessory is
 * registered as a property change listener of the chooser. After setup, the filter matching the
 * preferred name is selected, or the accept-all filter when none matches.
 */
package beldetia.common.swing.io.input.ui;

import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.DefaultOpenMoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.ui.fileview.DefaultMoleculeFileView;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class OpenFileChooserFactory extends AbstractFileChooserFactory {

    private final String preferedFormat;
    private final boolean withoutMolSelector;

    public OpenFileChooserFactory(String preferedFileFilterName) {
        this(preferedFileFilterName, false);
    }

    public OpenFileChooserFactory(String preferedFileFilterName, boolean withoutMolSelector) {
        this.withoutMolSelector = withoutMolSelector;
        // A null name falls back to this label, which the filter search below compares against
        // each filter's format and description.
        preferedFormat = preferedFileFilterName != null ? preferedFileFilterName : "All supported file formats";
    }

    @Override
    protected FileView createFileView() {
        return new DefaultMoleculeFileView();
    }

    @Override
    protected Collection<FileFilter> createFileFilters() {
        return MoleculeFilterUtil.generateImportMoleculeFileFilters();
    }

    @Override
    protected JComponent createAccessory() {
        return new DefaultOpenMoleculeFileChooserAccessory(withoutMolSelector);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // 0: open dialog
        chooser.setDialogType(0);
        chooser.setDialogTitle("Open file");
        chooser.setApproveButtonText("Open");
        chooser.setApproveButtonMnemonic('O');
        chooser.addPropertyChangeListener(chooser.getMoleculeFileChooserAccessory());
        setPreferedFileFilterIFAvailable(chooser);
    }

    private void setPreferedFileFilterIFAvailable(MoleculeFileChooserComposit chooser) {
        List<FileFilter> ffs = chooser.getFileFilters();
        boolean found = false;
        // The found flag stops the scan at the first match, so earlier filters win. Each filter is
        // cast to MolFileFilter, so the chooser's list must hold only that type.
        for (int i = 0; i < ffs.size() && !found; ++i) {
            MolFileFilter mff = (MolFileFilter) ffs.get(i);
            if (mff.getFormat().equals(preferedFormat) || mff.getDescription().equals(preferedFormat)) {
                chooser.setFileFilter(mff);
                found = true;
            }
        }
        // With no match, for example a preferred name that no import filter uses, the accept-all
        // filter is selected.
        if (!found) {
            chooser.setFileFilter(chooser.getAcceptAllFileFilter());
        }
    }

}
