package beldetia.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads molecules from a file, stream or string in any importable format of the registry
 * ({@link MFileFormat}). The format is taken from the options ("sdf", "smiles:..."), or else
 * recognized from the content. Malformed input gives {@link MolFormatException}.
 *
 * <pre>
 * MolImporter mi = new MolImporter("in.sdf");
 * for (Molecule m; (m = mi.read()) != null; ) { ... }
 * mi.close();
 * </pre>
 */
@PublicAPI
public class MolImporter extends MDocSource implements Iterable<Molecule>, Closeable {

    private final MolInputStream molInputStream;
    private final File file;
    private final String fmtopts;
    /**
     * The importer is replaced by setQueryMode before the first record.
     */
    private MRecordImporter importer;
    private boolean queryMode = false;
    /**
     * This counts records read or skipped; it is never decreased here.
     */
    private int recordCount = 0;
    private int recordCountMax = 0;
    /**
     * This is set once a read or skip finds no more records.
     */
    private boolean endReached = false;

    public MolImporter(String fileName) throws IOException {
        this(new File(fileName), null);
    }

    public MolImporter(String fileName, String opts) throws IOException {
        this(new File(fileName), opts);
    }

    /**
     * Opens a file, named with its format and options in braces if they are given ("a.sdf{sdf}");
     * the parent component and message of a progress display are not used, the records are read
     * when asked for.
     */
    public MolImporter(String fileName, Component parent, String progressMessage) throws IOException {
        // splitFileAndOptions gives the file name and the options; the parent and message are not
        // used.
        this(MFileFormatUtil.splitFileAndOptions(fileName));
    }

    private MolImporter(String[] fileAndOptions) throws IOException {
        this(new File(fileAndOptions[0]), fileAndOptions[1]);
    }

    public MolImporter(File f) throws IOException {
        this(f, null);
    }

    public MolImporter(File f, String opts) throws IOException {
        // The file is opened before the constructor body runs, so the body must close it on
        // failure.
        this(openFile(f, opts), f, opts);
    }

    public MolImporter(InputStream is) throws IOException {
        this(is, null);
    }

    /**
     * @param is   the input
     * @param opts format and options, e.g. "sdf", "smiles:...", or null to recognize the format
     */
    public MolImporter(InputStream is, String opts) throws IOException {
        this(toMolInputStream(is, opts, null), null, opts);
    }

    private MolImporter(MolInputStream mis, File f, String opts) throws IOException {
        molInputStream = mis;
        file = f;
        fmtopts = opts;
        try {
            importer = new MRecordImporter(mis, opts, false);
        } catch (IOException | RuntimeException ex) {
            mis.close();
            throw ex;
        }
    }

    private static MolInputStream openFile(File f, String opts) throws IOException {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(opts);
        String fmt = fo[0];
        if (fmt == null) {
            // With no format in the options, MFileFormatUtil.getUnguessableFormat is given the
            // file name.
            fmt = MFileFormatUtil.getUnguessableFormat(f.getName());
        }
        String[] enc = MFileFormatUtil.getEncodingFromOptions(fo[1]);
        // enc[0] is the encoding named in the options, or null.
        return new MolInputStream(new FileInputStream(f), fmt, enc != null ? enc[0] : null, f.getPath());
    }

    private static MolInputStream toMolInputStream(InputStream is, String opts, String path) throws IOException {
        if (is instanceof MolInputStream) {
            // A MolInputStream is used as it is, with its own format and encoding.
            return (MolInputStream) is;
        }
        String[] fo = MFileFormatUtil.splitFormatAndOptions(opts);
        String[] enc = MFileFormatUtil.getEncodingFromOptions(fo[1]);
        return new MolInputStream(is, fo[0], enc != null ? enc[0] : null, path);
    }

    /**
     * In query mode a format with a query form is read in that form (SMILES as SMARTS).
     */
    public void setQueryMode(boolean mode) throws IOException {
        MFileFormat f = importer.getFileFormat();
        // The importer is rebuilt only before the first record and only if the format has the
        // other form. queryMode is set even when the importer is kept.
        if (mode != queryMode && recordCount == 0
                && (mode ? f.getAssociatedQueryFormat() : f.getAssociatedNonQueryFormat()) != null) {
            // The importer is rebuilt on the same stream and options.
            importer = new MRecordImporter(molInputStream, fmtopts, mode);
        }
        queryMode = mode;
    }

    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Reads the next molecule; null at the end of the input.
     */
    public Molecule read() throws MolFormatException, IOException {
        try {
            // counted marks the end on null and counts each record.
            return counted(importer.read());
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException ex) {
            throw malformed(ex);
        }
    }

