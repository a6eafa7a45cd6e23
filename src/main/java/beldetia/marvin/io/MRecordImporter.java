package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;

/**
 * Reads the structures of a molecule stream record by record: the record reader of the format
 * (named by {@link MFileFormat}) cuts out each record, and the import module of the format
 * builds the molecule or document from it. Formats without a record reader are read by the
 * import module from the stream directly.
 */
@PublicAPI
public class MRecordImporter {

    private final MolInputStream molInputStream;
    private final String format;
    private final String options;
    private final MFileFormat fileFormat;
    private final MRecordReader recordReader;
    private final MolImportModule importModule;
    private boolean streamInitialized = false;
    private MRecord lastRecord = null;
    private int recordCount = 0;
    private boolean endReached = false;
    /** True if the input is read in the query form of its format. */
    private boolean queryForm = false;

    /**
     * @param mis  the input; its format is the one given or recognized
     * @param opts import options, optionally with a format name before a colon
     *             ("mrv:", "sdf:Xsg", or options only)
     */
    public MRecordImporter(MolInputStream mis, String opts) throws MolFormatException, IOException {
        this(mis, opts, false);
    }

    /**
     * @param queryMode read the input in the query form of its format (SMARTS for SMILES)
     */
    public MRecordImporter(MolInputStream mis, String opts, boolean queryMode)
            throws MolFormatException, IOException {
        molInputStream = mis;
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
        // A format recognized by the stream wins over one named in the options.
        String fmt = mis.getFormat();
        if (fmt == null) {
            fmt = fmtopts[0];
        }
        if (fmt == null) {
            throw new MolFormatException("Cannot recognize the format of the input"
                    + (mis.getPath() != null ? " " + mis.getPath() : ""));
        }
        options = "".equals(fmtopts[1]) ? null : fmtopts[1]; // a format name alone gives no options
        MFileFormat mff = findImportFormat(fmt);
        if (mff == null) {
            throw new MolFormatException("Unknown input format \"" + fmt + "\"");
        }
        // In query form, the format name is also replaced, so records and getFormat report the
        // query format.
        if (queryMode && mff.getAssociatedQueryFormat() != null) {
            mff = mff.getAssociatedQueryFormat();
            fmt = mff.getName();
            queryForm = true;
        }
        format = fmt;
        fileFormat = mff;
        // The module is created and given its options before the reader is made, so unknown
        // options fail before any input is read.
        importModule = mff.createImportModule();
        if (importModule == null) {
            throw new MolFormatException("Format \"" + fmt + "\" cannot be imported");
        }
        try {
            importModule.setOptions(options);
        } catch (IllegalArgumentException ex) {
            // Turned into a MolFormatException, so this constructor throws only checked
            // exceptions.
            throw new MolFormatException(ex.getMessage(), ex);
        }
        MRecordReader rr;
        try {
            rr = mff.createRecordReader(mis, options);
        } catch (MolFormatException ex) {
            if (ex.getCause() instanceof ClassNotFoundException) {
                rr = null; // the module reads the stream itself
            } else if (ex.getCause() instanceof IOException) {
                // The I/O error itself reaches the caller, not its format wrapper.
                throw (IOException) ex.getCause();
            } else {
                throw ex;
            }
        }
        recordReader = rr;
    }

    /**
     * The importable format of the given name (options after a colon are ignored).
     */
    public static MFileFormat findImportFormat(String fmt) {
        MFileFormat[] ff = MFileFormatUtil.findFormats(fmt, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT);
        // A name with options, such as "sdf:Xsg", is retried with the part before the colon.
        if (ff.length == 0 && fmt.indexOf(':') > 0) {
            ff = MFileFormatUtil.findFormats(fmt.substring(0, fmt.indexOf(':')), MFileFormat.F_IMPORT,
                    MFileFormat.F_IMPORT);
        }
        // With no importable match, any format of that name is searched, but only CXON is accepted
        // from these. Anything else gives null.
        if (ff.length == 0) {
            ff = MFileFormatUtil.findFormats(fmt, 0, 0);
            for (MFileFormat f : ff) {
                if (f == MFileFormat.CXON) {
                    return f;
                }
            }
            return null;
        }
        return ff[0];
    }

