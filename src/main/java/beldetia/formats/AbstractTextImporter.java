package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Base of the text format importer options classes: imports with {@link MolImporter}, the
 * format and options given by {@link #toString()}.
 */
public abstract class AbstractTextImporter {

    public Molecule importFromString(String s) throws IOException {
        // The string is passed on to importMol, which reads it as UTF-8 bytes.
        return MolImporter.importMol(s, toString());
    }

    /**
     * The format and options, e.g. "mol:Xsg".
     */
    @Override
    public String toString() {
        // The string is built from this object's Format and FormatOption annotations.
        return GeneralExportOptions.toOptionString(this);
    }
}
