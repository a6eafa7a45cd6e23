/*
 * Saves one molecule, its fragments, or every record of a storage into molecular files, either
 * through a Swing file chooser or straight to a given file. performSave and saveStorage store
 * their inputs in fields, pick a chooser factory, build the chooser and run startSaveSequence,
 * which either saves directly or shows the dialog and takes the file, structure type, save type
 * and filter from it. setupSave fixes the mode, and save branches into overwrite or append, into
 * one file or one file per item. Appending and single-record overwrite edit the existing file in
 * place by shifting its tail through a FileChannel. The outcome is kept in a result field that
 * getFile reads.
 */
package beldetia.common.swing.io.output;

import beldetia.common.swing.io.output.ui.SaveAsFileChooserFactory;
import beldetia.common.swing.io.output.ui.SaveFileChooserFactory;
import beldetia.common.swing.io.output.ui.ViewSaveFileChooserFactory;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructureType;
import beldetia.common.swing.io.util.SaveType;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Per-save state lives in fields, so one instance runs one save at a time. The export module and
 * the chooser factory, once set, are reused by later saves on the same instance.
 */
public class FileSaver {

    /**
     * Starts as the caller's file, is replaced by the chooser's choice in setupSave, and is set to
     * null when checkSaveIsPossible rejects the target.
     */
    private File selectedFile;
    private SaveStructureType structureType;
    private SaveType saveType;
    private AbstractFileChooserFactory fileChooserFactory;
    private MoleculeFileChooserComposit moleculeFileChooser;
    /**
     * Keys are record indices: a map of exactly one entry enables overwriting a single record, and
     * getIndex takes its first key. It is nulled when a save-as or view chooser factory is
     * created.
     */
    private Map<Integer, Molecule> moleculeMap;
    private Molecule molecule;
    /**
     * Filled by setupSave; getFormat(File) trusts fileFilter only when it belongs to this
     * collection, and it must not be null by then.
     */
    private Collection<FileFilter> fileFilters;
    private FileFilter fileFilter;
    /**
     * When true, each save builds a SaveAsFileChooserFactory, replacing any factory set before, so
     * a dialog is always shown.
     */
    private boolean forceSaveAs;
    private MPropertyContainer guiProperties;
    private boolean advanced;
    /**
     * Set only by saveStorage and never reset; it switches writing to the storage iterator and
     * forbids saving over the source file.
     */
    private boolean viewWorkflow;
    private StorageHandler storageHandler;
    /**
     * Created on first use by createExportModule and then shared by all conversions; its format
     * follows the file it was first created for.
     */
    private MolExportModule molExportModule;
    private Component parent;
    private final WriteBOM writeBOM;
    /**
     * Null until a save sequence has run; set to IO_ERROR when an IOException escapes the save.
     */
    private FileSaveResult result;

    public enum WriteBOM {

        ON,
        OFF;

        private List<String> getFormatsForBOM() {
            return Arrays.asList("mrv", "cml", "mol", "rxn", "sdf", "rdf", "rgf");
        }

        /**
         * Lowercases the format, drops a leading "cs" and anything from the first colon, then
         * looks the rest up in the list. Example: "CSmol:V3" becomes "csmol:v3", then "mol:v3",
         * then "mol", which needs a BOM; null and "smiles" do not.
         */
        boolean isBOMNeededFor(String format) {
            if (format == null) {
                return false;
            }
            String lcFormat = StringUtil.toLowerCase(format);
            // CS format
            if (lcFormat.startsWith("cs")) {
                lcFormat = lcFormat.substring(2);
            }
            // format options
            if (lcFormat.contains(":")) {
                lcFormat = lcFormat.substring(0, lcFormat.indexOf(":"));
            }
            return getFormatsForBOM().contains(lcFormat);
        }
    }

    private static class GUISpecificExportOptions {

        /*
         * MOL output (but not mol2) is written with the strict option.
         */
        private static String handleFormat(String format) {
            // Only lowercase names are matched. Example: "mol" becomes "mol:strict", "mol:V3"
            // becomes "mol:V3,strict", while "mol2" and "mrv" pass unchanged.
            if (format.startsWith("mol") && !format.startsWith("mol2")) {
                if (format.contains(":")) {
                    return format + ",strict";
                } else {
                    return "mol:strict";
                }
            }
            return format;
        }
    }

    /**
     * Leaves forceSaveAs off, so an existing single file may be overwritten without a dialog.
     */
    public FileSaver(WriteBOM bom) {
        this(false, bom);
    }

    public FileSaver(boolean forceSaveAs, WriteBOM bom) {
        this.forceSaveAs = forceSaveAs;
        this.writeBOM = bom;
    }

