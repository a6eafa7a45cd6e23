package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads molecules for a panel: from a stream, a file, a URL, or a text that holds the molecule
 * itself. Texts and streams are read at once by {@link #run()}, files and URLs in a background
 * thread started by {@link #startThread()}. When done, the handler is told.
 */
public class MolLoader implements Runnable {

    /**
     * Gets the loaded molecules.
     */
    public interface Handler {
        /**
         * Called when the loader has finished.
         *
         * @return true if the loader was dropped before it finished
         */
        boolean molLoaderFinished(MolLoader loader);
    }

    private final InputStream in;
    private final String source;
    private final URL url;
    private final File file;
    private final String fmtopts;
    private final long id;
    private final Handler handler;
    private final ErrorDisplay errorDisplay;

    private Molecule[] mols;
    private boolean animated;
    private Thread thread;
    /**
     * volatile because die() is called from another thread than the one in run().
     */
    private volatile boolean dead;

    /**
     * A loader that reads a stream.
     */
    public MolLoader(InputStream in, String fmtopts, long id, Handler handler, ErrorDisplay errorDisplay) {
        this.in = in;
        this.source = null;
        this.url = null;
        this.file = null;
        this.fmtopts = fmtopts;
        this.id = id;
        this.handler = handler;
        this.errorDisplay = errorDisplay;
    }

    /**
     * A loader that reads a file, a URL (absolute or relative to the base), or, if the text is
     * neither, the molecule that the text holds.
     *
     * @param base the base of relative URLs, or null
     * @throws MalformedURLException if the text has a URL scheme but is not a valid URL
     */
    public MolLoader(URL base, String s, long id, Handler handler, ErrorDisplay errorDisplay, String fmtopts)
            throws MalformedURLException {
        this.in = null;
        this.fmtopts = fmtopts;
        this.id = id;
        this.handler = handler;
        this.errorDisplay = errorDisplay;
        // A text with a line break is never taken as a file name or URL.
        File f = s.indexOf('\n') < 0 ? new File(s) : null;
        // An existing file wins over reading the same text as a URL.
        if (f != null && f.isFile()) {
            file = f;
            url = null;
            source = null;
        } else if (s.indexOf('\n') < 0 && (s.contains("://") || base != null && !s.trim().isEmpty())) {
            file = null;
            url = base != null ? new URL(base, s) : new URL(s);
            source = null;
        } else {
            file = null;
            url = null;
            source = s;
        }
    }

    public long getId() {
        return id;
    }

    /**
     * @return the file read, or null
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the path of the file or URL read, null for texts and streams
     */
    public String getPath() {
        return file != null ? file.getPath() : url != null ? url.toString() : null;
    }

    /**
     * @return the molecules read, null if reading failed or has not finished
     */
    public Molecule[] getMols() {
        return mols;
    }

    /**
     * @return true if the molecules are the frames of one molecule movie
     */
    public boolean isAnimated() {
        return animated;
    }

    /**
     * Drops the molecules read.
     */
    public void clear() {
        mols = null;
    }

    /**
     * Stops the loader: its result is not handed on.
     */
    public void die() {
        dead = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * @return true if the background thread runs
     */
    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * @return true if the molecules are given by a stream or a text, so they need no thread
     */
    public boolean contentsSpecified() {
        return in != null || source != null;
    }

    /**
     * Reads in a background thread.
     */
    public void startThread() {
        thread = new Thread(this, "MolLoader " + id);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads the molecules and tells the handler.
     */
    @Override
    public void run() {
        try {
            if (source != null) {
                mols = new Molecule[] {MolImporter.importMol(source, fmtopts)};
            } else {
                // The stream, else the URL's stream, else the file.
                InputStream is = in != null ? in : url != null ? url.openStream() : null;
                MolImporter mi = is != null ? new MolImporter(is, fmtopts) : new MolImporter(file, fmtopts);
                try {
                    read(mi);
                } finally {
                    // The importer is closed even when reading fails.
                    mi.close();
                }
            }
        } catch (IOException ex) {
            // A failed read leaves no molecules.
            mols = null;
            // A dropped loader reports no error and does not tell the handler.
            if (!dead && errorDisplay != null) {
                errorDisplay.error("Cannot load molecule " + (getPath() != null ? getPath() : "") + "\n", ex);
            }
        }
        // The handler's return value is not used here.
        if (!dead) {
            handler.molLoaderFinished(this);
        }
    }

    private void read(MolImporter mi) throws IOException {
        List<Molecule> list = new ArrayList<Molecule>();
        MDocument doc;
        // The dead flag is checked between documents, so die() stops reading before the next one.
        while (!dead && (doc = mi.readDoc()) != null) {
            MMoleculeMovie movie = doc.getMoleculeMovie();
            // A movie with several frames is the whole result only when it is the first document,
            // and nothing after it is read; a later movie adds just its main molecule.
            if (list.isEmpty() && movie != null && movie.getMoleculeCount() > 1) {
                animated = true;
                mols = movie.getMolecules();
                return;
            }
            // The main molecule graph of each document is cast to Molecule.
            list.add((Molecule) doc.getMainMoleculeGraph());
        }
        mols = list.toArray(new Molecule[list.size()]);
    }
}
