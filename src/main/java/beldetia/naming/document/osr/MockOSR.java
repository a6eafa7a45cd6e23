package beldetia.naming.document.osr;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.List;

/**
 * A recognition engine for trying the image path of document to structure without a real engine:
 * it answers every image with the result asked for in the options (one structure, or nothing).
 */
public class MockOSR {

    /**
     * Chosen by the mock setting of the options. Any non-null value, even Null, replaces the real
     * engine.
     */
    public enum DesiredResult {
        /** One structure (benzene) for each image. */
        One,
        /** No structure. */
        Null
    }

    private MockOSR() {
    }

    static List<Molecule> process(DesiredResult result) {
        if (result == DesiredResult.Null) {
            return Collections.emptyList();
        }
        try {
            Molecule m = MolImporter.importMol("c1ccccc1", "smiles");
            // Marks the structure as coming from the mock engine.
            m.setProperty("OSR", "mock");
            return Collections.singletonList(m);
        } catch (MolFormatException e) {
            // The fixed SMILES is expected always to import, so a failure is turned into an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