    /**
     * Saves the molecule. If no file name was given, a file chooser is shown
     * with a default untitled file name.
     *
     * @param mol Molecule object what you want to save.
     * @param file File in which you want to save the data to.
     * @param moleculeMap Multiple molecule map.
     * @param parent The parent component for the file chooser.
     * @param mpc GUI properties what you want to apply to the exported data.
     * @param advanced whether the file chooser starts in advanced mode
     * @return FileSaveResult.SAVED When file has been saved successfully;
     * FileSaveResult.CANCELLED When the user cancels its save operation;
     * FileSaveResult.NOT_SAVED if the file chooser returned an unknown option;
     * FileSaveResult.FILE_CHOOSE_ERROR when the file chooser failed or the
     * chosen file can not be used
     * @throws IOException When file save could not be performed
     */
    public FileSaveResult performSave(Molecule mol, File file, Map<Integer, Molecule> moleculeMap, Component parent, MPropertyContainer mpc, boolean advanced) throws IOException {
        // The fields must be filled before the factory and chooser are created, because both read
        // the molecule, file, map and advanced flag.
        this.moleculeMap = moleculeMap;
        this.molecule = mol;
        this.guiProperties = mpc;
        this.parent = parent;
        setAdvanced(advanced);
        this.selectedFile = file;
        createFileChooserFactory();
        initMoleculeFileChooser();
        try {
            startSaveSequence();
        } catch (IOException ioe) {
            // Marks the result before rethrowing, so callers catching the exception can still read
            // IO_ERROR.
            setResultIOError();
            throw ioe;
        }
        return result;
    }

    /**
     * Returns the file the structure has been saved to or null if not saved.
     */
    public File getFile() {
        // Also returns null before any save has run, or after a cancelled or failed one.
        return result == FileSaveResult.SAVED ? selectedFile : null;
    }

    /**
     * A null chooser means createFileChooserFactory chose a direct overwrite of an existing named
     * file; the other results of the dialog map to the result codes below.
     */
    private void startSaveSequence() throws IOException {
        if (this.moleculeFileChooser == null) {
            // The filter comes from the file's extension, for example "a.sdf" gives the filter for
            // the format MFileFormatUtil maps "sdf" to, and every export filter forms the filter
            // set.
            startSave(this.selectedFile, SaveStructureType.SINGLE_MOLECULE, SaveType.OVERWRITE, new MolFileFilter(MFileFormatUtil.getFormat(FileUtil.getExtension(this.selectedFile))), MoleculeFilterUtil.getAllExportFileFilters());
        } else {
            switch (this.moleculeFileChooser.showDialog(this.parent)) {
                case JFileChooser.ERROR_OPTION:
                    setResultFileChooseError();
                    break;
                case JFileChooser.APPROVE_OPTION:
                    // The advanced mode the user left the dialog in is kept for later saves on
                    // this instance.
                    setAdvanced(this.moleculeFileChooser.isAdvanced());
                    startSave(this.moleculeFileChooser.getSelectedFile(), this.moleculeFileChooser.getStructureType(), this.moleculeFileChooser.getSaveType(), this.moleculeFileChooser.getFileFilter(), this.moleculeFileChooser.getFileFilters());
                    break;
                case JFileChooser.CANCEL_OPTION:
                    setResultCancelled();
                    break;
                default:
                    setResultNotSaved();
                    break;
            }
        }
    }

    private void setResultCancelled() {
        this.result = FileSaveResult.CANCELLED;
    }

    private void setResultSaved() {
        this.result = FileSaveResult.SAVED;
    }

    private void setResultNotSaved() {
        this.result = FileSaveResult.NOT_SAVED;
    }

    private void setResultFileChooseError() {
        this.result = FileSaveResult.FILE_CHOOSE_ERROR;
    }

    private void setResultIOError() {
        this.result = FileSaveResult.IO_ERROR;
    }

    /**
     * Does nothing without a factory. Otherwise it passes the molecule's fragment count and any
     * preset filter to the chooser before preselecting a file name.
     */
    private void initMoleculeFileChooser() {
        if (null != this.fileChooserFactory) {
            this.moleculeFileChooser = this.fileChooserFactory.createFileChooser(this.selectedFile);
            this.moleculeFileChooser.setAdvanced(this.advanced);
            this.moleculeFileChooser.setFragCount(countFragmentsOfMolecule(this.molecule));
            if (null != this.fileFilter) {
                this.moleculeFileChooser.setFileFilter(this.fileFilter);
            }
            setSelectedFileNameToFileChooser(this.selectedFile);
            if (BasicEnvironment.isMacOs()) {
                this.moleculeFileChooser.setPreferredSize(new Dimension(600, 550));
            }
        }
    }

