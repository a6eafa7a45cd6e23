package beldetia.formats;

import beldetia.core.spi.StructureImporterIface;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The import methods of {@link MolImporter} for the structure classes, which load this class by
 * name.
 */
public class StructureImporterUtil implements StructureImporterIface {

    public MDocument parseMRV(String s) throws IOException {
        // The string is encoded as UTF-8, and the format is given, so no recognition runs.
        MolImporter mi = new MolImporter(new java.io.ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)),
                "mrv");
        try {
            return mi.readDoc();
        } finally {
            mi.close();
        }
    }
}
