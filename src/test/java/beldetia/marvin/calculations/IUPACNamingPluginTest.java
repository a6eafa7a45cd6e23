package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The naming plugin: the requested name types, and the licence check before any name.
 */
class IUPACNamingPluginTest {

    @Test
    void requestedNamesAreRefusedWithoutLicence() throws Exception {
        IUPACNamingPlugin plugin = new IUPACNamingPlugin();
        Properties params = new Properties();
        params.setProperty("type", "cas,traditional");
        plugin.setParameters(params);
        // The parameter lists cas first, yet traditional comes first among the result types.
        assertArrayEquals(new Object[] {"traditional", "cas"}, plugin.getResultTypes()); // in the order of the types
        plugin.setMolecule(MolImporter.importMol("CC(C)CO", "smiles"));
        // No licence is granted in this test, so both the run and the direct name request throw.
        assertThrows(LicenseException.class, plugin::run);
        assertThrows(LicenseException.class, plugin::getPreferredIUPACName);
    }
}
