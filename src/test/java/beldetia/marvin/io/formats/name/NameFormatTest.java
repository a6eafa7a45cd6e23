package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The name import format. Its converter loads the naming dictionaries, which are not part of the
 * sources, when it is set up, so every name ends in that failure, before the licence check.
 */
class NameFormatTest {

    @Test
    void namesReachTheConverter() throws Exception {
        NameImporter importer = NameImporter.builder().ocrCorrection().build();
        // Only ocrCorrection was set; the other four options are listed with a leading minus.
        assertEquals("name:ocrCorrection,-systematic,-elements,-ions,-groups", importer.toString());
        // The dictionaries fail when the converter is set up, so this is a LinkageError, not a
        // format error.
        Throwable e = assertThrows(LinkageError.class, () -> importer.importFromString("2-methylpropan-1-ol"));
        String text = e + " " + e.getCause();
        // Either the missing table file or the converter class name must show in the error or its
        // cause.
        assertTrue(text.contains("table1.dat") || text.contains("NameToStructure"), text);
        // no name before the tab: an empty record with the data field, the converter is not asked
        Molecule m = MolImporter.importMol("\t5", "name");
        assertEquals(0, m.getAtomCount());
        // The text after the tab becomes the data field "field_1".
        assertEquals("5", m.getProperty("field_1"));
    }

    @Test
    void badOptionsAreFormatErrors() {
        MolFormatException e = assertThrows(MolFormatException.class, () -> MolImporter.importMol("ethanol", "name:ambiguity=11"));
        // Ambiguity levels run from 0 to 10, so 11 is one too many.
        assertTrue(e.getMessage().startsWith("Ambiguity level must be between 0 and 10"));
        // A non-numeric level and an unknown option are format errors too, raised on import.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("ethanol", "name:ambiguity=x"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("ethanol", "name:bogus"));
    }
}
