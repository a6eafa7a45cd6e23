package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules in any exportable format of the registry ({@link MFileFormat}), given as
 * "format:options", e.g. "mrv:P", "smiles:a", "sdf", "mol:V3".
 *
 * <pre>
 * MolExporter me = new MolExporter(System.out, "sdf");
 * me.write(mol);
 * me.close();
 * </pre>
 */
@PublicAPI
public class MolExporter {

    /** {@link #close(int)} option: close the output stream too. */
    public static final int C_CLOSE_STREAM = 1;
    /** {@link #close(int)} option: only flush the output stream. */
    public static final int C_FLUSH_STREAM = 2;

    private final OutputStream outputStream;
    private final MolExportModule module;
    private final Charset charset;
    private boolean closed = false;

    /**
     * @param os     the output
     * @param fmtopts format and options, e.g. "mrv:P"; an "enc{...}" option sets the character
     *               encoding (default UTF-8)
     */
    public MolExporter(OutputStream os, String fmtopts) throws IOException {
        outputStream = os;
        // A null or blank format throws here, before anything is written.
        module = createModule(fmtopts);
        // setEncoding takes the encoding from the options; open gets the options it returns.
        String opts = module.setEncoding(fmtopts, null);
        // The charset is read after setEncoding, so an unsupported encoding throws before the
        // header is written.
        charset = charsetOf(module);
        // The header from open is written at once.
        write(module.open(opts));
    }

    static MolExportModule createModule(String fmtopts) throws MolExportException {
        if (fmtopts == null || fmtopts.trim().length() == 0) {
            throw new MolExportException("No output format given");
        }
        // e[0] is passed on as the encoding, and e[1] is parsed as the format and options.
        String[] e = MFileFormatUtil.getEncodingFromOptions(fmtopts);
        String fo = e[1];
        int colon = fo.indexOf(':');
        // The format name is lower-cased, so "MOL:V3" gives "mol".
        String fmt = (colon >= 0 ? fo.substring(0, colon) : fo).toLowerCase();
        MolExportModule m = null;
        if (colon >= 0) {
            // subformat names such as "mol:V3"
            m = MFileFormatUtil.createExportModule(fo.toLowerCase(), e[0]);
        }
        if (m == null) {
            m = MFileFormatUtil.createExportModule(fmt, e[0]);
        }
        if (m == null) {
            throw new MolExportException("Unknown output format \"" + fmt + "\"");
        }
        return m;
    }

    private static Charset charsetOf(MolExportModule m) throws MolExportException {
        String enc = m.getEncoding();
        try {
            // Without an encoding, UTF-8 is used.
            return enc != null ? Charset.forName(enc) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException ex) {
            // Unknown or illegal charset names come as IllegalArgumentException subclasses.
            throw new MolExportException("Encoding \"" + enc + "\" is not supported", ex);
        }
    }

    private void write(Object o) throws IOException {
        // Byte arrays are written as they are, other objects as text in the charset; null writes
        // nothing.
        if (o instanceof byte[]) {
            outputStream.write((byte[]) o);
        } else if (o != null) {
            outputStream.write(o.toString().getBytes(charset));
        }
    }

