package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Export module of gzip compressed output: the format after the colon ("gzip:sdf",
 * "gzip:mrv:P") writes the structures, and its output is compressed.
 */
public class GzipExport extends MolExportModule {

    private MolExportModule module;
    private Charset charset;
    private ByteArrayOutputStream bytes;
    private OutputStream out;

    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // Only the text after the first colon names the inner format, e.g. "gzip:mrv:P" gives
        // "mrv:P". No colon, or nothing after it, is an error.
        int i = fmtopts != null ? fmtopts.indexOf(':') : -1;
        String fo = i >= 0 ? fmtopts.substring(i + 1) : "";
        module = fo.length() > 0 ? MFileFormatUtil.createExportModule(fo) : null;
        if (module == null) {
            throw new MolExportException("Unknown output format \"" + fo + "\" in \"" + fmtopts + "\"");
        }
        // The inner module takes its encoding option out of fo. That encoding turns its text into
        // bytes, UTF-8 if none.
        fo = module.setEncoding(fo, null);
        charset = module.getEncoding() != null ? Charset.forName(module.getEncoding()) : StandardCharsets.UTF_8;
        bytes = new ByteArrayOutputStream();
        try {
            out = encoder(bytes);
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        // GZIPOutputStream writes its header when made, so the first part returned already begins
        // with it.
        return encode(module.open(fo, props), false);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        return encode(module.convert(mol), false);
    }

    @Override
    public Object close() throws MolExportException {
        return encode(module.close(), true);
    }

    @Override
    public boolean isCleanable() {
        // Before open, with no module, this gives true.
        return module == null || module.isCleanable();
    }

    /**
     * The stream that encodes the output of the module into os.
     */
    protected OutputStream encoder(OutputStream os) throws IOException {
        return new GZIPOutputStream(os);
    }

    /**
     * The output so far of the encoder (all of it at the end) from the next part of the module's
     * output.
     */
    protected Object encode(Object part, boolean end) throws MolExportException {
        try {
            if (part != null) {
                // Byte output is written as it is; other output is written as text in the module's
                // charset.
                out.write(part instanceof byte[] ? (byte[]) part : part.toString().getBytes(charset));
            }
            if (end) {
                // Closing finishes the compression and writes the gzip trailer. Without it the
                // output is not a whole gzip stream.
                out.close();
            }
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        byte[] b = bytes.toByteArray();
        // Each call returns only the bytes since the last call, so all parts joined make the file.
        // A part may be empty while the compressor holds data back.
        bytes.reset();
        return b;
    }
}
