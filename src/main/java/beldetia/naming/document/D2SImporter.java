package beldetia.naming.document;

import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the structures of a document one by one: the names (and, where enabled, images and
 * embedded structures) that {@link TikaParser} finds, converted to molecules, in document order.
 * The document is parsed on a thread of its own while the hits are read.
 */
public class D2SImporter implements MoleculeImporterIface {

    /**
     * Stops the processing of the whole document (for example when the thread is interrupted),
     * where other failures only skip a part of it.
     */
    public static class StopD2SException extends RuntimeException {
        public StopD2SException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Marks the end of the hits and is compared by identity, so it cannot be taken for a molecule
     * or an error.
     */
    private static final Object END = new Object();

    /**
     * Unbounded, so the parsing thread never blocks when adding. Hits that are not read pile up in
     * memory.
     */
    private final BlockingQueue<Object> hits = new LinkedBlockingQueue<>();
    private final Thread worker;
    private boolean ended = false;

    public D2SImporter(InputStream document, D2SOptions options) throws IOException {
        this(document, options, null);
    }

    /**
     * @param encoding the encoding of a text document, null to detect it
     */
    public D2SImporter(InputStream document, D2SOptions options, Charset encoding) throws IOException {
        TikaInputStream in = TikaInputStream.get(document);
        Metadata metadata = new Metadata();
        if (encoding != null) {
            // The given encoding reaches the parser through the metadata.
            metadata.set(Metadata.CONTENT_ENCODING, encoding.name());
        }
        // A content type in the options skips detection.
        String type = options.contentType != null ? options.contentType : TikaParser.getTika().detect(in, metadata);
        metadata.set(Metadata.CONTENT_TYPE, type);
        // Hits are added from the worker thread and taken in read.
        TikaParser parser = new TikaParser(in, metadata, hits::add, new TikaParser.AsyncEventHandler() {
            @Override
            public void endOfDocument() {
                hits.add(END);
            }

            @Override
            public void abort(Throwable t) {
                // The error is queued before END, so read reports it rather than a plain end.
                hits.add(t);
                hits.add(END);
            }
        }, options);
        worker = new Thread(parser, "D2S");
        // A daemon thread, so an unfinished parse does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The next structure of the document, or null at its end.
     *
     * @throws IOException if the processing of the document failed
     */
    @Override
    public Molecule read() throws IOException {
        // After the end or an error, the queue stays empty and take would block for ever, so later
        // reads return null at once.
        if (ended) {
            return null;
        }
        Object next;
        try {
            next = hits.take();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take cleared before stopping.
            Thread.currentThread().interrupt();
            throw new StopD2SException(e);
        }
        if (next == END) {
            ended = true;
            return null;
        }
        if (next instanceof Throwable) {
            ended = true;
            throw new IOException("Document processing failed", (Throwable) next);
        }
        // Anything in the queue other than END or a Throwable is a molecule.
        return (Molecule) next;
    }

    @Override
    public void close() throws IOException {
        // Later reads return null without waiting, and the worker is interrupted.
        ended = true;
        worker.interrupt();
    }
}
