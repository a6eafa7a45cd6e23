package beldetia.naming.document.annotate;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2SImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.naming.util.IOUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class that annotates a text document with tags for the hits found in it.
 */
public abstract class TextAnnotate implements MoleculeImporterIface, AutoCloseable {

    private final Reader in;
    private final Writer out;
    D2SOptions d2sOptions;
    protected final String fullDocument; // Full text of the document
    private final MoleculeImporterIface importer;
    boolean doNotReturnFailedAnnotation;

    /**
     * Reads the whole reader into memory up front, because hit offsets index into the full text.
     */
    public TextAnnotate(Reader in, Writer out, D2SOptions d2sOptions, Charset encoding, File molconvert) throws IOException {
        this.in = in;
        this.out = out;
        this.d2sOptions = d2sOptions;
        this.fullDocument = IOUtils.readString(in);
        if (molconvert != null) {
            // When a molconvert path is given, hits come from that external run; otherwise
            // D2SImporter parses the same text re-encoded with the given charset.
            importer = MolconvertProcessImporter.run(molconvert, d2sOptions, fullDocument, encoding);
        } else {
            final InputStream document = new ByteArrayInputStream(fullDocument.getBytes(encoding));
            importer = new D2SImporter(document, d2sOptions, encoding);
        }
    }

    protected abstract String getTag(Molecule hit, String sourceText);

    /**
     * A failing subclass tag does not stop the document. The hit is either dropped (null) or
     * written back as its plain source text.
     */
    private String safeTag(Molecule hit, String sourceText) {
        try {
            return getTag(hit, sourceText);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "RuntimeException thrown while computing the tag for name='" + hit.getName() + "' source='" + sourceText + "'\nSkipping this hit", e);
            if (doNotReturnFailedAnnotation) {
                return null;
            }
            return sourceText;
        }
    }

    /**
     * Each read writes the text up to and including one hit, so draining the importer writes the
     * whole annotated document.
     */
    public int annotate() throws IOException {
        int numHits = 0;
        while (read() != null) {
            numHits++;
        }
        return numHits;
    }
    
    /**
     * Offset in fullDocument that has already been written to out. It only moves forward.
     */
    protected int processed = 0;

    @Override
    public Molecule read() throws IOException {
        final Molecule hit = importer.read();
        if (hit == null) {
            // At the end of the hits, the remaining tail is flushed and all streams are closed, so
            // a second call after null is not expected.
            out.append(rewriteContent(fullDocument.substring(processed, fullDocument.length())));
            close();
            return null;
        }
        // Hits without a character offset are returned without writing anything, and their text is
        // output later with the surrounding content.
        Integer hitStart = (Integer) hit.properties().getObject("character");
        if (hitStart == null) {
            return hit;
        }
        String sourceText = (String) hit.properties().getObject("text");
        Integer hitEnd = (Integer) hit.properties().getObject("end");
        if (hitEnd == null) {
            // When end is missing, it is derived from the text length. For example, character 5
            // with text "abc" gives end 8, so 0-based 4 to 7.
            hitEnd = hitStart + (sourceText == null ? 0 : sourceText.length());
        }
        // The offsets are 1-based; after this shift, end is exclusive, as substring requires.
        hitStart -= 1; // To 0-based
        hitEnd -= 1;
        if (hitEnd < hitStart) {
            logger.warning("Hit end " + hitEnd + " is before hit start " + hitStart + " for " + hit.getName());
            if (doNotReturnFailedAnnotation) {
                return read();
            }
            return hit;
        }
        if (this.skipAnnotationFor(hit, hitStart)) {
            logger.warning("Skipping annotation for invalid hit: " + sourceText + " at characters " + hitStart + "-" + hitEnd);
            return hit;
        }
        final String actualSourceText = fullDocument.substring(hitStart, hitEnd);
        // Overlapping or out-of-order hits are not tagged, because their text has already been
        // written.
        if (hitStart < processed) {
            logger.warning("Hit start " + hitStart + " for hit '" + actualSourceText + "' is less than previously processed text: " + processed);
            if (doNotReturnFailedAnnotation) {
                return read();
            }
            return hit;
        }
        out.append(rewriteContent(fullDocument.substring(processed, hitStart)));
        final String tag = safeTag(hit, actualSourceText);
        if (tag == null) {
            // A dropped tag leaves processed unchanged, so the preceding text written above is not
            // repeated; the next hit is read instead.
            return read();
        }
        out.append(tag);
        processed = hitEnd;
        return hit;
    }

    /**
     * Check whether an annotation should be skipped for a specific hit. This is a 
     * hook for subclasses to avoid invalid annotations.
     * @param hit The hit
     * @param hitStat The first character
     * @return true If the annotation should be skipped
     */
    protected boolean skipAnnotationFor(Molecule hit, int hitStat) {
        return false;
    }

    @Override
    public void close() throws IOException {
        // Closes the importer together with both streams.
        IOUtils.closeAll(new Closeable[]{IOUtils.asCloseable(importer), in, out});
    }

    /**
     * Hook to transform the document text between hits before it is written.
     * @param content The text between hits
     * @return The text to write
     */
    protected CharSequence rewriteContent(String content) {
        return content;
    }

    /**
     * Get the fraction of the document processed.
     * @return A number between 0 and 1, or -1 if unknown.
     */
    double getProgress() {
        if (!(importer instanceof MolImporter)) {
            // Progress is only available from a MolImporter
            return -1;
        }
        final MolImporter imp = (MolImporter) importer;
        try {
            // The importer's position relative to the document length, capped at 1 because the
            // position can pass the character count, for example when the bytes are multibyte.
            double res = imp.tell();
            res /= (double) fullDocument.length();
            res = Math.min(res, 1);
            return res;
        } catch (IOException e) {
            return -1;
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(TextAnnotate.class);
}