    /**
     * Writes a molecule. Returns true (an exception tells if it cannot be written).
     */
    public boolean write(Molecule mol) throws IOException {
        try {
            write(module.convert(mol));
        } catch (IllegalArgumentException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return true;
    }

    /**
     * Writes the primary molecule of a document (with its graphics in document formats).
     */
    public boolean write(MDocument doc) throws IOException {
        return write(primary(doc));
    }

    /**
     * True if the format may have coordinates cleaned before export.
     */
    public boolean isCleanable() {
        return module.isCleanable();
    }

    /**
     * Writes the end of the output and closes the stream.
     */
    public void close() throws IOException {
        close(C_CLOSE_STREAM);
    }

    /**
     * Writes the end of the output; the stream is closed with {@link #C_CLOSE_STREAM}, else
     * flushed.
     */
    public void close(int opts) throws IOException {
        if (!closed) {
            // The flag is set before the footer is written, so the footer is written at most once,
            // even if writing it fails.
            closed = true;
            write(module.close());
        }
        // The stream is closed or flushed on every call, repeated calls included.
        if ((opts & C_CLOSE_STREAM) != 0) {
            outputStream.close();
        } else {
            outputStream.flush();
        }
    }

    private static Molecule primary(MDocument doc) {
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        // The main molecule graph is used if it is a Molecule; otherwise the primary molecule is
        // used.
        return mg instanceof Molecule ? (Molecule) mg : doc.getPrimaryMolecule();
    }

    /**
     * Exports molecules with the given module (opened here with fmtopts). Returns a String for
     * text formats, a byte array for binary ones and the object itself for object formats ("image").
     */
    public static Object exportToObject(Molecule[] mols, String fmtopts, MolExportModule module)
            throws MolExportException {
        String opts = module.setEncoding(fmtopts, null);
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean binary = false;
        // The parts are the header, one part per molecule, and the footer.
        Object[] parts = new Object[mols.length + 2];
        try {
            parts[0] = module.open(opts);
            for (int i = 0; i < mols.length; ++i) {
                parts[i + 1] = module.convert(mols[i]);
            }
            parts[mols.length + 1] = module.close();
        } catch (IllegalArgumentException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        for (Object p : parts) {
            if (p != null && !(p instanceof String) && !(p instanceof byte[])) {
                // The first part that is neither text nor bytes is returned alone, and the other
                // parts are dropped.
                return p; // an object format, e.g. "image": the converted object itself
            }
            // One byte array part makes the whole result binary; text parts are then encoded in
            // the module's charset.
            binary |= p instanceof byte[];
        }
        Charset cs = charsetOf(module);
        for (Object p : parts) {
            if (p == null) {
                continue;
            }
            if (binary) {
                byte[] b = p instanceof byte[] ? (byte[]) p : p.toString().getBytes(cs);
                bos.write(b, 0, b.length);
            } else {
                sb.append(p);
            }
        }
        return binary ? bos.toByteArray() : sb.toString();
    }

    /**
     * Exports a molecule to a text format, e.g. exportToFormat(mol, "smiles:a").
     */
    public static String exportToFormat(Molecule mol, String fmtopts) throws MolExportException {
        if (mol == null) {
            throw new MolExportException("No molecule to export");
        }
        // A new module is created for each call.
        Object o = exportToObject(new Molecule[] {mol}, fmtopts, createModule(fmtopts));
        if (o instanceof byte[]) {
            // This method gives text only; binary output must go through exportToBinFormat.
            throw new MolExportException("\"" + fmtopts + "\" is a binary format, use exportToBinFormat");
        }
        // a one-line result (SMILES, InChI, a name) is given without its line end
        String s = (String) o;
        // "CCO\n" and "CCO\r\n" both give "CCO". "a\nb\n" stays as it is, because its first line
        // end is not its last character.
        int n = s.endsWith("\r\n") ? 2 : s.endsWith("\n") ? 1 : 0;
        return n > 0 && s.indexOf('\n') == s.length() - 1 ? s.substring(0, s.length() - n) : s;
    }

    public static String exportToFormat(MDocument doc, String fmtopts) throws MolExportException {
        return exportToFormat(primary(doc), fmtopts);
    }

    /**
     * Exports a molecule to the bytes of a (binary or text) format.
     */
    public static byte[] exportToBinFormat(Molecule mol, String fmtopts) throws MolExportException {
        if (mol == null) {
            throw new MolExportException("No molecule to export");
        }
        MolExportModule m = createModule(fmtopts);
        Object o = exportToObject(new Molecule[] {mol}, fmtopts, m);
        // A text result is encoded in the module's charset.
        return o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(charsetOf(m));
    }

    public static byte[] exportToBinFormat(MDocument doc, String fmtopts) throws MolExportException {
        return exportToBinFormat(primary(doc), fmtopts);
    }
}
