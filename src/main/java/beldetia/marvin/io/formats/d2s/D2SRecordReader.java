/*
 * Creates the structure finder lazily on the first record request, then turns each structure it
 * returns into an MRV string wrapped as a record. Positions are record ordinals rather than byte
 * offsets. Skipping does the same work as reading but drops the text.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.document.D2SOptionsParser;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of the "d2s" format (document to structure): each structure found in the
 * document (by name, SMILES, InChI ... in its text) is a record, handed on in MRV.
 */
public class D2SRecordReader extends AbstractMRecordReader {

    private D2SImporter importer;
    private int count;

    public D2SRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    /**
     * Options are parsed only once, when the first record is requested, and an unknown option
     * surfaces as an IOException.
     */
    private D2SImporter importer() throws IOException {
        if (importer == null) {
            D2SOptions options;
            try {
                options = D2SOptionsParser.parseOptions(getOptions());
            } catch (D2SOptionsParser.UnknownOptionException e) {
                throw new IOException(e.getMessage(), e);
            }
            importer = new D2SImporter(getMolInputStream(), options);
        }
        return importer;
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        Molecule m = importer().read();
        if (m == null) {
            return null;
        }
        count++;
        return new MRecord(count - 1, count, count, MolExporter.exportToFormat(m, "mrv"), null,
                new int[] {0}, 0, m.getName());
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        MRecord r = nextRecord();
        return r == null ? null : new MRecord(r.getStartPosition(), r.getEndPosition(), r.getLineNumber(), null,
                null, r.getLineMap(), 0, r.getMoleculeName());
    }

    @Override
    public void close() throws IOException {
        // The importer is closed only if a record was ever requested, since it is created on
        // demand.
        if (importer != null) {
            importer.close();
        }
        super.close();
    }
}
