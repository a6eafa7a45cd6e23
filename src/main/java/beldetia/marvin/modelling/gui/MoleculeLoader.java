package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the molecules of one or more files, one after the other. A file that cannot be read is
 * reported to standard error and skipped.
 */
public class MoleculeLoader implements Iterator<Molecule> {

    private final String[] files;
    private int fileIndex;
    private MolImporter importer;
    private Molecule next;

    public MoleculeLoader(String file) {
        this(new String[] {file});
    }

    public MoleculeLoader(String[] files) {
        // The names are copied, so later changes to the caller's array have no effect.
        this.files = files.clone();
    }

    @Override
    public boolean hasNext() {
        // Loops until a molecule is buffered or the files run out; repeated calls do not move
        // ahead.
        while (next == null) {
            try {
                if (importer == null) {
                    if (fileIndex >= files.length) {
                        return false;
                    }
                    // The index moves before opening, so a file that fails is named by fileIndex -
                    // 1 and never retried.
                    importer = new MolImporter(files[fileIndex++]);
                }
                next = importer.read();
                // A null read means the file is done; it is closed and the next file is opened.
                if (next == null) {
                    importer.close();
                    importer = null;
                }
            } catch (IOException e) {
                System.err.println("Cannot read " + files[fileIndex - 1] + ": " + e.getMessage());
                // After an error the rest of that file is dropped and reading continues with the
                // next file.
                importer = null;
            }
        }
        return true;
    }

    @Override
    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Molecule m = next;
        next = null;
        return m;
    }
}
