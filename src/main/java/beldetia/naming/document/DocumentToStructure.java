package beldetia.naming.document;

import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Document to structure: the structures named (or drawn) in a document, such as a text, HTML,
 * Word, PowerPoint or PDF file. The options are those of {@link D2SOptionsParser}.
 */
public class DocumentToStructure {

    /** The structures of the document, in document order. */
    public static List<Molecule> getStructures(InputStream document, D2SOptions options) throws IOException {
        List<Molecule> res = new ArrayList<>();
        D2SImporter importer = new D2SImporter(document, options);
        try {
            Molecule m;
            // read gives null at the end of the document; the structures are kept in the order
            // read.
            while ((m = importer.read()) != null) {
                res.add(m);
            }
        } finally {
            // The importer is closed even when read throws, so a failing document does not leave
            // it open.
            importer.close();
        }
        return res;
    }

    /**
     * Opens the file by path and closes it once every structure has been read.
     */
    public static List<Molecule> getStructures(String path, D2SOptions options) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return getStructures(in, options);
        }
    }
}