    /**
     * Format of the input (the last record's format once a record was read).
     */
    public String getFormat() {
        // In query form, the recognized format is ignored so that the query format name stays.
        if (recordReader != null && lastRecord != null && !queryForm) {
            String f = recordReader.getRecognizedFormat();
            if (f != null) {
                return f;
            }
        }
        return format;
    }

    public MFileFormat getFileFormat() {
        return fileFormat;
    }

    public String getOptions() {
        return options;
    }

    public MolImportModule getMolImportModule() {
        return importModule;
    }

    public MRecordReader getRecordReader() {
        return recordReader;
    }

    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    /**
     * Creates an empty molecule of the class the format is read into.
     */
    public Molecule createMol() {
        if (recordReader != null && lastRecord == null) {
            // the module has no input yet: it is shown an empty record of the format
            try {
                importModule.initMolImport(new MolInputStream(new java.io.ByteArrayInputStream(new byte[0]),
                        format, null, molInputStream.getPath()));
            } catch (IOException ex) {
                // If the empty input cannot be set up, a plain Molecule is returned.
                return new Molecule();
            }
        }
        return importModule.createMol();
    }

    /**
     * Reads the next record, or returns null at the end. The text of the record (with the
     * header and footer of the reader around it) is fed to the import module.
     */
    private boolean nextRecord() throws MRecordParseException, IOException {
        if (recordReader == null) {
            // Without a reader, the module gets the whole stream once. The end is only learned
            // when a read fails and end() is called.
            if (!streamInitialized) {
                importModule.initMolImport(molInputStream);
                streamInitialized = true;
            }
            return !endReached;
        }
        MRecord rec = recordReader.nextRecord();
        if (rec == null) {
            endReached = true;
            return false;
        }
        String text = rec.getString();
        String h = recordReader.getHeaderAsString();
        String f = recordReader.getFooterAsString();
        // Header and footer wrap text records only; a record with null text is passed on
        // unchanged. A missing header or footer counts as empty. For example, "<cml>" +
        // "<molecule/>" + "</cml>".
        if (text != null && (h != null || f != null)) {
            MRecord wrapped = new MRecord(rec.getStartPosition(), rec.getEndPosition(), rec.getLineNumber(),
                    (h != null ? h : "") + text + (f != null ? f : ""), rec.getPropertyContainer(),
                    rec.getLineMap(), rec.getFlags(), rec.getMoleculeName());
            // The MRecord constructor takes no bytes, so they are set again on the wrapper.
            wrapped.setMolBytes(rec.getMolBytes());
            rec = wrapped;
        }
        String rf = recordReader.getRecognizedFormat();
        rec.setFormat(rf != null && !queryForm ? rf : format);
        java.nio.charset.Charset cs = molInputStream.getEncoding();
        // UTF-8 is assumed when the stream names no encoding.
        rec.setEncoding(cs != null ? cs.name() : "UTF-8");
        // Set before the module starts, so even if initMolImport fails, this record is still the
        // last one.
        lastRecord = rec;
        importModule.initMolImport(rec, molInputStream.getPath());
        return true;
    }

    /**
     * Reads the next structure into m (a new molecule if m is null). Returns the molecule, or
     * null at the end of the input.
     */
    public Molecule readMol(Molecule m) throws MRecordParseException, IOException {
        if (!nextRecord()) {
            return null;
        }
        // Document importers build their own molecules, so no empty one is created for them.
        if (m == null && !importModule.isDocumentImporter()) {
            m = createMol();
        }
        Molecule result = m;
        if (importModule.isDocumentImporter()) {
            MDocument doc = importModule.readDocument(null);
            if (doc == null) {
                return end();
            }
            Molecule pm = doc.getPrimaryMolecule();
            if (m == null) {
                // no molecule given: the document's own one, as read
                result = pm;
            } else {
                // The read molecule is copied into the given one. The name and properties are
                // copied separately, and properties that m already has keep their values.
                pm.clonecopy(m);
                m.setName(pm.getName());
                copyProperties(pm.properties(), m.properties());
            }
        } else {
            String f = lastRecord != null ? lastRecord.getFormat() : format;
            m.setInputFormat(f);
            // A false return means no further structure. The end is recorded, and the count stays
            // as it was.
            if (!importModule.readMol(m)) {
                return end();
            }
        }
        // Counted only after a successful read, so recordCount is the number of structures
        // returned.
        ++recordCount;
        addRecordProperties(result);
        return result;
    }

