package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the format specific readers. The format registry
 * ({@link beldetia.formats.MFileFormat}) names the module class of each format;
 * {@link beldetia.formats.MolImporter} creates it, sets its options, hands it the input with
 * {@link #initMolImport} and calls {@link #readMol} for each structure.
 */
@PublicAPI
public abstract class MolImportModule {

    /**
     * The view a viewer should choose for the records of this format.
     */
    public enum PreferredView {
        Default, Matrix, Spreadsheet
    }

    /**
     * Set only by initMolImport; while it is null, getLineCount gives 0.
     */
    private MolInputStream molInputStream;

    /**
     * Sets the import options (the text after the format name and colon).
     */
    public void setOptions(String opts) throws IllegalArgumentException {
    }

    /**
     * Starts reading from the given stream.
     */
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        // A subclass that overrides this without calling it leaves getLineCount at 0.
        molInputStream = is;
    }

    /**
     * Starts reading the text (or bytes) of one record cut out by a record reader.
     */
    public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
        String enc = record.getEncoding();
        byte[] data = record.getMolBytes();
        // Raw bytes come before the text. Text is encoded in the record's encoding, or in the
        // platform default when there is none. A record with neither gives an empty input.
        if (data == null) {
            String s = record.getString();
            data = (s == null) ? new byte[0] : (enc != null ? s.getBytes(enc) : s.getBytes());
        }
        InputStream bais = new ByteArrayInputStream(data);
        // The record's format and encoding go with the bytes to the new stream; fname is passed on
        // as it is.
        initMolImport(new MolInputStream(bais, record.getFormat(), enc, fname));
    }

    /**
     * Reads the next structure into mol. Returns false at the end of the input.
     */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /**
     * Creates an empty molecule of the class this format reads into.
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * True if the format holds whole documents (graphics, text boxes) besides molecules; such
     * formats are read with {@link #readDocument}.
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads the next document. The default reads one molecule and wraps it. Returns null at the
     * end of the input.
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        // createMol lets a subclass choose the molecule class that is read into.
        Molecule mol = createMol();
        if (!readMol(mol)) {
            return null;
        }
        // Without a document, a new one is made around mol. Otherwise the given document is reused
        // and its main molecule is replaced.
        if (doc == null) {
            return new MDocument(mol);
        }
        doc.setMainMoleculeGraph(mol);
        return doc;
    }

    public PreferredView getPreferredView() {
        return PreferredView.Default;
    }

    /**
     * Number of lines read so far, for error messages.
     */
    public int getLineCount() {
        return molInputStream != null ? molInputStream.getLineCount() : 0;
    }
}
