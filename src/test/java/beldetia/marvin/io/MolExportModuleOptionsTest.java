package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.marvin.util.OptionDescriptor;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The source window (Edit &gt; Source) builds its format menu from the option descriptors of the
 * export modules, read from the MolExportModule, CMLExport and MrvExport bundles; it offers
 * "mrv:P", "cml:A" and "smiles:u".
 */
class MolExportModuleOptionsTest {

    @Test
    void sourceWindowFormatOptionsAreDescribed() throws Exception {
        // Each option the source window offers must be listed by its format's export module.
        assertTrue(optionNames(MFileFormat.MRV).contains("P"));
        assertTrue(optionNames(MFileFormat.CML).contains("A"));
        assertTrue(optionNames(MFileFormat.SMILES).contains("u"));
    }

    private static List<String> optionNames(MFileFormat format) throws MolExportException {
        List<String> names = new ArrayList<String>();
        for (OptionDescriptor d : format.createExportModule().getOptionDescriptors(format.getName())) {
            // Every descriptor, not only the three checked, must come with a description.
            assertNotNull(d.getDescription());
            names.add(d.getName());
        }
        return names;
    }
}