    private Molecule end() {
        endReached = true;
        return null;
    }

    /**
     * Reads the next structure into a new molecule; null at the end.
     */
    public Molecule read() throws MRecordParseException, IOException {
        // Document importers go through readDoc, so the returned molecule is the one the document
        // holds.
        if (importModule.isDocumentImporter()) {
            MDocument doc = readDoc();
            return doc == null ? null : doc.getPrimaryMolecule();
        }
        return readMol(null);
    }

    /**
     * Reads the next document; null at the end.
     */
    public MDocument readDoc() throws MRecordParseException, IOException {
        if (!nextRecord()) {
            return null;
        }
        MDocument doc;
        if (importModule.isDocumentImporter()) {
            doc = importModule.readDocument(null);
            if (doc == null) {
                end();
                return null;
            }
        } else {
            Molecule m = createMol();
            m.setInputFormat(lastRecord != null ? lastRecord.getFormat() : format);
            if (!importModule.readMol(m)) {
                end();
                return null;
            }
            doc = m.getDocument();
            // A molecule read without a document is placed in a new document of its own.
            if (doc == null) {
                doc = new MDocument(m);
            }
        }
        ++recordCount;
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        if (mg instanceof Molecule) {
            addRecordProperties((Molecule) mg);
        }
        return doc;
    }

    /**
     * Reads all the remaining structures into one molecule (as fragments of it).
     */
    public Molecule readMultiSet(Molecule m) throws MRecordParseException, IOException {
        Molecule next;
        boolean any = false;
        // Each record is read into a new molecule. The first one becomes m, or is copied into m;
        // the rest are fused into it. Empty input gives null and leaves m unchanged.
        while ((next = readMol(null)) != null) {
            if (!any) {
                if (m == null) {
                    m = next;
                } else {
                    next.clonecopy(m);
                }
                any = true;
            } else {
                m.fuse(next, true);
            }
        }
        return any ? m : null;
    }

    /**
     * Steps over the next record. Returns false at the end of the input.
     */
    public boolean skipRecord() throws MRecordParseException, IOException {
        if (recordReader != null) {
            // The record reader steps over the text without building a structure. Without a
            // reader, the record must be read in full.
            if (recordReader.skipRecord() == null) {
                endReached = true;
                return false;
            }
            ++recordCount;
            return true;
        }
        return readMol(null) != null;
    }

    /**
     * Properties of the whole input (document settings of MRV or CDX files), or null.
     */
    public MPropertyContainer getGlobalProperties() {
        // MHeaderReader is checked first, so a reader of both kinds answers from its header.
        if (recordReader instanceof MHeaderReader) {
            return ((MHeaderReader) recordReader).getMarvinProperties();
        }
        if (recordReader instanceof MPropertyReader) {
            return ((MPropertyReader) recordReader).getMarvinProperties();
        }
        return null;
    }

    /**
     * The last record read, or null.
     */
    public MRecord getLastRecord() {
        return lastRecord;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Adds the properties read with the record (SDfile data fields, CML property lists) to the
     * molecule, where it has no property of that name yet.
     */
    private void addRecordProperties(Molecule m) {
        MPropertyContainer pc = lastRecord != null ? lastRecord.getPropertyContainer() : null;
        // Properties are not added when the reader reports a property record.
        if (pc != null && recordReader != null && !recordReader.isPropertyRecord()) {
            copyProperties(pc, m.properties());
        }
    }

    private static void copyProperties(MPropertyContainer from, MPropertyContainer to) {
        // Copying a container onto itself would add nothing, so it is skipped.
        if (from == null || from == to) {
            return;
        }
        for (String key : from.getKeys()) {
            // Existing values win: a key the molecule already has is kept as it is.
            if (to.get(key) == null) {
                to.set(key, from.get(key));
            }
        }
    }

    public void close() throws IOException {
        if (recordReader != null) {
            // The reader is closed before the stream under it. The stream is closed even when
            // there is no reader.
            recordReader.close();
        }
        molInputStream.close();
    }
}
