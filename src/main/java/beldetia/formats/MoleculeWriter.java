package beldetia.formats;

import beldetia.struc.Molecule;

import org.apache.commons.io.output.WriterOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules to a stream or writer in the format given as a format string, through
 * {@link MolExporter}.
 */
public class MoleculeWriter implements CloseableWriter<Molecule> {

    private final MolExporter exporter;

    public MoleculeWriter(OutputStream stream, String fmtopts) throws IOException {
        exporter = new MolExporter(stream, fmtopts);
    }

    /**
     * Writes text formats to a writer (the text is encoded and decoded as UTF-8 on the way).
     */
    public MoleculeWriter(Writer writer, String fmtopts) throws IOException {
        // Only for text formats: the exporter's bytes are decoded as UTF-8 into characters, so its
        // output must be UTF-8.
        this(new WriterOutputStream(writer, StandardCharsets.UTF_8), fmtopts);
    }

    @Override
    public void write(Molecule mol) throws IOException {
        exporter.write(mol);
    }

    @Override
    public void close() throws IOException {
        // Closing goes through the exporter. Write nothing after this.
        exporter.close();
    }
}