    /**
     * In the view workflow a named file yields a generated name from its base name and extension.
     * A directory or an empty path yields "untitled_molecule_file", with the preset filter's
     * extension when there is one. Any other file is preselected as given.
     */
    private void setSelectedFileNameToFileChooser(File file) {
        if (this.viewWorkflow && null != file && !file.getName().isEmpty()) {
            this.moleculeFileChooser.setSelectedFile(this.moleculeFileChooser.generateEmptyFileNameForName(FileUtil.getFileNameWithoutExtension(file.getName()), FileUtil.getExtension(file.getName())));
        } else if (null != file && (file.isDirectory() || file.getPath().isEmpty())) {
            if (this.fileFilter == null) {
                this.moleculeFileChooser.setSelectedFile(this.moleculeFileChooser.generateEmptyFileNameForName("untitled_molecule_file"));
            } else {
                // The preset filter must be a MolFileFilter, as setFormat creates.
                this.moleculeFileChooser.setSelectedFile(this.moleculeFileChooser.generateEmptyFileNameForName("untitled_molecule_file", ((MolFileFilter) this.fileFilter).getExtension()));
            }
        } else if (null != this.moleculeMap && 1 <= this.moleculeMap.size()) {
            this.moleculeFileChooser.setSelectedFile(file);
        } else {
            this.moleculeFileChooser.setSelectedFile(file);
        }
    }

    /**
     * A factory set earlier is kept unless forceSaveAs is on. Otherwise an existing named file
     * with a map of more than one molecule gets a save-as chooser, one with at most one molecule
     * gets no chooser and is overwritten directly, and a missing, directory or empty-named file
     * gets a plain save chooser. Nulling moleculeMap turns off single-record overwrite.
     */
    private void createFileChooserFactory() {
        if (forceSaveAs) {
            this.fileChooserFactory = new SaveAsFileChooserFactory(this.molecule);
            this.moleculeMap = null;
        } else if (null == this.fileChooserFactory && this.viewWorkflow) {
            this.fileChooserFactory = new ViewSaveFileChooserFactory(this.molecule);
            this.moleculeMap = null;
        } else if (null == this.fileChooserFactory) {
            // if there is no filechooserfactory type defined:
            if (null != this.selectedFile && !this.selectedFile.isDirectory() && !this.selectedFile.getName().isEmpty()) {
                // if there is an already existing file (not an untitled_document)
                if (null != this.moleculeMap && this.moleculeMap.size() > 1) {
                    // Multiple overwrite filechooser.
                    this.fileChooserFactory = new SaveAsFileChooserFactory(this.molecule);
                } else {
                    // single overwrite: no file chooser.
                    this.fileChooserFactory = null;
                }
            } else {
                // save as filechooser.
                this.fileChooserFactory = new SaveFileChooserFactory(this.molecule);
            }
        }
    }

    /**
     * The result becomes SAVED only after save returns; an exception leaves it for the outer catch
     * to set IO_ERROR.
     */
    private void startSave(File selectedFile, SaveStructureType structureType, SaveType saveType, FileFilter fileFilter, Collection<FileFilter> fileFilters) throws IOException {
        if (checkSaveIsPossible(selectedFile)) {
            setupSave(selectedFile, structureType, saveType, fileFilter, fileFilters);
            save();
            setResultSaved();
        } else {
            setResultFileChooseError();
        }
    }

    private void save() throws IOException {
        if (SaveType.OVERWRITE == this.saveType) {
            overwrite();
        } else if (SaveType.APPEND == this.saveType) {
            append();
        }
    }

    private void append() throws IOException {
        if (SaveStructureType.MULTIPLE_FILE == this.structureType) {
            this.appendMultipleFile();
        } else {
            this.appendSingleFile();
        }
    }

    /**
     * Outside the view workflow the in-memory molecule is appended; in it the storage records are
     * appended in batches, each batch being one in-place insertion.
     */
    private void appendSingleFile() throws IOException {
        if (!this.viewWorkflow) {
            appendSingleFile(this.selectedFile, this.molecule);
        } else {
            appendSingleFileCached(this.selectedFile, this.storageHandler.iterator());
        }
    }

    /**
     * Each pass takes at most 100 molecules from the iterator, so the loop ends once it is
     * drained.
     */
    private void appendSingleFileCached(File file, Iterator<Molecule> iterator) throws IOException {
        while (iterator.hasNext()) {
            appendSingleFile(file, cacheMols(iterator));
        }
    }

