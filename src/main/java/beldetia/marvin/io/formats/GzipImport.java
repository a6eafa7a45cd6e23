package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import module of gzip compressed input: each record that {@link GzipRecordReader} reads is
 * read by the import module of the record's own format.
 */
public class GzipImport extends MolImportModule {

    /** The format of the content and its options, e.g. "sdf:Xsg", or null to recognize it. */
    private String options;
    private MolImportModule module;
    private String moduleFormat;

    @Override
    public void setOptions(String opts) {
        options = opts;
    }

    @Override
    public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
        String fmt = record.getFormat();
        // The inner module is kept while records stay in one format. It is replaced when the
        // format changes.
        if (module == null || !fmt.equals(moduleFormat)) {
            MFileFormat mff = MRecordImporter.findImportFormat(fmt);
            module = mff != null ? mff.createImportModule() : null;
            if (module == null) {
                throw new MolFormatException("Format \"" + fmt + "\" cannot be imported");
            }
            // Only the options part of the gzip options reaches the inner module; an empty part is
            // passed as null.
            String opts = MFileFormatUtil.splitFormatAndOptions(options)[1];
            module.setOptions(opts == null || opts.length() == 0 ? null : opts);
            moduleFormat = fmt;
        }
        module.initMolImport(record, fname);
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        // False before any record has been started.
        return module != null && module.readMol(mol);
    }

    /**
     * The molecule class of the content's module; a plain molecule for documents, whose primary
     * molecule is copied into it.
     */
    @Override
    public Molecule createMol() {
        return module != null && !module.isDocumentImporter() ? module.createMol() : super.createMol();
    }

    @Override
    public boolean isDocumentImporter() {
        return module != null && module.isDocumentImporter();
    }

    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        return module != null ? module.readDocument(doc) : super.readDocument(doc);
    }

    @Override
    public int getLineCount() {
        // Counts the lines of the current record only, because each record gets its own stream in
        // initMolImport.
        return module != null ? module.getLineCount() : 0;
    }
}