    /**
     * Reads the next molecule into m. Returns false at the end of the input.
     */
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        try {
            // The result is false only when counted gets null, which also marks the end.
            return counted(importer.readMol(m)) != null;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException ex) {
            throw malformed(ex);
        }
    }

    /**
     * A reader that stops on malformed input with a runtime error: the error as a format error.
     */
    private MolFormatException malformed(RuntimeException ex) {
        return new MolFormatException("Malformed input: " + ex, ex);
    }

    /**
     * Reads the next molecule into m, as {@link #readMol(Molecule)}.
     */
    public boolean read(Molecule m) throws MolFormatException, IOException {
        return readMol(m);
    }

    /**
     * Reads the next document (molecule with its graphics); null at the end of the input.
     */
    public MDocument readDoc() throws MolFormatException, IOException {
        try {
            return counted(importer.readDoc());
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException ex) {
            throw malformed(ex);
        }
    }

    /**
     * Null marks the end. Any other value raises the count and, with it, the maximum.
     */
    private <T> T counted(T o) {
        if (o == null) {
            endReached = true;
        } else {
            ++recordCount;
            recordCountMax = Math.max(recordCount, recordCountMax);
        }
        return o;
    }

    @Override
    public MDocument nextDoc() throws IOException {
        return readDoc();
    }

    @Override
    public boolean skipRecord() throws IOException {
        try {
            if (importer.skipRecord()) {
                // A skipped record counts like a read one.
                counted(Boolean.TRUE);
                return true;
            }
            endReached = true;
            return false;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    @Override
    public void seekRecord(int iRec, MProgressMonitor lmon) throws EOFException, IOException {
        // Seeking only goes forward; an index below the record count throws.
        if (iRec < recordCount) {
            throw new IOException("Cannot seek backwards in MolImporter");
        }
        while (recordCount < iRec) {
            // On cancel this returns without error with fewer records skipped, so callers should
            // check getRecordCount.
            if (lmon != null && lmon.isCanceled()) {
                return;
            }
            // The input ended before record iRec.
            if (!skipRecord()) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        }
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public int getRecordCountMax() {
        return recordCountMax;
    }

    /**
     * Byte position of the next record in the input.
     */
    public long tell() {
        // This is the position of the underlying input stream.
        return molInputStream.getFilePointer();
    }

    /**
     * Format of the input, as given or recognized (e.g. "sdf", "mrv", "smiles").
     */
    public String getFormat() {
        return importer.getFormat();
    }

    public MolImportModule getMolImportModule() {
        return importer.getMolImportModule();
    }

    /**
     * Document properties of the input (MRV header), or null.
     */
    public MPropertyContainer getGlobalProperties() {
        return importer.getGlobalProperties();
    }

    /**
     * Iterates over the molecules not read yet. A read error ends the iteration with an
     * {@link IllegalStateException} that holds the {@link MolFormatException} or I/O error.
     */
    @Override
    public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {
            private Molecule next;

            @Override
            public boolean hasNext() {
                // One molecule is read ahead. After the end, hasNext stays false without reading
                // again.
                if (next == null && !endReached) {
                    try {
                        next = read();
                    } catch (IOException ex) {
                        // MolFormatException is an IOException too. Both are wrapped unchecked
                        // because Iterator methods cannot throw checked exceptions.
                        throw new IllegalStateException(ex.getMessage(), ex);
                    }
                }
                return next != null;
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule m = next;
                // next is cleared so the following hasNext reads a new molecule.
                next = null;
                return m;
            }
        };
    }

    /**
     * Source text of the last record read, or null.
     */
    public String getGrabbedMoleculeString() {
        MRecord r = importer.getLastRecord();
        return r == null ? null : r.getString();
    }

    /**
     * The format and options given when opening, or null.
     */
    public String getOptions() {
        return fmtopts;
    }

    /**
     * The file read, or null if the input is a stream.
     */
    public File getFile() {
        return file;
    }

    @Override
    public void close() throws IOException {
        importer.close();
    }

    /**
     * Imports the first molecule of the text (format recognized).
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    /**
     * Imports the first molecule of the text in the given format (with options), e.g.
     * importMol("c1ccccc1", "smiles").
     */
    public static Molecule importMol(String s, String opts) throws MolFormatException {
        if (s == null) {
            throw new MolFormatException("No input");
        }
        // The string is encoded as UTF-8 and that encoding is passed on, so the bytes and the
        // named encoding agree.
        return importMol(s.getBytes(StandardCharsets.UTF_8), opts, "UTF-8");
    }

    public static Molecule importMol(byte[] data) throws MolFormatException {
        return importMol(data, null, null);
    }

    public static Molecule importMol(byte[] data, String opts, String enc) throws MolFormatException {
        MolImporter mi = null;
        try {
            mi = open(data, opts, enc);
            Molecule m = mi.read();
            // Unlike read, input without a molecule is a format error, not null.
            if (m == null) {
                throw new MolFormatException("No molecule found in the input");
            }
            return m;
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        } finally {
            // The importer is closed on every path; close errors are ignored so they do not hide
            // the result or the first error.
            closeQuietly(mi);
        }
    }

    /**
     * Imports the first document of the data (format recognized); null if it holds none.
     */
    public static MDocument importDoc(byte[] data) throws MolFormatException {
        MolImporter mi = null;
        try {
            mi = open(data, null, null);
            // Unlike importMol, input without a document gives null.
            return mi.readDoc();
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        } finally {
            closeQuietly(mi);
        }
    }

    private static MolImporter open(byte[] data, String opts, String enc) throws IOException {
        // The stream gets only the format name; the importer gets the full options.
        String fmt = MFileFormatUtil.splitFormatAndOptions(opts)[0];
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(data), fmt, enc, null);
        return new MolImporter(mis, null, opts);
    }

    private static void closeQuietly(MolImporter mi) {
        if (mi != null) {
            try {
                mi.close();
            } catch (IOException ex) {
                // nothing to do
            }
        }
    }
}