    private void writeBytesToPosition(FileChannel fc, long position, byte[] bytes) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        fc.write(bb, position);
    }
    
	/**
	 * Copies size bytes from a higher offset to a lower one, front to back in chunks of up to 1024
	 * bytes, so each chunk is read before the writes reach its source area. Example: from 500, to
	 * 300, size 2000 first moves bytes 500..1523 to 300..1323.
	 */
	private void moveDataBackwardInFile(long from, long to, long size, FileChannel fc) throws IOException {

        ByteBuffer bb = ByteBuffer.allocate(1024);

        long read  = 0L;

        for (long i = 0L ; i < size ; i += read ) {
            /**
             *  read the next chunk from the actual position
             */
            read = fc.read(bb, from+i);

            /**
             *  prepare the buffer for writing
             */
            bb.flip();

            /**
             * write the chunk to the same offset relative to the target
             * position as it was read relative to the source position.
             */
            long left = read;
            do {
                // read - left is how much of this chunk is already written, so a partial write
                // resumes right after it. Example: read 1024, 600 written, left 424, next write at
                // to + i + 600.
                left -= fc.write(bb, to + i  + read - left);
            } while (left != 0);

            bb.clear();
        }
	}

	/**
	 * Copies size bytes to a higher offset, starting at the last chunk and working back to from,
	 * so source bytes are read before being overwritten. Example: from 100, to 400, size 2500:
	 * bytes 1576..2599 go to 1876..2899, then 552..1575 to 852..1875, then a 452-byte buffer moves
	 * 100..551 to 400..851.
	 */
	private void moveDataForwardInFile(long from, long to, long size, FileChannel fc) throws IOException {

            ByteBuffer bb = ByteBuffer.allocate(1024);

            // we start at the last chunk
            long i = bb.limit() > size ? from : from + size - bb.limit() ;

            long read  = 0;

            while (i >= from  ) {
                /**
                 *  read the chunk at the actual position
                 */
                read = this.readAsMuchAsPossible(fc, bb, i);

                /**
                 *  prepare the buffer for writing
                 */
                bb.flip();

                /**
                 * we need to drop our byte on a position plus a calculated offset
                 * so we need to count the offset backward
                 */
                // an empty buffer has nothing to write
                long left = bb.limit() == 0 ? 0 : read;

                do {
                    // to + (i - from) puts the chunk at the same distance from the target as it
                    // had from the source; read - left skips the bytes already written.
                    left -= fc.write(bb, to + i - from + read - left);
                } while (left != 0);
                bb.clear();
                // if less than a full chunk is left before from, continue with the remaining area
                if ( i > from && i - read < from) {
                    // The smaller buffer makes the final read cover exactly the bytes between from
                    // and the chunk just moved.
                    bb = ByteBuffer.allocate((int) (i - from));
                    i = from;
                } else {
                    i -= read;
                }
            }
	}

    /**
     * Fills the buffer up to its limit or the end of the file, whichever comes first, and returns
     * that count. When nothing is readable it returns 1, which keeps the caller's index
     * decreasing.
     */
    private long readAsMuchAsPossible(FileChannel fc, ByteBuffer bb, long from) throws IOException {
        //we could read as many as possible
        // but file size could be smaller
        long read = 0;
        long maxReadable = bb.limit() < fc.size() - from ? bb.limit() : fc.size() - from;
        while ( maxReadable - read > 0L ) {
            read += fc.read(bb, from + read );
        }
        return 0L >= maxReadable ? 1L : maxReadable;
    }

    /**
     * Walks every record and keeps the offset tell() gave just before the last skipRecord; -1 when
     * the importer reports the end at once. Appended bytes are inserted at this offset.
     */
    private long findLastPosition(File file) throws IOException {
        long result = -1;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            while (!importer.isEndReached()) {
                result = importer.tell();
                importer.skipRecord();
            }
        } finally {
            if (importer != null) {
                importer.close();
            }
        }
        return result;
    }

    /**
     * Converts each molecule with the shared export module and concatenates the bytes; no header
     * or footer is added here, those come from the module's open and close.
     */
    private byte[] moleculeRecordToByteArray(Molecule... frags) throws IOException {
        ByteVector result = new ByteVector();
        createExportModule(this.selectedFile);
        for (Molecule molecule : frags) {
            Object converted = this.molExportModule.convert(molecule);
            byte[] bytes = convertMixedObjectToByteArray(converted);
            result.addAll(bytes);
        }
        return result.toArray();
    }

    /**
     * Writes one file per fragment, or per storage record, into names FileUtil.getFileList derives
     * from the base path; pairing stops when either iterator runs out.
     */
    private void appendMultipleFile() throws IOException {
        if (!this.viewWorkflow) {
            appendFiles(Arrays.asList(generateFragmentsOfMolecule(this.molecule)).iterator(),
                     FileUtil.getFileList(this.selectedFile.getAbsolutePath(), countFragmentsOfMolecule(this.molecule)).iterator());
        } else {
            appendFiles(this.storageHandler.iterator(),
                      FileUtil.getFileList(this.selectedFile.getAbsolutePath(), this.storageHandler.size()).iterator());
        }
    }

    private void appendFiles(Iterator<Molecule> molIterator, Iterator<File> fileIterator) throws IOException {
        while (molIterator.hasNext() && fileIterator.hasNext()) {
            appendSingleFile(fileIterator.next(), molIterator.next());
        }
    }

    /**
     * Splits a clone of each molecule, and the result lists fragments of all inputs in order.
     */
    private Molecule[] generateFragmentsOfMolecule(Molecule... mols) {
        List<Molecule> result = new ArrayList<Molecule>();
        for (Molecule m : mols) {
            Molecule[] fragments = m.clone().findFrags(Molecule.class, 1);
            copySetsToFragments(m, fragments);
            result.addAll(Arrays.asList(fragments));
        }
        return result.toArray(new Molecule[0]);
    }

    /**
     * Each fragment gets its own MDocument with the sets of the source document cloned into it;
     * nothing happens when the source has no document.
     */
    private void copySetsToFragments(Molecule m, Molecule[] fragments) {
        if (m.getDocument() != null) {
            for (Molecule f : fragments) {
                MDocument md = new MDocument(f);
                md.cloneSets(m.getDocument());
            }
        }
    }

    /**
     * Example: length 5000, lastPos 4800 and a 300-byte record: the length becomes 5300, bytes
     * 4800..4999 move to 5100..5299 and the record fills 4800..5099. A missing file is instead
     * written whole, with header and footer.
     */
    private void appendSingleFile(File file, Molecule... molecules) throws IOException {
        if (file.exists()) {
            byte[] bytes = structureToByteArray(molecules);
            //TODO at this level the last position should be stored, not to read the file twice, once to find the last position, and once to write the data.
            long lastPos = findLastPosition(file);
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "rw");
                long length = raf.length();
                // Growing first gives the shifted tail room in the file.
                raf.setLength(length + bytes.length);
                moveDataForwardInFile(lastPos, lastPos + bytes.length, length - lastPos, raf.getChannel());
                writeBytesToPosition(raf.getChannel(), lastPos, bytes);
                // The first chunk of the forward move can read and write past the intended end, so
                // the length is cut back to old length plus record size.
                raf.setLength(length + bytes.length);
            } finally {
                closeRandomAccessFile(raf);
            }
        } else {
            overwriteWholeFile(file, molecules);
        }
    }

    private void overwrite() throws IOException {
        if (SaveStructureType.MULTIPLE_FILE == this.structureType) {
            overwriteMultipleFiles();
        } else {
            overwriteSingleFile();
        }
    }

    /**
     * Overwrites only the edited record if the file exists and a single
     * molecule of it is being saved outside the view workflow, otherwise
     * overwrites the whole file.
     */
    private void overwriteSingleFile() throws IOException {
        if (this.selectedFile.exists() && null != this.moleculeMap && this.moleculeMap.size() == 1 && !this.viewWorkflow) {
            overwriteRecord();
        } else {
            overwriteWholeFile();
        }
    }

    /**
     * Both branches pair generated file names with molecules, from the storage in the view
     * workflow and from the molecule's fragments otherwise.
     */
    private void overwriteMultipleFiles() throws IOException {
        if (this.viewWorkflow) {
            overwriteMultipleFiles(FileUtil.getFileList(this.selectedFile.getAbsolutePath(), this.storageHandler.size()).iterator(), this.storageHandler.iterator());
        } else {
            overwriteMultipleFiles(FileUtil.getFileList(this.selectedFile.getAbsolutePath(), countFragmentsOfMolecule(this.molecule)).iterator(), Arrays.asList(generateFragmentsOfMolecule(this.molecule)).iterator());
        }
    }

    private void overwriteMultipleFiles(Iterator<File> fileIteratr, Iterator<Molecule> molIterator) throws IOException {
        while (fileIteratr.hasNext() && molIterator.hasNext()) {
            overwriteWholeFile(fileIteratr.next(), molIterator.next());
        }
    }

    /**
     * Counts on clones; the count sizes the file list, which then pairs with
     * generateFragmentsOfMolecule's output.
     */
    private int countFragmentsOfMolecule(Molecule... mols) {
        int result = 0;
        for (Molecule m : mols) {
            result += m.clone().getFragCount(1);
        }
        return result;
    }

    /**
     * This method opens the file and overwrites only a single record in it.
     * The new record may have a different size than the old one, in which case
     * the data following the record is moved and the file length is adjusted.
     *
     * @throws IOException
     */
    private void overwriteRecord() throws IOException {
        // begin is the start of the record named by the map's key and end is the start of the
        // following one. Example: records at 0, 400 and 900 with index 1 give begin 400, end 900
        // and 500 bytes available.
        createExportModule(this.selectedFile);
        byte[] bytes = structureToByteArray(molecule);
        long begin = seekStartPositionOfRecord(this.selectedFile, getIndex());
        long end = seekStartPositionOfRecord(this.selectedFile, getIndex() + 1);
        long sizeWeHave = end - begin;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(this.selectedFile, "rw");
            long oldFileSize = raf.length();
            // Example: a 2000-byte file with 500 bytes available and a 350-byte record becomes
            // 1850 bytes.
            long newFileSize = calcNewFileSize(bytes.length, sizeWeHave, raf.length());
            // A shorter record is written first and the tail pulled back; a longer one grows the
            // file and pushes the tail forward before writing, so no tail byte is overwritten
            // before it moves.
            if (sizeWeHave > bytes.length) {
                handleBigerSpace(bytes, begin, end, raf, oldFileSize, newFileSize);
            } else if (sizeWeHave < bytes.length) {
                handleSmallerSpace(bytes, begin, end, raf, oldFileSize, newFileSize);
            } else {
                handleSameSize(bytes, begin, raf);
            }
        } finally {
            closeRandomAccessFile(raf);
        }
    }

    /**
     * Checks if the exportModule is already created, or not. If no it creates a
     * new one, using parameters of the file, that we want to save. If the
     * exportModule is already created we just return, and do nothing.
     *
     * @param file
     * @throws MolExportException
     * @throws IllegalArgumentException if the file is null
     */
    private void createExportModule(File file) throws MolExportException {
        // Only the first call builds the module; later calls, even for another file, reuse it. For
        // MRV output the "isSketcher" property is cleared on guiProperties itself before the
        // module gets its copy.
        if (null == this.molExportModule && file != null) {
            String format = getFormat(file);
            if (guiProperties != null && format.startsWith("mrv")) {
                guiProperties.set("isSketcher", null);
            }
            format = GUISpecificExportOptions.handleFormat(format);
            this.molExportModule = MFileFormatUtil.createExportModule(format , "UTF-8");
            
            this.molExportModule.open(format, guiProperties != null ? (MPropertyContainer) guiProperties.clone() : null);
            
        } else if (null == file) {
            throw new IllegalArgumentException("We can not produce an export module with a null file.");
        }
    }

    /**
     * Forces content and metadata to storage and syncs the descriptor before closing; a null
     * argument, when opening failed, is ignored.
     */
    private void closeRandomAccessFile(RandomAccessFile raf) throws IOException {
        if (null != raf) {
            raf.getChannel().force(true);
            raf.getFD().sync();
            raf.getChannel().close();
            raf.close();
        }
    }

    /**
     * For MULTIPLE_MOLECULE outside the view workflow only the first molecule is split, each
     * fragment becoming its own record.
     */
    private byte[] structureToByteArray(Molecule... mols) throws IOException {
        if (SaveStructureType.MULTIPLE_MOLECULE == this.structureType && !this.viewWorkflow) {
            return moleculeRecordToByteArray(mols[0].findFrags(Molecule.class, 1));
        }
        return moleculeRecordToByteArray(mols);
    }

    private void handleSameSize(byte[] bytes, long begin, RandomAccessFile raf) throws IOException {
        writeBytesToPosition(raf.getChannel(), begin, bytes);
    }

    /**
     * Example: begin 400, end 900, old size 2000 and a 700-byte record: the size becomes 2200,
     * bytes 900..1999 move to 1100..2199 and the record fills 400..1099.
     */
    private void handleSmallerSpace(byte[] bytes, long begin, long end, RandomAccessFile raf, long oldFileSize, long newFileSize) throws IOException {
        // Set the new file length
        raf.setLength(newFileSize);
        moveDataForwardInFile(end, begin + bytes.length, oldFileSize - end, raf.getChannel());
        // move the remaining data forward in file.
        writeBytesToPosition(raf.getChannel(), begin, bytes);
        // write the necessary size into the begining.
        raf.setLength(newFileSize);
        //set the final file length.
    }

    /**
     * Example: begin 400, end 900, old size 2000 and a 350-byte record: the record fills 400..749,
     * bytes 900..1999 move to 750..1849, and the file is cut to 1850.
     */
    private void handleBigerSpace(byte[] bytes, long begin, long end, RandomAccessFile raf, long oldFileSize, long newFileSize) throws IOException {
        writeBytesToPosition(raf.getChannel(), begin, bytes);
        // write the necessary size into the begining.
        moveDataBackwardInFile(end, begin + bytes.length, oldFileSize - end, raf.getChannel());
        //move the remaining data backward filesize(old) - end
        raf.setLength(newFileSize);
        //set the final file length.
    }

    private long calcNewFileSize(long sizeWeNeed, long sizeWeHave, long fileSize) {
        return fileSize - (sizeWeHave - sizeWeNeed);
    }

    /**
     * Takes the first key in the map's iteration order, -1 for an empty map; overwriteRecord runs
     * only with exactly one entry.
     */
    private int getIndex() {
        Collection<Integer> keys = this.moleculeMap.keySet();
        Iterator<Integer> it = keys.iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return -1;
    }

    /**
     * Builds header, records and footer in memory, then replaces the file in one write.
     */
    private void overwriteWholeFile(File file, Molecule... mols) throws IOException {
        createExportModule(file);
        ByteVector byteVector = new ByteVector();
        byteVector.addAll(convertMixedObjectToByteArray(this.molExportModule.open(getFormat(file), this.guiProperties != null ? (MPropertyContainer)this.guiProperties.clone() : null)));
        byteVector.addAll(moleculeRecordToByteArray(mols));
        byteVector.addAll(convertMixedObjectToByteArray(this.molExportModule.close()));
        overwriteWholeFile(file, byteVector.toArray());
    }

    /**
     * A chosen filter from the set wins; an existing file is detected by its content, which also
     * replaces fileFilter; a new file's extension is taken as its format.
     */
    private String getFormat(File file) {
        if (this.fileFilters.contains(this.fileFilter)) {
            return ((MolFileFilter) this.fileFilter).getFormat();
        } else {
            if (file.exists()) {
                return getFileFormatByImporter(file);
            } else {
                //we assume that extension is correct in that case.
                return FileUtil.getExtension(file);
            }
        }
    }

    /**
     * IO errors when opening or closing the importer are ignored, and a null format falls back to
     * the mrv filter.
     */
    private String getFileFormatByImporter(File file) {
        String format = null;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            format = importer.getFormat();
        } catch (IOException e) {
            // unrecognized format: the default filter is used
        } finally {
            try {
                if (null != importer) {
                    importer.close();
                }
            } catch (IOException ex) {
            }
        }
        return newFormatFound(format);
    }

    /**
     * A dummy name "mol." plus the format lets the filters choose by extension, for example "sdf"
     * gives "mol.sdf".
     */
    private String newFormatFound(String format) {
        if (null == format) {
            this.fileFilter = getSpecificFilter("mol.mrv");
        } else {
            this.fileFilter = getSpecificFilter("mol." + format);
        }
        return ((MolFileFilter) this.fileFilter).getFormat();
    }

    /**
     * Returns the first filter that accepts the name, otherwise retries with "mol.mrv"; the filter
     * found is later cast to MolFileFilter.
     */
    private FileFilter getSpecificFilter(String fileName) {
        File f = new File(fileName);
        for (FileFilter filter : this.fileFilters) {
            if (filter.accept(f)) {
                return filter;
            }
        }
        return getSpecificFilter("mol.mrv");
    }

    /**
     * Truncates any existing content, then writes the BOM when needed and the bytes.
     */
    private void overwriteWholeFile(File file, byte[] bytes) throws IOException {
        FileOutputStream foos = null;
        try {
            foos = new FileOutputStream(file);
            writeBOMIfNeeded(foos);
            foos.write(bytes);
            foos.flush();
        } finally {
            if (foos != null) {
                foos.close();
            }
        }
    }

    /**
     * Outside the view workflow MULTIPLE_MOLECULE writes the fragments and other types the
     * molecule itself; in it all storage records are streamed.
     */
    private void overwriteWholeFile() throws IOException {
        if (!this.viewWorkflow) {
            if (SaveStructureType.MULTIPLE_MOLECULE == this.structureType) {
                overwriteWholeFile(this.selectedFile, generateFragmentsOfMolecule(this.molecule));
            } else {
                overwriteWholeFile(this.selectedFile, this.molecule);
            }
        } else {
            overwriteWholeFileCached(this.selectedFile, this.storageHandler.iterator());
        }
    }

    /**
     * Streams header, then records in batches of up to 100, then footer, so only one batch of
     * storage records is held in memory at a time.
     */
    private void overwriteWholeFileCached(File file, Iterator<Molecule> iterator) throws IOException {
        createExportModule(file);
        FileOutputStream fos = null;
        try {
            //Everything will be overwritten with the iterator
            fos = new FileOutputStream(file);
            writeBOMIfNeeded(fos);
            fos.write(convertMixedObjectToByteArray(this.molExportModule.open(getFormat(file), this.guiProperties != null ? (MPropertyContainer)this.guiProperties.clone() : null)));
            fos.flush();
            while (iterator.hasNext()) {
                fos.write(moleculeRecordToByteArray(cacheMols(iterator)));
                fos.flush();
            }
            fos.write(convertMixedObjectToByteArray(this.molExportModule.close()));
            fos.flush();
        } finally {
            if (null != fos) {
                fos.close();
            }
        }
    }

    /**
     * The format comes from the current fileFilter, mrv when none is set; the bytes are the
     * three-byte UTF-8 byte order mark.
     */
    private void writeBOMIfNeeded(FileOutputStream fos) throws IOException {
        if (WriteBOM.ON.equals(writeBOM) && writeBOM.isBOMNeededFor(getFormat())) {
            fos.write(0xef);
            fos.write(0xbb);
            fos.write(0xbf);
        }
    }

    /**
     * Returns an empty array when the iterator is already drained.
     */
    private Molecule[] cacheMols(Iterator<Molecule> iterator) {
        int cacheSize = 100;
        List<Molecule> mols = new ArrayList<Molecule>();
        while (mols.size() < cacheSize && iterator.hasNext()) {
            mols.add(iterator.next());
        }
        return mols.toArray(new Molecule[0]);
    }

    /**
     * byte[] passes as is, a String is encoded as UTF-8, an Image is Java-serialized and null
     * gives an empty array; any other type gives null.
     */
    private byte[] convertMixedObjectToByteArray(Object exportObject) throws IOException {
        byte[] bytes = null;
        if (exportObject instanceof byte[]) {
            bytes = (byte[]) exportObject;
        } else if (exportObject instanceof String) {
            bytes = stringConvert((String) exportObject);
        } else if (exportObject instanceof Image) {
            bytes = objectConvert(exportObject);
        } else if (null == exportObject) {
            bytes = new byte[0];
        }
        return bytes;
    }

    private byte[] objectConvert(Object exportObject) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(exportObject);
            oos.flush();
        } finally {
            if (oos != null) {
                oos.close();
            }
        }
        return baos.toByteArray();
    }

    private byte[] stringConvert(String exportObject) throws UnsupportedEncodingException {
        return exportObject.getBytes("UTF-8");
    }

    /**
     * A file that does not exist yet is always overwritten, except in MULTIPLE_FILE mode, where
     * appendSingleFile checks each generated file itself.
     */
    private void setupSave(File selectedFile, SaveStructureType structureType, SaveType saveType, FileFilter fileFilter, Collection<FileFilter> fileFilters) {
        this.selectedFile = selectedFile;
        this.structureType = structureType;
        if (!this.selectedFile.exists() && structureType != SaveStructureType.MULTIPLE_FILE) {
            this.saveType = SaveType.OVERWRITE;
        } else {
            this.saveType = saveType;
        }
        this.fileFilter = fileFilter;
        this.fileFilters = fileFilters;
    }

    /**
     * In the view workflow the target may not equal the storage's source file; the rejection shows
     * an error dialog and clears selectedFile. Outside that workflow every target passes.
     */
    private boolean checkSaveIsPossible(File file) {
        if (this.viewWorkflow && this.selectedFile != null && this.selectedFile.equals(file)) {
            JOptionPane.showMessageDialog(parent, "You can not overwrite the source file.", "Save error", JOptionPane.ERROR_MESSAGE);
            this.selectedFile = null;
            return false;
        }
        return true;
    }

    /**
     * Records tell() before each skip, for at most index + 1 records. Index 0 gives the first
     * record's offset, -1 gives 0, and a file ending early gives the last offset seen.
     */
    private long seekStartPositionOfRecord(File file, int index) throws IOException {
        int counter = 0;
        long result = 0;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            while (counter <= index && !importer.isEndReached()) {
                result = importer.tell();
                counter++;
                importer.skipRecord();
            }
        } finally {
            if (null != importer) {
                importer.close();
            }
        }
        return result;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * Switches this instance to the view workflow for good; records are read from storageHandler
     * while saving, and the molecule built here only drives fragment counts and chooser setup.
     */
    public FileSaveResult saveStorage(StorageHandler storageHandler, File destination, Component parent, MPropertyContainer mpc) throws MDocStorage.RecordUnavailableException, IOException {
        this.storageHandler = storageHandler;
        this.molecule = buildMol(storageHandler);
        this.selectedFile = destination;
        this.parent = parent;
        this.guiProperties = mpc;
        this.viewWorkflow = true;
        createFileChooserFactory();
        initMoleculeFileChooser();
        try {
            startSaveSequence();
        } catch (IOException ioe) {
            setResultIOError();
            throw ioe;
        }
        return result;

    }

    /**
     * An empty storage yields null and a single record yields its primary molecule.
     */
    private Molecule buildMol(StorageHandler storageHandler) throws MDocStorage.RecordUnavailableException, IOException {
        if (storageHandler.size() == 0) {
            return null;
        }
        if (storageHandler.size() == 1) {
            return storageHandler.getRelativeDocument(0).getPrimaryMolecule();
        }
        // placeholder with two fragments for multi-record storages
        Molecule m = new Molecule();
        m.add(new MolAtom(1));
        m.add(new MolAtom(2));
        return m;
    }

    /**
     * A factory set here is kept by createFileChooserFactory unless forceSaveAs is on.
     */
    public void setFileChooserFactory(AbstractFileChooserFactory factory) {
        this.fileChooserFactory = factory;
    }
    
    /**
     * The filter preselects the chooser's format and supplies the extension of untitled names; a
     * null or empty name selects mrv.
     */
    public void setFormat(String fmt) {
        if (null != fmt && !"".equals(fmt)){
            fileFilter = new MolFileFilter(MFileFormatUtil.getFormat(fmt));
        }else{
            fileFilter = new MolFileFilter("mrv");
        }        
    }
    
    /**
     * Falls back to mrv when no filter is set; writeBOMIfNeeded uses this value.
     */
    public String getFormat() {
        return null == fileFilter ? "mrv" : ((MolFileFilter) fileFilter).getFormat();
    }
}
