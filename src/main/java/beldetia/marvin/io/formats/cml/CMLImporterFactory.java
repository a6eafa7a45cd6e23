/*
 * Creates a CmlImportStax importer over the given stream, passing the stream's encoding name, or
 * null when no encoding is set.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.CMLFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides CML importer.
 *
 */
public class CMLImporterFactory implements CMLFactory {

    /**
     * {@inheritDoc}
     */
    public MoleculeImporterIface createImporter(InputStream is, String options)
            throws IOException {
        // The cast requires a MolInputStream, and any other InputStream fails with
        // ClassCastException.
        MolInputStream mis = (MolInputStream) is;
        return new CmlImportStax(mis, mis.getEncoding() == null ? null : mis
                .getEncoding().name());
    }

}
