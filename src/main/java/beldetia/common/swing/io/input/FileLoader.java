/*
 * Loads molecules from a file and passes them, through an InputHandler, to a FileContentAdaptor.
 * The file comes either from a file chooser (instance openFile) or from the caller (static
 * openFile). Each path opens a MolImporter and reads either every record or only the picked record
 * indices into a map keyed by index. It gives 2D coordinates to molecules read with dimension 0,
 * closes the importer in a finally block and then calls handleInput. The instance path also
 * remembers the global properties, the chosen filter's format and whether the chooser was
 * cancelled.
 */
package beldetia.common.swing.io.input;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.io.MolImportHelper;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileLoader {

    private static final String ALL_FILES = "AllFiles";
    private AbstractFileChooserFactory factory;
    private InputHandler handler;
    private MPropertyContainer mpc;
    private MoleculeFileChooserComposit chooser;
    private String format;
    private FileContentAdaptor adaptor;
    private boolean canceled;

    public FileLoader(AbstractFileChooserFactory chooserFactory, InputHandler handler, FileContentAdaptor adaptor) {
        this.factory = chooserFactory;
        this.handler = handler;
        this.adaptor = adaptor;
    }

    public static void openFile(FileContentAdaptor adaptor, 
	    File file, 
	    InputHandler handler, 
	    Component parent,
	    String opts, 
	    String cleanOpts) 
	    throws IOException {
	
	// With a parent component the user may be asked which records to load; without one every
	// record is read and allSelected is passed as true.
	if (null != parent) {
	    openFileWithDialog(adaptor, file, handler, parent, opts, cleanOpts);
	} else {
	    // Arguments are evaluated left to right, so the file is opened twice: once for the
	    // molecules, then again by readGuiProperties for its global properties.
	    handler.handleInput(adaptor, readAllFromFile(file, opts, cleanOpts), true, file, readGuiProperties(file));
	}	
    }

    private static void openFileWithDialog(FileContentAdaptor adaptor, 
	    File file, 
	    InputHandler handler, 
	    Component parent,
	    String opts, 
	    String cleanOpts) 
	    throws IOException {
	// the selection dialog is only shown when the file does not hold exactly one molecule
	InputChooser inputChooser = AbstractFileChooserFactory.buildChooserGUI(parent, file, true, false);
	inputChooser.setVisible(true);
	// getValue yields 0 both when OK was pressed and when no dialog was shown, so a
	// single-molecule file loads without asking; cancelling or closing the dialog loads nothing.
	if (0 == inputChooser.getValue()) {
	    doOpenFile(adaptor, file, handler, opts, inputChooser, cleanOpts);
	}
    }

    private static void doOpenFile(FileContentAdaptor adaptor, 
	    File file, 
	    InputHandler handler, 
	    String opts,
	    MoleculeFileChooserInputAccessory inputChooser, 
	    String cleanOpts) 
	    throws IOException {
	
	MolImporter importer = null;
	try {
	    importer = new MolImportHelper().createMolImporter(file, opts);
	    importStructures(adaptor, file, handler, inputChooser, importer, cleanOpts);
	} finally {
	    if (null != importer) {
		importer.close();
	    }
	}
    }

    private static void importStructures(FileContentAdaptor adaptor, File file, InputHandler handler, MoleculeFileChooserInputAccessory inputChooser, MolImporter importer, String cleanOpts) throws IOException {
	int[] indices = inputChooser.getSelectedStructureIndicies();
	Map<Integer, Molecule> importedMolecules = null;
	// Null indices mean no subset was picked, so every record is read and keyed 0, 1, 2 in file
	// order.
	if (null == indices) {
	    importedMolecules = readMolecules(importer);
	    clean0DMolecules(importedMolecules, cleanOpts);
	} else {
	    importedMolecules = readSelectedMoleculesFromFile(indices, importer, cleanOpts);
	}

	// isSelected is false unless the dialog was actually shown, so allSelected is false when the
	// single-molecule shortcut skipped it.
	handler.handleInput(adaptor, importedMolecules, inputChooser.isSelected(), file, importer.getGlobalProperties());
    }

    public void openFile(File cwd, 
	    Component parent, 
	    String cleanOpts) 
	    throws IOException {
	
	this.chooser = factory.createFileChooser(cwd);
	// Any result other than APPROVE_OPTION, including closing the chooser, counts as cancelled and
	// nothing is read.
	if (chooser.showDialog(parent) == JFileChooser.APPROVE_OPTION) {
	    selctedFileWasOKd(cleanOpts);
	} else {
	    // canceled
	    this.canceled = true;	
	}
    }

    private void selctedFileWasOKd(String cleanOpts) throws IOException {
	int[] ids = ((MoleculeFileChooserInputAccessory) this.chooser.getMoleculeFileChooserAccessory()).getSelectedStructureIndicies();
	File file = this.chooser.getSelectedFile();

	// this.mpc is the last argument, read after readMolecules has stored the importer's global
	// properties in it, so this order must hold.
	handler.handleInput(adaptor, readMolecules(ids, file, cleanOpts), null == ids, file, this.mpc);

	setSelectedFormat();
	// canceled is reset only after handleInput returns; if reading throws, the flag keeps its
	// earlier value.
	this.canceled = false;	
    }

    private void setSelectedFormat() {
	FileFilter f = this.chooser.getFileFilter();
	if (f instanceof MolFileFilter) {
	    MolFileFilter mff = (MolFileFilter) f;
	    this.format = mff.getFormat();
	} else {
	    this.format = ALL_FILES;
	}
    }

    private Map<Integer, Molecule> readMolecules(int[] ids, File file, String cleanOpts) throws IOException {
	MolImporter importer = null;
	Map<Integer, Molecule> result = null;
	try {
	    importer = new MolImportHelper().createMolImporter(file.getAbsolutePath());
	    result = readAndCleanMolecules(ids, importer, cleanOpts);
	} finally {
	    if (importer != null) {
		importer.close();
	    }
	}
	return result;
    }

    private Map<Integer, Molecule> readAndCleanMolecules(int[] ids, MolImporter importer, String cleanOpts) throws IOException {
	Map<Integer, Molecule> result = null;
	if (null == ids) {
	    result = readAllMolecules(importer);
	} else {
	    result = readSelectedMolecules(ids, importer, cleanOpts);
	}
	this.mpc = importer.getGlobalProperties();
	clean0DMolecules(result, cleanOpts);
	return result;
    }

    private static void clean0DMolecules(Map<Integer, Molecule> result, String clean2dOpts) {
	Collection<Molecule> mols = result.values();
	for (Molecule mol : mols) {
	    // Only molecules with dimension 0 are cleaned, in 2 dimensions with the given options;
	    // molecules with coordinates are left as read, and an empty map does nothing.
	    if (mol.getDim() == 0) {
		Cleaner.clean(mol, 2, clean2dOpts);
	    }
	}
    }

    private static Map<Integer, Molecule> readSelectedMoleculesFromFile(int[] ids, MolImporter importer, String cleanOpts) throws IOException {
	HashMap<Integer, Molecule> result = new HashMap<>();
	for (int i = 0; i < ids.length; i++) {
	    // Each requested index is sought directly and used as the key, so ids {3, 7} give entries
	    // 3 and 7; a repeated id overwrites its own entry.
	    importer.seekRecord(ids[i], null);
	    result.put(ids[i], importer.read());
	    clean0DMolecules(result, cleanOpts);
	}
	return result;
    }

    private Map<Integer, Molecule> readSelectedMolecules(int[] ids, MolImporter importer, String cleanOpts) throws IOException {
	return readSelectedMoleculesFromFile(ids, importer, cleanOpts);
    }

    private Map<Integer, Molecule> readAllMolecules(MolImporter importer) {
	return readMolecules(importer);
    }

    private static Map<Integer, Molecule> readAllFromFile(File file, String opts, String cleanOpts) throws IOException {
	MolImporter importer = null;
	HashMap<Integer, Molecule> result = null;
	try {
	    importer = new MolImporter(file, opts);
	    result = readMolecules(importer);
	    clean0DMolecules(result, cleanOpts);
	} finally {
	    if (importer != null) {
		importer.close();
	    }
	}
	return result;
    }

    private static HashMap<Integer, Molecule> readMolecules(MolImporter importer) {
	HashMap<Integer, Molecule> result = new HashMap<>();
	int id = 0;
	// Keys are consecutive from 0 in the order the importer yields records; an empty file gives an
	// empty map.
	for (Molecule mol : importer) {
	    result.put(id, mol);
	    id++;
	}
	return result;
    }

    private static MPropertyContainer readGuiProperties(File file) throws IOException {
	MPropertyContainer result = null;
	MolImporter importer = null;
	try {
	    importer = new MolImporter(file.getAbsolutePath());
	    result = importer.getGlobalProperties();
	} finally {
	    if (null != importer) {
		importer.close();
	    }
	}
	return result;
    }

    public String getFormat() {
	// Before any approved selection no format is stored, so ALL_FILES is reported.
	if (null == this.format) {
	    return ALL_FILES;
	}
	return this.format;
    }

    public boolean isCanceled() {
	return this.canceled;
    }
}
